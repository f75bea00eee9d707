/*
 * Reads a hello message's extension block into a list, turning renegotiation_info,
 * signature_algorithms and elliptic_curves into their own Extension subclasses and keeping every
 * other type as a raw type and body. It then writes the list back out in the same wire form.
 * Parsing checks the outer 16-bit length against the bytes the caller says remain. Sending
 * recomputes that length from the extensions held, so entries added with add after parsing are
 * counted too. get returns the first entry with a matching numeric type id.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/**
 * The extensions of a ClientHello or ServerHello. Known types are parsed into their
 * classes, others are kept raw.
 */
final class HelloExtensions {

    // one extension: its type and encoded body
    static class Extension {
        final ExtensionType type;
        final byte[] data;

        Extension(ExtensionType type, byte[] data) {
            this.type = type;
            this.data = data;
        }

        int length() {
            // Two bytes of type id and two of body length come before the body, so a 5-byte body
            // takes 9 bytes on the wire.
            return 4 + data.length;
        }

        void send(OutputRecord out) throws IOException {
            out.putInt16(type.id);
            out.putBytes16(data);
        }

        @Override
        public String toString() {
            return "Extension " + type + ", " + data.length + " bytes";
        }
    }

    private final List<Extension> extensions = new ArrayList<>();

    HelloExtensions() {
    }

    // parses the extensions; len is what remains of the hello message (0 = none)
    HelloExtensions(HandshakeContext in, int len) throws IOException {
        if (len <= 0) {
            return;
        }
        int total = in.getInt16();
        // The two bytes of the length field itself are part of len, so a len of 10 must come with
        // a stated total of 8.
        if (total + 2 != len) {
            throw new SSLProtocolException("Bad hello extensions length");
        }
        while (total > 0) {
            ExtensionType type = ExtensionType.valueOf(in.getInt16());
            byte[] data = in.getBytes16();
            // An extension that runs past the stated total makes total negative, which ends the
            // loop and fails the check below.
            total -= 4 + data.length;
            if (type == ExtensionType.RENEGOTIATION_INFO) {
                // The body starts with its own one-byte length, which must count exactly the bytes
                // after it; a body of just 0x00 passes and carries empty verify data.
                if (data.length == 0 || (data[0] & 0xff) != data.length - 1) {
                    throw new SSLProtocolException("Bad renegotiation_info extension");
                }
                // Only the bytes after that length byte are passed on; the subclass adds the
                // length byte again when it encodes its body.
                extensions.add(new RenegotiationInfoExtension(Arrays.copyOfRange(data, 1, data.length)));
            } else if (type == ExtensionType.SIGNATURE_ALGORITHMS) {
                extensions.add(new SignatureAlgorithmsExtension(data));
            } else if (type == ExtensionType.ELLIPTIC_CURVES) {
                extensions.add(new EllipticCurvesExtension(data));
            } else {
                extensions.add(new Extension(type, data));
            }
        }
        if (total != 0) {
            throw new SSLProtocolException("Bad hello extensions length");
        }
    }

    List<Extension> list() {
        return extensions;
    }

    Extension get(ExtensionType type) {
        for (Extension e : extensions) {
            if (e.type.id == type.id) {
                return e;
            }
        }
        return null;
    }

    void add(Extension extension) {
        extensions.add(extension);
    }

    // bytes on the wire, with the 16-bit length; 0 when there are none
    int length() {
        if (extensions.isEmpty()) {
            return 0;
        }
        // The 2 counts the outer length field, which send writes as length() minus 2; one
        // extension with a 3-byte body gives 9 here and 7 in that field.
        int n = 2;
        for (Extension e : extensions) {
            n += e.length();
        }
        return n;
    }

    void send(OutputRecord out) throws IOException {
        if (extensions.isEmpty()) {
            return;
        }
        out.putInt16(length() - 2);
        for (Extension e : extensions) {
            e.send(out);
        }
    }

    void print(PrintStream s) {
        for (Extension e : extensions) {
            s.println(e);
        }
    }
}
