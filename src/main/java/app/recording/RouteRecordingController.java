/*
 * Drives the recording of a route's tracks from GPS fixes, starting at a track that is pending or
 * a placeholder. start binds the four buttons, then startPartial builds a fresh RouteRecorder,
 * SegmentSkipper and client picker over the route's track list, which all of them share and edit
 * in place. Fixes arrive through onLocation, where the recording and paused flags decide whether
 * they extend the current segment. The next button and the callbacks from the picker, the request
 * dialog, the delivery dialog and the skipper move pendingClients, commit, merge or skip segments,
 * and report absolute positions (offset plus the local position) to the listener. start must
 * succeed before onLocation or stop, since both use objects created there.
 */
package app.recording;

import android.content.Context;
import android.location.Location;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import app.client.ClientPickerDialog;
import app.core.PortageRequestDialog;
import app.delivery3.DeliveryDialog;
import app.track3.RouteRecorder;
import app.track3.SegmentSkipper;
import app.ui.StatusView;
import app.util.Messages;

import com.sollafen.roundnavigation.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.data.DataInitializer;
import model.Client;
import model.ClientGroup;
import model.Round;
import model.Route;
import model.Track;

public class RouteRecordingController
    implements app.track3.SegmentSkipper.SkipCallback, ClientPickerDialog.ClientPickerCallback, app.client.ClientSortDialog.OnOrderChangedListener,
    app.delivery3.DeliveryDialog.DeliveryCallback, app.core.PortageRequestDialog.PortageRequestListener {

    public interface RecordingListener {
        void goToPosition(int position);
        void drawRoute(List<Location> points, boolean zoomToFit);
        void onRecordingEnd();
        void onRecordingPaused();
        void scrollTo(int index);
    }

    private final LayoutInflater inflater;
    private final Context context;
    private final StatusView navigator;
    /**
     * Every position passed to the host is absolute, i.e. offset plus position.
     */
    private final RecordingListener host;
    private final DataInitializer voiceGuide;
    private ClientPickerDialog clientPicker;
    private RouteRecorder recorder;
    private SegmentSkipper skipper;
    private ImageButton nextButton;
    private ImageButton clientsButton;
    private ImageButton suspendButton;
    private ImageButton pauseButton;
    /**
     * recording and paused are separate flags. With neither set, fixes are only watched for the
     * speed warning while the picker is open.
     */
    private boolean recording;
    private boolean paused;
    /**
     * These are the clients of the pending track at the cursor that still wait for service; each
     * confirmed request removes one.
     */
    private final List<Client> pendingClients;
    /**
     * Null when the controller is built without a delivery dialog. Every use is guarded by a null
     * check or by isRecordable, needsSplit or canSwitchToClients.
     */
    private DeliveryDialog deliveryDialog;
    private List<Track> segments;
    private boolean partial;
    /**
     * Index into segments relative to offset; recordLocation replaces it with whatever the
     * recorder returns.
     */
    private int position;
    private int offset;
    /**
     * Counts fast fixes while the picker is open; it resets when the picker closes or a point is
     * submitted.
     */
    private int gpsWarnings = 0;
    private PortageRequestDialog requestDialog;
    private List<Client> completed;

    public RouteRecordingController(Context context, StatusView navigator, DataInitializer voiceGuide,
        LayoutInflater inflater, Round round, boolean withDeliveryDialog, RecordingListener listener) {
        this.context = context;
        this.navigator = navigator;
        this.voiceGuide = voiceGuide;
        this.inflater = inflater;
        this.deliveryDialog = withDeliveryDialog?
            new DeliveryDialog(context, round, this):
            null;
        this.pendingClients = new ArrayList<Client>();
        this.requestDialog = new PortageRequestDialog(context, this);
        this.host = listener;

    }

    /**
     * Removes the following track only when it is the last in the list and is a placeholder
     * without a delivery point. With 5 tracks and position 3, it checks index 4.
     */
    private void dropPlaceholder() {
        if(position + 1 == segments.size() - 1) {
            Track nextPoint = segments.get(position + 1);
            if(!nextPoint.hasDeliveryPoint() && nextPoint.isPlaceholder()) {
                segments.remove(position + 1);
            }
        }
    }

    /**
     * True only when a delivery dialog exists and at least one pending client reports isPending.
     */
    private boolean canSwitchToClients() {
        boolean result = false;
        boolean clientsPending = false;
        for(Client client: pendingClients) {
            if(client.isPending()) {
                clientsPending = true;
            }
        }
        if(deliveryDialog != null && clientsPending) {
            result = true;
        }
        return result;
    }

    private void bindButtons(ImageButton next, ImageButton suspend, ImageButton pause, ImageButton clients) {
        nextButton = next;
        nextButton.setEnabled(true);
        nextButton.setOnClickListener(new View.OnClickListener () {

            @Override
            public void onClick(View view) {
                host.onRecordingPaused();
                // Recording stops before the choice, so fixes that arrive while a dialog is open
                // are not recorded.
                recording = false;
                // The checks run in order. A pending demand at the head wins. With no clients
                // left, the last stop jumps one position on and a reachable next point advances.
                // Anything else, including remaining clients without a pending demand, goes to the
                // skipper.
                if(pendingClients.size() > 0 && pendingClients.get(0).getDemand().isPending()) {
                    requestDialog.showRequestDialog(pendingClients.get(0));
                }
                else if(atLastStop() && pendingClients.size() == 0) {
                    host.goToPosition(offset + position + 1);
                }
                else if(isNearDestination() && pendingClients.size() == 0) {
                    advanceToNext();
                }
                else {
                    skipper.confirmSkip(position, pendingClients);
                }
            }
        });

        suspendButton = suspend;
        suspendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Stays disabled until the picker returns; onPickerCancelled and onSubmit enable it
                // again.
                suspendButton.setEnabled(false);
                recording = false;
                clientPicker.show();
            }
        });

        pauseButton = pause;
        pauseButton.setEnabled(true);
        pauseButton.setOnClickListener(new View.OnClickListener () {

            @Override
            public void onClick(View view) {
                // After this toggle, paused is always the opposite of recording, so a pause click
                // either records or pauses.
                recording = !recording;
                paused = !recording;
                pauseButton.setImageResource(recording? R.drawable.ic_pause: R.drawable.ic_pause_on);
                // The next segment's route is drawn only when no clients are pending and this is
                // not the last stop.
                if(isReadyToAdvance()) {
                    if(paused) {
                        host.onRecordingPaused();
                    }
                    else if(position + 1 < segments.size()) {
                        host.drawRoute(segments.get(position + 1).getLocations(), true);
                    }
                }
                // Suspend needs a running recording and at least one location in the current
                // segment.
                suspendButton.setEnabled(recording && segments.get(position).getLocations().size() > 0);

                Messages.showToast(recording? R.string.resume_recording: R.string.suspend_recording,
                    inflater, context, Gravity.CENTER);
                // Resuming feeds the last known fix straight back in, so recording restarts
                // without waiting for a new one.
                if(recording && recorder.getLastLocation() != null) {
                    onLocation(recorder.getLastLocation());
                }
            }
        });

        clientsButton = clients;
        clientsButton.setOnClickListener(new View.OnClickListener () {

            @Override
            public void onClick(View view) {
                // The dialog reorders pendingClients, and onChanged then shows the new head.
                app.client.ClientSortDialog dialog = new app.client.ClientSortDialog(context, pendingClients, RouteRecordingController.this);
                dialog.show();
            }
        });
    }

    /**
     * True when a next track exists, has a delivery point and a fix is known, and that track's
     * last location lies within RouteRecorder.maxDistance of the fix.
     */
    private boolean isNearDestination() {
        return (position + 1 < segments.size() && segments.get(position + 1).hasDeliveryPoint() && recorder.getLastLocation() != null?
                segments.get(position + 1).getLocations().get(segments.get(position + 1).getLocations().size() - 1).distanceTo(recorder.getLastLocation()) < RouteRecorder.maxDistance:
                false);
    }

    private void onLocationReached() {
        if(isReadyToAdvance()) {
            // If the recorder reports the segment as a start, the skipper collapses it and the
            // host moves on: to offset+position when a delivery dialog exists, one further
            // without. With clients pending or at the last stop, only recording resumes.
            if(recorder.isStart(position)) {
                skipper.collapseSegment(position);
                recording = false;
                pendingClients.clear();
                host.goToPosition(deliveryDialog != null? offset + position: offset + position + 1);
            }
            else {
                recording = true;
                if(position + 1 < segments.size() && segments.get(position + 1).hasDeliveryPoint()) {
                    List<Location> nextPoints = segments.get(position + 1).getLocations();
                    // Within RouteRecorder.minDistance of the next point's end, the point counts
                    // as reached at once; otherwise its route is drawn and shown.
                    if(nextPoints.get(nextPoints.size() - 1).distanceTo(recorder.getLastLocation()) < RouteRecorder.minDistance) {
                        advanceToNext();
                    }
                    else {
                        host.drawRoute(nextPoints, true);
                        navigator.showTrack(segments.get(position + 1), partial);
                    }
                }
            }
        }
        else {
            recording = true;
        }
    }

    private void recordLocation(Location location) {
        // Any recorded fix enables suspend again.
        if(!suspendButton.isEnabled()) {
            suspendButton.setEnabled(true);
        }
        // The position returned by addLocation replaces the current one.
        position = recorder.addLocation(location, position, isReadyToAdvance());
    }

    private void requestNextSegment() {
        if(isReadyToAdvance() && position + 1 < segments.size()) {
            host.drawRoute(segments.get(position + 1).getLocations(), true);
        }
        recording = true;
    }

    /**
     * position arrives absolute and is stored relative to offset. The method returns false and
     * binds nothing when the cursor track is neither pending nor a placeholder.
     */
    public boolean start(int position, Route route, int offset, boolean partial, ImageButton next, ImageButton suspend, ImageButton pause, ImageButton clients) {
        this.offset = offset;
        this.position = position - offset;
        this.segments = route.getTracks();
        this.partial = partial;
        completed = route.getCompletedClients();

        Track cursor = segments.get(this.position);
        boolean result = cursor.isPending() || cursor.isPlaceholder();
        if(result) {
            // Buttons are bound first because startPartial sets suspendButton and clientsButton.
            bindButtons(next, suspend, pause, clients);
            startPartial(cursor, route.getSegmentMap());
        }
        return result;
    }

    /**
     * At the last stop, any clients still pending are appended as a segment; elsewhere the skipper
     * handles the points at position together with the pending clients.
     */
    public void stop() {
        recording = false;
        if(atLastStop()) {
            if(pendingClients.size() > 0) {
                recorder.appendSegment(pendingClients);
            }
        }
        else {
            skipper.skipPoints(position, pendingClients);
        }
    }

    public boolean atLastStop() {
        // With 4 tracks, this is true only at position 3 and only when track 3 is pending.
        return (position == segments.size() - 1 && segments.get(position).isPending());
    }

    /**
     * Opens the delivery dialog only when isRecordable or needsSplit holds, and both hold only
     * when deliveryDialog exists; otherwise moves on.
     */
    public void advanceToNext() {
        // The current segment is joined to the next, and recording stops before either branch
        // runs.
        recorder.joinWithNext(position);
        recording = false;

        if(isRecordable(segments.get(position).getGroup()) || needsSplit(segments.get(position))) {
            deliveryDialog.showClientDialog(segments.get(position).getGroup(), false, true);
        }
        else {
            // With no dialog to fill, the pending clients are dropped, the segment is committed
            // and the host moves one position on; onSavedFlag(false) does the same.
            pendingClients.clear();
            recorder.commitPending(position);
            host.goToPosition(offset + position + 1);
        }
    }

    /**
     * recording takes precedence over paused, and paused takes precedence over the picker check. The
     * return value is the absolute position.
     */
    public int onLocation(Location location) {

        if(recording) {
            recordLocation(location);
        }
        else if(paused) {
            recorder.updateLastLocation(location, position);
        }
        else if(clientPicker.isDialogShowing()) {
            // getSpeed is in metres per second. The counter steps from 0 to 5 and then wraps, so
            // from 0 the toast appears on the 2nd fast fix and then every 6th (8th, 14th, and so
            // on).
            if(location.getSpeed() > 4.5) {
                if(gpsWarnings == 1) {
                    Messages.showToast(R.string.no_gps_collect, inflater, context);
                }
                if(gpsWarnings > 4) {
                    gpsWarnings = 0;
                }
                else {
                    gpsWarnings++;
                }

            }
        }
        return offset + position;
    }

    /**
     * Replaces the recorder, skipper and picker and resets the voice guide, so nothing carries over
     * from an earlier run.
     */
    public void startPartial(Track cursor, Map<Track, List<Track>> skipMap) {
        // Recording starts at once, and pendingClients is emptied before the picker receives it.
        recording = true;
        pendingClients.clear();
        recorder = new RouteRecorder(segments);
        skipper = new SegmentSkipper(context, segments, skipMap, this);
        clientPicker = new ClientPickerDialog(context, this);

        Messages.showToast(R.string.starting_partial_record, inflater, context, Gravity.CENTER);

        voiceGuide.reset();

        if(cursor.isPending()) {
            // A pending cursor needs at least one client, since its first client is shown.
            dropPlaceholder();
            pendingClients.addAll(cursor.getGroup().getClients());
            clientPicker.setClients(pendingClients);
            recorder.resumeSegment(position);
            suspendButton.setEnabled(cursor.getLocations().size() > 0);
            clientsButton.setEnabled(true);
            navigator.showCurrentClient(pendingClients.get(0));
        }
        else if(cursor.isPlaceholder()) {
            // A placeholder starts a fresh segment. With a delivery point its route is drawn;
            // otherwise the status shows the exit or the finish prompt, depending on partial.
            recorder.startNewSegment(position);
            dropPlaceholder();

            suspendButton.setEnabled(cursor.getLocations().size() > 0);
            clientPicker.setClients(pendingClients);
            if(cursor.hasDeliveryPoint()) {
                host.drawRoute(cursor.getLocations(), true);
                navigator.showCurrentClient(null);
            }
            else {
                if(partial) {
                    navigator.showExitRecord();
                }
                else {
                    navigator.showFinishIlotAgain();
                }
            }
        }
    }

    @Override
    public void onPickerCancelled() {
        // The picker closed without a choice, so recording resumes and the fast-fix count starts
        // over.
        recording = true;
        gpsWarnings = 0;

        suspendButton.setEnabled(true);
    }

    @Override
    public void onRequestConfirmed(Client client) {
        // A null client leaves pendingClients as they were.
        if(client != null) {
            completed.add(client);
            pendingClients.remove(client);
        }

        if(pendingClients.size() == 0) {
            // With no clients left, the skipper merges from position and returns the relative
            // index that the host then goes to.
            int index = skipper.skipAndMerge(position, pendingClients, true);
            host.goToPosition(offset + index);
        }
        else {
            navigator.showCurrentClient(pendingClients.get(0));
            recording = true;
        }
    }

    @Override
    public void onRequestCancelled() {
        // next stopped recording before opening the request; recording goes on as before it.
        recording = true;
    }

    @Override
    public void onConfirmed(int index) {
        // This is checked before pendingClients is cleared, since clearing first would always make
        // it false. An index past the end scrolls to the last track instead.
        if(canSwitchToClients()) {
            if(index < segments.size()) {
                host.scrollTo(offset + index);
            }
            else {
                host.scrollTo(offset + index - 1);
            }
        }
        pendingClients.clear();
        host.goToPosition(offset + index);
    }

    @Override
    public void onCancelled() {
        requestNextSegment();
    }

    @Override public void onDeclined() {
        requestNextSegment();
    }

    @Override
    public void onSubmit(ClientGroup destination, boolean immutable) {
        // Read before mergeSegment runs, so it reflects the group as the picker returned it.
        boolean noClients = destination.getClients().size() == 0;
        recorder.mergeSegment(destination, position, immutable);
        gpsWarnings = 0;

        Messages.showToast(R.string.recorded_delivery_point, inflater, context, Gravity.CENTER);

        voiceGuide.markRecorded();
        suspendButton.setEnabled(true);
        // The clients button stays usable only while clients are pending.
        clientsButton.setEnabled(pendingClients.size() > 0);

        if(pendingClients.size() == 0 && atLastStop()) {
            if(partial) {
                navigator.showExitRecord();
            }
            else {
                navigator.showFinishIlotAgain();
            }
        }
        else if(pendingClients.size() > 0) {
            navigator.showCurrentClient(pendingClients.get(0));
        }

        // Exactly one path runs next: a group with deliveries opens the delivery dialog, an empty
        // group just resumes recording, and any other group goes to onLocationReached. The host
        // hears onRecordingEnd in every case.
        if(isRecordable(destination)) {
            recording = true;
            deliveryDialog.showClientDialog(destination, true, true);
        }
        else if(noClients) {
            recording = true;
        }
        else {
            onLocationReached();
        }
        host.onRecordingEnd();
    }

    @Override
    public void onSavedFlag(boolean finalized) {
        // A finalized save continues as when the point is reached; otherwise this matches the
        // no-dialog branch of advanceToNext.
        if(finalized) {
            onLocationReached();
        }
        else {
            pendingClients.clear();
            recorder.commitPending(position);
            host.goToPosition(offset + position + 1);
        }
    }

    private boolean isRecordable(ClientGroup destination) {
        return deliveryDialog != null && destination.hasDeliveries();
    }

    /**
     * Holds when no clients are pending and this is not the last stop; it gates drawing the next
     * segment and moving on.
     */
    private boolean isReadyToAdvance() {
        return pendingClients.size() == 0 && !atLastStop();
    }

    private boolean needsSplit(Track track) {
        return deliveryDialog != null && track.isSplit();
    }

    public List<Client> getPendingClients() {
        return pendingClients;
    }

    @Override
    public void onClientSelected(ClientGroup destination) {
        voiceGuide.setClient(destination);
    }

    @Override
    public void onChanged() {
        // Shows null when no client is pending.
        navigator.showCurrentClient(pendingClients.size() == 0? null: pendingClients.get(0));
    }
}
