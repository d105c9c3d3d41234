/*
 * Wraps one java.util.zip.ZipFile to look up, read and extract its entries by name. Lookups go
 * through getEntryOrThrow, which turns a missing name into FileNotFoundException. readEntry
 * buffers an entry into a String. extractTo and extractEntry stream an entry into a .tmp sibling
 * of the destination and only then move it into place with FileHelper.renameOrReplace. The file
 * constructors open the archive, which stays open until close is called.
 */
package com.belrozo.android;

import android.util.Log;

import com.belrozo.android.utils.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipExtractor {
    private static final String TAG = "ZipExtractor";
    private static boolean loggingEnabled = true;
    
    ZipFile zipFile;
    
    public ZipExtractor() {
    }

    public ZipExtractor(File file) throws IOException {
        zipFile = new ZipFile(file);
    }

    public ZipExtractor(String file) throws IOException {
        zipFile = new ZipFile(new File(file));
    }

    /**
     * Copies the entry through a 4 KB buffer into memory and decodes it with the platform default
     * charset, because ByteArrayOutputStream.toString() takes no charset; a failure while closing
     * is only logged.
     */
    private String readEntryAsString(ZipEntry entry) throws IOException {
        byte[] bytes = new byte[4096];
        InputStream stream = zipFile.getInputStream(entry);
        try {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            int len = 0;
            while ((len = stream.read(bytes)) >= 0) {
                content.write(bytes, 0, len);
            }
            return content.toString();
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    public final Enumeration entries() {
        return zipFile.entries();
    }
    
    public final void extractTo(String entryName, String destinationPath) throws IOException {
        extractEntry(getEntryOrThrow(entryName), destinationPath);
    }

    /**
     * Writing to destinationPath + ".tmp" first means the destination is replaced only once the
     * whole entry is copied; for example, extracting to /data/x/lib.so writes /data/x/lib.so.tmp
     * and then renames it.
     */
    public final void extractEntry(ZipEntry entry, String destinationPath) throws IOException {
        byte[] bytes = new byte[4096];
        InputStream stream = zipFile.getInputStream(entry);

        File temp = new File(destinationPath + ".tmp");
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(temp);
            int len = 0;
            while ((len = stream.read(bytes)) >= 0) {
                outputStream.write(bytes, 0, len);
            }

            // The stream is closed and nulled before the rename so the data is flushed and the
            // finally block does not close it a second time.
            outputStream.close();
            outputStream = null;

            FileHelper.renameOrReplace(temp, new File(destinationPath));
        } finally {
            try {
                stream.close();
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    public final boolean hasEntry(String name) {
        return zipFile.getEntry(name) != null;
    }
    
    public final String readEntry(String name) throws IOException {
        return readEntryAsString(getEntryOrThrow(name));
    }

    public final void close() throws IOException {
        zipFile.close();
    }
    
    private int getEntryCount() {
        return zipFile.size();
    }
    
    private ZipEntry getEntryOrThrow(String name) throws FileNotFoundException {
        ZipEntry entry = zipFile.getEntry(name);
        if (entry == null) {
            throw new FileNotFoundException("Entry " + name +" not found in " + zipFile.getName());
        }
        return entry;
    }
}
