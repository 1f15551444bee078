// Replacement of the Predix Machine API.
package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.dspmicro.machinegateway.types.PDataNode;

import java.util.List;
import java.util.UUID;

public interface IDataSubscription {

    UUID getId();

    String getName();

    List<PDataNode> getSubscriptionNodes();

    List<IDataSubscriptionListener> getDataSubscriptionListeners();

    void addDataSubscriptionListener(IDataSubscriptionListener listener);

    void removeDataSubscriptionListener(IDataSubscriptionListener listener);
}
