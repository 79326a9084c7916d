/*
 * SSL socket factory whose sockets are created from a TLS context that trusts the certificates in
 * the given keystore, used in place of the parent's default socket creation.
 */
package app.net;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/** Valide les certificats serveur à l'aide du keystore fourni */
public class KeyStoreSocketFactory extends SSLSocketFactory {

   /**
    * Field initializers run after the super call and before the constructor body, so this context
    * exists by the time it is initialized below.
    */
   SSLContext sslContext = SSLContext.getInstance("TLS");

   public KeyStoreSocketFactory(KeyStore truststore)
           throws NoSuchAlgorithmException, KeyManagementException,
           KeyStoreException, UnrecoverableKeyException {
      super(truststore);

      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(truststore);

      // No key managers are given, so no client certificate is offered; the null random source
      // lets the platform pick its default.
      sslContext.init(null, tmf.getTrustManagers(), null);
   }

   @Override
   public Socket createSocket(Socket socket, String host, int port,
                              boolean autoClose) throws IOException {
      // Both socket overrides go through this context, so they use its trust managers rather than
      // the parent's own factory.
      return sslContext.getSocketFactory().createSocket(socket, host, port,
              autoClose);
   }

   @Override
   public Socket createSocket() throws IOException {
      return sslContext.getSocketFactory().createSocket();
   }
}
