/*
 * Models the handshake messages. Each subclass can be built from local state to send, or parsed
 * from a HandshakeContext. write frames a message as a one-byte type, a 24-bit length taken from
 * messageLength, and the body written by send, so messageLength must match exactly what send
 * writes. The static helpers hold the version-dependent parts shared by ServerKeyExchange,
 * CertificateVerify and Finished: which Signature to use, which bytes are signed, the SSLv3 hash
 * and the layout of signature fields. Below TLS 1.2 signatures cover fixed MD5/SHA-1 digests; from
 * TLS 1.2 a SignatureScheme picks the algorithm and adds a two-byte id.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

/**
 * A handshake message: its body is parsed from the handshake input and written to
 * the handshake output. The messages are the static nested classes; the client key
 * exchange bodies are RsaKeyExchange, DhKeyExchange and EcdhKeyExchange.
 */
abstract class HandshakeMessage {

    abstract int messageType();

    // length of the body
    abstract int messageLength();

    // writes the body
    abstract void send(OutputRecord out) throws IOException;

    abstract void print(PrintStream s) throws IOException;

    // writes the type, the 24-bit length and the body
    void write(OutputRecord out) throws IOException {
        // The length goes out before the body, so messageLength is asked before send runs. If the
        // two disagree, every later message is framed wrongly.
        out.putInt8(messageType());
        out.putInt24(messageLength());
        send(out);
    }

    //
    // helpers shared by the messages
    //

    static String versionString(ProtocolVersion v) {
        // Example: TLS 1.2's wire bytes 3 and 3 print as "3.3".
        return (v.major & 0xff) + "." + (v.minor & 0xff);
    }

