/*
 * Lets the user reorder a client list by dragging rows in a dialog. show wraps each client in a
 * row whose sequence starts as its index and puts the rows in a drag-sort list backed by the
 * adapter. A drop at a new position moves the row through the adapter and renumbers the sequence
 * of every entry in items. OK clears the caller's list and refills it from items in their current
 * order, then notifies the listener; Cancel leaves the list untouched.
 */
package app.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortListView;
import com.sollafen.roundnavigation.R;

import app.ui.ClientDetailsDialog;
import editor.list.EditorListAdapter;
import editor.list.EditorRow;
import model.Client;

import java.util.ArrayList;
import java.util.List;

public class ClientSortDialog
{
    public interface OnOrderChangedListener
    {
        public void onChanged();
    }

    private final Context context;
    /**
     * The caller's list, rewritten in place when OK is pressed.
     */
    private final List<Client> clients;
    private final OnOrderChangedListener listener;
    private EditorListAdapter adapter;

    private List<EditorRow> items;

    public ClientSortDialog(Context context, List<Client> clients, OnOrderChangedListener listener)
    {
        this.context=context;
        this.clients=clients;
        this.listener=listener;
    }

    private void loadItems()
    {
        this.items=new ArrayList<EditorRow>();
        int i=0;
        for (Client client: this.clients)
        {
            // Each row carries its client and its starting index as sequence, for example 0, 1, 2
            // for three clients.
            this.items.add(new EditorRow(-1, i, client, 0));
            i++;
        }
    }

    @SuppressWarnings("deprecation")
    public void show()
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                clients.clear();
                for (EditorRow row: items)
                {
                    clients.add(row.getClient());
                }
                listener.onChanged();
            }
        });
        // No listener here, so Cancel never touches clients.
        builder.setNegativeButton(android.R.string.cancel, null);
        loadItems();

        // A dialog is created from the builder only to borrow its layout inflater; builder.show
        // later creates the dialog that is displayed.
        DragSortListView listView=(DragSortListView) builder.create().getLayoutInflater().inflate(R.layout.sortable_listview, null);
        // The adapter field is set here, and moveItem, the drop listener and the scroll profile
        // all use it, so they work only after show.
        listView.setAdapter(adapter=new EditorListAdapter(context, items, null));
        listView.setDropListener(dropListener);
        listView.setDragScrollProfile(scrollProfile);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                // Rows without a client open no details dialog but still consume the long press.
                if(items.get(position).getClient()!=null) {
                new ClientDetailsDialog(context).show(items.get(position).getClient(), -1); }
                
                return true;
            }

            
        });


        builder.setView(listView);
        // The title is formatted with the number of clients being sorted.
        builder.setTitle(context.getString(R.string.clients_to_add_title, clients.size()));
        builder.show();
    }

    protected void renumberItems()
    {
        int seq=0;
        for (EditorRow row: items)
        {
            row.setSequence(seq++);
        }
    }

    protected void moveItem(int source, int dest)
    {
        // Takes the row at the source position, removes it and inserts it at the drop position.
        EditorRow item=adapter.getItem(source);
        adapter.removeItem(item);
        adapter.insertItem(item, dest);
    }


    private DragSortListView.DropListener dropListener=new DragSortListView.DropListener(){
        @Override
        public void drop(int source, int dest)
        {
            // A drop at the same position moves nothing but still refreshes the list.
            if (source!=dest)
            {
                moveItem(source, dest);
                renumberItems();
            }

            adapter.notifyDataSetChanged();
        }
    };

    private DragSortListView.DragScrollProfile scrollProfile=new DragSortListView.DragScrollProfile(){
        @Override
        public float getSpeed(float slope, long duration)
        {
            // Slopes above 0.8 give a very large speed, such as 20 rows / 0.001 = 20000; smaller
            // slopes give twice the slope, such as 0.5 giving 1.0.
            if (slope>.8f)
                return ((float)adapter.getCount())/0.001f;
            else
                return slope*2;
        }
    };


}
