/*
 * Checks a certificate chain against a set of trusted certificates, then checks that the
 * end-entity certificate may be used for the given auth type. getInstance always builds a
 * TrustedChainValidator, and subclasses supply validateChain. validate calls validateChain with no
 * extra certificates, no constraints and no parameter. It then passes the first certificate of the
 * result, together with authType and validatorType, to CertificateUsageChecker.
 */
package com.ibm.jsse2.util;

import com.ibm.security.util.AlgorithmConstraints;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Base of the chain validators. A caller gets a validator for a set of
 * trusted certificates and validates a chain with it; the end entity then
 * goes through CertificateUsageChecker.
 */
public abstract class ChainBuilderBase {

    static final X509Certificate[] EMPTY_CERTIFICATES = new X509Certificate[0];

    // the validator variant (usage checker type)
    final String validatorType;

    // the time the chain is checked at; null means now
    Date validationDate;

    // type: the validator's algorithm name, not needed here
    ChainBuilderBase(String type, String validatorType) {
        // The type argument is dropped, so only validatorType reaches the usage check.
        this.validatorType = validatorType;
    }

    public static ChainBuilderBase getInstance(String variant,
            Collection<X509Certificate> trustedCerts) {
        // The variant becomes the validator's validatorType and so picks the usage checker that
        // validate later creates.
        return new TrustedChainValidator(variant, trustedCerts);
    }

    public abstract Collection getTrustedCertificates();

    abstract X509Certificate[] validateChain(X509Certificate[] chain,
            Collection<X509Certificate> otherCerts,
            AlgorithmConstraints constraints, Object parameter)
            throws CertificateException;

    // the validated chain, ending at a trusted certificate
    public X509Certificate[] validate(X509Certificate[] chain, String authType)
            throws CertificateException {
        // The subclass must return at least one certificate, because result[0] is read next. An
        // empty array would throw ArrayIndexOutOfBoundsException before any usage check.
        X509Certificate[] result = validateChain(chain, null, null, null);
        // The usage check runs only after the chain has validated, and only on the end entity at
        // index 0. A failure from either step propagates as CertificateException.
        CertificateUsageChecker.create(authType, validatorType)
                .checkCertificate(result[0], authType);
        return result;
    }
}
