// Replacement of the Predix Machine API.
package com.ge.dspmicro.machinegateway.api.adapter;

public enum DataSubscriptionState {
    NotStarted, Started, Stopped
}
