/*
 * Shows each DeliveryEntry as a row with client name, address, product and a status button, and
 * lets the user switch an entry between delivered and not delivered through a popup menu. The list
 * and its DeliveryCount objects are shared with the caller. A status change rewrites the line's
 * count, may remove the partner entry of a split line, then tells the RefreshListener and rebinds
 * the list. Rows are recycled through a DistributionRowHolder kept as the view tag.
 */
package app.delivery3;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sollafen.roundnavigation.R;

import java.util.List;

import model.DeliveryCount;
import model.DeliveryEntry;
import model.OrderLine;

public class DistributionListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final Context context;
    private final RefreshListener listener;
    private final List<DeliveryEntry> entries;

    /**
     * Caches the four child views of an inflated row so that rebinding does no view lookups.
     */
    private static class DistributionRowHolder {
        TextView addressView;
        TextView clientNameView;
        TextView productNameView;
        Button deliveryButton;
    }

    /**
     * Fired after each status change, before the list is rebound.
     */
    public interface RefreshListener {
        void onEntriesChanged();
    }

    public DistributionListAdapter(Context context, List<DeliveryEntry> entries, RefreshListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.entries = entries;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DistributionRowHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.distribution_list_item, null);
            holder = new DistributionRowHolder();
            holder.addressView = (TextView) convertView.findViewById(R.id.address);
            holder.clientNameView = (TextView) convertView.findViewById(R.id.client_name);
            holder.productNameView = (TextView) convertView.findViewById(R.id.product_name);
            holder.deliveryButton = (Button) convertView.findViewById(R.id.deliveryStatus);
            convertView.setTag(holder);
        } else {
            holder = (DistributionRowHolder) convertView.getTag();
        }

        holder.clientNameView.setText(entries.get(position).getClient().getAddress().getName());
        holder.addressView.setText(entries.get(position).getClient().getAddress().getAddress());
        // The entry stores an index into the client's order lines, not a position in this list.
        final int lineIndex = entries.get(position).getLineIndex();
        final OrderLine line = entries.get(position).getClient().getOrderLines().get(lineIndex);
        holder.productNameView.setTextColor(line.isPriority() ? context.getResources().getColor(R.color.green) : context.getResources().getColor(R.color.holo_blue_bright));
        // A line without a DeliveryCount is pending. Its full ordered quantity shows and the
        // button is disabled, so no status menu can open for it.
        if (line.getDeliveryCount() == null) {
            holder.productNameView.setText(line.getProductName() + " (" + line.getQuantity() + ")");
            holder.deliveryButton.setText(context.getString(R.string.delivery_status_to_be_served));
            holder.deliveryButton.setEnabled(false);
            holder.deliveryButton.setTextColor(Color.WHITE);
        } else {
            // The quantity shown is the delivered or the not-delivered part of the count, matching
            // this entry's side of a possibly split line.
            if (entries.get(position).isDelivered()) {
                holder.productNameView.setText(line.getProductName() + " (" + line.getDeliveryCount().getDelivered() + ")");
                holder.deliveryButton.setText(context.getString(R.string.delivery_status_delivered));
                holder.deliveryButton.setEnabled(true);
                holder.deliveryButton.setTextColor(Color.GREEN);
            } else {
                holder.productNameView.setText(line.getProductName() + " (" + line.getDeliveryCount().getNotDelivered() + ")");
                holder.deliveryButton.setText(context.getString(R.string.delivery_status_not_delivered));
                holder.deliveryButton.setEnabled(true);
                holder.deliveryButton.setTextColor(Color.RED);
            }
        }
        // The listener captures this bind's position and line. notifyDataSetChanged after each
        // change rebinds the rows, so positions shifted by a removal get fresh listeners.
        holder.deliveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (line.getDeliveryCount() != null) {
                    PopupMenu status = new PopupMenu(context, view);
                    Menu menu = status.getMenu();
                    status.getMenuInflater().inflate(R.menu.popup_delivery_status_menu, menu);
                    // A delivered entry offers only the five not-delivered items, and a
                    // not-delivered entry offers only the delivered item.
                    if (entries.get(position).isDelivered()) {
                        menu.removeItem(R.id.popup_delivery_status_delivered);
                    } else {
                        menu.removeItem(R.id.popup_delivery_status_not_delivered1);
                        menu.removeItem(R.id.popup_delivery_status_not_delivered2);
                        menu.removeItem(R.id.popup_delivery_status_not_delivered3);
                        menu.removeItem(R.id.popup_delivery_status_not_delivered4);
                        menu.removeItem(R.id.popup_delivery_status_not_delivered5);
                    }
                    status.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            DeliveryCount count = line.getDeliveryCount();
                            if (entries.get(position).isDelivered()) {
                                entries.get(position).setDelivered(false);
                                // For a split line, the not-delivered entry sits directly after
                                // the delivered one, as DistributionDialog adds them, so it is
                                // removed. Example: delivered 3 and not delivered 2 at rows 7 and
                                // 8; tapping row 7 removes row 8, and the count becomes 0
                                // delivered, 5 not delivered.
                                if (count.getNotDelivered() > 0 && count.getDelivered() > 0) {
                                    entries.remove(position + 1);
                                }
                                count.setNotDelivered(count.getDelivered() + count.getNotDelivered());
                                count.setDelivered(0);
                                // The chosen menu item sets the reason code: the first
                                // not-delivered item gives 0, and so on up to 4 for the fifth.
                                if (item.getItemId() == R.id.popup_delivery_status_not_delivered1) {
                                    count.setReason(0);
                                }
                                if (item.getItemId() == R.id.popup_delivery_status_not_delivered2) {
                                    count.setReason(1);
                                }
                                if (item.getItemId() == R.id.popup_delivery_status_not_delivered3) {
                                    count.setReason(2);
                                }
                                if (item.getItemId() == R.id.popup_delivery_status_not_delivered4) {
                                    count.setReason(3);
                                }
                                if (item.getItemId() == R.id.popup_delivery_status_not_delivered5) {
                                    count.setReason(4);
                                }
                            } else {
                                entries.get(position).setDelivered(true);
                                // In the mirror case the delivered entry sits directly before this
                                // one; it is removed and this entry takes the whole quantity. The
                                // previous reason is left unchanged.
                                if (count.getNotDelivered() > 0 && count.getDelivered() > 0) {
                                    entries.remove(position - 1);
                                }
                                count.setDelivered(count.getNotDelivered() + count.getDelivered());
                                count.setNotDelivered(0);
                            }
                            // A null listener is tolerated; the list is rebound either way.
                            if (listener != null) {
                                listener.onEntriesChanged();
                            }
                            notifyDataSetChanged();
                            return true;
                        }
                    });
                    status.show();
                }
            }
        });
        return convertView;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    /**
     * Returns the position itself rather than the entry, as getItemId does.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
