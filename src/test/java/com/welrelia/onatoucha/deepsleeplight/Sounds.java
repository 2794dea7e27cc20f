/*
 * Launches the launcher activity the way a user opens the app and reports what the main screen
 * holds. It prints the categories, the options-menu titles and the product count. It then renders
 * the decor view into a bitmap and saves it as a PNG. The only assertion is that the category list
 * is not empty.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's speaker, for the screen and alarm tests: every MediaPlayer the app makes is kept, and
 * an asset sound is told by its place in the apk, so a test can ask which sound plays.
 */
final class Sounds {
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	Sounds() {
		DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			synchronized (players) {
				players.add(player);
			}
		});
	}

	/** True when a MediaPlayer of this asset (e.g. "bruitages/atmo.m4a") is playing. */
	boolean isPlaying(String asset) throws IOException {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(asset);
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		afd.close();
		synchronized (players) {
			for (MediaPlayer player : players) {
				ShadowMediaPlayer shadow = shadowOf(player);
				if (source.equals(shadow.getDataSource()) && shadow.getState() == ShadowMediaPlayer.State.STARTED) {
					return true;
				}
			}
		}
		return false;
	}

	/** How many MediaPlayers are playing. */
	int playing() {
		int count = 0;
		synchronized (players) {
			for (MediaPlayer player : players) {
				if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
					count++;
				}
			}
		}
		return count;
	}

	/** Polls up to 10 s until the asset plays (or stops). */
	boolean waitPlaying(String asset, boolean playing) throws Exception {
		return until(() -> isPlaying(asset) == playing);
	}

	/** Lets the looper and background threads run, up to 10 s of real time, until the condition holds. */
	static boolean until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(45);
			AppHost.idle(100);
		}
		return condition.call();
	}
}
