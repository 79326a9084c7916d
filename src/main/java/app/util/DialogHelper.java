package app.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.sollafen.roundnavigation.R;

import org.apache.http.HttpStatus;

/**
 * Progress dismissal, message dialogs and the error dialog for a request's status code.
 */
public class DialogHelper {

    /**
     * Dismisses a dialog that is still showing.
     */
    public static void dismiss(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static void showMessage(Context context, int titleId, int messageId) {
        showDialog(context, titleId, messageId, null);
    }

    /**
     * The dialog closes only through OK, so the listener (which may be null) always runs.
     */
    public static void showDialog(Context context, int titleId, int messageId,
                                  DialogInterface.OnClickListener listener) {
        show(context, context.getString(titleId), context.getString(messageId), listener);
    }

    /**
     * The tasks report 408 for a timeout and 0 when no response arrived; any other code is the
     * server's HTTP status.
     */
    public static void showHttpError(Context context, int statusCode,
                                     DialogInterface.OnClickListener listener) {
        String message;
        if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
            message = context.getString(R.string.error_timeout_msg);
        } else if (statusCode == 0) {
            message = context.getString(R.string.error_no_response_msg);
        } else {
            message = context.getString(R.string.error_http_msg, statusCode);
        }
        show(context, context.getString(android.R.string.dialog_alert_title), message, listener);
    }

    private static void show(Context context, String title, String message,
                             DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }
}
