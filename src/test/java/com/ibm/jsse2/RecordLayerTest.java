/*
 * Tests the inbound record path. roundTrip builds one application-data record the way a sender
 * does: it appends the MAC to the payload, encrypts both in place, writes the five-byte header and
 * may flip one bit. It then passes the record through InputRecord.readRecord, decryptRecord and
 * readAllBytes, in that order. The tests check that each bulk cipher and version gives the
 * plaintext back and that tampering ends in BadPaddingException. They also check that a short
 * record fails with a wrapped BufferUnderflowException, and that an SSLv2 hello is rewritten as a
 * TLS record while the consumer still gets the v2 message.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.compat.ByteBufferInputStream;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class RecordLayerTest {

    /**
     * Seventeen bytes plus the 20-byte SHA-1 MAC makes 37, which is not a multiple of the 8- or
     * 16-byte cipher blocks, so the CBC cases always need padding.
     */
    static final byte[] DATA = "seventeen bytes!!".getBytes();

    // sees the whole record buffer
    static class TestRecord extends InputRecord {
        byte[] bytes() {
            return Arrays.copyOf(buf, count);
        }
    }

    // protects DATA as one record, flips bit 0 of byte `tamper` (if >= 0), reads it back
    static byte[] roundTrip(ProtocolVersion v, CipherSuite.BulkCipher bc, int tamper) throws Exception {
        // Key, IV and MAC key are zero-filled arrays of the suite's sizes, built the same way for
        // sender and receiver, so only their sizes matter; a stream cipher has ivSize 0 and gets
        // no IV spec.
        SecretKeySpec key = new SecretKeySpec(new byte[bc.keySize], bc.algorithm);
        IvParameterSpec iv = bc.ivSize == 0 ? null : new IvParameterSpec(new byte[bc.ivSize]);
        SecretKeySpec macKey = new SecretKeySpec(new byte[20], "HmacSHA1");
        // The first five bytes are reserved for the header, which is written only once encrypt has
        // returned the body length; the rest leaves room for the ciphertext to grow past the 37
        // plaintext bytes.
        byte[] buf = new byte[100];
        System.arraycopy(DATA, 0, buf, 5, DATA.length);
        // The MAC is computed with content type 23, the same type the header below carries, over
        // the plaintext at offset 5, and is placed right after it.
        byte[] mac = new CipherBox(v, CipherSuite.M_SHA, macKey).computeMac((byte) 23, buf, 5, DATA.length, false);
        System.arraycopy(mac, 0, buf, 5 + DATA.length, mac.length);
        int len = RecordCipher.create(v, bc, key, iv, null, true).encrypt(buf, 5, DATA.length + mac.length, (byte) 23);
        // The length goes in big-endian over two bytes, and the casts keep the low eight bits of
        // each: a length of 48 gives 0 and 48.
        byte[] header = { 23, v.major, v.minor, (byte) (len >> 8), (byte) len };
        System.arraycopy(header, 0, buf, 0, 5);
        // tamper indexes the whole buffer, header included, so an index below 5 would change the
        // header instead of the protected body.
        if (tamper >= 0) {
            buf[tamper] ^= 1;
        }
        InputRecord ir = new InputRecord();
        ir.setConsumer(new RecordConsumer());
        ByteBuffer net = ByteBuffer.wrap(buf, 0, 5 + len);
        ir.readRecord(new ByteBufferInputStream(net), null);
        // A fresh CipherBox and a decrypting RecordCipher are built from the same keys and
        // version, so only a changed byte can make the check fail.
        ir.decryptRecord(new CipherBox(v, CipherSuite.M_SHA, macKey), RecordCipher.create(v, bc, key, iv, null, false));
        return ir.readAllBytes();
    }

    @Test
    void streamCipher() throws Exception {
        assertArrayEquals(DATA, roundTrip(ProtocolVersion.TLS_1_0, CipherSuite.B_RC4_128, -1));
        // Under RC4, flipping byte 7 flips plaintext byte 2 and nothing else, so only the MAC
        // check can notice; the test expects that failure as BadPaddingException.
        assertThrows(BadPaddingException.class, () -> roundTrip(ProtocolVersion.TLS_1_0, CipherSuite.B_RC4_128, 7));
    }

    @Test
    void cbcTls10() throws Exception {
        assertArrayEquals(DATA, roundTrip(ProtocolVersion.TLS_1_0, CipherSuite.B_AES_128, -1));
        // With no explicit IV the 48 ciphertext bytes span indexes 5 to 52, so byte 50 falls in
        // the last block, which holds the end of the MAC and the padding, and decrypting it
        // garbles that whole block.
        assertThrows(BadPaddingException.class, () -> roundTrip(ProtocolVersion.TLS_1_0, CipherSuite.B_AES_128, 50));
    }

    @Test
    void cbcExplicitIv() throws Exception {
        assertArrayEquals(DATA, roundTrip(ProtocolVersion.TLS_1_2, CipherSuite.B_AES_256, -1));
        assertArrayEquals(DATA, roundTrip(ProtocolVersion.TLS_1_1, CipherSuite.B_3DES, -1));
        // Byte 30 lies inside the protected body, so its decryption no longer matches the MAC or
        // the padding.
        assertThrows(BadPaddingException.class, () -> roundTrip(ProtocolVersion.TLS_1_1, CipherSuite.B_AES_128, 30));
    }

    @Test
    void partialRecordUnderflows() {
        InputRecord ir = new InputRecord();
        // The header announces 10 body bytes (0, 10), but only two follow, so reading the body
        // runs out of input.
        byte[] rec = { 23, 3, 1, 0, 10, 1, 2 };
        SSLException e = assertThrows(SSLException.class,
                () -> ir.readRecord(new ByteBufferInputStream(ByteBuffer.wrap(rec)), null));
        // The underflow from the ByteBuffer-backed stream reaches the caller wrapped in the
        // SSLException, not bare.
        assertTrue(e.getCause() instanceof BufferUnderflowException);
    }

    @Test
    void sslv2ClientHello() throws Exception {
        byte[] challenge = new byte[16];
        Arrays.fill(challenge, (byte) 7);
        ByteBuffer v2 = ByteBuffer.allocate(36).put(new byte[] { (byte) 0x80, 34, 1, 3, 1, 0, 9, 0, 0, 0, 16,
                0, 0, 0x2F, 7, 0, (byte) 0xC0, 0, 0, (byte) 0xFF }).put(challenge).flip();
        TestRecord ir = new TestRecord();
        RecordConsumer hash = new RecordConsumer();
        ir.setConsumer(hash);
        ir.readRecord(new ByteBufferInputStream(v2), null);
        // Expected result: a TLS handshake record whose 32-byte random is 16 zero bytes followed
        // by the challenge.
        ByteBuffer v3 = ByteBuffer.allocate(52).put(new byte[] { 22, 3, 1, 0, 47, 1, 0, 0, 43, 3, 1 })
                .put(new byte[16]).put(challenge).put(new byte[] { 0, 0, 4, 0, 0x2F, 0, (byte) 0xFF, 1, 0 });
        assertArrayEquals(v3.array(), ir.bytes());
        // The consumer must receive the v2 message without its two-byte record header, that is
        // bytes 2 to 35.
        assertArrayEquals(Arrays.copyOfRange(v2.array(), 2, 36), hash.getMessages());
    }
}
