/*
 * Builds an XML delivery report for one round and writes it to a new file in the app's files
 * directory. The constructor walks every route, track and client once. It totals positive
 * order-line quantities per product, picks up a closing time, and deletes the round's
 * ProgressTmpFile when every ordered line already has a delivery count. writeReport then
 * serializes a root element with the round's attributes, followed by the product totals from
 * writeProducts and the served clients from writeClients. getFileName and hasClosingTime expose
 * state fixed at construction.
 */
package report;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import app.delivery3.ProgressTmpFile;
import app.util.AppVersion;
import app.util.DateUtils;

import com.sollafen.roundnavigation.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import model.Address;
import model.Client;
import model.DeliveryCount;
import model.OrderLine;
import model.Round;
import model.Route;
import model.Track;

public class PlayReportManager {
    private final Context context;
    private final File file;
    /**
     * Distribution date, read once at construction, so the report carries the date from when the
     * manager was created rather than from when it is written.
     */
    private final String date;
    private Round round;
    /**
     * Closing time of the last client whose closing time is non-null, in route, track and client
     * order. It stays null when no client has one.
     */
    private String closingTime;
    /**
     * One entry per product id seen on a positive-quantity line, in order of first appearance.
     * writeProducts emits them in this order.
     */
    private List<PlayProduct> products;

    public PlayReportManager(Context context, Round round) {
        this.context = context;
        this.round = round;
        // The name is the round id, an underscore, the current time in milliseconds and .crl;
        // round 12 at 5000 ms gives 12_5000.crl. The file itself is only created when writeReport
        // opens it.
        file = new File(context.getFilesDir(), round.getId()+"_"+System.currentTimeMillis()+".crl");
        date = DateUtils.getCurrentDate(context);
        products = new ArrayList<PlayProduct>();
        closingTime = null;
        // Stays true only if every positive-quantity line already has a delivery count. A round
        // with no such line also leaves it true.
        boolean isProgressComplete = true;
        for (Route route : round.getRoutes()) {
            for (Track track : route.getTracks()) {
                for (Client client : track.getGroup().getClients()) {
                    if (client.getClosingTime() != null) {
                        closingTime = client.getClosingTime();
                    }                    
                    for (OrderLine line : client.getOrderLines()) {
                        // Lines with zero or negative quantity are left out of both the totals and
                        // the progress check.
                        if (line.getQuantity() > 0) {
                            boolean found = false;
                            for (PlayProduct product : products) {
                                // Linear search by product id. Two lines of product 7 with
                                // quantities 3 and 2 give one entry whose theoretical and
                                // validated totals are both 5.
                                if (line.getProductId() == product.getProductId()) {
                                    int total = product.getQuantityTheoretical() + line.getQuantity();
                                    product.setQuantityTheoretical(total);
                                    product.setQuantityValidated(total);
                                    found = true;
                                }
                            }
                            if (found == false) {
                                // The first line seen for a product supplies its publication date.
                                // Later lines with the same id only add to the quantities.
                                products.add(new PlayProduct(line.getProductId(), line.getPublicationDate(), line.getQuantity(), line.getQuantity()));
                            }
                            if (line.getDeliveryCount() == null) {
                                isProgressComplete = false;
                            }
                        }
                    }
                }
            }
        }        
        if (isProgressComplete == true) {
            // This deletion happens during construction, whether or not writeReport is ever
            // called.
            new ProgressTmpFile(context, round).deleteFile();
        }
    }
    
