package model;

/**
 * One product ("produit") a client receives, as the .cli file holds it, with what was delivered
 * of it once the carrier served the client.
 */
public class OrderLine {
    private final int productId;
    private final String productName;
    private final String editionLabel;
    private final Portage portage;
    private final String publicationDate;
    private final String distributionDate;
    private final int quantity;
    private final String suspension;
    private final String resumeDate;
    private final String publicationGroup;
    private DeliveryCount deliveryCount;

    public OrderLine(int productId, String productName, String editionLabel, Portage portage,
                     String publicationDate, String distributionDate, int quantity, String suspension,
                     String resumeDate, String publicationGroup) {
        this.productId = productId;
        this.productName = productName;
        this.editionLabel = editionLabel;
        this.portage = portage;
        this.publicationDate = publicationDate;
        this.distributionDate = distributionDate;
        this.quantity = quantity;
        this.suspension = suspension;
        this.resumeDate = resumeDate;
        this.publicationGroup = publicationGroup;
    }

    /**
     * A copy that shares the other line's delivery count.
     */
    public OrderLine(OrderLine other) {
        this(other.productId, other.productName, other.editionLabel, other.portage,
                other.publicationDate, other.distributionDate, other.quantity, other.suspension,
                other.resumeDate, other.publicationGroup);
        this.deliveryCount = other.deliveryCount;
    }

    public int getProductId() {
        return productId;
    }

    /** The product's label ("label_produit"). */
    public String getProductName() {
        return productName;
    }

    public String getEditionLabel() {
        return editionLabel;
    }

    public Portage getPortage() {
        return portage;
    }

    public String getPublicationDate() {
        return publicationDate;
    }

    public String getDistributionDate() {
        return distributionDate;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getSuspension() {
        return suspension;
    }

    public String getResumeDate() {
        return resumeDate;
    }

    public String getPublicationGroup() {
        return publicationGroup;
    }

    /**
     * A line with nothing to deliver is suspended.
     */
    public boolean isSuspended() {
        return quantity == 0;
    }

    /**
     * A line that resumes after a suspension ("date_reprise") is the one to highlight.
     */
    public boolean isPriority() {
        return resumeDate.length() > 0;
    }

    /**
     * Null until the carrier served the line.
     */
    public DeliveryCount getDeliveryCount() {
        return deliveryCount;
    }

    public void setDeliveryCount(DeliveryCount deliveryCount) {
        this.deliveryCount = deliveryCount;
    }

    /**
     * True when some of the quantity was delivered.
     */
    public boolean isDelivered() {
        return deliveryCount != null && deliveryCount.getDelivered() > 0;
    }
}
