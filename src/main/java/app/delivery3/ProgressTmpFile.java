/*
 * Saves per-line delivery progress of a round to a text file in the app's private files directory
 * and restores it. Each record is one line of six double-quoted fields separated by semicolons:
 * address getId, getAddressId, product id, delivered, not delivered and reason. Records are
 * written only for positive-quantity lines that have a DeliveryCount. saveProgress rewrites the
 * whole round, writeEntries appends records for the given clients, and loadProgress reads records
 * back into the round's lines and picks the track to resume from. The file name is kept on the
 * Round and cleared by deleteFile.
 */
package app.delivery3;

import android.content.Context;
import android.util.Log;

import app.util.DateUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Client;
import model.DeliveryCount;
import model.OrderLine;
import model.Round;
import model.Route;
import model.Track;

public class ProgressTmpFile {
    private final long roundId;
    private final Context context;
    private final Round round;

    /**
     * Leaves round null. saveProgress then does nothing, and writeEntries, deleteFile and
     * loadProgress need a round.
     */
    public ProgressTmpFile(Context context, long roundId) {
        this.context = context;
        this.roundId = roundId;
        this.round = null;
    }

    /**
     * Requires a non-null round, whose id becomes roundId.
     */
    public ProgressTmpFile(Context context, Round round) {
        this.context = context;
        this.roundId = round.getId();
        this.round = round;
        // Names the file once per round: round id 42 gives "42_" plus today's compact date plus
        // ".crltmp".
        if (round.getTempFileName() == null) {
            round.setTempFileName(roundId + "_" + DateUtils.getCurrentDateCompact(context) + ".crltmp");
        }
    }

    /**
     * Drops the recorded count of every positive-quantity line on the track at this flat index,
     * making those lines pending again.
     */
    private void clearProgressFrom(int currentTrackIndex) {
        for (Client client : round.getTrack(currentTrackIndex).getGroup().getClients()) {
            for (OrderLine line : client.getOrderLines()) {
                if (line.getQuantity() > 0) {
                    line.setDeliveryCount(null);
                }
            }
        }
    }

    public void writeEntries(List<Client> clients) {
        try {
            // Appends to the round's file, the one loadProgress and saveProgress use.
            File file = new File(context.getFilesDir(), round.getTempFileName());
            // true opens the file in append mode, so a line can be recorded more than once;
            // loadProgress keeps the last record for each key.
            BufferedWriter out = new BufferedWriter(new FileWriter(file, true));
            for (Client client : clients) {
                for (OrderLine line : client.getOrderLines()) {
                    if (line.getQuantity() > 0 && line.getDeliveryCount() != null) {
                        DeliveryCount count = line.getDeliveryCount();
                        out.write("\"" + client.getAddress().getId() + "\";\"" + client.getAddress().getAddressId() + "\";\"" + line.getProductId() + "\";\"" + count.getDelivered() + "\";\"" + count.getNotDelivered() + "\";\"" + count.getReason() + "\"");
                        out.write("\n");
                    }
                }
            }
            out.close();
        } catch (IOException e) {
            // Write failures are only logged, and callers are not told.
            Log.e("PlayProgressTmpFile", e.getMessage(), e);
        }
    }

    /**
     * Deletes the file and clears the name, so the next ProgressTmpFile built from this round
     * makes a new file name.
     */
    public void deleteFile() {
        new File(context.getFilesDir(), round.getTempFileName()).delete();
        round.setTempFileName(null);
    }

