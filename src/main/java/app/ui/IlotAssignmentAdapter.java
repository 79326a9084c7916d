/*
 * Shows a list where each row is either a round header or a route entry, reusing recycled row
 * views through a holder stored in the view tag. A round row shows only the round name. A route
 * row also shows a drag handle and a trace icon chosen by whether the route has a track file. Each
 * bind rewrites visibility and layout rules, because a recycled view may last have shown the other
 * kind of row.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollafen.roundnavigation.R;
import com.sollafen.roundnavigation.activity.IlotAssignmentActivity;
import com.sollafen.roundnavigation.view.DragHandleView;

import java.util.List;

/**
 * Each item is either a round header row or a route row; the header wins when both are set.
 */
public class IlotAssignmentAdapter extends BaseAdapter {

	/**
	 * Kept as passed, not copied, so getCount and getView always read the list's current contents.
	 */
	private List<IlotAssignmentActivity.AssignmentRow> items;
	private final LayoutInflater inflater;
	
	public IlotAssignmentAdapter(Context context, List<IlotAssignmentActivity.AssignmentRow> items) {
		inflater = LayoutInflater.from(context);
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public IlotAssignmentActivity.AssignmentRow getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when rows are reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AssignmentViewHolder viewHolder;
		// A null convertView means no recycled row is available, so a new one is inflated and its
		// holder is built once.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.ilot_assignment_item, null);
			viewHolder = new AssignmentViewHolder();
			viewHolder.nameView = (TextView)convertView.findViewById(R.id.text_name);
			viewHolder.traceView = (ImageView)convertView.findViewById(R.id.trace);
			viewHolder.dragHandle = (DragHandleView)convertView.findViewById(R.id.drag_handle);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (AssignmentViewHolder)convertView.getTag();
		}
		if(items.get(position).getRound() != null) {
			viewHolder.nameView.setText(items.get(position).getRound().getName());
			// The handle is INVISIBLE so it still takes its space, while the trace icon is GONE.
			// The LEFT_OF rule is then set to 0, which clears the name's anchor to the handle.
			viewHolder.dragHandle.setVisibility(View.INVISIBLE);
			viewHolder.traceView.setVisibility(View.GONE);
			((RelativeLayout.LayoutParams)viewHolder.nameView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, 0);
		} else if(items.get(position).getRoute() != null) {
			viewHolder.nameView.setText(items.get(position).getRoute().getName());
			viewHolder.dragHandle.setVisibility(View.VISIBLE);
			// Both views are made visible again, and LEFT_OF is re-added below, because a recycled
			// header row may have hidden them and cleared the rule.
			viewHolder.traceView.setVisibility(View.VISIBLE);
			// A route with no track file gets the no-trace icon.
			viewHolder.traceView.setImageResource(items.get(position).getRoute().getTrackFile() == null ? R.drawable.ic_notrace : R.drawable.ic_trace);
			((RelativeLayout.LayoutParams)viewHolder.nameView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, viewHolder.dragHandle.getId());
		}
		return convertView;
	}
	
	/**
	 * Caches the child lookups so findViewById runs only when a row is inflated.
	 */
	private static class AssignmentViewHolder {
		TextView nameView;
		ImageView traceView;
		DragHandleView dragHandle;
	}
}
