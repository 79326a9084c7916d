package model;

import java.util.ArrayList;
import java.util.List;

/**
 * A client's identity and postal address as the .cli file holds them: the client id, the
 * address id (one client may have several addresses), the six address lines ("adresse_volet_1"
 * to "_6": two name lines, then four address lines) and the address's geolocalisations.
 */
public class Address {
    private final String id;
    private final String line1;
    private final String line2;
    private final String line3;
    private final String line4;
    private final String line5;
    private final String line6;
    private final int addressId;
    private final List<Geolocalisation> geolocalisations;

    public Address(String id, String line1, String line2, String line3, String line4, String line5,
                   String line6, int addressId, List<Geolocalisation> geolocalisations) {
        this.id = id;
        this.line1 = line1;
        this.line2 = line2;
        this.line3 = line3;
        this.line4 = line4;
        this.line5 = line5;
        this.line6 = line6;
        this.addressId = addressId;
        this.geolocalisations = geolocalisations;
    }

    /**
     * The key alone, as a track file holds it: empty lines, no geolocalisation.
     */
    public Address(String clientId, int addressId) {
        this(clientId, "", "", "", "", "", "", addressId, new ArrayList<Geolocalisation>());
    }

    /** The client id. */
    public String getId() {
        return id;
    }

    public int getAddressId() {
        return addressId;
    }

    public String getLine1() {
        return line1;
    }

    public String getLine2() {
        return line2;
    }

    public String getLine3() {
        return line3;
    }

    public String getLine4() {
        return line4;
    }

    public String getLine5() {
        return line5;
    }

    public String getLine6() {
        return line6;
    }

    public List<Geolocalisation> getGeolocalisations() {
        return geolocalisations;
    }

    /**
     * The non-empty name lines (1 and 2), joined by a space.
     */
    public String getName() {
        return join(" ", line1, line2);
    }

    /**
     * The non-empty address lines (3 to 6), joined by ", ".
     */
    public String getAddress() {
        return join(", ", line3, line4, line5, line6);
    }

    private static String join(String separator, String... lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            if (line.length() > 0) {
                if (text.length() > 0) {
                    text.append(separator);
                }
                text.append(line);
            }
        }
        return text.toString();
    }
}
