/*
 * Applies the same check to client and server chains: it passes the chain and auth type to a
 * ChainBuilderBase validator built for its variant and trusted certificates, which throws
 * CertificateException on rejection.
 */
package com.ibm.jsse2;

import com.ibm.jsse2.util.ChainBuilderBase;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import javax.net.ssl.X509TrustManager;

/**
 * Validates chains through a ChainBuilderBase validator over its trusted certificates.
 */
final class ConfigurableTrustManager implements X509TrustManager {

    private final Collection<X509Certificate> trusted;

    private final String variant;

    ConfigurableTrustManager(Collection<X509Certificate> trusted, String variant) {
        this.trusted = trusted;
        this.variant = variant;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain, authType);
    }

    private void check(X509Certificate[] chain, String authType) throws CertificateException {
        // an anonymous suite has no certificate chain to check
        if (chain == null)
            return;
        // A validator is obtained on every check rather than kept in a field.
        ChainBuilderBase.getInstance(variant, trusted).validate(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns a new array of the trusted certificates on each call.
        return trusted.toArray(new X509Certificate[0]);
    }
}
