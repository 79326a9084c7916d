package app.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import model.Round;
import model.Route;

/**
 * Holds the round list of the "desc" file (RoundXmlStore's format) and the rounds' files in the
 * app's files dir: a route's files are "<routeId>.<ext>", a round's own files "<roundId>_...".
 */
public class RoundManager {

    private final Context context;
    private final RoundXmlStore store;
    private List<Round> rounds;

    public RoundManager(final Context context, final File desc) {
        this.context = context;
        this.store = new RoundXmlStore(desc);
        this.rounds = new ArrayList<>();
    }

    /**
     * Reads the list again, each round with the names of its files that exist now.
     */
    public void loadRounds() {
        rounds = store.loadRounds();
        refreshStates();
    }

    public void saveRounds() {
        store.saveRounds(rounds);
    }

    public List<Round> getRounds() {
        return rounds;
    }

    /**
     * The active rounds (status 1), the ones to play.
     */
    public List<Round> getPendingRounds() {
        final List<Round> pending = new ArrayList<>();
        for (final Round round : rounds) {
            if (round.getStatus() == 1) {
                pending.add(round);
            }
        }
        return pending;
    }

    /**
     * The rounds whose files are all here (every route's client file downloaded).
     */
    public List<Round> getCompletedRounds() {
        final List<Round> completed = new ArrayList<>();
        for (final Round round : rounds) {
            if (round.isUpdatable()) {
                completed.add(round);
            }
        }
        return completed;
    }

    /**
     * Each given round takes the place of the round with its id; one with a new id is added at the
     * end when append is true, and left out otherwise.
     */
    public void replaceRounds(final List<Round> newRounds, final boolean append) {
        for (final Round newRound : newRounds) {
            final int index = indexOf(newRound);
            if (index >= 0) {
                rounds.set(index, newRound);
            } else if (append) {
                rounds.add(newRound);
            }
        }
    }

    /**
     * Reads again, for every round of the list, which of its files exist, and the client files'
     * distribution dates.
     */
    public void refreshStates() {
        for (final Round round : rounds) {
            round.loadRoutes(context);
        }
    }

    /**
     * Removes the round from the list and the list's file, with the round's files and its
     * routes' files.
     */
    public void deleteRound(final Round round) {
        for (final Route route : round.getRoutes()) {
            deleteFiles(route.getId() + ".");
        }
        deleteFiles(round.getId() + "_");
        final int index = indexOf(round);
        if (index >= 0) {
            rounds.remove(index);
        }
        saveRounds();
    }

    /**
     * Copies the track file named in the clipboard (ClipboardPrefs) to the route at this index, as
     * "<routeId>.rnt".
     */
    public void saveSegment(final Round round, final int routeIndex) {
        final Route route = round.getRoutes().get(routeIndex);
        final File source = new File(context.getFilesDir(), ClipboardPrefs.getClipboardText(context));
        final File target = new File(context.getFilesDir(), route.getId() + ".rnt");
        try {
            if (!source.equals(target)) {
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            route.setTrackFile(target.getName());
        } catch (final IOException e) {
            Log.e("RoundManager", e.getMessage(), e);
        }
    }

    /**
     * Deletes the track file of the route at this index, or of every route when the index is
     * negative.
     */
    public void clearSegment(final Round round, final int routeIndex) {
        for (int i = 0; i < round.getRoutes().size(); i++) {
            final Route route = round.getRoutes().get(i);
            if ((routeIndex < 0 || i == routeIndex) && route.getTrackFile() != null) {
                new File(context.getFilesDir(), route.getTrackFile()).delete();
                route.setTrackFile(null);
            }
        }
    }

    /**
     * Deletes the files waiting for upload: the round's delivery reports and XML file, its
     * routes' recording and portage reports.
     */
    public void clearRoundFiles(final Round round) {
        final List<String> names = new ArrayList<>(round.getFileNames());
        names.add(round.getXmlFileName());
        for (final Route route : round.getRoutes()) {
            names.add(route.getCreFile());
            names.add(route.getPortageFile());
        }
        for (final String name : names) {
            if (name != null) {
                new File(context.getFilesDir(), name).delete();
            }
        }
    }

    private int indexOf(final Round round) {
        for (int i = 0; i < rounds.size(); i++) {
            if (rounds.get(i).getId() == round.getId()) {
                return i;
            }
        }
        return -1;
    }

    private void deleteFiles(final String prefix) {
        final File[] files = context.getFilesDir().listFiles();
        if (files != null) {
            for (final File file : files) {
                if (file.isFile() && file.getName().startsWith(prefix)) {
                    file.delete();
                }
            }
        }
    }
}
