package model;

import android.content.Context;
import android.location.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.cli.XmlCliFile;
import app.util.DateUtils;
import route.tracker.PathCleaner;

/**
 * One route ("ilot") of a round: its id and label from the round list (desc, "ilot" elements),
 * the names of its files in the app's files dir, all named after its id (<id>.cli clients,
 * <id>.rnt track, <id>.cre recording report, <id>.crar portage report), and, once loaded, its
 * clients and tracks.
 */
public class Route {
    private final long id;
    private final String name;
    private String clientFile;
    private String trackFile;
    private String reportFile;
    private String portageFile;
    private String distributionDate;
    private boolean outdated;
    private List<Track> tracks = new ArrayList<Track>();
    private Map<Track, List<Track>> segmentMap;
    private final List<Client> clients = new ArrayList<Client>();
    private final List<Client> completedClients = new ArrayList<Client>();

    public Route(long id, String label) {
        this(id, label, id + ".cli", null, null, null);
    }

    public Route(long id, String label, String cliFile, String rntFile, String creFile, String crarFile) {
        this.id = id;
        this.name = label;
        this.clientFile = cliFile;
        this.trackFile = rntFile;
        this.reportFile = creFile;
        this.portageFile = crarFile;
    }

    /**
     * Takes the names of the files that exist now, and the distribution date of the client file;
     * the data is outdated when that date is not today's.
     */
    void loadFiles(Context context) {
        File dir = context.getFilesDir();
        trackFile = new File(dir, id + ".rnt").exists() ? id + ".rnt" : null;
        reportFile = new File(dir, id + ".cre").exists() ? id + ".cre" : null;
        portageFile = new File(dir, id + ".crar").exists() ? id + ".crar" : null;
        File cli = new File(dir, clientFile);
        distributionDate = cli.exists() ? new XmlCliFile(context).readDistributionDate(cli) : null;
        outdated = distributionDate != null && !distributionDate.equals(DateUtils.getCurrentDate(context));
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The client file (.cli). */
    public String getFileName() {
        return clientFile;
    }

    public void setFileName(String clientFile) {
        this.clientFile = clientFile;
    }

    /** The track file (.rnt), null when the route has no track. */
    public String getTrackFile() {
        return trackFile;
    }

    public void setTrackFile(String trackFile) {
        this.trackFile = trackFile;
    }

    /** The recording report (.cre), null when none waits for upload. */
    public String getCreFile() {
        return reportFile;
    }

    public void setCreFile(String reportFile) {
        this.reportFile = reportFile;
    }

    /** The portage report (.crar), null when none waits for upload. */
    public String getPortageFile() {
        return portageFile;
    }

    public void setPortageFile(String portageFile) {
        this.portageFile = portageFile;
    }

    public String getDistributionDate() {
        return distributionDate;
    }

    public boolean isOutdated() {
        return outdated;
    }

    /** The clients of the client file, in its order, once the cli helpers have read them. */
    public List<Client> getClients() {
        return clients;
    }

    /** Clients taken out of the tracks once their portage request was answered. */
    public List<Client> getCompletedClients() {
        return completedClients;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public void setTracks(List<Track> tracks) {
        this.tracks = tracks;
    }

    /** Each track merged by TrackNormalizer, with the segments folded into it; null until then. */
    public Map<Track, List<Track>> getSegmentMap() {
        return segmentMap;
    }

    public void setSegmentMap(Map<Track, List<Track>> segmentMap) {
        this.segmentMap = segmentMap;
    }

    public boolean hasTracks() {
        return !tracks.isEmpty();
    }

    /** True when some track holds recorded locations: the track is worth keeping. */
    public boolean isRecorded() {
        for (Track track : tracks) {
            if (track.getLocations().size() > 0) {
                return true;
            }
        }
        return false;
    }

    /** True when the route has something to report: a recorded track, or an answered request. */
    public boolean hasPortageReport() {
        boolean answered = isRecorded() || !completedClients.isEmpty();
        for (Client client : clients) {
            answered |= client.getDemand().getStatus() != Demand.STATUS_NONE;
        }
        return answered;
    }

    /** True when the recorded path ends where it starts. */
    public boolean isReturnToDepot() {
        List<Location> path = new ArrayList<Location>();
        for (Track track : tracks) {
            path.addAll(track.getLocations());
        }
        return path.size() > 1
                && path.get(0).distanceTo(path.get(path.size() - 1)) < PathCleaner.mergeDistance;
    }
}
