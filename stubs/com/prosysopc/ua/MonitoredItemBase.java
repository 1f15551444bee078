// Replacement of the Prosys OPC UA SDK.
package com.prosysopc.ua;

public abstract class MonitoredItemBase {
}
