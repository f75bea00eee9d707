/*
 * Registers one provider under five SSLContext protocol names, all mapped to the same class,
 * HandshakeParams, with the provider's name, version string and description passed to Provider.
 */
package com.ibm.jsse2;

import java.security.Provider;

/**
 * The provider: registers our SSLContext (engines only) for SSLv3 to TLS 1.2.
 */
public final class TLSProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public TLSProvider() {
        super("TLSProvider", "1.0", "TLS provider (SSLv3, TLS 1.0, 1.1, 1.2; SSLEngine only)");
        for (String protocol : new String[] { "TLS", "TLSv1", "TLSv1.1", "TLSv1.2", "SSLv3" })
            put("SSLContext." + protocol, "com.ibm.jsse2.HandshakeParams");
    }
}
