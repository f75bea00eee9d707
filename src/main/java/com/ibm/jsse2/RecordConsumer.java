/*
 * Appends every handshake byte it is handed to one growing buffer and builds each digest afresh
 * from the whole buffer. This lets the same messages be hashed with several algorithms and at
 * several points of the handshake.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;

/**
 * The handshake hash: keeps every handshake byte delivered so far and
 * digests them on demand (MD5 and SHA-1 before TLS 1.2, the PRF hash in
 * TLS 1.2).
 */
final class RecordConsumer {

    private final ByteArrayOutputStream messages = new ByteArrayOutputStream();
    private ProtocolVersion version;
    private String prfHashName = "SHA-256";
    private String signatureAlgorithm;

    void deliver(byte[] b, int off, int len) {
        messages.write(b, off, len);
    }

    void setVersion(ProtocolVersion v) {
        version = v;
    }

    // the TLS 1.2 PRF hash, e.g. "SHA-256"
    void setPrfHash(String prfHashName) {
        this.prfHashName = prfHashName;
    }

    // the messages so far are kept, so CertificateVerify can sign them
    void setSignatureAlgorithm(String jcaSigAlg) {
        signatureAlgorithm = jcaSigAlg;
    }

    void reset() {
        messages.reset();
    }

    MessageDigest getMD5Clone() {
        return digestOf("MD5");
    }

    MessageDigest getSHAClone() {
        return digestOf("SHA-1");
    }

    byte[] getFinishedHash() {
        // Uses the name given to setPrfHash, SHA-256 until one is set.
        return digestOf(prfHashName).digest();
    }

    byte[] getMessages() {
        return messages.toByteArray();
    }

    private MessageDigest digestOf(String algorithm) {
        try {
            // A new digest per call, already fed with all messages so far, so callers may update
            // or finish it without touching the stored bytes; a missing algorithm becomes an
            // unchecked ProviderException.
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(messages.toByteArray());
            return md;
        } catch (NoSuchAlgorithmException e) {
            throw new ProviderException(e);
        }
    }
}
