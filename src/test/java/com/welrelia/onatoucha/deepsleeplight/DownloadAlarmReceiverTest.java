/*
 * Exercises the downloader's retry path with no network. A pending entry in DownloadsDB makes
 * NameOfDownloaderService schedule an alarm, and firing that alarm starts the service again. Once
 * the database is reset, the same alarm starts nothing.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloadInfo;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadAlarmReceiverTest {

	/** A download left pending sets the service's retry alarm; the alarm starts the service again. */
	@Test
	public void alarmRestartsTheServiceWhileADownloadIsPending() throws Exception {
		AppHost host = new AppHost();
		try {
			Application app = RuntimeEnvironment.getApplication();
			// With no active network the service cannot download, so the entry stays pending.
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			DownloadInfo download = new DownloadInfo(new File(app.getFilesDir(), "pack_nat1.zip").getPath());
			download.mUri = "http://localhost:8089/pack_nat1.zip";
			download.mTotalBytes = 4578;
			// Written to the database the service reads when it starts.
			DownloadsDB.getDB(app).updateDownload(download);
			// the service reports to the last screen bound to it; here there is none
			host.downloaderService.onClientUpdated(new Messenger(new Handler(Looper.getMainLooper())));

			host.downloaderService.onStartCommand(new Intent(app, NameOfDownloaderService.class), 0, 1);
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			// Polls up to 600 times, sleeping 45 ms and then idling 100 ms of looper time, until
			// an alarm is scheduled.
			for (int i = 0; i < 600 && alarms.peekNextScheduledAlarm() == null; i++) {
				Thread.sleep(45);
				AppHost.idle(100);
			}
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
			assertNotNull(alarm);
			// Cleared so that the next started service can only come from the alarm.
			shadowOf(app).clearStartedServices();

			alarm.operation.send();
			AppHost.idle(100);
			Intent started = shadowOf(app).getNextStartedService();
			assertNotNull(started);
			assertEquals(NameOfDownloaderService.class.getName(), started.getComponent().getClassName());

			// With no downloads left, firing the same alarm must start nothing.
			DownloadsDB.getDB(app).resetAll();
			alarm.operation.send();
			AppHost.idle(100);
			assertNull(shadowOf(app).getNextStartedService());
		} finally {
			host.close();
		}
	}
}
