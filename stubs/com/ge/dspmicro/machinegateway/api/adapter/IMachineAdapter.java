// Replacement of the Predix Machine API.
package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PEnvelope;

import java.util.List;
import java.util.UUID;

public interface IMachineAdapter {

    List<PDataNode> getNodes();

    PDataValue readData(UUID nodeId);

    boolean writeData(UUID nodeId, PEnvelope value);

    List<IDataSubscription> getSubscriptions();

    void removeSubscription(UUID subscriptionId);
}
