/*
 * Downloads each named file from baseUrl into targetDir in the background, showing a horizontal
 * progress dialog whose Cancel button cancels the task. doInBackground calls downloadFile for each
 * name in list order. Once one download fails, it skips the rest but still advances the shared
 * progress value. downloadFile writes the HTTP status into the status field, which the UI-thread
 * callbacks read. Only one of the two listeners is set, depending on which constructor built the
 * task; onPostExecute reports the result and onCancelled reports the cancellation.
 */
package app.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.sollafen.roundnavigation.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;

import app.net.ApiHttpClient;
import app.net.HttpClientConfigurer;
import app.util.DialogHelper;

/**
 * AsyncTask that downloads one or more files from the backend into a target directory.
 * Shows a progress dialog and posts result to FileListListener or SingleFileListener on the UI thread.
 */
public class DownloadTask extends AsyncTask<Void, Integer, Boolean> {

    public interface FileListListener {
        void onDownloadCancelled();

        void onFilesDownloaded(boolean success, int statusCode, List<String> fileNames);
    }

    public interface SingleFileListener {
        void onDownloadCancelled();

        void onFileDownloaded(boolean success, int statusCode, String fileName);
    }

    private final Context context;
    private ProgressDialog pDialog;
    /**
     * Percent of the whole batch already finished, in steps of 100 divided by the file count;
     * written only on the worker thread.
     */
    private float progress;
    private final List<String> fileNames;
    private String baseUrl;
    private String username;
    private String password;
    private File targetDir;
    /**
     * Status of the last attempted request: its HTTP code, 408 after a timeout, or unchanged (0 at
     * first) when no response arrived.
     */
    private int status;
    private SingleFileListener singleListener;
    private FileListListener listListener;

    public DownloadTask(Context context, String baseUrl, String fileName, String username, String password,
                        File dir, SingleFileListener listener) {
        this.context = context;
        singleListener = listener;
        this.baseUrl = baseUrl;
        fileNames = new ArrayList<>();
        // The single name is wrapped in a list so doInBackground handles both modes alike; the
        // single listener reads it back with get(0).
        fileNames.add(fileName);
        this.username = username;
        this.password = password;
        targetDir = dir;
    }

    public DownloadTask(Context context, String baseUrl, List<String> fileNames,
                        String username, String password, File dir, FileListListener listener) {
        this.context = context;
        listListener = listener;
        this.baseUrl = baseUrl;
        this.fileNames = fileNames;
        this.username = username;
        this.password = password;
        targetDir = dir;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = new ProgressDialog(context);
        pDialog.setMessage(context.getString(R.string.downloading_data));
        pDialog.setIndeterminate(false);
        pDialog.setMax(100);
        pDialog.setCancelable(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passing true interrupts the worker thread, and the read loop also checks
                        // isCancelled and stops.
                        cancel(true);
                    }
                });
        pDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean result = true;
        progress = 0;
        for (String fileName : fileNames) {
            if (result) {
                result = downloadFile(fileName);
            }
            // Adds each file's share even for skipped files, so with 4 files progress reaches 25,
            // 50, 75 and 100.
            progress += 100f / fileNames.size();
        }
        return result;
    }

    private boolean downloadFile(String fileName) {
        DefaultHttpClient httpClient = new ApiHttpClient(context);
        HttpClientConfigurer.applyTimeouts(httpClient);
        // setting credentials, for the host of baseUrl only
        httpClient.getCredentialsProvider().setCredentials(new AuthScope(URI.create(baseUrl).getHost(), -1),
                new UsernamePasswordCredentials(username, password));
        // The file name is appended to baseUrl as is, so baseUrl must already end with the path
        // separator.
        HttpGet httpGet = new HttpGet(baseUrl + fileName);
        httpGet.setHeader("Accept", "application/xml,application/zip");
        // Sends the platform's default HTTP agent string, taken from the http.agent system
        // property.
        httpGet.setHeader("User-Agent", System.getProperty("http.agent"));
        boolean downloadSuccess = false;
        try {
            HttpResponse response = httpClient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            status = statusLine.getStatusCode();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                long contentLength = entity.getContentLength();
                InputStream in = entity.getContent();
                // creating new output file...
                File outputFile = new File(targetDir, fileName);
                FileOutputStream fos = new FileOutputStream(outputFile);
                byte[] buffer = new byte[1024];
                int bufferLength;
                long total = 0;
                while ((bufferLength = in.read(buffer)) != -1 && !isCancelled()) {
                    total += bufferLength;
                    if (contentLength > 0) {
                        // Combines finished files with this file's fraction using integer
                        // arithmetic. With 4 files, progress 25, contentLength 2000 and 1000 bytes
                        // read, 100000/4/2000 gives 12, so 37 is published. An unknown length (-1)
                        // publishes nothing.
                        publishProgress((int) progress + (int) (total * 100 / fileNames.size() / contentLength));
                    }
                    // writing to output stream
                    fos.write(buffer, 0, bufferLength);
                }
                // Aborting releases the connection instead of reading the rest of the response.
                if (isCancelled())
                    httpGet.abort();
                fos.flush();
                fos.close();
                // partially downloaded file is removed on cancel
                if (isCancelled())
                    outputFile.delete();
                in.close();
                // Set even after a cancel; the value is unused then because Android calls
                // onCancelled instead of onPostExecute.
                downloadSuccess = true;
            } else {
                // A non-200 response leaves status holding the server's code; the thrown exception
                // is logged below and the file counts as failed.
                throw new IOException("Invalid response from server: " + statusLine.toString());
            }
        } catch (ConnectTimeoutException e) {
            status = HttpStatus.SC_REQUEST_TIMEOUT;
        } catch (SocketTimeoutException e) {
            status = HttpStatus.SC_REQUEST_TIMEOUT;
        } catch (Exception e) {
            Log.e("DownloadingTask", e.getMessage(), e);
        }
        return downloadSuccess;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Set the progress amount
        pDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        DialogHelper.dismiss(pDialog);
        // Only one listener is non-null, since each constructor sets just one of them.
        if (listListener != null) {
            listListener.onFilesDownloaded(result, status, fileNames);
        }
        if (singleListener != null) {
            singleListener.onFileDownloaded(result, status, fileNames.get(0));
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        // Called instead of onPostExecute after cancel(true), so the dialog must be closed here as
        // well.
        DialogHelper.dismiss(pDialog);
        if (listListener != null) {
            listListener.onDownloadCancelled();
        }
        if (singleListener != null) {
            singleListener.onDownloadCancelled();
        }
    }
}
