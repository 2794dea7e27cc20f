/*
 * Stand-in for the expansion library's zip reader (com.android.vending.expansion.zipfile): lists
 * a zip file's entries through commons-compress and opens a stored (uncompressed) entry as an
 * AssetFileDescriptor into the zip file, so a player can read it in place.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashMap;

public final class ZipRandomAccessFile {
    private final File mFile;
    private final LinkedHashMap<String, ZipEntryRO> mEntries = new LinkedHashMap<String, ZipEntryRO>();

    public ZipRandomAccessFile(String zipFileName) throws IOException {
        mFile = new File(zipFileName);
        final ZipFile zip = ZipFile.builder().setFile(mFile).get();
        try {
            final Enumeration<ZipArchiveEntry> entries = zip.getEntries();
            while (entries.hasMoreElements()) {
                final ZipArchiveEntry e = entries.nextElement();
                mEntries.put(e.getName(), new ZipEntryRO(mFile, e.getName(), e.getDataOffset(),
                        e.getCompressedSize(), e.getMethod()));
            }
        } finally {
            zip.close();
        }
    }

    /**
     * @return the entries in the order of the zip's central directory
     */
    public ZipEntryRO[] getAllEntries() {
        return mEntries.values().toArray(new ZipEntryRO[mEntries.size()]);
    }

    /**
     * @return the entry with that name, or null
     */
    public ZipEntryRO getZipEntry(String fileName) {
        return mEntries.get(fileName);
    }

    /**
     * @return the length of the zip file
     */
    public long getFileLength() {
        return mFile.length();
    }

    public static final class ZipEntryRO {
        /**
         * The entry's name in the zip, e.g. "sounds/rain.m4a".
         */
        public final String mFileName;
        private final File mZipFile;
        private final long mOffset;
        private final long mLength;
        private final int mMethod;

        ZipEntryRO(File zipFile, String fileName, long offset, long length, int method) {
            mZipFile = zipFile;
            mFileName = fileName;
            mOffset = offset;
            mLength = length;
            mMethod = method;
        }

        /**
         * @return a descriptor for the entry's data inside the zip file
         * @throws IOException if the entry is compressed or the zip cannot be opened
         */
        public AssetFileDescriptor getAssetFileDescriptor() throws IOException {
            if (mMethod != ZipArchiveEntry.STORED) {
                throw new IOException(mFileName + " is compressed");
            }
            final ParcelFileDescriptor pfd = ParcelFileDescriptor.open(mZipFile,
                    ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, mOffset, mLength);
        }
    }
}
