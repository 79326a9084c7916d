/*
 * Shows one list row per delivery stop: the stop's own clients in one text, the clients of the
 * track after it in a second text, and a drag handle labelled with the stop's one-based number.
 * computeBreaks fills a list that runs parallel to the stops and marks each stop whose index does
 * not follow the one above it. getView reads that list to colour the stop's handle red. The stops
 * are the caller's own list, so after reordering it the caller must run computeBreaks again before
 * the list redraws, or the handle colours go stale.
 */
package app.delivery2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollafen.roundnavigation.R;
import com.sollafen.roundnavigation.view.DragHandleView;

import java.util.ArrayList;
import java.util.List;

public class DeliveryPointAdapter extends BaseAdapter {
	
	private final Context context;
	private final LayoutInflater inflater;
	/**
	 * Held by reference, not copied, so reordering the caller's list changes what the adapter
	 * shows.
	 */
	final List<DeliveryStop> stops;
	final List<Boolean> breaks;

	public DeliveryPointAdapter(Context context, List<DeliveryStop> stops) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.stops = stops;
        this.breaks = new ArrayList<Boolean>(stops.size());
        this.computeBreaks();
    }

    /**
     * compute point index breaks.
     */
    public void computeBreaks() {
        // Entry 0 is always false because the first row has nothing before it; e.g. indices
        // 0,1,3,2 give false,false,true,true. An empty list still gets that one entry.
        breaks.clear();
        breaks.add(false);
        for(int i = 1; i < stops.size(); i++) {
            DeliveryStop prev = stops.get(i-1);
            DeliveryStop current = stops.get(i);
            breaks.add(prev.getIndex() + 1 != current.getIndex());
        }
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.editor_delivery_point_item, null);
			holder = new ViewHolder();
			holder.primaryText = (TextView) convertView.findViewById(R.id.clients_p);
			holder.secondaryText = (TextView) convertView.findViewById(R.id.clients_np);
			holder.handle = (DragHandleView) convertView.findViewById(R.id.drag_handle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		String primary = "";
		String secondary = "";
		// The loop runs over the addresses array, so names and selected must be at least as long.
		// Selected clients go to the primary text and the rest to the secondary, one "name -
		// address" line each.
		for(int i = 0; i < stops.get(position).getAddresses().length; i++) {
			if(stops.get(position).getSelected()[i]) {
				if(primary.length() > 0) primary += "\n";
				primary += stops.get(position).getNames()[i];
				primary += " - ";
				primary += stops.get(position).getAddresses()[i];
			}
			else {
				if(secondary.length() > 0) secondary += "\n";
				secondary += stops.get(position).getNames()[i];
				secondary += " - ";
				secondary += stops.get(position).getAddresses()[i];
			}
		}
		
		// An empty text is hidden rather than cleared, so a recycled row never shows another
		// stop's text.
		holder.primaryText.setVisibility(primary.length() > 0? View.VISIBLE: View.GONE);
		if(primary.length() > 0) holder.primaryText.setText(primary);
		holder.secondaryText.setVisibility(secondary.length() > 0? View.VISIBLE: View.GONE);
		if(secondary.length() > 0) holder.secondaryText.setText(secondary);
		
		holder.handle.setIndex(context.getString(R.string.delivery_point_index) + String.valueOf(stops.get(position).getIndex() + 1));
		// breaks must hold an entry for every position, or this lookup throws.
		holder.handle.setColorIndex(breaks.get(position)? Color.RED: Color.WHITE);
		return convertView;
	}

	@Override
	public DeliveryStop getItem(int position) {
		return stops.get(position);
	}

	@Override
	public int getCount() {
		return stops.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	} 

	private static class ViewHolder {
		TextView primaryText;
        TextView secondaryText;
        DragHandleView  handle;
    }
}
