/*
 * Checks whether the GPS location provider is on and can show a dialog that offers to open the
 * system location settings.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.sollafen.roundnavigation.R;

public class LocationUtils {
    public static final boolean isGpsEnabled(Context ctx) {
        // Reads the provider state on each call, so it reflects any settings change made since the
        // last check.
        LocationManager manager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static final void showGpsDisabledDialog(final Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int whichButton) {
                        // ctx is final so that this listener can use it to start the settings
                        // screen.
                        ctx.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                }
        );
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);

        builder.setTitle(R.string.gps_disabled_dlg_tile);
        builder.setMessage(R.string.gps_disabled_dlg_msg);

        builder.show();
    }
}
