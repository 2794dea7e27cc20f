/*
 * Robolectric tests of DebugActivity and PlayerTester. The first launches DebugActivity through
 * AppHost, sets the duration slider, and presses the three center buttons, waiting each time for
 * the PlayerService broadcast the press must cause. It then checks the playlist's duration, its
 * HTML description and the tool buttons. The second opens PlayerTester directly, walks its view
 * tree to the results table, and prepares and plays each sound row.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrelia.onatoucha.deepsleep.model.ModelFactory;
import com.welrelia.onatoucha.deepsleep.model.SoundBankModel;
import com.welrelia.onatoucha.deepsleeplight.player.PlayerService;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.welrelia.onatoucha.deepsleeplight.player.SessionProbe.awaitBroadcast;
import static com.welrelia.onatoucha.deepsleeplight.player.SessionProbe.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 14 and 15: the debug screen's session and its graph, and PlayerTester's list of a
 * category's sounds.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {

	@Test
	public void debugScreenPlaysASessionOfTheSliderDurationShowsItsGraphAndHasItsTools() throws Exception {
		AppHost host = new AppHost();
		try {
			DebugActivity activity = host.launch(DebugActivity.class).get();
			((SeekBar) activity.findViewById(R.id.durationSlider)).setProgress(300000);

			// awaitBroadcast performs the click and waits for INFO_PLAY; everything checked below
			// needs the session to have started.
			awaitBroadcast(PlayerService.INFO_PLAY, () -> activity.findViewById(R.id.centerButton0).performClick());

			// Button 0 chose eaux, and the playlist takes the slider's 300000 ms, five minutes.
			Assert.assertTrue(activity.getCategories().isCategorySelected("eaux"));
			Assert.assertEquals(300000, ((PlayerApplication) activity.getApplication()).getCurrentPlaylist().getDuration());
			// The last HTML loaded into the WebView names the chosen sounds in italics, including
			// the intro voice of the current language.
			String html = shadowOf((WebView) activity.findViewById(R.id.playlistDesc)).getLastLoadData().data;
			Assert.assertTrue(html, html.contains("<i>nature/eaux/1</i>"));
			Assert.assertTrue(html, html.contains("<i>voice/reverb/" + PlayerApplication.getLang() + "/intro/1</i>"));
			awaitBroadcast(PlayerService.INFO_PAUSE, () -> activity.findViewById(R.id.centerButton1).performClick());
			awaitBroadcast(PlayerService.INFO_STOP, () -> activity.findViewById(R.id.centerButton2).performClick());

			activity.findViewById(R.id.playerTester).performClick();
			// Only the start request is checked, because Robolectric does not open the next
			// activity.
			Assert.assertEquals(PlayerTester.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			// the sound bank forgets its index, to read it again at the next start
			activity.findViewById(R.id.resetSoundBank).performClick();
			Assert.assertFalse(ModelFactory.getSoundBank().isReady(SoundBankModel.SoundType.PLAYLIST));
		} finally {
			host.close();
		}
	}

	@Test
	public void playerTesterListsACategorysSoundsAndPreparesAndPlaysThem() throws Exception {
		// No AppHost here, so the provider is set directly; every prepare then reports 60000 ms,
		// displayed as "60s".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.SOUND_DURATION, 0));
		PlayerTester tester = Robolectric.buildActivity(PlayerTester.class).setup().get();
		waitFor("the models", ((PlayerApplication) tester.getApplication())::isModelLoaded);
		// The content view, its first child, then that child's first child: the container that
		// holds the category views and, as child 1, the results table.
		ViewGroup top = (ViewGroup) ((ViewGroup) ((ViewGroup) tester.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		top.findViewWithTag("voice_m_r").performClick();

		// a header, then a row for each sound of the voice's folders: its name, play, prepare, duration
		ViewGroup results = (ViewGroup) top.getChildAt(1);
		List<String> names = new ArrayList<String>();
		// Row 0 is the header, so sound rows start at 1, and row i matches tester.players at i -
		// 1.
		for (int i = 1; i < results.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) results.getChildAt(i);
			TextView name = (TextView) row.getChildAt(0);
			TextView duration = (TextView) row.getChildAt(3);
			names.add(name.getText().toString());
			// The duration cell reads "--" until child 2 prepares the sound and the looper runs.
			Assert.assertEquals("--", duration.getText().toString());
			row.getChildAt(2).performClick();
			ShadowLooper.idleMainLooper();
			Assert.assertEquals("60s", duration.getText().toString());
			row.getChildAt(1).performClick();
			// Child 1 plays the sound: its name turns yellow and the matching player is playing.
			Assert.assertEquals(Color.YELLOW, ((ColorDrawable) name.getBackground()).getColor());
			Assert.assertTrue(tester.players.get(i - 1).isPlaying());
		}
		// Sorted because only the set of names is checked, not the order of the rows.
		Collections.sort(names);
		String voice = "voice/reverb/" + PlayerApplication.getLang();
		Assert.assertEquals(Arrays.asList(voice + "/intro/1", voice + "/sceances/1"), names);
		// a category in no row of the table (the mandatory voxdemo) has no folders: its header alone
		int rows = results.getChildCount();
		tester.testCategory("voxdemo");
		// voxdemo adds exactly one row, its header, and no sound rows.
		Assert.assertEquals(rows + 1, results.getChildCount());
	}
}
