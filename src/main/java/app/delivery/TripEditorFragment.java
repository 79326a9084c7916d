/*
 * Lets the user reorder a route's tracks and clients by drag and drop. loadTrip turns the tracks
 * into header, group and client rows. Each drop moves a row and renumber recomputes row indices.
 * rebuildSegments, run on pause, turns the row order back into tracks in the route's track list.
 * onCreateView must run before loadTrip because it creates the row list and adapter. In editing
 * mode a selected index is tracked, shifted by an offset, and handed to the host EditorActivity
 * when the view is destroyed.
 */
package app.delivery;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.sollafen.roundnavigation.R;
import com.sollafen.roundnavigation.activity.EditorActivity;

import app.ui.ClientDetailsDialog;
import app.util.PathUtil;
import editor.list.EditorListAdapter;
import editor.list.EditorRow;

import model.Client;
import model.ClientGroup;
import model.Route;
import model.Track;

import java.util.ArrayList;
import java.util.List;

public class TripEditorFragment extends ListFragment implements ClientDetailsDialog.NoteChangedListener,
		EditorListAdapter.ClientRemovalListener {

	private EditorListAdapter adapter;
	private List<EditorRow> items;
	/**
	 * List from route.getTracks(); rebuildSegments clears and refills it.
	 */
	private List<Track> segments;
	/**
	 * The route's completed-client list; clients removed in the editor are appended to it.
	 */
	private List<Client> stops;

	/**
	 * Set by drops, client removals and note edits; read through isDirty.
	 */
	private boolean dirty;
	private boolean editing;
	private boolean hasRoute;
	private boolean pendingExpanded;

	/**
	 * A track without a delivery point; loadTrip gives it no rows and rebuildSegments appends it
	 * after all others.
	 */
	private Track pendingSegment;

	/**
	 * Subtracted from the incoming position in loadTrip and added back in onDestroyView.
	 */
	private int offset;
	/**
	 * -1 means no selection; otherwise it is matched against each row's getIndex().
	 */
	private int selectedPosition = -1;

	/**
	 * Rows numbered -1 (headers and unassigned clients) cannot be selected, so the nearest
	 * selectable row is taken, searching forward first, then backward; if none exists
	 * selectedPosition is left unchanged.
	 */
	private void updateSelection(int position) {
		if (items.get(position).getNumber() != -1) {
			selectedPosition = items.get(position).getIndex();
		} else {
			boolean found = false;

			int i = position;
			while (i < items.size()) {
				if (items.get(i).getNumber() != -1 && !found) {
					selectedPosition = items.get(i).getIndex();
					found = true;
				}

				i++;
			}

			if (!found) {
				int j = position;
				while (j >= 0) {
					if (items.get(j).getNumber() != -1 && !found) {
						selectedPosition = items.get(j).getIndex();
						found = true;
						j--;
					} else {
						j--;
					}
				}
			}
		}
	}

	private void refreshCheckedState() {
		for (EditorRow row : items) {
			row.setSelected(selectedPosition == row.getIndex());
		}
	}

	// The sequence counter of client rows runs across the whole list; a group row
	// directly after a header row shares the header's index.
	private void renumber() {
		// Starts at -1 so the first header brings it to 0; e.g. header, group, client, client,
		// header, group gives indices 0,0,0,0,1,1 and client sequences 0 and 1.
		int sequence = -1;
		int container = 0;
		boolean afterHeader = false;

		for (EditorRow row : items) {
			if (row.getClient() != null) {
				row.setIndex(sequence);
				row.setSequence(container++);
				afterHeader = false;
				continue;
			}

			// A row with no client and number -1 is a header.
			if (row.getNumber() == -1) {
				sequence++;
				afterHeader = true;
			} else {
				if (!afterHeader) {
					sequence++;
				}

				row.setIndex(sequence);
			}
		}
	}

	private void moveItem(int src, int dst) {
		EditorRow move = adapter.getItem(src);

		// Row 0 is the leading header, so a drop onto 0 inserts at 1 and makes the row unassigned;
		// elsewhere the row copies the number of the row at dst - 1, so landing under a header or
		// unassigned client also makes it unassigned.
		if (dst == 0) {
			adapter.removeItem(move);
			adapter.insertItem(move, dst + 1);
			
			move.setNumber(-1);
		} else {
			adapter.removeItem(move);
			adapter.insertItem(move, dst);

			EditorRow comparison;
			if ((comparison = items.get(dst - 1)).getNumber() == -1) {
				move.setNumber(-1);
			} else {
				move.setNumber(comparison.getNumber());
			}
		}
	}

	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		public void drop(int src, int dst) {
			if (src != dst) {
				moveItem(src, dst);

				renumber();

				// Selection follows the drop target, falling back to the nearest selectable row.
				if (editing) {
					updateSelection(dst);
					refreshCheckedState();
				}

				dirty = true;
			}

			// Runs even when src equals dst, redrawing without changes.
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onClientRemoved(Client client) {
		if (client != null && stops != null) {
			stops.add(client);
		}
		
		// Remaining rows are renumbered after each removal.
		renumber();

		dirty = true;
	}

	public void search(String what) {
		int pos = 0;

		// Three passes, each ending at the first hit: exact address name, then normalized address
		// substring, then normalized id substring. pos stops growing at the first match, so it
		// ends as that row's index; e.g. header, group, matching client gives 2.
		boolean found = false;
		for (EditorRow row : items) {
			Client client = row.getClient();
			if ((client != null ? client.getAddress().getName() : null) != null
					&& (client != null ? client.getAddress().getName() : null).equals(what)) {
				found = true;
			} else if (!found) {
				pos++;
			}
		}

		if (!found) {
			pos = 0;

			// Only the second and third passes normalize; the name pass compares what unchanged.
			final String query = PathUtil.normalize(what);

			for (EditorRow row : items) {
				Client client = row.getClient();
				String element = client != null ? PathUtil.normalize(client.getAddress().getAddress()) : null;
				if (element != null && element.indexOf(query) != -1) {
					found = true;
				} else if (!found) {
					pos++;
				}
			}

			if (!found) {
				pos = 0;

				for (EditorRow row : items) {
					Client client = row.getClient();
					String element = client != null ? PathUtil.normalize(client.getAddress().getId()) : null;
					if (element != null && element.indexOf(query) != -1) {
						found = true;
					} else if (!found) {
						pos++;
					}
				}
			}
		}

		if (found) {
			getListView().setSelection(pos);
			updateSelection(pos);
			refreshCheckedState();

			if (items.get(pos).getClient() != null) {
				Toast.makeText(getActivity(), items.get(pos).getClient().getAddress().getAddress(), Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(getActivity(), R.string.search_not_found, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The inflated layout must hold a DragSortListView, since the list view is cast to it.
		DragSortListView listView = (DragSortListView) getListView();
		listView.setDropListener(dropListener);
		listView.setDragScrollProfile(scrollProfile);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Header and group rows have no client, so a long press on them opens nothing but
				// is still consumed.
				if (items.get(position).getClient() != null) {
					openStopEditor(items.get(position).getClient());
				}

				return true;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only group and assigned client rows can be selected by tap, and only in editing
				// mode.
				if (editing && items.get(position).getNumber() != -1) {
					selectedPosition = items.get(position).getIndex();
					refreshCheckedState();

					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The adapter gets this fragment as its removal listener, so removals reach
		// onClientRemoved.
		items = new ArrayList<EditorRow>();

		setListAdapter(adapter = new EditorListAdapter(getActivity(), items, this));

		return inflater.inflate(R.layout.sortable_listview, container, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The selection is returned as an absolute position by adding offset back.
		if (editing && selectedPosition != -1) {
			((EditorActivity) getActivity()).setSelectedPosition(offset + selectedPosition);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// segments stays null until loadTrip runs; after that every pause writes the row order
		// back.
		if (segments != null) {
			rebuildSegments();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		adapter.notifyDataSetChanged();
	}

	public void loadTrip(Route route, int offset, int position, boolean lengthFix) {
		boolean changeSelected = false;
		// A position of -1 means view-only mode with no selection.
		editing = position != -1;
		segments = route.getTracks();
		stops = route.getCompletedClients();
		hasRoute = route.getTrackFile() != null;
		pendingSegment = null;
		pendingExpanded = false;
		items.clear();

		if (editing) {
			this.offset = offset;

			// Selection is kept only when position lies in [offset, offset + track count) and the
			// route has a track file; e.g. offset 3, position 5 and four tracks select track 2.
			if (position - offset < 0 || position >= segments.size() + this.offset || route.getTrackFile() == null) {
				selectedPosition = -1;
			} else if (selectedPosition != (position - this.offset)) {
				changeSelected = true;
				selectedPosition = position - this.offset;
			}
		} else {
			selectedPosition = -1;
		}

		// group counts the non-header tracks, i counts all tracks
		int group = 0, distance = 0, j = 0, i = 0;
		boolean inContainer = false;

		for (Track s : segments) {
			ClientGroup clientGroup = s.getGroup();
			// Records the first row of the selected track; the list later scrolls to the row above
			// it.
			if (selectedPosition == i) {
				distance = items.size();
			}

			// A pending track yields a header and unassigned client rows numbered -1; inContainer
			// then suppresses the next track's own header and forces its split flag false.
			if (s.isPending()) {
				items.add(new EditorRow(-1));

				for (Client c : clientGroup.getClients()) {
					items.add(new EditorRow(-1, j, c, i));

					j++;
				}

				inContainer = true;
			} else {
				if (!inContainer) {
					items.add(new EditorRow(-1));
				}

				if (s.hasDeliveryPoint()) {
					items.add(new EditorRow(group, clientGroup.getNote(), s.getLocations(), inContainer ? false : s.isSplit(), i, clientGroup
							.getOutsideClients(), s.isImmutable()));

					for (Client c : clientGroup.getClients()) {
						items.add(new EditorRow(group, j, c, i));

						j++;
					}
					
					// Only a delivery-point track in last place closes the list with a trailing
					// header.
					if (s == segments.get(segments.size() - 1)) {
						items.add(new EditorRow(-1));
					}
				} else {
					// Tracks without a delivery point get no rows; only the last such track is
					// kept, and group still advances.
					pendingExpanded = inContainer ? false : s.isSplit();
					pendingSegment = s;
				}

				group++;
				inContainer = false;
			}

			i++;
		}

		if (editing) {
			refreshCheckedState();
		}

		if (selectedPosition != -1 && changeSelected) {
			getListView().setSelection(distance > 0 ? distance - 1 : 0);
		}

		adapter.setSelectionMode(lengthFix);
		adapter.notifyDataSetChanged();
	}

	protected void openStopEditor(Client c) {
		ClientDetailsDialog dialog = new ClientDetailsDialog(getActivity());
		dialog.setListener(this);
		dialog.showDetails(c, -1, !hasRoute);
	}

	public void rebuildSegments() {
		// Each run of unassigned client rows becomes one pending track with an empty note; each
		// group row starts a type 1 delivery-point track that collects the assigned client rows
		// after it. Header rows are skipped and do not end an unassigned run.
		segments.clear();

		List<Client> clients = null;

		boolean unassigned = false;
		for (EditorRow row : items) {
			if (row.getNumber() == -1 && row.getClient() != null) {
				if (!unassigned) {
					clients = new ArrayList<Client>();

					ClientGroup group = new ClientGroup(clients, "");
					Track segment = new Track(group, new ArrayList<>());
					segment.markPending();

					segments.add(segment);
					unassigned = true;
				}

				clients.add(row.getClient());
			} else if (row.getNumber() != -1 && row.getClient() == null) {
				clients = new ArrayList<Client>();

				ClientGroup group = new ClientGroup(clients, row.getNote());
				group.setOutsideClients(row.getClients());

				Track segment = new Track(group, row.getLocations());
				segment.setType(1);
				segment.setDeliveryPoint(true);
				segment.setImmutable(row.isImmutable());

				// A group right after an unassigned run, or an automatic group, is marked as a
				// gap.
				if (unassigned) {
					segment.markGap();
					unassigned = false;
				} else if (row.isAutomatic()) {
					segment.markGap();
				}
				segments.add(segment);
			} else if (row.getNumber() != -1 && row.getClient() != null) {
				clients.add(row.getClient());
			}
		}

		// The kept track goes last: marked as a gap if the rows ended in an unassigned run,
		// otherwise opened unless it was expanded.
		if (pendingSegment != null) {
			if (unassigned) {
				pendingSegment.markGap();
			} else {
				if (!pendingExpanded) {
					pendingSegment.openSegment();
				}
			}
			segments.add(pendingSegment);
		}

	}

	@Override
	public void onNoteChanged() {
		dirty = true;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public boolean isDirty() {
		return dirty;
	}

	// Scrolls very fast near the edge, otherwise proportionally to the drag depth.
	private DragSortListView.DragScrollProfile scrollProfile = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float slope, long duration) {
			// Example: slope 0.5 gives speed 1.0; slope 0.9 with 40 rows gives 40 / 0.001 = 40000.
			return slope > 0.8f ? (adapter.getCount()) / 0.001f : 2 * slope;
		}
	};
}
