/*
 * Asks the backend whether this device holds a valid license and delivers the parsed answer as a
 * LicenseResult on the UI thread. doInBackground posts a form with the API key, ANDROID_ID, model,
 * OS release, app version name and current habilitation. The form also carries a device info
 * string from buildDeviceInfo and usage stats from buildStats. A body of REQUEST_LICENSE marks the
 * license invalid; otherwise the body is parsed as a JSON array whose entries are folded into one
 * result. The result object is created in the constructor, filled only on the worker thread and
 * handed over in onPostExecute.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.sollafen.roundnavigation.R;

import app.core.ApiKeys;
import app.core.CredentialStore;
import app.core.HabilitationPrefs;
import app.net.HttpClientConfigurer;
import app.util.AppVersion;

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

/**
 * Sends device info and stats to check the RN license.
 * Runs in background; posts LicenseResult to UI thread (LicenseCallback).
 */
public class LicenseTask extends AsyncTask<Void, Integer, Void> {

    public interface LicenseCallback {
        /** Called on UI thread after server response. */
        void onLicenseResult(LicenseResult result);
    }

    /**
     * statusCode is the HTTP status, 408 after a timeout, 500 when a 200 body is not a valid JSON
     * array, or 0 if no response arrived. valid and activated stay false, and the three strings
     * stay null, unless the JSON is parsed.
     */
    public class LicenseResult {

        private int statusCode;
        private boolean valid;
        private boolean activated;
        private String editors;
        private String modules;
        private String habilitations;

        public String getEditors() {
            return editors;
        }

