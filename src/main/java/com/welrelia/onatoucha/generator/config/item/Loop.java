/*
 * Repeats its single child back to back until the requested length, capped by its own length
 * attribute when positive, is filled. Each round fits the child into the time left and places it
 * at the running time, and the child sees a history holding earlier content at negative times plus
 * every round so far.
 */
package com.welrelia.onatoucha.generator.config.item;

import android.content.Context;

import com.welrelia.onatoucha.deepsleep.model.CategoryModel;
import com.welrelia.onetouch.playlist.MutablePlaylist;
import com.welrelia.onetouch.playlist.Playlist;
import com.welrelia.xml.StringUtils;
import com.welrelia.xml.model.BaseItem;

public final class Loop extends GeneratorItem
{
    public Loop(Context context, StringUtils.VariableProvider varProvider)
    {
        super(context, varProvider);
    }

    @Override
    public Playlist tryToFit(int length, int lengthLimit, int lengthMax, Playlist playlistInProgress, CategoryModel categories)
    {
        if (getChildren().size() != 1)
            throw new RuntimeException("Invalid child count (loop)");

        MutablePlaylist historyPlaylist = new MutablePlaylist();
        historyPlaylist.mergeWithOffset(playlistInProgress, -playlistInProgress.getDuration());
        MutablePlaylist p = new MutablePlaylist();
        int time = 0;
        if (length() > 0)
            length = Math.min(length, length());
        BaseItem child = getChildren().get(0);
        if (!(child instanceof GeneratorItem))
            return p;
        GeneratorItem item = (GeneratorItem) child;
        while (time < length)
        {
            // Example: length 600 and a child returning 250 each round gives offsets 0, 250 and
            // 500 with remaining lengths 600, 350 and 100; time reaches 750 and the loop ends, so
            // the last piece may run past length.
            Playlist fit = item.fit(length - time, lengthMax - time, historyPlaylist, categories);
            p.mergeWithOffset(fit, time);
            historyPlaylist.mergeWithOffset(fit, time);
            int dur = fit.getDuration();
            // An empty fit (duration 0, or -1 for no segment) would repeat forever, so the loop stops.
            if (dur <= 0)
                break;
            time += dur;
        }
        return p;
    }
}
