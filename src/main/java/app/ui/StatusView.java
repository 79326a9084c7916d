/*
 * Drives three text views, a status line, a detail line and an extra line, to tell the user what
 * to do next during a round. Each method sets the status text and color and fills or clears the
 * other two lines, so the last call decides what is on screen. showTrack picks a pending client of
 * the current group when the group is serving, points to the delivery point when the track has
 * one, and otherwise falls back to the end-of-serving or finish message. The bold italic, colored
 * extra line that showTrack can leave is reset only by showClient and showCurrentClient.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

import com.sollafen.roundnavigation.R;

import model.Client;
import model.OrderLine;
import model.Track;

public class StatusView {
    /**
     * The context resolves color and string resources; the three views belong to the caller's
     * layout and are only written here.
     */
    private final Context context;
    private final TextView statusView;
    private final TextView detailView;
    private final TextView extraView;

    public StatusView(Context context, TextView statusView, TextView detailView, TextView extraView) {
        this.context = context;
        this.statusView = statusView;
        this.detailView = detailView;
        this.extraView = extraView;
    }

    public void showFinishIlot() {
        statusView.setText(R.string.status_finish_ilot);
        statusView.setTextColor(Color.RED);
        // Clearing the lower lines stops an earlier client's text from showing under the finish
        // message.
        detailView.setText("");
        extraView.setText("");

    }

    /**
     * Gives exactly the same output as showFinishIlot.
     */
    public void showFinishIlotAgain() {
        statusView.setText(R.string.status_finish_ilot);
        statusView.setTextColor(Color.RED);
        detailView.setText("");
        extraView.setText("");
    }

    public void showEndOfServing() {
        statusView.setText(R.string.end_of_serving);
        statusView.setTextColor(Color.RED);
        detailView.setText("");
        extraView.setText("");
    }

    public void showExitRecord() {
        statusView.setText(R.string.status_exit_record);
        statusView.setTextColor(Color.RED);
        detailView.setText("");
        extraView.setText("");
    }

    /**
     * The extra line's color and typeface are reset because showTrack can leave it bold
     * italic and colored.
     */
    public void showClient(Client nextClient) {
        // A client whose demand is pending gets the address-to-locate message instead of the
        // next-client message.
        statusView.setText(nextClient.getDemand().isPending() ? R.string.status_next_address_to_locate : R.string.status_next_client_to_serve_np);
        statusView.setTextColor(Color.RED);
        detailView.setText(nextClient.getAddress().getName());
        extraView.setText(nextClient.getAddress().getAddress());
        extraView.setTextColor(Color.BLACK);
        extraView.setTypeface(null, Typeface.NORMAL);
    }

    public void showTrack(Track currentTrack, boolean backToDeliveryPoint) {
        if (currentTrack.getGroup().isServing()) {
            Client closestClient = null;
            OrderLine orderLineToShow = null;
            // Keeps the first pending client in the group's list; once closestClient is set, later
            // pending clients fail the check and are skipped.
            for (Client client : currentTrack.getGroup().getClients()) {
                if (client.isPending() && closestClient == null) {
                    // Only the first order line of that client is kept, since orderLineToShow is
                    // assigned only while it is null.
                    for (OrderLine orderLine : client.getOrderLines()) {
                        if (orderLineToShow == null) {
                            orderLineToShow = orderLine;
                        }
                    }
                    closestClient = client;
                }
            }
            // If a serving group has no pending client, none of the views change and the previous
            // text stays on screen.
            if (closestClient != null) {
                String statusText = closestClient.getAddress().getName();
                // A non-empty group note is appended in parentheses, e.g. name "Shop" and note
                // "gate" give "Shop (gate)".
                if (currentTrack.getGroup().getNote().length() > 0) {
                    statusText += " (" + currentTrack.getGroup().getNote() + ")";
                }
                statusView.setText(statusText);
                statusView.setTextColor(Color.BLACK);
                detailView.setText(closestClient.getAddress().getAddress());
                if (orderLineToShow != null) {
                    // Delivered lines show in dark green, the others in blue, as product name and
                    // quantity, e.g. "Bread (3)".
                    extraView.setTextColor(orderLineToShow.isDelivered() ? context.getResources().getColor(R.color.dark_green) : context.getResources().getColor(R.color.holo_blue));
                    extraView.setText(orderLineToShow.getProductName() + " (" + orderLineToShow.getQuantity() + ")");
                    extraView.setTypeface(null, Typeface.BOLD_ITALIC);
                } else {
                    extraView.setText("");
                }
            }
        } else if (currentTrack.hasDeliveryPoint()) {
            statusView.setText(R.string.status_join_delivery_point);
            statusView.setTextColor(Color.RED);
            String detailText = context.getString(R.string.find_red_point);
            if (currentTrack.hasDeliveryPoint()) {
                if (currentTrack.getGroup().getNote().length() > 0) {
                    detailText += " (" + currentTrack.getGroup().getNote() + ")";
                }
            }
            detailView.setText(detailText);
            extraView.setText("");
        } else {
            // With no serving group and no delivery point, backToDeliveryPoint chooses the
            // end-of-serving text over the finish text.
            if (backToDeliveryPoint) {
                showEndOfServing();
            } else {
                showFinishIlot();
            }
        }
    }

    public void showCurrentClient(Client currentClientToFind) {
        // Null means there is no client to locate, so the user is sent to the delivery point
        // instead.
        if (currentClientToFind != null) {
            statusView.setText(currentClientToFind.getDemand().isPending() ? R.string.status_next_address_to_locate : R.string.status_position_client);
            statusView.setTextColor(Color.RED);
            detailView.setText(currentClientToFind.getAddress().getName());
            extraView.setText(currentClientToFind.getAddress().getAddress());
            extraView.setTextColor(Color.BLACK);
            extraView.setTypeface(null, Typeface.NORMAL);
        } else {
            statusView.setText(R.string.status_join_delivery_point);
            statusView.setTextColor(Color.RED);
            detailView.setText(R.string.find_red_point);
            extraView.setText("");
        }
    }

    /**
     * status must be a string resource id; it is shown in red and the two lower lines are cleared.
     */
    public void showStatusResource(int status) {
        statusView.setText(status);
        statusView.setTextColor(Color.RED);
        detailView.setText("");
        extraView.setText("");
    }
}
