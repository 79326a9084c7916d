/*
 * Shows the clients of one group as rows, each with a spinner over three position icons, the
 * client's address and name, and a note button. Spinner choices go into balPositions, a working
 * list copied from each client's getBalPosition when the adapter is built, so the clients
 * themselves are not changed until the owner reads getBalPositions and writes the values back. A
 * note button opens a ClientDetailsDialog that reports back to this adapter, which passes the
 * change on to the PositionListener given at construction.
 */
package editor.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollafen.roundnavigation.R;

import app.ui.ClientDetailsDialog;
import app.ui.PositionSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

import model.Client;

public class ClientPositionAdapter extends BaseAdapter implements ClientDetailsDialog.NoteChangedListener {	
	private final LayoutInflater inflater;
	/**
	 * The spinner index doubles as the stored position value: 0 shows the right icon, 1 the left
	 * and 2 the front, the same mapping EditorListAdapter uses when it draws a client's position.
	 */
	private final Integer [] balIcons = {R.drawable.bal_right_pos, R.drawable.bal_left_pos, R.drawable.bal_front_pos};
	private final Context context;

	private final List<Client> clients;
	private final List<Integer> balPositions;
	private final PositionListener listener;

	public ClientPositionAdapter(Context context, List<Client> clients, PositionListener listener) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.clients = clients;
		this.listener = listener;
		// Entry i holds the pending position of clients.get(i); the list is filled once, here, so
		// it only lines up with the clients present at construction.
		balPositions = new ArrayList<Integer>();
		for(Client cl : clients){
			balPositions.add(cl.getBalPosition());
		}
	}

	private static class PositionRowHolder {
		Spinner balSpinner;
		TextView addressView;
		TextView nameView;
		Button blocNoteButton;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PositionRowHolder rowHolder;						
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.editor_map_client_list_item, null);
			rowHolder = new PositionRowHolder();						
			rowHolder.addressView = (TextView) convertView.findViewById(R.id.client_address);
			rowHolder.nameView = (TextView) convertView.findViewById(R.id.client_name);
			rowHolder.blocNoteButton = (Button) convertView.findViewById(R.id.mini_bloc_note);
			rowHolder.balSpinner = (Spinner) convertView.findViewById(R.id.editor_map_position_bal);

			PositionSpinnerAdapter spinnerAdapt = new PositionSpinnerAdapter(inflater, context, R.layout.position_bal_spinner, balIcons);
			rowHolder.balSpinner.setAdapter(spinnerAdapt); 
			convertView.setTag(rowHolder);						
		} else {
			rowHolder = (PositionRowHolder) convertView.getTag();
		}

		// A recycled row still carries the listener of the row it was first bound to, so the
		// listener is replaced on every bind to write into the current position.
		rowHolder.balSpinner.setSelection(balPositions.get(position));
		rowHolder.balSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				balPositions.set(position, pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		//Text
		rowHolder.addressView.setText(clients.get(position).getAddress().getAddress());
		rowHolder.nameView.setText(clients.get(position).getAddress().getName());

		//Bloc note
		rowHolder.blocNoteButton.setBackgroundResource(clients.get(position).isRoutingHighlighted() == true ? R.drawable.btn_notify_sel : R.drawable.btn_normal_sel);
		// An empty note is shown as "..." so the button never has a blank label.
		rowHolder.blocNoteButton.setText(clients.get(position).getNote().length() > 0 ? clients.get(position).getNote() : "...");
		rowHolder.blocNoteButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {					
				ClientDetailsDialog dialog = new ClientDetailsDialog(context);
				dialog.setListener(ClientPositionAdapter.this);
				dialog.show(clients.get(position), -1);
			}
		});

		return convertView;
	}

	//Event handling
	public interface PositionListener {
		public void onNoteChanged();
	}

	public List<Integer> getBalPositions() {
		return balPositions;
	}

	@Override
	public void onNoteChanged() {
		listener.onNoteChanged();
	}
	//Default implementations
	@Override
	public int getCount() {
		return clients.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the client.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;	
	}
}
