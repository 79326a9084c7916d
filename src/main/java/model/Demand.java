package model;

/**
 * A client's locate ("repérage") request and the carrier's answer to it: the request is the .cli
 * "demande_reperage", the answer is the .crar "reponse_reperage" with its "motif_refus_portage".
 */
public class Demand {
    /** No request. */
    public static final int DEFAULT = 0;
    /** Not answered yet. */
    public static final int STATUS_NONE = -1;
    /** Answers, as positions in the portage_request_response arrays (0 accepts). */
    public static final int STATUS_REFUSED = 1;
    public static final int RESPONSE_POSTPONED = 2;

    private int locateRequest;
    private int status = STATUS_NONE;
    private int motif;
    private int accepted;

    public Demand(int locateRequest) {
        this.locateRequest = locateRequest;
    }

    public int getLocateRequest() {
        return locateRequest;
    }

    public void setLocateRequest(int locateRequest) {
        this.locateRequest = locateRequest;
    }

    /**
     * True when the client has a request.
     */
    public boolean isActive() {
        return locateRequest != DEFAULT;
    }

    /**
     * True when the client has a request that is not answered yet.
     */
    public boolean isPending() {
        return isActive() && status == STATUS_NONE;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMotif() {
        return motif;
    }

    public void setMotif(int motif) {
        this.motif = motif;
    }

    /**
     * 1 when the answer accepts the request, else 0.
     */
    public void setAccepted(int accepted) {
        this.accepted = accepted;
    }
}
