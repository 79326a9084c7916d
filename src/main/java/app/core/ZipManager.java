package app.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import app.util.FileUtils;

/**
 * Zip archives of round files: the downloaded "<roundId>.zip" archives and the upload archive.
 */
public class ZipManager {

    private final Context context;

    public ZipManager(final Context context) {
        this.context = context;
    }

    /**
     * True when the file opens as a zip archive and every entry reads to its end with a matching
     * checksum.
     */
    public boolean isValidZip(final File file) {
        try (ZipFile zip = new ZipFile(file)) {
            final Enumeration<? extends ZipEntry> entries = zip.entries();
            final byte[] buffer = new byte[8192];
            while (entries.hasMoreElements()) {
                try (InputStream in = zip.getInputStream(entries.nextElement())) {
                    while (in.read(buffer) != -1) {
                        // reading checks the entry's CRC
                    }
                }
            }
            return true;
        } catch (final IOException e) {
            Log.e("ZipManager", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Extracts every file entry into the folder, under its entry name, and returns the extracted
     * files. A failure is logged and returns the files extracted until then.
     */
    public List<File> unzip(final File file, final File folder) {
        final List<File> files = new ArrayList<>();
        try (ZipFile zip = new ZipFile(file)) {
            final Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                final File target = new File(folder, entry.getName());
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream out = new FileOutputStream(target)) {
                    FileUtils.copyStream(in, out);
                }
                files.add(target);
            }
        } catch (final IOException e) {
            Log.e("ZipManager", e.getMessage(), e);
        }
        return files;
    }

    /**
     * Writes the named files of the app's files dir into the archive zipName in the same dir, each
     * entry under its file name.
     */
    public void zipFiles(final String[] fileNames, final String zipName) {
        final File dir = context.getFilesDir();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, zipName)))) {
            for (final String fileName : fileNames) {
                out.putNextEntry(new ZipEntry(fileName));
                try (InputStream in = new FileInputStream(new File(dir, fileName))) {
                    FileUtils.copyStream(in, out);
                }
                out.closeEntry();
            }
        } catch (final IOException e) {
            Log.e("ZipManager", e.getMessage(), e);
        }
    }
}
