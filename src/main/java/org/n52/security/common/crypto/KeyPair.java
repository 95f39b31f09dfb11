/*
 * Pairs a private key with its X.509 certificate. The listener loads one from the PKCS12 keystore,
 * and OpenSAML turns it into a signing credential; neither value is checked.
 */
package org.n52.security.common.crypto;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A private key with its X.509 certificate.
 */
public class KeyPair {

    private final PrivateKey m_privateKey;
    private final X509Certificate m_certificate;

    public KeyPair(PrivateKey privateKey, X509Certificate certificate) {
        m_privateKey = privateKey;
        m_certificate = certificate;
    }

    public PrivateKey getPrivateKey() {
        return m_privateKey;
    }

    public X509Certificate getCertificate() {
        return m_certificate;
    }

}
