/*
 * Checks handshake messages by writing each one and reading it back as the peer would. This covers
 * RSA premaster handling when the versions disagree, the length of Finished data and its check of
 * which side sent it, and the check of the signature on an ECDH ServerKeyExchange. The helper body
 * turns a written message into the input a parsing constructor reads.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.security.*;
import java.util.Arrays;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class HandshakeMessageTest {

    static final SecureRandom RND = new SecureRandom();
    static final ProtocolVersion V12 = ProtocolVersion.TLS_1_2, V10 = ProtocolVersion.TLS_1_0;

    // the body of a written message, as the peer's input
    static HandshakeContext body(HandshakeMessage m) throws Exception {
        OutputRecord out = new OutputRecord((byte) 22, null);
        m.write(out);
        // The record adds a 4-byte handshake header to the message, so its size must be
        // messageLength + 4.
        assertEquals(m.messageLength() + 4, out.size());
        byte[] b = Arrays.copyOfRange(out.toByteArray(), 4, out.size());
        HandshakeContext in = new HandshakeContext(null);
        // The anonymous subclass sets the record's buffer fields in an instance initialiser, so
        // the context reads exactly the message body.
        in.append(new InputRecord() { { buf = b; pos = 0; count = b.length; } });
        return in;
    }

    @Test
    void rsaPremasterWithWrongVersionIsRandom() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        RsaKeyExchange c = new RsaKeyExchange(V12, V12, RND, kp.getPublic());
        byte[] pm = c.preMasterSecret.getEncoded();
        // When the decrypting side expects the same version, it recovers exactly the premaster the
        // client encrypted.
        assertArrayEquals(pm, new RsaKeyExchange(V12, V12, RND, body(c), 0, kp.getPrivate()).preMasterSecret.getEncoded());
        // the ClientHello said TLS 1.0: wrong version, random premaster with 3.1
        byte[] wrong = new RsaKeyExchange(V12, V10, RND, body(c), 0, kp.getPrivate()).preMasterSecret.getEncoded();
        assertEquals(48, wrong.length);
        // The random premaster is 48 bytes and starts with 3, 1, the version taken from the second
        // constructor argument.
        assertArrayEquals(new byte[] { 3, 1 }, Arrays.copyOf(wrong, 2));
    }

    @Test
    void finishedLengthsAndSender() throws Exception {
        CipherSuite suite = CipherSuite.valueOf("TLS_RSA_WITH_AES_128_CBC_SHA");
        SecretKeySpec master = new SecretKeySpec(new byte[48], "TlsMasterSecret");
        for (ProtocolVersion v : new ProtocolVersion[] { ProtocolVersion.SSL_3_0, V10, V12 }) {
            RecordConsumer hash = new RecordConsumer();
            hash.deliver(new byte[] { 1, 2, 3 }, 0, 3);
            HandshakeMessage.FinishedMessage f = new HandshakeMessage.FinishedMessage(v, hash, 1, master, suite);
            HandshakeMessage.FinishedMessage p = new HandshakeMessage.FinishedMessage(v, body(f), suite);
            // SSL 3.0 verify data is 36 bytes, and the TLS versions use 12.
            assertEquals(v == ProtocolVersion.SSL_3_0 ? 36 : 12, p.getVerifyData().length);
            assertTrue(p.verify(hash, 1, master));
            // The same hash and master secret fail with sender 2, so the int that picks the side
            // is part of what is checked.
            assertFalse(p.verify(hash, 2, master));
        }
    }

    @Test
    void serverKeyExchangeSignatureChecked() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        KeyPair kp = g.generateKeyPair();
        byte[] cr = new byte[32], sr = new byte[32];
        EcdhKeyPair eph = new EcdhKeyPair(EcUtil.getParameters(23), RND);
        for (ProtocolVersion v : new ProtocolVersion[] { V10, V12 }) {
            HandshakeMessage.EcdhServerKeyExchange ske = new HandshakeMessage.EcdhServerKeyExchange(eph,
                kp.getPrivate(), cr, sr, RND, SignatureScheme.valueOf(0x0403), v);
            // The public key parsed from the message must equal the ephemeral key that was signed.
            assertEquals(eph.getPublic().getW(),
                new HandshakeMessage.EcdhServerKeyExchange(body(ske), kp.getPublic(), cr, sr, "h", v).getPublicKey().getW());
            // Changing the server random after signing alters the signed input, so parsing with
            // the changed random must fail. The next version's message is signed over the changed
            // value, so it still matches.
            sr[0]++;
            assertThrows(GeneralSecurityException.class,
                () -> new HandshakeMessage.EcdhServerKeyExchange(body(ske), kp.getPublic(), cr, sr, "h", v));
        }
    }
}
