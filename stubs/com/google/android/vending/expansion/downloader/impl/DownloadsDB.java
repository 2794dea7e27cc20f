/*
 * Stand-in for the expansion downloader library's DownloadsDB: the list of downloads, kept in
 * SQLite, one row per file name.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Keeps each download as one SQLite row keyed by file name, holding only its URI, total bytes and
 * status, unlike the library's DownloadsDB, which keeps more per download (such as current bytes
 * and ETag) and also has a separate metadata table.
 */
public final class DownloadsDB {
    private static final String DATABASE_NAME = "DownloadsDB";
    private static final String TABLE = "downloads";
    private static final String COLUMN_FILENAME = "filename";
    private static final String COLUMN_URI = "uri";
    private static final String COLUMN_TOTALBYTES = "totalbytes";
    private static final String COLUMN_STATUS = "status";

    private static DownloadsDB sInstance;

    private final Context mContext;
    private final SQLiteOpenHelper mHelper;

    private DownloadsDB(Context context) {
        mContext = context;
        mHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_FILENAME + " TEXT PRIMARY KEY, "
                        + COLUMN_URI + " TEXT, " + COLUMN_TOTALBYTES + " INTEGER, "
                        + COLUMN_STATUS + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * @return the database of the context's application
     */
    public static synchronized DownloadsDB getDB(Context context) {
        final Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new DownloadsDB(app);
        }
        return sInstance;
    }

    /**
     * Inserts the download, or replaces the row with the same file name.
     */
    public boolean updateDownload(DownloadInfo di) {
        final ContentValues cv = new ContentValues();
        cv.put(COLUMN_FILENAME, di.mFileName);
        cv.put(COLUMN_URI, di.mUri);
        cv.put(COLUMN_TOTALBYTES, di.mTotalBytes);
        cv.put(COLUMN_STATUS, di.mStatus);
        return mHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, cv,
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /**
     * Writes the status of a download still in the database (a removed row stays removed).
     */
    void updateStatus(DownloadInfo di) {
        final ContentValues cv = new ContentValues();
        cv.put(COLUMN_TOTALBYTES, di.mTotalBytes);
        cv.put(COLUMN_STATUS, di.mStatus);
        mHelper.getWritableDatabase().update(TABLE, cv, COLUMN_FILENAME + " = ?",
                new String[] { di.mFileName });
    }

    /**
     * @return all downloads in the order they were added; empty when there are none
     */
    public DownloadInfo[] getDownloads() {
        final ArrayList<DownloadInfo> list = new ArrayList<DownloadInfo>();
        final Cursor c = mHelper.getReadableDatabase().query(TABLE,
                new String[] { COLUMN_FILENAME, COLUMN_URI, COLUMN_TOTALBYTES, COLUMN_STATUS },
                null, null, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                final DownloadInfo di = new DownloadInfo(c.getString(0));
                di.mUri = c.getString(1);
                di.mTotalBytes = c.getLong(2);
                di.mStatus = c.getInt(3);
                list.add(di);
            }
        } finally {
            c.close();
        }
        return list.toArray(new DownloadInfo[list.size()]);
    }

    /**
     * Removes every download.
     */
    public void resetAll() {
        mHelper.getWritableDatabase().delete(TABLE, null, null);
    }
}
