// Replacement of the Predix Machine API.
package com.ge.dspmicro.machinegateway.types;

import java.util.UUID;

public class PDataValue {

    private final UUID nodeId;
    private final PEnvelope value;
    private PTimestamp timestamp = new PTimestamp(System.currentTimeMillis());

    public PDataValue(UUID nodeId, PEnvelope value) {
        this.nodeId = nodeId;
        this.value = value;
    }

    public UUID getNodeId() {
        return nodeId;
    }

    public PEnvelope getValue() {
        return value;
    }

    public PTimestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(PTimestamp timestamp) {
        this.timestamp = timestamp;
    }
}
