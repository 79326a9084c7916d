/*
 * Validates a map file by its header and, for the map chosen in preferences, prompts a reload or
 * update. Both constructors resolve a file and, if it exists, read the header once to set
 * mapValid, formatValid, sizeMatches and timestamp. checkMap then calls onReloadRequested at once
 * if the file is missing, after a blocking error dialog if the header is bad, or after a confirmed
 * update prompt when the network is available and the map is older than a randomized interval.
 * MapDownloader uses the file-only constructor just to read header timestamps.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sollafen.roundnavigation.R;

import app.util.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Random;

public class MapFileChecker {
    public interface MapCheckCallback {
        void onReloadRequested();
    }

    private Context context;
    private MapCheckCallback listener;
    private final File mapFile;
    private boolean mapValid;
    private long timestamp;
    private boolean formatValid;
    private boolean sizeMatches;

    public MapFileChecker(Context context, MapCheckCallback listener) {
        this.context = context;
        this.listener = listener;
        this.mapValid = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The map path comes from preferences, with a resource default when the user has chosen
        // none.
        String mapfile_pref = prefs.getString(context.getString(R.string.pref_map_file_path_key),
        context.getString(R.string.pref_map_file_path_default));

        mapFile = new File(mapfile_pref);
        if (mapFile.exists()) {
            mapValid = validateFile();
        }
    }

    /**
     * Leaves context and listener null, so checkMap is only usable on instances built with the
     * other constructor.
     */
    public MapFileChecker(File mapFile) {
        this.mapFile = mapFile;
        this.mapValid = false;

        if (mapFile.exists()) {
            mapValid = validateFile();
        }
    }

    /**
     * Returns false when the file cannot be opened or read; the stream is closed on the success
     * path and again on the error path.
     */
    private boolean validateFile() {
        FileInputStream input = null;
        try {
            input = new FileInputStream(mapFile);
            boolean isValid = readHeader(input, mapFile.length());
            input.close();
            return isValid;
        } catch (FileNotFoundException e) {
            Log.e("MapFileChecker", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("MapFileChecker", e.getMessage(), e);
        }
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            Log.e("MapFileChecker", e.getMessage(), e);
        }
        return false;
    }

    /**
     * Reads the header in order: a 20-byte magic string, two skipped 4-byte fields, an 8-byte file
     * size and an 8-byte creation time. BigInteger(bytes) reads each 8-byte field as a signed
     * big-endian number.
     */
    private boolean readHeader(InputStream stream, long size) {
        byte[] bytes = new byte[20];
        byte[] bytes4 = new byte[4];
        byte[] bytes8 = new byte[8];
        boolean valid = false;
        try {
            // Magic byte
            stream.read(bytes);
            formatValid = new String(bytes, "UTF-8").equals("mapsforge binary OSM");
            // Two 4-byte fields, not used
            stream.read(bytes4);
            stream.read(bytes4);
            // Size
            stream.read(bytes8);
            // The stored size must equal the real file length, so a truncated or padded file
            // fails.
            sizeMatches = new BigInteger(bytes8).longValue() == size;
            // Creation date
            stream.read(bytes8);
            // The timestamp is kept even when the header fails, and stays 0 when the file does not
            // exist.
            timestamp = new BigInteger(bytes8).longValue();

            if (formatValid && sizeMatches) {
                valid = true;
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("MapFileChecker", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("MapFileChecker", e.getMessage(), e);
        }
        return valid;
    }

    /**
     * Ranges from 16,000,000,000 to 17,999,999,999 ms, and a new value is drawn on every call, so
     * the age threshold in checkMap varies from one check to the next.
     */
    public static long randomUpdateInterval() {
        long interval = 16000000000L;       // about 6 months, in milliseconds
        Random rand = new Random();
        // plus a random part of up to about 23 days
        return interval + rand.nextInt(2000000000);
    }

    public void checkMap() {
        if (!mapFile.exists()) {
            listener.onReloadRequested();
        } else {
            if (!mapValid) {
                // The map name is the file name up to its .map extension, which the name is
                // expected to contain.
                String mapName = mapFile.getName().substring(0, mapFile.getName().indexOf(".map"));
                AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
                alert_box.setCancelable(false);
                alert_box.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onReloadRequested();
                    }
                });
                alert_box.setTitle(R.string.map_checker_error_title);
                alert_box.setMessage(context.getString(R.string.map_checker_error_msg, mapName));
                alert_box.show();
                return;
            }
            if (NetworkUtils.isNetworkAvailable(context, true)) {
                // timestamp is compared as epoch milliseconds: a map 210 days old (18,144,000,000
                // ms) always gets the prompt, and one 150 days old (12,960,000,000 ms) never does.
                if (System.currentTimeMillis() - timestamp > randomUpdateInterval()) {
                    String mapName = mapFile.getName().substring(0, mapFile.getName().indexOf(".map"));
                    AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
                    alert_box.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onReloadRequested();
                        }
                    });

                    // Cancel only closes the prompt; the next checkMap call checks again against a
                    // freshly drawn interval.
                    alert_box.setNegativeButton(android.R.string.cancel, null);
                    alert_box.setTitle(R.string.map_checker_update_title);
                    alert_box.setMessage(context.getString(R.string.map_checker_update_msg, mapName));
                    alert_box.show();
                }
            }
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isMapValid() {
        return mapValid;
    }
}
