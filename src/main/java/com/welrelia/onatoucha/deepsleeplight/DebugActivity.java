/*
 * Debug variant of the main player screen. It installs debug button controls and volume controls,
 * and wires one button that resets the sound bank and another that opens PlayerTester. It renders
 * the current or newly generated playlist as HTML in a WebView, and the other playlist lifecycle
 * hooks are no-ops.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.welrelia.onatoucha.deepsleep.model.ModelFactory;
import com.welrelia.onetouch.playlist.Playlist;
import com.welrelia.onetouch.playlist.generator.HtmlGenerator;

public final class DebugActivity extends MainActivity {

	@Override
	protected void initGui() {
		setContentView(R.layout.activity_player);
        Log.v("DA", "Passed here");
		setGuiControls(new GuiControlsDebug(this, this));
		setVolumeControls(new VolumeControls(this, this));

		findViewById(R.id.resetSoundBank).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ModelFactory.getSoundBank().reset();
			}
		});

		findViewById(R.id.playerTester).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(DebugActivity.this, PlayerTester.class);
				startActivity(intent);
			}
		});

        // A playlist the application already holds is shown at once; otherwise the WebView stays
        // empty until onPlaylistGenerated runs.
        final Playlist playlist = ((PlayerApplication) getApplication()).getCurrentPlaylist();
        if (playlist != null) {
            showPlaylist(playlist);
        }
	}

	@Override
	protected void updateCategories() {

	}

	@Override
	protected void onPlaylistWillGenerate() {

	}

	@Override
	protected void onPlaylistDidGenerate(Playlist playlist) {

	}

	@Override
	protected void onPlaylistWillPlay() {

	}

    @Override
    protected void onPlaylistGenerated(Playlist playlist) {
        showPlaylist(playlist);
    }

    private void showPlaylist(Playlist playlist) {
        HtmlGenerator generator = new HtmlGenerator(playlist);
        WebView web = (WebView) findViewById(R.id.playlistDesc);
        // HtmlGenerator turns the playlist into markup, which loadData renders inline as
        // text/html.
        web.loadData(generator.toHtml(), "text/html", "UTF8");
    }

}
