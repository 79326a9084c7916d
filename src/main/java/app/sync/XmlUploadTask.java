/*
 * Serializes a list of rounds into an XML file in internal storage, uploads it as a multipart POST
 * with the stored login, and deletes the local file whatever the outcome. The constructor picks
 * the file name and server script from the configured publisher. The upload writes the HTTP status
 * into a field that onPostExecute passes to the callback together with the success flag. The
 * request body reports bytes sent through onProgress, which either turns them into a 0–100 value
 * for a horizontal progress dialog or, once the dialog's cancel button has cancelled the task,
 * aborts the request.
 */
package app.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import app.core.CredentialStore;
import app.core.RoundXmlStore;
import model.Round;
import app.net.ApiHttpClient;
import app.net.CountingRequestBody;
import app.net.HttpClientConfigurer;
import app.net.ServerConfig;
import app.util.DialogHelper;

import com.sollafen.roundnavigation.R;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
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

public class XmlUploadTask extends AsyncTask<Void, Integer, Boolean> implements CountingRequestBody.ProgressListener {

    /**
     * AsyncTask calls onPostExecute or onCancelled for a run, never both, so the caller gets
     * exactly one of these methods.
     */
    public interface XmlUploadCallback {
        void onUploadFinished(boolean success, int statusCode);
        void onUploadCancelled();
    }

    private final Context context;
    private final List<Round> rounds;
    private final XmlUploadCallback callback;
    private String remotePath;
    private final String xmlFileName;
    private final String uploadUrl;
    private HttpPost request;
    private long totalBytes;
    private ProgressDialog progressDialog;
    /**
     * Remains 0 when the upload fails before any response for a reason other than a timeout;
     * timeouts set it to 408.
     */
    private int statusCode;

    public XmlUploadTask(Context context, List<Round> rounds, String remotePath, XmlUploadCallback callback) {
        this.context = context;
        this.rounds = rounds;
        this.remotePath = remotePath;
        this.callback = callback;
        ServerConfig config = new ServerConfig(context);
        // For one specific publisher value, the file name carries the current epoch milliseconds
        // and a different script is used; every other publisher gets the fixed name
        // "tournees.xml".
        if (config.getPublisher().equals("Ouest-France")) {
            xmlFileName = "tournees_" + System.currentTimeMillis() + ".xml";
            uploadUrl = config.getDataUrl() + "scripts/handle_upload.php";
        } else {
            xmlFileName = "tournees.xml";
            uploadUrl = config.getDataUrl() + "scripts/handle_upload_rounds.php";
        }
    }

    /**
     * Builds a new client with the shared timeouts, registers the stored login for any host and
     * port, and posts the file as "uploadedfile" with "path" set to "../" plus remotePath. Only a
     * 200 response counts as success. Any other status is stored, then thrown and logged, so the
     * method returns false and the caller still receives that status.
     */
    private boolean uploadFile(File file) {
        boolean success = false;

        DefaultHttpClient httpClient = new ApiHttpClient(context);
        HttpClientConfigurer.applyTimeouts(httpClient);

        CredentialStore store = new CredentialStore(context);
        httpClient.getCredentialsProvider().setCredentials(
           new AuthScope(null, -1),
           new UsernamePasswordCredentials(store.getLogin(), store.getPassword()));

        request = new HttpPost(uploadUrl);

        try {
            MultipartEntity entity = new CountingRequestBody(this);
            entity.addPart("uploadedfile", new FileBody(file));
            entity.addPart("path", new StringBody("../" + remotePath));
            // The full body length is captured before sending and serves as the denominator in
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
            Log.e("UploadingIlotAssignmentTask", ex.getMessage(), ex);
        }

        return success;
    }

    @Override
    public void onProgress(long progress) {
        // Example: 250000 of 1000000 bytes sent gives 25. After cancellation the request is
        // aborted once and the field is cleared, so later progress calls do nothing.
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
        // The file is written, uploaded and then deleted, so it does not outlive the run whatever
        // the result.
        File file = new File(context.getFilesDir(), xmlFileName);
        RoundXmlStore store = new RoundXmlStore(file);
        store.saveRounds(rounds);
        boolean success = uploadFile(file);
        file.delete();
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
        // Called instead of onPostExecute when the task was cancelled, so the dialog is dismissed
        // here.
        DialogHelper.dismiss(progressDialog);
        callback.onUploadCancelled();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        progressDialog.setProgress(values[0]);
    }

}
