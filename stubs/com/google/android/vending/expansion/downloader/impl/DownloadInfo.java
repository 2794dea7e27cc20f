/*
 * Stand-in for the expansion downloader library's DownloadInfo: one file to download, a row of
 * the DownloadsDB.
 */
package com.google.android.vending.expansion.downloader.impl;

public final class DownloadInfo {
    /**
     * Absolute path the file is saved to; while downloading it is written to
     * DownloaderService.generateTempSaveFileName(mFileName).
     */
    public final String mFileName;
    public String mUri;
    public long mTotalBytes;
    /**
     * DownloaderService.STATUS_SUCCESS once the file is saved, 0 while pending.
     */
    public int mStatus;

    public DownloadInfo(String fileName) {
        this.mFileName = fileName;
    }
}
