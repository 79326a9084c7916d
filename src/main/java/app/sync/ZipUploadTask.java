/*
 * Packs a round's files into a timestamped zip in internal storage, uploads it as a multipart POST
 * with the stored login, and then cleans up. doInBackground runs zipRoundFiles, which sets
 * zipName, then uploadZip and deleteUploadFiles, which both read it, so the order matters because
 * zipName is null until zipping runs. On success the round's source files are deleted as well, and
 * the zip itself is deleted in every case. Progress, cancellation and the status passed to the
 * callback work through onProgress, the dialog's cancel button and the statusCode field.
 */
package app.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import app.core.CredentialStore;
import app.core.ZipManager;
import model.Round;
import model.Route;
import app.net.ApiHttpClient;
import app.net.CountingRequestBody;
import app.net.HttpClientConfigurer;
import app.net.ServerConfig;
import app.util.DialogHelper;

import com.sollafen.roundnavigation.R;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import mime.FileBody;
import mime.StringBody;

import app.multipart.MultipartEntity;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;

public class ZipUploadTask extends AsyncTask<Void, Integer, Boolean> implements CountingRequestBody.ProgressListener {

    /**
     * AsyncTask calls onPostExecute or onCancelled for a run, never both, so exactly one of these
     * methods is called.
     */
    public interface ZipUploadCallback {
        void onUploadFinished(boolean success, int statusCode);
        void onUploadCancelled();
    }

    private final Context context;
    private final Round round;
    private final ZipUploadCallback callback;
    private String remotePath;
    /**
     * Null until zipRoundFiles runs; the upload and the cleanup both depend on it.
     */
    private String zipName;
    private HttpPost request;
    private long totalBytes;
    private ProgressDialog progressDialog;
    /**
     * Set from the response status, or to 408 on a timeout; otherwise it stays 0.
     */
    private int statusCode;

    public ZipUploadTask(Context context, Round round, String remotePath, ZipUploadCallback callback) {
        this.context = context;
        this.round = round;
        this.remotePath = remotePath;
        this.callback = callback;
    }

    /**
     * On success, deletes the round's listed files, its XML file and each route's portage and cre
     * files; track files go into the zip but are not deleted here. The zip is deleted even after a
     * failed upload, so a retry builds a new one.
     */
    private void deleteUploadFiles(boolean success) {
        if (success) {
            if (round.getFileNames().size() > 0) {
                for (String fileName : round.getFileNames()) {
                    File file = new File(context.getFilesDir(), fileName);
                    file.delete();
                }
            }
            if (round.getXmlFileName() != null) {
                File file = new File(context.getFilesDir(), round.getXmlFileName());
                file.delete();
            }
            for (Route route : round.getRoutes()) {
                if (route.getPortageFile() != null) {
                    File file = new File(context.getFilesDir(), route.getPortageFile());
                    file.delete();
                }
                if (route.getCreFile() != null) {
                    File file = new File(context.getFilesDir(), route.getCreFile());
                    file.delete();
                }
            }
        }
        File file = new File(context.getFilesDir(), zipName);
        file.delete();
    }

    /**
     * Collects each route's cre, portage and track file names in that order, then appends the
     * round's own file names. The zip name is "<roundName>_<millis>.zip"; for example, round "A"
     * at 1700000000000 gives "A_1700000000000.zip".
     */
    private void zipRoundFiles() {
        List<String> fileNames = new ArrayList<String>();
        for (Route route : round.getRoutes()) {
            if (route.getCreFile() != null) {
                fileNames.add(route.getCreFile());
            }
            if (route.getPortageFile() != null) {
                fileNames.add(route.getPortageFile());
            }
            if (route.getTrackFile() != null) {
                fileNames.add(route.getTrackFile());
            }
        }
        if (round.getFileNames().size() > 0) {
            fileNames.addAll(round.getFileNames());
        }
        ZipManager zipManager = new ZipManager(context);
        zipName = (round.getName() + "_" + System.currentTimeMillis()) + ".zip";
        zipManager.zipFiles(fileNames.toArray(new String[fileNames.size()]), zipName);
    }

    /**
     * Builds a new client with the shared timeouts and the stored login for any host and port, and
     * posts the zip to the configured upload URL. The request asks for a zip response and sends
     * the device's default user agent. Only a 200 response counts as success; any other status is
     * stored, then thrown and logged, so the method returns false.
     */
    private boolean uploadZip() {
        boolean success = false;

        DefaultHttpClient httpClient = new ApiHttpClient(context);
        HttpClientConfigurer.applyTimeouts(httpClient);

        CredentialStore store = new CredentialStore(context);
        httpClient.getCredentialsProvider().setCredentials(
           new AuthScope(null, -1),
           new UsernamePasswordCredentials(store.getLogin(), store.getPassword()));

        ServerConfig config = new ServerConfig(context);
        request = new HttpPost(config.getUploadUrl());
        request.setHeader("Accept", "application/zip");
        request.setHeader("User-Agent", System.getProperty("http.agent"));

        try {
            MultipartEntity entity = new CountingRequestBody(this);
            entity.addPart("uploadedfile", new FileBody(new File(context.getFilesDir(), zipName)));

            // For one specific publisher value the zip name is sent as "fileName"; every other
            // publisher gets "path" set to "../" plus remotePath.
            if (config.getPublisher().equals("Euro-Information")) {
                entity.addPart("fileName", new StringBody(zipName));
            } else {
                entity.addPart("path", new StringBody("../" + remotePath));
            }
            // The total body length is captured before sending and serves as the denominator in
            // onProgress.
            totalBytes = entity.getContentLength();
            request.setEntity(entity);

            HttpResponse response = httpClient.execute(request);
            StatusLine statusLine = response.getStatusLine();
            statusCode = statusLine.getStatusCode();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                success = true;
            } else {
                throw new IOException("Invalid response from server: " + statusLine.toString());
            }
        } catch (ConnectTimeoutException ex) {
            statusCode = HttpStatus.SC_REQUEST_TIMEOUT;
        } catch (SocketTimeoutException ex) {
            statusCode = HttpStatus.SC_REQUEST_TIMEOUT;
        } catch (Exception ex) {
            Log.e("UploadingTask", ex.getMessage(), ex);
        }

        return success;
    }

    @Override
    public void onProgress(long progress) {
        // Example: 500 of 2000 bytes sent gives 25. After cancellation the request is aborted once
        // and the field is cleared.
        if (!isCancelled()) {
            publishProgress((int) (((float) progress / totalBytes) * 100));
        } else {
            if (request != null) {
                request.abort();
                request = null;
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        zipRoundFiles();
        boolean success = uploadZip();
        deleteUploadFiles(success);
        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        DialogHelper.dismiss(progressDialog);
        callback.onUploadFinished(result, statusCode);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.uploading_data));
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        // cancel(true) marks the task as cancelled; the next progress report then
                        // aborts the running request.
                        cancel(true);
                    }
                });
        progressDialog.show();
    }

    @Override
    protected void onCancelled(Boolean result) {
        // Called instead of onPostExecute when the task was cancelled.
        DialogHelper.dismiss(progressDialog);
        callback.onUploadCancelled();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        progressDialog.setProgress(values[0]);
    }
}
