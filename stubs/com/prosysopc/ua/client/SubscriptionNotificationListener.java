// Replacement of the Prosys OPC UA SDK.
package com.prosysopc.ua.client;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.DiagnosticInfo;
import org.opcfoundation.ua.builtintypes.ExtensionObject;
import org.opcfoundation.ua.builtintypes.StatusCode;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.builtintypes.Variant;
import org.opcfoundation.ua.core.NotificationData;

public interface SubscriptionNotificationListener {

    void onDataChange(Subscription subscription, MonitoredDataItem item, DataValue value);

    void onEvent(Subscription subscription, MonitoredEventItem item, Variant[] eventFields);

    void onNotificationData(Subscription subscription, NotificationData notificationData);

    void onStatusChange(Subscription subscription, StatusCode oldStatus, StatusCode newStatus, DiagnosticInfo diagnosticInfo);

    void onBufferOverflow(Subscription subscription, UnsignedInteger monitoredItemId, ExtensionObject[] events);

    void onError(Subscription subscription, Object source, Exception exception);

    long onMissingData(UnsignedInteger monitoredItemId, long startSequenceNumber, long endSequenceNumber, StatusCode status);
}