        public String getHabilitations() {
            return habilitations;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getModules() {
            return modules;
        }

        public boolean isActivated() {
            return activated;
        }

        public boolean isValid() {
            return valid;
        }

        public void setEditors(String editors) {
            this.editors = editors;
        }

        public void setActivated(boolean activated) {
            this.activated = activated;
        }

        public void setHabilitations(String habilitations) {
            this.habilitations = habilitations;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public void setModules(String modules) {
            this.modules = modules;
        }
    }

    private final Context context;
    private LicenseResult result;
    private final LicenseCallback listener;

    public LicenseTask(Context context, LicenseCallback listener) {
        this.context = context;
        result = new LicenseResult();
        this.listener = listener;
    }

    /**
     * Builds device info string: Build attributes + screen density and size.
     */
    private String buildDeviceInfo() {
        // building device info string
        String deviceInfo = "";
        // Fields are joined with semicolons in the order brand, CPU ABI, manufacturer, densityDpi,
        // height and width in pixels. densityDpi passes through a float, so 480 is written as
        // 480.0, giving for example a;b;c;480.0;1920;1080.
        deviceInfo += Build.BRAND + ";";
        deviceInfo += Build.CPU_ABI + ";";
        deviceInfo += Build.MANUFACTURER + ";";
        // screen info
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        float density = metrics.densityDpi;
        deviceInfo += density + ";";
        int screenHeight = metrics.heightPixels;
        deviceInfo += screenHeight + ";";
        int screenWidth = metrics.widthPixels;
        deviceInfo += screenWidth;
        // display size is queried but not included in the device info
        Point size = new Point();
        display.getSize(size);
        // limit length to 255 characters
        if (deviceInfo.length() > 255)
            deviceInfo = deviceInfo.substring(0, 255);
        return deviceInfo;
    }

    /**
     * Builds stats string for usage statistics: editor, player, and recorder
     * (total and recent counters).
     */
    private String buildStats() {
        // Returns
        // clientId;recorderTotal;recorderRecent;editorTotal;editorRecent;playerTotal;playerRecent
        // with unset counters as 0, for example login;12;3;40;5;7;1. The recent counters are
        // zeroed before the request is sent, so they are cleared even if the request then fails,
        // and a second call reports 0 for them.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // getting usages stats from shared preferences
        int recorderTotal = prefs.getInt(
                context.getString(R.string.pref_stats_record_forever_key), 0);
        int recorderRecent = prefs.getInt(
                context.getString(R.string.pref_stats_record_recent_key), 0);
        int editorTotal = prefs.getInt(
                context.getString(R.string.pref_stats_editor_forever_key), 0);
        int editorRecent = prefs.getInt(
                context.getString(R.string.pref_stats_editor_recent_key), 0);
        int playerTotal = prefs.getInt(
                context.getString(R.string.pref_stats_play_forever_key), 0);
        int playerRecent = prefs.getInt(
                context.getString(R.string.pref_stats_play_recent_key), 0);
        // reset all recent stats
        resetRecentStats(prefs);
        // client id
        CredentialStore crdStore = new CredentialStore(context);
        String clientId = crdStore.getLogin();
        // assembling stats
        return clientId + ";" + recorderTotal + ";" + recorderRecent + ";"
                + editorTotal + ";" + editorRecent + ";" + playerTotal + ";" + playerRecent;
    }

    /**
     * Reset recent counters (editor, player, recorder) to zero.
     *
     * @param prefs Shared preferences
     */
    private void resetRecentStats(SharedPreferences prefs) {
        // Each key is written in its own edit and commit, so each reset is a separate synchronous
        // write on the worker thread.
        prefs.edit()
                .putInt(context.getString(R.string.pref_stats_play_recent_key), 0)
                .commit();
        prefs.edit()
                .putInt(context.getString(R.string.pref_stats_editor_recent_key), 0)
                .commit();
        prefs.edit()
                .putInt(context.getString(R.string.pref_stats_record_recent_key), 0)
                .commit();
    }

    @Override
    protected Void doInBackground(Void... params) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpClientConfigurer.applyTimeouts(httpClient);

        // The credentials below use AuthScope(null, -1), meaning any host and any port, so they
        // are offered to whichever server challenges this client.
        ApiKeys api_keys = new ApiKeys();
        // setting credentials
        httpClient.getCredentialsProvider().setCredentials(new AuthScope(null, -1),
                new UsernamePasswordCredentials(api_keys.getLogin(), api_keys.getPassword()));

        HttpPost httpPost = new HttpPost("http://www.backend.example/data-rn/scripts_roundnav/getRnLicense.php");

        // getting Android Id (Id from Android OS)
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // adding List of parameters
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // Besides the HTTP credentials, the API key itself travels in the db_pwd form field.
        nameValuePairs.add(new BasicNameValuePair("db_pwd", api_keys.getApiKey()));
        nameValuePairs.add(new BasicNameValuePair("device_id", androidId));
        nameValuePairs.add(new BasicNameValuePair("device_model", getDeviceModel()));
        nameValuePairs.add(new BasicNameValuePair("android_version",
                getAndroidVersion()));
        nameValuePairs.add(new BasicNameValuePair("device_info", buildDeviceInfo()));
        // adding App version number (versionName for mobile RN)
        String v_mobileRN = AppVersion.getVersionName(context);
        nameValuePairs.add(new BasicNameValuePair("rn_version", v_mobileRN));
        // adding stats
        nameValuePairs.add(new BasicNameValuePair("stats", buildStats()));
        // adding current habilitation level
        nameValuePairs.add(new BasicNameValuePair("habilitation",
                HabilitationPrefs.getHabilitation(context)));

        try {
            // updating HttpPost with parameters
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // making POST request
            HttpResponse response = httpClient.execute(httpPost);

            // request status code
            StatusLine statusLine = response.getStatusLine();
            int status = statusLine.getStatusCode();
            // Recorded before the 200 check, so a non-200 status reaches the callback even though
            // the exception thrown below is only logged.
            result.setStatusCode(status);
            // check response status
            if (status == HttpStatus.SC_OK) {
                // get content from API SERVER
                InputStream inputStream = response.getEntity().getContent();
                // The body is decoded as ISO-8859-1 through an 8-character buffer, and lines are
                // concatenated without separators.
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inputStream, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                // fetching line by line
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines consisting only of the text null are dropped. A body of just null
                    // therefore becomes an empty string, which fails JSON parsing and yields
                    // status 500.
                    if (!line.equals("null")) {
                        sb.append(line);
                    }
                }
                inputStream.close();
                // On cancel the request is aborted, but parsing still runs; Android skips
                // onPostExecute, and so the callback, for a cancelled task.
                if (isCancelled())
                    httpPost.abort();
                // server response
                String svrRes = sb.toString();
                // check valid RN license
                if (svrRes.equals("REQUEST_LICENSE")) {
                    // Status stays 200 here with valid false, which separates an unlicensed device
                    // from a failed request.
                    result.setValid(false);
                } else {
                    // analysing result
                    JSONArray jsonResponse;
                    try {
                        jsonResponse = new JSONArray(svrRes);
                        // no rn license error
                        String editors = "";
                        String modules = "";
                        String habilitations = "";
                        // Entries are combined: activation values are summed, and the editeur,
                        // module and habilitation strings are concatenated with no separator. Two
                        // entries with editeur A and B give AB. An empty array yields valid true,
                        // activated false and empty strings.
                        int rnllActivation = 0;
                        for (int i = 0; i < jsonResponse.length(); i++) {
                            JSONObject rnllEntry = jsonResponse.getJSONObject(i);
                            // A missing or non-numeric key throws JSONException and sends the
                            // whole result down the 500 path, leaving valid false because
                            // setValid(true) comes after the loop.
                            rnllActivation += rnllEntry.getInt("activation");
                            editors += rnllEntry.getString("editeur");
                            modules += rnllEntry.getString("module");
                            habilitations += rnllEntry.getString("habilitation");
                        }
                        result.setValid(true);
                        // Activated when the summed activation is positive, so one entry with 1
                        // among entries with 0 is enough.
                        result.setActivated(rnllActivation > 0);
                        result.setEditors(editors);
                        result.setModules(modules);
                        result.setHabilitations(habilitations);
                    } catch (JSONException e) {
                        // Overrides the 200 already stored, so the callback can tell an unreadable
                        // body from a real answer.
                        result.setStatusCode(500);
                        Log.e("ConnectingRnLicenseServerTask", e.getMessage(), e);
                    }
                }
            } else {
                // status code not OK
                throw new IOException("Invalid response from server: " + statusLine.toString());
            }
        } catch (ConnectTimeoutException | SocketTimeoutException e) {
            // Connect and socket timeouts map to 408; other errors keep the last stored status,
            // which is 0 when no response came.
            result.setStatusCode(408);
        } catch (Exception e) {
            Log.e("ConnectingRnLicenseServerTask", e.getMessage(), e);
        }
        return null;
    }

    private String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    private String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    protected void onPostExecute(Void param) {
        // Runs on the UI thread with the single result object filled by doInBackground.
        listener.onLicenseResult(result);
    }
}
