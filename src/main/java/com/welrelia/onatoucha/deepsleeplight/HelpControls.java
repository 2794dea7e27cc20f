/*
 * Shows a help list whose row titles come from a string array resource; tapping a row, or the
 * header for index 0, starts the tutorial with that index. A tutorial is refused with a toast
 * while any playlist is playing. Otherwise any earlier TutorialEngine is stopped and replaced by a
 * fresh one. A failed start also shows a toast, but the new engine is still kept as the current
 * one.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.welrelia.onatoucha.deepsleeplight.player.PlaylistPlayer;

public final class HelpControls extends ControlHolder implements AdapterView.OnItemClickListener {
	private ListView list;
    private ArrayAdapter<String> elements;
    private TutorialEngine engine;

	public HelpControls(final MainActivity topActivity) {
		super(topActivity);
		list = ((ListView) topActivity.findViewById(R.id.helpList));
        String[] titles = topActivity.getResources().getStringArray(R.array.helpListTitles);
        // Rows keep the array's order, so a row's position is passed unchanged as the tutorial
        // index.
        elements = new ArrayAdapter<String>(topActivity, R.layout.help_list_cell, titles);
        list.setAdapter(elements);
        list.setOnItemClickListener(this);
        topActivity.findViewById(R.id.help_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTutorial(0);
            }
        });
	}

    @Override
	protected int getFrameTopViewId() {
		return R.id.help;
	}

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    protected int getMenuDrawable() {
        return R.drawable.menu_help;
    }

    @Override
    protected int getMenuStringResource() {
        return R.string.control_help;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startTutorial(position);
    }
    
    void startTutorial(int index) {
        if (PlaylistPlayer.isAnyPlaylistPlaying()) {
            Toast.makeText(getTopActivity(), R.string.toast_help_while_playing, TOAST_DELAY).show();
        } else {
            if (engine != null) {
                // The previous engine is stopped before its replacement is created, so at most one
                // engine started here keeps running.
                engine.stop(true);
            }
            // The cast requires the top activity to be an IconLayerActivity.
            engine = new TutorialEngine((IconLayerActivity)getTopActivity());
            // A false result from start leaves the engine field set, so getTutorialEngine still
            // returns this engine that failed to start.
            if (!engine.start(index)) {
                Toast.makeText(getTopActivity(), R.string.toast_soundbank_initializing, TOAST_DELAY).show();
            }
        }
    }
    
    public TutorialEngine getTutorialEngine() {
        return engine;
    }
    
    public boolean isPlaying() {
        // This is false before any tutorial has been started.
        return engine != null && engine.isPlaying();
    }
}
