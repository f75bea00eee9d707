/*
 * Wraps the JDK's certificate-path algorithm checker, and each overridden method hands its call
 * straight on to it.
 */
package com.ibm.security.cert;

import com.ibm.security.util.AlgorithmConstraints;

import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.util.Collection;
import java.util.Set;

// Stand-in for the vendor's algorithm checker: hands on to the JDK's
// sun.security.provider.certpath.AlgorithmChecker (a final class).
public class AlgorithmChecker extends PKIXCertPathChecker {

    /**
     * Every constructor passes this as the JDK checker's validator variant.
     */
    private static final String VARIANT = "generic";

    private final sun.security.provider.certpath.AlgorithmChecker checker;

    public AlgorithmChecker(AlgorithmConstraints constraints) {
        checker = new sun.security.provider.certpath.AlgorithmChecker(constraints, VARIANT);
    }

    public AlgorithmChecker(TrustAnchor anchor) {
        checker = new sun.security.provider.certpath.AlgorithmChecker(anchor, VARIANT);
    }

    public AlgorithmChecker(TrustAnchor anchor, AlgorithmConstraints constraints) {
        checker = new sun.security.provider.certpath.AlgorithmChecker(anchor, constraints, null, VARIANT);
    }

    @Override
    public void init(boolean forward) throws CertPathValidatorException {
        checker.init(forward);
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return checker.isForwardCheckingSupported();
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return checker.getSupportedExtensions();
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts)
            throws CertPathValidatorException {
        checker.check(cert, unresolvedCritExts);
    }
}
