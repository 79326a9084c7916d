/*
 * Binds EditorRow objects to list rows of three kinds: client rows (a client is set),
 * delivery-point headers (no client, number other than -1) and separators (no client, number -1).
 * Client rows whose number is -1 are drawn in the highlight colour, get no position icon, and may
 * show a button that opens a PortageRequestDialog. In selection mode those same rows start
 * selected, and only selected rows keep a drag handle. When a request is confirmed the adapter
 * removes that client's rows, tells the ClientRemovalListener and redraws.
 */
package editor.list;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.PortageRequestDialog;

import com.sollafen.roundnavigation.R;
import com.sollafen.roundnavigation.view.DragHandleView;

import java.util.ArrayList;
import java.util.List;

import model.Client;

public class EditorListAdapter extends BaseAdapter implements PortageRequestDialog.PortageRequestListener {
	private final LayoutInflater inflater;
	private List<EditorRow> rows;
	private boolean selectionMode;
	/**
	 * Default text colours of the address label, taken from the most recently inflated row and
	 * used to reset recycled rows.
	 */
	private ColorStateList textColors;
	private List<EditorRow> selectedRows;
	private ClientRemovalListener listener;
	private Context context;
	private int highlightColor;

	public EditorListAdapter(Context context, List<EditorRow> rows, ClientRemovalListener listener) {
		this.inflater = LayoutInflater.from(context);
		this.rows = rows;
		this.selectedRows = new ArrayList<EditorRow>();
		this.listener = listener;
		this.context = context;
		this.highlightColor =context.getResources().getColor(R.color.orange);
	}

	private static class ViewHolder {		
		TextView addressName;
		TextView paCount;
		TextView blocNote;		
		LinearLayout positionedLayout;
		View notPositionedLayout;
		ImageView balIcon;
		DragHandleView dragHandle;
		Button arButton;
	}

	//Event listener
	public interface ClientRemovalListener{
		public void onClientRemoved(Client client);
	}

	@Override
	public void onRequestCancelled() {
	}

	@Override
	public void onRequestConfirmed(Client client) {
		if(client != null) {
			// Compares by reference and advances i only when nothing was removed, since a removal
			// shifts the next row into slot i; every row of that client is removed.
			for(int i = 0; i< rows.size(); ){
				if(client == rows.get(i).getClient())
					rows.remove(i);
				else
					i++;
			}
		}
		// Called even for a null client, which removes no row.
		listener.onClientRemoved(client);
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.editor_list_client_list_item, null);
			holder = new ViewHolder();
			holder.addressName = (TextView) convertView.findViewById(R.id.editor_list_client_address_name);
			holder.paCount = (TextView) convertView.findViewById(R.id.editor_list_client_header_pa_count);
			holder.blocNote = (TextView) convertView.findViewById(R.id.editor_list_client_header_pa_blocnote);
			holder.positionedLayout = (LinearLayout) convertView.findViewById(R.id.header_positioned_layout);
			holder.notPositionedLayout = convertView.findViewById(R.id.header_not_positioned_layout);
			holder.balIcon = (ImageView) convertView.findViewById(R.id.editor_list_position_bal);
			holder.dragHandle = (DragHandleView) convertView.findViewById(R.id.drag_handle);
			holder.arButton = (Button) convertView.findViewById(R.id.ar_indicator);

			textColors = holder.addressName.getTextColors();
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		//Track separator
		boolean seperator = rows.get(position).getNumber() == -1;

		Client client = rows.get(position).getClient();		

