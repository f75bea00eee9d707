/*
 * Builds the signature_algorithms hello extension, either from schemes to send, which it encodes,
 * or from a received body, which it decodes; both constructors give the superclass the encoded
 * body and keep the scheme list that getAlgorithms returns.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/**
 * signature_algorithms (RFC 5246): the signature schemes a peer accepts; unknown
 * ones are dropped when parsing.
 */
final class SignatureAlgorithmsExtension extends HelloExtensions.Extension {

    private final Collection<SignatureScheme> algorithms;

    SignatureAlgorithmsExtension(Collection<SignatureScheme> schemes) {
        super(ExtensionType.SIGNATURE_ALGORITHMS, encode(schemes));
        algorithms = schemes;
    }

    SignatureAlgorithmsExtension(byte[] body) throws IOException {
        super(ExtensionType.SIGNATURE_ALGORITHMS, body);
        // The body must split into exactly one element; anything else is refused before any id is
        // read.
        List<byte[]> list = HandshakeMessage.split(body, 2);
        if (list.size() != 1) {
            throw new SSLProtocolException("Bad signature_algorithms extension");
        }
        algorithms = SignatureScheme.fromBytes(list.get(0));
    }

    private static byte[] encode(Collection<SignatureScheme> schemes) {
        byte[] ids = SignatureScheme.toBytes(schemes);
        // The id bytes get a 2-byte big-endian length prefix: three schemes give six bytes,
        // prefixed 00 06.
        return HandshakeMessage.concat(new byte[] { (byte) (ids.length >> 8), (byte) ids.length }, ids);
    }

    Collection<SignatureScheme> getAlgorithms() {
        return algorithms;
    }

    @Override
    public String toString() {
        return "Extension " + type + ", " + algorithms;
    }
}
