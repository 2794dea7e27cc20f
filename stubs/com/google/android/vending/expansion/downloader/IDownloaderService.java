/*
 * Stand-in for the expansion downloader library's service interface: the requests a bound client
 * sends to the download service. Only the members the app uses.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /**
     * Flag for setDownloadFlags: downloads may run over a mobile (cellular) network.
     */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestAbortDownload();

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /**
     * Tells the service where to send state and progress from now on.
     */
    void onClientUpdated(Messenger clientMessenger);
}
