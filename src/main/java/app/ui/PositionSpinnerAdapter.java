/*
 * Spinner adapter whose items are drawable resource ids. The closed spinner and each dropdown row
 * show the chosen image through one shared inflate method.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.sollafen.roundnavigation.R;

public class PositionSpinnerAdapter extends ArrayAdapter<Integer> {
    private final Integer[] images;
    private final LayoutInflater inflater;

    public PositionSpinnerAdapter(LayoutInflater inflater, Context context, int layoutId, Integer[] items) {
        super(context, layoutId, items);
        this.images = items;
        this.inflater = inflater;
    }

    /**
     * Inflates a new view on every call and ignores convertView. Passing parent with false applies
     * its layout params without attaching the view.
     */
    public View inflateItem(int position, View convertView, ViewGroup parent) {
        View view = this.inflater.inflate(R.layout.position_bal_spinner, parent, false);
        ((ImageView)view.findViewById(R.id.balPosSpinner)).setImageResource(this.images[position].intValue());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return inflateItem(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return inflateItem(position, convertView, parent);
    }
}
