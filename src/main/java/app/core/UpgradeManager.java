package app.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import app.util.AppVersion;

/**
 * Runs once after each version change, before the new version code is stored (LoginActivity).
 * Round data left by a version before 48 (AppVersion.isLegacyUpgrade) is not read by this one: the
 * files dir is emptied and the round list "desc" recreated empty, as a credentials change does.
 */
public class UpgradeManager {

    private final Context context;

    public UpgradeManager(Context context) {
        this.context = context;
    }

    public void runUpgrade() {
        if (AppVersion.isLegacyUpgrade(context)) {
            File[] files = context.getFilesDir().listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            }
            try {
                new File(context.getFilesDir(), "desc").createNewFile();
            } catch (IOException e) {
                Log.e("UpgradeManager", e.getMessage(), e);
            }
        }
    }
}
