package app.track2;

import android.content.Context;
import android.location.Location;

import app.core.CredentialStore;
import app.core.RoundDownloadController;
import app.core.ZipManager;

import app.net.ApiHttpClient;
import app.net.HttpClientConfigurer;
import app.net.ServerConfig;

import app.track3.TrackLoader;
import app.track3.TrackSaver;

import app.cli.BlockFileWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import model.Address;
import model.Client;
import model.ClientGroup;
import model.Geolocalisation;
import model.Route;
import model.Track;

/**
 * Merges the route records stored as "<id>.cli" / "<id>.rnt" files under folder (in the app files
 * dir) into their track files. Tracks read from disk or the server are cached per route id for the
 * lifetime of this instance.
 */
public class TrackSync {
  private final Context context;
  private final List<RoundDownloadController.SelectableRound> sources;
  /**
   * Keyed by route id. Only assignTrackLocation fills it and nothing clears it, so a route's
   * tracks are read once and reused for every later candidate on that route.
   */
  private final Map<Long, List<Track>> cache;
  private final String folder;

  public TrackSync(Context context, List<RoundDownloadController.SelectableRound> sources, String folder) {
    this.context = context;
    this.sources = sources;
    this.cache = new HashMap<Long, List<Track>>();
    this.folder = folder;
  }

  /**
   * Precondition: the candidate has a location, which both callers check. Every attachable,
   * non-empty track whose last point is under 15 m away can receive clients. Returns true only if
   * some track actually received one.
   */
  private boolean attachToTrack(List<Track> tracks, Map.Entry<String, Candidate> entry) {
    boolean attached = false;
    Track track = null;
    Track current = null;
    Iterator<Track> iterator = tracks.iterator();

    while (iterator.hasNext()) {
      current = iterator.next();

      if (current.hasDeliveryPoint() && current.getLocations().size() > 0 && entry.getValue().getRecord().getLocation().distanceTo(
          current.getLocations().get(current.getLocations().size() - 1)) < 15.0f) {
        // A copied client must carry the candidate's own key; if no client of the candidate's
        // track matches, nothing is attached here.
        if (entry.getValue().getTrack() != null) {
          // Candidate already has a track: copy its matching clients over.
          for (Client c : entry.getValue().getTrack().getGroup().getClients()) {
            if (entry.getKey().equals(keyOf(c.getAddress()))) {
              current.getGroup().getClients().add(c);
              track = current;
            }
          }
        } else {
          // No track yet: attach a new client for this key once.
          if (track == null) {
            Client client = new Client(new Address(parseClientId(entry.getKey()),
                parseAddressId(entry.getKey())), 0, "");
            current.getGroup().getClients().add(client);
            track = current;
          }
        }
      }
    }

    // Only the last track that received a client is deduplicated.
    if (track != null) {
      // Check track's list of clients for duplicates.
      List<String> clients = new ArrayList<String>();
      int p = 0;

      // p advances only when an entry is kept, because remove(p) shifts the next client into slot
      // p. The first occurrence of each key survives.
      for (p = 0; p < track.getGroup().getClients().size();) {
        String check = keyOf(track.getGroup().getClients().get(p).getAddress());

        if (clients.contains(check)) {
          track.getGroup().getClients().remove(p);
        } else {
          clients.add(check);
          p++;
        }
      }

      attached = true;
    }

    return attached;
  }

