/*
 * Stand-in for the expansion downloader library's DownloaderClientMarshaller: starts the download
 * service when downloads are pending, binds a client to it and carries the service's state and
 * progress to the client as Messenger messages.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.impl.DownloadInfo;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public final class DownloaderClientMarshaller {
    private static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    private static final int MSG_ONDOWNLOADPROGRESS = 11;

    private static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    private DownloaderClientMarshaller() {
    }

    /**
     * Starts serviceClass when the downloads database holds an unfinished download.
     * The pending intent is not used (this stand-in shows no notification).
     *
     * @return 2 if the service was started, 0 if nothing is left to download
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        return startIfPending(context, serviceClass);
    }

    /**
     * As above, for the download alarm's broadcast intent.
     */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        return startIfPending(context, serviceClass);
    }

    private static int startIfPending(Context context, Class<?> serviceClass) {
        for (DownloadInfo d : DownloadsDB.getDB(context).getDownloads()) {
            if (d.mStatus != DownloaderService.STATUS_SUCCESS) {
                context.startService(new Intent(context, serviceClass));
                return DOWNLOAD_REQUIRED;
            }
        }
        // Only 0 or 2 comes back, judged solely by the download statuses; the library can also
        // return LVL_CHECK_REQUIRED (1), which this stub never does.
        return NO_DOWNLOAD_REQUIRED;
    }

    /**
     * @return the client behind msg; used by the service to report to its client
     */
    public static IDownloaderClient CreateProxy(final Messenger msg) {
        return new IDownloaderClient() {
            @Override public void onServiceConnected(Messenger m) {
            }

            @Override public void onDownloadStateChanged(int newState) {
                send(Message.obtain(null, MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
            }

            @Override public void onDownloadProgress(DownloadProgressInfo progress) {
                // The progress object rides in Message.obj, which a Messenger can carry only
                // within one process, while the library packs it into the message's Bundle.
                send(Message.obtain(null, MSG_ONDOWNLOADPROGRESS, progress));
            }

            private void send(Message m) {
                try {
                    msg.send(m);
                } catch (RemoteException e) {
                    Log.w("DownloaderClient", "send to client", e);
                }
            }
        };
    }

    /**
     * @return the client's end: connect binds serviceClass and hands its messenger to
     *         client.onServiceConnected; state and progress reach the client on the main thread
     *         until disconnect.
     */
    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private boolean connected;

            private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (!connected) {
                        return;
                    }
                    switch (msg.what) {
                        case MSG_ONDOWNLOADSTATE_CHANGED:
                            client.onDownloadStateChanged(msg.arg1);
                            break;
                        case MSG_ONDOWNLOADPROGRESS:
                            client.onDownloadProgress((DownloadProgressInfo) msg.obj);
                            break;
                    }
                }
            });

            private final ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // a binding that brought no binder has no service to talk to
                    if (connected && service != null) {
                        client.onServiceConnected(new Messenger(service));
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            @Override public Messenger getMessenger() {
                return messenger;
            }

            @Override public void connect(Context c) {
                connected = true;
                c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
            }

            @Override public void disconnect(Context c) {
                connected = false;
                c.unbindService(connection);
            }
        };
    }
}
