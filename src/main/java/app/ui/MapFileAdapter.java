/*
 * Lists map file names without their ".map" suffix. Two separate selections are kept. The radio
 * button is checked on the row whose full name equals selectedFile, and the row at selectedIndex
 * is marked activated. The setters only store values and do not call notifyDataSetChanged, so the
 * caller must do that.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sollafen.roundnavigation.R;

import java.util.List;

public class MapFileAdapter extends BaseAdapter {

	private List<String> fileNames;
	private String selectedFile;
	private int selectedIndex;
	
	private final LayoutInflater inflater;
	
	public MapFileAdapter(Context context, List<String> fileNames, String selectedFile) {
		inflater = LayoutInflater.from(context);
		this.fileNames = fileNames;
		this.selectedFile = selectedFile;
		// -1 matches no position, so no row starts activated.
		selectedIndex = -1;
	}

	@Override
	public int getCount() {
		return fileNames.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the file name.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileViewHolder viewHolder;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.map_file_list_browser_item, null);
			viewHolder = new FileViewHolder();
			viewHolder.nameView = (TextView)convertView.findViewById(R.id.text);
			viewHolder.radioButton = (RadioButton)convertView.findViewById(R.id.map_sel);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (FileViewHolder)convertView.getTag();
		}
		String fileName = fileNames.get(position);
		// Every name must contain ".map". Otherwise indexOf returns -1 and substring throws. For
		// example, "city.map" shows as "city".
		viewHolder.nameView.setText(fileName.substring(0, fileName.indexOf(".map")));

		// Compares the full name, extension included, against selectedFile.
		viewHolder.radioButton.setChecked(fileNames.get(position).equals(selectedFile));
		
		convertView.setActivated(selectedIndex == position);
		
		return convertView;
	}
	
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
	
	public void setSelectedFile(String selectedFile) {
		this.selectedFile = selectedFile;
	}
	
	private static class FileViewHolder {
		TextView nameView;
		RadioButton radioButton;
	}

}
