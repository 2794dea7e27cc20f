/*
 * Robolectric tests of AlarmActivity, built directly and watched through the Sounds helper, which
 * tracks which ringtone file plays. Most tests first load the models through PlayerApplication and
 * set an alarm due a minute ago with alarmDue. The fresh-process test instead clears
 * ModelFactory's static fields, so the activity must start the loading itself. Each test ends by
 * pausing, stopping and destroying the activity, so its lifecycle is over before the next test.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.TextView;

import com.welrelia.onatoucha.deepsleep.model.AlarmModel;
import com.welrelia.onatoucha.deepsleep.model.ModelFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AlarmActivity, started alone as AlarmManager starts it. No service or store is involved, so the
 * host is only the speaker (every sound a minute long, as AppHost has it).
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	private Sounds sounds;
	private AlarmManager alarmManager;

	@Before
	public void setUp() {
		sounds = new Sounds();
		// ShadowMediaPlayer needs a MediaInfo for a data source before it can prepare and play it,
		// and no AppHost is created here to install one.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(AppHost.SOUND_DURATION, 0));
		alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * In a fresh process (the app's models dropped: Robolectric keeps static fields from test to
	 * test) whose models take longer to load than the screen to open.
	 */
	@Test
	public void ringsInAFreshProcessWhenTheAlarmIsPastAndShowsTheClock() throws Exception {
		// Every static, non-final field is set to null, so the next access finds no models, as in
		// a newly started process; final fields are skipped because Field.set cannot change them.
		for (Field field : ModelFactory.class.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
				field.setAccessible(true);
				field.set(null, null);
			}
		}
		ActivityController<AlarmActivity> alarm;
		// Holding ModelFactory's class lock makes any static synchronized ModelFactory method the
		// loader calls wait until this block ends, so the screen opens and runs for 500 ms before
		// the models are ready.
		synchronized (ModelFactory.class) {
			alarm = Robolectric.buildActivity(AlarmActivity.class).setup();
			AppHost.idle(500);
		}
		// The test never calls startModelInitIfNecessary, so the activity must have started the
		// load itself.
		assertTrue(Sounds.until(() -> ((PlayerApplication) alarm.get().getApplication()).isModelLoaded()));
		// A new alarm model: due at 0, the first ringtone.
		assertTrue(sounds.waitPlaying("ringtones/loop/" + ModelFactory.getAlarmModel().getRingtone() + ".m4a", true));
		TextView clock = (TextView) alarm.get().findViewById(R.id.alarm_clock);
		// One or two hour digits, a colon and two minute digits, anywhere in the text, so both
		// "9:05" and "21:05" pass.
		assertTrue(Sounds.until(() -> clock.getText().toString().matches(".*\\d\\d?:\\d\\d.*")));
		alarm.pause().stop().destroy();
	}

	@Test
	public void softStartPlaysTheIntroThenTheLoop() throws Exception {
		String ringtone = alarmDue(true);
		ActivityController<AlarmActivity> alarm = Robolectric.buildActivity(AlarmActivity.class).setup();
		assertTrue(sounds.waitPlaying("ringtones/intro/" + ringtone + ".m4a", true));
		// While the intro plays the loop is silent; once one SOUND_DURATION of looper time has
		// passed, the intro has ended and the loop takes over.
		assertFalse(sounds.isPlaying("ringtones/loop/" + ringtone + ".m4a"));
		AppHost.idle(AppHost.SOUND_DURATION);
		assertTrue(sounds.waitPlaying("ringtones/loop/" + ringtone + ".m4a", true));
		assertFalse(sounds.isPlaying("ringtones/intro/" + ringtone + ".m4a"));
		alarm.pause().stop().destroy();
	}

	@Test
	public void snoozeCountsDownAndRingsAgain() throws Exception {
		String loop = "ringtones/loop/" + alarmDue(false) + ".m4a";
		ActivityController<AlarmActivity> alarm = Robolectric.buildActivity(AlarmActivity.class).setup();
		assertTrue(sounds.waitPlaying(loop, true));
		TextView snooze = (TextView) alarm.get().findViewById(R.id.alarm_snooze);
		snooze.performClick();
		// A tap on snooze stops the loop.
		assertTrue(sounds.waitPlaying(loop, false));
		// AlarmManager rings it again if the screen is gone, else the count down (30 s in debug builds).
		assertEquals(System.currentTimeMillis() + 30000, shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime, 2000);
		// With the alarm about 30 s away, the countdown must show 00:20 to 00:29 within the wait.
		assertTrue(Sounds.until(() -> snooze.getText().toString().matches("00:2\\d")));
		// the screen goes off and on again: the snooze goes on
		alarm.pause().resume();
		AppHost.idle(500);
		// Half a second after resuming, the loop is still silent, so resuming does not ring early.
		assertFalse(sounds.isPlaying(loop));
		// Polls in real time for up to about 40 s, longer than the 30 s snooze, idling the looper
		// after each second so the countdown can fire.
		for (int i = 0; i < 40 && !sounds.isPlaying(loop); i++) {
			Thread.sleep(1000);
			AppHost.idle(100);
		}
		assertTrue(sounds.isPlaying(loop));
		// Once it rings again, the snooze button shows its label instead of a countdown.
		assertEquals(alarm.get().getString(R.string.alarm_snooze), snooze.getText().toString());
		alarm.pause().stop().destroy();
	}

	@Test
	public void quitDismissesTheAlarm() throws Exception {
		String loop = "ringtones/loop/" + alarmDue(false) + ".m4a";
		ActivityController<AlarmActivity> alarm = Robolectric.buildActivity(AlarmActivity.class).setup();
		assertTrue(sounds.waitPlaying(loop, true));
		alarm.get().findViewById(R.id.alarm_quit).performClick();
		// Quit finishes the activity; the checks after destroy show the ringing stopped, the model
		// marked dismissed and no alarm left scheduled.
		assertTrue(alarm.get().isFinishing());
		alarm.pause().stop().destroy();
		assertTrue(sounds.waitPlaying(loop, false));
		assertTrue(ModelFactory.getAlarmModel().isAlarmDismissed());
		assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
	}

	@Test
	public void alarmNotYetDueCountsDownWithoutRinging() throws Exception {
		String loop = "ringtones/loop/" + alarmDue(false) + ".m4a";
		// Two hours ahead: a little time passes before the text is drawn, so the pattern accepts
		// 02h00 as well as 01h59.
		ModelFactory.getAlarmModel().setNextAlarmDate(System.currentTimeMillis() + 2 * 3600000);
		ActivityController<AlarmActivity> alarm = Robolectric.buildActivity(AlarmActivity.class).setup();
		TextView snooze = (TextView) alarm.get().findViewById(R.id.alarm_snooze);
		assertTrue(Sounds.until(() -> snooze.getText().toString().matches("0[12]h\\d\\d")));
		assertFalse(sounds.isPlaying(loop));
		alarm.pause().stop().destroy();
	}

	/**
	 * In the process that set it (models loaded), an alarm due a minute ago, with the last
	 * ringtone. Returns the ringtone.
	 */
	private static String alarmDue(boolean softStart) throws Exception {
		// Unlike the fresh-process test, the models are loaded through the application first, so
		// the alarm set below is already in the model when the activity opens.
		PlayerApplication app = (PlayerApplication) RuntimeEnvironment.getApplication();
		app.startModelInitIfNecessary();
		assertTrue(Sounds.until(() -> app.isModelLoaded()));
		AlarmModel alarm = ModelFactory.getAlarmModel();
		String ringtone = alarm.getRingtoneList()[alarm.getRingtoneList().length - 1];
		alarm.setRingtone(ringtone);
		alarm.setSoftStart(softStart);
		// A minute in the past, so the activity finds the alarm due when it opens.
		alarm.setNextAlarmDate(System.currentTimeMillis() - 60000);
		return ringtone;
	}
}
