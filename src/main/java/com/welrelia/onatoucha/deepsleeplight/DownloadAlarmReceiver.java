/*
 * Alarm broadcast receiver that asks the expansion-file downloader library to start
 * NameOfDownloaderService if a download is still needed.
 */
package com.welrelia.onatoucha.deepsleeplight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Called by System Alarm Manager to check is download activity
 * is required
 *
 */
public final class DownloadAlarmReceiver extends BroadcastReceiver {
    public DownloadAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // If the package lookup fails, only a stack trace is printed, and the broadcast ends
            // without starting the service.
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent,
                    NameOfDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
