/*
 * Posts the crash log kept by CrashLog to the backend in the background and reports the outcome to
 * a callback on the UI thread. doInBackground runs sendReport. sendReport builds a form from the
 * device's ANDROID_ID and the text returned by readCrashLog, then sends it with the API
 * credentials. It deletes the log file only after an HTTP 200 on a task that was not cancelled.
 * The statusCode field is written on the worker thread and read by onPostExecute, which passes it
 * to the callback.
 */
package app.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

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
import app.util.CrashLog;

/**
 * AsyncTask that sends the last crash report to the backend.
 * Report fields: device id (ANDROID_ID) and crash_report (crash log, truncated to about 3000 characters).
 * The crash log file is deleted once the report has been accepted.
 */
public class CrashReportTask extends AsyncTask<Void, Void, Void> {

    public interface CrashReportCallback {
        /**
         * Called on UI thread after report is sent (or failed).
         *
         * @param statusCode HTTP status, 408 on timeout, or 0 if no response was received
         */
        void onResult(int statusCode);
    }

    /**
     * Stays 0 when no response arrives and the error is not a timeout. Otherwise it holds the HTTP
     * status, including non-200 codes, or 408 after a connect or socket timeout.
     */
    private int statusCode;
    private final Context context;
    private final CrashReportCallback callback;

    public CrashReportTask(Context context, CrashReportCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    private void deleteReportFile() {
        CrashLog.getCrashLogFile(context).delete();
    }

    private void sendReport() {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpClientConfigurer.applyTimeouts(httpClient);

        ApiKeys api_keys = new ApiKeys();
        // setting credentials, for the backend's host only
        httpClient.getCredentialsProvider().setCredentials(new AuthScope("www.backend.example", AuthScope.ANY_PORT),
                new UsernamePasswordCredentials(api_keys.getLogin(), api_keys.getPassword()));

        HttpPost httpPost = new HttpPost("http://www.backend.example/data-rn/scripts_roundnav/sendCrashReport.php");

        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // adding List of parameters
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("device_id", deviceId));
        nameValuePairs.add(new BasicNameValuePair("crash_report", readCrashLog()));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            StatusLine statusLine = httpClient.execute(httpPost).getStatusLine();
            // Stored before the 200 check, so a rejected report still hands the server's status to
            // the callback.
            statusCode = statusLine.getStatusCode();
            // Any other status is turned into an IOException, so the generic handler logs it and
            // the log file is kept for a later attempt.
            if (statusCode != 200) {
                throw new IOException("Invalid response from server: " + statusLine.toString());
            }

            if (isCancelled()) {
                // task cancelled, crash report file not deleted
                httpPost.abort();
            } else {
                deleteReportFile();
            }
        } catch (ConnectTimeoutException | SocketTimeoutException e) {
            statusCode = 408;
        } catch (Exception e) {
            Log.e("ConnectingRnCrashServerTask", e.getMessage(), e);
        }
    }

    public String readCrashLog() {
        BufferedReader bufferedReader = null;
        File crashLogFile = CrashLog.getCrashLogFile(context);

        StringBuffer dataBuffer = new StringBuffer();
        String s;
        try {
            bufferedReader = new BufferedReader(new FileReader(crashLogFile));

            // The length check runs after a line is read, so the text can exceed 3000 characters
            // by one line. At 2990 characters a 50-character line is still appended, giving 3041,
            // and the next line read is dropped. A missing file is logged and yields an empty
            // string.
            while ((s = bufferedReader.readLine()) != null && dataBuffer.length() < 300 * 10) {
                dataBuffer.append(s).append("\n");
            }
        } catch (IOException e) {
            Log.e("ConnectingRnCrashServerTask", e.getMessage(), e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Log.e("ConnectingRnCrashServerTask", e.getMessage(), e);
                }
            }
        }

        return dataBuffer.toString();
    }

    @Override
    protected Void doInBackground(Void... params) {
        sendReport();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Android skips onPostExecute for a cancelled task, so the callback is not called after a
        // cancel.
        callback.onResult(statusCode);
    }
}
