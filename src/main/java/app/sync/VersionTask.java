/*
 * Fetches the latest app version code from the backend and hands it to a callback on the UI
 * thread. fetchVersion, run from doInBackground, posts the API key with HTTP credentials for the
 * backend host and stores the HTTP status. It then reads the body as a JSON array and sums the
 * rn_mobile_version_code of its entries into the result. The VersionResult instance is created in
 * the constructor, filled on the worker thread and delivered by onPostExecute.
 */
package app.sync;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ApiKeys;
import app.net.HttpClientConfigurer;

/**
 * Requests the current RN version code from the server.
 * Runs in background; posts VersionResult to UI thread (VersionCallback).
 */
public class VersionTask extends AsyncTask<Void, Integer, Void> {

    public interface VersionCallback {
        void onVersionResult(VersionResult result);
    }

    public class VersionResult {

        /**
         * HTTP status of the request, 408 after a timeout, or 0 if no response arrived.
         */
        private int statusCode;
        /**
         * Stays 0 unless a 200 body parses as a JSON array with at least one entry.
         */
        private int versionCode;

        public int getVersionCode() {
            return versionCode;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public void setVersionCode(int vc) {
            this.versionCode = vc;
        }

        public void setStatusCode(int sc) {
            this.statusCode = sc;
        }
    }

    private VersionResult result;
    private final VersionCallback listener;

    public VersionTask(VersionCallback listener) {
        result = new VersionResult();
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        fetchVersion();
        return null;
    }

    private void fetchVersion() {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpClientConfigurer.applyTimeouts(httpClient);

        ApiKeys api_keys = new ApiKeys();
        // setting credentials, for the backend's host only
        httpClient.getCredentialsProvider().setCredentials(new AuthScope("www.backend.example", AuthScope.ANY_PORT),
                new UsernamePasswordCredentials(api_keys.getLogin(), api_keys.getPassword()));

        HttpPost httpPost = new HttpPost("http://www.backend.example/data-rn/scripts_roundnav/getAppVersion.php");

        // adding List of parameters
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("db_pwd", api_keys.getApiKey()));

        try {
            // updating HttpPost with parameters
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // making POST request
            HttpResponse response = httpClient.execute(httpPost);

            // request status code
            StatusLine statusLine = response.getStatusLine();
            int status = statusLine.getStatusCode();
            // Set before the 200 check, so a non-200 code reaches the callback while the exception
            // thrown below is only logged.
            result.setStatusCode(status);
            // check response status
            if (status == HttpStatus.SC_OK) {
                // get content from API SERVER
                InputStream inputStream = response.getEntity().getContent();
                // Decoded as ISO-8859-1 through an 8-character buffer; lines are joined with no
                // separator before parsing.
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inputStream, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                // fetching line by line
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                inputStream.close();
                // An aborted request still goes on to parsing; Android then calls onCancelled
                // instead of onPostExecute, so the callback does not run.
                if (isCancelled())
                    httpPost.abort();
                // server response
                String svrRes = sb.toString();
                // A malformed body throws JSONException, which the generic handler catches,
                // leaving status 200 with version code 0.
                JSONArray jsonResponse = new JSONArray(svrRes);
                int vc = 0;
                // Values of all entries are summed, so a single entry with 42 gives 42 and an
                // empty array gives 0. A missing key throws and ends parsing before the version
                // code is set.
                for (int i = 0; i < jsonResponse.length(); i++) {
                    JSONObject rnllEntry = jsonResponse.getJSONObject(i);
                    vc += rnllEntry.getInt("rn_mobile_version_code");
                }
                result.setVersionCode(vc);
            } else {
                // status code not OK
                throw new IOException("Invalid response from server: " + statusLine.toString());
            }
        } catch (ConnectTimeoutException | SocketTimeoutException e) {
            result.setStatusCode(408);
        } catch (Exception e) {
            Log.e("ConnectingVersionRnServerTask", e.getMessage(), e);
        } finally {
            // Shutting down the connection manager releases the client's connections on every
            // path, including timeouts and errors.
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPostExecute(Void params) {
        listener.onVersionResult(result);
    }
}
