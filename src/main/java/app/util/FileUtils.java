/*
 * File helpers: copying an app asset into the internal files directory by streaming it in chunks,
 * reducing a string to characters usable in a file name, and deleting a file or a directory tree.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    public static void copyAsset(Context ctx, String assetName, String destName) {
        try {
            InputStream is = ctx.getAssets().open(assetName);
            // Overwrites any existing file with that name; an IOException is logged and not
            // rethrown.
            OutputStream os = new FileOutputStream(new File(ctx.getFilesDir(), destName));
            FileUtils.copyStream(is, os);
            is.close();
            os.flush();
            os.close();
        } catch (IOException ex) {
            Log.e("FileUtils", ex.getMessage(), ex);
        }
    }

    public static void copyStream(InputStream source, OutputStream dest) throws IOException {
        int numBytesRead;
        // Copies in 1 KB chunks until read returns -1 at end of stream; neither stream is closed
        // here.
        byte[] buf = new byte[1024];
        while ((numBytesRead = source.read(buf)) != -1) {
            dest.write(buf, 0, numBytesRead);
        }
    }

    public static String sanitizeFileName(String fileName) {
        // Spaces are turned into underscores first so that they survive the second pass, which
        // removes every character other than letters, digits and underscore; "My Round #2" becomes
        // "My_Round_2".
        return fileName.replaceAll(" ", "_")
                .replaceAll("\\W+", "");
    }

    public static boolean deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.exists()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        deleteRecursively(child);
                    } else {
                        child.delete();
                    }
                }
            }
            // Only the result of the top-level delete is returned, and a child that could not be
            // removed makes it fail; null or missing input returns false.
            return fileOrDirectory.delete();
        }

        return false;
    }
}