    public int loadProgress() {
        BufferedReader in;
        String str;
        // Keyed by the first three fields, so a later record with the same key replaces an earlier
        // one.
        Map<String, String[]> map = new HashMap<>();
        int result = 0;
        try {
            // A missing file raises FileNotFoundException, an IOException, so reading stops with
            // an empty map and every positive-quantity line counts as unrecorded.
            File file = new File(context.getFilesDir(), round.getTempFileName());
            in = new BufferedReader(new FileReader(file));
            while ((str = in.readLine()) != null) {
                if (str.length() > 0) {
                    // Strips the outer quotes and splits on the quote-semicolon-quote separator,
                    // so "1";"2";"3";"4";"0";"0" gives six fields.
                    int start = str.indexOf("\"") + 1;
                    int end = str.lastIndexOf("\"");
                    String[] data = str.substring(start, end).split("\";\"");
                    map.put(data[0] + ";" + data[1] + ";" + data[2], data);
                }
            }
            in.close();
        } catch (IOException e) {
            Log.e("PlayProgressTmpFile", e.getMessage(), e);
        }

        // This is the first track, counting across all routes in order, with a positive-quantity
        // line that has no record. round.getTrack takes this same flat index.
        int currentTrackIndex = -1;
        int trackIndex = 0;
        for (Route r : round.getRoutes()) {
            for (Track track : r.getTracks()) {
                for (Client client : track.getGroup().getClients()) {
                    for (OrderLine line : client.getOrderLines()) {
                        if (line.getQuantity() > 0) {
                            String[] data = map.get(client.getAddress().getId() + ";" + client.getAddress().getAddressId() + ";" + line.getProductId());
                            if (data != null) {
                                // A non-numeric count field throws NumberFormatException, which is
                                // not caught here.
                                DeliveryCount count = new DeliveryCount(Integer.valueOf(data[3]));
                                count.setNotDelivered(Integer.valueOf(data[4]));
                                count.setReason(Integer.valueOf(data[5]));
                                line.setDeliveryCount(count);
                            } else {
                                // Only the first unrecorded line sets the index, and records in
                                // later tracks are still loaded.
                                if (currentTrackIndex == -1) {
                                    currentTrackIndex = trackIndex;
                                }
                            }
                        }
                    }
                }
                trackIndex++;
            }
        }
        boolean hasSkippedTrackWithProgress = false;

        // step back over finished or abandoned tracks, clearing their recorded progress
        while (currentTrackIndex >= 0 && (round.getTrack(currentTrackIndex).isCompleted() || round.getTrack(currentTrackIndex).isAbandoned())) {
            // Example: with tracks 0 to 3, track 2 is the first with an unrecorded line and is
            // completed, and track 1 is not. Track 2 is cleared, the index drops to 1 and the loop
            // stops. Track 1 is then also cleared below, the file is rewritten, and 1 is returned.
            clearProgressFrom(currentTrackIndex);
            currentTrackIndex--;
            hasSkippedTrackWithProgress = true;
        }

        if (hasSkippedTrackWithProgress) {
            if (currentTrackIndex >= 0)
                clearProgressFrom(currentTrackIndex);
            // Rewrites the file without the cleared records, so they stay gone on the next load.
            saveProgress();
        }

        // With no unrecorded line anywhere, or after stepping back past track 0, the result is 0.
        result = currentTrackIndex >= 0 ? currentTrackIndex : result;

        return result;
    }

    /**
     * Truncates the file (append false) and writes every recorded positive-quantity line of the
     * round in route and track order, replacing anything writeEntries appended.
     */
    public void saveProgress() {
        BufferedWriter out;
        if (round != null) {
            try {
                File file = new File(context.getFilesDir(), round.getTempFileName());
                out = new BufferedWriter(new FileWriter(file, false));
                for (Route r : round.getRoutes()) {
                    for (Track track : r.getTracks()) {
                        for (Client client : track.getGroup().getClients()) {
                            for (OrderLine line : client.getOrderLines()) {
                                if (line.getQuantity() > 0 && line.getDeliveryCount() != null) {
                                    DeliveryCount count = line.getDeliveryCount();
                                    out.write("\"" + client.getAddress().getId() + "\";\"" + client.getAddress().getAddressId() + "\";\"" + line.getProductId() + "\";\"" + count.getDelivered() + "\";\"" + count.getNotDelivered() + "\";\"" + count.getReason() + "\"");
                                    out.write("\n");
                                }
                            }
                        }
                    }
                }
                out.close();
            } catch (IOException e) {
                Log.e("PlayProgressTmpFile", e.getMessage(), e);
            }
        }
    }
}
