/*
 * Edits one delivery point, the client group of a track: its note, its immutable flag and each
 * client's position through a ClientPositionAdapter list. Those edits stay in the widgets and in
 * the adapter until OK, which writes back only the values that differ from the model and calls
 * refresh once if any did; Cancel drops them. Client notes work differently: they are edited in a
 * ClientDetailsDialog, opened by a long press or a row's note button, and each reported change
 * redraws the list and refreshes the listener at once, whichever button later closes this dialog.
 */
package editor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.sollafen.roundnavigation.R;

import app.ui.ClientDetailsDialog;

import model.Client;
import model.ClientGroup;
import model.Track;

public class DeliveryPointDialog implements ClientDetailsDialog.NoteChangedListener, ClientPositionAdapter.PositionListener {
	private final Context context;
	private DialogListener listener;
	/**
	 * Created by setupList during showEditDialog; onNoteChanged and the OK handler both read it,
	 * so they rely on showEditDialog having run first.
	 */
	private ClientPositionAdapter adapter;

	public DeliveryPointDialog(Context context, DialogListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public interface DialogListener {
		public void refresh();
	}

	private void setupList(ListView list, final ClientGroup group) {
		//Setup list
		adapter = new ClientPositionAdapter(context, group.getClients(), this);
		list.setAdapter(adapter);	
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				editClient(group.getClients().get(position));
				return true;
			}
		});
	}

	@Override
	public void onNoteChanged() {		
		adapter.notifyDataSetChanged();
		listener.refresh();
	}
	protected void editClient(Client client) {
		ClientDetailsDialog dialog = new ClientDetailsDialog(context);
		dialog.setListener(this);
		dialog.show(client, -1);
	}
	
	public void showEditDialog(final Track track, int number, String ilotName) {
		final ClientGroup group = track.getGroup();
		//Show alert
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);		
		// This dialog is built only to borrow its LayoutInflater; the dialog that appears is a new
		// one made by dialog.show() at the end.
		Dialog dial = dialog.create();
		View dialogView = dial.getLayoutInflater().inflate(R.layout.editor_map_delivery_point_dialog, null);

		//Bloc note
		final EditText blocNote = ((EditText) dialogView.findViewById(R.id.bloc_note));
		blocNote.setText(group.getNote());

		//Immutable switch
		final CheckBox immutableSwitch = ((CheckBox) dialogView.findViewById(R.id.immutable_delivery_point));
		immutableSwitch.setChecked(track.isImmutable());

		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean refresh = false;

				//Update bloc note
				String txt = blocNote.getText().toString();
				if(group.getNote().equals(txt) == false) {
					refresh = true;
					group.setNote(blocNote.getText().toString()); 
				}

				//Update position BAL
				for(int i = 0; i < adapter.getBalPositions().size(); i++) {
					// Index i of the adapter's list matches group.getClients().get(i), because
					// setupList handed that same client list to the adapter.
					int pos = adapter.getBalPositions().get(i);
					if(group.getClients().get(i).getBalPosition() != pos) {
						group.getClients().get(i).setBalPosition(pos);
						refresh = true;
					}
				}

				//Update mutability state
				if(immutableSwitch.isChecked() != track.isImmutable()) {
					refresh = true;
					track.setImmutable(immutableSwitch.isChecked());
				}

				if(refresh == true)
					listener.refresh();
			}
		});
		dialog.setNegativeButton(android.R.string.cancel, null);

		//List
		ListView list = ((ListView) dialogView.findViewById(R.id.listview_delivery_point));		
		setupList(list, group);

		dialog.setView(dialogView);
		dialog.setTitle(context.getString(R.string.delivery_point_number, number) + " " + context.getString(R.string.ilot_name, ilotName));
		dialog.show();
	}	
}
