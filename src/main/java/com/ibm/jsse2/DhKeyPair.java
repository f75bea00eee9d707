/*
 * Generates an ephemeral Diffie-Hellman key pair in a given group, or in a fixed built-in group
 * with generator 2. It then derives the premaster secret from the peer's public value in the same
 * group. The constructor throws ProviderException if the JCA cannot make the pair, while
 * deriveSecret reports failures through HandshakeMessage.sslException.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An ephemeral Diffie-Hellman key pair and the TLS premaster secret derived with it.
 */
final class DhKeyPair {

    // the 2048-bit MODP group of RFC 3526 (generator 2)
    private static final BigInteger MODP_2048 = new BigInteger(
            "ffffffffffffffffc90fdaa22168c234c4c6628b80dc1cd129024e088a67cc74020bbea63b139b22514a08798e3404dd"
            + "ef9519b3cd3a431b302b0a6df25f14374fe1356d6d51c245e485b576625e7ec6f44c42e9a637ed6b0bff5cb6f406b7ed"
            + "ee386bfb5a899fa5ae9f24117c4b1fe649286651ece45b3dc2007cb8a163bf0598da48361c55d39a69163fa8fd24cf5f"
            + "83655d23dca3ad961c62f356208552bb9ed529077096966d670c354e4abc9804f1746c08ca18217c32905e462e36ce3b"
            + "e39e772c180e86039b2783a2ec07a28fb5c55df06f4c52c9de2bcbf6955817183995497cea956ae515d2261898fa0510"
            + "15728e5a8aacaa68ffffffffffffffff", 16);

    private final BigInteger p, g, publicValue;
    private final PrivateKey privateKey;

    // server: the fixed group
    DhKeyPair(SecureRandom random) {
        this(MODP_2048, BigInteger.TWO, random);
    }

    /**
     * p and g are kept so the peer's key can be rebuilt in the same group; the private key never
     * leaves this object.
     */
    DhKeyPair(BigInteger p, BigInteger g, SecureRandom random) {
        this.p = p;
        this.g = g;
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("DiffieHellman");
            kpg.initialize(new DHParameterSpec(p, g), random);
            KeyPair kp = kpg.generateKeyPair();
            privateKey = kp.getPrivate();
            publicValue = ((DHPublicKey) kp.getPublic()).getY();
        } catch (GeneralSecurityException e) {
            throw new ProviderException("Cannot make a DH key pair", e);
        }
    }

    BigInteger getPublic() {
        return publicValue;
    }

    BigInteger getP() {
        return p;
    }

    BigInteger getG() {
        return g;
    }

    // the shared secret with leading zero bytes stripped
    SecretKey deriveSecret(BigInteger peerPublic, boolean unused) throws IOException {
        try {
            // The peer key is built from its public value with this pair's p and g, so both sides
            // must use the same group.
            PublicKey peer = KeyFactory.getInstance("DiffieHellman")
                    .generatePublic(new DHPublicKeySpec(peerPublic, p, g));
            KeyAgreement ka = KeyAgreement.getInstance("DiffieHellman");
            ka.init(privateKey);
            // One phase with lastPhase true completes a two-party agreement.
            ka.doPhase(peer, true);
            byte[] s = ka.generateSecret();
            int i = 0;
            // Strips leading zeros but keeps at least one byte: {0, 0, 5, 7} becomes {5, 7}, and
            // {0, 0} becomes {0}.
            while (i < s.length - 1 && s[i] == 0) {
                i++;
            }
            return new SecretKeySpec(Arrays.copyOfRange(s, i, s.length), "TlsPremasterSecret");
        } catch (GeneralSecurityException e) {
            throw HandshakeMessage.sslException("Cannot derive the DH secret", e);
        }
    }
}
