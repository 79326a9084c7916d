package model;

import java.util.ArrayList;
import java.util.List;

/**
 * A client of a route: its address and order lines and its locate request, as the .cli file
 * holds them; the position of its mailbox and its note, as the .rnt track file holds them; and
 * what the carrier did while serving it.
 */
public class Client {
    private final Address address;
    private final List<OrderLine> orderLines;
    private final Demand demand;
    private int balPosition;
    private int status;
    private String note;
    private String closingTime;

    /**
     * A client read from a .cli file.
     */
    public Client(Address address, List<OrderLine> lines, Demand demand) {
        this(address, 0, 0, lines, "", demand);
    }

    /**
     * A client read from a track file.
     */
    public Client(Address address, int balPosition, String note) {
        this(address, balPosition, 0, new ArrayList<OrderLine>(), note, new Demand(Demand.DEFAULT));
    }

    public Client(Address address, int balPosition, int status, List<OrderLine> lines, String note) {
        this(address, balPosition, status, lines, note, new Demand(Demand.DEFAULT));
    }

    public Client(Address address, int balPosition, int status) {
        this(address, balPosition, status, new ArrayList<OrderLine>(), "");
    }

    private Client(Address address, int balPosition, int status, List<OrderLine> lines, String note, Demand demand) {
        this.address = address;
        this.balPosition = balPosition;
        this.status = status;
        this.orderLines = lines;
        this.note = note;
        this.demand = demand;
    }

    public Address getAddress() {
        return address;
    }

    public List<OrderLine> getOrderLines() {
        return orderLines;
    }

    public Demand getDemand() {
        return demand;
    }

    /**
     * Where the mailbox stands from the track: 0 right, 1 left, 2 in front.
     */
    public int getBalPosition() {
        return balPosition;
    }

    public void setBalPosition(int balPosition) {
        this.balPosition = balPosition;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The carrier's note ("mini bloc note"), never null.
     */
    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * When the carrier last closed this client's delivery, null before.
     */
    public String getClosingTime() {
        return closingTime;
    }

    public void setClosingTime(String closingTime) {
        this.closingTime = closingTime;
    }

    /**
     * The distinct delivery instructions of its lines, one a line.
     */
    public String getRouting() {
        List<String> infos = new ArrayList<String>();
        for (OrderLine line : orderLines) {
            String info = line.getPortage().getInfo();
            if (info.length() > 0 && !infos.contains(info)) {
                infos.add(info);
            }
        }
        return String.join("\n", infos);
    }

    /**
     * True when a line's instructions carry an alert.
     */
    public boolean isRoutingHighlighted() {
        for (OrderLine line : orderLines) {
            if (line.getPortage().isAlert()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the carrier has something to do here: a quantity to deliver or a request.
     */
    public boolean isActive() {
        for (OrderLine line : orderLines) {
            if (line.getQuantity() > 0) {
                return true;
            }
        }
        return demand.isActive();
    }

    /**
     * True while a line with a quantity has no delivery count.
     */
    public boolean isPending() {
        for (OrderLine line : orderLines) {
            if (line.getQuantity() > 0 && line.getDeliveryCount() == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * True once a line has a delivery count.
     */
    public boolean isServed() {
        for (OrderLine line : orderLines) {
            if (line.getDeliveryCount() != null) {
                return true;
            }
        }
        return false;
    }
}
