/*
 * Holds the client's Diffie-Hellman public value for ClientKeyExchange. It is built from a
 * BigInteger for sending, read from input, or left empty when the value is implicit. messageLength
 * and send must agree, and both contribute nothing when the value is absent.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

/**
 * The DH ClientKeyExchange: the client's public value Yc (none when it is implicit).
 */
final class DhKeyExchange extends HandshakeMessage {

    private final byte[] publicValue;

    DhKeyExchange(BigInteger publicValue) {
        this.publicValue = toUnsigned(publicValue);
    }

    // implicit: empty body
    DhKeyExchange() {
        publicValue = null;
    }

    DhKeyExchange(HandshakeContext in) throws IOException {
        publicValue = in.getBytes16();
    }

    BigInteger getClientPublicKey() {
        // Signum 1 reads the bytes as an unsigned magnitude, so a leading 0x80 byte does not make
        // the value negative.
        return new BigInteger(1, publicValue);
    }

    int messageType() {
        return 16;
    }

    int messageLength() {
        // The 2 covers the length field ahead of the value bytes.
        return publicValue == null ? 0 : 2 + publicValue.length;
    }

    void send(OutputRecord out) throws IOException {
        if (publicValue != null) {
            out.putBytes16(publicValue);
        }
    }

    void print(PrintStream s) {
        s.println("*** ClientKeyExchange, DH" + (publicValue == null ? ", implicit" : ""));
    }
}
