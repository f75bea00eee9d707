/*
 * Holds the previous handshake's verify data and builds the extension body from it as a one-byte
 * length followed by that data.
 */
package com.ibm.jsse2;

/**
 * renegotiation_info (RFC 5746): the verify data of the previous handshake, empty on
 * the first one.
 */
final class RenegotiationInfoExtension extends HelloExtensions.Extension {

    /**
     * Its body is the single byte 0.
     */
    static final RenegotiationInfoExtension EMPTY = new RenegotiationInfoExtension(new byte[0]);

    final int verifyLength;
    private final byte[] renegotiatedConnection;

    RenegotiationInfoExtension(byte[] verifyData) {
        super(ExtensionType.RENEGOTIATION_INFO, encode(verifyData));
        // A null argument counts as empty, and the copy keeps later changes to the caller's array
        // out.
        renegotiatedConnection = verifyData == null ? new byte[0] : verifyData.clone();
        verifyLength = renegotiatedConnection.length;
    }

    private static byte[] encode(byte[] verifyData) {
        byte[] b = new byte[1 + (verifyData == null ? 0 : verifyData.length)];
        // For 12 bytes of verify data the body is 13 bytes, the first holding 12.
        b[0] = (byte) (b.length - 1);
        if (verifyData != null) {
            System.arraycopy(verifyData, 0, b, 1, verifyData.length);
        }
        return b;
    }

    byte[] getRenegotiatedConnection() {
        return renegotiatedConnection.clone();
    }

    @Override
    public String toString() {
        return "Extension " + type + ", verify data " + verifyLength + " bytes";
    }
}
