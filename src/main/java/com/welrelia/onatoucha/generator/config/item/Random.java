/*
 * Picks one child at random, weighted by each child's probability attribute, and returns that
 * child's fit. Weights are read on the first call and cached in sumProba and probas, so children
 * added later are not weighted. With more than one child, a pick is redrawn when it yields nothing
 * or starts with a segment similar to the last one already in the playlist, up to a retry limit
 * after which the pick is kept.
 */
package com.welrelia.onatoucha.generator.config.item;

import android.content.Context;
import android.util.Log;

import com.welrelia.onatoucha.deepsleep.model.CategoryModel;
import com.welrelia.onatoucha.deepsleeplight.PlayerApplication;
import com.welrelia.onetouch.playlist.MutablePlaylist;
import com.welrelia.onetouch.playlist.Playlist;
import com.welrelia.xml.StringUtils;
import com.welrelia.xml.model.BaseItem;

public final class Random extends GeneratorItem
{
    /**
     * Shared by every Random node.
     */
    private final static java.util.Random RAND = new java.util.Random();

    private final static int MAX_TRY_COUNT = 10;

    private int sumProba;
    private int[] probas;

    public Random(Context context, StringUtils.VariableProvider varProvider)
    {
        super(context, varProvider);
    }

    @Override
    public Playlist tryToFit(int length, int lengthLimit, int lengthMax, Playlist playlistInProgress, CategoryModel categories)
    {
        MutablePlaylist p = new MutablePlaylist();
        if (probas == null)
        {
            sumProba = 0;
            probas = new int[getChildren().size()];
            int i = 0;
            for (BaseItem child : getChildren())
            {
                // A child that is not a generator keeps its place with a weight of 0, so weights
                // stay aligned with the child indexes.
                if (!(child instanceof GeneratorItem))
                {
                    i++;
                    continue;
                }
                GeneratorItem item = (GeneratorItem) child;
                int proba = item.probability();
                sumProba += proba;
                probas[i++] = proba;
            }
        }
        if (probas.length > 0)
        {
            boolean tryAgain;
            int tryCount = 0;
            do
            {
                tryAgain = false;
                // Weighted choice: with weights 1, 3 and 2 (sum 6), r of 0 picks child 0, 1 to 3
                // pick child 1, and 4 or 5 fall through to the last child. nextInt needs a
                // positive bound, so a total weight of 0 throws.
                int r = RAND.nextInt(sumProba);
                int index = probas.length - 1;
                for (int i = 0; i < probas.length - 1; i++)
                {
                    r -= probas[i];
                    if (r < 0)
                    {
                        index = i;
                        break;
                    }
                }
                BaseItem child = getChildren().get(index);
                if (!(child instanceof GeneratorItem))
                {
                    tryAgain = true;
                    continue;
                }
                GeneratorItem item = (GeneratorItem) child;
                Playlist fit = item.fit(length, lengthMax, playlistInProgress, categories);
                com.welrelia.onetouch.playlist.Segment s = fit.getFirstSegment();
                if (probas.length > 1)
                    tryAgain |= (tryCount++ < MAX_TRY_COUNT) && ((s == null) || s.similar(playlistInProgress.getLastSegment()));
                if (!tryAgain)
                    p.merge(fit);
                else
                {
                    if (PlayerApplication.isDebug() && tryCount >= MAX_TRY_COUNT)
                        Log.i("GEN", "Random failed reached TRY COUNT");
                }
            }
            while (tryAgain);
        }
        return p;
    }
}
