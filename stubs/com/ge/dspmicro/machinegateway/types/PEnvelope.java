// Replacement of the Predix Machine API.
package com.ge.dspmicro.machinegateway.types;

public class PEnvelope {

    private final Object value;

    public PEnvelope(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
