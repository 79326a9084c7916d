/*
 * Shows downloadable rounds as rows with a checkbox. A tap flips the selected flag on the
 * SelectableRound in the shared list, then calls RoundToggleListener. The model flag, not the
 * widget, decides the checked state each time a row is bound.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.core.RoundDownloadController;

import com.sollafen.roundnavigation.R;

import java.util.List;

public class RoundListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final RoundToggleListener listener;
    private final List<RoundDownloadController.SelectableRound> rounds;

    public interface RoundToggleListener {
        void onChanged();
    }

    private static class RoundItemHolder {
        CheckBox checkBox;
        TextView nameView;
    }

    public RoundListAdapter(Context context, List<RoundDownloadController.SelectableRound> rounds, RoundToggleListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.rounds = rounds;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return rounds.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, so callers read rounds from their own list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RoundItemHolder holder;
        if (convertView == null) {
            // Inflated without a parent, then the name and checkbox lookups are kept in the tag
            // for reuse.
            convertView = this.inflater.inflate(R.layout.remote_round_list_item, null);
            holder = new RoundItemHolder();
            holder.nameView = convertView.findViewById(R.id.round_name);
            holder.checkBox = convertView.findViewById(R.id.round_sel);
            convertView.setTag(holder);
        } else {
            holder = (RoundItemHolder)convertView.getTag();
        }
        holder.nameView.setText((rounds.get(position)).getRound().getName());
        holder.checkBox.setChecked((rounds.get(position)).isSelected());
        // Status 1 picks one checkbox background, and any other status picks the other.
        holder.checkBox.setBackgroundResource(rounds.get(position).getRound().getStatus() == 1 ? R.drawable.check_play_sel : R.drawable.check_rec_sel);
        // Set again on every bind so a recycled view toggles the round at its current position,
        // not the one it first showed.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (rounds.get(position)).setSelected(!(rounds.get(position)).isSelected());
                // Called after the flag changes, so the listener already sees the new selection.
                listener.onChanged();
            }
        });
        return convertView;
    }
}
