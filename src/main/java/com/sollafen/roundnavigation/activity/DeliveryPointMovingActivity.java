/*
 * Lets the user reorder delivery stops by drag and drop and returns the new order to the calling
 * activity. The stops arrive as a Parcelable array in the intent extras and are copied into a
 * mutable list shared with the adapter. The drop listener rearranges that list in place. The list
 * goes back under the same key only when the confirm menu item is chosen; home and back cancel.
 */
package com.sollafen.roundnavigation.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import app.delivery2.DeliveryPointAdapter;
import app.delivery2.DeliveryStop;
import app.util.ScreenOrientation;

import com.mobeta.android.dslv.DragSortListView;
import com.sollafen.roundnavigation.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeliveryPointMovingActivity extends ListActivity {

    private DeliveryPointAdapter adapter;
    private List<DeliveryStop> points;

    /**
     * With confirm false, the result is RESULT_CANCELED with no data.
     */
    public void finishWithResult(boolean confirm) {
        Intent results = new Intent();
        if (confirm) {
            // Sends the list in its current, dragged order.
            DeliveryStop[] data = points.toArray(new DeliveryStop[points.size()]);
            results.putExtra("DATA_DELIVERY_POINT_KEY", data);
            setResult(Activity.RESULT_OK, results);
        } else {
            setResult(Activity.RESULT_CANCELED, null);
        }
        finish();
    }

    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // The item is removed, then inserted at the new index. For example, A,B,C with
            // drop(0,2) becomes B,C then B,C,A. Breaks are recomputed only when the order changed,
            // but the list always redraws after a drop.
            if (from != to) {
                DeliveryStop item = points.get(from);
                points.remove(item);
                points.add(to, item);
                adapter.computeBreaks();
            }
            adapter.notifyDataSetChanged();
        }
    };

    private DragSortListView.DragScrollProfile scrollProfile = new DragSortListView.DragScrollProfile() {
        @Override
        public float getSpeed(float w, long t) {
            // Past 0.8 of the drag-scroll zone, the speed jumps to the item count times 1000.
            // Below that it grows linearly, so 0.5 gives 1.0.
            if (w > 0.8f) {
                return ((float) adapter.getCount()) / 0.001f;
            } else {
                return w * 2.0f;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sortable_listview);

        Bundle data = getIntent().getExtras();
        int selectedIndex = data.getInt("SELECTED_INDEX_KEY");
        Parcelable[] parcelables = data.getParcelableArray("DATA_DELIVERY_POINT_KEY");
        // Copied element by element because the array from getParcelableArray is typed
        // Parcelable[] and cannot be cast to DeliveryStop[] as a whole.
        DeliveryStop[] stops = new DeliveryStop[parcelables.length];
        int index = 0;
        for (Parcelable parcelable : parcelables) {
            stops[index++] = (DeliveryStop) parcelable;
        }

        // Wrapped in an ArrayList because the list returned by Arrays.asList is fixed-size and
        // would reject the remove and add in drop.
        this.points = new ArrayList<DeliveryStop>(Arrays.asList(stops));
        adapter = new DeliveryPointAdapter(this, points);
        setListAdapter(adapter);

        DragSortListView listView = (DragSortListView) getListView();
        listView.setDropListener(dropListener);
        listView.setDragScrollProfile(scrollProfile);
        // Index 0 is skipped, since the list already starts at the top.
        if (selectedIndex > 0) {
            listView.setSelection(selectedIndex);
        }

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        ScreenOrientation.lockToCurrentOrientation(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithResult(false);
                return true;

            case R.id.confirm_menu:
                finishWithResult(true);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.move_delivery_point_menu, menu);
        return true;
    }
}
