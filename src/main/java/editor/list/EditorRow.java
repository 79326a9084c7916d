/*
 * Holds the data for one editor list row; each constructor builds one kind of row, and the fields
 * it does not set keep their defaults.
 */
package editor.list;

import android.location.Location;

import model.Client;

import java.util.List;

public class EditorRow {
	private Client client = null;
	/**
	 * Only index starts at -1; sequence and number start at 0.
	 */
	private int sequence, number, index = -1;
	private List<Location> locations;
	private List<Client> clients;
	private String note;
	private boolean selected, automatic, immutable;
	
	//Delivery point
	public EditorRow(int number, String note, List<Location> locations, boolean automatic, int sequence, List<Client> clients, boolean immutable) {
		this.number = number;
		this.note = note;    	
		this.locations = locations;
		this.clients = clients;
		this.automatic = automatic;
		// The sequence argument is stored in index, so sequence stays 0 for delivery-point rows.
		this.index = sequence;
		this.immutable = immutable;
	}
	
	//Track seperator
	public EditorRow(int number) {
		// Only the number is set; client and note stay null and index stays -1.
		this.number = number;
	}
	
	// Generic client
	public EditorRow(int number, int sequence, Client client, int index) {
		super();
		this.number = number;
		// EditorListAdapter displays sequence + 1 on the drag handle; index is stored apart from
		// it.
		this.sequence = sequence;
		this.client = client;
		this.index = index;
	}
	
	public Client getClient() {
		return client;
	}
	public int getSequence() {
		return sequence;
	}
	
	public int getNumber() {
		return number;
	}
	
	public String getNote() {
		return note;
	}
	
	public List<Location> getLocations() {
		return locations;
	}
	public List<Client> getClients() {
		return clients;
	}
	
	public int getIndex() {
		return index;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public boolean isImmutable() {
		return immutable;
	}
	
	public boolean isAutomatic() {
		return automatic;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
	
	public void setNumber(int number) {
		this.number = number;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
}
