/*
 * Converts between a list of Client objects and the CLI XML document. On reading, readClients
 * drives readClient, which hands its geolocalisations and produits children to their own readers.
 * Each reader consumes up to its element's closing tag, and skipElement drops unknown elements
 * whole, so each enclosing loop resumes at the next sibling. write builds the whole document in
 * memory with writeAddress then writeProducts per client before touching the file. Newlines in
 * address lines and portage info are escaped as a backslash followed by n on write and restored on
 * read. Empty or zero values are omitted on write and read back as "" or 0.
 */
package app.cli;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.util.Xml;

import com.sollafen.roundnavigation.R;

import app.util.AppVersion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import model.Address;
import model.Client;
import model.Demand;
import model.Geolocalisation;
import model.OrderLine;
import model.Portage;

/**
 * Parser/writer for the CLI xml file.
 * A root "cli" element holds "client" elements, each with its address parts,
 * geolocalisations and products.
 */
public class XmlCliFile implements CliFile {

    /**
     * Application context, used only by write to fetch the version name and the app_name string
     * for the root element's attributes.
     */
    private final Context context;

    public XmlCliFile(Context context) {
        this.context = context;
    }

    /**
     * Returns true only when str is non-empty and Long.parseLong accepts it; for example "12"
     * gives true while "", "1.5" and "12a" give false.
     */
    private boolean isLong(String str) {
        boolean result = false;
        // Empty is tested first so the usual missing-element case returns false without going
        // through an exception.
        if (str.length() > 0) {
            try {
                Long.parseLong(str);
                result = true;
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }

    /**
     * Both strings must be non-empty and parse as doubles; one bad half rejects the pair, e.g.
     * ("48.85", "") gives false and no Location is built.
     */
    private boolean isCoordinatePair(String latitude, String longitude) {
        boolean result = false;
        if (latitude.length() > 0 && longitude.length() > 0) {
            try {
                Double.parseDouble(latitude);
                Double.parseDouble(longitude);
                result = true;
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }

    /**
     * Expects the parser on the root cli start tag and appends one Client per client child as it
     * goes, so after an exception list still holds every client completed before the failure,
     * which check uses for its error message.
     */
    private void readClients(XmlPullParser parser, List<Client> list) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "cli");
        // Each child handler leaves the parser on its own closing tag, so the next END_TAG seen
        // here is the closing cli tag, which ends the loop.
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text and whitespace between children are ignored.
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            if (name.equals("client")) {
                list.add(readClient(parser));
            } else {
                skipElement(parser);
            }
        }
    }

    /**
     * Writes the id attribute, then geolocalisations, the locate request, the address id and the
     * six address lines, each element only when it has a value. It is called right after the
     * client start tag, which the attribute call needs, since XmlSerializer only accepts
     * attributes before any child content.
     */
    private void writeAddress(XmlSerializer serializer, Client client) throws IOException {
        Address address = client.getAddress();
        Demand demand = client.getDemand();
        String line1 = address.getLine1();
        String line2 = address.getLine2();
        String line3 = address.getLine3();
        String line4 = address.getLine4();
        String line5 = address.getLine5();
        String line6 = address.getLine6();
        //Make sure new lines are encoded
        line1 = replaceAll(line1, "\n", "\\n");
        line2 = replaceAll(line2, "\n", "\\n");
        line3 = replaceAll(line3, "\n", "\\n");
        line4 = replaceAll(line4, "\n", "\\n");
        line5 = replaceAll(line5, "\n", "\\n");
        line6 = replaceAll(line6, "\n", "\\n");
        serializer.attribute(null, "id", address.getId());
        // An empty list writes no geolocalisations wrapper; a non-empty one whose entries all lack
        // both an ilot id and a location writes an empty wrapper.
        if (address.getGeolocalisations().size() > 0) {
            serializer.startTag(null, "geolocalisations");
            for (Geolocalisation geolocalisation : address.getGeolocalisations()) {
                // An entry with neither an ilot id nor a location produces no element, matching
                // readGeolocalisation, which drops such entries on read.
                if ((geolocalisation.getIlotId() != null) || (geolocalisation.getLocation() != null)) {
                    serializer.startTag(null, "geolocalisation");
                }
                if (geolocalisation.getIlotId() != null) {//if id_Ilot is not null
                    serializer.startTag(null, "id_ilot");
                    serializer.text(String.valueOf(geolocalisation.getIlotId()));
                    serializer.endTag(null, "id_ilot");
                }
                if (geolocalisation.getLocation() != null) {
                    serializer.startTag(null, "latitude");
                    serializer.text(String.valueOf(geolocalisation.getLocation().getLatitude()));
                    serializer.endTag(null, "latitude");
                    serializer.startTag(null, "longitude");
                    serializer.text(String.valueOf(geolocalisation.getLocation().getLongitude()));
                    serializer.endTag(null, "longitude");
                }
                // Same test as the opening one, so start and end tags stay paired.
                if ((geolocalisation.getIlotId() != null) || (geolocalisation.getLocation() != null)) {
                    serializer.endTag(null, "geolocalisation");
                }
            }
            serializer.endTag(null, "geolocalisations");
        }
        // Zero is left out, and readClient turns a missing demande_reperage back into 0, so the
        // round trip keeps the value.
        if (demand.getLocateRequest() != 0) {
            serializer.startTag(null, "demande_reperage");
            serializer.text(String.valueOf(demand.getLocateRequest()));
            serializer.endTag(null, "demande_reperage");
        }
        // Same rule for the address id: 0 is omitted and read back as 0.
        if (address.getAddressId() != 0) {
            serializer.startTag(null, "adresse_id");
            serializer.text(String.valueOf(address.getAddressId())); //AddressId
            serializer.endTag(null, "adresse_id");
        }
        // Lines are tested after escaping; an empty line writes nothing and reads back as "".
        if (line1.length() > 0) {
            serializer.startTag(null, "adresse_volet_1");
            serializer.text(line1);
            serializer.endTag(null, "adresse_volet_1");
        }
        if (line2.length() > 0) {
            serializer.startTag(null, "adresse_volet_2");
            serializer.text(line2);
            serializer.endTag(null, "adresse_volet_2");
        }
        if (line3.length() > 0) {
            serializer.startTag(null, "adresse_volet_3");
            serializer.text(line3);
            serializer.endTag(null, "adresse_volet_3");
        }
        if (line4.length() > 0) {
            serializer.startTag(null, "adresse_volet_4");
            serializer.text(line4);
            serializer.endTag(null, "adresse_volet_4");
        }
        if (line5.length() > 0) {
            serializer.startTag(null, "adresse_volet_5");
            serializer.text(line5);
            serializer.endTag(null, "adresse_volet_5");
        }
        if (line6.length() > 0) {
            serializer.startTag(null, "adresse_volet_6");
            serializer.text(line6);
            serializer.endTag(null, "adresse_volet_6");
        }
    }

    /**
     * Writes one produit per order line inside a produits element that is emitted even when the
     * client has no order lines. Only the portage info is newline-escaped; the other text fields
     * are written as they are.
     */
    private void writeProducts(XmlSerializer serializer, Client client) throws IOException {
        serializer.startTag(null, "produits");
        for (OrderLine order : client.getOrderLines()) {
            int productId = order.getProductId();
            String productName = order.getProductName();
            String editionLabel = order.getEditionLabel();
            Portage portage = order.getPortage();
            String info = portage.getInfo();
            String publicationDate = order.getPublicationDate();
            String distributionDate = order.getDistributionDate();
            int quantity = order.getQuantity();
            String suspension = order.getSuspension();
            String resumeDate = order.getResumeDate();
            String publicationGroup = order.getPublicationGroup();
            //Make sure new lines are encoded
            info = replaceAll(info, "\n", "\\n");
            serializer.startTag(null, "produit");
            // prod_id has to be set right after startTag, before any child element.
            serializer.attribute(null, "prod_id", String.valueOf(productId));
            if (productName.length() > 0) {
                serializer.startTag(null, "label_produit");
                serializer.text(productName);
                serializer.endTag(null, "label_produit");
            }
            if (editionLabel.length() > 0) {
                serializer.startTag(null, "label_edition");
                serializer.text(editionLabel);
                serializer.endTag(null, "label_edition");
            }
            if (publicationDate.length() > 0) {
                serializer.startTag(null, "date_parution");
                serializer.text(publicationDate);
                serializer.endTag(null, "date_parution");
            }
            if (distributionDate.length() > 0) {
                serializer.startTag(null, "date_distribution");
                serializer.text(distributionDate);
                serializer.endTag(null, "date_distribution");
            }
            if (info.length() > 0) {
                serializer.startTag(null, "info_portage");
                serializer.text(info);
                serializer.endTag(null, "info_portage");
                // The alert is nested under the info test, so an alert on a portage with empty
                // info is not written, and readProduct then rebuilds the Portage with an empty
                // alert.
                if (portage.isAlert()) {
                    serializer.startTag(null, "alerte_portage");
                    serializer.text(portage.getAlert());
                    serializer.endTag(null, "alerte_portage");
                }
            }
            // The decimal form of an int is never empty, so qte is written for every product, 0
            // included.
            if (String.valueOf(quantity).length() > 0) {
                serializer.startTag(null, "qte");
                serializer.text(String.valueOf(quantity));
                serializer.endTag(null, "qte");
            }
            // A suspension text is written only while the order line reports itself suspended;
            // otherwise nothing is written and it reads back as "".
            if ((suspension.length() > 0) && order.isSuspended()) {
                serializer.startTag(null, "suspension");
                serializer.text(suspension);
                serializer.endTag(null, "suspension");
            }
            if (resumeDate.length() > 0) {
                serializer.startTag(null, "date_reprise");
                serializer.text(resumeDate);
                serializer.endTag(null, "date_reprise");
            }
            if (publicationGroup.length() > 0) {
                serializer.startTag(null, "groupe_parution");
                serializer.text(publicationGroup);
                serializer.endTag(null, "groupe_parution");
            }

            serializer.endTag(null, "produit");
        }
        serializer.endTag(null, "produits");
    }

    /**
     * Fields default to "" or an empty list, so a missing element leaves its default, and unknown
     * elements are skipped whole.
     */
    private Client readClient(XmlPullParser parser) throws IOException, XmlPullParserException {
        String line1 = "";
        String line2 = "";
        String line3 = "";
        String line4 = "";
        String line5 = "";
        String line6 = "";
        String locateRequest = "";
        String addressId = "";
        List<Geolocalisation> geolocalisations = new ArrayList<Geolocalisation>();
        List<OrderLine> orderLines = new ArrayList<OrderLine>();

        parser.require(XmlPullParser.START_TAG, null, "client");
        // Null when the attribute is absent; that null goes into the Address as is.
        String id = parser.getAttributeValue(null, "id");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            // Element order inside client does not matter; a repeated element overwrites the
            // earlier value, except geolocalisations and produits, which append to the same lists.
            if (name.equals("adresse_id")) {
                addressId = readText(parser);
            } else if (name.equals("demande_reperage")) {
                locateRequest = readText(parser);
            } else if (name.equals("adresse_volet_1")) {
                line1 = replaceAll(readText(parser), "\\n", "\n"); //Decode new lines
            } else if (name.equals("adresse_volet_2")) {
                line2 = replaceAll(readText(parser), "\\n", "\n"); //Decode new lines
            } else if (name.equals("adresse_volet_3")) {
                line3 = replaceAll(readText(parser), "\\n", "\n"); //Decode new lines
            } else if (name.equals("adresse_volet_4")) {
                line4 = replaceAll(readText(parser), "\\n", "\n"); //Decode new lines
            } else if (name.equals("adresse_volet_5")) {
                line5 = replaceAll(readText(parser), "\\n", "\n"); //Decode new lines
            } else if (name.equals("adresse_volet_6")) {
                line6 = replaceAll(readText(parser), "\\n", "\n"); //Decode new lines
            } else if (name.equals("geolocalisations")) {
                readGeolocalisations(parser, geolocalisations);
            } else if (name.equals("produits")) {
                readProducts(parser, orderLines);
            } else {
                skipElement(parser);
            }
        }
        // An empty adresse_id becomes 0; non-numeric text makes Integer.valueOf throw
        // NumberFormatException, which aborts the whole parse and is caught in check or read.
        Address address = new Address(id, line1, line2, line3, line4, line5, line6, (addressId.length() > 0) ? Integer.valueOf(addressId) : 0, geolocalisations);
        // demande_reperage follows the same rule: empty gives 0, non-numeric text aborts the
        // parse.
        Demand demand = new Demand((locateRequest.length() > 0) ? Integer.valueOf(locateRequest) : 0);
        return new Client(address, orderLines, demand);
    }

