// Replacement of the Prosys OPC UA SDK.
package com.prosysopc.ua;

import org.opcfoundation.ua.core.ApplicationDescription;
import org.opcfoundation.ua.transport.security.Cert;
import org.opcfoundation.ua.transport.security.PrivKey;

public class ApplicationIdentity {

    private final Cert certificate;
    private final PrivKey privateKey;
    private ApplicationDescription applicationDescription;

    public ApplicationIdentity(Cert certificate, PrivKey privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    public Cert getCertificate() {
        return certificate;
    }

    public PrivKey getPrivateKey() {
        return privateKey;
    }

    public ApplicationDescription getApplicationDescription() {
        return applicationDescription;
    }

    public void setApplicationDescription(ApplicationDescription applicationDescription) {
        this.applicationDescription = applicationDescription;
    }
}
