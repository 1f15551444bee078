// Replacement of the OPC Foundation Java stack.
package org.opcfoundation.ua.transport.security;

import java.security.interfaces.RSAPrivateKey;

public class PrivKey {

    private final RSAPrivateKey privateKey;

    public PrivKey(RSAPrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public RSAPrivateKey getPrivateKey() {
        return privateKey;
    }
}
