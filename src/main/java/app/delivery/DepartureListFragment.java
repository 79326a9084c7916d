/*
 * Turns a round's routes, tracks and clients into one flat list of delivery entries, one per order
 * line with a positive quantity. onActivityCreated must run first because it creates the list and
 * adapter that loadItineraries fills and refreshes. A long press opens a client details dialog for
 * the entry's client and order line index.
 */
package app.delivery;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import app.ui.ClientDetailsDialog;
import app.delivery3.DistributionListAdapter;

import model.Client;
import model.DeliveryEntry;
import model.OrderLine;
import model.Route;
import model.Round;
import model.Track;

import java.util.ArrayList;
import java.util.List;

public class DepartureListFragment extends ListFragment {

	private DistributionListAdapter adapter;

	private List<DeliveryEntry> items;

	public void loadItineraries(Round round) {
		for (Route route : round.getRoutes()) {
			for (Track track : route.getTracks()) {
				for (Client c : track.getGroup().getClients()) {
					// i counts every order line, including skipped zero-quantity ones, so the
					// stored index is the line's position in getOrderLines(); e.g. quantities 0
					// and 3 give one entry with index 1.
					int i = 0;
					for (OrderLine line : c.getOrderLines()) {
						if (line.getQuantity() > 0) {
							items.add(new DeliveryEntry(track.hasDeliveryPoint(), c, i, line.getDeliveryCount()));
						}

						i++;
					}
				}
			}
		}

		// Entries are appended without clearing, so a second call adds the same entries again.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		items = new ArrayList<DeliveryEntry>();

		setListAdapter(adapter = new DistributionListAdapter(getActivity(), items, null));

		getListView().setFastScrollEnabled(true);
		getListView().setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				new ClientDetailsDialog(getActivity()).show(items.get(position).getClient(),
						items.get(position).getLineIndex());
				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		adapter.notifyDataSetChanged();
	}
}
