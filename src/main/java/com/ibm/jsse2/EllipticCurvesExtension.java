/*
 * Builds and parses the elliptic_curves hello extension, whose body is a two-byte length followed
 * by two-byte curve ids. The sending constructor encodes the ids for the superclass and keeps its
 * own copy. The parsing constructor checks that the body is exactly one vector of even length,
 * then decodes the ids big-endian.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/**
 * elliptic_curves (RFC 4492): the named curve ids a client supports.
 */
final class EllipticCurvesExtension extends HelloExtensions.Extension {

    private final int[] curves;

    EllipticCurvesExtension(int[] curves) {
        super(ExtensionType.ELLIPTIC_CURVES, encode(curves));
        this.curves = curves.clone();
    }

    EllipticCurvesExtension(byte[] body) throws IOException {
        super(ExtensionType.ELLIPTIC_CURVES, body);
        List<byte[]> list = HandshakeMessage.split(body, 2);
        // Bytes left after the vector make split return more than one entry, and an odd length
        // would leave half an id. An empty body gives zero entries and is refused, while an empty
        // vector (0x00 0x00) passes with no curves.
        if (list.size() != 1 || list.get(0).length % 2 != 0) {
            throw new SSLProtocolException("Bad elliptic_curves extension");
        }
        byte[] ids = list.get(0);
        curves = new int[ids.length / 2];
        for (int i = 0; i < curves.length; i++) {
            curves[i] = ((ids[2 * i] & 0xff) << 8) | (ids[2 * i + 1] & 0xff);
        }
    }

    private static byte[] encode(int[] curves) {
        byte[] b = new byte[2 + 2 * curves.length];
        // Example: three curves give a list length of 6, so the body starts 0x00 0x06 and is 8
        // bytes long. Ids are cut to their low 16 bits.
        b[0] = (byte) ((2 * curves.length) >> 8);
        b[1] = (byte) (2 * curves.length);
        for (int i = 0; i < curves.length; i++) {
            b[2 + 2 * i] = (byte) (curves[i] >> 8);
            b[3 + 2 * i] = (byte) curves[i];
        }
        return b;
    }

    int[] getCurveIds() {
        return curves.clone();
    }

    @Override
    public String toString() {
        return "Extension " + type + ", curves " + Arrays.toString(curves);
    }
}
