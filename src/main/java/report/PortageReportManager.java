/*
 * Keeps a per-route XML file of client demand answers and merges new answers into it. saveReport
 * first reads the existing file through readReport, a pull parser that descends into the ilot
 * element and collects one PortageClient per client element. It then merges the route's clients
 * into that list by id and address id, and finally rewrites the whole file, or deletes it when the
 * list is empty. Reading and writing share the file named at construction and the same element
 * names, so a change to one side must be matched on the other.
 */
package report;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import app.util.AppVersion;

import com.sollafen.roundnavigation.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import model.Address;
import model.Client;
import model.Demand;
import model.Route;
import model.Track;

public class PortageReportManager {
    private final Context context;
    private final File file;

    public PortageReportManager(Context context, String fileName) {
        this.context = context;
        // Only builds the path inside the app's files directory; nothing is read or created here.
        file = new File(context.getFilesDir(), fileName);
    }

    /**
     * Expects the parser on the ilot start tag and returns once its matching end tag is reached.
     * Client children are parsed, and any other child element is skipped whole.
     */
    private void parseStops(XmlPullParser parser, List<PortageClient> items) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "ilot");
        // next() returns END_TAG here only for ilot itself, because parseClient and skipElement
        // each consume their element through its end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("client")) {
                items.add(parseClient(parser));
            } else {
                skipElement(parser);
            }
        }
    }

    /**
     * Reads id and adresse_id from attributes, then the response status and refusal reason from
     * child elements in any order.
     */
    private PortageClient parseClient(XmlPullParser parser) throws IOException, XmlPullParserException  {
        parser.require(XmlPullParser.START_TAG, null, "client");
        String id = parser.getAttributeValue(null, "id");
        String addressId = parser.getAttributeValue(null, "adresse_id");
        String status = "";
        String motif = "";
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("reponse_reperage")) {
                status = readText(parser);
            } else if (name.equals("motif_refus_portage")) {
                motif = readText(parser);
            } else {
                skipElement(parser);
            }
        }
        // A missing motif becomes 0. A missing or non-numeric status or adresse_id makes
        // Integer.valueOf throw NumberFormatException, which readReport catches, returning the
        // clients parsed so far.
        return new PortageClient(id, Integer.valueOf(addressId), Integer.valueOf(status), (motif.length() > 0) ? Integer.valueOf(motif) : 0);
    }

    /**
     * Returns the element's text and leaves the parser on its end tag. For an empty element,
     * next() already lands on the end tag and an empty string is returned.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    // Skips the current start tag together with all of its nested elements
    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting depth. For <a><b/></a> starting on a, the start of b raises depth to 2,
        // its end lowers it to 1, and the end of a brings it to 0 and stops the loop.
        int depth = 1;
        while (depth != 0) {
            int nextElement = parser.next();
            switch (nextElement) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Matches on both client id and address id. Every match takes the demand's status and motif,
     * and a new entry is appended when nothing matches.
     */
    private void mergeClient(List<PortageClient> items, String id, int addressId, Demand demand) {
        boolean found = false;
        for (PortageClient client : items) {
            if (id.equals(client.getId()) && (addressId == client.getAdresseId())) {
                found = true;
                client.setReponse(demand.getStatus());
                client.setMotif(demand.getMotif());
            }
        }
        if (found == false) {
            items.add(new PortageClient(id, addressId, demand.getStatus(), demand.getMotif()));
        }
    }

    /**
     * Rewrites the file from scratch with all items, under a single ilot element carrying the
     * route id. Errors are logged and not rethrown.
     */
    private void writeFile(long routeId, List<PortageClient> items) {
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(outputStream, "UTF-8"); 
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, "crar");
            serializer.attribute(null, "version", AppVersion.getVersionName(context)); 
            serializer.attribute(null, "creator", context.getString(R.string.app_name)); 
            serializer.startTag(null, "ilot");
            serializer.attribute(null, "id", String.valueOf(routeId)); 
            for (PortageClient item : items) {
                serializer.startTag(null, "client");
                serializer.attribute(null, "id", item.getId());
                serializer.attribute(null, "adresse_id", String.valueOf(item.getAdresseId()));
                serializer.startTag(null, "reponse_reperage");
                serializer.text(String.valueOf(item.getReponse()));
                serializer.endTag(null, "reponse_reperage");
                // The refusal reason is written only for refused answers, so any other answer is
                // read back with motif 0.
                if (item.getReponse() == Demand.STATUS_REFUSED) {
                    serializer.startTag(null, "motif_refus_portage");
                    serializer.text(String.valueOf(item.getMotif()));
                    serializer.endTag(null, "motif_refus_portage");
                }
                serializer.endTag(null, "client");
            }
            serializer.endTag(null, "ilot");
            serializer.endTag(null, "crar");
            serializer.flush();
            serializer.endDocument();
        } catch (IOException ex) {
            Log.e("PortageReportManager", ex.getMessage(), ex);
        }
    }
    
    /**
     * Returns an empty list when the file does not exist. On any parse or I/O exception, the error
     * is logged and the items gathered up to that point are returned.
     */
    public List<PortageClient> readReport() {
        List<PortageClient> items = new ArrayList<PortageClient>();
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                // The first nextTag moves to the root crar element, the second to its first child
                // start tag, which parseStops requires to be ilot.
                parser.nextTag();
                parser.nextTag();
                parseStops(parser, items);
            } catch (Exception ex) {
                Log.e("PortageReportManager", ex.getMessage(), ex);
            }
        }
        return items;
    }
    
    public void saveReport(Route route) {
        // Starting from the stored answers keeps clients saved earlier even when the route no
        // longer lists them.
        List<PortageClient> items  = readReport();
        for (Track track : route.getTracks()) {
            for (Client client : track.getGroup().getClients()) {
                Address address = client.getAddress();
                Demand demand = client.getDemand();
                // Clients still in the route's tracks are merged only when they have an answer.
                // Completed clients below are merged whatever their status.
                if (demand.getStatus() != Demand.STATUS_NONE) {
                    mergeClient(items, address.getId(), address.getAddressId(), demand);
                }
            }
        }
        for (Client client : route.getCompletedClients()) {
            Address address = client.getAddress();
            Demand demand = client.getDemand();
            mergeClient(items, address.getId(), address.getAddressId(), demand);
        }
        // An empty result removes an existing file; a non-empty one replaces it.
        if ((items.size() == 0) && file.exists()) {
            file.delete();
        } else if (items.size() > 0) {
            writeFile(route.getId(), items);
        }
    }
    

    public File getFile() {
        return file;
    }

    /**
     * One stored answer: client id, address id, response status and refusal reason.
     */
    public class PortageClient {
        private String clientId;
        private int addressId;
        private int reponse;
        private int motif;

        public PortageClient(String clientId, int addressId, int reponse, int motif) {
            this.clientId = clientId;
            this.addressId = addressId;
            this.reponse = reponse;
            this.motif = motif;
        }

        public int getAdresseId() {
            return addressId;
        }

        public String getId() {
            return clientId;
        }

        public int getMotif() {
            return motif;
        }

        public int getReponse() {
            return reponse;
        }

        public void setMotif(int motif) {
            this.motif = motif;
        }

        public void setReponse(int reponse) {
            this.reponse = reponse;
        }
    }
}
