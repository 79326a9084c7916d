/*
 * Prepares a round for the session mode, which is read once from SessionStore when the task is
 * built. In the background it saves the round as the current one and writes each route's block
 * file. It then loads route details and tracks, normalizes the tracks and counts the use in shared
 * preferences, with each step depending on the mode. The listener receives the same round object
 * after the progress dialog is dismissed.
 */
package app.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.sollafen.roundnavigation.R;

import android.content.SharedPreferences;

import app.cli.BlockFileWriter;
import app.core.SessionStore;
import model.Round;
import model.Route;
import app.track3.TrackLoader;
import app.track3.TrackNormalizer;
import app.util.AppPrefs;
import app.util.DialogHelper;

public class RoundLoadTask extends AsyncTask<Void, Void, Round> {
    public interface RoundLoadListener {
        void onRoundLoaded(Round round);
    }

    private ProgressDialog dialog;
    private final Context context;
    private final Round round;
    private final RoundLoadListener listener;
    /**
     * The values 0 to 4 select different steps below. The mode is fixed at construction, so a
     * session change during loading does not affect this task.
     */
    private final int mode;

    public RoundLoadTask(Context context, Round round, RoundLoadListener listener) {
        this.context = context;
        this.round = round;
        this.listener = listener;
        this.mode = SessionStore.getSession(context);
    }

    /**
     * Mode 0 uses the editor counters, mode 1 the record counters, and any other mode the play
     * counters. Both the lifetime and the recent count go up by one, so 4 and 1 become 5 and 2;
     * each put is committed separately.
     */
    private void recordUsage() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String countPrefKey = context.getString(R.string.pref_stats_play_forever_key);
        String countRecentKey = context.getString(R.string.pref_stats_play_recent_key);

        if (mode == 0) {
            countPrefKey = context.getString(R.string.pref_stats_editor_forever_key);
            countRecentKey = context.getString(R.string.pref_stats_editor_recent_key);
        } else if (mode == 1) {
            countPrefKey = context.getString(R.string.pref_stats_record_forever_key);
            countRecentKey = context.getString(R.string.pref_stats_record_recent_key);
        }

        int countGeneral = defaultSharedPreferences.getInt(countPrefKey, 0);
        int countRecent = defaultSharedPreferences.getInt(countRecentKey, 0);
        defaultSharedPreferences.edit().putInt(countPrefKey, ++countGeneral).commit();
        defaultSharedPreferences.edit().putInt(countRecentKey, ++countRecent).commit();
    }

    @Override
    protected Round doInBackground(Void... params) {
        //Save current round
        AppPrefs.saveCurrentRound(context, round);

        final BlockFileWriter writer = new BlockFileWriter(context);
        for (Route route : round.getRoutes()) {
            //Write the route file
            writer.writeRoute(context.getFilesDir(), route);
        }

        //Load routes details if needed
        if (mode == 2 || mode == 3 || mode == 4) {
            round.loadRoutes(context);
        }

        TrackLoader loader = new TrackLoader(context);
        loader.reloadRoutes(round, mode == 3);

        // Normalization runs in modes 1, 2 and 3, and the mode is passed to the normalizer.
        if (mode == 2 || mode == 3 || mode == 1) {
            TrackNormalizer normalizer = new TrackNormalizer();
            normalizer.normalizeRoutes(round, mode);
        }

        // Loads in mode 4 are not counted.
        if (mode != 4) {
            recordUsage();
        }

        return round;
    }

    @Override
    protected void onPostExecute(Round result) {
        DialogHelper.dismiss(dialog);
        listener.onRoundLoaded(result);
    }

    @Override
    protected void onPreExecute() {
        dialog = ProgressDialog.show(context, context.getString(R.string.loading_round_dlg_tile),
                context.getString(R.string.please_wait), true);
        dialog.setCancelable(false);
    }
}