  /**
   * Mutates candidates. Keys are collected and removed after the loop, since removing through the
   * map while iterating its entrySet throws ConcurrentModificationException.
   */
  private void pruneAttached(Map<String, Candidate> candidates, List<Track> existing,
      Route stored) {
    // Candidates that attach to an existing track are removed from the map.
    List<String> keys = new ArrayList<String>();
    Iterator<Map.Entry<String, Candidate>> entries = candidates.entrySet().iterator();
    Map.Entry<String, Candidate> entry = null;
    Long id = null;

    while (entries.hasNext()) {
      entry = entries.next();
      id = entry.getValue().getRecord().getIlotId();

      // Points recorded on another route take their location from that route's track.
      if (id != null && id != stored.getId()) {
        // Replaces the candidate's location with the end of the matching track on its own route,
        // which may read a local file or download it.
        assignTrackLocation(entry.getKey(), entry.getValue());
      }

      // Points less than 15m from the end of an existing track are attached to it.
      boolean attached = false;

      // existing is null when the route has no readable track file; then nothing attaches and
      // every candidate stays.
      if (existing != null && entry.getValue().getRecord().getLocation() != null) {
        attached = attachToTrack(existing, entry);
      }

      if (attached) {
        keys.add(entry.getKey());
      }
    }

    for (String k : keys) {
      candidates.remove(k);
    }
  }

  private void downloadFile(File destination) {
    CredentialStore store = new CredentialStore(context);
    ServerConfig config = new ServerConfig(context);
    String uploadUrl = config.getDataUrl();
    String baseUrl = uploadUrl + store.getLogin() + File.separator + "envoi/";
    DefaultHttpClient client = new ApiHttpClient(context);
    HttpClientConfigurer.applyTimeouts(client);

    // A null host with port -1 is AuthScope's "any host, any port" scope.
    client.getCredentialsProvider().setCredentials(
        new AuthScope(null, -1),
        new UsernamePasswordCredentials(store.getLogin(), store.getPassword()));

    HttpGet request = new HttpGet(baseUrl + destination.getName());

    try {
      HttpResponse response = client.execute(request);
      StatusLine status = response.getStatusLine();

      if (status.getStatusCode() == HttpStatus.SC_OK) {
        // Try to read and save the file.
        InputStream in = response.getEntity().getContent();
        FileOutputStream fos = new FileOutputStream(destination);
        byte[] buffer = new byte[1024];
        int cnt = -1;

        while ((cnt = in.read(buffer)) != -1) {
          fos.write(buffer, 0, cnt);
        }

        fos.flush();
        fos.close();
        in.close();
      } else {
        throw new IOException("Invalid response from server: " + status.toString());
      }
    } catch (Exception e) {
      // No zip is left to unzip, so loadTrackById finds no track instead of a stale or partial one.
      destination.delete();
    }
  }

  /**
   * Returns null when no known round contains routeId, and no request is made. If several rounds
   * contain it, the last one wins.
   */
  private List<Track> loadTrackById(long routeId) {
    // Find the record's round id.
    long roundId = -1;

    for (RoundDownloadController.SelectableRound round : sources) {
      for (Route route : round.getRound().getRoutes()) {
        if (route.getId() == routeId) {
          roundId = round.getRound().getId();
        }
      }
    }

    List<Track> tracks = null;

    if (roundId >= 0) {
      // Download zip file.
      File zip = new File(context.getFilesDir(), folder + roundId + ".zip");
      downloadFile(zip);
      // Unzip file.
      ZipManager manager = new ZipManager(context);
      // Extracted files stay in folder, so listStoredRecords sees them later; only the zip is
      // deleted below.
      List<File> files = manager.unzip(zip, new File(context.getFilesDir(), folder));

      // Check file list for correct track file.
      for (File file : files) {
        // Only "<routeId>.rnt" is read; other entries in the round's zip are left on disk.
        if (file.getName().equals(routeId + ".rnt")) {
          TrackLoader loader = new TrackLoader(context);
          tracks = loader.readTrackFile(context.getFilesDir(), folder + routeId + ".rnt");
        }
      }

      // Cleanup.
      zip.delete();
    }

    return tracks;
  }

  /**
   * Key format "clientId=<c>;addressId=<a>", e.g. client "A7", address 3 gives
   * "clientId=A7;addressId=3". parseClientId and parseAddressId reverse it, so a client id
   * containing ";addressId=" would split wrongly.
   */
  private String keyOf(Address address) {
    return "clientId=" + address.getId() + ";addressId=" + address.getAddressId();
  }

