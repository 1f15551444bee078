// Replacement of the Prosys OPC UA SDK.
package com.prosysopc.ua;

import java.security.cert.X509Certificate;

public interface CertificateValidator {

    boolean validateCertificate(X509Certificate certificate);
}
