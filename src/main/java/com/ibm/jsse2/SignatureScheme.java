/*
 * Keeps a fixed table of signature schemes, each with its 2-byte id, JCA signature name and key
 * algorithm, and converts between that table and the wire. toBytes writes ids high byte first, and
 * fromBytes reads them back, dropping ids not in the table. select and filter choose from a list
 * by key type or by algorithm constraints.
 */
package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/**
 * A TLS 1.2 signature and hash algorithm pair (RFC 5246 7.4.1.4.1): its 2-byte id
 * (hash, signature) and its JCA signature name.
 */
final class SignatureScheme {

    final int id;
    private final String algorithm;
    private final String keyAlgorithm;

    private SignatureScheme(int id, String algorithm, String keyAlgorithm) {
        this.id = id;
        this.algorithm = algorithm;
        this.keyAlgorithm = keyAlgorithm;
    }

    // what we offer, in order of preference
    private static final List<SignatureScheme> SUPPORTED = Collections.unmodifiableList(Arrays.asList(
            new SignatureScheme(0x0601, "SHA512withRSA", "RSA"),
            new SignatureScheme(0x0501, "SHA384withRSA", "RSA"),
            new SignatureScheme(0x0401, "SHA256withRSA", "RSA"),
            new SignatureScheme(0x0201, "SHA1withRSA", "RSA"),
            new SignatureScheme(0x0603, "SHA512withECDSA", "EC"),
            new SignatureScheme(0x0503, "SHA384withECDSA", "EC"),
            new SignatureScheme(0x0403, "SHA256withECDSA", "EC"),
            new SignatureScheme(0x0203, "SHA1withECDSA", "EC"),
            new SignatureScheme(0x0402, "SHA256withDSA", "DSA"),
            new SignatureScheme(0x0202, "SHA1withDSA", "DSA")));

    static Collection<SignatureScheme> getSupported() {
        return SUPPORTED;
    }

    /**
     * Linear search of the table; returns null for any id outside it, which fromBytes relies on to
     * drop unknown ids.
     */
    static SignatureScheme valueOf(int id) {
        for (SignatureScheme s : SUPPORTED) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    String getAlgorithmName() {
        return algorithm;
    }

    static String toName(SignatureScheme scheme) {
        return scheme.getAlgorithmName();
    }

    // those the constraints permit (null = all)
    static Collection<SignatureScheme> filter(AlgorithmConstraints constraints,
            Collection<SignatureScheme> schemes) {
        List<SignatureScheme> list = new ArrayList<>();
        for (SignatureScheme s : schemes) {
            // Only the signature algorithm name is checked, with no key and no parameters.
            if (constraints == null
                    || constraints.permits(EnumSet.of(CryptoPrimitive.SIGNATURE), s.algorithm, null)) {
                list.add(s);
            }
        }
        return list;
    }

    // a scheme for the key: its SHA-256 one if listed, else the first that fits
    static SignatureScheme select(Collection<SignatureScheme> schemes, String keyAlgorithm, PrivateKey key) {
        SignatureScheme first = null;
        for (SignatureScheme s : schemes) {
            if (s.keyAlgorithm.equalsIgnoreCase(keyAlgorithm)) {
                // The high byte groups the table's SHA-256 entries (0x0401 >> 8 is 4), and such an
                // entry returns at once. Otherwise the first entry for the key wins, or null when
                // none matches; [SHA512withECDSA, SHA256withECDSA] for an EC key gives
                // SHA256withECDSA.
                if ((s.id >> 8) == 4) {
                    return s;
                }
                if (first == null) {
                    first = s;
                }
            }
        }
        return first;
    }

    // the 2-byte ids, without a length
    static byte[] toBytes(Collection<SignatureScheme> schemes) {
        // Two bytes per scheme, high byte first, so SHA256withRSA becomes 04 01.
        byte[] b = new byte[2 * schemes.size()];
        int i = 0;
        for (SignatureScheme s : schemes) {
            b[i++] = (byte) (s.id >> 8);
            b[i++] = (byte) s.id;
        }
        return b;
    }

    // the known schemes among the 2-byte ids
    static List<SignatureScheme> fromBytes(byte[] ids) throws SSLProtocolException {
        // An odd count cannot hold whole ids and is refused; an even count made only of unknown
        // ids gives an empty list.
        if (ids.length % 2 != 0) {
            throw new SSLProtocolException("Bad signature scheme list");
        }
        List<SignatureScheme> list = new ArrayList<>();
        for (int i = 0; i < ids.length; i += 2) {
            // Each byte is masked to 0..255 before joining, so 0x06 0x03 becomes 0x0603
            // (SHA512withECDSA) and not a sign-extended value.
            SignatureScheme s = valueOf(((ids[i] & 0xff) << 8) | (ids[i + 1] & 0xff));
            if (s != null) {
                list.add(s);
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return algorithm;
    }
}
