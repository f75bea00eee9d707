/*
 * Turns down every client and server certificate chain with a CertificateException, so a handshake
 * that needs peer authentication fails here, and names no accepted issuers.
 */
package com.ibm.jsse2;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import javax.net.ssl.X509TrustManager;

/**
 * The trust manager used when trust managers were given but none of them is an X509TrustManager.
 */
final class RejectingTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("No X509TrustManager configured");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("No X509TrustManager configured");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // A fresh empty array, never null.
        return new X509Certificate[0];
    }
}
