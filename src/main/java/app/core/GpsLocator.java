/*
 * Turns GPS provider events into calls on a LocationCallback and into two dialogs. startUpdates
 * registers this object with the LocationManager and passes on any cached fix at once; each later
 * fix goes to onLocationUpdate until the user chooses to exit. A disabled or out-of-service
 * provider shows a blocking dialog and sets gpsDisabled, after which the search progress dialog is
 * no longer shown; temporary unavailability shows that progress dialog and AVAILABLE dismisses it.
 * Either dialog's button sets exitRequested and calls onExitRequested.
 */
package app.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.sollafen.roundnavigation.R;

public class GpsLocator implements LocationListener {
    public interface LocationCallback {
        void onLastKnownLocation(android.location.Location lastLocation);
        void onLocationUpdate(android.location.Location location);
        void onExitRequested();
    }

    private final LocationManager locationManager;
    private final Context context;
    private final LocationCallback listener;
    /**
     * Reused by showSearchDialog while non-null, so repeated status events never stack several
     * progress dialogs.
     */
    private ProgressDialog progressDialog;
    /**
     * Set once the disabled dialog appears and never reset in this class, so from then on
     * showSearchDialog returns at once.
     */
    private boolean gpsDisabled;
    /**
     * Once true, onLocationChanged drops every fix, so no position reaches the caller after exit
     * was chosen.
     */
    private boolean exitRequested;

    public GpsLocator(Context context, LocationCallback listener, String serviceName) {
        this.context = context;
        this.listener = listener;
        this.gpsDisabled = false;
        // serviceName goes straight to getSystemService, and the cast requires it to name the
        // location service.
        this.locationManager = (LocationManager) context.getSystemService(serviceName);
    }

    /**
     * The field is cleared only when the dialog was still showing; a dialog closed some other way,
     * such as by its Exit button, stays referenced and blocks creation of a new one.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showGpsDisabledDialog() {
        gpsDisabled = true;
        dismissProgress();

        AlertDialog.Builder alert_box = new AlertDialog.Builder(context);
        alert_box.setCancelable(false);
        alert_box.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitRequested = true;
                listener.onExitRequested();
            }
        });

        alert_box.setTitle(R.string.gps_disabled_dlg_tile);
        alert_box.setMessage(R.string.gps_disabled_exit_dlg_msg);
        alert_box.show();
    }

    private void showSearchDialog(boolean waitMsg) {
        if (gpsDisabled) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(context.getString(R.string.search_first_fix));
            // waitMsg is true for the TEMPORARILY_UNAVAILABLE case, giving the plain wait text,
            // and false from showSearchWarning, giving the warning text.
            progressDialog.setMessage(context.getString(waitMsg ? R.string.please_wait : R.string.please_wait_warn_user));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.exit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitRequested = true;
                    listener.onExitRequested();
                }
            });
            progressDialog.show();
        }
    }

    public void startUpdates() {
        // Asks for fixes no more often than every 500 ms and only after a move of at least 3
        // metres.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 3, this);

        // Without a cached fix nothing is reported here, and the caller's first position comes
        // through onLocationUpdate.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            listener.onLastKnownLocation(location);
        }
    }

    public void stopUpdates() {
        locationManager.removeUpdates(this);
    }

    public void cancelSearch() {
        dismissProgress();
    }

    public void showSearchWarning() {
        showSearchDialog(false);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (exitRequested) {
            return;
        }
        listener.onLocationUpdate(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        showGpsDisabledDialog();
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Nothing to do here
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // OUT_OF_SERVICE is treated like a disabled provider; unknown status values are ignored.
        switch (status) {
          case LocationProvider.OUT_OF_SERVICE:
              showGpsDisabledDialog();
              break;
          case LocationProvider.TEMPORARILY_UNAVAILABLE:
              showSearchDialog(true);
              break;
          case LocationProvider.AVAILABLE:
              dismissProgress();
              break;
          default:
              break;
        }
    }
}
