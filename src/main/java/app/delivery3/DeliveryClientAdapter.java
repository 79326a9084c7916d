/*
 * Binds a mixed list of delivery items to list rows. An item with a label becomes a bold-italic
 * header row. Any other item becomes a row for one order line of a client, with product and
 * quantity, a note button, a delivered checkbox and an optional position spinner. Row views are
 * inflated once and cached in a ClientRowHolder kept as the view's tag, so each bind must reset
 * every widget's visibility and listeners. Edits go straight into the shared Client objects and
 * the caller's entries list, and note edits made in ClientDetailsDialog come back through
 * onNoteChanged to the ChangeListener.
 */
package app.delivery3;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollafen.roundnavigation.R;

import app.ui.ClientDetailsDialog;
import app.ui.PositionSpinnerAdapter;

import java.util.List;

import model.Client;
import model.OrderLine;

public class DeliveryClientAdapter extends BaseAdapter implements ClientDetailsDialog.NoteChangedListener {
    private final LayoutInflater inflater;
    private final List<DeliveryDialog.DeliveryItem> entries;
    private final Context context;
    private final boolean spinnerVisible;
    private final boolean spinnerEnabled;
    private final ChangeListener listener;
    /**
     * The spinner's selected index is stored as the client's balPosition and later read back as a
     * selection, so balPosition acts as an index into this array and must stay within its three
     * entries.
     */
    private final Integer[] positionIcons = {
            R.drawable.bal_right_pos,
            R.drawable.bal_left_pos,
            R.drawable.bal_front_pos
    };

    public interface ChangeListener {
        void onNoteChanged();
    }

    /**
     * Holds the row's child views so findViewById runs only when a row is first inflated, not on
     * every rebind.
     */
    private static class ClientRowHolder {
        TextView addressTag;
        TextView clientName;
        TextView productName;
        Button noteButton;
        CheckBox selectCheckBox;
        Spinner positionSpinner;
    }

    /**
     * spinnerVisible and spinnerEnabled apply to every order-line row alike. listener receives
     * note changes and is called without a null check.
     */
    public DeliveryClientAdapter(Context context, List<DeliveryDialog.DeliveryItem> entries, boolean spinnerVisible, boolean spinnerEnabled, ChangeListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.entries = entries;
        this.spinnerVisible = spinnerVisible;
        this.spinnerEnabled = spinnerEnabled;
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ClientRowHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.delivery_client_list_item, null);
            holder = new ClientRowHolder();
            holder.addressTag = (TextView) convertView.findViewById(R.id.address_tag);
            holder.clientName = (TextView) convertView.findViewById(R.id.client_name);
            holder.productName = (TextView) convertView.findViewById(R.id.product_name);
            holder.noteButton = (Button) convertView.findViewById(R.id.mini_bloc_note);
            holder.selectCheckBox = (CheckBox) convertView.findViewById(R.id.sel);
            holder.positionSpinner = (Spinner) convertView.findViewById(R.id.position_bal_client);
            // Each inflated row gets its own spinner adapter, which is reused for every item the
            // row later shows.
            PositionSpinnerAdapter adapter = new PositionSpinnerAdapter(inflater, context, R.layout.position_bal_spinner, positionIcons);
            holder.positionSpinner.setAdapter(adapter);
            convertView.setTag(holder);
        } else {
            holder = (ClientRowHolder) convertView.getTag();
        }

        // A non-null label marks a header item. Every order-line widget is hidden because a
        // recycled view may last have shown an order-line row.
        if (entries.get(position).getLabel() != null) {
            holder.addressTag.setVisibility(View.VISIBLE);
            holder.positionSpinner.setVisibility(View.GONE);
            holder.clientName.setVisibility(View.GONE);
            holder.productName.setVisibility(View.GONE);
            holder.noteButton.setVisibility(View.GONE);
            holder.selectCheckBox.setVisibility(View.GONE);
            holder.addressTag.setText(entries.get(position).getLabel());
            holder.addressTag.setTypeface(null, Typeface.BOLD_ITALIC);

        } else {
            // Visibilities are set explicitly here too, since the recycled view may last have been
            // a header.
            holder.addressTag.setVisibility(View.GONE);
            holder.positionSpinner.setVisibility(spinnerVisible ? View.VISIBLE : View.GONE);
            holder.clientName.setVisibility(View.VISIBLE);
            holder.productName.setVisibility(View.VISIBLE);
            holder.noteButton.setVisibility(View.VISIBLE);
            holder.selectCheckBox.setVisibility(View.VISIBLE);
            final Client client = entries.get(position).getOrder();
            holder.positionSpinner.setEnabled(spinnerEnabled);
            holder.positionSpinner.setSelection(client.getBalPosition());
            // Replaces the listener captured for whatever client this recycled row showed before,
            // so a pick now writes to this row's client.
            holder.positionSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    client.setBalPosition(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            holder.clientName.setText(client.getAddress().getName());
            // This indexes client.getOrderLines(), not this adapter's entries.
            final int lineIndex = entries.get(position).getLineIndex();
            OrderLine line = client.getOrderLines().get(lineIndex);
            holder.productName.setText(line.getProductName() + " (" + line.getQuantity() + ")");
            holder.productName.setTextColor(line.isPriority() ? context.getResources().getColor(R.color.green) : context.getResources().getColor(R.color.holo_blue_bright));
            // The note button's background follows the line's portage alert flag. Its text shows
            // the client note, or "..." when the note is empty.
            holder.noteButton.setBackgroundResource(line.getPortage().isAlert() ? R.drawable.btn_notify_sel : R.drawable.btn_normal_sel);
            holder.noteButton.setText(client.getNote().length() > 0 ? client.getNote() : "...");
            holder.noteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog edits this client at this order-line index, and its note-change
                    // callback reaches this adapter's onNoteChanged.
                    ClientDetailsDialog dialog = new ClientDetailsDialog(context);
                    dialog.setListener(DeliveryClientAdapter.this);
                    dialog.show(client, lineIndex);
                }
            });
            // The checkbox mirrors the entry's isDelivered flag, and a click toggles that flag in
            // place.
            holder.selectCheckBox.setChecked(entries.get(position).isDelivered());
            // A click listener is used rather than a checked-change listener, so the setChecked
            // call during binding never flips the stored flag.
            holder.selectCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    entries.get(position).setDelivered(!entries.get(position).isDelivered());
                }
            });
        }

        return convertView;
    }

    @Override
    public void onNoteChanged() {
        // Passes the dialog's note change on to the owner given in the constructor.
        listener.onNoteChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    /**
     * Returns the position itself as the item, not the entry; callers needing the entry must index
     * the list.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows report disabled, so the list does not treat them as clickable or selectable.
        return entries.get(position).getLabel() == null;
    }
}
