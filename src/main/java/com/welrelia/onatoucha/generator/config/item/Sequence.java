/*
 * Lays its children end to end in document order, but fits the mandatory ones first so they get
 * their share of the length before optional children take the rest. Mandatory fits see only the
 * incoming history, while each later fit sees that history plus everything already placed in this
 * sequence. Placement stops once the running time reaches lengthMax.
 */
package com.welrelia.onatoucha.generator.config.item;

import android.content.Context;

import com.welrelia.onatoucha.deepsleep.model.CategoryModel;
import com.welrelia.onetouch.playlist.MutablePlaylist;
import com.welrelia.onetouch.playlist.Playlist;
import com.welrelia.xml.StringUtils;
import com.welrelia.xml.model.BaseItem;

import java.util.List;

public final class Sequence extends GeneratorItem
{
    public Sequence(Context context, StringUtils.VariableProvider varProvider)
    {
        super(context, varProvider);
    }

    @Override
    public Playlist tryToFit(int length, int lengthLimit, int lengthMax, Playlist playlistInProgress, CategoryModel categories)
    {
        MutablePlaylist parentAndChildPlaylist = new MutablePlaylist();
        parentAndChildPlaylist.mergeWithOffset(playlistInProgress, -playlistInProgress.getDuration());

        MutablePlaylist childPlaylist = new MutablePlaylist();
        int mandatoryLength = 0;
        List<BaseItem> children = getChildren();
        Playlist[] playlistMandatory = new Playlist[children.size()];
        
        // 1) compute the list of mandatory playlists
        {
            int i = 0;
            for (BaseItem child : children)
            {
                if (child instanceof GeneratorItem)
                {
                    GeneratorItem item = (GeneratorItem) child;
                    if (item.isMandatory())
                    {
                        // Each mandatory child gets the length left after earlier mandatory
                        // children; when the total reaches lengthMax the pass stops, and any later
                        // mandatory child keeps a null entry and is fitted like an optional one in
                        // the second pass.
                        Playlist pItem = item.fit(length - mandatoryLength, lengthMax - mandatoryLength, playlistInProgress, categories);
                        playlistMandatory[i] = pItem;
                        mandatoryLength += Math.max(0, pItem.getDuration());
                        if (mandatoryLength >= lengthMax)
                            break;
                    }
                }
                i++;
            }
        }
        // 2) compute the sum
        int relativeChildTime = 0;
        int nonMandatoryLength = 0;
        {
            int i = 0;
            for (BaseItem child : children)
            {
                if (child instanceof GeneratorItem)
                {
                    GeneratorItem item = (GeneratorItem) child;
                    Playlist pItem;
                    if (playlistMandatory[i] == null)
                    {
                        // Example: length 1000 with A optional (300), B mandatory (400), C
                        // optional: B was fitted first with 1000, A now gets 1000 - 0 - 400 = 600
                        // and is placed at 0, B is placed at 300, and C gets 1000 - 300 - 400 =
                        // 300 and starts at 700.
                        pItem = item.fit(length - nonMandatoryLength - mandatoryLength, lengthMax - nonMandatoryLength - mandatoryLength, parentAndChildPlaylist, categories);
                        nonMandatoryLength += Math.max(0, pItem.getDuration());
                    }
                    else
                        pItem = playlistMandatory[i];

                    parentAndChildPlaylist.mergeWithOffset(pItem, relativeChildTime);
                    childPlaylist.mergeWithOffset(pItem, relativeChildTime);
                    // An empty child's duration is -1: it adds nothing.
                    relativeChildTime += Math.max(0, pItem.getDuration());
                    if (relativeChildTime >= lengthMax)
                        break;
                }
                i++;
            }
        }
        return childPlaylist;
    }
}
