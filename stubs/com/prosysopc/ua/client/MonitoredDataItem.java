// Replacement of the Prosys OPC UA SDK.
package com.prosysopc.ua.client;

import com.prosysopc.ua.MonitoredItemBase;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.core.DataChangeFilter;
import org.opcfoundation.ua.core.MonitoringMode;

public class MonitoredDataItem extends MonitoredItemBase {

    final NodeId nodeId;
    final UnsignedInteger attributeId;
    final MonitoringMode monitoringMode;
    DataChangeFilter dataChangeFilter;
    UnsignedInteger clientHandle;
    private volatile DataValue value;

    public MonitoredDataItem(NodeId nodeId, UnsignedInteger attributeId, MonitoringMode monitoringMode) {
        this.nodeId = nodeId;
        this.attributeId = attributeId;
        this.monitoringMode = monitoringMode;
    }

    public void setDataChangeFilter(DataChangeFilter dataChangeFilter) {
        this.dataChangeFilter = dataChangeFilter;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public DataValue getValue() {
        return value;
    }

    void setValue(DataValue value) {
        this.value = value;
    }
}
