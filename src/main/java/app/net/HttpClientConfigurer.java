/*
 * Sets a 40-second connection timeout and a 60-second socket read timeout on a client by replacing
 * its whole parameter set, so parameters set on it earlier are dropped.
 */
package app.net;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpClientConfigurer {

    /** Applique des timeouts sur le HttpClient */
    public static void applyTimeouts(DefaultHttpClient httpClient){
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 40000);
        HttpConnectionParams.setSoTimeout(params, 60000);
        httpClient.setParams(params);
    }

}
