/*
 * Stand-in for the expansion downloader library's progress report: bytes done and bytes in all
 * downloads.
 */
package com.google.android.vending.expansion.downloader;

/**
 * There is no time remaining or current speed here, unlike the library's class.
 */
public final class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;

    public DownloadProgressInfo(long overallTotal, long overallProgress) {
        this.mOverallTotal = overallTotal;
        this.mOverallProgress = overallProgress;
    }
}
