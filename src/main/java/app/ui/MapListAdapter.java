/*
 * Lists MapDownloader.MapUpdate entries, each with a name, an update marker and a radio button.
 * The radio is checked only on the row whose item is the very instance passed to setSelected.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.core.MapDownloader;

import com.sollafen.roundnavigation.R;

import java.util.List;

public class MapListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<MapDownloader.MapUpdate> items;
    /**
     * Compared by reference, so null leaves every radio unchecked.
     */
    private MapDownloader.MapUpdate selected;

    private static class MapItemHolder {
        TextView nameView;
        ImageView updateIcon;
        RadioButton selectRadio;
    }

    public MapListAdapter(Context context, List<MapDownloader.MapUpdate> maps) {
        this.inflater = LayoutInflater.from(context);
        this.items = maps;
    }

    /**
     * Nothing redraws here, so radios change only when rows are bound again.
     */
    public void setSelected(MapDownloader.MapUpdate selection) {
        this.selected = selection;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the MapUpdate, so callers index the list they passed in.
        return position;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MapItemHolder holder;
        // Views are inflated once and their child lookups are cached in a holder stored as the
        // tag.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.remote_map_list_item, null);
            holder = new MapItemHolder();
            holder.nameView = (TextView)convertView.findViewById(R.id.map_name);
            holder.updateIcon = (ImageView)convertView.findViewById(R.id.map_update);
            holder.selectRadio = (RadioButton)convertView.findViewById(R.id.map_sel);
            convertView.setTag(holder);
        } else {
            holder = (MapItemHolder)convertView.getTag();
        }
        holder.nameView.setText(this.items.get(position).getMapName());
        // An invisible icon keeps its space, so names stay aligned.
        holder.updateIcon.setVisibility(this.items.get(position).isUpdate() ? View.VISIBLE : View.INVISIBLE);
        // Uses == on purpose: an equal but separate object does not count as selected.
        holder.selectRadio.setChecked(this.items.get(position) == this.selected);
        return convertView;
    }
}