    /**
     * Reads one geolocalisation; returns null when it has neither valid coordinates nor a valid ilot id.
     */
    private Geolocalisation readGeolocalisation(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The three texts start empty, so missing children fail the validity checks below rather
        // than throwing.
        String latitude = "";
        String longitude = "";
        String ilotId = "";
        Geolocalisation result = null;
        parser.require(XmlPullParser.START_TAG, null, "geolocalisation");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            if (name.equals("latitude")) {
                latitude = readText(parser);
            } else if (name.equals("longitude")) {
                longitude = readText(parser);
            } else if (name.equals("id_ilot")) {
                ilotId = readText(parser);
            } else {
                skipElement(parser);
            }
        }
        // The two parts are optional and independent: latitude "48.85", longitude "2.35" and
        // id_ilot "" give a Geolocalisation with a Location only, while id_ilot "17" with bad
        // coordinates gives one with only the ilot id 17.
        Geolocalisation loc = new Geolocalisation();
        boolean save = false;
        if (isCoordinatePair(latitude, longitude)) {
            // The provider name "gps" is set on every Location read from the file.
            Location location = new Location("gps");
            location.setLatitude(Double.valueOf(latitude));
            location.setLongitude(Double.valueOf(longitude));
            loc.setLocation(location);
            save = true;
        }
        if (isLong(ilotId)) {
            loc.setIlotId(Long.valueOf(ilotId));
            save = true;
        }
        // save records whether any part was valid; without it an empty Geolocalisation would be
        // returned instead of null.
        if (save) {
            result = loc;
        }
        return result;
    }

    /**
     * Appends each usable geolocalisation child to list; entries for which readGeolocalisation
     * returns null are dropped without notice.
     */
    private void readGeolocalisations(XmlPullParser parser, List<Geolocalisation> list) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "geolocalisations");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            if (name.equals("geolocalisation")) {
                Geolocalisation loc = readGeolocalisation(parser);
                if (loc != null)
                    list.add(loc);
            } else {
                skipElement(parser);
            }
        }
    }

    /**
     * Texts default to "" and numbers to 0 when their element is missing or empty. The portage
     * info is the only field whose escaped newlines are decoded.
     */
    private OrderLine readProduct(XmlPullParser parser) throws IOException, XmlPullParserException {
        String productName = "";
        String editionLabel = "";
        String publicationDate = "";
        String distributionDate = "";
        String info = "";
        String alert = "";
        String qteText = "";
        String resumeDate = "";
        String publicationGroup = "";
        String suspension = "";
        int productId = 0;
        int qte = 0;

        parser.require(XmlPullParser.START_TAG, null, "produit");
        // Read while the parser is still on the start tag, the only point where its attributes are
        // available.
        String id = parser.getAttributeValue(null, "prod_id");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            if (name.equals("label_produit")) {
                productName = readText(parser);
            } else if (name.equals("label_edition")) {
                editionLabel = readText(parser);
            } else if (name.equals("date_parution")) {
                publicationDate = readText(parser);
            } else if (name.equals("date_distribution")) {
                distributionDate = readText(parser);
            } else if (name.equals("info_portage")) {
                info = replaceAll(readText(parser), "\\n", "\n"); //Decode new lines
            } else if (name.equals("alerte_portage")) {
                alert = readText(parser);
            } else if (name.equals("qte")) {
                qteText = readText(parser);
            } else if (name.equals("suspension")) {
                suspension = readText(parser);
            } else if (name.equals("date_reprise")) {
                resumeDate = readText(parser);
            } else if (name.equals("groupe_parution")) {
                publicationGroup = readText(parser);
            } else {
                skipElement(parser);
            }
        }
        Portage portage = new Portage(info, alert);

        // An empty prod_id gives product 0; non-numeric text throws and aborts the parse.
        if (id.length() > 0) {
            productId = Integer.valueOf(id);
        }

        // Same rule for qte: "" gives 0, and "<qte>3</qte>" gives 3.
        if (qteText.length() > 0) {
            qte = Integer.valueOf(qteText);
        }

        return new OrderLine(productId, productName, editionLabel, portage, publicationDate, distributionDate, qte, suspension, resumeDate, publicationGroup);
    }

    /**
     * Appends one OrderLine per produit child, in document order.
     */
    private void readProducts(XmlPullParser parser, List<OrderLine> list) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "produits");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            if (name.equals("produit")) {
                list.add(readProduct(parser));
            } else {
                skipElement(parser);
            }
        }
    }

    /**
     * Returns the element's text and leaves the parser on that element's end tag. For an empty
     * element such as <qte></qte> the next event is already the END_TAG, so "" is returned and the
     * parser stays there; either way the caller's loop resumes at the right place.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // nextTag moves past the text to the closing tag and throws if anything other than
            // whitespace comes first, such as a nested element.
            parser.nextTag();
        }
        return result;
    }

    /**
     * Replaces every occurrence of de in str with to, scanning left to right. Example: "a",
     * newline, "b" with de a newline and to a backslash plus n: x=1 appends "a" and the escape, i
     * becomes 2, the next search fails, "b" is appended and i is set to -1, giving "a", backslash,
     * "n", "b".
     */
    private String replaceAll(String str, String de, String to) {
        // When de is absent the original string is returned without building a buffer.
        if (str.indexOf(de) >= 0) {
            StringBuffer buf = new StringBuffer();
            int i = 0;
            while (i >= 0) {
                int x = str.indexOf(de, i);
                if (x >= 0) {
                    buf.append(str.substring(i, x));
                    buf.append(to);
                    // Searching resumes after the matched text, so inserted text is never
                    // rescanned.
                    i = x + de.length();
                } else {
                    buf.append(str.substring(i, str.length()));
                    // x is -1 here, which ends the loop.
                    i = x;
                }
            }
            return buf.toString();
        }
        return str;
    }

    /**
     * Consumes the current element and everything inside it, leaving the parser on its matching
     * end tag so the caller's loop continues with the next sibling. Example: for <x><y/></x> depth
     * goes 1, then 2 at <y>, 1 at </y> and 0 at </x>.
     */
    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Must be called on a start tag; otherwise the depth count would not match an element.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            // Text and other events leave depth unchanged.
            switch (parser.next()) {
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
     * Writes the list of clients to the specified file in the XML format
     *
     * @param file     target file
     * @param clients  data to be written
     * @param distDate distribution's date, may be null
     */
    @Override
    public void write(File file, List<Client> clients, String distDate) {
        // The whole file is rewritten from the given list, only once the whole document is built,
        // so a client that fails to serialize leaves the file as it was.
        try {
            // The document is built in this buffer and copied to the file only after endDocument.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            XmlSerializer serializer = Xml.newSerializer();
            // UTF-8 is used both for the stream and for the declaration startDocument writes, so
            // the two agree.
            serializer.setOutput(outputStream, "UTF-8");
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, "cli");
            // Root attributes must be written before the first client child.
            serializer.attribute(null, "version", AppVersion.getVersionName(context));
            serializer.attribute(null, "creator", context.getString(R.string.app_name));
            // A null date omits the attribute, and readDistributionDate then falls back to the
            // first non-empty date_distribution found in a product.
            if (distDate != null) {
                serializer.attribute(null, "cli_date_distribution", distDate);
            }
            for (Client client : clients) {
                serializer.startTag(null, "client");
                writeAddress(serializer, client);
                writeProducts(serializer, client);
                serializer.endTag(null, "client");
            }
            serializer.flush();
            serializer.endDocument();
            // FileOutputStream replaces any previous content of the file, and try-with-resources
            // closes it even when the write fails.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(outputStream.toByteArray());
            }
        } catch (RuntimeException e) {
            // Failures are only logged; write returns normally and the caller gets no signal that
            // the file was not written.
            Log.e("XmlCliFile", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("XmlCliFile", e.getMessage(), e);
        }
    }

    /**
     * Parses the whole file only to validate it. A parse failure sets the error flag and, when
     * clients were read before it, puts the last good client's id in the error message; a clean
     * parse is then scanned for duplicates.
     */
    @Override
    public CliParseResult check(File file) {
        CliParseResult result = new CliParseResult();
        List<Client> clients = new ArrayList<Client>();

        try (FileInputStream in = new FileInputStream(file)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the XML declaration or the
            // bytes.
            parser.setInput(in, null);
            // Moves to the root start tag, past the declaration and any whitespace, as readClients
            // requires.
            parser.nextTag();
            readClients(parser, clients);
        } catch (Exception e) {
            // Any exception counts as a parse error, including a missing file, malformed XML or a
            // non-numeric number.
            result.setError(true);
            Log.e("XmlCliFile", e.getMessage(), e);
        }

        // A duplicate is two clients with the same id and the same address id; the map holds, per
        // id, the address ids already seen. Example: ("A",1) and ("A",2) pass, and a later ("A",1)
        // marks "A" as duplicate.
        if (!result.isError()) {
            //Check for duplicate ListeCli Address
            Map<String, List<Integer>> cliMap = new HashMap<String, List<Integer>>();
            for (Client client : clients) {
                String id = client.getAddress().getId();
                int addressId = client.getAddress().getAddressId();
                List<Integer> cliIds = cliMap.get(id);
                if (cliIds != null) {
                    // The scan continues after a duplicate, so setDuplicateId is called once per
                    // duplicate found.
                    if (cliIds.contains(addressId)) {
                        result.setDuplicateId(id);
                        result.setError(true);
                    } else {
                        cliIds.add(addressId);
                    }
                } else {
                    cliIds = new ArrayList<Integer>();
                    cliIds.add(addressId);
                    cliMap.put(id, cliIds);
                }
            }
        } else {
            // The last entry of the partial list is the last client completed before the failure,
            // which shows where parsing stopped; with nothing read, no message is set.
            if (clients.size() > 0) {
                result.setErrorMessage(clients.get(clients.size() - 1).getAddress().getId()); //get the last client id read
            }
        }
        return result;
    }

    /**
     * Reads clients from the specified file
     *
     * @param file source file
     * @return data
     */
    @Override
    public List<Client> read(File file) {
        // Holds clients read before any failure; the error is only logged, so a bad file yields a
        // partial or empty list with no other signal.
        List<Client> clients = new ArrayList<Client>();
        try (FileInputStream in = new FileInputStream(file)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            readClients(parser, clients);
        } catch (Exception e) {
            Log.e("XmlCliFile", e.getMessage(), e);
        }
        return clients;
    }

    /**
     * Returns the distribution date of the specified file
     *
     * @param file source file
     * @return date if found, otherwise null
     */
    @Override
    public String readDistributionDate(File file) {
        // Stays null when neither the root attribute nor a non-empty date_distribution is found,
        // or when opening or parsing fails.
        String result = null;
        try (FileInputStream in = new FileInputStream(file)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            // A root other than cli makes require throw; the exception is logged below and null is
            // returned.
            parser.require(parser.START_TAG, null, "cli");
            // The root attribute written by write takes precedence over any date inside the
            // products.
            result = parser.getAttributeValue(null, "cli_date_distribution");

            // Walks every event of the document, nested ones included, until a date is found or
            // the document ends, so date_distribution is matched at any depth.
            while (result == null && parser.next() != XmlPullParser.END_DOCUMENT) {

                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                String name = parser.getName();

                if (name.equals("date_distribution")) {
                    result = readText(parser);
                    if (result.length() > 0) {
                        break; //found it
                    }
                    // An empty date_distribution resets result to null so the loop condition keeps
                    // searching.
                    result = null;
                } //</date_distribution>

            } //while
        } catch (Exception e) {
            Log.e("XmlCliFile", e.getMessage(), e);
        }
        // The date is returned as the raw text from the file, unparsed.
        return result;
    }

}
