/*
 * Loads the current publisher from preferences, where it is stored encrypted with a device key,
 * and maps it to an index from 0 to 4. Every getter branches on that index to return the matching
 * data and upload addresses, HTTPS port, keystore resource and password, and cache duration. The
 * index is fixed when the object is built, so a publisher saved with savePublisher takes effect
 * only in a new instance.
 */
package app.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sollafen.roundnavigation.R;

import app.util.CryptoUtils;
import app.util.RawKeyStore;

/** Chergement de la config du server selon l'éditeur */
public class ServerConfig {

    private final Context context;
    private final byte[] key;

    // local caches
    private final String publisher;
    /**
     * Unknown or missing publishers fall back to 0, the same index as the first known name.
     */
    private final int publisherIndex; // indexes the info below...

    public ServerConfig(Context ctx){
        this.context = ctx;
        // The same key encrypts in savePublisher and decrypts below, so both directions depend on
        // it.
        this.key = RawKeyStore.getOrCreateRawKey(ctx);

        // read publisher
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String encryptedPublisher = prefs.getString(ctx.getString(R.string.pref_license_editeur_key), "");
        // An empty stored value, including the default when nothing was saved, leads to the
        // default name and index 0.
        if (encryptedPublisher.length() > 0) {
            publisher = CryptoUtils.decryptString(key, encryptedPublisher);
            // Matches the decrypted name exactly and case-sensitively against five known names;
            // any other value keeps the decrypted name but uses index 0.
            if (publisher.equals("Sollafen")) publisherIndex = 0;
            else if (publisher.equals("Ouest-France")) publisherIndex = 1;
            else if (publisher.equals("Le Dauphine")) publisherIndex = 2;
            else if (publisher.equals("Sud-Ouest")) publisherIndex = 3;
            else if (publisher.equals("Euro-Information")) publisherIndex = 4;
            else publisherIndex = 0;
        } else {
            publisher = "Sollafen";
            publisherIndex = 0;
        }
    }

    /** Chiffre et enregistre l'editeur en préférences */
    public void savePublisher(String newPublisher) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String encrypted = CryptoUtils.encryptString(key, newPublisher);
        // commit writes synchronously; this object's cached publisher and index are not updated.
        prefs.edit().putString(context.getString(R.string.pref_license_editeur_key), encrypted).commit();
    }

    public String getUploadUrl() {
        // Index 4 uploads to its own address; the others append the upload script path to the data
        // URL, which ends with a slash.
        if (publisherIndex == 4) {
            return "https://publisher-four.example/Upload.aspx";
        } else {
            return getDataUrl() + "scripts/handle_upload.php";
        }
    }

    public String getPublisher() {
        return publisher;
    }
    public int getPort() {
        // Must agree with the port in the index 1 data URL.
        if (publisherIndex == 1) return 8043;
        return 443; // https
    }
    public String getKeystoreName() {
        // Each password opens the keystore returned by getKeystoreResId for the same index.
        if (publisherIndex == 1) {
            return "<KEYSTORE_PASSWORD_1>";
        } else if (publisherIndex == 2) {
            return "<KEYSTORE_PASSWORD_2>";
        } else if (publisherIndex == 3) {
            return "<KEYSTORE_PASSWORD_3>";
        } else if (publisherIndex == 4) {
            return "<KEYSTORE_PASSWORD_4>";
        } else {
            return "<KEYSTORE_PASSWORD_0>";
        }
    }

    public int getKeystoreResId() {
        if (publisherIndex == 1) {
            return R.raw.sslkeystore_of;
        } else if (publisherIndex == 2) {
            return R.raw.sslkeystore_ldl;
        } else if (publisherIndex == 3) {
            return R.raw.sslkeystore_so;
        } else if (publisherIndex == 4) {
            return R.raw.sslkeystore_ei;
        } else {
            return R.raw.sslkeystore_rn;
        }
    }

    /** Duree de cache des data en MS */
    public long getCacheDuration() {
        // Index 0 keeps 0 hours, so its cache duration is zero.
        long durationH = 0;
        if (publisherIndex == 4) durationH = 5;
        else if (publisherIndex == 3) durationH = 10;
        else if (publisherIndex == 2) durationH = 5;
        else if (publisherIndex == 1) durationH = 3;

        // Converts hours to milliseconds: for index 3, 10 × 60 × 60000 = 36,000,000 ms.
        return durationH * 60L * 60000L;
    }

    public String getDataUrl() {
        // Every address ends with a slash so that paths such as the upload script can be appended
        // directly.
        if (publisherIndex == 1) {
            return "https://publisher-one.example:8043/";
        } else if (publisherIndex == 2) {
            return "https://publisher-two.example/donnee_rn/";
        } else if (publisherIndex == 3) {
            return "https://publisher-three.example/donnee_rn/";
        } else if (publisherIndex == 4) {
            return "https://publisher-four.example/data/";
        } else {
            return "https://default-publisher.example/data-rn/donnee_rn/";
        }
    }


}
