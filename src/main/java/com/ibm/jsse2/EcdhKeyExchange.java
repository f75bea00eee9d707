/*
 * Carries the client's ECDH public point in a ClientKeyExchange. On the sending side it is encoded
 * from the client's key. On the receiving side it is read with a one-byte length prefix, and
 * getEncodedPoint then hands it to key agreement.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.interfaces.ECPublicKey;

/**
 * The ECDH ClientKeyExchange: the client's public point, uncompressed.
 */
final class EcdhKeyExchange extends HandshakeMessage {

    private final byte[] point;

    EcdhKeyExchange(ECPublicKey key) {
        point = EcUtil.encodePoint(key.getW(), key.getParams().getCurve());
    }

    EcdhKeyExchange(HandshakeContext in) throws IOException {
        point = in.getBytes8();
    }

    byte[] getEncodedPoint() {
        return point.clone();
    }

    int messageType() {
        return 16;
    }

    int messageLength() {
        // One length byte plus the point, which is exactly what send writes with putBytes8.
        return 1 + point.length;
    }

    void send(OutputRecord out) throws IOException {
        out.putBytes8(point);
    }

    void print(PrintStream s) {
        s.println("*** ClientKeyExchange, ECDH, point " + point.length + " bytes");
    }
}
