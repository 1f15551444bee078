// Replacement of the OPC Foundation Java stack.
package org.opcfoundation.ua.core;

public class DataChangeNotification extends NotificationData {

    private final MonitoredItemNotification[] monitoredItems;

    /**
     * Carries no diagnostic infos, unlike the stack's class.
     */
    public DataChangeNotification(MonitoredItemNotification[] monitoredItems) {
        this.monitoredItems = monitoredItems;
    }

    public MonitoredItemNotification[] getMonitoredItems() {
        return monitoredItems;
    }
}