  /**
   * keys == null means there is no existing track. Only each client's first record counts, and it
   * must carry a route id. A repeated client key keeps the later client's record.
   */
  private Map<String, Candidate> buildCandidates(Map<String, Client> keys, List<Client> clients) {
    Map<String, Candidate> candidates = new HashMap<String, Candidate>();

    for (Client c : clients) {
      String key = keyOf(c.getAddress());
      c.getAddress().getGeolocalisations().size();

      if (keys != null) {
        // Only points not yet in the existing track.
        if (!keys.containsKey(key) && c.getAddress().getGeolocalisations().size() > 0) {
          Geolocalisation record = c.getAddress().getGeolocalisations().get(0);

          if (record.getIlotId() != null) {
            candidates.put(key, new Candidate(record));
          }
        }
      } else {
        // No existing track: take every point with a record on a route.
        if (c.getAddress().getGeolocalisations().size() > 0) {
          Geolocalisation record = c.getAddress().getGeolocalisations().get(0);

          if (record.getIlotId() != null) {
            candidates.put(key, new Candidate(record));
          }
        }
      }
    }

    return candidates;
  }

  /**
   * Each file name must start with a numeric id before its first dot. Long.valueOf throws on e.g.
   * "notes.txt", and a name without a dot fails in substring. "42.cli" and "42.rnt" merge into one
   * Route 42.
   */
  private Map<Long, Route> listStoredRecords() {
    Map<Long, Route> records = new HashMap<Long, Route>();
    File folderPath = new File(context.getFilesDir(), folder);
    String[] files = folderPath.list();

    if (files != null) {
      long id = -1;
      String cli = null;
      String rnt = null;

      for (String file : files) {
        // Add stored records to the list.
        id = Long.valueOf(file.substring(0, file.indexOf(".")));
        // A file with another suffix still creates an entry, with neither file set.
        cli = file.endsWith(".cli") ? file : null;
        rnt = file.endsWith(".rnt") ? file : null;

        if (records.containsKey(id)) {
          Route r = records.get(id);
          if (cli != null) { r.setFileName(cli); }
          if (rnt != null) { r.setTrackFile(rnt); }
        } else {
          records.put(id, new Route(id, "", cli, rnt, null, null));
        }
      }
    }

    return records;
  }

  /**
   * Callers only test key presence; when tracks share a key, the later track's client is the one
   * stored.
   */
  private Map<String, Client> indexByKey(List<Track> existing) {
    Map<String, Client> map = new HashMap<String, Client>();

    for (Track track : existing) {
      for (Client c : track.getGroup().getClients()) {
        map.put(keyOf(c.getAddress()), c);
      }
    }

    return map;
  }

