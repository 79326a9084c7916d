package model;

/**
 * What was made of one order line's quantity: delivered, not delivered, and the reason
 * ("motif_non_livraison") of the not delivered part.
 */
public class DeliveryCount {
    private int delivered;
    private int notDelivered;
    private int reason;

    /**
     * The whole quantity delivered.
     */
    public DeliveryCount(int quantity) {
        this(quantity, 0);
    }

    public DeliveryCount(int delivered, int notDelivered) {
        this.delivered = delivered;
        this.notDelivered = notDelivered;
    }

    public int getDelivered() {
        return delivered;
    }

    public void setDelivered(int delivered) {
        this.delivered = delivered;
    }

    public int getNotDelivered() {
        return notDelivered;
    }

    public void setNotDelivered(int notDelivered) {
        this.notDelivered = notDelivered;
    }

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }
}
