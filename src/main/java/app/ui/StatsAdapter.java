/*
 * Shows one row per client reference, with its route index and track index as text, reusing
 * recycled row views through a holder stored in the view tag.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sollafen.roundnavigation.R;
import model.ClientRef;

import java.util.List;

public class StatsAdapter extends BaseAdapter {

	/**
	 * Held as passed, so rows follow later changes to the list once the view is refreshed.
	 */
	private final List<ClientRef> stats;
	private final LayoutInflater inflater;
	
	public StatsAdapter(Context context, List<ClientRef> stats) {
		inflater = LayoutInflater.from(context);
		this.stats = stats;
	}
	
	@Override
	public int getCount() {
		return stats.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the ClientRef.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StatsViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.stats_list_item, null);
			viewHolder = new StatsViewHolder();
			viewHolder.ilotNbView = (TextView)convertView.findViewById(R.id.ilot_nb);
			viewHolder.itemNbView = (TextView)convertView.findViewById(R.id.item_nb);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (StatsViewHolder)convertView.getTag();
		}
		// String.valueOf is needed because setText with an int would look it up as a string
		// resource id.
		viewHolder.ilotNbView.setText(String.valueOf((stats.get(position).getRouteIndex())));
		viewHolder.itemNbView.setText(String.valueOf((stats.get(position).getTrackIndex())));
		return convertView;
	}
	
	private static class StatsViewHolder {
		TextView ilotNbView;
		TextView itemNbView;
	}

}
