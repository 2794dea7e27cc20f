/*
 * Leaf item that turns one sound-bank file into a single playlist segment when its category is
 * selected, using the file's duration from the sound bank with the fade, volume and category
 * attributes. During expansion a file path ending in "/" is treated as a directory, and the node
 * replaces itself in its parent with one copy per listed file.
 */
package com.welrelia.onatoucha.generator.config.item;

import android.content.Context;

import com.welrelia.onatoucha.deepsleep.model.CategoryModel;
import com.welrelia.onatoucha.deepsleep.model.ModelFactory;
import com.welrelia.onatoucha.deepsleep.model.SoundBankModel;
import com.welrelia.onetouch.playlist.Playlist;
import com.welrelia.xml.StringUtils;
import com.welrelia.xml.model.BaseItem;

public final class Segment extends GeneratorItem
{
    public Segment(Context context, StringUtils.VariableProvider varProvider)
    {
        super(context, varProvider);
    }

    @Override
    public Playlist tryToFit(int length, int lengthLimit, int lengthMax, Playlist playlistInProgress, CategoryModel categories)
    {
        Playlist p;
        if (!categories.isCategorySelected(category()))
            p = new Playlist();
        else
        {
            int dur = ModelFactory.getSoundBank().getDuration(file(), SoundBankModel.SoundType.PLAYLIST);
            // Too long for lengthMax: dropped unless cuttable, in which case it is clipped, so 400
            // with lengthMax 300 becomes 300. The length argument is not consulted.
            if (dur > lengthMax)
            {
                if (!isCuttable())
                    return new Playlist();
                dur = lengthMax;
            }
            // volume is a percentage, so 80 becomes 0.8.
            com.welrelia.onetouch.playlist.Segment s = new com.welrelia.onetouch.playlist.Segment(dur, fadeIn(), fadeOut(), volume() / 100.0f, category(), category(), file());
            p = new Playlist(s);
        }

        return p;
    }

    @Override
    public void expand()
    {
        if (file().endsWith("/"))
        {
            BaseItem parent = getParent();
            parent.removeChild(this);
            String[] files = ModelFactory.getSoundBank().getFilePathList(file(), SoundBankModel.SoundType.PLAYLIST);
            for (int i = 0; i < files.length; i++)
            {
                Segment s = new Segment(getContext(), getVariableProvider());
                s.setAttributes(getAttributes());
                s.setAttribute("file", files[i]);
                s.setTagName(getTagName());
                parent.addChild(s);
            }
        }
    }
}
