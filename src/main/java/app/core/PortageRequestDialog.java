/*
 * Shows a modal dialog in which the user records a client's answer to a request and, on OK, writes
 * the chosen response and reason into the client's Demand before notifying the listener. Spinner
 * positions are used directly as response and reason codes. setEditMode must be called before
 * showRequestDialog, because the response list is chosen when the dialog is built. The reason
 * spinner is held in a field so that onItemSelected can show it only while the postponed response
 * is selected.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollafen.roundnavigation.R;

import model.Client;
import model.Demand;

public class PortageRequestDialog implements AdapterView.OnItemSelectedListener {

    private final Context context;

    private final PortageRequestListener listener;
    private Spinner reasonSpinner;

    private boolean editMode;

    public PortageRequestDialog(final Context context, final PortageRequestListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void showRequestDialog(final Client client) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The inflater comes from a dialog created by the builder, so the layout is inflated with
        // that dialog's context; this dialog is never shown.
        final LayoutInflater inflater = builder.create().getLayoutInflater();

        final View view = inflater.inflate(R.layout.request_portage_dialog, null);

        final Spinner responseSpinner = (Spinner) view.findViewById(R.id.spinner_response);
        // Response positions are compared with Demand constants on OK, so the order of items in
        // either array must match those constants.
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
                (editMode ? R.array.portage_request_response_editor
                        : R.array.portage_request_response), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        responseSpinner.setAdapter(adapter);
        responseSpinner.setOnItemSelectedListener(this);

        reasonSpinner = (Spinner) view.findViewById(R.id.spinner_reason);
        final ArrayAdapter<CharSequence> reasonAdapter = ArrayAdapter.createFromResource(context,
                R.array.portage_request_reason, android.R.layout.simple_spinner_item);
        reasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reasonSpinner.setAdapter(reasonAdapter);
        // INVISIBLE keeps the spinner's space in the layout, so the dialog does not resize when
        // onItemSelected toggles it.
        reasonSpinner.setVisibility(View.INVISIBLE);

        final TextView clientInfo = (TextView) view.findViewById(R.id.client_info);
        clientInfo.setText(client.getAddress().getName() + "\n" + client.getAddress().getAddress());

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                final int response = responseSpinner.getSelectedItemPosition();
                // Refused and postponed responses store accepted = 0, and any other response
                // stores 1. For example, selecting the postponed position gives accepted 0, status
                // set to that position, and the client handed to the listener.
                final int confirmed = response == Demand.STATUS_REFUSED
                        || response == Demand.RESPONSE_POSTPONED ? 0 : 1;
                client.getDemand().setAccepted(confirmed);
                client.getDemand().setStatus(response);
                // The reason position is stored whatever the response, so a hidden reason spinner
                // still contributes its current selection.
                client.getDemand().setMotif(reasonSpinner.getSelectedItemPosition());
                // Only a postponed response passes the client on; every other response passes
                // null.
                listener.onRequestConfirmed(response == Demand.RESPONSE_POSTPONED ? client : null);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                listener.onRequestCancelled();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                listener.onRequestCancelled();
            }
        });
        builder.setView(view);
        builder.setTitle(R.string.request_portage_status_title);
        // Back and outside touches do not dismiss the dialog, so the user has to choose OK or
        // Cancel.
        builder.setCancelable(false);
        builder.show();
    }

    public void setEditMode(final boolean editMode) {
        this.editMode = editMode;
    }

    public interface PortageRequestListener {

        void onRequestCancelled();

        /**
         * The client argument is non-null only when the response was the postponed one.
         */
        void onRequestConfirmed(Client clientWaitingPortage);

    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
                               final long id) {
        // The reason spinner is visible only when the response position equals RESPONSE_POSTPONED.
        reasonSpinner.setVisibility(position == Demand.RESPONSE_POSTPONED ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }

}
