/*
 * Walks the driver through the clients of one track, using the next and back buttons and two
 * dialogs. start fills a queue from the track's clients and skips any that are neither active nor
 * served. For the head client, next opens the portage request dialog when its demand is pending
 * and the delivery dialog otherwise. The dialog callbacks take served clients off the queue and
 * show the next one, and they tell the StepListener once the queue is empty. start must return
 * true before any callback, since the buttons, the queue and the completed list are set up there.
 */
package app.recording;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import app.core.PortageRequestDialog;
import app.delivery3.DeliveryDialog;
import app.ui.StatusView;
import app.util.AppPrefs;

import java.util.ArrayList;
import java.util.List;

import model.Client;
import model.Round;
import model.Route;
import model.Track;

public class ClientDeliveryController
    implements DeliveryDialog.DialogCallback, PortageRequestDialog.PortageRequestListener {

    private final Context context;
    private final StatusView navigator;
    private final List<Client> queue;
    /**
     * This is the track's own client list, held by reference, so confirmed requests remove clients
     * from the track itself.
     */
    private List<Client> clients;
    private List<Client> completed;
    private final StepListener owner;
    private PortageRequestDialog requestDialog;
    private DeliveryDialog deliveryDialog;

    public ClientDeliveryController(Context context, StatusView navigator, Round round, StepListener listener) {
        this.context = context;
        this.navigator = navigator;
        this.deliveryDialog = new DeliveryDialog(context, round, this);
        this.requestDialog = new PortageRequestDialog(context, this);
        this.queue = new ArrayList<Client>();
        this.owner = listener;
    }

    private void bindButtons(ImageButton next, ImageButton back) {
        next.setEnabled(true);
        next.setOnClickListener(new View.OnClickListener () {

            @Override
            public void onClick(View view) {
                // With no client to serve on this track, next moves on to the following step.
                if(queue.size() == 0) {
                    owner.onTrackServed();
                    return;
                }
                List<Client> request = new ArrayList<Client>();
                // Each click handles only the head of the queue, and the dialog gets a one-client
                // list.
                request.add(queue.get(0));

                if(queue.get(0).getDemand().isPending()) {
                    requestDialog.showRequestDialog(queue.get(0));
                }
                else {
                    deliveryDialog.showDeliveryDialog(request);
                }
            }
        });

        back.setEnabled(true);
        back.setOnClickListener(new View.OnClickListener () {

            @Override
            public void onClick(View view) {
                // Back hands control to owner.next() without touching the queue.
                owner.next();
            }
        });
    }

    private void prepareClients(Track track) {
        queue.clear();
        clients = track.getGroup().getClients();
        for(Client client: clients) {
            // A client is queued when it is active or already served; an inactive client that has
            // not been served is left out.
            if(!client.isActive() && !client.isServed()) continue;
            queue.add(client);
        }
        // With no queued client, a debug note naming the track's first client, or "no client", is
        // saved and the track shows as served; next then moves on.
        if(queue.size() == 0) {
            if(track.getGroup().getClients().size() > 0) {
                AppPrefs.saveCrashDebug(context, "client id=" + track.getGroup().getClients().get(0).getAddress().getId());
            }
            else {
                AppPrefs.saveCrashDebug(context, "no client");
            }
            navigator.showEndOfServing();
        }
        else {
            navigator.showClient(queue.get(0));
        }
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onSaved() {
        // Drops the head, because both paths that open the delivery dialog open it for
        // queue.get(0).
        queue.remove(0);
        if(queue.size() == 0) {
            owner.onTrackServed();
        }
        else {
            navigator.showClient(queue.get(0));
        }
    }

    @Override
    public void onRequestConfirmed(Client client) {
        // A confirmed client moves to the route's completed list and leaves both the queue and the
        // track's own client list. completed is set only in start(), so start() must have returned
        // true first.
        if(client != null) {
            completed.add(client);
            // Both removals go by equality, so the client may sit anywhere in either list.
            queue.remove(client);
            clients.remove(client);
        }
        if(queue.size() == 0) {
            owner.onTrackServed();
        }
        else {
            navigator.showClient(queue.get(0));

            // A null client with a pending head goes straight on to the delivery dialog for that
            // head.
            if(client == null && queue.get(0).isPending()) {
                List<Client> request = new ArrayList<Client>();
                request.add(queue.get(0));
                deliveryDialog.showDeliveryDialog(request);
            }
        }
    }

    @Override
    public void onRequestCancelled() {
    }

    public boolean start(Track track, Route route, ImageButton next, ImageButton back) {
        // When the track cannot merge, nothing is bound or queued and the caller gets false.
        boolean result = track.canMerge();
        if(result) {
            completed = route.getCompletedClients();

            bindButtons(next, back);
            prepareClients(track);
        }
        return result;
    }

    public List<Client> getQueue() {
        return queue;
    }

    public interface StepListener {
        void next();
        void onTrackServed();
    }
}
