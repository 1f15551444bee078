// Replacement of the Prosys OPC UA SDK.
package com.prosysopc.ua;

public class StatusException extends Exception {

    public StatusException(String message) {
        super(message);
    }
}
