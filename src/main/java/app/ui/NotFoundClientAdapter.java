/*
 * Builds one selectable row for each outside client of each track that has a delivery point, and
 * starts with all rows checked. Each row carries a 1-based ilot number for its route and a
 * delivery index counting only delivery-point tracks. checkedCount and allChecked are updated on
 * every checkbox click and on toggleAll, and the listener is then told the new values. Callers
 * read the final choices through getRows.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sollafen.roundnavigation.R;
import model.Client;
import model.Round;
import model.Route;
import model.Track;

import java.util.ArrayList;
import java.util.List;

public class NotFoundClientAdapter extends BaseAdapter {

	private final List<ClientRow> rows;
	private int checkedCount;
	private final LayoutInflater inflater;
	private final SelectionListener listener;
	private boolean allChecked;
	
	public NotFoundClientAdapter(Context context, Round plan, SelectionListener listener) {
		this.listener = listener;
		inflater = LayoutInflater.from(context);
		rows = new ArrayList<ClientRow>();
		checkedCount = 0;
		int ilotIndex = 0;
		for(Route route : plan.getRoutes()) {
			// Incremented before use, so the first route is numbered 1.
			ilotIndex++;
			// Counts only tracks with a delivery point. Tracks [point, none, point] give indexes 1
			// and 2.
			int trackIndex = 0;
			for(Track track : route.getTracks()) {
				if(track.hasDeliveryPoint()) {
					trackIndex++;
					for(Client client : track.getGroup().getOutsideClients()) {
						rows.add(new ClientRow(ilotIndex, trackIndex, client.getAddress().getId(), client.getAddress().getAddressId(), true));
						//by default all selected
						checkedCount++;
					}
				}
			}
		}
		// Also true when there are no rows, so the first toggleAll clears everything with a count
		// of 0.
		allChecked = true;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int index) {
		// Returns the index, not the row.
		return index;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		NotFoundViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.not_found_client_list_item, null);
			viewHolder = new NotFoundViewHolder();
			viewHolder.ilotName = (TextView)convertView.findViewById(R.id.ilot_name);
			viewHolder.deliveryIndexView = (TextView)convertView.findViewById(R.id.delivery_index);
			viewHolder.clientIdView = (TextView)convertView.findViewById(R.id.client_id);
			viewHolder.addressIdView = (TextView)convertView.findViewById(R.id.address_id);
			viewHolder.selectBox = (CheckBox)convertView.findViewById(R.id.sel);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (NotFoundViewHolder)convertView.getTag();
		}

		viewHolder.ilotName.setText(String.valueOf(rows.get(position).getIlotNumber()));
		viewHolder.deliveryIndexView.setText(String.valueOf(rows.get(position).getDeliveryIndex()));
		viewHolder.clientIdView.setText(rows.get(position).getClientId());
		viewHolder.addressIdView.setText(String.valueOf(rows.get(position).getAddressId()));
		viewHolder.selectBox.setChecked(rows.get(position).isChecked());
		// The listener is set on every bind because a recycled checkbox would otherwise act on its
		// old position.
		viewHolder.selectBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the state before flipping it: a checked row brings the count down by one.
				checkedCount += rows.get(position).isChecked() ? -1 : 1;
				rows.get(position).setChecked(!rows.get(position).isChecked());
				allChecked = checkedCount == getCount();
				listener.onSelectionChanged(checkedCount, allChecked);
			}
		});

		return convertView;
	}
	
	public void toggleAll() {
		// Flips the flag rather than reading the rows. With 2 of 3 checked, allChecked is false,
		// so all 3 become checked and the count is 3.
		allChecked = !allChecked;
		checkedCount = 0;
		for(ClientRow row : rows) {
			row.setChecked(allChecked);
			if(allChecked) {
				checkedCount++;
			}
		}
		// Rebinds the visible rows so their checkboxes show the new state.
		notifyDataSetChanged();
		listener.onSelectionChanged(checkedCount, allChecked);
	}
	
	private static class NotFoundViewHolder {
		TextView ilotName;
		TextView deliveryIndexView;
		TextView clientIdView;
		TextView addressIdView;
		CheckBox selectBox;
	}
	
	/**
	 * Returns the live list, so the checked flags seen here are the current ones.
	 */
	public List<ClientRow> getRows() {
		return rows;
	}

	public class ClientRow {
		
		private int ilotNumber;
		private int deliveryIndex;
		private String clientId;
		private int addressId;

		private boolean checked;

		public ClientRow(int ilotNumber, int deliveryIndex, String clientId, int addressId, boolean checked) {
			this.ilotNumber = ilotNumber;
			this.deliveryIndex = deliveryIndex;
			this.clientId = clientId;
			this.addressId = addressId;
			this.checked = checked;
		}

		public int getAddressId() {
			return addressId;
		}

		public String getClientId() {
			return clientId;
		}

		public int getDeliveryIndex() {
			return deliveryIndex;
		}

		public int getIlotNumber() {
			return ilotNumber;
		}
		
		public boolean isChecked() {
			return checked;
		}
		
		public void setChecked(boolean checked) {
			this.checked = checked;
		}
		
	}
	
	/**
	 * Called after each change with the current checked count and whether every row is checked.
	 */
	public interface SelectionListener {
		
		void onSelectionChanged(int checkedCount, boolean allChecked);
		
	}
	
}
