/*
 * Builds an Apache HTTP client whose HTTPS connections trust certificates from a keystore chosen
 * by the publisher configuration. The constructor stores the context and loads ServerConfig; the
 * connection-manager override then uses that config for the keystore resource, its password and
 * the HTTPS port.
 */
package app.net;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

/** Le client HTTP de l'API (configuré avec le bon certificat) */
public class ApiHttpClient extends DefaultHttpClient {

    final Context context;
    final ServerConfig config;

    public ApiHttpClient(Context context) {
        super();
        this.context = context ;
        this.config = new ServerConfig(context);
    }

    private KeyStoreSocketFactory createSslSocketFactory() {
        // Any failure, such as a missing resource or a wrong password, surfaces as an
        // AssertionError instead of a checked exception.
        try {
            final KeyStore keystore = KeyStore.getInstance("BKS");
            // Resource and password both come from the publisher index, so they must stay paired
            // in ServerConfig; the stream is closed in finally even if loading fails.
            InputStream in = context.getResources().openRawResource(config.getKeystoreResId());
            try {
                keystore.load(in, config.getKeystoreName().toCharArray());
            } finally {
                in.close();
            }

            KeyStoreSocketFactory sf = new KeyStoreSocketFactory(keystore);
            // Strict verification requires the certificate's host name to match the requested
            // host.
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            return sf;

        } catch (Exception e) {  throw new AssertionError(e);    }
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register( new Scheme("http", PlainSocketFactory.getSocketFactory(), 80) );
        registry.register( new Scheme("https", createSslSocketFactory(), config.getPort()) );
        // SingleClientConnManager holds one connection at a time; plain HTTP stays on port 80
        // while HTTPS uses 8043 or 443 from ServerConfig.
        return new SingleClientConnManager(this.getParams(), registry);
    }


}
