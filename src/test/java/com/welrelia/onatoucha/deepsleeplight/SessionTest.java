/*
 * Robolectric tests start IconLayerActivity through an AppHost, pick categories on the main
 * screen, and check the session that PlayerService plays and the models it updates. Clicks are
 * wrapped in awaitBroadcast, so each test waits for the service's play, pause or stop broadcast
 * before it checks anything. SessionProbe.waitFor polls the playing map, which is keyed by
 * category and holds levels as floats. A session still running is stopped in close before
 * host.close, and the last test reloads ModelFactory to check what was saved when the screen
 * paused.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.content.Intent;
import android.widget.SeekBar;

import com.welrelia.onatoucha.deepsleep.model.AlarmModel;
import com.welrelia.onatoucha.deepsleep.model.CategoryModel;
import com.welrelia.onatoucha.deepsleep.model.ModelFactory;
import com.welrelia.onatoucha.deepsleep.model.UserModel;
import com.welrelia.onatoucha.deepsleeplight.player.PlayerService;
import com.welrelia.onetouch.playlist.Playlist;
import com.welrelia.onetouch.playlist.Segment;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static com.welrelia.onatoucha.deepsleeplight.player.SessionProbe.active;
import static com.welrelia.onatoucha.deepsleeplight.player.SessionProbe.awaitBroadcast;
import static com.welrelia.onatoucha.deepsleeplight.player.SessionProbe.playing;
import static com.welrelia.onatoucha.deepsleeplight.player.SessionProbe.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 4-7 and 12 as far as the session goes: a session made on the main screen and played by
 * PlayerService, its controls, and the models it reads and keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	private AppHost host;
	private ActivityController<IconLayerActivity> controller;
	private IconLayerActivity activity;

	@Before
	public void launch() throws Exception {
		host = new AppHost();
		controller = host.launch(IconLayerActivity.class);
		activity = controller.get();
	}

	@After
	public void close() throws Exception {
		// Only a session still running is stopped, and close waits for its INFO_STOP broadcast
		// before the host is closed.
		if (active(host.playerService)) {
			awaitBroadcast(PlayerService.INFO_STOP, () -> activity.stopClicked());
		}
		host.close();
	}

	private void click(int id) {
		// A click on a disabled button fails the test instead of quietly doing nothing.
		Assert.assertTrue(activity.findViewById(id).isEnabled());
		activity.findViewById(id).performClick();
	}

	private Playlist session() {
		return ((PlayerApplication) activity.getApplication()).getCurrentPlaylist();
	}

	private static Set<String> categories(Playlist playlist) {
		Set<String> set = new HashSet<String>();
		for (Segment s : playlist.getSegments()) {
			// Empty segments are skipped, so only categories that give sounds are counted.
			if (!s.isEmpty()) {
				set.add(s.getCategory());
			}
		}
		return set;
	}

	@Test
	public void chosenBagIsMadeIntoASessionThatPlaysUntilStopped() throws Exception {
		CategoryModel categories = activity.getCategories();
		categories.setCategorySelection("pluie", true);
		categories.setCategorySelection("voice_m_r", true);
		// Read before play so the check works whatever the saved stat was; a session of chosen
		// categories adds one to PLAY_CUSTOM.
		int custom = ModelFactory.getUserModel().get(UserModel.Stat.PLAY_CUSTOM);

		awaitBroadcast(PlayerService.INFO_PLAY, () -> click(R.id.buttonCenter));

		Assert.assertEquals(new HashSet<String>(Arrays.asList("pluie", "voice_m_r")), categories(session()));
		Assert.assertEquals(custom + 1, ModelFactory.getUserModel().get(UserModel.Stat.PLAY_CUSTOM));
		Assert.assertNotNull(shadowOf(host.playerService).getLastForegroundNotification());
		// the rain and the voice's introduction start at once
		waitFor("the first sounds", () -> playing(host.playerService).keySet().containsAll(Arrays.asList("pluie", "voice_m_r")));

		Intent stop = awaitBroadcast(PlayerService.INFO_STOP, () -> activity.stopClicked());
		// The stop's reason extra must be STOP_USER, and the service must no longer be active.
		Assert.assertEquals(PlayerService.STOP_USER, stop.getStringExtra(PlayerService.EXTRA_REASON));
		Assert.assertFalse(active(host.playerService));
	}

	@Test
	public void emptyBagPlaysAnAutomaticSessionOfEveryAvailableCategory() throws Exception {
		CategoryModel categories = activity.getCategories();
		int plays = ModelFactory.getUserModel().get(UserModel.Stat.PLAY);

		awaitBroadcast(PlayerService.INFO_PLAY, () -> click(R.id.buttonCenter));

		// With nothing chosen, pressing play selects every listed category.
		for (String category : categories.getCategoryList()) {
			Assert.assertTrue(category, categories.isCategorySelected(category));
		}
		Assert.assertEquals(plays + 1, ModelFactory.getUserModel().get(UserModel.Stat.PLAY));
		Set<String> played = categories(session());
		Assert.assertTrue(played.toString(), categories.getCategoryList().containsAll(played));
		Set<Integer> rows = new HashSet<Integer>();
		for (Segment s : session().getSegments()) {
			// Each segment maps to a mixer row, and the session must cover the music, nature,
			// voice and binaural rows.
			rows.add(CategoryModel.determineVolumeCode(s));
		}
		Assert.assertTrue(rows.toString(), rows.containsAll(Arrays.asList(CategoryModel.VOLUME_MUSIC,
				CategoryModel.VOLUME_NATURE, CategoryModel.VOLUME_VOICE, CategoryModel.VOLUME_BINAURAL)));
	}

	@Test
	public void pauseResumeRewindAndStopActOnThePlayingSounds() throws Exception {
		activity.getCategories().setCategorySelection("pluie", true);
		awaitBroadcast(PlayerService.INFO_PLAY, () -> click(R.id.buttonCenter));
		waitFor("the rain", () -> playing(host.playerService).containsKey("pluie"));

		// playing, the main button pauses; paused, it stops, and the side buttons rewind and resume
		awaitBroadcast(PlayerService.INFO_PAUSE, () -> click(R.id.buttonCenter));
		// Once paused, nothing is left in the playing map.
		Assert.assertTrue(playing(host.playerService).isEmpty());
		long resumedAt = System.currentTimeMillis();
		Intent resumed = awaitBroadcast(PlayerService.INFO_PLAY, () -> click(R.id.button1));
		// A referenceDate earlier than the click means the session's clock went on from before the
		// pause instead of restarting.
		Assert.assertTrue("resume goes on where it paused", resumed.getLongExtra("referenceDate", 0) < resumedAt);
		waitFor("the rain again", () -> playing(host.playerService).containsKey("pluie"));

		awaitBroadcast(PlayerService.INFO_PAUSE, () -> click(R.id.buttonCenter));
		long rewoundAt = System.currentTimeMillis();
		Intent rewound = awaitBroadcast(PlayerService.INFO_PLAY, () -> click(R.id.button0));
		// Rewind gives a referenceDate at or after the click, so the session starts from its
		// beginning.
		Assert.assertTrue("rewind starts over", rewound.getLongExtra("referenceDate", 0) >= rewoundAt);
		waitFor("the rain from its start", () -> playing(host.playerService).containsKey("pluie"));

		awaitBroadcast(PlayerService.INFO_PAUSE, () -> click(R.id.buttonCenter));
		// While paused, the main button stops the session instead of resuming it.
		Intent stop = awaitBroadcast(PlayerService.INFO_STOP, () -> click(R.id.buttonCenter));
		Assert.assertEquals(PlayerService.STOP_USER, stop.getStringExtra(PlayerService.EXTRA_REASON));
		Assert.assertFalse(active(host.playerService));
	}

	@Test
	public void thePlayingSessionHasTheBagsLengthAndFollowsTheVoiceBarLive() throws Exception {
		// 600000 ms is ten minutes, and the session must take exactly that length from the bag.
		activity.getBagView().setPlaylistDuration(600000);
		activity.getCategories().setCategorySelection("pluie", true);
		activity.getCategories().setCategorySelection("voice_m_r", true);
		awaitBroadcast(PlayerService.INFO_PLAY, () -> click(R.id.buttonCenter));
		Assert.assertEquals(600000, session().getDuration());

		// the voice, faded in, plays at the mixer's level, and follows the voice bar at once
		waitFor("the voice at its level", () -> playing(host.playerService).getOrDefault("voice_m_r", 0f) > 0.5f);
		((SeekBar) activity.findViewById(R.id.volume3)).setProgress(0);
		// At progress 0 the voice's level becomes exactly 0.01f, not zero, while the rain on its
		// own bar stays above that.
		waitFor("the voice muted", () -> playing(host.playerService).get("voice_m_r") == 0.01f);
		waitFor("the rain at its own level", () -> playing(host.playerService).get("pluie") > 0.01f);
	}

	@Test
	public void volumesAlarmAndDurationAreSavedWhenTheScreenPausesAndComeBackOnLoad() throws Exception {
		((SeekBar) activity.findViewById(R.id.volume2)).setProgress(40);
		activity.getBagView().setPlaylistDuration(900000);
		AlarmModel alarm = ModelFactory.getAlarmModel();
		alarm.setAlarmTime(6, 45);
		alarm.setSoftStart(true);
		alarm.setAfterSession(true);
		// Index 1 needs a ringtone list of at least two entries.
		alarm.setRingtone(alarm.getRingtoneList()[1]);

		// product states: ProductRulesTest
		controller.pause();
		ModelFactory.staticInit();
		ModelFactory.load();

		Assert.assertEquals(40, ModelFactory.getVolumeModel().getVolume(CategoryModel.VOLUME_NATURE));
		Assert.assertEquals(900000, ModelFactory.getUserModel().getPlaylistDuration());
		// Fetched again after load instead of reusing the earlier reference.
		alarm = ModelFactory.getAlarmModel();
		Assert.assertEquals(6, alarm.getAlarmHour());
		Assert.assertEquals(45, alarm.getAlarmMinute());
		Assert.assertTrue(alarm.isSoftStart() && alarm.isAfterSession());
		Assert.assertEquals(alarm.getRingtoneList()[1], alarm.getRingtone());
		// a screen opened on the loaded models shows them
		IconLayerActivity next = host.launch(IconLayerActivity.class).get();
		Assert.assertEquals(900000, next.getBagView().getPlaylistDuration());
		Assert.assertEquals(40, ((SeekBar) next.findViewById(R.id.volume2)).getProgress());
	}
}
