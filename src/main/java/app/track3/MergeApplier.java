/*
 * Folds merged route tracks back into the fragment tracks they absorbed, using the route's segment
 * map from each track to its fragment list. applyMerges walks each route that has a map. Each
 * settled (non-pending) track with an entry passes its group's note and client state to one of its
 * fragments, and the fragment list then takes the track's place in the list. Afterwards every
 * pending track that has locations has its clients reset.
 */
package app.track3;

import java.util.List;

import model.Client;
import model.ClientGroup;
import model.Route;
import model.Round;
import model.Track;

public class MergeApplier {

    /**
     * Matches on client id and address id. Every match takes status, note and bal position from the
     * merged group; unmatched clients are appended, and the label is always replaced.
     */
    private void mergeSegmentInto(ClientGroup master, ClientGroup mergedGroup) {
        master.setNote(mergedGroup.getNote());

        for (Client c : mergedGroup.getClients()) {
            String clientId = c.getAddress().getId();
            int addressId = c.getAddress().getAddressId();
            boolean found = false;
            // The loop does not stop on a match, so every master client with the same key is
            // updated, not just the first.
            for (Client c2 : master.getClients()) {
                if (c2.getAddress().getId().equals(clientId) && c2.getAddress().getAddressId() == addressId) {
                    found = true;
                    c2.setStatus(c.getStatus()); // merged status updated to later last segment
                    c2.setNote(c.getNote());
                    c2.setBalPosition(c.getBalPosition());
                }
            }
            if (!found) {
                master.getClients().add(c);
            }
        }
    }

    public void applyMerges(Round round) {
        for(Route route : round.getRoutes()){

            if (route.getSegmentMap() != null) {

                List<Track> segments = route.getTracks();
                for (int i=0;i<segments.size();i++) {
                    Track t = segments.get(i);
                    List<Track> segmentsToRemove = route.getSegmentMap().get(t);
                    // Pending tracks are left in place even when they have a map entry; only
                    // settled tracks are expanded.
                    if (segmentsToRemove != null && t.isPending() == false) {

                        Track lastFragment = segmentsToRemove.get(segmentsToRemove.size() -1);
                        // A trailing fragment that is pending and not active is passed over for
                        // the one before it, when there is one: fragments [A, B, P] send the merge
                        // into B, while a single [P] still takes it.
                        if (lastFragment.isPending() && lastFragment.isActive() == false && segmentsToRemove.size() > 1){
                            lastFragment = segmentsToRemove.get(segmentsToRemove.size() -2);
                        }

                        ClientGroup mergedGroup = t.getGroup();

                        mergeSegmentInto(lastFragment.getGroup(), mergedGroup);
                        segments.remove(i);
                        segments.addAll(i, segmentsToRemove);
                        // Skips past the inserted fragments: with 3 fragments i moves on by 2, and
                        // the loop's own increment lands on the track after them.
                        i+= segmentsToRemove.size() -1;
                    }
                }
                // also re-set client for any orphan segments
                for(Track t : segments){
                    if (t.isPending() && t.getLocations().size() > 0){
                        t.resetClients();
                    }
                }
            }
        }
    }

}
