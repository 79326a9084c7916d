/*
 * Sends a license request for this device to the server as an authenticated form POST. It carries
 * the API key, the Android ID, the device name, the requester's email and the permission level.
 * doInBackground returns true only when the server answers 200, and records the status in
 * responseCode; onPostExecute dismisses the progress dialog and passes both values to the
 * listener. A cancelled task reports to onLicenseRequestCancelled instead.
 */
package app.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.sollafen.roundnavigation.R;

import java.io.IOException;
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

import app.core.ApiKeys;
import app.net.HttpClientConfigurer;
import app.util.DialogHelper;

/**
 * Requests a new license for the current device to the server.
 * Requester email and requested permission level are included in the request.
 */
public class LicenseRequestTask extends AsyncTask<Void, Integer, Boolean> {
    public interface LicenseRequestListener {
        void onResult(boolean success, int responseCode);

        void onLicenseRequestCancelled();
    }

    private ProgressDialog dialog;
    private final Context context;
    private final String deviceName;
    private final String email;
    private final LicenseRequestListener listener;
    private final String permissionLevel;

    /**
     * 0 when the request fails before any status is read, 408 after a connect or socket timeout,
     * and otherwise the server's status.
     */
    private int responseCode;

    public LicenseRequestTask(Context context, String deviceName, String email, String permissionLevel, LicenseRequestListener listener) {
        this.context = context;
        this.deviceName = deviceName;
        this.email = email;
        this.permissionLevel = permissionLevel;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        final DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpClientConfigurer.applyTimeouts(httpClient);
        final ApiKeys apiKeys = new ApiKeys();
        // Same credential setup as the info request: the ApiKeys login and password apply to any
        // host and any port.
        httpClient.getCredentialsProvider().setCredentials(
                new AuthScope(null, AuthScope.ANY_PORT),
                new UsernamePasswordCredentials(apiKeys.getLogin(), apiKeys.getPassword()));

        final HttpPost requestLicensePost = new HttpPost("https://license-server.example/scripts/requestLicense.php");
        final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final List<NameValuePair> postParams = new ArrayList<>();
        postParams.add(new BasicNameValuePair("db_pwd", apiKeys.getApiKey()));
        postParams.add(new BasicNameValuePair("device_id", deviceId));
        postParams.add(new BasicNameValuePair("device_name", deviceName));
        postParams.add(new BasicNameValuePair("email", email));
        // The permission level is sent in the "habilitation" field; device_name and email are sent
        // exactly as given to the constructor.
        postParams.add(new BasicNameValuePair("habilitation", permissionLevel));

        try {
            // The response body is never read; success depends only on the status code.
            requestLicensePost.setEntity(new UrlEncodedFormEntity(postParams));
            final HttpResponse resp = httpClient.execute(requestLicensePost);
            final StatusLine status = resp.getStatusLine();
            responseCode = status.getStatusCode();
            // A non-200 status becomes an IOException caught below, which logs it and returns
            // false while responseCode keeps the server's status; for example, a 500 answer gives
            // onResult(false, 500).
            if (responseCode != HttpStatus.SC_OK) {
                throw new IOException(
                        "Invalid response from server: " + status.toString());
            }

        } catch (ConnectTimeoutException e) {
            // Both timeouts set 408 before returning false, so the listener receives
            // onResult(false, 408).
            responseCode = 408;
            return false;
        } catch (SocketTimeoutException e) {
            responseCode = 408;
            return false;
        } catch (Exception e) {
            Log.e("RequestLicenseServerTask", e.getMessage(), e);
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        DialogHelper.dismiss(dialog);
        listener.onResult(result, responseCode);
    }

    @Override
    protected void onPreExecute() {
        dialog = ProgressDialog.show(context,
                context.getString(R.string.requesting_licence),
                context.getString(R.string.please_wait), true);
        // Back presses cannot close the dialog; it is dismissed only in onPostExecute.
        dialog.setCancelable(false);
    }

    @Override
    protected void onCancelled(Boolean result) {
        listener.onLicenseRequestCancelled();
    }
}
