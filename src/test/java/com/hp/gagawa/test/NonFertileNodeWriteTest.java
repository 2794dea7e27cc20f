/*
 * Checks written HTML: br writes only an opening tag, while img writes alt before src and adds a
 * closing tag.
 */
package com.hp.gagawa.test;

import com.hp.gagawa.java.elements.Br;
import com.hp.gagawa.java.elements.Img;

import org.junit.Assert;
import org.junit.Test;

public class NonFertileNodeWriteTest {
	@Test
	public void writeTest(){
		Br br = new Br();
		Assert.assertEquals("br write failed", br.write(), "<br>");
		
		Img img = new Img("alt text", "image.png");
		Assert.assertEquals("img write failed",
							"<img alt=\"alt text\" src=\"image.png\"></img>",
							img.write());
							
	}
}
