/*
 * Shows a dialog for picking clients from the list given to setClients, which must be set before
 * show. Each show builds a fresh view, list and adapter, restores the default position radio from
 * preferences, and lists every client with only the first one ticked. Search typing filters the
 * list, and each selection change comes back through onSelectionChanged to swap the position
 * radios and the immutable checkbox. OK stamps each ticked client with the chosen position code,
 * removes it from the stored client list and hands the group plus the note to the callback;
 * Cancel, Back or an outside touch report a cancellation.
 */
package app.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;

import com.sollafen.roundnavigation.R;

import app.ui.ClientDetailsDialog;
import app.util.PathUtil;
import model.Client;
import model.ClientGroup;

import java.util.ArrayList;
import java.util.List;

public class ClientPickerDialog implements ClientListAdapter.SelectionListener
{
    public interface ClientPickerCallback
    {
        public void onSubmit(ClientGroup clients, boolean immutable);
        public void onPickerCancelled();
    }

    /**
     * Pairs a client with its tick state for one visible row; the adapter reads and flips the
     * flag.
     */
    public class SelectableClient
    {
        private Client client;
        private boolean selected;

        public SelectableClient(Client client, boolean selected)
        {
            this.client=client;
            this.selected=selected;
        }

        public Client getClient()
        {
            return client;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public void setSelected(boolean selected)
        {
            this.selected=selected;
        }
    }

    private final Context context;
    private final ClientPickerCallback callback;
    /**
     * Recreated on each show and shared with the adapter; filter and resetList edit it in place so
     * the adapter keeps the same list.
     */
    private List<SelectableClient> visibleClients;
    private ListView clientList;
    private ClientListAdapter adapter;
    private AlertDialog dialog;
    private View dialogView; 
    /**
     * The list passed to setClients, stored as given; OK removes the picked clients from it.
     */
    private List<Client> allClients; 
    
    public ClientPickerDialog(Context context, ClientPickerCallback callback)
    {
        this.context=context;
        this.callback=callback;
    }

