// Replacement of the OPC Foundation Java stack.
package org.opcfoundation.ua.core;

import org.opcfoundation.ua.builtintypes.UnsignedInteger;

/**
 * Carries no Value, unlike the OPC Foundation class.
 */
public class MonitoredItemNotification {

    private final UnsignedInteger clientHandle;

    public MonitoredItemNotification(UnsignedInteger clientHandle) {
        this.clientHandle = clientHandle;
    }

    public UnsignedInteger getClientHandle() {
        return clientHandle;
    }
}
