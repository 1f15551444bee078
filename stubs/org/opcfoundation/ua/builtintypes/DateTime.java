// Replacement of the OPC Foundation Java stack.
package org.opcfoundation.ua.builtintypes;

public class DateTime {

    private final long timeInMillis;

    public DateTime(long timeInMillis) {
        this.timeInMillis = timeInMillis;
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }
}
