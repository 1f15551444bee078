/*
 * Accepts a server's X.509 certificate only when it is inside its validity period and the key
 * store given at construction holds an entry equal to it. Any failure, including an uninitialised
 * store, is logged with the certificate's subject and reported as false rather than thrown.
 */
package com.ge.dspmicro.machineadapter.opcua.impl;

import com.ge.dspmicro.machineadapter.opcua.impl.util.Messages;
import com.prosysopc.ua.CertificateValidator;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OPCUACertificateValidator implements CertificateValidator {

    private static Logger _logger = LoggerFactory.getLogger(OPCUACertificateValidator.class);

    private KeyStore trusted;

    public OPCUACertificateValidator(KeyStore trusted) {
        this.trusted = trusted;
    }

    @Override
    public boolean validateCertificate(X509Certificate certificate) {
        try {
            certificate.checkValidity();
            // getCertificateAlias matches by certificate equality, so an identical certificate
            // under any alias passes. With no key store configured, every certificate is rejected.
            if (trusted == null || trusted.getCertificateAlias(certificate) == null) {
                throw new CertificateException("not in the key store");
            }
            return true;
        } catch (CertificateException | KeyStoreException e) {
            _logger.error(Messages.getString("OPCUACertificateValidator.invalid_certificate", //$NON-NLS-1$
                    certificate.getSubjectX500Principal(), e.getMessage()));
            return false;
        }
    }
}
