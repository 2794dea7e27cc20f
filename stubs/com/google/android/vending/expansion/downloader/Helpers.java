/*
 * Stand-in for the expansion downloader library's Helpers: only the size formatting the app uses.
 */
package com.google.android.vending.expansion.downloader;

import java.util.Locale;

public final class Helpers {
    private Helpers() {
    }

    /**
     * @return the size in megabytes with two decimals, e.g. "1.50MB", or in kilobytes below 1 MB
     */
    public static String getSizeString(long bytes) {
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.2fKB", bytes / 1024f);
        }
        return String.format(Locale.US, "%.2fMB", bytes / (1024f * 1024f));
    }
}
