/*
 * Fetches a list of map files from a URL by POST and splits the semicolon-separated body into
 * names. doInBackground stores the HTTP status in responseCode and returns the list, an empty list
 * for a near-empty body, or null on failure or cancellation; onPostExecute hands both to the
 * listener. The dialog's cancel button cancels the task, after which onCancelled dismisses the
 * dialog and notifies the listener instead of onMapsLoaded.
 */
package app.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.sollafen.roundnavigation.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;

import app.net.ApiHttpClient;
import app.net.HttpClientConfigurer;
import app.util.DialogHelper;

public class ListMapsTask extends AsyncTask<Void, Integer, List<String>> {
    public interface ListMapsListener {
        void onMapsLoaded(List<String> files, int responseCode);

        void onListingCancelled();
    }

    private ProgressDialog dialog;
    private final Context context;
    private String url;
    private final ListMapsListener listener;

    private int responseCode;

    public ListMapsTask(Context context, String url, ListMapsListener listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected List<String> doInBackground(Void... params) {
        // The client is built from the context, then given the shared timeouts; the POST is sent
        // without a body.
        DefaultHttpClient client = new ApiHttpClient(context);
        HttpClientConfigurer.applyTimeouts(client);
        final HttpPost httpPost = new HttpPost(url);

        try {
            final HttpResponse resp = client.execute(httpPost);
            final StatusLine status = resp.getStatusLine();
            responseCode = status.getStatusCode();

            if (responseCode != HttpStatus.SC_OK) {
                throw new IOException("Invalid response from server: " + status.toString());
            }

            final InputStream inputStream = resp.getEntity().getContent();
            final BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
            final StringBuilder strBuilder = new StringBuilder();

            String inputStr;
            while ((inputStr = streamReader.readLine()) != null) {
                strBuilder.append(inputStr);
            }

            inputStream.close();

            final String body = strBuilder.toString();
            // If cancel was pressed during the read, the request is aborted and null is returned;
            // AsyncTask then calls onCancelled rather than onPostExecute.
            if (isCancelled()) {
                // Cancel the Http Post request
                httpPost.abort();
                return null;
            }

            // A body of zero or one character gives an empty list rather than null, so the
            // listener can tell "no maps" apart from a failure.
            if (body.length() <= 1) {
                return new ArrayList<>();
            }

            // One trailing space is trimmed before splitting on ';', so "a.map;b.map " gives
            // [a.map, b.map]. Arrays.asList returns a fixed-size list.
            String files = body.endsWith(" ") ? body.substring(0, body.length() - 1) : body;
            return Arrays.asList(files.split(";"));
        } catch (ConnectTimeoutException e) {
            // Timeouts map to 408. Any other exception is logged, and responseCode keeps the
            // status already read, or 0.
            responseCode = HttpStatus.SC_REQUEST_TIMEOUT;
        } catch (SocketTimeoutException e) {
            responseCode = HttpStatus.SC_REQUEST_TIMEOUT;
        } catch (Exception e) {
            Log.e("ListingMapFolderTask", e.getMessage(), e);
        } finally {
            // Runs on every path, including the returns inside try, so each task shuts its
            // connection manager down.
            client.getConnectionManager().shutdown();
        }

        return null;
    }

    @Override
    protected void onPostExecute(List<String> result) {
        //Dismiss the dialog
        DialogHelper.dismiss(dialog);

        //Notify listener
        listener.onMapsLoaded(result, responseCode);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = new ProgressDialog(context);
        dialog.setTitle(R.string.listing_maps);
        dialog.setMessage(context.getString(R.string.please_wait));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        // The negative button cancels with interruption, while setCancelable(false) still blocks
        // back presses.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListMapsTask.this.cancel(true);
            }
        });
        dialog.show();
    }

    @Override
    protected void onCancelled(List<String> result) {
        DialogHelper.dismiss(dialog);
        listener.onListingCancelled();
    }
}