    /**
     * Writes one client element per served client, each with one produit child per
     * positive-quantity line. Unserved clients are left out. The walk uses the same route, track
     * and client order as the constructor.
     */
    private void writeClients(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "clients_servis");
        for (Route route : round.getRoutes()) {
            for (Track track : route.getTracks()) {
                for (Client client : track.getGroup().getClients()) {
                    if (client.isServed()) {
                        Address address = client.getAddress();
                        serializer.startTag(null, "client");
                        serializer.attribute(null, "id", address.getId());
                        serializer.attribute(null, "adresse_id", String.valueOf(address.getAddressId()));
                        for (OrderLine line : client.getOrderLines()) {
                            if (line.getQuantity() > 0) {
                                // A line with no delivery count is recorded on the model as
                                // nothing delivered and its full quantity not delivered; quantity
                                // 4 becomes 0 delivered and 4 not delivered. This change stays on
                                // the OrderLine after the report is written.
                                if (line.getDeliveryCount() == null) {
                                    line.setDeliveryCount(new DeliveryCount(0, line.getQuantity()));
                                }
                                DeliveryCount delivery = line.getDeliveryCount();
                                serializer.startTag(null, "produit");
                                serializer.attribute(null, "id", String.valueOf(line.getProductId()));                                
                                // Each quantity element appears only when its value is above zero,
                                // so a fully delivered line has no qte_non_livree element and no
                                // reason.
                                if (delivery.getDelivered() > 0) {
                                    serializer.startTag(null, "qte_livree");
                                    serializer.text(String.valueOf(delivery.getDelivered()));
                                    serializer.endTag(null, "qte_livree"); 
                                }
                                if (delivery.getNotDelivered() > 0) {
                                    serializer.startTag(null, "qte_non_livree");
                                    serializer.text(String.valueOf(delivery.getNotDelivered()));
                                    serializer.endTag(null, "qte_non_livree");
                                    // The reason is written only alongside a non-zero undelivered
                                    // quantity.
                                    serializer.startTag(null, "motif_non_livraison");
                                    serializer.text(String.valueOf(delivery.getReason()));
                                    serializer.endTag(null, "motif_non_livraison");
                                }
                                serializer.endTag(null, "produit");
                            }
                        }
                        serializer.endTag(null, "client");
                    }            
                }
            }
        }
        serializer.endTag(null, "clients_servis");
    }

    /**
     * Writes the totals gathered by the constructor. Theoretical and validated quantities are
     * always equal here because both are set from the same value.
     */
    private void writeProducts(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "produits_servis");
        for (PlayProduct product : products) {
            serializer.startTag(null, "produit");
            serializer.attribute(null, "id", String.valueOf(product.getProductId())); 
            // Publication dates are left out when the round hides dates.
            if (round.isDatesHidden() == false) {
                serializer.startTag(null, "date_parution");
                serializer.text(product.getPublicationDate());
                serializer.endTag(null, "date_parution");
            }
            serializer.startTag(null, "qte_theorique");
            serializer.text(String.valueOf(product.getQuantityTheoretical()));
            serializer.endTag(null, "qte_theorique");
            serializer.startTag(null, "qte_validee");
            serializer.text(String.valueOf(product.getQuantityValidated()));
            serializer.endTag(null, "qte_validee");
            serializer.endTag(null, "produit"); 
        }
        serializer.endTag(null, "produits_servis");
    }
    
    /**
     * Creates or overwrites the report file, writing products before clients. An IOException is
     * logged and not rethrown, so callers get no signal of failure.
     */
    public void writeReport() {
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(outputStream, "UTF-8"); 
            // Turns on indented output through the standard XmlPull feature name.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, "crl");
            serializer.attribute(null, "version", AppVersion.getVersionName(context)); 
            serializer.attribute(null, "creator", context.getString(R.string.app_name)); 
            serializer.startTag(null, "tournee");
            serializer.attribute(null, "id", String.valueOf(round.getId()));             
            serializer.attribute(null, "date_distribution", date); 
            // closingTime is null when no client had one; hasClosingTime reports which case
            // applies.
            serializer.attribute(null, "horaire_cloture", this.closingTime);               
            writeProducts(serializer);
            writeClients(serializer);
            serializer.endTag(null, "tournee");
            serializer.endTag(null, "crl");
            serializer.flush();
            serializer.endDocument();
        } catch (IOException ex) {
            Log.e("PlayReportManager", ex.getMessage(), ex);
        }
    }
    
    public String getFileName() {
        return file.getName();
    }
    
    /**
     * True when at least one client in the round had a closing time at construction.
     */
    public boolean hasClosingTime() {
        return closingTime != null;
    }
    
    /**
     * Aggregated totals for one product id.
     */
    private class PlayProduct {
        private int productId;
        private String publicationDate;
        /**
         * Sum of the quantities of all positive-quantity lines with this product id.
         */
        private int quantityTheoretical;
        /**
         * Set together with quantityTheoretical at every change, so it always holds the same
         * value.
         */
        private int quantityValidated;

        private PlayProduct(int productId, String publicationDate, int quantityTheoretical, int quantityValidated) {
            this.productId = productId;
            this.publicationDate = publicationDate;
            this.quantityTheoretical = quantityTheoretical;
            this.quantityValidated = quantityValidated;
        }

        private int getQuantityTheoretical() {
            return quantityTheoretical;
        }

        private int getQuantityValidated() {
            return quantityValidated;
        }

        private int getProductId() {
            return productId;
        }

        public String getPublicationDate() {
            return publicationDate;
        }

        private void setQuantityTheoretical(int quantityTheoretical) {
            this.quantityTheoretical = quantityTheoretical;
        }

        private void setQuantityValidated(int quantityValidated) {
            this.quantityValidated = quantityValidated;
        }
    }
}
