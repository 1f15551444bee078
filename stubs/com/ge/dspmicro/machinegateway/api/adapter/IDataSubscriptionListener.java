// Replacement of the Predix Machine API.
package com.ge.dspmicro.machinegateway.api.adapter;

import com.ge.dspmicro.machinegateway.types.PDataValue;

import java.util.List;
import java.util.UUID;

public interface IDataSubscriptionListener {

    UUID getId();

    void onDataUpdate(IMachineAdapter machineAdapter, List<PDataValue> values);

    void onSubscriptionDelete(IMachineAdapter machineAdapter, UUID subscriptionId);
}
