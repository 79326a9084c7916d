/*
 * Decides whether this device holds a recent license and acts on a license answer from the server.
 * loadLicenseState decrypts the stored license id and timestamp and marks the license valid only
 * if the id equals the device ANDROID_ID and the timestamp is under two hours old; hasLicenseId
 * and isLicenseValid report that result. applyLicense stores a fresh id, time, editor, modules and
 * habilitations for an activated license and opens the main menu; otherwise it clears the license
 * and either opens the license request screen or shows an exit dialog.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.sollafen.roundnavigation.R;
import com.sollafen.roundnavigation.activity.MainMenuActivity;
import com.sollafen.roundnavigation.activity.RequestLicenseActivity;

import app.sync.LicenseTask;
import app.util.CryptoUtils;
import app.util.RawKeyStore;

public class LicenseChecker {
    private final Activity activity;
    /**
     * Both flags stay false until loadLicenseState has run.
     */
    private boolean hasLicenseId;
    private boolean licenseValid;
    private String androidId;
    private byte[] key;

    public LicenseChecker(Activity activity) {
        this.activity = activity;
        this.androidId = android.provider.Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The same raw key is used to decrypt in loadLicenseState and to encrypt in applyLicense,
        // so stored values only read back under this key.
        this.key = RawKeyStore.getOrCreateRawKey(activity);
    }

    private void startMainMenu() {
        Intent menuIntent = new Intent(activity, MainMenuActivity.class);
        activity.startActivity(menuIntent);
        // Finishing after the start removes the checking activity from the back stack.
        activity.finish();
    }

    private void showNoLicenseDialog() {
        AlertDialog.Builder alert_box = new AlertDialog.Builder(activity);
        alert_box.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        alert_box.setCancelable(false);
        alert_box.setTitle(R.string.no_license_title);
        alert_box.setMessage(R.string.no_license_msg);
        alert_box.show();
    }

    /**
     * Removes id, date, editor and module; the habilitation and custom editor preferences are
     * kept.
     */
    private void clearLicense(SharedPreferences prefs) {
        prefs.edit().remove(activity.getString(R.string.pref_license_id_key)).commit();
        prefs.edit().remove(activity.getString(R.string.pref_license_date_key)).commit();
        prefs.edit().remove(activity.getString(R.string.pref_license_editeur_key)).commit();
        prefs.edit().remove(activity.getString(R.string.pref_license_module_key)).commit();
    }

    public void loadLicenseState() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String encryptedLicenseId = prefs.getString(activity.getString(R.string.pref_license_id_key), "");

        // Only records that ciphertext exists, whether or not it later decrypts or matches the
        // device.
        hasLicenseId = encryptedLicenseId.length() > 0;
        String key_id = encryptedLicenseId.length() > 0 ? CryptoUtils.decryptString(key, encryptedLicenseId) : "";
        String encryptedLicenseDate = prefs.getString(activity.getString(R.string.pref_license_date_key), "");
        String licenseDateString = encryptedLicenseDate.length() > 0 ? CryptoUtils.decryptString(key, encryptedLicenseDate) : "";
        boolean dateValid = false;
        if (licenseDateString.length() > 0) {
            // The decrypted text has to parse as decimal epoch milliseconds, the form applyLicense
            // writes.
            long d = Long.valueOf(licenseDateString);
            // The limit is 2 * 3600 * 1000 = 7,200,000 ms; a time saved 3 hours ago gives
            // 10,800,000 and fails, one saved 30 minutes ago gives 1,800,000 and passes. A future
            // time gives a negative difference and passes.
            if (System.currentTimeMillis() - d < 2 * 3600 * 1000) {
                dateValid = true;
            }
        }
        // Both the device id match and the age check must hold.
        licenseValid = androidId.equals(key_id) && dateValid;
    }

    public void applyLicense(LicenseTask.LicenseResult data) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        if (data.isValid() && data.isActivated()) {
            prefs.edit().putString(activity.getString(R.string.pref_license_id_key), CryptoUtils.encryptString(key, androidId)).commit();
            prefs.edit().putString(activity.getString(R.string.pref_license_date_key), CryptoUtils.encryptString(key, Long.toString(System.currentTimeMillis()))).commit();
            String editor;
            // For this one editor value an existing custom editor preference wins and is what gets
            // stored; on first sight the received value is saved as the custom editor. Any other
            // editor is stored as received.
            if (data.getEditors().equals("Sollafen")) {
                if (prefs.contains(activity.getString(R.string.pref_custom_editeur_key))) {
                    editor = prefs.getString(activity.getString(R.string.pref_custom_editeur_key), "Sollafen");
                } else {
                    prefs.edit().putString(activity.getString(R.string.pref_custom_editeur_key), data.getEditors()).commit();
                    editor = data.getEditors();
                }
            } else {
                editor = data.getEditors();
            }
            prefs.edit().putString(activity.getString(R.string.pref_license_editeur_key), CryptoUtils.encryptString(key, editor)).commit();
            // Modules are stored as plain text, unlike the encrypted id, date and editor.
            prefs.edit().putString(activity.getString(R.string.pref_license_module_key), data.getModules()).commit();
            // Written only when non-empty, so an answer without habilitations leaves the
            // previously stored value in place.
            if (data.getHabilitations() != null && data.getHabilitations().length() > 0) {
                prefs.edit().putString(activity.getString(R.string.pref_license_habilitation_key), data.getHabilitations()).commit();
            }
            // keep-client-order becomes true for one specific editor value and false for all
            // others.
            prefs.edit().putBoolean(activity.getString(R.string.pref_keep_cli_order_key), data.getEditors().equals("Ouest-France")).commit();

            startMainMenu();
        } else if (!data.isValid()) {
            // Nettoie les préférences de licence
            clearLicense(prefs);
            // Invalid answer: the activity finishes and the license request screen opens in its
            // place.
            activity.finish();
            Intent menuIntent = new Intent(activity, RequestLicenseActivity.class);
            activity.startActivity(menuIntent);
        } else {
            // Nettoie les préférences de licence
            clearLicense(prefs);
            // Valid but not activated: the dialog only lets the user exit.
            showNoLicenseDialog();
        }
    }

    public boolean hasLicenseId() {
        return hasLicenseId;
    }

    public boolean isLicenseValid() {
        return licenseValid;
    }
}
