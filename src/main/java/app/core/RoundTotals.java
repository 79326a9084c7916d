package app.core;

import java.util.ArrayList;
import java.util.List;

import model.Client;
import model.OrderLine;
import model.Round;
import model.Route;
import model.Track;

/**
 * The play summary's tallies: per product, the quantity to serve; the clients to serve; the
 * clients positioned (their track has a path) or not. compute() must run before the getters.
 */
public class RoundTotals {
    private final Round round;
    private final List<Tally> tallies = new ArrayList<Tally>();
    private int flaggedCount;
    private int totalCount;
    private int pendingCount;

    public RoundTotals(Round round) {
        this.round = round;
    }

    /**
     * Lines with a quantity are tallied by product name and edition label, in the order first met.
     */
    public void compute() {
        tallies.clear();
        flaggedCount = totalCount = pendingCount = 0;
        for (Route route : round.getRoutes()) {
            for (Track track : route.getTracks()) {
                for (Client client : track.getGroup().getClients()) {
                    boolean toServe = false;
                    for (OrderLine line : client.getOrderLines()) {
                        if (line.getQuantity() > 0) {
                            toServe = true;
                            tallyOf(line.getProductName(), line.getEditionLabel()).count += line.getQuantity();
                        }
                    }
                    if (toServe) {
                        flaggedCount++;
                    }
                    if (track.getLocations().size() > 0) {
                        totalCount++;
                    } else {
                        pendingCount++;
                    }
                }
            }
        }
    }

    private Tally tallyOf(String name, String text) {
        for (Tally tally : tallies) {
            if (tally.name.equals(name) && tally.text.equals(text)) {
                return tally;
            }
        }
        Tally tally = new Tally(name, text);
        tallies.add(tally);
        return tally;
    }

    public List<Tally> getTallies() {
        return tallies;
    }

    /** Clients with at least one line to serve. */
    public int getFlaggedCount() {
        return flaggedCount;
    }

    /** Positioned clients. */
    public int getTotalCount() {
        return totalCount;
    }

    /** Clients not positioned. */
    public int getPendingCount() {
        return pendingCount;
    }

    public static class Tally {
        private final String name;
        private final String text;
        private int count;

        Tally(String name, String text) {
            this.name = name;
            this.text = text;
        }

        public String getName() {
            return name;
        }

        public String getText() {
            return text;
        }

        public int getCount() {
            return count;
        }
    }
}