    // an unsigned big-endian value with no leading zero byte
    static byte[] toUnsigned(BigInteger n) {
        byte[] b = n.toByteArray();
        // toByteArray adds a zero sign byte when the top bit is set: 255 gives {0x00, 0xFF}, and
        // {0xFF} is returned. Zero stays a single zero byte.
        return (b.length > 1 && b[0] == 0) ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    // splits a list of vectors, each with a lenBytes-byte length
    static List<byte[]> split(byte[] data, int lenBytes) throws SSLProtocolException {
        List<byte[]> list = new ArrayList<>();
        int off = 0;
        // Example with lenBytes 2: {0, 2, 0x17, 0x18} gives one vector {0x17, 0x18}, while {0, 3,
        // 1} throws because 3 bytes are promised and only one remains. Empty data gives an empty
        // list.
        while (off < data.length) {
            if (off + lenBytes > data.length) {
                throw new SSLProtocolException("Bad vector length");
            }
            int len = 0;
            for (int i = 0; i < lenBytes; i++) {
                len = (len << 8) | (data[off++] & 0xff);
            }
            if (off + len > data.length) {
                throw new SSLProtocolException("Bad vector length");
            }
            list.add(Arrays.copyOfRange(data, off, off + len));
            off += len;
        }
        return list;
    }

    static SSLException sslException(String msg, Throwable cause) {
        // The cause travels as an SSLHandshakeException, so callers can throw it where only
        // IOException is declared.
        return (SSLException) new SSLHandshakeException(msg).initCause(cause);
    }

    // the signature of a key exchange or CertificateVerify: the scheme's on TLS 1.2,
    // else a raw one over the hash by key type
    static Signature getSignature(ProtocolVersion v, SignatureScheme scheme, String keyAlgorithm)
            throws GeneralSecurityException {
        // From TLS 1.2 the scheme alone picks the algorithm, keyAlgorithm is not used, and scheme
        // must not be null. Below that, the raw forms sign the digests fed by updateSigned or
        // CertificateVerify.update without hashing them again.
        if (v.code >= ProtocolVersion.TLS_1_2.code) {
            return Signature.getInstance(scheme.getAlgorithmName());
        }
        switch (keyAlgorithm) {
        case "RSA":
            return Signature.getInstance("NONEwithRSA");
        case "DSA":
            return Signature.getInstance("RawDSA");
        case "EC":
            return Signature.getInstance("NONEwithECDSA");
        default:
            throw new NoSuchAlgorithmException("No signature for key " + keyAlgorithm);
        }
    }

    // feeds the signed data of a ServerKeyExchange: client_random + server_random + params,
    // below TLS 1.2 as MD5||SHA1 (RSA) or SHA1 (DSA, EC) of it
    static void updateSigned(Signature sig, ProtocolVersion v, String keyAlgorithm,
            byte[] clientRandom, byte[] serverRandom, byte[] params) throws GeneralSecurityException {
        if (v.code >= ProtocolVersion.TLS_1_2.code) {
            sig.update(clientRandom);
            sig.update(serverRandom);
            sig.update(params);
            return;
        }
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        for (byte[] b : new byte[][] { clientRandom, serverRandom, params }) {
            md5.update(b);
            sha.update(b);
        }
        // RSA signs 36 bytes, MD5 then SHA-1, while DSA and EC sign only the 20-byte SHA-1. The
        // MD5 part must be fed first.
        if ("RSA".equals(keyAlgorithm)) {
            sig.update(md5.digest());
        }
        sig.update(sha.digest());
    }

    // SSLv3: hash(master + pad2 + hash(handshake + sender + master + pad1)); md holds the handshake
    static byte[] ssl3Hash(MessageDigest md, byte[] sender, byte[] master) {
        // An MD5 digest (16 bytes) takes 48 pad bytes and SHA-1 takes 40. Each digest call resets
        // md, so the outer hash starts clean, but the handshake state passed in is used up.
        int padLen = md.getDigestLength() == 16 ? 48 : 40;
        byte[] pad1 = new byte[padLen], pad2 = new byte[padLen];
        Arrays.fill(pad1, (byte) 0x36);
        Arrays.fill(pad2, (byte) 0x5c);
        // A null sender leaves it out, which CertificateVerify relies on.
        if (sender != null) {
            md.update(sender);
        }
        md.update(master);
        md.update(pad1);
        byte[] inner = md.digest();
        md.update(master);
        md.update(pad2);
        md.update(inner);
        return md.digest();
    }

    // the signature part of a ServerKeyExchange or CertificateVerify
    static int signatureLength(ProtocolVersion v, byte[] signature) {
        // Two length bytes, plus a two-byte scheme id from TLS 1.2 on. A 256-byte RSA signature
        // takes 260 bytes on TLS 1.2 and 258 below it.
        return (v.code >= ProtocolVersion.TLS_1_2.code ? 4 : 2) + signature.length;
    }

    static void sendSignature(OutputRecord out, ProtocolVersion v, SignatureScheme scheme,
            byte[] signature) throws IOException {
        if (v.code >= ProtocolVersion.TLS_1_2.code) {
            out.putInt16(scheme.id);
        }
        out.putBytes16(signature);
    }

    // reads the scheme id of a TLS 1.2 signature
    static SignatureScheme readScheme(HandshakeContext in, ProtocolVersion v) throws IOException {
        // Below TLS 1.2 no scheme id is on the wire, so nothing is read. The null result makes
        // getSignature pick the algorithm by key type.
        if (v.code < ProtocolVersion.TLS_1_2.code) {
            return null;
        }
        int id = in.getInt16();
        SignatureScheme scheme = SignatureScheme.valueOf(id);
        if (scheme == null) {
            throw new SSLHandshakeException("Unsupported signature scheme 0x" + Integer.toHexString(id));
        }
        return scheme;
    }

    // verifies a ServerKeyExchange signature; a bad one is refused
    static void verifySigned(ProtocolVersion v, SignatureScheme scheme, PublicKey key, byte[] signature,
            byte[] clientRandom, byte[] serverRandom, byte[] params) throws GeneralSecurityException {
        Signature sig = getSignature(v, scheme, key.getAlgorithm());
        sig.initVerify(key);
        updateSigned(sig, v, key.getAlgorithm(), clientRandom, serverRandom, params);
        // Throwing SignatureException makes a wrong signature fail along the same
        // GeneralSecurityException path as a malformed one.
        if (!sig.verify(signature)) {
            throw new SignatureException("Bad ServerKeyExchange signature");
        }
    }

    static byte[] sign(ProtocolVersion v, SignatureScheme scheme, PrivateKey key, SecureRandom random,
            byte[] clientRandom, byte[] serverRandom, byte[] params) throws GeneralSecurityException {
        Signature sig = getSignature(v, scheme, key.getAlgorithm());
        sig.initSign(key, random);
        updateSigned(sig, v, key.getAlgorithm(), clientRandom, serverRandom, params);
        return sig.sign();
    }

    /**
     * Example: {1, 2}, {} and {3} give {1, 2, 3}.
     */
    static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] b : parts) {
            n += b.length;
        }
        byte[] r = new byte[n];
        n = 0;
        for (byte[] b : parts) {
            System.arraycopy(b, 0, r, n, b.length);
            n += b.length;
        }
        return r;
    }

    //
    // the messages
    //

    // 32 bytes: 4 bytes of gmt time, 28 random bytes
    static final class HelloRandom {
        final byte[] randomBytes = new byte[32];

        HelloRandom(SecureRandom random) {
            random.nextBytes(randomBytes);
            // The low 32 bits of the seconds count go big-endian into bytes 0 to 3 and overwrite
            // the random bytes there. The other 28 bytes stay random.
            int time = (int) (System.currentTimeMillis() / 1000);
            for (int i = 0; i < 4; i++) {
                randomBytes[i] = (byte) (time >>> (24 - 8 * i));
            }
        }

        HelloRandom(HandshakeContext in) throws IOException {
            // The 32 bytes are taken as they are; the time part is not checked.
            in.readFully(randomBytes);
        }
    }

    static final class HelloRequest extends HandshakeMessage {
        HelloRequest() {
        }

        HelloRequest(HandshakeContext in) {
        }

        int messageType() {
            // Type 0 with an empty body, so write sends only the four header bytes.
            return 0;
        }

        int messageLength() {
            return 0;
        }

        void send(OutputRecord out) {
        }

        void print(PrintStream s) {
            s.println("*** HelloRequest");
        }
    }

    static final class ClientHello extends HandshakeMessage {
        ProtocolVersion protocolVersion;
        HelloRandom random;
        SessionId sessionId;
        CipherSuiteList cipherSuites;
        /**
         * Only compression method 0, none, is offered.
         */
        byte[] compressionMethods = { 0 };
        HelloExtensions extensions = new HelloExtensions();

        ClientHello(SecureRandom generator, ProtocolVersion version, SessionId id, CipherSuiteList suites) {
            protocolVersion = version;
            random = new HelloRandom(generator);
            // A null id sends an empty session id, so no session is offered for resumption.
            sessionId = id != null ? id : new SessionId(new byte[0]);
            cipherSuites = suites;
            // From TLS 1.2 the signature_algorithms extension lists the schemes this side accepts.
            if (version.code >= ProtocolVersion.TLS_1_2.code) {
                extensions.add(new SignatureAlgorithmsExtension(SignatureScheme.getSupported()));
            }
            boolean ec = false;
            if (suites != null) {
                for (CipherSuite suite : suites.getSuites()) {
                    // A suite whose key exchange name starts with K_EC adds the curve list and
                    // point formats below. Without such a suite both extensions are left out.
                    ec |= suite.keyExchange.name().startsWith("K_EC");
                }
            }
            if (ec) {
                extensions.add(new EllipticCurvesExtension(EcUtil.CURVES));
                // The body is a one-byte list length and then format 0, the uncompressed form,
                // which is the only one EcUtil encodes.
                extensions.add(new HelloExtensions.Extension(ExtensionType.EC_POINT_FORMATS, new byte[] { 1, 0 }));
            }
        }

        ClientHello(HandshakeContext in, int messageLength) throws IOException {
            protocolVersion = ProtocolVersion.fromBytes(in.getInt8(), in.getInt8());
            random = new HelloRandom(in);
            sessionId = new SessionId(in.getBytes8());
            byte[] suites = in.getBytes16();
            cipherSuites = CipherSuiteList.parse(suites);
            compressionMethods = in.getBytes8();
            // Whatever the fixed fields leave of messageLength is passed to HelloExtensions.
            // Example: a 32-byte session id, 4 suite bytes and one compression method use 75
            // bytes, so the extensions get messageLength minus 75. A hello without extensions
            // leaves 0.
            int rest = messageLength - (2 + 32 + 1 + sessionId.length() + 2 + suites.length + 1
                    + compressionMethods.length);
            extensions = new HelloExtensions(in, rest);
        }

        private byte[] suiteBytes() {
            // No suites sends an empty list. The same bytes feed messageLength and send, so the
            // two agree.
            return cipherSuites == null ? new byte[0] : cipherSuites.toIdBytes();
        }

        int messageType() {
            return 1;
        }

        int messageLength() {
            return 2 + 32 + 1 + sessionId.length() + 2 + suiteBytes().length + 1 + compressionMethods.length
                    + extensions.length();
        }

        void send(OutputRecord out) throws IOException {
            out.putInt8(protocolVersion.major);
            out.putInt8(protocolVersion.minor);
            out.write(random.randomBytes);
            out.putBytes8(sessionId.getId());
            out.putBytes16(suiteBytes());
            out.putBytes8(compressionMethods);
            extensions.send(out);
        }

        void print(PrintStream s) {
            s.println("*** ClientHello, version " + versionString(protocolVersion));
            s.println("Session ID: " + sessionId);
            if (cipherSuites != null) {
                s.println("Cipher suites: " + Arrays.toString(cipherSuites.toStringArray()));
            }
            extensions.print(s);
        }
    }

    static final class ServerHello extends HandshakeMessage {
        ProtocolVersion version;
        HelloRandom random;
        SessionId sessionId;
        CipherSuite cipherSuite;
        int compressionMethod;
        HelloExtensions extensions = new HelloExtensions();

        /**
         * The caller fills the fields before write.
         */
        ServerHello() {
        }

        ServerHello(HandshakeContext in, int messageLength) throws IOException {
            version = ProtocolVersion.fromBytes(in.getInt8(), in.getInt8());
            random = new HelloRandom(in);
            sessionId = new SessionId(in.getBytes8());
            cipherSuite = CipherSuite.valueOf(in.getInt8(), in.getInt8());
            compressionMethod = in.getInt8();
            // The fixed fields are version 2, random 32, the id with its length byte, suite 2 and
            // compression 1. The rest of messageLength is extensions.
            extensions = new HelloExtensions(in, messageLength - (2 + 32 + 1 + sessionId.length() + 2 + 1));
        }

        private byte[] idBytes() {
            // A null session id goes out as an empty one.
            return sessionId == null ? new byte[0] : sessionId.getId();
        }

        int messageType() {
            return 2;
        }

        int messageLength() {
            return 2 + 32 + 1 + idBytes().length + 2 + 1 + extensions.length();
        }

        void send(OutputRecord out) throws IOException {
            out.putInt8(version.major);
            out.putInt8(version.minor);
            out.write(random.randomBytes);
            out.putBytes8(idBytes());
            out.putInt16(cipherSuite.id);
            out.putInt8(compressionMethod);
            extensions.send(out);
        }

        void print(PrintStream s) {
            s.println("*** ServerHello, version " + versionString(version));
            s.println("Session ID: " + sessionId);
            s.println("Cipher suite: " + cipherSuite);
            s.println("Compression method: " + compressionMethod);
            extensions.print(s);
        }
    }

    static final class CertificateMessage extends HandshakeMessage {
        private final X509Certificate[] chain;
        /**
         * encoded holds what is sent and sized; chain holds the parsed certificates at the same
         * indexes.
         */
        private final byte[][] encoded;

        CertificateMessage(X509Certificate[] certs) throws IOException {
            chain = certs;
            encoded = new byte[certs.length][];
            try {
                for (int i = 0; i < certs.length; i++) {
                    encoded[i] = certs[i].getEncoded();
                }
            } catch (CertificateException e) {
                throw sslException("Cannot encode certificate", e);
            }
        }

        CertificateMessage(HandshakeContext in) throws IOException {
            // One 24-bit outer length, then each certificate with its own 24-bit length. An empty
            // outer vector gives a chain of zero certificates.
            List<byte[]> list = split(in.getBytes24(), 3);
            encoded = list.toArray(new byte[0][]);
            chain = new X509Certificate[encoded.length];
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                for (int i = 0; i < encoded.length; i++) {
                    chain[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(encoded[i]));
                }
            } catch (CertificateException e) {
                throw sslException("Cannot parse certificate", e);
            }
        }

        X509Certificate[] getCertificates() {
            return chain.clone();
        }

        int messageType() {
            return 11;
        }

        int messageLength() {
            // Example: certificates of 800 and 900 bytes give 3 + 803 + 903 = 1709, and send
            // writes 1706 as the outer length.
            int n = 3;
            for (byte[] b : encoded) {
                n += 3 + b.length;
            }
            return n;
        }

        void send(OutputRecord out) throws IOException {
            // The outer length leaves out its own three bytes.
            out.putInt24(messageLength() - 3);
            for (byte[] b : encoded) {
                out.putBytes24(b);
            }
        }

        void print(PrintStream s) {
            s.println("*** Certificate chain, " + chain.length + " certificate(s)");
            for (int i = 0; i < chain.length; i++) {
                s.println("[" + i + "] " + chain[i].getSubjectX500Principal());
            }
        }
    }

    static final class CertificateRequest extends HandshakeMessage {
        // 1 rsa_sign, 2 dss_sign, 64 ecdsa_sign
        final byte[] certificateTypes;
        /**
         * Null when a request below TLS 1.2 is parsed.
         */
        private final Collection<SignatureScheme> schemes;
        private final List<byte[]> authorities = new ArrayList<>();
        private final ProtocolVersion version;

        CertificateRequest(X509Certificate[] cas, byte[] types, Collection<SignatureScheme> schemes,
                ProtocolVersion v) {
            certificateTypes = types;
            this.schemes = schemes;
            version = v;
            for (X509Certificate ca : cas) {
                // Only each CA's DER subject name is kept; send writes each one with a two-byte
                // length.
                authorities.add(ca.getSubjectX500Principal().getEncoded());
            }
        }

        CertificateRequest(HandshakeContext in, ProtocolVersion v) throws IOException {
            version = v;
            certificateTypes = in.getBytes8();
            // Only TLS 1.2 requests put a scheme list between the types and the authorities.
            // Reading it on another version would misread the authorities.
            schemes = v.code >= ProtocolVersion.TLS_1_2.code ? SignatureScheme.fromBytes(in.getBytes16()) : null;
            authorities.addAll(split(in.getBytes16(), 2));
        }

        Collection<SignatureScheme> getSchemes() {
            return schemes;
        }

        /**
         * Names are decoded only when asked for, so a bad DER name fails here as
         * SSLProtocolException, not during parsing.
         */
        X500Principal[] getAuthorities() throws IOException {
            X500Principal[] names = new X500Principal[authorities.size()];
            try {
                for (int i = 0; i < names.length; i++) {
                    names[i] = new X500Principal(authorities.get(i));
                }
            } catch (IllegalArgumentException e) {
                throw (SSLProtocolException) new SSLProtocolException("Bad authority name").initCause(e);
            }
            return names;
        }

        private boolean hasSchemes() {
            // The version alone decides whether the scheme list is written, so send and
            // messageLength agree with the parse side.
            return version.code >= ProtocolVersion.TLS_1_2.code;
        }

        int messageType() {
            return 13;
        }

        int messageLength() {
            // Example on TLS 1.2 with types {1, 64}, 3 schemes and one 90-byte name: 1 + 2 + 2 =
            // 5, schemes 2 + 6 = 8, name 2 + 90 = 92, 105 in all.
            int n = 1 + certificateTypes.length + 2;
            if (hasSchemes()) {
                n += 2 + 2 * schemes.size();
            }
            for (byte[] b : authorities) {
                n += 2 + b.length;
            }
            return n;
        }

        void send(OutputRecord out) throws IOException {
            out.putBytes8(certificateTypes);
            if (hasSchemes()) {
                out.putBytes16(SignatureScheme.toBytes(schemes));
            }
            // Computes the same total as messageLength, so the outer length matches the entries
            // that follow.
            int n = 0;
            for (byte[] b : authorities) {
                n += 2 + b.length;
            }
            out.putInt16(n);
            for (byte[] b : authorities) {
                out.putBytes16(b);
            }
        }

        void print(PrintStream s) throws IOException {
            s.println("*** CertificateRequest, types " + Arrays.toString(certificateTypes));
            if (schemes != null) {
                s.println("Signature schemes: " + schemes);
            }
            // getAuthorities can throw here, so printing a parsed request with a bad name fails.
            s.println("Authorities: " + Arrays.toString(getAuthorities()));
        }
    }

    static final class ServerHelloDone extends HandshakeMessage {
        ServerHelloDone() {
        }

        ServerHelloDone(HandshakeContext in) {
        }

        int messageType() {
            // Type 14 with an empty body.
            return 14;
        }

        int messageLength() {
            return 0;
        }

        void send(OutputRecord out) {
        }

        void print(PrintStream s) {
            s.println("*** ServerHelloDone");
        }
    }

    // the server's temporary RSA key (RSA_EXPORT), signed; parsed by the client
    static final class RsaClientKeyExchange extends HandshakeMessage {
        private final byte[] modulus, exponent, signature;

        /**
         * Reads modulus, exponent and signature as three 16-bit vectors. They are checked only
         * when verify is called.
         */
        RsaClientKeyExchange(HandshakeContext in, PublicKey key) throws IOException {
            modulus = in.getBytes16();
            exponent = in.getBytes16();
            signature = in.getBytes16();
        }

        boolean verify(PublicKey key, HelloRandom clientRandom, HelloRandom serverRandom)
                throws GeneralSecurityException {
            // Fixed to TLS 1.0 rules, so an RSA key signs MD5 and SHA-1 digests and no scheme id
            // is read.
            Signature sig = getSignature(ProtocolVersion.TLS_1_0, null, key.getAlgorithm());
            sig.initVerify(key);
            // Rebuilds the signed params in wire form, each vector after its two-byte length; a
            // 64-byte modulus gets the prefix 0x00 0x40.
            byte[] params = concat(new byte[] { (byte) (modulus.length >> 8), (byte) modulus.length }, modulus,
                    new byte[] { (byte) (exponent.length >> 8), (byte) exponent.length }, exponent);
            updateSigned(sig, ProtocolVersion.TLS_1_0, key.getAlgorithm(), clientRandom.randomBytes,
                    serverRandom.randomBytes, params);
            return sig.verify(signature);
        }

        PublicKey getPublicKey() throws GeneralSecurityException {
            // Both values are read as unsigned, so a modulus with its top bit set stays positive.
            return KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
        }

        int messageType() {
            return 12;
        }

        int messageLength() {
            // Three two-byte lengths plus the three vectors.
            return 6 + modulus.length + exponent.length + signature.length;
        }

        void send(OutputRecord out) throws IOException {
            out.putBytes16(modulus);
            out.putBytes16(exponent);
            out.putBytes16(signature);
        }

        void print(PrintStream s) {
            s.println("*** ServerKeyExchange, RSA " + (modulus.length * 8) + " bits");
        }
    }

    static final class DhServerKeyExchange extends HandshakeMessage {
        private final byte[] p, g, y;
        private final ProtocolVersion version;
        private SignatureScheme scheme;
        private byte[] signature;

        // server: signKey null = anonymous
        DhServerKeyExchange(DhKeyPair keys, byte[] clientRandom, byte[] serverRandom, PrivateKey signKey,
                SignatureScheme scheme, SecureRandom random, ProtocolVersion v) throws GeneralSecurityException {
            // toUnsigned drops sign bytes, so p, g and the public value go out in minimal form.
            p = toUnsigned(keys.getP());
            g = toUnsigned(keys.getG());
            y = toUnsigned(keys.getPublic());
            version = v;
            if (signKey != null) {
                this.scheme = scheme;
                // Signs params() built from the same bytes that send writes, so p, g and y must be
                // set first. The signature then covers exactly what is on the wire.
                signature = sign(v, scheme, signKey, random, clientRandom, serverRandom, params());
            }
        }

        // client, anonymous
        DhServerKeyExchange(HandshakeContext in, ProtocolVersion v, boolean exportable)
                throws IOException, GeneralSecurityException {
            p = in.getBytes16();
            g = in.getBytes16();
            y = in.getBytes16();
            version = v;
        }

        // client, signed by the server's certificate key
        DhServerKeyExchange(HandshakeContext in, PublicKey key, byte[] clientRandom, byte[] serverRandom,
                int messageLength, String peerHost, ProtocolVersion v, boolean exportable)
                throws IOException, GeneralSecurityException {
            // Follows the wire order: the parameters first, then the scheme (TLS 1.2 only), then
            // the signature.
            this(in, v, exportable);
            scheme = readScheme(in, v);
            signature = in.getBytes16();
            // A mismatch throws SignatureException, so a message built this way has always been
            // verified.
            verifySigned(v, scheme, key, signature, clientRandom, serverRandom, params());
        }

        private byte[] params() {
            // The three vectors with their two-byte lengths, exactly as send writes them.
            return concat(new byte[] { (byte) (p.length >> 8), (byte) p.length }, p,
                    new byte[] { (byte) (g.length >> 8), (byte) g.length }, g,
                    new byte[] { (byte) (y.length >> 8), (byte) y.length }, y);
        }

        BigInteger getP() {
            return new BigInteger(1, p);
        }

        BigInteger getG() {
            return new BigInteger(1, g);
        }

        BigInteger getPublicValue() {
            return new BigInteger(1, y);
        }

        int messageType() {
            return 12;
        }

        int messageLength() {
            // Six length bytes for the three vectors, plus the signature part only when signed.
            return 6 + p.length + g.length + y.length + (signature == null ? 0 : signatureLength(version, signature));
        }

        void send(OutputRecord out) throws IOException {
            out.putBytes16(p);
            out.putBytes16(g);
            out.putBytes16(y);
            if (signature != null) {
                sendSignature(out, version, scheme, signature);
            }
        }

        void print(PrintStream s) {
            s.println("*** DH ServerKeyExchange, p " + (p.length * 8) + " bits, g " + getG()
                    + (signature == null ? ", anonymous" : ", signed" + (scheme == null ? "" : " " + scheme)));
        }
    }

    static final class EcdhServerKeyExchange extends HandshakeMessage {
        private final int curveId;
        private final byte[] point;
        private final ProtocolVersion version;
        private SignatureScheme scheme;
        private byte[] signature;
        private ECPublicKey publicKey;

        // server: signKey null = ECDH_anon
        EcdhServerKeyExchange(EcdhKeyPair keys, PrivateKey signKey, byte[] clientRandom, byte[] serverRandom,
                SecureRandom random, SignatureScheme scheme, ProtocolVersion v) throws GeneralSecurityException {
            publicKey = keys.getPublic();
            ECParameterSpec spec = publicKey.getParams();
            // The named id is found by matching the key's parameters against EcUtil's curves.
            curveId = EcUtil.toCurve(spec);
            point = EcUtil.encodePoint(publicKey.getW(), spec.getCurve());
            version = v;
            if (signKey != null) {
                this.scheme = scheme;
                signature = sign(v, scheme, signKey, random, clientRandom, serverRandom, params());
            }
        }

        // client: key null = ECDH_anon (no signature)
        EcdhServerKeyExchange(HandshakeContext in, PublicKey key, byte[] clientRandom, byte[] serverRandom,
                String peerHost, ProtocolVersion v) throws IOException, GeneralSecurityException {
            version = v;
            // Curve type 3 means a named curve id follows; any other curve form is refused.
            if (in.getInt8() != 3) {
                throw new SSLHandshakeException("Only named curves are supported");
            }
            curveId = in.getInt16();
            point = in.getBytes8();
            // The id must be in EcUtil.CURVES and known to the provider, or the handshake fails.
            ECParameterSpec spec = EcUtil.getParameters(curveId);
            if (spec == null) {
                throw new SSLHandshakeException("Unsupported curve " + curveId);
            }
            // decodePoint first refuses anything but an uncompressed point of this curve's exact
            // length.
            publicKey = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(
                    new ECPublicKeySpec(EcUtil.decodePoint(point, spec.getCurve()), spec));
            // With a key, the scheme and signature follow; without one, the message ends after the
            // point.
            if (key != null) {
                scheme = readScheme(in, v);
                signature = in.getBytes16();
                verifySigned(v, scheme, key, signature, clientRandom, serverRandom, params());
            }
        }

        private byte[] params() {
            // Type byte 3, two-byte curve id, one-byte point length, then the point: a 65-byte
            // secp256r1 point gives 69 bytes.
            return concat(new byte[] { 3, (byte) (curveId >> 8), (byte) curveId, (byte) point.length }, point);
        }

        ECPublicKey getPublicKey() {
            return publicKey;
        }

        int messageType() {
            return 12;
        }

        int messageLength() {
            // 4 = curve type, two id bytes and the point length byte.
            return 4 + point.length + (signature == null ? 0 : signatureLength(version, signature));
        }

        void send(OutputRecord out) throws IOException {
            out.putInt8(3);
            out.putInt16(curveId);
            out.putBytes8(point);
            if (signature != null) {
                sendSignature(out, version, scheme, signature);
            }
        }

        void print(PrintStream s) {
            s.println("*** ECDH ServerKeyExchange, curve " + curveId
                    + (signature == null ? ", anonymous" : ", signed" + (scheme == null ? "" : " " + scheme)));
        }
    }

    static final class CertificateVerify extends HandshakeMessage {
        private final ProtocolVersion version;
        private final SignatureScheme scheme;
        private final byte[] signature;

        // client: signs the handshake so far
        CertificateVerify(ProtocolVersion v, RecordConsumer hash, PrivateKey key, SecretKey master,
                SecureRandom random, SignatureScheme scheme) throws GeneralSecurityException {
            version = v;
            this.scheme = scheme;
            Signature sig = getSignature(v, scheme, key.getAlgorithm());
            sig.initSign(key, random);
            // Signing and verifying feed the same data through update, so both sides must hold the
            // same handshake transcript up to this message.
            update(sig, v, hash, key.getAlgorithm(), master);
            signature = sig.sign();
        }

        // server: parses the client's signature
        CertificateVerify(HandshakeContext in, ProtocolVersion v, Collection<SignatureScheme> localSupported)
                throws IOException {
            version = v;
            scheme = readScheme(in, v);
            // On TLS 1.2 the peer may only use a scheme this side offered. Below it, scheme is
            // null and the check is skipped.
            if (scheme != null && !localSupported.contains(scheme)) {
                throw new SSLHandshakeException("Unsupported signature scheme " + scheme);
            }
            signature = in.getBytes16();
        }

        boolean verify(ProtocolVersion v, RecordConsumer hash, PublicKey key, SecretKey master)
                throws GeneralSecurityException {
            Signature sig = getSignature(v, scheme, key.getAlgorithm());
            sig.initVerify(key);
            update(sig, v, hash, key.getAlgorithm(), master);
            return sig.verify(signature);
        }

        // TLS 1.2: all messages; else MD5||SHA1 (RSA) or SHA1 of them, SSLv3 with the master secret pads
        private static void update(Signature sig, ProtocolVersion v, RecordConsumer hash, String keyAlgorithm,
                SecretKey master) throws GeneralSecurityException {
            if (v.code >= ProtocolVersion.TLS_1_2.code) {
                sig.update(hash.getMessages());
                return;
            }
            // For SSLv3 each digest goes through ssl3Hash with the master secret and no sender.
            // RSA gets MD5 then SHA-1 and other keys SHA-1 only, the same order as updateSigned.
            boolean ssl3 = v.code == ProtocolVersion.SSL_3_0.code;
            if ("RSA".equals(keyAlgorithm)) {
                MessageDigest md5 = hash.getMD5Clone();
                sig.update(ssl3 ? ssl3Hash(md5, null, master.getEncoded()) : md5.digest());
            }
            MessageDigest sha = hash.getSHAClone();
            sig.update(ssl3 ? ssl3Hash(sha, null, master.getEncoded()) : sha.digest());
        }

        int messageType() {
            return 15;
        }

        int messageLength() {
            return signatureLength(version, signature);
        }

        void send(OutputRecord out) throws IOException {
            sendSignature(out, version, scheme, signature);
        }

        void print(PrintStream s) {
            s.println("*** CertificateVerify" + (scheme == null ? "" : ", " + scheme));
        }
    }

    // sender: 1 = client, 2 = server
    static final class FinishedMessage extends HandshakeMessage {
        private final ProtocolVersion version;
        private final CipherSuite suite;
        private final byte[] verifyData;

        FinishedMessage(ProtocolVersion v, RecordConsumer hash, int sender, SecretKey master, CipherSuite suite)
                throws IOException {
            version = v;
            this.suite = suite;
            verifyData = compute(v, hash, sender, master, suite);
        }

        FinishedMessage(ProtocolVersion v, HandshakeContext in, CipherSuite suite) throws IOException {
            version = v;
            this.suite = suite;
            // The size is fixed by version: 36 bytes (MD5 16 + SHA-1 20) for SSLv3 and 12 for TLS.
            verifyData = new byte[v.code == ProtocolVersion.SSL_3_0.code ? 36 : 12];
            in.readFully(verifyData);
        }

        private static byte[] compute(ProtocolVersion v, RecordConsumer hash, int sender, SecretKey master,
                CipherSuite suite) throws IOException {
            if (v.code == ProtocolVersion.SSL_3_0.code) {
                // The sender picks one of two four-byte constants, which is mixed into both SSLv3
                // hashes.
                byte[] s = sender == 1 ? new byte[] { 0x43, 0x4C, 0x4E, 0x54 }
                        : new byte[] { 0x53, 0x52, 0x56, 0x52 };
                byte[] m = master.getEncoded();
                // The 16-byte MD5 part, then the 20-byte SHA-1 part, 36 bytes in all.
                return concat(ssl3Hash(hash.getMD5Clone(), s, m), ssl3Hash(hash.getSHAClone(), s, m));
            }
            // TLS 1.2 takes its seed from getFinishedHash. TLS 1.0 and 1.1 use the 36-byte MD5 and
            // SHA-1 digests joined together.
            byte[] seed = v.code >= ProtocolVersion.TLS_1_2.code ? hash.getFinishedHash()
                    : concat(hash.getMD5Clone().digest(), hash.getSHAClone().digest());
            try {
                // The PRF runs over the master secret with the side's label and is cut to 12
                // bytes. suite.prfAlgorithm is passed for versions whose PRF depends on the suite.
                return HandshakeState.prf(v, suite.prfAlgorithm, master.getEncoded(),
                        sender == 1 ? "client finished" : "server finished", seed, 12);
            } catch (GeneralSecurityException e) {
                throw sslException("Cannot compute Finished", e);
            }
        }

        boolean verify(RecordConsumer hash, int sender, SecretKey master) throws IOException {
            // Recomputes from the current transcript, so the hash must not yet include this
            // Finished. MessageDigest.isEqual also fails when the lengths differ.
            return MessageDigest.isEqual(verifyData, compute(version, hash, sender, master, suite));
        }

        byte[] getVerifyData() {
            return verifyData.clone();
        }

        int messageType() {
            return 20;
        }

        int messageLength() {
            return verifyData.length;
        }

        void send(OutputRecord out) throws IOException {
            out.write(verifyData);
        }

        void print(PrintStream s) {
            s.println("*** Finished, " + verifyData.length + " bytes");
        }
    }
}
