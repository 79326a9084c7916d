/*
 * Reports whether external storage is mounted and, when it is not, shows a non-cancelable dialog
 * whose OK button calls the caller's onOk. The result is returned at once, before the user
 * answers, so any follow-up on a missing card belongs in the callback.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import com.sollafen.roundnavigation.R;

public class SdCardChecker {
    public interface OkCallback {
        void onOk();
    }

    private final Context context;
    private final OkCallback callback;

    public SdCardChecker(Context context, OkCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public boolean checkSdCard() {
        String state = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED counts as not mounted, including a read-only mount.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);

        if (!mounted) {
            AlertDialog.Builder alert_box = new AlertDialog.Builder(this.context);
            alert_box.setCancelable(false);
            alert_box.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onOk();
                }
            });
            alert_box.setTitle(R.string.checker_title_no_sd);
            alert_box.setMessage(R.string.checker_msg_no_sd);
            alert_box.show();
        }
        return mounted;
    }
}
