package com.sollafen.roundnavigation.bean.serializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A delivery point as the .rnt file and the track journal store it: its clients and its note.
 */
public class SDeliveryPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<SClientDelivery> clientDeliveries;
    private final String blocNote;

    public SDeliveryPoint(List<SClientDelivery> clientDeliveries, String blocNote) {
        this.clientDeliveries = new ArrayList<SClientDelivery>(clientDeliveries);
        this.blocNote = blocNote;
    }

    public List<SClientDelivery> getClientDeliveries() {
        return clientDeliveries;
    }

    public String getBlocNote() {
        return blocNote;
    }
}
