/*
 * Writes an XML record of one route: a root element whose attributes are the route's computed
 * statistics, followed by the route's tracks in order. Tracks with recorded locations become GPS
 * point elements that list their clients. Tracks without locations list their clients directly
 * under the route element. Any I/O error is logged and the file is deleted.
 */
package report;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.util.Xml;

import app.core.RoundStats;
import app.net.ServerConfig;
import app.util.AppVersion;

import com.sollafen.roundnavigation.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

import model.Address;
import model.Client;
import model.Route;
import model.Track;

public class RecordReportManager {
    private final Context context;
    private final File file;
    /**
     * True only when the server configuration's publisher equals one fixed name. When true, each
     * client's third address line is added to the output if it is non-empty.
     */
    private final boolean includeVolet;

    public RecordReportManager(Context context, String fileName) {
        this.context = context;
        // The file is only created or overwritten when writeReport runs.
        file = new File(context.getFilesDir(), fileName);
        includeVolet = new ServerConfig(context).getPublisher().equals("Example-Press"); 
    }
    
    public void writeReport(Route route) {
        try {
            // Statistics are computed before the file is opened, so every attribute below comes
            // from a single compute() pass over the route.
            RoundStats stats = new RoundStats(route);
            stats.compute();
           FileOutputStream outputStream = new FileOutputStream(file);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(outputStream, "UTF-8"); 
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, "cre");
            serializer.attribute(null, "version", AppVersion.getVersionName(context)); 
            serializer.attribute(null, "creator", context.getString(R.string.app_name)); 
            serializer.startTag(null, "ilot");
            serializer.attribute(null, "id", String.valueOf(route.getId())); 
            // Distances are rounded to the nearest whole number; 1234.5 becomes 1235.
            serializer.attribute(null, "distance", String.valueOf(Math.round(stats.getDistance()))); 
            serializer.attribute(null, "nb_points_arret", String.valueOf(stats.getDeliveryPointCount())); 
            serializer.attribute(null, "nb_points_arret_vides", String.valueOf(stats.getEmptyCount())); 
            serializer.attribute(null, "nb_points_arret_permanents", String.valueOf(stats.getImmutableDeliveryPointCount())); 
            serializer.attribute(null, "nb_clients_a_reperer", String.valueOf(stats.getSpecialCount())); 
            serializer.attribute(null, "nb_traces_a_reenregistrer", String.valueOf(stats.getTracksToRemoveCount())); 
            serializer.attribute(null, "nb_clients_positionnes", String.valueOf(stats.getPositionedClientCount())); 
            serializer.attribute(null, "nb_clients_non_positionnes", String.valueOf(stats.getNonPositionedClientCount())); 
            serializer.attribute(null, "nb_clients_non_references", String.valueOf(stats.getNotFoundClientCount())); 
            serializer.attribute(null, "nb_erreurs_trace_gps", String.valueOf(stats.getTrackIssueCount())); 
            // Stays true until a track with locations has been written. Tracks without locations
            // leave it unchanged.
            boolean isFirst = true;
            for (Track track : route.getTracks()) {
                if (track.getLocations().size() > 0) {
                    // The first recorded track also writes its starting point
                    if ((isFirst == true) && (track.getLocations().size() > 1)) {
                        Location location = track.getLocations().get(0);
                        serializer.startTag(null, "point_gps");
                        serializer.attribute(null, "latitude", String.valueOf(location.getLatitude())); 
                        serializer.attribute(null, "longitude", String.valueOf(location.getLongitude())); 
                        serializer.endTag(null, "point_gps");
                    }
                    // Each track with locations writes its last location as the point that carries
                    // its clients. A first track with three locations yields two points, its first
                    // and last location, while a first track with one location yields only one.
                    Location location = track.getLocations().get(track.getLocations().size()-1);
                    serializer.startTag(null, "point_gps");
                    serializer.attribute(null, "latitude", String.valueOf(location.getLatitude())); 
                    serializer.attribute(null, "longitude", String.valueOf(location.getLongitude())); 
                    if (track.hasDeliveryPoint() == true) {
                        // A stop type is added only for tracks with a delivery point: permanent
                        // when the track is immutable, normal otherwise.
                        serializer.attribute(null, "type_point_arret", (track.isImmutable() == false) ? "normal" : "permanent"); 
                    }
                    serializer.attribute(null, "distance_trace", String.valueOf(Math.round(track.getLength()))); 
                    for (Client client : track.getGroup().getClients()) {
                        Address address = client.getAddress();
                        serializer.startTag(null, "client");
                        serializer.attribute(null, "id", address.getId());
                        serializer.attribute(null, "adresse_id", String.valueOf(address.getAddressId()));
                        if ((includeVolet == true) && (address.getLine3().length() > 0)) {
                            serializer.attribute(null, "adresse_volet_3", address.getLine3());
                        }
                        serializer.endTag(null, "client");
                    }
                    serializer.endTag(null, "point_gps");
                    isFirst = false;
                    // Skips the location-less branch below, so each client is written only once.
                    continue;
                }
                // Tracks with no locations list their clients directly under ilot, outside any
                // point_gps element.
                for (Client client : track.getGroup().getClients()) {
                    Address address = client.getAddress();
                    serializer.startTag(null, "client");
                    serializer.attribute(null, "id", address.getId());
                    serializer.attribute(null, "adresse_id", String.valueOf(address.getAddressId()));
                    if ((includeVolet == true) && (address.getLine3().length() > 0)) {
                        serializer.attribute(null, "adresse_volet_3", address.getLine3());
                    }
                    serializer.endTag(null, "client");
                }
            }  
            serializer.endTag(null, "ilot");
            serializer.endTag(null, "cre");
            serializer.flush();
            serializer.endDocument();
            outputStream.close();
        } catch (IOException ex) {
            Log.e("RecordReportManager", ex.getMessage(), ex);
            // No partial report is left: a route takes the names of the files that exist.
            file.delete();
        }
    }
}
