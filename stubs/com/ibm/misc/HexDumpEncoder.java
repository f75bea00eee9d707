/*
 * Writes bytes as lines of up to sixteen hex pairs, each after a four-digit hex offset.
 */
package com.ibm.misc;

// Stand-in for the vendor's hex dump encoder (debug output only): lines of
// 16 bytes in hex, written with java.util.HexFormat.

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

public class HexDumpEncoder {

    public void encodeBuffer(byte[] data, OutputStream out) throws IOException {
        HexFormat hex = HexFormat.ofDelimiter(" ");
        for (int i = 0; i < data.length; i += 16) {
            String line = String.format("%04X: ", i)
                    + hex.formatHex(data, i, Math.min(data.length, i + 16)) + "\n";
            out.write(line.getBytes(StandardCharsets.US_ASCII));
        }
    }

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        encodeBuffer(in.readAllBytes(), out);
    }

    public void encodeBuffer(ByteBuffer buf, OutputStream out) throws IOException {
        byte[] data = new byte[buf.remaining()];
        buf.get(data);
        encodeBuffer(data, out);
    }
}