		//Client Header
		if (client != null) {
			holder.addressName.setVisibility(View.VISIBLE);
			holder.positionedLayout.setVisibility(View.GONE);
			holder.notPositionedLayout.setVisibility(View.GONE);

			//AR indicator
			holder.arButton.setVisibility(seperator == true && rows.get(position).getClient().getDemand().isActive() ? View.VISIBLE : View.GONE);
			// The AR button is visible only on client rows with number -1 and an active demand; a
			// click handler is attached only when a removal listener was given.
			if(listener != null) {
				holder.arButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PortageRequestDialog dialog = new PortageRequestDialog(context, EditorListAdapter.this);
						dialog.setEditMode(true);
						dialog.showRequestDialog(rows.get(position).getClient());
					}
				});
			}

			if(selectionMode) {
				// INVISIBLE rather than GONE keeps the handle's space on unselected rows.
				holder.dragHandle.setVisibility(selectedRows.contains(rows.get(position)) ? View.VISIBLE : View.INVISIBLE);
				holder.dragHandle.setIndex("");
			} else {
				holder.dragHandle.setVisibility(View.VISIBLE);
				// The sequence is shown one-based: sequence 0 displays as 1.
				holder.dragHandle.setIndex(rows.get(position).getSequence() + 1 + "");
			}

			String address = client.getAddress().getAddress();
			holder.addressName.setText(address + "\n" + client.getAddress().getName());
			
			// Colour priority: the number -1 highlight first, then white for a selected row, else
			// the default colours, so a recycled row loses an earlier colour.
			if(seperator == true) {
				holder.addressName.setTextColor(highlightColor);
			} else if(rows.get(position).isSelected()) {
				holder.addressName.setTextColor(Color.WHITE);
			} else {
				holder.addressName.setTextColor(textColors);
			}
		} else {
			holder.addressName.setVisibility(View.GONE);
			holder.dragHandle.setVisibility(View.GONE);
			holder.arButton.setVisibility(View.GONE);
			if(seperator == true) {			
				holder.positionedLayout.setVisibility(View.GONE);			
				holder.notPositionedLayout.setVisibility(View.VISIBLE);
			} else {
				holder.positionedLayout.setVisibility(View.VISIBLE);

				holder.positionedLayout.setBackgroundColor(rows.get(position).isSelected() ? Color.WHITE : Color.rgb(180, 180, 180));

				holder.notPositionedLayout.setVisibility(View.GONE);

				//Address
				if(rows.get(position).getNote() != null) {
					// Only delivery-point rows carry a note; for a null note the header text and
					// note view are not updated.
					String immutable =  rows.get(position).isImmutable() == true ? " (" + context.getString(R.string.immutable_short) + ")" : "";

					// number is zero-based: number 0 is displayed as delivery point 1.
					String paCountText = context.getString(R.string.delivery_point_number, (rows.get(position).getNumber()+1)) + immutable;				
					holder.paCount.setText(paCountText);	

					//Bloc note
					if(rows.get(position).getNote().length() > 0) {					
						holder.blocNote.setTypeface(null, Typeface.BOLD_ITALIC);
						holder.blocNote.setText(context.getString(R.string.scratch_pad) + ": " + rows.get(position).getNote());
						holder.blocNote.setVisibility(View.VISIBLE);
					} else {
						holder.blocNote.setVisibility(View.GONE);
					}
				}
			}	
		}

		//BAL
		if(seperator == false && rows.get(position).getClient() != null) {				
			holder.balIcon.setVisibility(View.VISIBLE);

			int balPos = rows.get(position).getClient().getBalPosition();

			// Position values 0, 1 and 2 map to the right, left and front icons; any other value
			// sets no image.
			if(balPos == 2){
				holder.balIcon.setImageResource(R.drawable.bal_front_pos);
			} else if(balPos == 1){
				holder.balIcon.setImageResource(R.drawable.bal_left_pos); 
			} else if(balPos == 0){
				holder.balIcon.setImageResource(R.drawable.bal_right_pos);
			}
		} else{
			holder.balIcon.setVisibility(View.GONE);
		}

		// The activated state follows the row's selected flag.
		convertView.setActivated(rows.get(position).isSelected());	

		return convertView;
	}

	//Selection management
	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
		selectedRows.clear();
		
		// Turning selection off leaves the selection empty; turning it on starts from the rows
		// picked below.
		if(this.selectionMode == true) {
			for(EditorRow row : rows) {
				if(row.getClient() != null) {
					//Add clients without a delivery point number only
					if(row.getNumber() == -1)
						selectedRows.add(row);
				}
			}
		}
	}

	//Rows without number and without client are disabled
	@Override
	public boolean isEnabled(int position) {
		// A position past the end returns false instead of throwing.
		return position < rows.size() && (rows.get(position).getNumber() != -1 || rows.get(position).getClient() != null);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

//Default implementations
	@Override
	public EditorRow getItem(int position) {
		return rows.get(position);
	}
	public void insertItem(EditorRow row, int index) {
		// Neither insertItem nor removeItem calls notifyDataSetChanged; the caller must do so.
		rows.add(index,row);
	}
	public void removeItem(EditorRow row) {
		rows.remove(row);
	}
	@Override
	public int getCount() {
		return rows.size();
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

}
