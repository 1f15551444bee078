package com.ge.dspmicro.machineadapter.opcua.impl;

import com.ge.dspmicro.machineadapter.opcua.impl.util.Messages;
import com.prosysopc.ua.CertificateValidator;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OPCUACertificateValidator implements CertificateValidator {

    private static Logger _logger = LoggerFactory.getLogger(OPCUACertificateValidator.class);

    @Override
    public boolean validateCertificate(X509Certificate certificate) {
        try {
            certificate.checkValidity();
            return true;
        } catch (CertificateException e) {
            _logger.error(Messages.getString("OPCUACertificateValidator.invalid_certificate", //$NON-NLS-1$
                    certificate.getSubjectX500Principal(), e.getMessage()));
            return false;
        }
    }
}
