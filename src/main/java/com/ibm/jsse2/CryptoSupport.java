/*
 * Collects the provider's JCA lookups: cipher instances, random sources, the certificate-hash
 * digest and the bit size of common public key types.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.interfaces.DHPublicKey;

/**
 * Access to the JCA for the whole provider.
 */
final class CryptoSupport {

    private CryptoSupport() {
    }

    static Cipher getCipher(String transformation)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(transformation);
    }

    static SecureRandom getSecureRandom() {
        // Returns a new SecureRandom on each call, without explicit seeding.
        return new SecureRandom();
    }

    // the digest for certificate hashes
    static MessageDigest getDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Wraps the checked exception in an unchecked ProviderException, so callers need no
            // handler.
            throw new ProviderException(e);
        }
    }

    // key size in bits, 0 if unknown
    static int keySize(PublicKey key) {
        // A 2048-bit RSA modulus gives 2048. DSA and DH keys give the length of their prime p, and
        // an EC key gives its field size, e.g. 256 for a 256-bit field. Any other key type gives
        // 0.
        if (key instanceof RSAPublicKey) {
            return ((RSAPublicKey) key).getModulus().bitLength();
        } else if (key instanceof DSAPublicKey) {
            return ((DSAPublicKey) key).getParams().getP().bitLength();
        } else if (key instanceof ECPublicKey) {
            return ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize();
        } else if (key instanceof DHPublicKey) {
            return ((DHPublicKey) key).getParams().getP().bitLength();
        }
        return 0;
    }

}
