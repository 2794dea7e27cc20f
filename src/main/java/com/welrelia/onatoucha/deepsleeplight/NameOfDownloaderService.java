/*
 * Points the expansion-file DownloaderService's retry alarms at this app's own
 * DownloadAlarmReceiver, which the service names by class when it schedules an alarm.
 */
package com.welrelia.onatoucha.deepsleeplight;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Downloads the files of bought products. When downloads stay pending, its retry alarm goes to
 * DownloadAlarmReceiver, which starts it again.
 */
public final class NameOfDownloaderService extends DownloaderService {

    @Override
    public String getAlarmReceiverClassName() {
        return DownloadAlarmReceiver.class.getName();
    }
}
