/*
 * Stand-in for the expansion downloader library's DownloaderService: downloads every unfinished
 * file of the DownloadsDB over HTTP into its temp file, then renames it to its file name. Reports
 * state and progress to the bound client, honours pause, continue, abort and the over-cellular
 * flag, and when downloads stay pending (no network, no cellular permission, network error) sets
 * an alarm for the receiver the subclass names.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Only getAlarmReceiverClassName is abstract here; the library's DownloaderService also asks the
 * subclass for a public key and salt to check the license and fetch the file URLs, while this stub
 * downloads from the URL already stored in each DownloadInfo.
 */
public abstract class DownloaderService extends Service implements IDownloaderService {
    private static final String TAG = "DownloaderService";

    /**
     * DownloadInfo.mStatus of a saved file.
     */
    public static final int STATUS_SUCCESS = 200;

    private static final String TEMP_EXT = ".tmp";
    private static final long RETRY_DELAY_MS = 60 * 1000L;
    private static final int PROGRESS_STEP = 64 * 1024;

    private static final int CONTROL_RUN = 0;
    private static final int CONTROL_PAUSE = 1;
    private static final int CONTROL_ABORT = 2;

    // A service has one instance per process, so the running download lives in the class.
    private static final Object sLock = new Object();
    private static Worker sWorker;
    private static volatile int sFlags;
    private static volatile int sState = IDownloaderClient.STATE_IDLE;
    private static volatile IDownloaderClient sClient;

    private final IStub mServiceStub = DownloaderServiceMarshaller.CreateStub(this);

    /**
     * @return the class name of the BroadcastReceiver the retry alarm is sent to
     */
    public abstract String getAlarmReceiverClassName();

    /**
     * @return the file a download is written to before it is complete
     */
    public static String generateTempSaveFileName(String fileName) {
        return fileName + TEMP_EXT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceStub.getMessenger().getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startWorker();
        return START_NOT_STICKY;
    }

    @Override
    public void requestAbortDownload() {
        stopWorker(CONTROL_ABORT);
    }

    @Override
    public void requestPauseDownload() {
        stopWorker(CONTROL_PAUSE);
    }

    @Override
    public void requestContinueDownload() {
        startWorker();
    }

    @Override
    public void setDownloadFlags(int flags) {
        sFlags = flags;
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        sClient = DownloaderClientMarshaller.CreateProxy(clientMessenger);
        synchronized (sLock) {
            if (sWorker != null && sWorker.mControl == CONTROL_RUN) {
                sClient.onDownloadStateChanged(sState);
            }
        }
    }

    private void startWorker() {
        synchronized (sLock) {
            if (sWorker != null && sWorker.mControl == CONTROL_RUN) {
                return;
            }
            sWorker = new Worker(this, sWorker);
            sWorker.start();
        }
    }

    private static void stopWorker(int control) {
        synchronized (sLock) {
            if (sWorker != null && sWorker.mControl == CONTROL_RUN) {
                sWorker.mControl = control;
            }
        }
    }

    private static void reportState(int state) {
        sState = state;
        final IDownloaderClient client = sClient;
        if (client != null) {
            client.onDownloadStateChanged(state);
        }
    }

    private static void reportProgress(long total, long progress) {
        final IDownloaderClient client = sClient;
        if (client != null) {
            client.onDownloadProgress(new DownloadProgressInfo(total, progress));
        }
    }

