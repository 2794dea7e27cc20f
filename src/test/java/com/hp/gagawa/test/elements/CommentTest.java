/*
 * Checks that comment text written later or given to the constructor yields the same output,
 * wrapped in inner angle brackets.
 */
package com.hp.gagawa.test.elements;

import com.hp.gagawa.java.elements.Comment;

import org.junit.Assert;
import org.junit.Test;

public class CommentTest {
  @Test
  public void test() throws Exception {
    Comment comment = new Comment();

    comment.appendText("Testing");
    Assert.assertEquals("<!-- >Testing< -->", comment.write());
    
    comment = new Comment("Testing");
    Assert.assertEquals("<!-- >Testing< -->", comment.write());
  }
}
