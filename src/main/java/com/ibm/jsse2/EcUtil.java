/*
 * Maps the three named curve ids in CURVES to JCA curve parameters and back, and converts EC
 * points to and from the uncompressed wire form. getParameters finds an id's index in CURVES and
 * asks the "EC" AlgorithmParameters for the name at the same index in NAMES. toCurve and
 * isSupported both build on that lookup. encodePoint and decodePoint size each coordinate from the
 * curve's field size, so both sides must use the same curve.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

/**
 * Named curves (RFC 4492: secp256r1 = 23, secp384r1 = 24, secp521r1 = 25) and
 * uncompressed point encoding.
 */
final class EcUtil {

    // the curves we offer, in order of preference
    static final int[] CURVES = { 23, 24, 25 };
    /**
     * NAMES[i] is the curve name for CURVES[i], so the two arrays must keep the same length and
     * order.
     */
    private static final String[] NAMES = { "secp256r1", "secp384r1", "secp521r1" };

    private EcUtil() {
    }

    // the parameters of a named curve, or null
    static ECParameterSpec getParameters(int curveId) {
        for (int i = 0; i < CURVES.length; i++) {
            if (CURVES[i] == curveId) {
                try {
                    AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
                    ap.init(new ECGenParameterSpec(NAMES[i]));
                    return ap.getParameterSpec(ECParameterSpec.class);
                } catch (GeneralSecurityException e) {
                    // A provider that lacks this curve makes the id unsupported instead of
                    // failing, so isSupported and the ServerKeyExchange parser just see null.
                    return null;
                }
            }
        }
        return null;
    }

    // the named curve id of the parameters, 0 if none we know
    static int toCurve(ECParameterSpec spec) {
        // Compares curve, generator and order but not the cofactor. Each pass builds fresh
        // parameters, so one call can cost up to three provider lookups.
        for (int id : CURVES) {
            ECParameterSpec named = getParameters(id);
            if (named != null && named.getCurve().equals(spec.getCurve())
                    && named.getGenerator().equals(spec.getGenerator())
                    && named.getOrder().equals(spec.getOrder())) {
                return id;
            }
        }
        return 0;
    }

    static boolean isSupported(int curve) {
        return getParameters(curve) != null;
    }

    // 04 || X || Y, each coordinate the field size long
    static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
        // The field size is rounded up to whole bytes: 256 bits give 32 and 521 bits give 66, so a
        // secp521r1 point is 1 + 2 * 66 = 133 bytes.
        int n = (curve.getField().getFieldSize() + 7) / 8;
        byte[] b = new byte[1 + 2 * n];
        b[0] = 4;
        put(point.getAffineX(), b, 1, n);
        put(point.getAffineY(), b, 1 + n, n);
        return b;
    }

    private static void put(BigInteger v, byte[] b, int off, int n) {
        byte[] x = HandshakeMessage.toUnsigned(v);
        // Right-aligns the value in its n-byte slot, and the leading bytes stay zero from the
        // fresh array. A value longer than n makes the destination offset negative, and arraycopy
        // then throws.
        System.arraycopy(x, 0, b, off + n - x.length, x.length);
    }

    static ECPoint decodePoint(byte[] data, EllipticCurve curve) throws IOException {
        int n = (curve.getField().getFieldSize() + 7) / 8;
        // Any first byte other than 4 is refused, so compressed forms never get in. The length
        // must match exactly: on a 256-bit curve only 65 bytes pass.
        if (data.length != 1 + 2 * n || data[0] != 4) {
            throw new SSLProtocolException("Only uncompressed points are supported");
        }
        // Both coordinates are read as unsigned, so a set top bit does not make them negative.
        return new ECPoint(new BigInteger(1, Arrays.copyOfRange(data, 1, 1 + n)),
                new BigInteger(1, Arrays.copyOfRange(data, 1 + n, data.length)));
    }
}
