package model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A delivery round: id, label and status from the round list (desc, "tournee" elements; status 1
 * is an active round, to be played) and its routes. A step is a track's index counted across all
 * routes in order. The round's own files in the app's files dir start with "<id>_": the delivery
 * reports (.crl), the progress file (.crltmp) and an XML file. It travels as the "ROUND_KEY"
 * extra with its routes' ids, labels and file names; clients and tracks are loaded again from the
 * files.
 */
public class Round implements Parcelable {
    private final int id;
    private final String name;
    private final int status;
    private final List<Route> routes;
    private List<String> fileNames = new ArrayList<String>();
    private String tempFileName;
    private String xmlFileName;
    private boolean updatable;

    public Round(int id, String label, List<Route> routes, int status) {
        this.id = id;
        this.name = label;
        this.routes = routes;
        this.status = status;
    }

    /**
     * Takes the names of the round's files and of its routes' files that exist now in the files
     * dir. A round whose routes all have their client file is updatable.
     */
    public void loadRoutes(Context context) {
        fileNames = new ArrayList<String>();
        tempFileName = null;
        xmlFileName = null;
        String[] files = context.getFilesDir().list();
        for (String file : files != null ? files : new String[0]) {
            if (file.startsWith(id + "_")) {
                if (file.endsWith(".crl")) {
                    fileNames.add(file);
                } else if (file.endsWith(".crltmp")) {
                    tempFileName = file;
                } else if (file.endsWith(".xml")) {
                    xmlFileName = file;
                }
            }
        }
        updatable = !routes.isEmpty();
        for (Route route : routes) {
            route.loadFiles(context);
            updatable &= new File(context.getFilesDir(), route.getFileName()).exists();
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public int getRouteCount() {
        return routes.size();
    }

    /** The delivery reports (.crl) waiting for upload. */
    public List<String> getFileNames() {
        return fileNames;
    }

    /** The progress file (.crltmp), null when there is none. */
    public String getTempFileName() {
        return tempFileName;
    }

    public void setTempFileName(String tempFileName) {
        this.tempFileName = tempFileName;
    }

    public String getXmlFileName() {
        return xmlFileName;
    }

    public boolean isUpdatable() {
        return updatable;
    }

    public boolean isOutdated() {
        for (Route route : routes) {
            if (route.isOutdated()) {
                return true;
            }
        }
        return false;
    }

    /** True when at least one route has a track file. */
    public boolean hasTracks() {
        for (Route route : routes) {
            if (route.getTrackFile() != null) {
                return true;
            }
        }
        return false;
    }

    /** Played without guidance on some route: a route has no track file. */
    public boolean isDegradedMode() {
        for (Route route : routes) {
            if (route.getTrackFile() == null) {
                return true;
            }
        }
        return false;
    }

    /** A delivery report is made when some client has a line to deliver. */
    public boolean isCrlEnabled() {
        for (Route route : routes) {
            for (Client client : route.getClients()) {
                for (OrderLine line : client.getOrderLines()) {
                    if (line.getQuantity() > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The report leaves publication dates out when no line to deliver has one. */
    public boolean isDatesHidden() {
        for (Route route : routes) {
            for (Client client : route.getClients()) {
                for (OrderLine line : client.getOrderLines()) {
                    if (line.getQuantity() > 0 && line.getPublicationDate().length() > 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public int getStepCount() {
        int count = 0;
        for (Route route : routes) {
            count += route.getTracks().size();
        }
        return count;
    }

    /** The track at this step, null past the last one. */
    public Track getTrack(int step) {
        Route route = getRoute(step);
        return route == null ? null : route.getTracks().get(step - getRouteOffset(step));
    }

    /** The route holding this step, null past the last step. */
    public Route getRoute(int step) {
        int offset = 0;
        for (Route route : routes) {
            offset += route.getTracks().size();
            if (step < offset) {
                return route;
            }
        }
        return null;
    }

    /** The step of the first track of the route holding this step. */
    public int getRouteOffset(int step) {
        int offset = 0;
        for (Route route : routes) {
            if (step < offset + route.getTracks().size()) {
                break;
            }
            offset += route.getTracks().size();
        }
        return offset;
    }

    /** True when this step is its route's last track. */
    public boolean isAtRouteEnd(int step) {
        return step == getRouteOffset(step) + getRoute(step).getTracks().size() - 1;
    }

    /** True when this step is in the round's last route: after it, recording ends. */
    public boolean isPickup(int step) {
        return getRoute(step) == routes.get(routes.size() - 1);
    }

    /** The segments folded into this track when its route was normalized, else an empty list. */
    public List<Track> getTrackList(Track track) {
        for (Route route : routes) {
            if (route.getSegmentMap() != null && route.getSegmentMap().containsKey(track)) {
                return route.getSegmentMap().get(track);
            }
        }
        return new ArrayList<Track>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
        out.writeInt(status);
        out.writeStringList(fileNames);
        out.writeString(tempFileName);
        out.writeString(xmlFileName);
        out.writeInt(updatable ? 1 : 0);
        out.writeInt(routes.size());
        for (Route route : routes) {
            out.writeLong(route.getId());
            out.writeString(route.getName());
            out.writeString(route.getFileName());
            out.writeString(route.getTrackFile());
            out.writeString(route.getCreFile());
            out.writeString(route.getPortageFile());
        }
    }

    public static final Parcelable.Creator<Round> CREATOR = new Parcelable.Creator<Round>() {
        @Override
        public Round createFromParcel(Parcel in) {
            int id = in.readInt();
            String name = in.readString();
            int status = in.readInt();
            List<String> fileNames = in.createStringArrayList();
            String tempFileName = in.readString();
            String xmlFileName = in.readString();
            boolean updatable = in.readInt() == 1;
            List<Route> routes = new ArrayList<Route>();
            for (int i = in.readInt(); i > 0; i--) {
                routes.add(new Route(in.readLong(), in.readString(), in.readString(), in.readString(),
                        in.readString(), in.readString()));
            }
            Round round = new Round(id, name, routes, status);
            round.fileNames = fileNames;
            round.tempFileName = tempFileName;
            round.xmlFileName = xmlFileName;
            round.updatable = updatable;
            return round;
        }

        @Override
        public Round[] newArray(int size) {
            return new Round[size];
        }
    };
}
