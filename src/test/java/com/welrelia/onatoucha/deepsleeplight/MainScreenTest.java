/*
 * Robolectric tests of IconLayerActivity on a 360x640 dp screen. setUp opens each test's activity
 * through an AppHost, and tearDown pauses, stops and destroys the activity, then closes the host.
 * Tests act only through the window: touch builds a MotionEvent at window coordinates and
 * dispatches it, then idles the looper and draws a frame, because the views animate only as they
 * draw. drag, dragKnob and tap build gestures from touch; settled, frame and fastFrames drive
 * drawing; chooseMenu goes through the window's menu callbacks; Sounds tracks which audio files
 * play.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welrelia.onatoucha.deepsleep.model.AlarmModel;
import com.welrelia.onatoucha.deepsleep.model.CategoryModel;
import com.welrelia.onatoucha.deepsleep.model.ModelFactory;
import com.welrelia.onatoucha.deepsleeplight.player.PlayerService;
import com.welrelia.onatoucha.deepsleeplight.player.PlaylistPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.welrelia.onatoucha.deepsleeplight.TutorialEngine.TutorialHighlight.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's jobs, done as the user does them on IconLayerActivity: the icons, the bag and
 * its knob, prelisten, the mixer, the tutorials, the alarm tab and the menus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainScreenTest {
	/**
	 * The categories offered before anything is bought, in the order getCategoryList must return
	 * them.
	 */
	private static final List<String> FREE_CATEGORIES = Arrays.asList(
			"atmo", "deep", "eaux", "mer", "pluie", "voice_m_r", "bin1", "bin2", "bin3", "bin4");

	private AppHost host;
	private Sounds sounds;
	private ActivityController<IconLayerActivity> controller;
	private IconLayerActivity activity;
	/**
	 * Time of the last ACTION_DOWN, which every later event of the same gesture must carry.
	 */
	private long downTime;

	@Before
	public void setUp() throws Exception {
		sounds = new Sounds();
		host = new AppHost();
		// launch waits for the models, so every test starts with the icons built.
		controller = host.launch(IconLayerActivity.class);
		activity = controller.get();
	}

	@After
	public void tearDown() throws Exception {
		try {
			// Inside try so that the host still closes, stopping the pack server, if tearing down
			// the activity throws.
			controller.pause().stop().destroy();
		} finally {
			host.close();
		}
	}

	@Test
	public void opensWithTheFreeCategoriesAsIconsAndBackgroundMusic() throws Exception {
		assertEquals(FREE_CATEGORIES, activity.getCategories().getCategoryList());
		IconLayer icons = activity.getIconLayer();
		assertTrue(settled());
		for (String category : FREE_CATEGORIES) {
			// Every free icon lies left of the list's width, so it sits inside the list; minimal
			// is not offered at all.
			assertTrue(category, icons.getIconPosition(category).x < icons.getIconListWidth());
		}
		assertNull(icons.getIconPosition("minimal"));
		assertTrue(Sounds.until(() -> activity.getBackgroundPlayer().isPlaying()));
		// Either of the two music categories may be the one picked.
		assertTrue(sounds.isPlaying("sounds/music/atmo/1.m4a") || sounds.isPlaying("sounds/music/deep/1.m4a"));
		// a session's stop moves on to a piece, the one playing fading out
		activity.sendBroadcast(new Intent(PlayerService.INFO_STOP).putExtra(PlayerService.EXTRA_REASON, PlayerService.STOP_USER));
		// About 1.5 s of real time and of looper time, with each round sleeping 100 ms and idling
		// 100 ms, for the fade-out to end.
		for (int i = 0; i < 15; i++) {
			Thread.sleep(100);
			AppHost.idle(100);
		}
		// A single file is left playing: the new piece, the faded one having stopped.
		assertEquals(1, sounds.playing());
	}

	@Test
	public void iconDraggedIntoTheBagAndBackAndTheBagReset() throws Exception {
		IconLayer icons = activity.getIconLayer();
		CategoryModel categories = activity.getCategories();
		assertTrue(settled());
		PointF bag = bagCenter();

		// Dropped on the bag's centre; a drag, unlike a tap, selects atmo without playing its
		// sample.
		drag("atmo", bag.x, bag.y);
		assertTrue(categories.isCategorySelected("atmo"));
		assertFalse(sounds.isPlaying("bruitages/atmo.m4a"));
		assertTrue(settled());
		PointF inBag = icons.getIconPosition("atmo");
		// The settled icon lies within half the bag's width of the bag's centre.
		assertTrue(Math.hypot(inBag.x - bag.x, inBag.y - bag.y) < activity.getBagView().getWidth() / 2);
		// Size of an icon in the bag, compared later with the size of mer once mer is in the bag.
		int bagSize = icons.getIconSize("atmo");
		// moved within the bag, it is still chosen once: dragged out, it is no longer chosen
		drag("atmo", inBag.x + 25, inBag.y);
		assertEquals(1, categories.selectableCategorySelectedCount());
		assertTrue(settled());

		// Dropped halfway across the list at the icon's own height.
		drag("atmo", icons.getIconListWidth() / 2, icons.getIconPosition("atmo").y);
		assertFalse(categories.isCategorySelected("atmo"));
		// at sixty frames a second and more, an icon still takes its whole size, in the list and in the bag
		fastFrames(icons);
		// eaux never left the list, so its size is the list size that atmo must have regained.
		assertEquals(icons.getIconSize("eaux"), icons.getIconSize("atmo"));

		assertTrue(settled());
		drag("mer", bag.x, bag.y);
		fastFrames(icons);
		assertEquals(bagSize, icons.getIconSize("mer"));
		assertTrue(settled());
		drag("deep", bag.x, bag.y);
		assertEquals(2, categories.selectableCategorySelectedCount());
		// Reset empties the bag: two selected, then none.
		click(R.id.iconsReset);
		assertEquals(0, categories.selectableCategorySelectedCount());
	}

	@Test
	public void tapOnAnIconPrelistensItsCategory() throws Exception {
		assertTrue(settled());
		tap(activity.getIconLayer(), "atmo");
		// atmo has a sample file of its own under bruitages.
		assertTrue(sounds.waitPlaying("bruitages/atmo.m4a", true));
		// No sample of its own: the category's first sound.
		tap(activity.getIconLayer(), "deep");
		assertTrue(sounds.waitPlaying("sounds/music/deep/1.m4a", true));
	}

	@Test
	public void theKnobIsLockedUntilTheLengthPackIsBoughtThenSetsTheDuration() throws Exception {
		TextView text = (TextView) activity.findViewById(R.id.duration);
		// Defaults to 20 minutes; before the pack is bought, a drag to the bottom changes nothing.
		assertEquals("20", text.getText().toString());
		dragKnob(Math.PI);
		assertEquals("20", text.getText().toString());
		// 20 minutes times 60000 ms, 1200000.
		assertEquals(20 * 60000, ModelFactory.getUserModel().getPlaylistDuration());

		buyTheLengthPack();
		// From where it stands (20 min) down to the bottom (30 min).
		dragKnob(Math.PI);
		int duration = ModelFactory.getUserModel().getPlaylistDuration();
		// 30 minutes is 1800000 ms; a minute's slack is allowed because the knob follows
		// pixel-rounded touches, and the label and BagView must agree with the model.
		assertEquals(30 * 60000, duration, 60000);
		assertEquals(activity.getBagView().getPlaylistDuration(), duration);
		assertEquals(String.valueOf(duration / 60000), text.getText().toString());
	}

	@Test
	public void mixerBarAndMuteButtonSetTheVolumes() throws Exception {
		chooseMenu("Mixer");
		SeekBar bar = (SeekBar) activity.findViewById(R.id.volume1);
		// Starting progress is 95.
		assertEquals(95, bar.getProgress());
		// Track width excludes the padding; a touch at 0.4 of it must give about 40, within 2 for
		// the rounding to whole pixels.
		int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		float x = bar.getPaddingLeft() + track * 0.4f;
		touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
		assertEquals(40, ModelFactory.getVolumeModel().getVolume(0), 2);

		View mute = activity.findViewById(R.id.muteVolume2);
		mute.performClick();
		AppHost.idle(1000);
		// muteVolume2 and volume2 act on channel 1, while volume1 acted on channel 0.
		assertEquals(0, ModelFactory.getVolumeModel().getVolume(1));
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.volume2)).getProgress());
		mute.performClick();
		AppHost.idle(1000);
		// Unmuting restores the earlier 95.
		assertEquals(95, ModelFactory.getVolumeModel().getVolume(1));
	}

	@Test
	public void tutorialFromTheHelpListPlaysItsScriptChainsAndStopsOnTouchAndBack() throws Exception {
		chooseMenu("Help");
		ListView list = (ListView) activity.findViewById(R.id.helpList);
		// performItemClick acts as a tap on row 0 of the help list.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		assertTrue(sounds.waitPlaying("tutorial/en/presentation_phone.m4a", true));
		HighlightView highlight = activity.getTutorialHighlight();
		assertTrue(shown(R.id.tutorialHighlight));
		// The tutorial silences the background music.
		assertTrue(Sounds.until(() -> !activity.getBackgroundPlayer().isPlaying()));
		// Its script hides the tabs at 3 s.
		assertTrue(Sounds.until(() -> !shown(R.id.help)));

		// At its end the next one plays, whose highlight follows the bag's knob from 14 s.
		drawn(AppHost.SOUND_DURATION);
		assertTrue(sounds.waitPlaying("tutorial/en/automatique.m4a", true));
		assertTrue(Sounds.until(() -> highlight.getPositionDelegate() != null));
		frame();
		// getHighlightPosition fills three slots; only the first two, x and y, are checked.
		int[] xy = new int[3];
		highlight.getPositionDelegate().getHighlightPosition(highlight, xy);
		int[] bag = new int[2];
		activity.getBagView().getLocationInWindow(bag);
		// The highlight sits on the knob: the bag's window position plus the knob's position
		// within the bag.
		assertEquals(bag[0] + activity.getBagView().getKnobPosition().x, xy[0]);
		assertEquals(bag[1] + activity.getBagView().getKnobPosition().y, xy[1]);

		// The third one shows its own icons; a touch stops it and brings back the screen's.
		drawn(AppHost.SOUND_DURATION);
		assertTrue(sounds.waitPlaying("tutorial/en/manuel.m4a", true));
		AppHost.idle(1000);
		// While this tutorial runs, the icon layer shows a CategoryModel other than the
		// activity's.
		assertNotSame(activity.getCategories(), activity.getIconLayer().getCategories());
		// A tap anywhere on the highlight stops the tutorial.
		touch(highlight, MotionEvent.ACTION_DOWN, 10, 10);
		touch(highlight, MotionEvent.ACTION_UP, 10, 10);
		assertTrue(sounds.waitPlaying("tutorial/en/manuel.m4a", false));
		assertTrue(Sounds.until(() -> highlight.getVisibility() == View.INVISIBLE));
		assertTrue(shown(R.id.help));
		assertSame(activity.getCategories(), activity.getIconLayer().getCategories());
		assertTrue(Sounds.until(() -> activity.getBackgroundPlayer().isPlaying()));

		// Back stops a tutorial and stays on the screen.
		list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
		assertTrue(sounds.waitPlaying("tutorial/en/descriptif.m4a", true));
		activity.onBackPressed();
		assertTrue(sounds.waitPlaying("tutorial/en/descriptif.m4a", false));
		// Back goes to the tutorial: the activity keeps running.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void alarmTabTimeButtonsAndRingtoneChosenWithPreview() throws Exception {
		chooseMenu("Alarm");
		AlarmModel alarm = ModelFactory.getAlarmModel();
		TextView hour = (TextView) activity.findViewById(R.id.alarm_display_hour);
		TextView minute = (TextView) activity.findViewById(R.id.alarm_display_minute);
		// The hour starts at 8.
		assertEquals("8", hour.getText().toString());
		click(R.id.alarm_button_up_left);
		assertEquals("9", hour.getText().toString());
		click(R.id.alarm_button_down_left);
		click(R.id.alarm_button_down_left);
		// One step up to 9, then two down: 7.
		assertEquals("7", hour.getText().toString());
		click(R.id.alarm_button_down_right);
		// The minute goes down from 0 to 59 and back up from 59 to 0 without changing the hour,
		// which stays 7.
		assertEquals("59", minute.getText().toString());
		click(R.id.alarm_button_up_right);
		assertEquals("0", minute.getText().toString());
		assertEquals(7, alarm.getAlarmHour());

		ViewGroup ringtones = (ViewGroup) activity.findViewById(R.id.alarm_LL_sonnerie);
		// Two ringtones, each view tagged with its name.
		assertEquals(2, ringtones.getChildCount());
		// Takes whichever view is not the current ringtone, so the click is a real change.
		View other = ringtones.getChildAt(alarm.getRingtone().equals(ringtones.getChildAt(0).getTag()) ? 1 : 0);
		other.performClick();
		assertEquals(other.getTag(), alarm.getRingtone());
		assertTrue(sounds.waitPlaying("ringtones/loop/" + other.getTag() + ".m4a", true));
		// Leaving the tab ends the preview.
		chooseMenu("Sounds");
		assertTrue(sounds.waitPlaying("ringtones/loop/" + other.getTag() + ".m4a", false));
	}

	@Test
	public void completedSessionStartsTheAlarm() throws Exception {
		chooseMenu("Alarm");
		click(R.id.alarm_checkbox_after_session);
		// peekNextStartedActivity leaves the entry in place, so started() can still read it
		// afterwards.
		playShortSession(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(AlarmActivity.class.getName(), started());
		// The alarm was started directly, so nothing is left scheduled on AlarmManager.
		assertNull(shadowOf(alarmManager()).peekNextScheduledAlarm());
	}

	@Test
	public void optionsMenuSwitchesTabsAndOpensDebug() throws Exception {
		chooseMenu("Mixer");
		assertTrue(shown(R.id.volumes));
		// Mixer hides the icon list, Store swaps the mixer for the products, Sounds brings the
		// list back and Play hides it again.
		assertFalse(activity.getIconLayer().isListVisible());
		chooseMenu("Store");
		assertFalse(shown(R.id.volumes));
		assertTrue(shown(R.id.products));
		chooseMenu("Sounds");
		assertFalse(shown(R.id.products));
		assertTrue(activity.getIconLayer().isListVisible());
		chooseMenu("Play");
		assertFalse(activity.getIconLayer().isListVisible());
		chooseMenu("Debug");
		assertEquals(DebugActivity.class.getName(), started());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void tabletMenuSwitchesTabsAndOpensDebug() throws Exception {
		// With the xlarge qualifier this test drives the tablet menu's buttons rather than
		// chooseMenu.
		assertTrue(shown(R.id.tabletMenu));
		click(R.id.menubutton_alarm);
		assertTrue(shown(R.id.alarm));
		click(R.id.menubutton_help);
		assertFalse(shown(R.id.alarm));
		assertTrue(shown(R.id.help));
		click(R.id.menubutton_play);
		assertFalse(shown(R.id.help));
		assertFalse(activity.getIconLayer().isListVisible());
		assertTrue(shown(R.id.menubutton_debug));
		click(R.id.menubutton_debug);
		assertEquals(DebugActivity.class.getName(), started());
	}

	/* Rules the jobs rest on */

	@Test
	public void sessionLocksTheBagAndKnobAndSilencesTheBackgroundMusic() throws Exception {
		// Bought first, so the knob can move; a knob that stays put below is then due to the
		// session, not to the pack.
		buyTheLengthPack();
		CategoryModel categories = activity.getCategories();
		assertTrue(Sounds.until(() -> activity.getBackgroundPlayer().isPlaying()));
		// buttonCenter is pressed three times in this test: it starts the session, then pauses it,
		// then stops it.
		click(R.id.buttonCenter);
		// An empty bag makes an automatic session of all the categories, in a shuffled bag.
		assertTrue(Sounds.until(() -> PlaylistPlayer.isAnyPlaylistPlaying()));
		assertTrue(activity.getIconLayer().isRandomBag());
		assertTrue(Sounds.until(() -> !activity.getBackgroundPlayer().isPlaying()));
		assertTrue(settled());
		assertTrue(categories.isCategorySelected("mer"));
		// During the session, dragging mer out, turning the knob and pressing reset all leave the
		// bag and its 20 minutes unchanged.
		drag("mer", activity.getIconLayer().getIconListWidth() / 2, 300);
		dragKnob(Math.PI);
		click(R.id.iconsReset);
		assertTrue(categories.isCategorySelected("mer"));
		assertEquals(1200000, activity.getBagView().getPlaylistDuration());

		click(R.id.buttonCenter);
		assertTrue(Sounds.until(() -> !PlaylistPlayer.isAnyPlaylistPlaying()));
		AppHost.idle(500);
		// While paused, the bag is still locked.
		drag("mer", activity.getIconLayer().getIconListWidth() / 2, 300);
		assertTrue(categories.isCategorySelected("mer"));

		// Stopped, they are free again, the bag is no longer shuffled, and the music comes back.
		click(R.id.buttonCenter);
		AppHost.idle(500);
		assertFalse(activity.getIconLayer().isRandomBag());
		// Once stopped, the same drag takes mer out.
		drag("mer", activity.getIconLayer().getIconListWidth() / 2, 300);
		assertFalse(categories.isCategorySelected("mer"));
		assertTrue(Sounds.until(() -> activity.getBackgroundPlayer().isPlaying()));
	}

	@Test
	public void tutorialHighlightPointsAtAnIconAndAVolumeThumb() throws Exception {
		assertTrue(settled());
		IconLayer icons = activity.getIconLayer();
		// getTutorialHighlightPosition writes x and y into the first two slots.
		int[] xy = new int[3];
		int[] at = new int[2];
		icons.getLocationInWindow(at);
		activity.getTutorialHighlightPosition(TUTORIAL_HIGHLIGHT_ICON_OBJECT, "mer", xy);
		// For an icon, IconLayer's window position plus the icon's position in it, cast to int.
		assertEquals(at[0] + (int) icons.getIconPosition("mer").x, xy[0]);
		assertEquals(at[1] + (int) icons.getIconPosition("mer").y, xy[1]);
		// The thumb moves right as the volume rises.
		chooseMenu("Mixer");
		SeekBar bar = (SeekBar) activity.findViewById(R.id.volume3);
		bar.getLocationInWindow(at);
		activity.getTutorialHighlightPosition(TUTORIAL_HIGHLIGHT_VOLUME, 2, xy);
		// The default volume puts the thumb in the right half of the bar and progress 10 in the
		// left half; y is always the bar's middle.
		assertTrue(xy[0] > at[0] + bar.getWidth() / 2 && xy[0] < at[0] + bar.getWidth());
		assertEquals(at[1] + bar.getHeight() / 2, xy[1]);
		bar.setProgress(10);
		activity.getTutorialHighlightPosition(TUTORIAL_HIGHLIGHT_VOLUME, 2, xy);
		assertTrue(xy[0] > at[0] && xy[0] < at[0] + bar.getWidth() / 2);

		// the ring glides to the end of a short way at sixty frames a second and more
		float[] ring = new float[3];
		// Records the last circle drawn instead of painting it.
		Canvas canvas = new Canvas() {
			@Override
			public void drawCircle(float cx, float cy, float radius, Paint paint) {
				ring[0] = cx;
				ring[1] = cy;
				ring[2] = radius;
			}
		};
		HighlightView highlight = new HighlightView(activity, null);
		// Centre and radius are set with animation; a second of 10 ms frames must reach 3, 4 and
		// 40 exactly.
		highlight.setCenter(3, 4, true);
		highlight.setRadius(40, true);
		for (int i = 0; i < 100; i++) {
			highlight.draw(canvas);
			Thread.sleep(10);
		}
		assertEquals("3.0,4.0,40.0", ring[0] + "," + ring[1] + "," + ring[2]);
		// after a pause, the next glide starts at the base pace rather than jump
		Thread.sleep(400);
		highlight.setRadius(50, true);
		highlight.draw(canvas);
		// From radius 40 to 50, the first frame after the 400 ms pause must stay under 45, less
		// than halfway.
		assertTrue(ring[2] < 45);
	}

	@Test
	public void alarmIsScheduledOnlyForACompletedSessionAndCancelledByTheNext() throws Exception {
		chooseMenu("Alarm");
		click(R.id.alarm_checkbox_after_session);
		click(R.id.alarm_checkbox_main);
		// Checking the main alarm clears the after-session box.
		assertFalse(((CheckBox) activity.findViewById(R.id.alarm_checkbox_after_session)).isChecked());
		// The main alarm, an hour ago: rung tomorrow at that hour and minute.
		Calendar due = Calendar.getInstance();
		// An hour back, so today's time has passed and the alarm falls tomorrow; seconds are
		// zeroed because only hour and minute are set. For example, at 10:25 the alarm is set to
		// 9:25 and due at 9:25:00 the next day.
		due.add(Calendar.HOUR_OF_DAY, -1);
		ModelFactory.getAlarmModel().setAlarmTime(due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE));
		due.add(Calendar.DAY_OF_MONTH, 1);
		due.set(Calendar.SECOND, 0);
		// A stop by the user schedules nothing.
		activity.sendBroadcast(new Intent(PlayerService.INFO_STOP).putExtra(PlayerService.EXTRA_REASON, PlayerService.STOP_USER));
		AppHost.idle(100);
		assertNull(shadowOf(alarmManager()).peekNextScheduledAlarm());
		// A completed session schedules the main alarm within a second of the expected time, with
		// a PendingIntent that opens AlarmActivity.
		activity.sendBroadcast(new Intent(PlayerService.INFO_STOP).putExtra(PlayerService.EXTRA_REASON, PlayerService.STOP_COMPLETED));
		AppHost.idle(100);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager()).peekNextScheduledAlarm();
		assertEquals(due.getTimeInMillis(), alarm.triggerAtTime, 1000);
		assertEquals(AlarmActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// The next session's start cancels it.
		activity.sendBroadcast(new Intent(PlayerService.INFO_PLAY));
		AppHost.idle(100);
		assertNull(shadowOf(alarmManager()).peekNextScheduledAlarm());
	}

	/* Helpers */

	/** Opens the options menu and chooses the item of this title, as the window does. */
	private void chooseMenu(String title) throws Exception {
		// RoboMenu collects the items that onCreatePanelMenu adds; selecting one calls the
		// activity as the window would.
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		for (int i = 0; i < menu.size(); i++) {
			// Titles are compared as text and the first match wins; no match fails the test.
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				// Half a second of looper time for the tab to change.
				AppHost.idle(500);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/**
	 * Buys the pack that unlocks the session's length as its user does: the purchase, recorded by
	 * the test in the billing stand-in, is read by the store tab, and the pack reads as bought.
	 */
	private void buyTheLengthPack() throws Exception {
		// Recorded in host.billing before the store tab opens, so the purchases the tab reads
		// include it.
		host.billing.recordPurchase("pack_combo1");
		chooseMenu("Store");
		// Waits until the product model allows the duration to change.
		assertTrue(Sounds.until(() -> ModelFactory.getProductModel().isDurationChangeAllowed()));
		chooseMenu("Play");
	}

	/** Drags the bag's knob along its circle to this angle (0 at the top, clockwise). */
	private void dragKnob(double to) throws Exception {
		BagView bag = activity.getBagView();
		// Drawn once so that the knob's position is current before it is read.
		frame();
		float cx = bag.getWidth() / 2f;
		float cy = bag.getHeight() / 2f;
		double radius = Math.hypot(bag.getKnobPosition().x - cx, bag.getKnobPosition().y - cy);
		// atan2(dx, cy - y) measures the angle from the top, clockwise; a knob straight below the
		// centre gives dx 0 and a negative second argument, so PI.
		double from = Math.atan2(bag.getKnobPosition().x - cx, cy - bag.getKnobPosition().y);
		touch(bag, MotionEvent.ACTION_DOWN, bag.getKnobPosition().x, bag.getKnobPosition().y);
		for (int i = 1; i <= 10; i++) {
			// Each move goes a tenth further along the arc from the start angle to the target, so
			// the finger stays on the circle.
			double angle = from + (to - from) * i / 10;
			touch(bag, MotionEvent.ACTION_MOVE, (float) (cx + radius * Math.sin(angle)), (float) (cy - radius * Math.cos(angle)));
		}
		touch(bag, MotionEvent.ACTION_UP, (float) (cx + radius * Math.sin(to)), (float) (cy - radius * Math.cos(to)));
	}

	/** Plays a session of about 20 s (debug builds take any length) until its end has this outcome. */
	private void playShortSession(Callable<Boolean> outcome) throws Exception {
		buyTheLengthPack();
		dragKnob(0.233);
		click(R.id.buttonCenter);
		// Up to 600 rounds of 100 ms sleep and 100 ms of looper time, so at least a minute of real
		// time.
		for (int i = 0; i < 600 && !outcome.call(); i++) {
			Thread.sleep(100);
			AppHost.idle(100);
		}
		assertTrue(outcome.call());
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The class of the activity started last. */
	private String started() {
		// getNextStartedActivity removes the entry it returns, unlike the peekNextStartedActivity
		// that playShortSession's outcome uses.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private AlarmManager alarmManager() {
		return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
	}

	/** A finger put down and lifted on a category's icon. */
	private void tap(IconLayer icons, String category) throws Exception {
		PointF at = new PointF(icons.getIconPosition(category).x, icons.getIconPosition(category).y);
		touch(icons, MotionEvent.ACTION_DOWN, at.x, at.y);
		touch(icons, MotionEvent.ACTION_UP, at.x, at.y);
	}

	/** True once every icon stands still (the icons move while the screen draws). */
	private boolean settled() throws Exception {
		IconLayer icons = activity.getIconLayer();
		List<String> categories = activity.getCategories().getCategoryList();
		// Positions from the previous frame, zeros at first, so the first poll never counts as
		// still.
		float[] before = new float[categories.size() * 2];
		// Each poll draws one frame; it counts as still only when every icon has a non-zero x and
		// the same position as at the previous poll.
		return Sounds.until(() -> {
			boolean still = true;
			frame();
			for (int i = 0; i < categories.size(); i++) {
				PointF p = icons.getIconPosition(categories.get(i));
				still &= p.x != 0 && p.x == before[2 * i] && p.y == before[2 * i + 1];
				before[2 * i] = p.x;
				before[2 * i + 1] = p.y;
			}
			return still;
		});
	}

	/** The view draws a second of frames, ten milliseconds apart. */
	private static void fastFrames(View view) throws Exception {
		// Drawn on an offscreen bitmap of the view's size; 10 ms sleeps give about 100 frames a
		// second.
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 100; i++) {
			view.draw(canvas);
			Thread.sleep(10);
		}
	}

	/** The screen draws a frame: Robolectric does not draw on its own, and the views move as they draw. */
	private void frame() {
		View screen = activity.getWindow().getDecorView();
		// A bitmap the size of the decor view; only the drawing matters, and the pixels are never
		// read.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Lets this much time pass, the screen drawn every second (a highlight asks its place as it draws). */
	private void drawn(long ms) throws Exception {
		// One frame per second of looper time, so drawn(60000) draws 60 frames.
		for (long t = 0; t < ms; t += 1000) {
			AppHost.idle(1000);
			frame();
		}
	}

	/** The bag's centre, in IconLayer coordinates. */
	private PointF bagCenter() {
		int[] bag = new int[2];
		int[] icons = new int[2];
		activity.getBagView().getLocationInWindow(bag);
		activity.getIconLayer().getLocationInWindow(icons);
		// The difference between the two window positions moves the bag's corner into IconLayer
		// coordinates, and half the bag's size then gives its centre.
		return new PointF(bag[0] - icons[0] + activity.getBagView().getWidth() / 2,
				bag[1] - icons[1] + activity.getBagView().getHeight() / 2);
	}

	/** Drags a category's icon with a finger to (x, y) of IconLayer: across, then up or down. */
	private void drag(String category, float x, float y) throws Exception {
		PointF from = new PointF(activity.getIconLayer().getIconPosition(category).x,
				activity.getIconLayer().getIconPosition(category).y);
		View view = activity.getIconLayer();
		touch(view, MotionEvent.ACTION_DOWN, from.x, from.y);
		// Ten moves across at the starting height, then ten up or down at the target x.
		for (int i = 1; i <= 10; i++) {
			touch(view, MotionEvent.ACTION_MOVE, from.x + (x - from.x) * i / 10, from.y);
		}
		for (int i = 1; i <= 10; i++) {
			touch(view, MotionEvent.ACTION_MOVE, x, from.y + (y - from.y) * i / 10);
		}
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** A finger on the screen at (x, y) of view (on a whole pixel), dispatched to the window as the device does. */
	private void touch(View view, int action, float x, float y) throws Exception {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			// A new gesture's start time; later moves and ups reuse it.
			downTime = now;
		}
		// View coordinates shifted by the view's window position and rounded to whole pixels, with
		// meta state 0.
		MotionEvent event = MotionEvent.obtain(downTime, now, action, Math.round(location[0] + x), Math.round(location[1] + y), 0);
		activity.dispatchTouchEvent(event);
		// Recycled after dispatch, since obtain takes the event from a pool.
		event.recycle();
		// 20 ms of looper time and a frame after every event, so handlers and animations keep pace
		// with the gesture.
		AppHost.idle(20);
		frame();
	}
}
