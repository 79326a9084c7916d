package model;

/**
 * One row of a distribution list: an order line of a client (by its index in the client's order
 * lines), shown as delivered or not delivered.
 */
public class DeliveryEntry {
    private final Client client;
    private final int lineIndex;
    private boolean delivered;

    /**
     * The row shows delivered when the count has a delivered part. The first argument, the
     * track's grouping, is not kept: no row reads it.
     */
    public DeliveryEntry(boolean grouped, Client client, int lineIndex, DeliveryCount count) {
        this(grouped, client, lineIndex, count, count != null && count.getDelivered() > 0);
    }

    public DeliveryEntry(boolean grouped, Client client, int lineIndex, DeliveryCount count, boolean delivered) {
        this.client = client;
        this.lineIndex = lineIndex;
        this.delivered = delivered;
    }

    public Client getClient() {
        return client;
    }

    public int getLineIndex() {
        return lineIndex;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }
}
