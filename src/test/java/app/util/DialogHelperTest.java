/*
 * Checks the HTTP error dialog from DialogHelper.showHttpError. A 408 status gets a timeout
 * message, and other codes quote their number. The positive button hands control to the listener
 * passed in. Each dialog is read back through Robolectric's record of the latest dialog, so every
 * assertion looks at the one just shown.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    @Test
    public void statusCodeErrorTellsTimeoutFromServerCode() {
        Activity activity = Robolectric.setupActivity(Activity.class);

        // A null listener is passed here, and the button of this dialog is never pressed; only its
        // message is read.
        DialogHelper.showHttpError(activity, 408, null);
        assertEquals("The server did not answer in time. Try again later.", messageOf(latest()));

        // The flag is a one-element array so the lambda can assign to it, which it could not do
        // with a local boolean.
        boolean[] closed = {false};
        DialogHelper.showHttpError(activity, 503, (DialogInterface dialog, int which) -> closed[0] = true);
        AlertDialog dialog = latest();
        assertEquals("The server answered with error 503.", messageOf(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The platform dialog delivers button clicks through a message posted to the main looper,
        // so the looper must be idled before the flag is read.
        ShadowLooper.idleMainLooper();
        assertTrue(closed[0]);
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String messageOf(AlertDialog dialog) {
        // The message is read from the dialog's standard message view, found by the platform id
        // android.R.id.message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
