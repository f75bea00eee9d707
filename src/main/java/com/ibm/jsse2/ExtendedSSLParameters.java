/*
 * Copies the cipher suites, protocols and client-auth setting of an SSLParameters and adds a field
 * for AlgorithmConstraints, which stays null until setConstraints is called.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;
import javax.net.ssl.SSLParameters;

/**
 * SSLParameters that also carry the engine's own algorithm constraints.
 */
final class ExtendedSSLParameters extends SSLParameters {

    private AlgorithmConstraints constraints;

    // copies what SSLEngine.getSSLParameters() fills in
    ExtendedSSLParameters(SSLParameters params) {
        super(params.getCipherSuites(), params.getProtocols());
        // SSLParameters clears need when want is set, and the reverse. Setting need only when it
        // is true, and want otherwise, keeps a required client auth from being dropped.
        if (params.getNeedClientAuth())
            setNeedClientAuth(true);
        else
            setWantClientAuth(params.getWantClientAuth());
    }

    void setConstraints(AlgorithmConstraints constraints) {
        this.constraints = constraints;
    }

    AlgorithmConstraints getConstraints() {
        return constraints;
    }
}
