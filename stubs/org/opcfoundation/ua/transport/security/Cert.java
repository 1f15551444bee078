// Replacement of the OPC Foundation Java stack.
package org.opcfoundation.ua.transport.security;

import java.security.cert.X509Certificate;

public class Cert {

    private final X509Certificate certificate;

    public Cert(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
