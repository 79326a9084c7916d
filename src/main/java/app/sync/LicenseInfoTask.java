/*
 * Asks the license server which email, device name and publisher are tied to this device's Android
 * ID, using an authenticated form POST. doInBackground stores the HTTP status and the parsed
 * fields in instance fields; onPostExecute dismisses the progress dialog and passes them to the
 * listener on the UI thread. Timeouts are reported as status 408. Other failures keep whatever
 * status was read, or 0 if none was read.
 */
package app.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.sollafen.roundnavigation.R;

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
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ApiKeys;
import app.net.HttpClientConfigurer;
import app.util.DialogHelper;

/**
 * Retrieves license information for the current device from the server.
 */
public class LicenseInfoTask extends AsyncTask<Void, Integer, Void> {
    public interface LicenseInfoListener {
        void onResult(int responseCode, String email, String deviceName, String editor);

        void onLicenseInfoCancelled();
    }

    private ProgressDialog dialog;
    private final Context context;
    private final LicenseInfoListener listener;

    /**
     * These stay null when no body is read or the request fails. They are reset to empty strings
     * only once a non-empty body arrives, so a body holding an empty array yields three empty
     * strings.
     */
    private String email;
    private String deviceName;
    private String publisher;
    /**
     * 0 until a response status is read. It then holds 200 on success, the server's code for any
     * other status, or 408 after a connect or socket timeout.
     */
    private int responseCode;

    public LicenseInfoTask(Context context, LicenseInfoListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpClientConfigurer.applyTimeouts(httpClient);
        final ApiKeys apiKeys = new ApiKeys();
        // The login and password from ApiKeys are offered as basic credentials for any host and
        // any port.
        httpClient.getCredentialsProvider().setCredentials(
                new AuthScope(null, AuthScope.ANY_PORT),
                new UsernamePasswordCredentials(apiKeys.getLogin(), apiKeys.getPassword()));

        final HttpPost requestInfoPost = new HttpPost("https://license-server.example/scripts/getLicenseInfo.php");
        // The API key and this Android ID are the only two form fields sent.
        final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final List<NameValuePair> postParams = new ArrayList<>();
        postParams.add(new BasicNameValuePair("db_pwd", apiKeys.getApiKey()));
        postParams.add(new BasicNameValuePair("device_id", deviceId));

        try {
            requestInfoPost.setEntity(new UrlEncodedFormEntity(postParams));
            final HttpResponse resp = httpClient.execute(requestInfoPost);
            final StatusLine status = resp.getStatusLine();
            responseCode = status.getStatusCode();

            // A non-200 status becomes an IOException, which skips parsing and lands in the
            // generic catch, where it is only logged; responseCode still carries the server's
            // status.
            if (responseCode != HttpStatus.SC_OK) {
                throw new IOException(
                        "Invalid response from server: " + status.toString());
            }

            final InputStream inputStream = resp.getEntity().getContent();

            // The body is decoded as ISO-8859-1 and read line by line, and the line breaks are
            // dropped when the lines are joined.
            final BufferedReader streamReader = new BufferedReader(
                    new InputStreamReader(inputStream, "iso-8859-1"), 8);
            final StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            while ((inputStr = streamReader.readLine()) != null) {
                // Lines that are exactly "null" are dropped, so a body consisting only of null
                // leaves the builder empty and JSON parsing is skipped.
                if (!inputStr.equals("null")) {
                    responseStrBuilder.append(inputStr);
                }
            }
            inputStream.close();

            if (isCancelled()) {
                // Cancel the Http Post request
                requestInfoPost.abort();
            }

            if (responseStrBuilder.length() > 0) {
                try {
                    email = "";
                    deviceName = "";
                    publisher = "";

                    final JSONArray response = new JSONArray(responseStrBuilder.toString());
                    // The body must be a JSON array of objects. Each object overwrites all three
                    // fields, so when there are several objects, the last one's values are
                    // reported.
                    for (int i = 0; i < response.length(); ++i) {
                        final JSONObject resultObj = response.getJSONObject(i);
                        email = resultObj.getString("email");
                        deviceName = resultObj.getString("device_name");
                        publisher = resultObj.getString("editeur");
                    }

                } catch (JSONException e) {
                    // A malformed array or a missing key is only logged. Fields set before the
                    // failure keep their values; for example, email may be filled while publisher
                    // is still empty.
                    Log.e("RequestLicenseInfoServerTask", e.getMessage(), e);
                }
            }

        } catch (ConnectTimeoutException e) {
            // Both timeout kinds are mapped to 408, so the listener can tell them apart from other
            // failures.
            responseCode = 408;
        } catch (SocketTimeoutException e) {
            responseCode = 408;
        } catch (Exception e) {
            Log.e("RequestLicenseInfoServerTask", e.getMessage(), e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        DialogHelper.dismiss(dialog);

        listener.onResult(responseCode, email, deviceName, publisher);
    }

    @Override
    protected void onPreExecute() {
        dialog = ProgressDialog.show(context, null,
                context.getString(R.string.please_wait), true);
        dialog.setCancelable(false);
    }

    @Override
    protected void onCancelled(Void result) {
        // On cancellation only this callback runs; onResult is not called.
        listener.onLicenseInfoCancelled();
    }
}
