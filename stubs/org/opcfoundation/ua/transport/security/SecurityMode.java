// Replacement of the OPC Foundation Java stack: each mode an Eclipse Milo security policy and mode.
package org.opcfoundation.ua.transport.security;

import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;

/**
 * Only three modes exist here; the stack's SecurityMode also covers other policies such as
 * Basic128Rsa15 and Basic256.
 */
public enum SecurityMode {
    NONE(SecurityPolicy.None, MessageSecurityMode.None),
    BASIC256SHA256_SIGN(SecurityPolicy.Basic256Sha256, MessageSecurityMode.Sign),
    BASIC256SHA256_SIGN_ENCRYPT(SecurityPolicy.Basic256Sha256, MessageSecurityMode.SignAndEncrypt);

    private final SecurityPolicy policy;
    private final MessageSecurityMode mode;

    SecurityMode(SecurityPolicy policy, MessageSecurityMode mode) {
        this.policy = policy;
        this.mode = mode;
    }

    public boolean matches(EndpointDescription endpoint) {
        return policy.getUri().equals(endpoint.getSecurityPolicyUri()) && mode == endpoint.getSecurityMode();
    }
}
