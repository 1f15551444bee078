/*
 * Unchecked exception with a message and optional cause, so throwing methods need no throws
 * clause.
 */
package com.ge.dspmicro.machineadapter.opcua.impl;

public class OPCUAException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OPCUAException(String message) {
        super(message);
    }

    public OPCUAException(String message, Throwable cause) {
        super(message, cause);
    }
}
