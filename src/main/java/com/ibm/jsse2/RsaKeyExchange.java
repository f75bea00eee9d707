/*
 * Builds or reads the RSA ClientKeyExchange. On the client side it makes a fresh premaster secret
 * and encrypts it with the server's public key. On the server side it decrypts the received bytes
 * and checks them. Both sides leave the result in preMasterSecret for key derivation, and send and
 * messageLength follow the same version rule for the length prefix.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RSA ClientKeyExchange: the premaster secret (hello version + 46 random bytes)
 * encrypted with the server's RSA key; TLS puts a 16-bit length before it, SSLv3 not.
 */
final class RsaKeyExchange extends HandshakeMessage {

    SecretKey preMasterSecret;
    private final ProtocolVersion protocolVersion;
    private final byte[] encrypted;

    // client
    RsaKeyExchange(ProtocolVersion protocolVersion, ProtocolVersion helloVersion, SecureRandom random,
            PublicKey key) throws IOException {
        this.protocolVersion = protocolVersion;
        // The first two bytes name the hello version and the other 46 are random.
        byte[] pm = randomSecret(helloVersion, random);
        preMasterSecret = new SecretKeySpec(pm, "TlsRsaPremasterSecret");
        try {
            Cipher cipher = CryptoSupport.getCipher("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, random);
            encrypted = cipher.doFinal(pm);
        } catch (GeneralSecurityException e) {
            throw sslException("Cannot encrypt the premaster secret", e);
        }
    }

    // server: a premaster that does not decrypt or has the wrong version is replaced by
    // a random one, so that the handshake fails only at Finished
    RsaKeyExchange(ProtocolVersion current, ProtocolVersion helloVersion, SecureRandom random,
            HandshakeContext in, int len, PrivateKey key) throws IOException {
        protocolVersion = current;
        // TLS 1.0 and later read a 16-bit length first; SSLv3 takes all len remaining bytes as the
        // ciphertext.
        if (current.code >= ProtocolVersion.TLS_1_0.code) {
            encrypted = in.getBytes16();
        } else {
            encrypted = new byte[len];
            in.readFully(encrypted);
        }
        // The replacement is made before decrypting, so it is ready whichever of the two checks
        // below fails.
        byte[] fake = randomSecret(helloVersion, random);
        byte[] pm;
        try {
            Cipher cipher = CryptoSupport.getCipher("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            pm = cipher.doFinal(encrypted);
        } catch (GeneralSecurityException e) {
            pm = fake;
        }
        // Only a 48-byte secret that begins with the client hello's version is kept.
        if (pm.length != 48 || pm[0] != helloVersion.major || pm[1] != helloVersion.minor) {
            pm = fake;
        }
        preMasterSecret = new SecretKeySpec(pm, "TlsRsaPremasterSecret");
    }

    private static byte[] randomSecret(ProtocolVersion version, SecureRandom random) {
        byte[] pm = new byte[48];
        random.nextBytes(pm);
        pm[0] = version.major;
        pm[1] = version.minor;
        return pm;
    }

    int messageType() {
        // 16 is the TLS handshake type of ClientKeyExchange.
        return 16;
    }

    int messageLength() {
        // The 2 counts the length prefix that send writes for TLS; a 256-byte ciphertext gives
        // 258, or 256 under SSLv3.
        return (protocolVersion.code >= ProtocolVersion.TLS_1_0.code ? 2 : 0) + encrypted.length;
    }

    void send(OutputRecord out) throws IOException {
        if (protocolVersion.code >= ProtocolVersion.TLS_1_0.code) {
            out.putBytes16(encrypted);
        } else {
            out.write(encrypted);
        }
    }

    void print(PrintStream s) {
        s.println("*** ClientKeyExchange, RSA premaster secret, " + encrypted.length + " bytes");
    }
}
