/*
 * An immutable holder: the constructor fixes its four values and the getters only return them.
 */
package com.sollafen.roundnavigation.bean.serializable;

import java.io.Serializable;

/**
 * A client of a delivery point as the .rnt file stores it.
 */
public class SClientDelivery implements Serializable {
    /**
     * A fixed serialVersionUID stops Java serialization from deriving one from the class's shape.
     * Files written earlier then still read after compatible changes.
     */
    private static final long serialVersionUID = 1L;

    private final String clientId;
    private final int addressId;
    private final int balPos;
    private final String miniBlocNote;

    public SClientDelivery(String clientId, int addressId, int balPos, String miniBlocNote) {
        this.clientId = clientId;
        this.addressId = addressId;
        this.balPos = balPos;
        this.miniBlocNote = miniBlocNote;
    }

    public String getClientId() {
        return clientId;
    }

    public int getAddressId() {
        return addressId;
    }

    public int getBalPos() {
        return balPos;
    }

    public String getMiniBlocNote() {
        return miniBlocNote;
    }
}
