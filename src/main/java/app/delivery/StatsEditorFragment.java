/*
 * Shows the statistics of a delivery round in the editor and lets the user inspect, and partly
 * repair, the problems those figures reveal. refreshCounts computes a RoundStats for the round,
 * writes each figure onto a button in the hosting activity's layout, and enables a button only
 * when its count is non-zero. Each enabled button opens a list dialog that rebuilds its rows by
 * walking the routes and tracks of the same round. Two of these dialogs can delete data: ghost
 * delivery points go through removeItems, and unreferenced clients go through
 * removeNotFoundClients. Either deletion sets the dirty flag and calls refreshCounts again, so the
 * figures follow the edited round.
 */
package app.delivery;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.core.RoundStats;

import com.sollafen.roundnavigation.R;
import com.sollafen.roundnavigation.activity.EditorActivity;

import app.ui.NotFoundClientAdapter;
import app.ui.StatsAdapter;

import editor.dialog.RemoveDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import model.Client;
import model.ClientRef;
import model.Round;
import model.Route;
import model.Track;

public class StatsEditorFragment extends Fragment implements NotFoundClientAdapter.SelectionListener
{
	/**
	 * Header checkbox of the not-found-clients dialog, kept so that onSelectionChanged can mirror
	 * the adapter's selection state.
	 */
	private CheckBox selectAll;
	/**
	 * Last dialog built by showNotFoundClients; onSelectionChanged enables or disables its delete
	 * button, so it must be set before any selection callback arrives.
	 */
	private AlertDialog dialog;
	/**
	 * Becomes true once either delete action has changed the round, and is never reset here;
	 * callers read it through isDirty.
	 */
	private boolean dirty;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no parent container the fragment has no view to show, so no layout is inflated.
		if (container == null) {
			return null;
		}
		return inflater.inflate(R.layout.fragment_stats_editor, container, false);
	}
	
	protected void showGhostPoints(final Round round)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		ListView listView = new ListView(getActivity());
		ViewGroup header = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.stats_list_item, listView, false);
		((TextView) header.findViewById(R.id.item_nb)).setText(R.string.delivery_point_index);
		listView.addHeaderView(header, null, false);
		
		// Both lists are filled in route order, then track order, so removeItems sees the refs of
		// each route together and in increasing track position.
		final List<ClientRef> parentRefs = new ArrayList<ClientRef>();
		List<ClientRef> children = new ArrayList<ClientRef>();
		
		int routeIndex = 0;
		for(Route r : round.getRoutes())
		{
			routeIndex++;
			int trackIndex = 0;
			// trackPosition counts every track, so it holds the position of t in getTracks().
			// trackIndex counts delivery points only and is the 1-based number shown in the list.
			// For example, with tracks [non-delivery, ghost], the list shows (1,1) and the removal
			// ref is (0,1).
			int trackPosition = 0;
			for(Track t : r.getTracks())
			{
				if(t.hasDeliveryPoint())
				{
					trackIndex++;
					// A ghost is a delivery-point track whose group has no clients and which is
					// not immutable.
					if(t.getGroup().getClients().size() == 0 && !t.isImmutable())
					{
						children.add(new ClientRef(routeIndex, trackIndex));
						// zero-based route and track positions used for removal
						parentRefs.add(new ClientRef(routeIndex - 1, trackPosition));
					}
				}
				trackPosition++;
			}
		}
		
		listView.setAdapter(new StatsAdapter(getActivity(),  children));
		listView.setFastScrollEnabled(true);
		
		dialog.setView(listView);
		dialog.setTitle(R.string.stats_editor_delivery_point_ghost);
		dialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The round is mutated first, so refreshCounts recomputes the statistics from the
				// reduced track lists.
				StatsEditorFragment.this.removeItems(round, parentRefs);
				dirty = true;
				refreshCounts(round);
			}
		});
		dialog.setNegativeButton(android.R.string.cancel, null);
		dialog.show();
	}

	/**
	 * Removes each ghost track through RemoveDialog.removePoint, then tells the EditorActivity
	 * that tracks were removed. The argument is 1 only when the round has more than one route and
	 * route 0 returns to the depot; otherwise it is 0.
	 */
	private void removeItems(Round round, List<ClientRef> parentRefs) {
		RemoveDialog remover = new RemoveDialog(getActivity(), null);
		int removedParentCount = 0;
		int routeIdx = -1;
		for(ClientRef ref : parentRefs)
		{
			// positions shift as tracks of the same route are removed
			if(ref.getRouteIndex() != routeIdx) removedParentCount = 0;
			int parentIdx = ref.getTrackIndex() - removedParentCount;
			Route r = round.getRoutes().get(ref.getRouteIndex());
			List<Track> tracks = r.getTracks();
			int size = tracks.size();
			remover.removePoint(tracks, parentIdx);
			// Counted from the size change rather than as one, since removePoint may take out more
			// than a single track.
			removedParentCount += size - tracks.size();
			routeIdx = ref.getRouteIndex();
		}
		boolean returnToDepot = false;
		// With one route or fewer the flag stays false.
		if(round.getRouteCount() > 1) returnToDepot = round.getRoute(0).isReturnToDepot();
		((EditorActivity)getActivity()).onTracksRemoved(returnToDepot?1: 0);
	}
	
	/**
	 * Lists immutable tracks by route number and delivery-point number. The dialog is read-only.
	 */
	private void showImmutablePoints(Round round)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		ListView listView = new ListView(getActivity());
		ViewGroup header = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.stats_list_item, listView, false);
		((TextView) header.findViewById(R.id.item_nb)).setText(R.string.delivery_point_index);
		listView.addHeaderView(header, null, false);
		
		List<ClientRef> children = new ArrayList<ClientRef>();
		
		int routeIndex = 0;
		for(Route r : round.getRoutes())
		{
			routeIndex++;
			int trackIndex = 0;
			for(Track t : r.getTracks())
			{
				// The counter advances before the immutability test, so an immutable delivery
				// point shows its own number. An immutable track without a delivery point shows
				// the number of the last delivery point before it, or 0 if there is none.
				if(t.hasDeliveryPoint()) trackIndex++;
				if(t.isImmutable())
				{
					children.add(new ClientRef(routeIndex, trackIndex));
				}
			}
		}
		
		listView.setAdapter(new StatsAdapter(getActivity(),  children));
		listView.setFastScrollEnabled(true);
		
		dialog.setView(listView);
		dialog.setTitle(R.string.stats_editor_immutable_delivery_point);
		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.show();
	}
	
	/**
	 * Lists tracks that have no locations, in a read-only dialog.
	 */
	private void showNonPositionedClients(Round round)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		ListView listView = new ListView(getActivity());
		ViewGroup header = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.stats_list_item, listView, false);
		((TextView) header.findViewById(R.id.item_nb)).setText(R.string.track_index);
		listView.addHeaderView(header, null, false);
		
		List<ClientRef> children = new ArrayList<ClientRef>();
		
		int routeIndex = 0;
		for(Route r : round.getRoutes())
		{
			routeIndex++;
			// The counter starts at 1 and grows only for tracks that have locations. A
			// location-less track therefore shows one more than the number of located tracks
			// before it; for example, tracks [located, empty] give (route, 2).
			int trackIndex = 1;
			for(Track t : r.getTracks())
			{
				if(t.getLocations().size() > 0) trackIndex++;
				else children.add(new ClientRef(routeIndex, trackIndex));
			}
		}
		
		listView.setAdapter(new StatsAdapter(getActivity(),  children));
		listView.setFastScrollEnabled(true);
		
		dialog.setView(listView);
		dialog.setTitle(R.string.stats_editor_non_positionned_client);
		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.show();
	}
	
	/**
	 * Lists tracks that have an issue, numbered 1-based among the tracks with at least one
	 * location.
	 */
	private void showTrackIssues(Round round)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		ListView listView = new ListView(getActivity());
		ViewGroup header = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.stats_list_item, listView, false);
		((TextView) header.findViewById(R.id.item_nb)).setText(R.string.track_index);
		listView.addHeaderView(header, null, false);
		
		List<ClientRef> children = new ArrayList<ClientRef>();
		
		int routeIndex = 0;
		for(Route r : round.getRoutes())
		{
			routeIndex++;
			int trackIndex = 0;
			for(Track t : r.getTracks())
			{
				// Tracks with no location are neither counted nor listed, so they do not shift the
				// numbers.
				if(t.getLocations().size() > 0) 
				{
					trackIndex++;
					if(t.hasIssue()) children.add(new ClientRef(routeIndex, trackIndex));
				}
			}
		}
		
		listView.setAdapter(new StatsAdapter(getActivity(),  children));
		listView.setFastScrollEnabled(true);
		
		dialog.setView(listView);
		dialog.setTitle(R.string.stats_editor_track_issue_count);
		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.show();
	}
	
	/**
	 * Lists excluded tracks, using the same numbering as showTrackIssues: 1-based among the tracks
	 * that have locations.
	 */
	private void showTracksToRemove(Round round)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		ListView listView = new ListView(getActivity());
		ViewGroup header = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.stats_list_item, listView, false);
		((TextView) header.findViewById(R.id.item_nb)).setText(R.string.track_index);
		listView.addHeaderView(header, null, false);
		
		List<ClientRef> children = new ArrayList<ClientRef>();
		
		int routeIndex = 0;
		for(Route r : round.getRoutes())
		{
			routeIndex++;
			int trackIndex = 0;
			for(Track t : r.getTracks())
			{
				if(t.getLocations().size() > 0) 
				{
					trackIndex++;
					if(t.isExcluded()) children.add(new ClientRef(routeIndex, trackIndex));
				}
			}
		}
		
		listView.setAdapter(new StatsAdapter(getActivity(),  children));
		listView.setFastScrollEnabled(true);
		
		dialog.setView(listView);
		dialog.setTitle(R.string.stats_editor_track_to_be_removed);
		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.show();
	}
	
	
	/**
	 * Builds a multi-select dialog of unreferenced clients backed by NotFoundClientAdapter, which
	 * reports selection changes back through onSelectionChanged.
	 */
	private void showNotFoundClients(final Round round)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		ListView listView = new ListView(getActivity());
		ViewGroup header = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.not_found_client_list_item, listView, false);
		listView.addHeaderView(header, null, false);
		final NotFoundClientAdapter adapter = new NotFoundClientAdapter(getActivity(), round, this);
		listView.setAdapter(adapter);
		listView.setFastScrollEnabled(true);
		
		dialog.setView(listView);
		dialog.setTitle(R.string.non_referenced_clients_title);
		dialog.setNegativeButton(android.R.string.cancel, null);
		dialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The rows are read from the adapter when the button is pressed, so the deletion
				// uses the checkbox states as they are at that moment.
				StatsEditorFragment.this.removeNotFoundClients(round, adapter.getRows());
				dirty = true;
				refreshCounts(round);
			}
		});
		selectAll = (CheckBox) header.findViewById(R.id.sel);
		// Starts checked, which matches an adapter whose rows begin all selected;
		// onSelectionChanged corrects it afterwards.
		selectAll.setChecked(true);
		selectAll.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) {
				// Selection is changed in the adapter only; the header checkbox and the delete
				// button are updated through the listener callback.
				adapter.toggleAll();
			}
		});
		// Created explicitly rather than shown from the builder, so that the AlertDialog instance
		// is kept and its positive button can be reached later.
		this.dialog = dialog.create();
		this.dialog.show();
	}
	
	/**
	 * Walks every track's outside clients and removes each one that matches a checked row.
	 */
	protected void removeNotFoundClients(Round round,
			List<NotFoundClientAdapter.ClientRow> rows) 
	{
		for(Route r : round.getRoutes())
		{
			for(Track t : r.getTracks())
			{
				List<Client> clients = t.getGroup().getOutsideClients();
				int i = 0;
				// The index advances only when nothing was removed, because removal shifts the
				// next client into position i.
				while(i < clients.size()) 
				{
					Client c = clients.get(i);
					boolean removed = false;
					for(NotFoundClientAdapter.ClientRow row : rows)
					{
						// A client matches a row only if the row is selected and both the client id and
						// the address id are equal.
						if(row.isChecked() && row.getClientId().equals(c.getAddress().getId()) && row.getAddressId() == c.getAddress().getAddressId())
						{
							clients.remove(i);
							removed = true;
						}
					}
					if(!removed) i++;
				}
			}
		}
	}

	@Override
	public void onSelectionChanged(int count, boolean allSelected) {
		selectAll.setChecked(allSelected);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(count > 0);
	}

	public boolean isDirty()
	{
		return dirty;
	}
	
	/**
	 * Recomputes all statistics from the current round state and rebinds each button. The
	 * listeners capture this round, so a later call replaces them with listeners for the round it
	 * is given.
	 */
	public void refreshCounts(final Round round) {
		RoundStats stat = new RoundStats(round);
		stat.compute();
		
		Button routeCount = (Button) getActivity().findViewById(R.id.stats_editor_ilot_count);
		routeCount.setText(round.getRoutes().size() + "");
		routeCount.setEnabled(false);
		// Display-only figures are disabled but forced to white, presumably so they keep the same
		// look as the clickable ones.
		routeCount.setTextColor(Color.WHITE);
		
		Button distance = (Button) getActivity().findViewById(R.id.stats_editor_distance);
		// The distance is truncated to whole metres by the int cast, for example 1234.9 becomes
		// "1234 m".
		distance.setText(Integer.toString((int) stat.getDistance()) + " m");
		distance.setEnabled(false);
		distance.setTextColor(Color.WHITE);
		
		Button deliveryPoint = (Button) getActivity().findViewById(R.id.stats_editor_delivery_point);
		deliveryPoint.setText(Integer.toString(stat.getDeliveryPointCount()));
		deliveryPoint.setEnabled(false);
		deliveryPoint.setTextColor(Color.WHITE);
		
		Button deliveryPointGhost = (Button) getActivity().findViewById(R.id.stats_editor_delivery_point_ghost);
		deliveryPointGhost.setText(Integer.toString(stat.getGhostDeliveryPointCount()));
		// Clicking opens the ghost list, whose delete action calls refreshCounts again.
		deliveryPointGhost.setEnabled(stat.getGhostDeliveryPointCount() > 0);
		deliveryPointGhost.setTextColor(Color.WHITE);
		deliveryPointGhost.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StatsEditorFragment.this.showGhostPoints(round);
			}
		});
		
		Button deliveryPointImutable = (Button) getActivity().findViewById(R.id.stats_editor_immutable_delivery_point);
		deliveryPointImutable.setText(Integer.toString(stat.getImmutableDeliveryPointCount()));
		deliveryPointImutable.setEnabled(stat.getImmutableDeliveryPointCount() > 0);
		deliveryPointImutable.setTextColor(Color.WHITE);
		deliveryPointImutable.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StatsEditorFragment.this.showImmutablePoints(round);
			}
		});
		
		int positionned = stat.getPositionedClientCount();
		int notPositionned = stat.getNonPositionedClientCount();
		float positionnedRatio = 0;
		float notPositionnedRatio = 0;
		// When there are no clients at all, both ratios stay 0 and show "0%" instead of dividing
		// by zero.
		if(positionned + notPositionned > 0)
		{
			// For example, 2 positioned and 1 not positioned give 0.666…, shown as "66.7%", and
			// the remaining 0.333… is shown as "33.3%".
			positionnedRatio = ((float)positionned)/(positionned + notPositionned);
			notPositionnedRatio = 1 - positionnedRatio;
		}
		
		// "#.#" keeps at most one decimal digit and drops a trailing zero, so 75.0 prints as "75".
		DecimalFormat format = new DecimalFormat("#.#");
		Button positionedClient = (Button) getActivity().findViewById(R.id.stats_editor_positionned_client);
		positionedClient.setText( Integer.toString(positionned) + " (" + format.format(positionnedRatio * 100) + "%)" );
		positionedClient.setEnabled(false);
		positionedClient.setTextColor(Color.WHITE);
		
		Button nonPositionedClient = (Button) getActivity().findViewById(R.id.stats_editor_non_positionned_client);
		nonPositionedClient.setText( Integer.toString(notPositionned) + " (" + format.format(notPositionnedRatio * 100) + "%)" );
		nonPositionedClient.setEnabled(notPositionned > 0);
		nonPositionedClient.setTextColor(Color.WHITE);
		nonPositionedClient.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StatsEditorFragment.this.showNonPositionedClients(round);
			}
		});
		
		Button requestedPortage = (Button) getActivity().findViewById(R.id.stats_editor_portage_request_client);
		requestedPortage.setText(Integer.toString(stat.getPortageRequestCount()));
		// Portage requests are only counted here; no list is offered for them.
		requestedPortage.setEnabled(false); 
		requestedPortage.setTextColor(Color.WHITE);
		
		Button removedTrack = (Button) getActivity().findViewById(R.id.stats_editor_track_to_be_removed);
		removedTrack.setText(Integer.toString(stat.getTracksToRemoveCount()));
		removedTrack.setEnabled(stat.getTracksToRemoveCount() > 0);
		removedTrack.setTextColor(Color.WHITE);
		removedTrack.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StatsEditorFragment.this.showTracksToRemove(round);				
			}
		});
		
		Button notFoundClients = (Button) getActivity().findViewById(R.id.stats_editor_not_found_clients);
		notFoundClients.setText(stat.getNotFoundClientCount() + "");
		// Only this button leads to an editable dialog that deletes clients; the dialog's delete
		// action triggers a new refresh.
		notFoundClients.setEnabled(stat.getNotFoundClientCount() > 0);
		notFoundClients.setTextColor(Color.WHITE);
		notFoundClients.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StatsEditorFragment.this.showNotFoundClients(round);
			}
		});
		
		Button routeIssues = (Button) getActivity().findViewById(R.id.stats_editor_track_issue_count);
		routeIssues.setText(stat.getTrackIssueCount() + "");
		// The issue list counts tracks the same way as showTrackIssues, which numbers only tracks
		// that have locations.
		routeIssues.setEnabled(stat.getTrackIssueCount() > 0);
		routeIssues.setTextColor(Color.WHITE);
		routeIssues.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StatsEditorFragment.this.showTrackIssues(round);
			}
		});
	}
}
