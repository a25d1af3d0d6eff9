/*
 * Stand-in for the APK expansion zip library's ZipResourceFile: reads a real zip
 * file through java.util.zip.
 */
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    public static final class ZipEntryRO {
        public final String mFileName;
        public final long mCRC32;
        public final long mUncompressedLength;

        ZipEntryRO(ZipEntry entry) {
            mFileName = entry.getName();
            mCRC32 = entry.getCrc();
            mUncompressedLength = entry.getSize();
        }
    }

    private final ZipFile mZip;

    public ZipResourceFile(String zipFileName) throws IOException {
        mZip = new ZipFile(zipFileName);
    }

    public ZipEntryRO[] getAllEntries() {
        ArrayList<ZipEntryRO> entries = new ArrayList<ZipEntryRO>();
        for (Enumeration<? extends ZipEntry> e = mZip.entries(); e.hasMoreElements();) {
            ZipEntry entry = e.nextElement();
            // Directory entries are dropped here, unlike the library's ZipResourceFile, whose
            // getAllEntries returns every entry of the zip's central directory, directories
            // included.
            if (!entry.isDirectory())
                entries.add(new ZipEntryRO(entry));
        }
        return entries.toArray(new ZipEntryRO[0]);
    }

    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntry entry = mZip.getEntry(assetPath);
        return entry == null ? null : mZip.getInputStream(entry);
    }
}
