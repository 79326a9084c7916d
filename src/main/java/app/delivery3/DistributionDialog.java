/*
 * Builds a flat list of order-line entries for a round, in route, track, client and line order,
 * and shows it in an alert dialog with a completion percentage in the title. A positive-quantity
 * line with a recorded DeliveryCount yields a delivered entry, a not-delivered entry, or both in
 * that order. A line without one yields a single pending entry. DistributionListAdapter edits the
 * entries and counts in place and calls onEntriesChanged, and only pressing OK then writes the
 * round's progress through ProgressTmpFile.
 */
package app.delivery3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sollafen.roundnavigation.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.ui.ClientDetailsDialog;

import model.Client;
import model.DeliveryEntry;
import model.OrderLine;
import model.Round;
import model.Route;
import model.Track;

public class DistributionDialog implements DistributionListAdapter.RefreshListener {
    private final Context context;
    private final Round round;
    private final List<DeliveryEntry> entries;
    /**
     * Set by the adapter's callback and checked only when OK is pressed.
     */
    private boolean changed;
    private DistributionListAdapter adapter;
    /**
     * Counts lines with a recorded DeliveryCount, once per line even when that line yields two
     * entries. It is set only here, so status changes made in the dialog do not alter it.
     */
    private int deliveredCount;

    public DistributionDialog(Context context, Round round) {
        this.context = context;
        this.round = round;
        this.changed = false;
        this.entries = new ArrayList<>();
        this.deliveredCount = 0;
        for (Route r : round.getRoutes()) {
            for (Track track : r.getTracks()) {
                for (Client client : track.getGroup().getClients()) {
                    // Counts every line, zero-quantity ones included, so i stays an index into
                    // client.getOrderLines().
                    int i = 0;
                    for (OrderLine line : client.getOrderLines()) {
                        if (line.getQuantity() > 0) {
                            if (line.getDeliveryCount() != null) {
                                if (line.getDeliveryCount().getDelivered() > 0) {
                                    // The delivered entry is added before the not-delivered one.
                                    // DistributionListAdapter relies on that adjacency when it
                                    // merges a split line back into one entry.
                                    entries.add(new DeliveryEntry(track.hasDeliveryPoint(), client, i, line.getDeliveryCount(), true));
                                }
                                if (line.getDeliveryCount().getNotDelivered() > 0) {
                                    entries.add(new DeliveryEntry(track.hasDeliveryPoint(), client, i, line.getDeliveryCount(), false));
                                }
                                deliveredCount++;
                            } else {
                                // Uses the constructor without a delivered flag and passes a null
                                // count, so the adapter shows the line as still to be served.
                                entries.add(new DeliveryEntry(track.hasDeliveryPoint(), client, i, line.getDeliveryCount()));
                            }
                        }
                        i++;
                    }
                }
            }
        }
    }

    public void show() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing the dialog any other way skips the save and leaves the edits only in
                // memory.
                if (changed) {
                    new ProgressTmpFile(context, round).saveProgress();
                }
            }
        });

        adapter = new DistributionListAdapter(context, entries, this);

        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        // Scrolls to the last row among the first deliveredCount rows: 3 counted lines select row
        // 2, and none selects row 0.
        listView.setSelection(deliveredCount > 0 ? deliveredCount - 1 : deliveredCount);
        listView.setFastScrollEnabled(true);
        listView.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                new ClientDetailsDialog(context).show(entries.get(position).getClient(), entries.get(position).getLineIndex());
                return true;
            }
        });

        DecimalFormat format = new DecimalFormat("#.#");
        // With 3 counted lines and 12 entries this gives 3*100/12 = 25, and "#.#" prints "25"; 1
        // of 3 prints "33.3". An empty list shows "100" rather than formatting 0/0.
        String percentageText = entries.size() > 0 ? format.format(deliveredCount * 100F / entries.size()) : "100";

        builder.setView(listView);
        builder.setTitle(context.getString(R.string.distribution_list_tab) + " " + round.getName() + " (" + percentageText + "%)");
        builder.show();
    }

    @Override
    public void onEntriesChanged() {
        changed = true;
    }

    /**
     * Compares the count of lines with a recorded count against the number of entries, which is
     * larger whenever a line is split into two entries.
     */
    public boolean isComplete() {
        return this.deliveredCount == this.entries.size();
    }

    public boolean isNoneDelivered() {
        return this.deliveredCount == 0;
    }
}
