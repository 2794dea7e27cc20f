/*
 * Full-screen alarm screen that counts down to the stored alarm time, rings, and offers snooze or
 * dismiss. startAlarm stores the time and the soft-start flag in the alarm model, optionally arms
 * AlarmManager, and launches this activity. On each resume, checkAlarm reads the model and either
 * starts a countdown or rings at once. Ringing plays an intro or loop track through SimplePlayer,
 * and the finished callback chains into the loop track. One Timer carries both the once-a-second
 * clock refresh and the countdown task, and each tick is passed to the UI thread.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welrelia.onatoucha.deepsleep.model.AlarmModel;
import com.welrelia.onatoucha.deepsleep.model.ModelFactory;
import com.welrelia.onatoucha.deepsleep.model.SoundBankModel;
import com.welrelia.onatoucha.deepsleeplight.player.PlayerService;
import com.welrelia.onatoucha.deepsleeplight.player.SimplePlayer;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public final class AlarmActivity extends Activity implements SimplePlayer.Listener {
	
	private static final float VOLUME = 1.0f;
	/**
	 * Snooze length in seconds, 60*7 = 420, so seven minutes; copied into snoozeTime, which debug
	 * builds shorten to 30 seconds.
	 */
	private static final int SNOOZE_TIME = 60*7;
	
	private static final int ONE_SECOND = 1000;
	private static final int MINUTE_IN_HOUR = 60;
	/**
	 * Static, so a debug override stays in force for the life of the process.
	 */
	private static int snoozeTime = SNOOZE_TIME;

	
	private Context context;
	private SimplePlayer simplePlayer;
	private Timer timer;
	private TimerTask countDownTask;
	private TimerTask updateTask;
	private TextView txtSnooze;
	private TextView txtQuit;
	private TextView txtClock;
    private NumberFormat nf;
    /**
     * Seconds left in the countdown; set by startCountDownTimer and decremented only on the UI
     * thread by the countdown task.
     */
    private int counterValue;

    private BroadcastReceiver stopReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("ALARM","Alarm onCreate");
		PlayerApplication app=(PlayerApplication)getApplication();
        // Models may still be loading after this call; checkAlarm waits for them before reading
        // the alarm model.
        app.startModelInitIfNecessary();

        setContentView(R.layout.alarm_ring);
        findViewById(R.id.mainFrame).
                setBackgroundDrawable(new BitmapAutoRotateDrawable(
                        BitmapFactory.decodeResource(getResources(), R.drawable.background)));

        nf = NumberFormat.getInstance();
        nf.setMaximumIntegerDigits(2);
        nf.setMinimumIntegerDigits(2);
        context = getBaseContext();
        context.registerReceiver(stopReceiver, new IntentFilter(PlayerService.INFO_STOP));
        if(PlayerApplication.isDebug()) snoozeTime = 30;

        txtSnooze = (TextView) findViewById(R.id.alarm_snooze);
        txtSnooze.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Snooze acts only while sound is playing. It stops the player, replaces the armed
            	// alarm with one snoozeTime seconds from now, and stores that time as the next
            	// alarm so a relaunch resumes the same countdown.
            	if( isPlaying()) {
            		stopRinging();
                    cancelAlarm(AlarmActivity.this);
            		Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.SECOND, snoozeTime);
                    scheduleAlarmManager(cal, AlarmActivity.this);
                    ModelFactory.getAlarmModel().setNextAlarmDate(cal.getTimeInMillis());
    				startCountDownTimer(snoozeTime);
            	}
            }
        });
        txtQuit = (TextView) findViewById(R.id.alarm_quit);
        txtQuit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The dismissed flag makes checkAlarm finish at once if the activity is launched
            	// again.
            	ModelFactory.getAlarmModel().setAlarmDismissed(true);
            	cancelAlarm(AlarmActivity.this);
            	finish();
            }
        });

        // Start timer to update clock
		txtClock = (TextView) findViewById(R.id.alarm_clock);

	    DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(this);
	    final Date now = new Date();

	    timer = new Timer();
        updateTask = new TimerTask() {
            public void run() {
            	AlarmActivity.this.runOnUiThread(new Runnable() {
            		@Override
            		public void run() {
        			// Reuses one Date instead of allocating every second; only the UI thread
        			// touches it, through runOnUiThread.
        			now.setTime(System.currentTimeMillis());
        			txtClock.setText(dateFormat.format(now));
            		}
            	});
            }
        };
	    // First run is immediate, then once a second on the shared timer thread.
	    timer.scheduleAtFixedRate(updateTask, 0, ONE_SECOND);

        
		// Hardware volume keys adjust the alarm stream, the same stream the ringtone plays on.
		setVolumeControlStream(AudioManager.STREAM_ALARM);
		
		Window win = getWindow();
		// Lets the alarm appear over the lock screen, wake the display and keep it on while
		// ringing.
		win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

	}


	private boolean isPlaying() {
		return simplePlayer!= null && simplePlayer.isPlaying();
	}

	/**
	 * start the count down before ringing
	 * @param countDown number of seconds to count down
	 */
	void startCountDownTimer(int countDown) {
		// Cancels any earlier countdown so two tasks never decrement counterValue together.
		stopCountDownTimer();
        this.counterValue = countDown;
        countDownTask = new TimerTask() {
            public void run() {
            	AlarmActivity.this.runOnUiThread(new Runnable() {
            		@Override
            		public void run() {
                    	// While the ringtone plays, the tick does nothing, so the countdown pauses
                    	// rather than ends.
                    	if( !isPlaying()) {
		                	counterValue--;
		        			txtSnooze.setText(getCountDownString());
		                	// The first tick runs at once, so with countDown 420 the text shows
		                	// 06:59 first, and the 420th tick, about 419 seconds later, reaches
		                	// zero and rings.
		                	if( counterValue==0) {
		                		stopCountDownTimer();
		                		txtSnooze.setText(R.string.alarm_snooze);
		                		startRinging();
		                	}
                    	}
            		}
            	});
            }
        };
	    timer.scheduleAtFixedRate(countDownTask, 0, ONE_SECOND);
	}

	private void stopCountDownTimer() {
		if( countDownTask!=null)
			countDownTask.cancel();
	}

	/**
	 * Starts ringing, with the intro first if soft start is enabled
	 */
	private void startRinging() {
		AlarmModel alarmModel = ModelFactory.getAlarmModel();
		txtSnooze.setText(R.string.alarm_snooze);
		Log.v("AA", "Ringing, softstart:"+alarmModel.isSoftStart());
		// Soft start plays the intro directory first; onSimplePlayerFinished then switches to the
		// loop directory.
		if(alarmModel.isSoftStart()) {
			startMusic("intro");
		}
		else {
			startMusic("loop");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("AA", "activity pause");
		
		// Stops the model poll, the countdown and the sound whenever the screen leaves the
		// foreground; onResume rebuilds all of them from the model.
		txtClock.removeCallbacks(alarmCheck);
		stopCountDownTimer();
		stopRinging();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the shared timer ends both the clock and countdown tasks; nothing may be
		// scheduled on it afterwards.
		timer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v("AA", "Activity resume");
		// Runs on every resume, so returning to the screen recomputes the countdown from the
		// stored alarm time, not from counterValue.
		checkAlarm();
	}

	/**
	 * Started by AlarmManager in a fresh process, the activity resumes while the models are still
	 * loading: the alarm is checked once they are loaded.
	 */
	private final Runnable alarmCheck = new Runnable() {
		public void run() {
			checkAlarm();
		}
	};

	private void checkAlarm() {
		if (!((PlayerApplication) getApplication()).isModelLoaded()) {
			// Polls every 100 ms on the UI thread until the application reports the models loaded;
			// onPause removes the pending runnable.
			txtClock.postDelayed(alarmCheck, 100);
			return;
		}
		// On re-launch of the activity, we stop right away
		if( ModelFactory.getAlarmModel().isAlarmDismissed()) {
			finish();
			return;
		}

		// Time left until the scheduled alarm
		long now = System.currentTimeMillis();
		// Negative once the stored alarm time has passed, for example when AlarmManager launched
		// the activity at that time.
		long alarmDelay = ModelFactory.getAlarmModel().getNextAlarmDate() - now;
		
	    if( alarmDelay < 0) {
			// Too late to snooze - start ringing imediately
			startRinging();
	    }
		else {
			// Can still snooze on restart
			startCountDownTimer((int) (alarmDelay/ONE_SECOND)+5);
		}
	}

	public void startMusic(String dir) {
		try {
	    	// Does nothing if sound is already playing, so calls from the countdown and the
	    	// finished callback cannot stack players.
	    	if (!isPlaying()) {
		        // Once sound starts, the pending AlarmManager launch is no longer needed.
		        cancelAlarm(this);
	    		AlarmModel alarmModel = ModelFactory.getAlarmModel();
		        String m = alarmModel.getRingtone();
		        stopRinging();
		        // The track path is the directory name, a slash and the chosen ringtone. It is
		        // loaded synchronously and played on the alarm stream at full volume.
		        simplePlayer = new SimplePlayer(context, ModelFactory.getSoundBank().getPlayerSynchronous(dir+"/"+m, SoundBankModel.SoundType.RINGTONE), true, VOLUME, AudioManager.STREAM_ALARM);
		        simplePlayer.setListener(this);
		        simplePlayer.startAndIfNoPlaylistPlayer();	    		
		      	Log.v("AA","simplePlayer starts");
	    	}
		} catch (Throwable e) {
			// Any failure, including a missing track, is only logged and leaves the screen silent.
			Log.v("AA","Error Start Music"+e.getMessage());
		}
	}

	private void stopRinging() {
		if( simplePlayer!=null) {
    		simplePlayer.stop(false);
    		Log.v("AA","simplePlayer stops");
    		// Dropping the reference makes isPlaying report false, so startMusic can create a new
    		// player.
    		simplePlayer = null;
		}
	}

	/**
	 * restart the music if there is a looping
	 */
	@Override
	public void onSimplePlayerFinished(SimplePlayer player, boolean lastLoopCompleted) {
		// A completed intro or loop starts the loop track again, so ringing continues until snooze
		// or dismiss; a call with false only logs.
		if( lastLoopCompleted) {
			startMusic("loop");
		}
		Log.v("AA", "onSPFinished "+lastLoopCompleted);
	}

	@Override
	public void onSimplePlayerStarted(SimplePlayer player) {
		Log.v("AA", "onSimplePlayerStarted"+player.toString());
	}

	/**
	 * Get the count down as a mm:ss string, or hhhmm when there are hours left
	 */
	private String getCountDownString() {
		// Splits the seconds into parts: 3725 gives hours 1, min 2, sec 5 and the text "01h02",
		// while 420 gives "07:00".
		int hours = counterValue/MINUTE_IN_HOUR/MINUTE_IN_HOUR;
		int min = (counterValue/MINUTE_IN_HOUR)%MINUTE_IN_HOUR;
		int sec = counterValue%MINUTE_IN_HOUR;
		return hours>0 ? String.format(Locale.ENGLISH, "%02dh%02d", hours, min) : String.format(Locale.ENGLISH, "%02d:%02d", min, sec);
	}

	@Override
	public void onBackPressed() {
		// Marks the alarm dismissed before leaving, so a later launch of this activity finishes
		// immediately.
		ModelFactory.getAlarmModel().setAlarmDismissed(true);
		super.onBackPressed();
	}

	/**
	 * Stores soft start and the ring time in the model, arms AlarmManager only when asked, and
	 * opens the alarm screen right away to show the countdown.
	 */
	public static void startAlarm(Calendar calendar, boolean withAlarmManager, Activity activity, boolean softStart) {
		Intent intentLaunchAlarm = getLaunchIntent(activity);
		AlarmModel alarmModel = ModelFactory.getAlarmModel();
		alarmModel.setSoftStart(softStart);
		alarmModel.setNextAlarmDate(calendar.getTimeInMillis());
		Log.v("AC","Ring at "+calendar.getTime());
		if( withAlarmManager) {
			scheduleAlarmManager(calendar, activity);
		}
		activity.startActivityForResult(intentLaunchAlarm, 1);
		// Cleared after the launch request; the new activity reads this flag in checkAlarm when it
		// resumes.
		alarmModel.setAlarmDismissed(false);
	}

	private static void scheduleAlarmManager(Calendar calendar, Activity activity) {
		Log.v("AC","Alarm scheduled at "+calendar.getTime());
		AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Activity.ALARM_SERVICE);
	    // RTC_WAKEUP fires at wall-clock time and wakes the device; set replaces any alarm that
	    // has an equal PendingIntent.
	    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), getPendingIntent(activity));
	}

	private static PendingIntent getPendingIntent(Activity activity) {
		// Built each time from the same launch intent with request code 0, so cancelAlarm matches
		// the intent that scheduleAlarmManager armed.
		return PendingIntent.getActivity(activity, 0, getLaunchIntent(activity), 0);
	}

	private static Intent getLaunchIntent(Activity activity) {
		Intent intentLaunchAlarm = new Intent(activity, AlarmActivity.class);
		// Required because AlarmManager may start the activity from outside any existing task.
		intentLaunchAlarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intentLaunchAlarm;
	}

	public static void cancelAlarm(Activity activity) {
	    AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Activity.ALARM_SERVICE);
	    alarmManager.cancel(getPendingIntent(activity));
	}

}
