/*
 * Converts lists of recorded tracks into a GPX 1.1 file in the app's external Download folder.
 * exportGpx walks each inner list of tracks, gathering track points with repeats removed into one
 * segment per list, plus a named waypoint for each track that has a delivery point. writeGpx then
 * writes all waypoints first, followed by the segments inside a single trk element. The file name
 * joins the sanitized title with today's compact date.
 */
package app.util;

import android.content.Context;
import android.location.Location;
import android.text.format.Time;
import android.util.Log;
import android.util.Xml;

import com.sollafen.roundnavigation.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import model.Client;
import model.Track;

/**
 * Exports recorded tracks and their delivery points to a GPX file.
 */
public class GpxExporter {
    public static File exportGpx(List<List<Track>> routeTracks, Context context, String title) {
        File outputDir = new File(context.getExternalFilesDir(null), "Download/");
        File outputFile = new File(outputDir, FileUtils.sanitizeFileName(title) + "-" + DateUtils.getTodayCompact() + ".gpx");
        // One entry per non-empty inner list of routeTracks.
        List<List<TrackPoint>> trackSegments = new ArrayList<List<TrackPoint>>();
        List<Waypoint> waypoints = new ArrayList<Waypoint>();

        for (List<Track> trackList : routeTracks) {
            List<TrackPoint> segment = new ArrayList<TrackPoint>();
            // Reset for each inner list, so repeat filtering and delivery-point numbering both
            // restart with every segment.
            Location lastLocation = null;
            int dp = 0;
            for (Track track : trackList) {
                if (track.hasDeliveryPoint()) {
                    dp++;
                    Waypoint wp = new Waypoint();
                    // The waypoint sits at the track's last location, so a track with a delivery
                    // point must hold at least one location.
                    Location dpLocation = track.getLocations().get(track.getLocations().size() - 1);
                    wp.latitude = dpLocation.getLatitude();
                    wp.longitude = dpLocation.getLongitude();
                    String clName = "";
                    for (Client c : track.getGroup().getClients()) {
                        // The first client name is preceded by a colon and later ones by
                        // semicolons, so clients A and B give ":A;B", added after the label and
                        // the number.
                        clName += clName.length() > 0 ? ";" : ":";
                        clName += c.getAddress().getName();
                    }

                    wp.name = context.getString(R.string.delivery_point_index) + dp + clName;
                    waypoints.add(wp);
                }

                for (Location loc : track.getLocations()) {
                    // A fix at zero distance from the previous one is skipped; lastLocation
                    // carries over between tracks of the same list, so a point repeated at a track
                    // boundary is dropped as well.
                    if (lastLocation == null || loc.distanceTo(lastLocation) > 0) {
                        TrackPoint tp = new TrackPoint();
                        tp.latitude = loc.getLatitude();
                        tp.longitude = loc.getLongitude();
                        tp.altitude = loc.getAltitude();
                        tp.speed = loc.getSpeed();
                        tp.time = loc.getTime();
                        segment.add(tp);
                    }

                    lastLocation = loc;
                }
            }

            if (segment.size() > 0) {
                trackSegments.add(segment);
            }
        }

        // Creates the folder before writing; a failed write returns null instead of the file.
        outputDir.mkdirs();
        return writeGpx(trackSegments, waypoints, context, outputFile) ? outputFile : null;
    }

    private static boolean writeGpx(List<List<TrackPoint>> trackSegments, List<Waypoint> waypoints, Context ctx, File gpxFile) {
        Time time = new Time(Time.TIMEZONE_UTC);
        try (FileOutputStream os = new FileOutputStream(gpxFile)) {

            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(os, "UTF-8");
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startDocument("UTF-8", true);
            // Binding the xsi prefix before the gpx start tag declares it on that element, so
            // schemaLocation can use it.
            serializer.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startTag(null, "gpx");
            serializer.attribute(null, "version", "1.1");

            serializer.attribute(null, "creator", ctx.getString(R.string.app_name));
            serializer.attribute("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
            // The default namespace is written as a plain attribute on the root element.
            serializer.attribute(null, "xmlns", "http://www.topografix.com/GPX/1/1");

            for (Waypoint wp : waypoints) {
                serializer.startTag(null, "wpt");
                serializer.attribute(null, "lat", String.valueOf(wp.latitude));
                serializer.attribute(null, "lon", String.valueOf(wp.longitude));

                serializer.startTag(null, "name");
                serializer.text(wp.name);
                serializer.endTag(null, "name");
                serializer.endTag(null, "wpt");
            }

            serializer.startTag(null, "trk");
            for (List<TrackPoint> trackPoints : trackSegments) {

                serializer.startTag(null, "trkseg");

                for (TrackPoint trkPt : trackPoints) {
                    serializer.startTag(null, "trkpt");
                    serializer.attribute(null, "lat", String.valueOf(trkPt.latitude));
                    serializer.attribute(null, "lon", String.valueOf(trkPt.longitude));
                    serializer.startTag(null, "ele");
                    serializer.text(String.valueOf(trkPt.altitude));
                    serializer.endTag(null, "ele");
                    serializer.startTag(null, "time");

                    // A single UTC Time is reused for every point, which is why the format ends in
                    // a literal Z.
                    time.set(trkPt.time);
                    serializer.text(time.format("%Y-%m-%dT%H:%M:%SZ"));
                    serializer.endTag(null, "time");
                    // Speed is written only when positive, so points without a measured speed
                    // leave the element out.
                    if (trkPt.speed > 0) {
                        serializer.startTag(null, "speed");
                        serializer.text(String.valueOf(trkPt.speed));
                        serializer.endTag(null, "speed");
                    }

                    serializer.endTag(null, "trkpt");
                }
                serializer.endTag(null, "trkseg");
            }
            serializer.endTag(null, "trk");

            serializer.endTag(null, "gpx");
            serializer.flush();
            serializer.endDocument();
            // True only once the whole document has been written; try-with-resources closes the
            // stream on every path.
            return true;
        } catch (RuntimeException e) {
            Log.e("GPXUtilities", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("GPXUtilities", e.getMessage(), e);
        }
        return false;
    }

    /**
     * Copies the Location fields that are written for each point; time holds the milliseconds that
     * Location reports.
     */
    public static class TrackPoint {
        public double latitude;
        public double longitude;
        public double altitude;
        public long time;
        public double speed;
    }

    /**
     * Position and label of one delivery point.
     */
    public static class Waypoint {
        public double latitude;
        public double longitude;
        public String name;
    }
}
