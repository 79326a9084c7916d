package model;

import java.util.ArrayList;
import java.util.List;

/**
 * The clients served at one delivery point, with the point's note (the .rnt "bloc note"). Outside
 * clients are those a stored track holds but the route's client file no longer lists.
 */
public class ClientGroup {
    private List<Client> clients;
    private List<Client> outsideClients;
    private String note;

    public ClientGroup() {
        this(new ArrayList<Client>(), "");
    }

    public ClientGroup(List<Client> clients, String note) {
        this(clients, new ArrayList<Client>(), note);
    }

    public ClientGroup(List<Client> clients, List<Client> outsideClients, String note) {
        this.clients = clients;
        this.outsideClients = outsideClients;
        this.note = note;
    }

    public List<Client> getClients() {
        return clients;
    }

    public void setClients(List<Client> clients) {
        this.clients = clients;
    }

    public List<Client> getOutsideClients() {
        return outsideClients;
    }

    public void setOutsideClients(List<Client> outsideClients) {
        this.outsideClients = outsideClients;
    }

    /** The clients, then the outside clients. */
    public List<Client> getAllClients() {
        List<Client> all = new ArrayList<Client>(clients);
        all.addAll(outsideClients);
        return all;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /** Takes other's clients that this group lacks, and other's note when this one has none. */
    public void merge(ClientGroup other) {
        for (Client client : other.getClients()) {
            if (!clients.contains(client)) {
                clients.add(client);
            }
        }
        if (note.length() == 0) {
            note = other.getNote();
        }
    }

    /** True when a client has a line with a quantity to deliver. */
    public boolean hasDeliveries() {
        for (Client client : clients) {
            for (OrderLine line : client.getOrderLines()) {
                if (line.getQuantity() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when a client has a request not answered yet (a pickup). */
    public boolean hasPickups() {
        for (Client client : clients) {
            if (client.getDemand().isPending()) {
                return true;
            }
        }
        return false;
    }

    /** True when no client has a line left to deliver. */
    public boolean isDelivered() {
        for (Client client : clients) {
            if (client.isPending()) {
                return false;
            }
        }
        return true;
    }

    /** True while a client is still to be delivered. */
    public boolean isServing() {
        return !isDelivered();
    }
}