    private void scheduleAlarm() {
        final Intent intent = new Intent();
        intent.setClassName(getPackageName(), getAlarmReceiverClassName());
        final PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY_MS, pi);
    }

    private static final class Worker extends Thread {
        private final DownloaderService mService;
        private final Worker mPrevious;
        volatile int mControl = CONTROL_RUN;
        private long mTotal;
        private long mDone;

        Worker(DownloaderService service, Worker previous) {
            mService = service;
            mPrevious = previous;
        }

        @Override
        public void run() {
            // a paused or aborted worker may still be closing its file
            if (mPrevious != null) {
                try {
                    mPrevious.join();
                } catch (InterruptedException e) {
                    return;
                }
            }
            final int state = downloadAll();
            final boolean last;
            synchronized (sLock) {
                last = sWorker == this;
                if (last) {
                    sWorker = null;
                }
            }
            // reported once the worker is let go, so a continue request on this state starts anew
            reportState(state);
            if (last) {
                if (state == IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE
                        || state == IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION) {
                    mService.scheduleAlarm();
                }
                mService.stopSelf();
            }
        }

        /**
         * @return the state the downloads end in
         */
        private int downloadAll() {
            reportState(IDownloaderClient.STATE_CONNECTING);
            final ConnectivityManager cm = (ConnectivityManager) mService
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null || !ni.isConnected()) {
                return IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE;
            }
            // Only connectivity and the cellular flag are checked; the library also pauses for
            // roaming and for storage that is missing, a state this stub never reports even though
            // STATE_PAUSED_ROAMING and STATE_PAUSED_SDCARD_UNAVAILABLE are declared.
            if (ni.getType() == ConnectivityManager.TYPE_MOBILE
                    && (sFlags & FLAGS_DOWNLOAD_OVER_CELLULAR) == 0) {
                return IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION;
            }

            final DownloadsDB db = DownloadsDB.getDB(mService);
            final DownloadInfo[] downloads = db.getDownloads();
            for (DownloadInfo d : downloads) {
                mTotal += d.mTotalBytes;
                if (d.mStatus == STATUS_SUCCESS) {
                    mDone += d.mTotalBytes;
                }
            }
            for (DownloadInfo d : downloads) {
                if (d.mStatus != STATUS_SUCCESS) {
                    final int state = download(db, d);
                    if (state != IDownloaderClient.STATE_COMPLETED) {
                        return state;
                    }
                }
            }
            return IDownloaderClient.STATE_COMPLETED;
        }

        private int stoppedState() {
            return mControl == CONTROL_PAUSE ? IDownloaderClient.STATE_PAUSED_BY_REQUEST
                    : IDownloaderClient.STATE_FAILED_CANCELED;
        }

        /**
         * Downloads one file, going on from a partial temp file with a Range request.
         *
         * @return STATE_COMPLETED once the file is saved, else the state to stop in
         */
        private int download(DownloadsDB db, DownloadInfo d) {
            if (mControl != CONTROL_RUN) {
                return stoppedState();
            }
            final File tempFile = new File(generateTempSaveFileName(d.mFileName));
            long have = tempFile.length();
            HttpURLConnection conn = null;
            try {
                if (d.mTotalBytes <= 0 || have < d.mTotalBytes) {
                    conn = (HttpURLConnection) new URL(d.mUri).openConnection();
                    if (have > 0) {
                        conn.setRequestProperty("Range", "bytes=" + have + "-");
                    }
                    final int code = conn.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        have = 0;
                    } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                        Log.w(TAG, d.mUri + ": HTTP " + code);
                        return IDownloaderClient.STATE_FAILED;
                    }
                    if (d.mTotalBytes <= 0 && conn.getContentLength() > 0) {
                        d.mTotalBytes = have + conn.getContentLength();
                        mTotal += d.mTotalBytes;
                    }
                    reportState(IDownloaderClient.STATE_DOWNLOADING);
                    reportProgress(mTotal, mDone + have);

                    tempFile.getParentFile().mkdirs();
                    final InputStream in = conn.getInputStream();
                    final OutputStream out = new FileOutputStream(tempFile, have > 0);
                    try {
                        final byte[] buf = new byte[16 * 1024];
                        long reported = have;
                        int n;
                        while (mControl == CONTROL_RUN && (n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            have += n;
                            if (have - reported >= PROGRESS_STEP) {
                                reportProgress(mTotal, mDone + have);
                                reported = have;
                            }
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    if (mControl != CONTROL_RUN) {
                        return stoppedState();
                    }
                }
                final File file = new File(d.mFileName);
                file.delete();
                if (!tempFile.renameTo(file)) {
                    Log.w(TAG, "cannot rename " + tempFile + " to " + file);
                    return IDownloaderClient.STATE_FAILED;
                }
                d.mStatus = STATUS_SUCCESS;
                db.updateStatus(d);
                mDone += d.mTotalBytes;
                reportProgress(mTotal, mDone);
                return IDownloaderClient.STATE_COMPLETED;
            } catch (IOException e) {
                Log.w(TAG, d.mUri, e);
                return IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
}
