/*
 * Checks that a fresh ServerConfig starts with the default data URL and keystore. It also checks
 * that a publisher saved through one instance is read back by a new one, which then derives its
 * upload URL, keystore resource and cache duration from it.
 */
package app.net;

import static org.junit.Assert.assertEquals;

import android.content.Context;


import com.sollafen.roundnavigation.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void publisherIsReadFromEncryptedPreference() {
        ServerConfig defaults = new ServerConfig(context);
        assertEquals("https://default-publisher.example/data-rn/donnee_rn/", defaults.getDataUrl());
        assertEquals(R.raw.sslkeystore_rn, defaults.getKeystoreResId());

        // A second instance is built next, so the publisher it reports must come from storage
        // rather than from the first one's fields.
        defaults.savePublisher("Sud-Ouest");
        ServerConfig saved = new ServerConfig(context);
        assertEquals("Sud-Ouest", saved.getPublisher());
        assertEquals("https://publisher-three.example/donnee_rn/scripts/handle_upload.php", saved.getUploadUrl());
        assertEquals(R.raw.sslkeystore_so, saved.getKeystoreResId());
        // Ten hours in milliseconds.
        assertEquals(10 * 3600000L, saved.getCacheDuration());
    }
}
