/*
 * Unpacks a downloaded map archive into a Download folder under the app's external files
 * directory. Each non-empty .map file that passes MapFileChecker is moved up out of that folder;
 * everything else, and the archive itself, is deleted. The result is true when at least one map
 * was installed, and it reaches the listener after the progress dialog is dismissed.
 */
package app.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import app.core.MapFileChecker;
import app.core.ZipManager;
import app.util.DialogHelper;
import app.util.PathUtil;

import com.sollafen.roundnavigation.R;

import java.io.File;
import java.util.List;

public class MapInstallTask extends AsyncTask<Void, Void, Boolean> {
    public interface InstallListener {
        void onInstalled(boolean success);
    }

    private ProgressDialog dialog;
    private final Context context;
    private final File archive;
    private final InstallListener listener;

    public MapInstallTask(Context context, File archive, InstallListener listener) {
        this.context = context;
        this.archive = archive;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean isValid = false;
        final List<File> files = new ZipManager(context).unzip(archive, new File(context.getExternalFilesDir(null), "Download/"));
        // The archive is deleted right after unzipping, whether or not any map inside it turns out
        // to be valid.
        archive.delete();

        for (File mapFile : files) {
            if (mapFile.getName().endsWith(".map")) {
                MapFileChecker mapFileChecker = new MapFileChecker(mapFile);
                if (mapFile.length() == 0L || !mapFileChecker.isMapValid()) {
                    mapFile.delete();
                } else {
                    //Move map file to root dir
                    mapFile.renameTo(new File(PathUtil.replacePathSegment(mapFile.getPath(), "Download/", "")));
                    isValid = true;
                }
            } else if (mapFile.isDirectory()) {
                // File.delete removes only empty directories, so the directory's direct entries
                // are deleted first.
                File[] toDelete = mapFile.listFiles();
                if (toDelete != null) {
                    for (File fileToDelete : toDelete) {
                        fileToDelete.delete();
                    }
                }

                mapFile.delete();
            } else {
                mapFile.delete();
            }
        }

        return isValid;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        DialogHelper.dismiss(dialog);
        listener.onInstalled(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = new ProgressDialog(context);
        // The archive name must contain ".zip". The title shows the part before it, so alps.zip
        // gives the installer title followed by " alps"; without ".zip", indexOf returns -1 and
        // substring throws.
        dialog.setTitle(context.getString(R.string.title_map_installer) + " " + archive.getName().substring(0, archive.getName().indexOf(".zip")));
        dialog.setMessage(context.getString(R.string.please_wait));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }
}
