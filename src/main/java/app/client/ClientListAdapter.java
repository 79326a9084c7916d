/*
 * Binds a list of selectable clients to reusable list rows, caching each row's child views in a
 * holder kept as the view's tag. Each row shows the client's name and address on two lines, a
 * checkbox mirroring the item's selected flag, and an indicator button that appears only when the
 * client's demand is active. Ticking a checkbox flips the item's flag and notifies the listener so
 * the owner can react.
 */
package app.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sollafen.roundnavigation.R;

import java.util.List;

public class ClientListAdapter  extends BaseAdapter
{

    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder
    {
        TextView nameView;
        CheckBox checkBox;
        Button arButton;
    }

    /**
     * The owner's list is stored as given, so the owner's in-place changes show here after
     * notifyDataSetChanged.
     */
    private List<ClientPickerDialog.SelectableClient> items;
    private final LayoutInflater inflater;
    private SelectionListener listener;

    public ClientListAdapter(Context context, List<ClientPickerDialog.SelectableClient> items, SelectionListener listener)
    {
        this.inflater=LayoutInflater.from(context);
        this.items=items;
        this.listener=listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView==null)
        {
            // A row is inflated only when no recycled view is offered; its holder goes into the
            // tag for later reuse.
            convertView=inflater.inflate(R.layout.position_client_list_item, null);
            holder=new ViewHolder();
            holder.nameView=(TextView) convertView.findViewById(R.id.text);
            holder.checkBox=(CheckBox) convertView.findViewById(R.id.sel);
            holder.arButton=(Button) convertView.findViewById(R.id.ar_indicator);
            convertView.setTag(holder);

        }
        else
        {
            holder=(ViewHolder) convertView.getTag();
        }
        holder.nameView.setText(items.get(position).getClient().getAddress().getName()+"\n"
            +items.get(position).getClient().getAddress().getAddress());
        holder.checkBox.setChecked(items.get(position).isSelected());
        // The listener is replaced on every bind, so a recycled checkbox toggles the item at this
        // row's current position rather than the one it showed before.
        holder.checkBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Flips the model flag; the setChecked call on each bind keeps later redraws in
                // step with it.
                items.get(position).setSelected(!items.get(position).isSelected());
                listener.onSelectionChanged();
            }

        });
        holder.arButton.setVisibility(items.get(position).getClient().getDemand().isActive()?
            View.VISIBLE
           :View.GONE);
            
        return convertView;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the position itself as the item, for example 3 for position 3, not the client
        // entry.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public interface SelectionListener
    {
        public void onSelectionChanged();
    }
}
