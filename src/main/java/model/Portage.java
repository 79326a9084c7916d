package model;

/**
 * Delivery instructions of one order line, as the .cli file holds them ("info_portage" and
 * "alerte_portage").
 */
public class Portage {
    private final String info;
    private final String alert;

    public Portage(String info, String alert) {
        this.info = info;
        this.alert = alert;
    }

    public String getInfo() {
        return info;
    }

    public String getAlert() {
        return alert;
    }

    /**
     * True when the line carries an alert text.
     */
    public boolean isAlert() {
        return alert.length() > 0;
    }
}
