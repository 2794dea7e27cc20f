/*
 * Alarm settings panel inside the main screen. It edits the alarm time, the choice between a timed
 * alarm and an alarm at session end, soft start and the ringtone, and writes each change straight
 * to the alarm model. PlayerService broadcasts drive the alarm: a playback start cancels any armed
 * alarm, and a stop with the completed reason calls scheduleAlarm, which passes a time to
 * AlarmActivity.startAlarm. Tapping a ringtone button selects it and previews its loop track
 * through SimplePlayer. The button itself is the player's data object, so the callbacks can draw
 * and clear a playing border on it.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welrelia.onatoucha.deepsleep.model.AlarmModel;
import com.welrelia.onatoucha.deepsleep.model.ModelFactory;
import com.welrelia.onatoucha.deepsleep.model.SoundBankModel;
import com.welrelia.onatoucha.deepsleeplight.player.PlayerService;
import com.welrelia.onatoucha.deepsleeplight.player.SimplePlayer;

import java.util.Calendar;

public final class AlarmControls extends ControlHolder implements View.OnClickListener, SimplePlayer.Listener {
	
	/**
	 * Preview volume, half the alarm screen's full volume.
	 */
	private static final float VOLUME = 0.5f;

	private CheckBox checkBoxMainAlarm;
	private CheckBox checkBoxAfterSession;
	private CheckBox checkBoxSoftStart;
	/**
	 * Handles the four arrow buttons. Hours wrap from 23 to 0 and from 0 to 23, minutes from 59 to
	 * 0 and from 0 to 59, so up on minutes at 59 gives 0 without changing the hour.
	 */
	private View.OnClickListener clockButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AlarmModel alarmModel = ModelFactory.getAlarmModel();
			int hoursOnClock = alarmModel.getAlarmHour();
			int minutesOnClock = alarmModel.getAlarmMinute();
			switch (v.getId()) {
			case R.id.alarm_button_up_left:
				hoursOnClock = hoursOnClock<23 ? hoursOnClock+1 : 0;
				break;
			case R.id.alarm_button_down_left:
				hoursOnClock = hoursOnClock>0 ? hoursOnClock-1 : 23;
				break;
			case R.id.alarm_button_up_right:
				minutesOnClock = minutesOnClock<59 ? minutesOnClock+1 : 0;
				break;
			case R.id.alarm_button_down_right:
				minutesOnClock = minutesOnClock>0 ? minutesOnClock-1 : 59;
				break;
			default:
				break;			
			}
			// Writes to the model first, then redraws from it, so the display always shows the
			// stored time.
			alarmModel.setAlarmTime(hoursOnClock, minutesOnClock);
			updateWithModel();
		}
	};
	private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent i) {
			// Read arguments from intent
			String reason = i.getStringExtra(PlayerService.EXTRA_REASON);

			// If the sound is complete, call the alarm
			if( reason.equals(PlayerService.STOP_COMPLETED)) {
				// Only a session that played to completion arms the alarm; other stop reasons
				// leave it unchanged.
				scheduleAlarm();
			}
		};
	};
	private BroadcastReceiver startReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent i) {
			// A playback start cancels any alarm already armed; the session arms a new one through
			// stopReceiver when it completes.
			AlarmActivity.cancelAlarm(getTopActivity());
		};
	};
	/**
	 * Alpha for unselected ringtone buttons on Honeycomb and later; the selected button is fully
	 * opaque.
	 */
	private static final float RINGTONE_IMAGE_BASE_ALPHA = 0.5f;
	private SimplePlayer simplePlayer;
	
	public AlarmControls(MainActivity topActivity) {
		super(topActivity);
        checkBoxSoftStart = (CheckBox) topActivity.findViewById(R.id.alarm_checkbox_soft_start);
        checkBoxSoftStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ModelFactory.getAlarmModel().setSoftStart(checkBoxSoftStart.isChecked());
			}
		});
        // Both receivers stay registered until onDestroy unregisters them.
        getTopActivity().registerReceiver(stopReceiver, new IntentFilter(PlayerService.INFO_STOP));
        getTopActivity().registerReceiver(startReceiver, new IntentFilter(PlayerService.INFO_PLAY));
        
        topActivity.findViewById(R.id.alarm_button_up_left).setOnClickListener(clockButtonListener);
        topActivity.findViewById(R.id.alarm_button_down_left).setOnClickListener(clockButtonListener);
        topActivity.findViewById(R.id.alarm_button_up_right).setOnClickListener(clockButtonListener);
        topActivity.findViewById(R.id.alarm_button_down_right).setOnClickListener(clockButtonListener);

        checkBoxMainAlarm = (CheckBox) topActivity.findViewById(R.id.alarm_checkbox_main);
        checkBoxAfterSession = (CheckBox) getTopActivity().findViewById(R.id.alarm_checkbox_after_session);
        checkBoxAfterSession.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The two modes exclude each other: checking one unchecks the other. Both may end
				// up unchecked, and then scheduleAlarm arms nothing.
				checkBoxMainAlarm.setChecked(false);
				saveCheckboxesToModel();
			}
		});
        checkBoxMainAlarm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkBoxAfterSession.setChecked(false);
				saveCheckboxesToModel();
			}
		});
	}

	private void saveCheckboxesToModel() {
		AlarmModel alarmModel = ModelFactory.getAlarmModel();
		alarmModel.setAfterSession(checkBoxAfterSession.isChecked());
		alarmModel.setOnAlarm(checkBoxMainAlarm.isChecked());
	}

	public void onClick(View v) {
		AlarmModel alarmModel = ModelFactory.getAlarmModel();
		// The tag holds the ringtone name, set by updateRingtoneListView.
		String ringtone = (String) v.getTag();
		alarmModel.setRingtone(ringtone);
		// Update the ringtone list view accordingly
		updateRingtoneListView();
		
		// Play the new ringtone immediately so the user can hear it
		boolean play = true;
        if (simplePlayer != null && simplePlayer.isPlaying()){
    		// Stop any played sound (to switch to the selected ringtone),
        	// unless it's currently the same sound
        	if( v.equals(simplePlayer.getDataObject())) {
        		play = false;
        	}
            stopPlayer();
        }
        if(play) {
	        // Previews the loop version of the ringtone on the alarm stream at half volume.
	        simplePlayer = new SimplePlayer(getTopActivity(), ModelFactory.getSoundBank().getPlayerSynchronous("loop/"+ringtone, SoundBankModel.SoundType.RINGTONE), true, VOLUME, AudioManager.STREAM_ALARM);
	        simplePlayer.setListener(this);
	        simplePlayer.setDataObject(v);   // Use image view as data object to draw a border when playing
	        simplePlayer.startAndIfNoPlaylistPlayer();	    		
        }

	}

	/**
	 * Stops the ringtone preview
	 */
	private void stopPlayer() {
    	if( simplePlayer!=null) {
    		// Keeps the reference; onClick checks isPlaying, not null, to tell whether a preview
    		// is running.
    		simplePlayer.stop(false);
	      	Log.v("AA","simplePlayer stops");
    	}
	}

	/**
	 * start the alarm at the configured time if the main Alarm is checked
	 * else just show up the ring at end of session
	 */
	private void scheduleAlarm() {
		Calendar calendar = Calendar.getInstance();

		// The main alarm takes priority over the end-of-session option.
		if( checkBoxMainAlarm.isChecked()) {
			// Launch the alarm for the next occurence on the configured time
			AlarmModel alarmModel = ModelFactory.getAlarmModel();
			calendar.set(Calendar.HOUR_OF_DAY, alarmModel.getAlarmHour());
			calendar.set(Calendar.MINUTE, alarmModel.getAlarmMinute());
			calendar.set(Calendar.SECOND, 0);
			// If today's time has passed, tomorrow is used: at 23:30 with the alarm set to 07:00,
			// the alarm lands at 07:00 the next day.
			if( calendar.before(Calendar.getInstance()))
				calendar.add(Calendar.DAY_OF_WEEK, 1);
			// Arms AlarmManager and opens AlarmActivity, which counts down to the stored time.
			AlarmActivity.startAlarm(calendar, true, getTopActivity(), checkBoxSoftStart.isChecked());
		}
		else if( checkBoxAfterSession.isChecked()) {
			// Launch the alarm immediately
			AlarmActivity.startAlarm(calendar, false, getTopActivity(), checkBoxSoftStart.isChecked());
		}
	}

	public void updateRingtoneListView() {
		ViewGroup parentView = (ViewGroup) getTopActivity().findViewById(R.id.alarm_LL_sonnerie);
		AlarmModel alarmModel = ModelFactory.getAlarmModel();
		String[] list = alarmModel.getRingtoneList();
		
		// Buttons are rebuilt only when the count changes; otherwise the existing buttons are
		// reused, and only their tags and highlight are refreshed.
		if( parentView.getChildCount()!=list.length) {
			// List doesn't have the proper size yet, so fill it with images
			parentView.removeAllViews();
			
			for(int i=0;i<list.length;i++) {
				ImageButton image = new ImageButton(getTopActivity());
				image.setImageResource(R.drawable.icon_cd_bleucl);
				// Clears the default button background.
				image.setBackgroundResource(0);
				parentView.addView(image);
				image.setOnClickListener(this);
			}
		}
		
		String ringtone = alarmModel.getRingtone();
		// Set each ringtone button, highlighting the selected one
		for(int i=0;i<list.length;i++) {
			ImageButton image = (ImageButton) parentView.getChildAt(i);
			image.setTag(list[i]);		// Set the data item
			boolean selected = list[i].equals(ringtone);
			// View.setAlpha exists only from Honeycomb on; older devices mark the selection with a
			// dark gray background instead.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				image.setAlpha(selected ? 1.0f : RINGTONE_IMAGE_BASE_ALPHA);
			} else {
				image.setBackgroundColor(( selected) ? Color.DKGRAY : Color.TRANSPARENT);
			}
		}
	}

	@Override
	protected boolean isEnabled() {
		return true;
	}

	@Override
	protected int getFrameTopViewId() {
		return R.id.alarm;
	}

	@Override
	protected int getMenuDrawable() {
		return R.drawable.menu_alarm;
	}

	@Override
	protected int getMenuStringResource() {
		return R.string.control_alarm;
	}

	protected void onDestroy() {
		try {
			// Any failure while unregistering is only logged.
			getTopActivity().unregisterReceiver(stopReceiver);
			getTopActivity().unregisterReceiver(startReceiver);
		} catch (Throwable t) {
			Log.e("ALARM","Failed to unbind from the service", t);
		}
	}

	/**
	 * Refresh the values from the model when shown,
	 * stop the ringtone preview when hidden
	 */
	protected void onVisibilityChange(boolean becomesVisible) {
		super.onVisibilityChange(becomesVisible);
		if(becomesVisible) {
			updateWithModel();
		}
		else {
			stopPlayer();
		}
	}
	
	void updateWithModel() {
		
    	TextView textViewHours = (TextView) getTopActivity().findViewById(
                R.id.alarm_display_hour);
        TextView textViewMinutes = (TextView) getTopActivity().findViewById(
                R.id.alarm_display_minute);

		AlarmModel alarmModel = ModelFactory.getAlarmModel();
        // Values are shown without padding, so 7:05 displays as 7 and 5.
        textViewHours.setText(String.valueOf(alarmModel.getAlarmHour()));
        textViewMinutes.setText(String.valueOf(alarmModel.getAlarmMinute()));
        checkBoxSoftStart.setChecked(alarmModel.isSoftStart());
        checkBoxMainAlarm.setChecked(alarmModel.isOnAlarm());
        checkBoxAfterSession.setChecked(alarmModel.isAfterSession());
        updateRingtoneListView();
	}

	@Override
	protected void onModelsLoaded() {
		updateWithModel();
	}
	
	@Override
	public void onSimplePlayerStarted(SimplePlayer player) {
		// Set the background accordingly
		((View)player.getDataObject()).setBackgroundResource(R.drawable.ringtone_playing_border);
	}
	
	@Override
	public void onSimplePlayerFinished(SimplePlayer player, boolean lastLoopCompleted) {
		// Clear background
		((View)player.getDataObject()).setBackgroundResource(0);
	}

}