  /**
   * Returns candidate key -> ordered tracks. A chain or record-built track whose clients include
   * no candidate key is dropped.
   */
  private Map<String, List<Track>> groupTracks(Map<String, Candidate> candidates) {
    TrackChainer chainer = new TrackChainer();
    // Combine segments that are end-to-end together.
    List<List<Track>> chains = chainer.chainTracks(candidates);

    // Flat list of all chained tracks, used to keep checking for segment attachments.
    List<Track> temp = new ArrayList<Track>();
    for (List<Track> chain : chains) {
      for (Track track : chain) {
        temp.add(track);
      }
    }

    // Temporary list of new tracks based off uploaded records that aren't attached to an existing one.
    List<Track> fromRecords = new ArrayList<Track>();
    // Step 1: Combine points that are segments of an existing track.
    for (Iterator<Map.Entry<String, Candidate>> iterator = candidates.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry<String, Candidate> entry = iterator.next();

      if (entry.getValue().getTrack() == null && entry.getValue().getRecord().getLocation() != null) {
        // The chained tracks in temp are the same objects held in chains, so clients attached here
        // show up in the groups built in step 2.
        if (!attachToTrack(temp, entry)) {
          // Still no track attached, try building a point with existing points from other records.
          Client client = new Client(new Address(parseClientId(entry.getKey()),
              parseAddressId(entry.getKey())), 0, "");
          Location l = entry.getValue().getRecord().getLocation();
          boolean noneNear = true;

          // Every record-built track ending within 15 m gets the same client; a new single-point
          // track is made only when none is near.
          for (int p = 0; p < fromRecords.size(); p++) {
            Track track = fromRecords.get(p);
            Location l2 = track.getLocations().get(track.getLocations().size() - 1);

            if (l.distanceTo(l2) < 15.0f) {
              track.getGroup().getClients().add(client);
              noneNear = false;
            }
          }

          if (noneNear) {
            List<Location> trkpts = new ArrayList<Location>();
            trkpts.add(entry.getValue().getRecord().getLocation());
            List<Client> clients = new ArrayList<Client>();
            clients.add(client);
            ClientGroup group = new ClientGroup(clients, "");
            Track track = new Track(group, trkpts);
            track.setFromRecords(true);
            fromRecords.add(track);
          }
        }
      }
    }

    // Step 2: Group all tracks by a key of one of their client records.
    Map<String, List<Track>> grouped = new HashMap<String, List<Track>>();
    for (List<Track> list : chains) {
      String key = null;

      // If several clients are candidates, the last one in the list becomes the key.
      for (Client c : list.get(0).getGroup().getClients()) {
        if (candidates.containsKey(keyOf(c.getAddress()))) {
          key = keyOf(c.getAddress());
        }
      }

      if (key != null) {
        grouped.put(key, list);
      }
    }

    // Group the new tracks built from records as well.
    for (Track t : fromRecords) {
      String key = null;

      for (Client c : t.getGroup().getClients()) {
        if (candidates.containsKey(keyOf(c.getAddress()))) {
          key = keyOf(c.getAddress());
        }
      }

      if (key != null) {
        List<Track> list = new ArrayList<Track>();
        list.add(t);
        grouped.put(key, list);
      }
    }

    return grouped;
  }

  /**
   * Anchors each new key to the closest known key before it in the record's client order. E.g. K1,
   * N1, N2, K2, N3 (K known) gives {K1:[N1,N2], K2:[N3]}. New keys before any known key go under
   * null, which HashMap permits.
   */
  private void mergeGroups(List<Track> existing, Map<String, Client> keys,
      Map<String, List<Track>> grouped, List<Client> clients) {
    // Assign grouped tracks to index point in existing tracks.
    Map<String, List<String>> indexed = new HashMap<String, List<String>>();
    String previous = null;

    for (Client client : clients) {
      String key = keyOf(client.getAddress());

      if (!keys.containsKey(key)) {
        if (indexed.containsKey(previous)) {
          indexed.get(previous).add(key);
        } else {
          List<String> list = new ArrayList<String>();
          list.add(key);
          indexed.put(previous, list);
        }

      } else {
        previous = key;
      }
    }

    // New points before the first known point go to the front.
    if (indexed.containsKey(null)) {
      List<String> list = indexed.get(null);
      List<Track> combined = new ArrayList<Track>();

      for (String k : list) {
        if (grouped.containsKey(k)) {
          combined.addAll(grouped.get(k));
        }
      }

      if (combined.size() > 0) {
        // Groups anchored to null go in front of all existing tracks.
        existing.addAll(0, combined);
      }
    }

    for (int p = 0; p < existing.size();) {
      Track track = existing.get(p);
      List<String> list = null;

      // A track carrying several anchor keys uses the list of the last one found.
      for (Client client : track.getGroup().getClients()) {
        String key = keyOf(client.getAddress());

        if (indexed.containsKey(key)) {
          list = indexed.get(key);
        }
      }

      if (list != null) {
        List<Track> combined = new ArrayList<Track>();

        // Track is an index, or attached to an index and we got grouped chains.
        for (String k : list) {
          if (grouped.containsKey(k)) {
            combined.addAll(grouped.get(k));
          }
        }

        if (combined.size() > 0) {
          existing.addAll(p + 1, combined);
        }

        // Skips the inserted tracks so they are never scanned as anchors themselves.
        p += combined.size() + 1;
      } else {
        // No match against a list, look for the next track.
        p++;
      }
    }
  }

