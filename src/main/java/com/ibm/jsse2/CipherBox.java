/*
 * Computes the per-record MAC over a header (sequence number, content type, version for TLS,
 * length) followed by the record data. TLS 1.0 and later use JCA HMAC; SSLv3 uses a nested digest
 * with pad bytes. Each real call advances this instance's own counter, so one instance serves one
 * direction of one connection and must be called in record order. isNearlyExhausted and
 * isExhausted let the caller act before the counter wraps.
 */
package com.ibm.jsse2;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * The record MAC: HMAC for TLS, the SSLv3 MAC for SSLv3. Keeps its own
 * 64-bit sequence number.
 */
final class CipherBox {

    /**
     * Shared null-MAC instance: macSize is 0, and computeMac returns an empty array without
     * touching the sequence.
     */
    static final CipherBox NULL = new CipherBox();

    private final ProtocolVersion version;
    private final CipherSuite.MacAlg macAlg;
    private final Mac mac;              // TLS
    private final MessageDigest digest; // SSLv3
    private final byte[] secret, pad1, pad2;
    private long sequence;

    private CipherBox() {
        version = ProtocolVersion.TLS_1_0;
        macAlg = CipherSuite.M_NULL;
        mac = null;
        digest = null;
        secret = pad1 = pad2 = null;
    }

    CipherBox(ProtocolVersion v, CipherSuite.MacAlg m, SecretKey key)
            throws NoSuchAlgorithmException, InvalidKeyException {
        version = v;
        macAlg = m;
        // M_SHA is named "SHA", so it becomes HmacSHA1 here and SHA-1 below; other algorithms use
        // their own name, so M_SHA256 gives HmacSHA256.
        String hash = m == CipherSuite.M_SHA ? "SHA1" : m.name;
        if (v.code >= ProtocolVersion.TLS_1_0.code) {
            mac = Mac.getInstance("Hmac" + hash);
            mac.init(key);
            digest = null;
            secret = pad1 = pad2 = null;
        } else {
            mac = null;
            digest = MessageDigest.getInstance(m == CipherSuite.M_SHA ? "SHA-1" : m.name);
            secret = key.getEncoded();
            // The pad length is 48 bytes for MD5 and 40 for every other hash.
            int padLen = m == CipherSuite.M_MD5 ? 48 : 40;
            pad1 = new byte[padLen];
            pad2 = new byte[padLen];
            java.util.Arrays.fill(pad1, (byte) 0x36);
            java.util.Arrays.fill(pad2, (byte) 0x5c);
        }
    }

    int macSize() {
        return macAlg.size;
    }

    // the hash's block size and minimal padding (simulated MAC length)
    int blockSize() {
        return macAlg.hashBlockSize;
    }

    int ivSize() {
        return macAlg.minimalPaddingSize;
    }

    // MAC of one record's content; a simulated call keeps the sequence number
    byte[] computeMac(byte type, byte[] buf, int off, int len, boolean isSimulated) {
        // Returning early also skips the increment, so with a zero-size MAC the sequence never
        // advances.
        if (macAlg.size == 0) {
            return new byte[0];
        }
        // TLS adds two version bytes: 8 sequence + 1 type + 2 version + 2 length = 13, against 11
        // for SSLv3.
        byte[] header = new byte[version.code >= ProtocolVersion.TLS_1_0.code ? 13 : 11];
        // The sequence is written big-endian: sequence 258 gives 00 00 00 00 00 00 01 02.
        for (int i = 0; i < 8; i++) {
            header[i] = (byte) (sequence >>> (56 - 8 * i));
        }
        header[8] = type;
        if (header.length == 13) {
            header[9] = version.major;
            header[10] = version.minor;
        }
        // Only the low 16 bits of len are encoded.
        header[header.length - 2] = (byte) (len >> 8);
        header[header.length - 1] = (byte) len;
        byte[] result;
        if (mac != null) {
            mac.update(header);
            mac.update(buf, off, len);
            result = mac.doFinal();
        } else {
            // SSLv3: inner = hash(secret, pad1, header, data), then result = hash(secret, pad2,
            // inner). digest() resets the digest, so the second pass starts clean.
            digest.update(secret);
            digest.update(pad1);
            digest.update(header);
            digest.update(buf, off, len);
            byte[] inner = digest.digest();
            digest.update(secret);
            digest.update(pad2);
            result = digest.digest(inner);
        }
        // A simulated MAC leaves the counter alone, so the real MAC of the same record later uses
        // the same number.
        if (!isSimulated) {
            sequence++;
        }
        return result;
    }

    boolean isExhausted() {
        return sequence == -1L;
    }

    boolean isNearlyExhausted() {
        // True within 256 of Long.MAX_VALUE, or once the counter has passed it into negative
        // values.
        return sequence < 0 || sequence >= 0x7FFFFFFFFFFFFF00L;
    }

    void dispose() {
        if (mac != null) {
            mac.reset();
        }
        if (digest != null) {
            digest.reset();
        }
    }
}
