// Replacement of the Prosys OPC UA SDK: hands Eclipse Milo's publishes on to its listeners.
package com.prosysopc.ua.client;

import com.prosysopc.ua.MonitoredItemBase;
import com.prosysopc.ua.ServiceException;
import com.prosysopc.ua.StatusException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaMonitoredItem;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscription;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.core.DataChangeNotification;
import org.opcfoundation.ua.core.MonitoredItemNotification;

public class Subscription implements UaSubscription.NotificationListener {

    final Map<UnsignedInteger, MonitoredDataItem> items = new LinkedHashMap<>();
    private final List<SubscriptionNotificationListener> listeners = new CopyOnWriteArrayList<>();
    double publishingInterval;
    UaSubscription uaSubscription;
    UnsignedInteger subscriptionId;

    public void setPublishingInterval(long publishingInterval) {
        this.publishingInterval = publishingInterval;
    }

    public UnsignedInteger getSubscriptionId() {
        return subscriptionId;
    }

    public void addItem(MonitoredDataItem item) {
        item.clientHandle = new UnsignedInteger(items.size() + 1);
        items.put(item.clientHandle, item);
    }

    public MonitoredItemBase getItem(UnsignedInteger clientHandle) throws StatusException {
        MonitoredDataItem item = items.get(clientHandle);
        if (item == null) {
            throw new StatusException("Bad_MonitoredItemIdInvalid: " + clientHandle);
        }
        return item;
    }

    public void addNotificationListener(SubscriptionNotificationListener listener) {
        listeners.add(listener);
    }

    public void removeNotificationListener(SubscriptionNotificationListener listener) {
        listeners.remove(listener);
    }

    public void beginUpdate() throws ServiceException {
        UaClient.get(uaSubscription.setPublishingMode(true));
    }

    public void endUpdate() throws ServiceException {
        UaClient.get(uaSubscription.setPublishingMode(false));
    }

    @Override
    public void onDataChangeNotification(UaSubscription subscription, List<UaMonitoredItem> changedItems,
            List<org.eclipse.milo.opcua.stack.core.types.builtin.DataValue> values,
            org.eclipse.milo.opcua.stack.core.types.builtin.DateTime publishTime) {
        MonitoredItemNotification[] notifications = new MonitoredItemNotification[values.size()];
        for (int i = 0; i < notifications.length; i++) {
            UnsignedInteger clientHandle = new UnsignedInteger(changedItems.get(i).getClientHandle().longValue());
            items.get(clientHandle).setValue(UaClient.toDataValue(values.get(i)));
            notifications[i] = new MonitoredItemNotification(clientHandle);
        }
        DataChangeNotification notification = new DataChangeNotification(notifications);
        // Only onNotificationData is called, with bare client handles whose values were just
        // stored on the items. Unlike the Prosys SDK, which also reports each changed item through
        // onDataChange, this stub never calls onDataChange or any other listener method.
        for (SubscriptionNotificationListener listener : listeners) {
            listener.onNotificationData(this, notification);
        }
    }
}
