/*
 * Defines a certificate exception that can carry, beside its message, a failure category object
 * and the certificate that caused the failure. The category constants are computed once at class
 * load by the private decode routine. Callers pass one of them to the type-taking constructors,
 * and getType and getCert return whatever the chosen constructor stored.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class ChainValidationException extends CertificateException {

    private static final long serialVersionUID = -2752173582448460967L;

    /**
     * Stays null when the exception is built by the reason-only constructors.
     */
    private Object type;
    private X509Certificate cert;

    /**
     * Each category is an interned String, so the (String) cast in the type-taking constructors
     * succeeds for these values.
     */
    public static final Object NO_PATH = decode("");
    public static final Object CHAIN_BROKEN = decode("");
    public static final Object POLICY_VIOLATION = decode("");
    public static final Object EXPIRED = decode("");
    public static final Object NOT_YET_VALID = decode("");
    public static final Object BAD_SIGNATURE = decode("");
    public static final Object ISSUER_MISMATCH = decode("");
    public static final Object ALGORITHM_FAILURE = decode("");
    public static final Object UNTRUSTED = decode("");

    public ChainValidationException(String reason) {
        super(reason);
    }

    /**
     * CertificateException is given only the message here, and the cause is attached afterwards
     * through initCause.
     */
    public ChainValidationException(String reason, Throwable cause) {
        super(reason);
        initCause(cause);
    }

    public ChainValidationException(Object type) {
        this(type, null);
    }

    public ChainValidationException(Object type, X509Certificate cert) {
        // The type also becomes the message, so any type that is not a String makes this cast
        // throw ClassCastException.
        super((String)type);
        this.type = type;
        this.cert = cert;
    }

    public ChainValidationException(Object type, X509Certificate cert,
            Throwable cause) {
        this(type, cert);
        initCause(cause);
    }

    public ChainValidationException(String reason, Object type,
            X509Certificate cert) {
        super(reason);
        this.type = type;
        this.cert = cert;
    }

    public ChainValidationException(String reason, Object type,
            X509Certificate cert, Throwable cause) {
        this(reason, type, cert);
        initCause(cause);
    }

    public Object getType() {
        return type;
    }

    public X509Certificate getCert() {
        return cert;
    }

    // decodes a masked string constant
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            // Each character is XORed with one of five key values picked by its position modulo 5,
            // so the sixth character reuses the first key; applying the same pass twice restores
            // the input.
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // Interning makes equal results share one instance.
        return new String(chars).intern();
    }

}
