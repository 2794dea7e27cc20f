/*
 * Root node of a parsed generator configuration, whose first child must be a GeneratorItem
 * describing the whole playlist. expand rewrites the tree, for example turning directory segments
 * into one segment per file, and generate reads the tree as it stands, so expansion has to come
 * first for directory entries to be used. generate asks the child to fill the requested duration
 * from an empty history playlist. Both methods throw a RuntimeException when that child is not a
 * GeneratorItem, and generate also when there is not exactly one child.
 */
package com.welrelia.onatoucha.generator.config.item;

import android.content.Context;

import com.welrelia.onatoucha.deepsleep.model.CategoryModel;
import com.welrelia.onetouch.playlist.Playlist;
import com.welrelia.xml.StringUtils;
import com.welrelia.xml.model.BaseItem;

public final class GeneratorConfig extends BaseItem
{
    public GeneratorConfig(Context context, StringUtils.VariableProvider varProvider)
    {
        super(context, varProvider);
    }

    @Override
    protected Enum<?>[] getAttributeNames()
    {
        return null;
    }

    @Override
    protected boolean isRecursiveAttribute(String name)
    {
        return false;
    }

    /**
     * Descendants are expanded before the child itself, as in GeneratorItem.expandChildren; no
     * child count is checked here.
     */
    public void expand()
    {
        if (!(getChildren().get(0) instanceof GeneratorItem))
        {
            throw new RuntimeException("Invalid child type: " + getChildren().get(0) + " instead of GeneratorItem");
        }
        GeneratorItem config = (GeneratorItem) getChildren().get(0);
        config.expandChildren();
        config.expand();
    }

    public Playlist generate(int duration, CategoryModel categories)
    {
        if (getChildren().size() != 1)
            throw new RuntimeException("Invalid child count (generatorconfig)");
        if (!(getChildren().get(0) instanceof GeneratorItem))
            throw new RuntimeException("Invalid child type: " + getChildren().get(0) + " instead of GeneratorItem");

        GeneratorItem config = (GeneratorItem) getChildren().get(0);
        return config.fit(duration, duration, new Playlist(), categories);
    }
}
