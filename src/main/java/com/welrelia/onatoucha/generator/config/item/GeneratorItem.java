/*
 * Base class of every node in the generator tree, giving typed access to the XML attributes listed
 * in attr and two tree-wide operations. Expansion walks the tree children first so subclasses such
 * as Segment can rewrite their parent's child list. Fitting goes through fit, which logs and calls
 * the subclass's tryToFit, where each node builds a playlist for the given length from its
 * children and the history playlist it is handed; composite nodes call fit on their children, so
 * the recursion follows the XML nesting.
 */
package com.welrelia.onatoucha.generator.config.item;

import android.content.Context;
import android.util.Log;

import com.welrelia.onatoucha.deepsleep.model.CategoryModel;
import com.welrelia.onetouch.playlist.Playlist;
import com.welrelia.xml.StringUtils;
import com.welrelia.xml.model.BaseItem;

import java.util.ArrayList;
import java.util.List;

public abstract class GeneratorItem extends BaseItem
{
    public enum attr
    {
        fadeIn, fadeOut, cuttable, expand, category, length, mandatory, probability, file, volume
    };

    public GeneratorItem(Context context, StringUtils.VariableProvider varProvider)
    {
        super(context, varProvider);
    }

    @Override
    protected final Enum<?>[] getAttributeNames()
    {
        return attr.values();
    }

    public final String get(attr enumItem)
    {
        return get(enumItem.toString());
    }

    /**
     * Defaults when the attribute is absent: fadeIn, fadeOut and length 0, probability 1, volume
     * 100 (a percentage, see Segment).
     */
    public final int fadeIn()
    {
        return getInteger(attr.fadeIn, 0);
    }

    public final int fadeOut()
    {
        return getInteger(attr.fadeOut, 0);
    }

    public final int length()
    {
        return getInteger(attr.length, 0);
    }

    public final int probability()
    {
        return getInteger(attr.probability, 1);
    }

    public final int volume()
    {
        return getInteger(attr.volume, 100);
    }

    public final boolean isCuttable()
    {
        return getBoolean(attr.cuttable.name());
    }

    public final boolean isExpand()
    {
        return getBoolean(attr.expand.name());
    }

    public final boolean isMandatory()
    {
        return getBoolean(attr.mandatory.name());
    }

    @Override
    protected final boolean isRecursiveAttribute(String attrName)
    {
        return true;
    }

    public final String file()
    {
        return get(attr.file);
    }

    public final String category()
    {
        return get(attr.category);
    }

    //// MAIN ALGORITHM ////
    public abstract Playlist tryToFit(int length, int lengthLimit, int lengthMax, Playlist playlistInProgress, CategoryModel categories);

    /**
     * One space per ancestor, so log lines are indented by tree depth.
     */
    private String debugLevelString()
    {
        StringBuffer sb = new StringBuffer();
        BaseItem p = getParent();
        while (p != null)
        {
            sb.append(" ");
            p = p.getParent();
        }
        return sb.toString();
    }

    public final Playlist fit(int length, int lengthMax, Playlist playlistInProgress, CategoryModel categories)
    {
        Log.d("GEN", debugLevelString() + getTagName() + " " + file() + " " + length + " " + lengthMax);
        // length is passed as both target and limit, so tryToFit never receives a separate
        // lengthLimit.
        Playlist p = tryToFit(length, length, lengthMax, playlistInProgress, categories);
        Log.d("GEN", debugLevelString() + "-> " + p.getDuration());
        return p;
    }

    public final void expandChildren()
    {
        // Iterates over a copy because a child's expand may remove itself from this item and add
        // replacements, as Segment does for a directory; children added during the loop are not
        // expanded again.
        List<BaseItem> children = new ArrayList<BaseItem>(getChildren());
        for (BaseItem item : children)
        {
            if (!(item instanceof GeneratorItem))
                continue;
            GeneratorItem g = (GeneratorItem) item;
            g.expandChildren();
            g.expand();
        }
    }

    protected void expand()
    {
    }

}
