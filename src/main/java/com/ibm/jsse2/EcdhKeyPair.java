/*
 * Makes an ephemeral EC key pair on the given curve parameters and turns a peer's public key into
 * the premaster secret with ECDH. The peer may be passed as a key, or as an uncompressed point
 * that is decoded on this pair's curve. The static point form also lets a server use the private
 * key from its certificate. Every route ends in the private deriveSecret, which runs the
 * KeyAgreement and labels the result "TlsPremasterSecret".
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * An ephemeral ECDH key pair and the TLS premaster secret derived with it.
 */
final class EcdhKeyPair {

    private final ECPublicKey publicKey;
    private final PrivateKey privateKey;

    EcdhKeyPair(ECParameterSpec params, SecureRandom random) {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(params, random);
            KeyPair kp = kpg.generateKeyPair();
            publicKey = (ECPublicKey) kp.getPublic();
            privateKey = kp.getPrivate();
        } catch (GeneralSecurityException e) {
            // A missing EC provider or bad parameters is an internal failure here, so it becomes
            // an unchecked ProviderException rather than a handshake error.
            throw new ProviderException("Cannot make an EC key pair", e);
        }
    }

    ECPublicKey getPublic() {
        return publicKey;
    }

    SecretKey deriveSecret(PublicKey peer) throws IOException {
        return deriveSecret(privateKey, peer);
    }

    // the peer's public key as an uncompressed point on our curve
    SecretKey deriveSecret(byte[] encodedPoint) throws IOException {
        // The peer point is decoded against this pair's own curve, so both sides must have agreed
        // on the curve beforehand.
        return deriveSecret(privateKey, publicKey.getParams(), encodedPoint);
    }

    // also the server's static ECDH with its certificate's key
    static SecretKey deriveSecret(PrivateKey key, ECParameterSpec params, byte[] encodedPoint) throws IOException {
        try {
            // A point of the wrong length or format fails inside decodePoint as
            // SSLProtocolException. A point the key factory refuses becomes an
            // SSLHandshakeException through the catch below.
            return deriveSecret(key, KeyFactory.getInstance("EC").generatePublic(
                    new ECPublicKeySpec(EcUtil.decodePoint(encodedPoint, params.getCurve()), params)));
        } catch (GeneralSecurityException e) {
            throw HandshakeMessage.sslException("Bad ECDH public key", e);
        }
    }

    private static SecretKey deriveSecret(PrivateKey key, PublicKey peer) throws IOException {
        try {
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(key);
            // A single phase with lastPhase true completes the two-party agreement, so
            // generateSecret can follow at once.
            ka.doPhase(peer, true);
            return new SecretKeySpec(ka.generateSecret(), "TlsPremasterSecret");
        } catch (GeneralSecurityException e) {
            throw HandshakeMessage.sslException("Cannot derive the ECDH secret", e);
        }
    }
}
