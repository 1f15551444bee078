// Replacement of the Prosys OPC UA SDK.
package com.prosysopc.ua;

public class ServiceException extends Exception {

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
