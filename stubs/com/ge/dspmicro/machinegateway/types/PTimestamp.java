// Replacement of the Predix Machine API.
package com.ge.dspmicro.machinegateway.types;

import java.time.Instant;

public class PTimestamp {

    private final long timeMillis;

    public PTimestamp(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    @Override
    public String toString() {
        return Instant.ofEpochMilli(timeMillis).toString();
    }
}