    private void setupList()
    {
        adapter=new ClientListAdapter(context, visibleClients, this);
        clientList.setAdapter(adapter);
        clientList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                // A long press opens the row's client details without touching its tick; returning
                // true consumes the press.
                new ClientDetailsDialog(context).show(visibleClients.get(position).getClient(), -1);
                return true;
            }

            
        });

        // Must run after the adapter and clientList are set, since resetList uses both.
        resetList();
    }

    private boolean isImmutableChecked()
    {
        CheckBox checkbox=(CheckBox)dialogView.findViewById(R.id.immutable_delivery_point_cb);
        // A tick counts only while the box is visible, and updateVisibility shows it only when no
        // row is ticked.
        return checkbox.isChecked()&&checkbox.getVisibility()==View.VISIBLE;
    }

    private int selectedPosition()
    {
        RadioButton left=(RadioButton)dialogView.findViewById(R.id.left);
        RadioButton right=(RadioButton)dialogView.findViewById(R.id.right);
        RadioButton front=(RadioButton)dialogView.findViewById(R.id.front);
        RadioGroup positionbal=(RadioGroup)dialogView.findViewById(R.id.positionbal);

        // Maps the checked radio to a code: left 1, right 0, front 2, and 0 when none matches.
        // With front checked, the first line gives 0, the second keeps 0 and the third gives 2.
        int result=left.getId()==positionbal.getCheckedRadioButtonId()?1:0;
        result=right.getId()==positionbal.getCheckedRadioButtonId()?0:result; 
        result=front.getId()==positionbal.getCheckedRadioButtonId()?2:result; 
        
        return result;
    }

    private void filter(String query)
    {
        List<Integer> results=new ArrayList<Integer>();
        query=PathUtil.normalize(query);
        int i=0;
        for (Client client: allClients)
        {
            // Names and addresses go through the same normalize call as the query so both sides
            // compare in one form.
            String name=PathUtil.normalize(client.getAddress().getName());
            String address=PathUtil.normalize(client.getAddress().getAddress());
            // A client matches when its name or address contains the query; null fields are
            // skipped, and i records its index in allClients.
            if (name!=null && name.indexOf(query)!=-1)
                results.add(i);
            else if (address!=null && address.indexOf(query)!=-1)
                results.add(i);
            i++;
        }
        // Rebuilds the visible rows in allClients order, all unticked, so filtering drops earlier
        // ticks.
        visibleClients.clear();
        i=0;
        for (Client client: allClients)
        {
            if (results.contains(i))
            {
                SelectableClient sc=new SelectableClient(client, false);
                visibleClients.add(sc);
            }
            i++;
        }
        adapter.notifyDataSetChanged();
    }

    private void restoreBalPosition()
    {
        RadioButton left=(RadioButton)dialogView.findViewById(R.id.left);
        RadioButton right=(RadioButton)dialogView.findViewById(R.id.right);
        RadioButton front=(RadioButton)dialogView.findViewById(R.id.front);
        SharedPreferences sharedPreferences=PreferenceManager.
        getDefaultSharedPreferences(context);

        // Falls back to the right position when unset; a value other than the three known ones
        // leaves the radios as inflated.
        String balpos=sharedPreferences.getString(
            context.getString(R.string.pref_default_bal_position_key),
            "right_bal");

        if (balpos.equals("right_bal"))
            right.setChecked(true);
        else if (balpos.equals("left_bal"))
            left.setChecked(true);
        else if (balpos.equals("front_bal"))
            front.setChecked(true);
    }

    private void updateVisibility()
    {
        // Stays true when nothing is ticked, including an empty list.
        boolean ishidden=true;
        for (SelectableClient client: visibleClients)
        {
            if (client.isSelected())
                ishidden=false;
        }

        RadioGroup rb=(RadioGroup)dialogView.findViewById(R.id.positionbal);
        // Radios show only once a client is ticked and the immutable checkbox only when none is;
        // INVISIBLE keeps their space in the layout.
        rb.setVisibility(ishidden?View.INVISIBLE:View.VISIBLE);

        CheckBox cb=(CheckBox)dialogView.findViewById(R.id.immutable_delivery_point_cb);
        cb.setVisibility(ishidden?View.VISIBLE:View.INVISIBLE);
    }

    protected void resetList()
    {
        // Lists every client again with only the first ticked; an empty list ticks nothing.
        visibleClients.clear();
        boolean first=true;
        for (Client client: allClients)
        {
            SelectableClient sc=new SelectableClient(client, first);
            visibleClients.add(sc);
            first=false;
        }
        updateVisibility();
        clientList.clearFocus();
        // Posted so the selection runs after the list has taken in the new data.
        clientList.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Scroll back to the first row
                clientList.setSelection(0);
            }
        });
        adapter.notifyDataSetChanged();
    }
    @SuppressWarnings("deprecation")

    public void show()
    {  
        // Stops a second dialog while one is showing; otherwise every call rebuilds the view, list
        // and adapter.
        if (isDialogShowing())
            return;

        
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        visibleClients=new ArrayList<SelectableClient>();
        dialogView=LayoutInflater.from(context).inflate(R.layout.client_adding_dialog, null);
        restoreBalPosition();
        clientList=(ListView) dialogView.findViewById(R.id.listview_clients);
        clientList.setFastScrollEnabled(true);
        clientList.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        final EditText note=(EditText) dialogView.findViewById(R.id.bloc_note);
        // Reads allClients, so setClients must have been called first.
        setupList();
        builder.setView(dialogView);
        builder.setTitle(R.string.add_client_custo_title);
        final SearchView searchView=(SearchView) dialogView.findViewById(R.id.clientSearchView);
        // Search appears only when there is more than one client to narrow down.
        searchView.setVisibility(allClients.size()>1?View.VISIBLE:View.GONE);
        searchView.setQueryHint(context.getString(R.string.search_hint));
        searchView.setOnSearchClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opening search hides the note and rebuilds the list through filter, which clears
                // all ticks.
                note.setVisibility(View.GONE);
                filter("");
                updateVisibility();
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                note.setVisibility(View.VISIBLE);
                // Closing search brings back the full list with the first client ticked; returning
                // false keeps SearchView's own close handling.
                resetList();
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextChange(String term)
            {
                filter(term);
                updateVisibility();
               
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String term)
            {
                return false;
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

                List<Client> toRemove=new ArrayList<Client>();
               
               // Only visible ticked rows are picked; each gets the same position code from the
               // radios.
               for (SelectableClient sc: visibleClients)
               {                
                    if (sc.isSelected()){
                    toRemove.add(sc.getClient());
                    sc.getClient().setBalPosition(selectedPosition());
                    }
               }

               for (Client sc: toRemove)
               {                
                   // Picked clients leave the stored list, so a later show no longer offers them.
                   allClients.remove(sc);
               }

                EditText bloc_note=(EditText)dialogView.findViewById(R.id.bloc_note);
                // The group holds the picked clients in their visible order plus the note text.
                ClientGroup group=new ClientGroup(toRemove, bloc_note.getText().toString());
               
                callback.onSubmit(group, isImmutableChecked());
            }
        });
        // The Cancel button reports through this listener. Back or touching outside goes through
        // the cancel listener below, so both paths reach onPickerCancelled.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               callback.onPickerCancelled();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               callback.onPickerCancelled();
            }
        });
        dialog=builder.create();
        dialog.show();
    }

    @Override
    public void onSelectionChanged()
    {
        updateVisibility();
    }

    public boolean isDialogShowing()
    {
        // False before the first show, while dialog is still null.
        return dialog!=null&&dialog.isShowing();
    }

    public void setClients(List<Client> clients)
    {
        // Only stores the reference; must be called before show.
        this.allClients=clients;
        
    }

    
}
