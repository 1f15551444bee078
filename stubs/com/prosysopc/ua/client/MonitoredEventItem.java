// Replacement of the Prosys OPC UA SDK.
package com.prosysopc.ua.client;

import com.prosysopc.ua.MonitoredItemBase;

public class MonitoredEventItem extends MonitoredItemBase {
}