  /**
   * Returns whether anything was removed, so the file is rewritten only when it changed.
   */
  private boolean removeDeleted(List<Track> existing) {
    boolean removed = false;
    Track track = null;

    for (int p = 0; p < existing.size();) {
      track = existing.get(p);

      if (track.isExcluded()) {
        existing.remove(p);
        removed = true;
      } else {
        p++;
      }
    }

    return removed;
  }

  /**
   * Lookup order is the cache, then the local track file, then the server. A null result is not
   * cached, so a missing route is retried for every candidate.
   */
  private void assignTrackLocation(String key, Candidate candidate) {
    // Download any needed tracks that aren't cached and aren't on the phone.
    long routeId = candidate.getRecord().getIlotId();
    List<Track> tracks = cache.get(routeId);
    // Search each track for the current point client's id.
    boolean set = false;

    if (tracks == null) {
      // Check the tracks folder or server for the missing track.
      Map<Long, Route> stored = listStoredRecords();
      Route route = stored.get(routeId);

      if (route != null && route.getTrackFile() != null) {
        TrackLoader loader = new TrackLoader(context);
        tracks = loader.readTrackFile(context.getFilesDir(), folder + route.getTrackFile());
      } else {
        // Run any needed network and download tasks.
        tracks = loadTrackById(routeId);
      }

      if (tracks != null && !cache.containsKey(routeId)) {
        // Cache for next run.
        cache.put(routeId, tracks);
      }
    }

    if (tracks != null) {
      for (Track track : tracks) {
        // The track and location come from the first non-deleted match that has points. A match
        // without points (clients left for later) is not taken, since chaining needs points; the
        // candidate then keeps its own location.
        if (!track.isExcluded() && !set) {
          for (Client c : track.getGroup().getClients()) {
            if (keyOf(c.getAddress()).equals(key)) {
              if (track.getLocations().size() > 0) {
                candidate.setTrack(track);
                // Only use points with locations.
                Location l = new Location("gps");
                l.setLatitude(track.getLocations().get(track.getLocations().size() - 1).getLatitude());
                l.setLongitude(track.getLocations().get(track.getLocations().size() - 1).getLongitude());
                candidate.getRecord().setLocation(l);
                set = true;
              }
            }
          }
        }
      }
    }
  }

