/*
 * Checks that each anchor constructor renders the expected markup: no arguments give an empty tag
 * pair, string arguments fill href and then target, a child node is written between the tags, and
 * the four-string form adds a class attribute and text content.
 */
package com.hp.gagawa.test.elements;

import com.hp.gagawa.java.elements.A;
import com.hp.gagawa.java.elements.Div;

import org.junit.Assert;
import org.junit.Test;

public class ATest {
  @Test
  public void test() throws Exception {
    
    {
      String target = "<a></a>";
      A component = new A();
      Assert.assertEquals(target, component.write());
    }

    {
      String target = "<a href=\"href\"></a>";
      A component = new A("href");
      Assert.assertEquals(target, component.write());
    }

    {
      String target = "<a><div></div></a>";
      A component = new A(new Div());
      Assert.assertEquals(target, component.write());
    }

    {
      String target = "<a href=\"href\" target=\"target\"></a>";
      A component = new A("href", "target");
      Assert.assertEquals(target, component.write());
    }

    {
      String target = "<a href=\"href\"><div></div></a>";
      A component = new A("href", new Div());
      Assert.assertEquals(target, component.write());
    }

    {
      String target = "<a href=\"href\" target=\"target\"><div></div></a>";
      A component = new A("href", "target", new Div());
      Assert.assertEquals(target, component.write());
    }

    {
      String target = "<a href=\"href\" target=\"target\" class=\"cssClass\">content</a>";
      // Arguments go href, target, content, class, while the output writes the class attribute
      // after target and the content between the tags.
      A component = new A("href", "target", "content", "cssClass");
      Assert.assertEquals(target, component.write());
    }
  }
}
