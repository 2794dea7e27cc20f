/*
 * Checks that a document built with the XHTML Transitional type has non-null head and body fields.
 */
package com.hp.gagawa.test;

import com.hp.gagawa.java.Document;
import com.hp.gagawa.java.DocumentType;

import org.junit.Assert;
import org.junit.Test;

public class DocumentTest {
	@Test
	public void testDocument() {
		Document doc = new Document(DocumentType.XHTMLTransitional);
		Assert.assertNotNull("Document head is null!", doc.head);
		Assert.assertNotNull("Document body is null!", doc.body);
	}
}
