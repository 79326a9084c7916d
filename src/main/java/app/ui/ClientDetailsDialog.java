/*
 * Builds and shows a dialog with one client's address, a routing text and an editable note, and
 * writes the edited note back to the client when OK is pressed. The caller registers a
 * NoteChangedListener with setListener before showing the dialog. The listener is called only when
 * OK is pressed and the text differs from the client's note. Cancel closes the dialog without
 * touching the client.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.sollafen.roundnavigation.R;

import model.Client;

public class ClientDetailsDialog {

    private Context context;

    public interface NoteChangedListener {
        void onNoteChanged();
    }

    /**
     * Null until setListener is called; the OK handler checks for null, so the dialog also works
     * without a listener.
     */
    private NoteChangedListener listener;

    public ClientDetailsDialog(Context context) {
        this.context = context;
    }

    public void showDetails(final Client client, int index, boolean hideNote) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // This dialog only supplies a layout inflater; the dialog the user sees is made later by
        // builder.show() with the inflated view.
        AlertDialog alertDialog = builder.create();

        LayoutInflater inflater = alertDialog.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.details_client_delivery_dialog, null);

        TextView id = (TextView) dialogView.findViewById(R.id.client_details_id);
        id.setText(client.getAddress().getId());

        TextView name = (TextView) dialogView.findViewById(R.id.client_details_name);
        // Joins the non-empty first two address lines with newlines and drops the trailing
        // newline, e.g. "A" and "" give "A\n" and then "A".
        String nameT = "";
        if (client.getAddress().getLine1().length() > 0)
            nameT += client.getAddress().getLine1() + "\n";
        if (client.getAddress().getLine2().length() > 0)
            nameT += client.getAddress().getLine2() + "\n";
        if (nameT.length() > 0)
            nameT = nameT.substring(0, nameT.length() -1 );
        name.setText(nameT);

        TextView address = (TextView) dialogView.findViewById(R.id.client_details_address);
        // Lines three to six are joined the same way; if all four are empty the text stays empty.
        String addressT = "";
        if (client.getAddress().getLine3().length() > 0)
            addressT += client.getAddress().getLine3() + "\n";
        if (client.getAddress().getLine4().length() > 0)
            addressT += client.getAddress().getLine4() + "\n";
        if (client.getAddress().getLine5().length() > 0)
            addressT += client.getAddress().getLine5() + "\n";
        if (client.getAddress().getLine6().length() > 0)
            addressT += client.getAddress().getLine6() + "\n";
        if (addressT.length() > 0)
            addressT = addressT.substring(0, addressT.length() -1 );
        address.setText(addressT);

        TextView routing = dialogView.findViewById(R.id.client_details_routing);
        String routingT = "";
        boolean highlighted = false;

        // -1 shows the client's own routing, otherwise the routing of the given order line
        if (index == -1) {
            routingT = client.getRouting();
            highlighted = client.isRoutingHighlighted();
        } else {
            // An index past the last order line, or a client without order lines, leaves the
            // routing empty and not highlighted.
            if (client.getOrderLines().size() > 0 && index < client.getOrderLines().size()) {
                routingT = client.getOrderLines().get(index).getPortage().getInfo();
                highlighted = client.getOrderLines().get(index).getPortage().isAlert();
            }
        }

        if (highlighted)
            routing.setTextColor(context.getResources().getColor(R.color.orange));

        routing.setText(routingT);

        EditText noteView = (EditText) dialogView.findViewById(R.id.client_details_blocnote);
        noteView.setText(client.getNote());
        // The hidden field still holds the client's note, so pressing OK finds no change and
        // neither updates the client nor calls the listener.
        if (hideNote) {
            TableRow row = dialogView.findViewById(R.id.client_details_blocnote_row);
            row.setVisibility(View.GONE);
        }


        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String note = noteView.getText().toString();
                        // Comparing first means that an unchanged note fires no callback.
                        if (!client.getNote().equals(note)) {
                            client.setNote(noteView.getText().toString());
                            if (listener != null)
                                listener.onNoteChanged();
                        }
                    }
                });

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(dialogView);
        builder.setTitle(R.string.detail_client_title);
        builder.show();
    }

    public void setListener(NoteChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the dialog with the note row visible.
     */
    public void show(Client client, int index) {
        showDetails(client, index, false);
    }
}
