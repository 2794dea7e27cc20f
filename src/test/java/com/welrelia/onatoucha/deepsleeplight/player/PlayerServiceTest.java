/*
 * Drives PlayerService the way a client does: it binds, sends one MSG_PLAY_FILE message, and
 * follows the session through the broadcasts the service sends. The test waits for the models to
 * load before sending, then checks the playlist the service built from the named asset. It then
 * waits until the sea sound plays and until the session stops because it completed. The host is
 * closed in finally, so a failed wait does not leave the service running.
 */
package com.welrelia.onatoucha.deepsleeplight.player;

import android.os.Message;
import android.os.Messenger;

import com.welrelia.onatoucha.deepsleeplight.AppHost;
import com.welrelia.onatoucha.deepsleeplight.PlayerApplication;
import com.welrelia.onetouch.playlist.Segment;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.welrelia.onatoucha.deepsleeplight.player.SessionProbe.broadcasts;
import static com.welrelia.onatoucha.deepsleeplight.player.SessionProbe.waitFor;

/**
 * Job 16: PlayerService's MSG_PLAY_FILE plays a recorded playlist from the app's assets.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

	@Test
	public void playFilePlaysTheRecordedPlaylistAssetToItsEnd() throws Exception {
		AppHost host = new AppHost();
		try {
			// MSG_PLAY_FILE is sent only once the models are in, so the playlist it needs can be
			// built.
			waitFor("the models", ((PlayerApplication) RuntimeEnvironment.getApplication())::isModelLoaded);
			Message msg = Message.obtain(null, PlayerService.MSG_PLAY_FILE);
			msg.getData().putString("name", "recorded_session.plist");
			// The Messenger wraps the binder returned by onBind, so the message reaches the
			// service's handler just as a bound client's would.
			new Messenger(host.playerService.onBind(null)).send(msg);

			// The shadow application keeps every broadcast sent in this test, so the count is
			// cumulative; exactly one play broadcast means a single session started.
			waitFor("play", () -> broadcasts(PlayerService.INFO_PLAY).size() == 1);
			// the recording: the first music piece for a second, then the sea for a second
			List<String> segments = new ArrayList<String>();
			for (Segment s : SessionProbe.player(host.playerService).getPlaylist().getSegments()) {
				segments.add(s.getFilePath() + " " + s.getStartDate() + ":" + s.getStopDate());
			}
			// Each entry reads "file start:stop" in milliseconds: the music takes 0 to 1000 and
			// the sea 1000 to 2000.
			Assert.assertEquals("[music/atmo/1 0:1000, nature/mer/1 1000:2000]", segments.toString());
			// The sea starts only after the first second, so seeing "mer" among the playing
			// categories shows the session moved past its first segment.
			waitFor("the sea", () -> SessionProbe.playing(host.playerService).containsKey("mer"));
			waitFor("stop", () -> broadcasts(PlayerService.INFO_STOP).size() == 1);
			// The stop reason must be STOP_COMPLETED, which tells a natural end of the playlist
			// apart from other stop reasons.
			Assert.assertEquals(PlayerService.STOP_COMPLETED,
					broadcasts(PlayerService.INFO_STOP).get(0).getStringExtra(PlayerService.EXTRA_REASON));
		} finally {
			host.close();
		}
	}
}
