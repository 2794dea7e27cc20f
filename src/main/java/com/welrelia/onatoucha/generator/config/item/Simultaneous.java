/*
 * Stacks its children: every generator child is fitted with the same length, limit and history,
 * and the results are merged without the running offset that Sequence and Loop use, so they
 * overlap from the start. Children do not see one another's output as history, and a non-mutable
 * playlist is returned.
 */
package com.welrelia.onatoucha.generator.config.item;

import android.content.Context;

import com.welrelia.onatoucha.deepsleep.model.CategoryModel;
import com.welrelia.onetouch.playlist.MutablePlaylist;
import com.welrelia.onetouch.playlist.Playlist;
import com.welrelia.xml.StringUtils;
import com.welrelia.xml.model.BaseItem;

public final class Simultaneous extends GeneratorItem
{
    public Simultaneous(Context context, StringUtils.VariableProvider varProvider)
    {
        super(context, varProvider);
    }

    @Override
    public Playlist tryToFit(int length, int lengthLimit, int lengthMax, Playlist playlistInProgress, CategoryModel categories)
    {
        MutablePlaylist p = new MutablePlaylist();
        for (BaseItem child : getChildren())
        {
            if (!(child instanceof GeneratorItem))
                continue;
            GeneratorItem item = (GeneratorItem) child;
            Playlist fit = item.fit(length, lengthMax, playlistInProgress, categories);
            p.merge(fit);
        }
        return p.getNonMutable();
    }
}
