// Replacement of the OPC Foundation Java stack.
package org.opcfoundation.ua.builtintypes;

public class DataValue {

    private final Variant value;
    private final DateTime sourceTimestamp;
    private final DateTime serverTimestamp;

    /**
     * Keeps no status code, unlike the OPC Foundation DataValue.
     */
    public DataValue(Variant value, DateTime sourceTimestamp, DateTime serverTimestamp) {
        this.value = value;
        this.sourceTimestamp = sourceTimestamp;
        this.serverTimestamp = serverTimestamp;
    }

    public Variant getValue() {
        return value;
    }

    public DateTime getSourceTimestamp() {
        return sourceTimestamp;
    }

    public DateTime getServerTimestamp() {
        return serverTimestamp;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
