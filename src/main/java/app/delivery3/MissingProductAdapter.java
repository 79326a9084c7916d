/*
 * Lets the user split each DeliveryCount between delivered and missing units, one row per count,
 * with a reason spinner and a count spinner. labels and counts are parallel lists indexed by row,
 * and the row count comes from counts alone. The constructor first marks every unit as missing,
 * and each spinner pick then writes straight into the caller's DeliveryCount objects.
 */
package app.delivery3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.sollafen.roundnavigation.R;

import java.util.ArrayList;
import java.util.List;

import model.DeliveryCount;

public class MissingProductAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final Context context;
    private final List<String> labels;
    private final List<DeliveryCount> counts;

    private static class MissingRowHolder {
        TextView infoView;
        Spinner reasonSpinner;
        Spinner countSpinner;
    }

    /**
     * Resets each count before any row is shown: a count of 4 delivered starts as 0 delivered, 4
     * missing, with reason 0. Any earlier notDelivered value is overwritten, not added.
     */
    public MissingProductAdapter(Context context, List<String> labels, List<DeliveryCount> counts) {
        this.inflater = LayoutInflater.from(context);
        this.labels = labels;
        this.counts = counts;
        this.context = context;
        for (DeliveryCount count : counts) {
            count.setNotDelivered(count.getDelivered());
            count.setDelivered(0);
            count.setReason(0);
        }
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        final MissingRowHolder holder;

        if (v == null) {
            v = inflater.inflate(R.layout.missing_product_item, null);
            holder = new MissingRowHolder();
            holder.infoView = (TextView) v.findViewById(R.id.client_info);
            holder.reasonSpinner = (Spinner) v.findViewById(R.id.spinner_reason);
            // Spinner positions are stored as reason codes, so the order of the
            // reason_non_delivery array defines what each code means.
            ArrayAdapter<CharSequence> reasonAdapter = ArrayAdapter.createFromResource(context, R.array.reason_non_delivery, android.R.layout.simple_spinner_item);
            reasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            holder.reasonSpinner.setAdapter(reasonAdapter);
            holder.countSpinner = (Spinner) v.findViewById(R.id.spinner_count);
            v.setTag(holder);
        } else {
            holder = (MissingRowHolder) v.getTag();
        }

        holder.infoView.setText(labels.get(position));
        holder.reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                counts.get(position).setReason(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // A recycled row shows this count's reason, not the one it was last bound to.
        holder.reasonSpinner.setSelection(counts.get(position).getReason());
        // total stays fixed while the user edits, since every pick keeps delivered plus
        // notDelivered equal to it.
        final int total = counts.get(position).getNotDelivered() + counts.get(position).getDelivered();
        final List<Integer> data = new ArrayList<Integer>();
        // Lists missing counts from total down to 1, so a total of 5 gives [5, 4, 3, 2, 1]. Zero
        // missing units cannot be chosen, and a zero total leaves the spinner empty.
        for (int i = total; i > 0; i--)
            data.add(i);
        ArrayAdapter<Integer> countAdapter = new ArrayAdapter<Integer>(context, android.R.layout.simple_spinner_item, data);
        countAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holder.countSpinner.setAdapter(countAdapter);
        // The new adapter would select its first item; the row keeps the split already chosen.
        holder.countSpinner.setSelection(total - counts.get(position).getNotDelivered());
        // Picking index 2 of [5, 4, 3, 2, 1] sets notDelivered to 3 and delivered to 2.
        holder.countSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                DeliveryCount count = counts.get(position);
                count.setNotDelivered(data.get(pos));
                count.setDelivered(total - data.get(pos));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return v;
    }

    @Override
    public int getCount() {
        return counts.size();
    }

    @Override
    public Object getItem(int pos) {
        return pos;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }
}
