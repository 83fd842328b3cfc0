/*
 * Static helpers for offline content: where downloads are kept, the size and folder limits read
 * from org options through SessionUtility, and writing one archive entry to disk. Each method
 * stands alone; extractEntry is called once for each entry of a ZipFile that is already open.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

/**
 * Where downloaded course content goes, and the org's limits on it.
 */
public final class DownloadPaths {

    private DownloadPaths() {
    }

    /** The app's download folder (…/files/Download), or null when external storage is absent. */
    public static String getDownloadDirectory(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return dir == null ? null : dir.getAbsolutePath();
    }

    /** The most a user's downloads may take, in bytes (org option maxDownloadSizeMb, 5 GB by default). */
    public static long getMaxDownloadSize(SessionUtility session) {
        // The option is in megabytes. The 1024L makes the multiplication use long, so large values
        // do not overflow int; for example, the default 5120 MB gives 5,368,709,120 bytes.
        return session.getResponseInt("maxDownloadSizeMb", 5 * 1024) * 1024L * 1024L;
    }

    /** The most lecture folders a user may keep downloaded (org option maxLectureFolders). */
    public static int getMaxLectureFolders(SessionUtility session) {
        return session.getResponseInt("maxLectureFolders", 500);
    }

    /**
     * Writes one entry of a downloaded book's archive (the book [bookId]) under [outDir], making
     * its folders as needed.
     */
    public static void extractEntry(ZipFile zipFile, ZipEntry entry, File outDir, String bookId) throws IOException {
        File target = new File(outDir, entry.getName());
        String outPath = outDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Canonical paths resolve ".." and symbolic links, so an entry such as "../x" that would
        // land outside outDir is refused before anything is written. The added separator stops a
        // neighbouring folder such as "out2" from passing as "out".
        if (!targetPath.equals(outPath) && !targetPath.startsWith(outPath + File.separator)) {
            throw new IOException("Archive entry is outside the output folder: " + entry.getName());
        }
        if (entry.isDirectory()) {
            target.mkdirs();
            return;
        }
        try (InputStream in = zipFile.getInputStream(entry)) {
            // Commons IO's copyInputStreamToFile creates any missing parent folders and overwrites
            // a file that already exists.
            FileUtils.copyInputStreamToFile(in, target);
        }
    }
}
