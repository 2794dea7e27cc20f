/*
 * Generator item that ignores categories and history and yields a one-segment playlist built from
 * 0 and its length attribute capped at lengthMax; with length 300 and lengthMax 120 the segment
 * gets 120.
 */
package com.welrelia.onatoucha.generator.config.item;

import android.content.Context;

import com.welrelia.onatoucha.deepsleep.model.CategoryModel;
import com.welrelia.onetouch.playlist.Playlist;
import com.welrelia.xml.StringUtils;

public final class Blank extends GeneratorItem
{
    public Blank(Context context, StringUtils.VariableProvider varProvider)
    {
        super(context, varProvider);
    }

    @Override
    public Playlist tryToFit(int length, int lengthLimit, int lengthMax, Playlist playlistInProgress, CategoryModel categories)
    {
        return new Playlist(new com.welrelia.onetouch.playlist.Segment(0, Math.min(length(), lengthMax)));
    }
}