  /**
   * Returns the ids of routes whose "<id>.rnt" was written. The .cli file is rewritten for every
   * stored route, changed or not.
   */
  public List<Long> saveMergedTracks() {
    Map<Long, Route> stored = listStoredRecords();
    Iterator<Map.Entry<Long, Route>> iterator = stored.entrySet().iterator();
    List<Long> saved = new ArrayList<Long>();

    while (iterator.hasNext()) {
      Map.Entry<Long, Route> entry = iterator.next();
      Route record = entry.getValue();
      Map<String, Client> keys = null;
      List<Track> existing = null;

      if (record.getTrackFile() != null) {
        // Load existing points from track file.
        TrackLoader loader = new TrackLoader(context);
        existing = loader.readTrackFile(context.getFilesDir(), folder + record.getTrackFile());

        if (existing != null) {
          keys = indexByKey(existing);
        }
      }

      // Write out the latest cli file.
      BlockFileWriter cliWriter = new BlockFileWriter(context);
      cliWriter.writeRoute(new File(context.getFilesDir(), folder), record);
      // Compare the record points and the existing track points.
      List<Client> clients = record.getClients();
      // Collect the record's points that are not yet in the existing track.
      Map<String, Candidate> candidates = buildCandidates(keys, clients);

      if (candidates.size() > 0) {
        // New points found! Find any existing track points under 15 meters (50 feet)
        // and strip them out of the new records points.
        pruneAttached(candidates, existing, record);

        if (candidates.size() > 0) {
          // We have some new or different points. See if we can group them, by segments
          // or new points that form routes, or add single points to an existing track.
          Map<String, List<Track>> grouped = groupTracks(candidates);

          // Check to see if we couldn't read the existing track file,
          // just build one from scratch and group the tracks.
          if (existing == null) {
            // With no existing tracks, order follows the record's client order. Clients whose key
            // names no group add nothing.
            existing = new ArrayList<Track>();

            for (Client client : clients) {
              String key = keyOf(client.getAddress());

              if (grouped.containsKey(key)) {
                existing.addAll(grouped.get(key));
              }
            }
          } else {
            // Merge all tracks together, adding any new segments to the existing tracks,
            // or merging new/segmented tracks together - just in the correct segment index.
            mergeGroups(existing, keys, grouped, clients);
          }
        }

        // Reached even when pruning emptied candidates, because attachToTrack may already have
        // added clients to the existing tracks.
        if (existing.size() > 0) {
          // Save updated points to a track file. Track info was changed.
          File track = new File(context.getFilesDir(), folder + record.getId() + ".rnt");
          TrackSaver saver = new TrackSaver(context);
          if (saver.saveTrack(context.getFilesDir(), folder + track.getName(), existing)) {
            saved.add(record.getId());
          }
        }
      }
    }

    return saved;
  }

  /**
   * Rewrites a track file only when deleted tracks were dropped from it.
   */
  public void cleanupTracks() {
    Map<Long, Route> stored = listStoredRecords();
    Iterator<Map.Entry<Long, Route>> iterator = stored.entrySet().iterator();
    Route record = null;

    while (iterator.hasNext()) {
      Map.Entry<Long, Route> entry = iterator.next();
      record = entry.getValue();
      String fileName = record.getTrackFile();

      if (fileName != null) {
        // Only remove deleted tracks.
        List<Track> temp = null;

        TrackLoader loader = new TrackLoader(context);
        temp = loader.readTrackFile(context.getFilesDir(), folder + fileName);

        if (temp != null) {
          if (removeDeleted(temp)) {
            // Save track file.
            File track = new File(context.getFilesDir(), folder + fileName);
            TrackSaver saver = new TrackSaver(context);
            saver.saveTrack(context.getFilesDir(), folder + track.getName(), temp);
          }
        }
      }
    }
  }

  private int parseAddressId(String key) {
    String needle = ";addressId=";
    int index = key.indexOf(needle) + needle.length();
    // "clientId=A7;addressId=3": the needle starts at 11 and is 11 long, so substring(22) is "3".
    // A non-numeric tail throws NumberFormatException.
    return Integer.valueOf(key.substring(index));
  }

  private String parseClientId(String key) {
    String needle = "clientId=";
    int index = needle.length();
    String needle2 = ";addressId=";
    int index2 = key.indexOf(needle2);
    // Assumes the key starts with "clientId="; for the key above, substring(9, 11) is "A7".
    return key.substring(index, index2);
  }

  /**
   * The record never changes; the track stays null until assignTrackLocation finds a matching one.
   */
  public class Candidate {
    private final Geolocalisation record;
    private Track track;

    public Candidate(Geolocalisation record) {
      this.record = record;
    }

    public Geolocalisation getRecord() {
      return record;
    }

    public Track getTrack() {
      return this.track;
    }

    public void setTrack(Track track) {
      this.track = track;
    }
  }
}
