/*
 * Renders a document type declaration as the tag name followed by the DocumentType's spec text
 * inside angle brackets; toString returns the same text.
 */
package com.hp.gagawa.java.elements;

import com.hp.gagawa.java.DocumentType;
import com.hp.gagawa.java.Node;

public class Doctype extends Node {
	private DocumentType spec;

	public Doctype(DocumentType spec){
		super("!DOCTYPE");
		this.spec = spec;
	}

	@Override
	public String write(){
		return "<" + tag_ + " " + spec.spec() + ">";
	}

	@Override
	public String toString() {
		return write();
	}
}
