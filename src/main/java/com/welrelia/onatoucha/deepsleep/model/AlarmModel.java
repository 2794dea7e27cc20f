/*
 * Serializable holder of alarm settings (time of day, chosen ringtone, soft start, next alarm
 * timestamp) and of alarm state flags. The ringtone list has no setter: loadRingtoneList fills it
 * from the sound bank's ringtone files under the loop directory, and getRingtone falls back to its
 * first entry when no ringtone was chosen. The dismissed flag is transient, so it comes back false
 * after deserialization.
 */
package com.welrelia.onatoucha.deepsleep.model;

import java.io.Serializable;

/**
 * Model holding static information regarding the alarm. These properties can
 * only be set by the user.
 */

public final class AlarmModel implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final String LOOP_DIR = "loop";
	public static final String INTRO_DIR = "intro";

	private static final int DEFAULT_ALARM_HOUR = 8;
	private String ringtone;
	/**
	 * Starts empty so getRingtone can test its length before loadRingtoneList has run.
	 */
	private String[] ringtoneList = new String[0];
	/**
	 * With alarmMinute starting at 0, a new model rings at 8:00.
	 */
	private int alarmHour = DEFAULT_ALARM_HOUR;
	private int alarmMinute;
	private boolean softStart;
	private long nextAlarmDate;
	private boolean onAlarm;
	private boolean afterSession;
	private transient boolean alarmDismissed;

	/**
	 * Package-private, so instances are created inside this package, as ModelFactory does.
	 */
	AlarmModel() {
	}

	public int getAlarmHour() {
		return alarmHour;
	}

	private void setAlarmHour(int alarmHour) {
		this.alarmHour = alarmHour;
	}

	public int getAlarmMinute() {
		return alarmMinute;
	}

	private void setAlarmMinute(int alarmMinute) {
		this.alarmMinute = alarmMinute;
	}

	/**
	 * Only public way to change the time; values are stored as given, with no range check.
	 */
	public void setAlarmTime(int hours, int minutes) {
		setAlarmHour(hours);
		setAlarmMinute(minutes);
	}

	public String[] getRingtoneList() {
		return ringtoneList;
	}

	public String getRingtone() {
		// The fallback choice is stored, so a later list reload does not change it; with no choice
		// and an empty list the result stays null.
		if (ringtone == null && ringtoneList.length > 0) {
			ringtone = ringtoneList[0];
		}
		return ringtone;
	}

	public void setRingtone(String ringtone) {
		this.ringtone = ringtone;
	}

	public boolean isSoftStart() {
		return softStart;
	}

	public void setSoftStart(boolean softStart) {
		this.softStart = softStart;
	}
	void loadRingtoneList() {
		SoundBankModel sm = ModelFactory.getSoundBank();
		String[] files = sm.getFilePathList(LOOP_DIR, SoundBankModel.SoundType.RINGTONE);
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			// Drops the loop directory and the separator after it, e.g. "loop/bell.ogg" becomes
			// "bell.ogg"; each path is expected to start with that prefix.
			names[i] = files[i].substring(LOOP_DIR.length() + 1);
		}
		ringtoneList = names;
	}

	public long getNextAlarmDate() {
		return nextAlarmDate;
	}

	public void setNextAlarmDate(long nextAlarmDate) {
		this.nextAlarmDate = nextAlarmDate;
	}

	public boolean isAfterSession() {
		return afterSession;
	}

	public void setAfterSession(boolean afterSession) {
		this.afterSession = afterSession;
	}

	public boolean isOnAlarm() {
		return onAlarm;
	}

	public void setOnAlarm(boolean onAlarm) {
		this.onAlarm = onAlarm;
	}

	public boolean isAlarmDismissed() {
		return alarmDismissed;
	}

	public void setAlarmDismissed(boolean alarmDismissed) {
		this.alarmDismissed = alarmDismissed;
	}
}
