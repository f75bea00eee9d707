/*
 * Holds the handshake logic that client and server subclasses share. The engine activates a
 * handshaker, then either sends the first hello or passes inbound handshake records to
 * processRecord, which frames messages and hands each one to the subclass's handleMessage. Every
 * byte read or written through input, output and the engine's input record feeds one
 * RecordConsumer, the handshake hash. Once the cipher suite and both randoms are set,
 * calculateKeys or setMasterSecret derives the key block; the engine then builds read and write
 * ciphers from it, and writeFinished switches the write side and sends Finished. Delegated tasks
 * sit in pendingTasks under string keys, with status 0 pending, 1 done and 2 failed.
 */
package com.ibm.jsse2;

import com.ibm.security.util.AlgorithmConstraints;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

/**
 * The part of a handshake both roles share: message framing over the
 * handshaker's input, the handshake hash, master secret and key block,
 * ChangeCipherSpec and Finished, and the members the engine calls.
 */
abstract class HandshakeState {

    // compare the peer certificate across renegotiations
    static final boolean checkCertHash = false;

    /**
     * Debug output goes to System.out only when Debug.getInstance("ssl") returns non-null;
     * otherwise the stream is null.
     */
    static final PrintStream debugStream = Debug.getInstance("ssl") != null ? System.out : null;

    final SSLEngineImpl context;
    final HandshakeParams sslContext;
    EngineConfig enabledProtocols;
    final RecordConsumer handshakeHash = new RecordConsumer();
    final HandshakeContext input;
    final OutputRecord output;

    SSLSessionImpl session;
    ProtocolVersion protocolVersion;
    CipherSuite cipherSuite;
    CipherSuite.KeyExchangeAlgorithm keyExchange;
    int state = -1;
    int currentStep;
    /**
     * Keyed by names the handshakers choose. getPendingTask, hasTask and checkThrown read each
     * task's status as 0 for not yet run, 2 for failed, and anything else as run.
     */
    final Map<String, DelegatedTask> pendingTasks = new HashMap<String, DelegatedTask>();
    boolean asyncTasks = false;
    HandshakeMessage.HelloRandom clientRandom;
    HandshakeMessage.HelloRandom serverRandom;
    boolean resumed;
    boolean allowNewSession = true;
    // 1 or 3: the peer must support secure renegotiation
    int verifyMode;
    // 1: insecure renegotiation is allowed
    int serverVerifyMode;
    AlgorithmConstraints algorithmConstraints;
    CipherSuiteList activeCipherSuites;
    boolean invalidated;

    /**
     * This is evaluated during construction from the runtime class, so ClientHandshake and its
     * subclasses take the client-side keys and every other handshaker takes the server side.
     */
    private final boolean isClient = this instanceof ClientHandshake;
    private boolean activated;
    private boolean started;
    private boolean finishedSent;
    private boolean peerFinished;
    private boolean keysReady;
    private boolean peerChangeCipherSpec;
    private String endpointIdAlgorithm;
    private Collection<SignatureScheme> signatureSchemes;
    /**
     * Only deriveKeys fills these; until it runs they are null, and the cipher factories below
     * depend on them.
     */
    private byte[] clientMacKey, serverMacKey, clientKey, serverKey, clientIv, serverIv;

    HandshakeState(SSLEngineImpl context, HandshakeParams sslContext, EngineConfig enabledProtocols,
            boolean initial, boolean renegotiation) {
        this.context = context;
        this.sslContext = sslContext;
        this.enabledProtocols = enabledProtocols;
        input = new HandshakeContext(context);
        // The same consumer is hooked to the handshake input, the handshake output record (content
        // type 22, TLS handshake) and the engine's input record. Messages in both directions
        // therefore land in one hash, in the order they pass through.
        input.setConsumer(handshakeHash);
        output = new OutputRecord((byte) 22, context);
        output.setConsumer(handshakeHash);
        // an SSLv2 hello is delivered to the hash by the engine's record
        context.inputRecord.setConsumer(handshakeHash);
    }

    abstract void handleMessage(byte messageType, int byteLength) throws IOException;

    // the hello this side sends first: ClientHello, or HelloRequest from a server
    abstract HandshakeMessage createHandshake() throws SSLException;

    abstract void handleAlert(byte description) throws IOException;

    abstract ProtoSSLEngineResult.Status runHandshake() throws IOException;

    abstract ProtoSSLEngineResult.Status getHandshakeStatus();

    //
    // called by the engine
    //

    void activate(ProtocolVersion helloVersion) {
        activated = true;
        // The working version starts at the highest enabled one, but the hello's record version is
        // capped. With no helloVersion given, a maximum of TLS 1.2 puts TLS 1.0 on the wire, while
        // a maximum of SSL 3.0 keeps SSL 3.0.
        protocolVersion = enabledProtocols.maxVersion;
        if (helloVersion == null) {
            helloVersion = enabledProtocols.maxVersion.code < ProtocolVersion.TLS_1_0.code
                    ? enabledProtocols.maxVersion : ProtocolVersion.TLS_1_0;
        }
        output.setVersion(helloVersion);
    }

    boolean isActivated() {
        return activated;
    }

    boolean isStarted() {
        return started;
    }

    void kickstart() throws IOException {
        sendClientHello();
    }

    void sendClientHello() throws IOException {
        // The reset comes after the write and flush, so nothing of a HelloRequest remains in the
        // hash. currentStep records the type of the message just sent.
        HandshakeMessage hello = createHandshake();
        hello.write(output);
        output.flush();
        if (hello.messageType() == 0) {
            // a HelloRequest is not part of the handshake hash
            handshakeHash.reset();
        }
        currentStep = hello.messageType();
        started = true;
    }

    // appends a handshake record and handles every complete message in it
    void processRecord(HandshakeContext r, boolean expectFinished) throws IOException {
        // A complete message needs four header bytes (a one-byte type and a three-byte length) and
        // then that many body bytes. For example, 3 bytes buffered, or a header announcing 40 with
        // only 30 present, stays buffered until the next record is appended. The loop also ends as
        // soon as a handler invalidates the handshake.
        started = true;
        input.append(r);
        while (!invalidated) {
            // the messages before this one go into the hash
            input.deliverPending();
            if (input.available() < 4) {
                break;
            }
            input.mark(0);
            byte type = (byte) input.getInt8();
            int len = input.getInt24();
            if (input.available() < len) {
                input.reset();
                break;
            }
            // For type 0, the position is rebuilt from the mark and placed four bytes past the
            // header start before the handler runs.
            if (type == 0) {
                input.reset();
                input.advance(4);
            }
            handleMessage(type, len);
            // peerFinished is set only after handleMessage returns normally, so a Finished whose
            // handling throws never marks the handshake done.
            if (type == 20) {
                peerFinished = true;
            }
        }
    }

    boolean expectingChangeCipherSpec() {
        // True only between key derivation and the building of the read cipher.
        return keysReady && !peerChangeCipherSpec;
    }

    boolean isDone() {
        // Both Finished messages are required, in either order.
        return finishedSent && peerFinished;
    }

    SSLSessionImpl getSession() {
        return session;
    }

    void handshakeAlert(byte description) throws IOException {
        handleAlert(description);
    }

    DelegatedTask getPendingTask() {
        // Returns the first task still at status 0 in HashMap iteration order, so with several
        // pending tasks the order they are handed out in is unspecified.
        for (DelegatedTask t : pendingTasks.values()) {
            if (t.getStatus() == 0) {
                return t;
            }
        }
        return null;
    }

    Runnable getDelegatedTask() {
        return getPendingTask();
    }

    boolean taskOutstanding() {
        return getPendingTask() != null;
    }

    // true when the task under key has run (or there is none)
    boolean hasTask(String key) {
        DelegatedTask t = pendingTasks.get(key);
        return t == null || t.getStatus() != 0;
    }

    void checkThrown() throws SSLException {
        for (DelegatedTask t : pendingTasks.values()) {
            // Only failed tasks matter here: the first one found throws, with its stored failure
            // as the cause.
            if (t.getStatus() == 2) {
                throw new SSLException("Delegated task failed", t.failure);
            }
        }
    }

    boolean isClosed() {
        return invalidated;
    }

    String getStateName(int s) {
        return Integer.toString(s);
    }

    void setEnabledCipherSuites(CipherSuiteList suites) {
        activeCipherSuites = suites;
    }

    void setEnableSessionCreation(boolean enable) {
        allowNewSession = enable;
    }

    void setEnabledProtocols(EngineConfig protocols) {
        enabledProtocols = protocols;
    }

    void setEndpointIdentificationAlgorithm(String algorithm) {
        endpointIdAlgorithm = algorithm;
    }

    void setAlgorithmConstraints(AlgorithmConstraints constraints) {
        algorithmConstraints = constraints;
    }

    //
    // used by the handshakers
    //

    boolean isSupported(ProtocolVersion v) {
        return enabledProtocols.contains(v);
    }

    boolean isSupported(CipherSuite suite) {
        // A suite counts only if it is enabled, available in this runtime and usable with the
        // current protocolVersion, so a later setProtocolVersion can change the answer.
        return activeCipherSuites.contains(suite) && suite.isAvailable()
                && suite.supports(protocolVersion);
    }

    CipherSuiteList getCipherSuiteList() {
        return activeCipherSuites;
    }

    void setProtocolVersion(ProtocolVersion v) {
        // The handshaker, its output record and the engine are moved to the new version together.
        protocolVersion = v;
        output.setVersion(v);
        context.setProtocolVersion(v);
    }

    void setCipherSuite(CipherSuite suite) {
        cipherSuite = suite;
        keyExchange = suite.keyExchange;
    }

    void setSignatureSchemes(Collection<SignatureScheme> schemes) {
        signatureSchemes = schemes;
    }

    // the schemes the peer accepts, else those this side offers
    Collection<SignatureScheme> getSupportedSchemes() {
        return signatureSchemes != null ? signatureSchemes : SignatureScheme.getSupported();
    }

    String getPeerHost() {
        return context.getPeerHost();
    }

    void handleError(String message, GeneralSecurityException e) throws IOException {
        context.fatalAlert((byte) 40, message, e);
    }

    // renegotiation: the server must echo both verify data (RFC 5746)
    void checkRenegotiationInfo(HandshakeMessage.ServerHello hello) throws IOException {
        RenegotiationInfoExtension ri = (RenegotiationInfoExtension) hello.extensions
                .get(ExtensionType.RENEGOTIATION_INFO);
        // The expected value is the local verify data followed by the peer's; for a client that is
        // its own Finished data, then the server's. A missing extension fails the same way as a
        // mismatch, with alert 40 (handshake_failure).
        byte[] expected = HandshakeMessage.concat(context.getLocalVerifyData(), context.getPeerVerifyData());
        if (ri == null || !MessageDigest.isEqual(ri.getRenegotiatedConnection(), expected)) {
            context.fatalAlertWithMessage((byte) 40, "Wrong renegotiation_info in the ServerHello");
        }
    }

    // the master secret (kept in the session) and the key block
    void calculateKeys(SecretKey preMaster, Object unused) {
        try {
            // The master secret is always 48 bytes, derived with the label "master secret" from
            // the client random followed by the server random. It is stored in the session before
            // the key block is derived. Any PRF failure surfaces as an unchecked
            // ProviderException.
            byte[] master = prf(protocolVersion, cipherSuite.prfAlgorithm, preMaster.getEncoded(),
                    "master secret", HandshakeMessage.concat(clientRandom.randomBytes, serverRandom.randomBytes), 48);
            SecretKey key = new SecretKeySpec(master, "TlsMasterSecret");
            session.setMasterSecret(key);
            deriveKeys(key);
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    // a resumed session: the key block from its master secret
    void setMasterSecret(SecretKey master) {
        session.setMasterSecret(master);
        try {
            deriveKeys(master);
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    private void deriveKeys(SecretKey master) throws GeneralSecurityException {
        // For example, a 20-byte MAC, a 16-byte key and a 16-byte IV under TLS 1.0 need 2 * (20 +
        // 16 + 16) = 104 bytes; under TLS 1.2 the IVs drop to 0, so 72 bytes are derived. This
        // seed puts the server random first, the reverse of the master-secret seed.
        int macLen = cipherSuite.macAlg.size;
        int keyLen = cipherSuite.cipher.keySize;
        // TLS 1.1 and later send the CBC IV with every record
        int ivLen = protocolVersion.code < ProtocolVersion.TLS_1_1.code ? cipherSuite.cipher.ivSize : 0;
        byte[] block = prf(protocolVersion, cipherSuite.prfAlgorithm, master.getEncoded(), "key expansion",
                HandshakeMessage.concat(serverRandom.randomBytes, clientRandom.randomBytes),
                2 * (macLen + keyLen + ivLen));
        int off = 0;
        // The slices follow a fixed order: client MAC, server MAC, client key, server key, client
        // IV, server IV. off advances inside each call, so reordering these lines changes which
        // bytes each side gets.
        clientMacKey = Arrays.copyOfRange(block, off, off += macLen);
        serverMacKey = Arrays.copyOfRange(block, off, off += macLen);
        clientKey = Arrays.copyOfRange(block, off, off += keyLen);
        serverKey = Arrays.copyOfRange(block, off, off += keyLen);
        clientIv = Arrays.copyOfRange(block, off, off += ivLen);
        serverIv = Arrays.copyOfRange(block, off, off += ivLen);
        // This makes expectingChangeCipherSpec true until newReadRecordCipher runs.
        keysReady = true;
    }

    RecordCipher newReadRecordCipher() throws GeneralSecurityException {
        // the engine asks for it when the peer's ChangeCipherSpec arrives
        peerChangeCipherSpec = true;
        // The client reads with the server's key and IV and the server reads with the client's;
        // the write factory takes the opposite pair.
        return newRecordCipher(isClient ? serverKey : clientKey, isClient ? serverIv : clientIv, false);
    }

    RecordCipher newWriteRecordCipher() throws GeneralSecurityException {
        return newRecordCipher(isClient ? clientKey : serverKey, isClient ? clientIv : serverIv, true);
    }

    private RecordCipher newRecordCipher(byte[] key, byte[] iv, boolean encrypt)
            throws GeneralSecurityException {
        CipherSuite.BulkCipher c = cipherSuite.cipher;
        // An empty IV, as derived under TLS 1.1 and later, passes null instead of an
        // IvParameterSpec.
        return RecordCipher.create(protocolVersion, c, new SecretKeySpec(key, c.algorithm),
                iv.length == 0 ? null : new IvParameterSpec(iv), sslContext.getRandom(), encrypt);
    }

    CipherBox newReadCipherBox() throws GeneralSecurityException {
        // As with the cipher keys, the reading side verifies with the peer's MAC key and the
        // writing side signs with its own.
        return new CipherBox(protocolVersion, cipherSuite.macAlg,
                new SecretKeySpec(isClient ? serverMacKey : clientMacKey, "Mac"));
    }

    CipherBox newWriteCipherBox() throws GeneralSecurityException {
        return new CipherBox(protocolVersion, cipherSuite.macAlg,
                new SecretKeySpec(isClient ? clientMacKey : serverMacKey, "Mac"));
    }

    // ChangeCipherSpec, the new write cipher, then Finished
    void writeFinished(HandshakeMessage.FinishedMessage finished, boolean last) throws IOException {
        // Pending handshake messages are flushed first so they leave under the old cipher. The
        // ChangeCipherSpec record (content type 20 with the single byte 1) also goes out before
        // the switch, so Finished is the first message protected by the new write keys.
        output.flush();
        OutputRecord ccs = new OutputRecord((byte) 20, context);
        ccs.setVersion(protocolVersion);
        ccs.write(1);
        context.flushOutbound(ccs);
        context.switchWriteCipher();
        finished.write(output);
        output.flush();
        finishedSent = true;
        if (last) {
            // the handshake ends when these records are wrapped
            context.protocolState.handshakeFinished();
        }
    }

    // resumption on a delegated task
    class SessionKeyTask extends DelegatedTask {

        private final SecretKey master;

        SessionKeyTask(SecretKey master) {
            this.master = master;
        }

        @Override
        public void run() {
            // Runs only while status is 0, so a second run does nothing. If setMasterSecret
            // throws, the ProviderException leaves run and status stays 0.
            if (status == 0) {
                setMasterSecret(master);
                status = 1;
            }
        }
    }

    //
    // PRF
    //

    static byte[] prf(ProtocolVersion v, CipherSuite.PRF prf, byte[] secret, String label,
            byte[] seed, int len) throws GeneralSecurityException {
        // SSL 3.0 ignores label and prf and expands secret and seed directly; every other version
        // prepends the ASCII label to the seed.
        if (v.code == ProtocolVersion.SSL_3_0.code) {
            return ssl3Expand(secret, seed, len);
        }
        byte[] labelSeed = HandshakeMessage.concat(label.getBytes(StandardCharsets.US_ASCII), seed);
        if (v.code >= ProtocolVersion.TLS_1_2.code) {
            // The hash name loses its hyphen to form the MAC name, so SHA-256 becomes HmacSHA256.
            return pHash("Hmac" + prf.getHashName().replace("-", ""), secret, labelSeed, len);
        }
        // TLS 1.0/1.1: P_MD5 over the first half xor P_SHA1 over the second
        int half = (secret.length + 1) / 2;
        // half rounds up, so the halves overlap by one byte when the length is odd. A 48-byte
        // secret splits into bytes 0-23 and 24-47; a 47-byte one splits into 0-23 and 23-46.
        byte[] out = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, half), labelSeed, len);
        byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, secret.length - half, secret.length),
                labelSeed, len);
        for (int i = 0; i < len; i++) {
            out[i] ^= sha[i];
        }
        return out;
    }

    private static byte[] pHash(String macName, byte[] secret, byte[] seed, int len)
            throws GeneralSecurityException {
        Mac mac = Mac.getInstance(macName);
        mac.init(new SecretKeySpec(secret, macName));
        byte[] out = new byte[len];
        byte[] a = seed;
        // Each round computes A(i) = HMAC(A(i-1)), starting from A(0) = seed, and outputs
        // HMAC(A(i) + seed); the last chunk is cut short. With SHA-256's 32-byte output, 48 bytes
        // take two rounds, giving 32 and then 16 bytes.
        for (int off = 0; off < len; ) {
            a = mac.doFinal(a);
            // doFinal resets the Mac, so update followed by doFinal(seed) yields the MAC of A(i)
            // followed by seed, and the next round starts clean.
            mac.update(a);
            byte[] b = mac.doFinal(seed);
            int n = Math.min(b.length, len - off);
            System.arraycopy(b, 0, out, off, n);
            off += n;
        }
        return out;
    }

    // SSLv3: MD5(secret + SHA("A" + secret + seed)), then "BB", "CCC", ...
    private static byte[] ssl3Expand(byte[] secret, byte[] seed, int len)
            throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        byte[] out = new byte[len];
        // Round i uses i+1 copies of the character 'A'+i. Each MD5 gives 16 bytes, so a 48-byte
        // master secret takes three rounds (A, BB, CCC) and a 104-byte key block takes seven.
        for (int i = 0, off = 0; off < len; i++) {
            byte[] salt = new byte[i + 1];
            Arrays.fill(salt, (byte) ('A' + i));
            sha.update(salt);
            sha.update(secret);
            md5.update(secret);
            // digest resets each MessageDigest, so the next round's updates start from an empty
            // state.
            byte[] b = md5.digest(sha.digest(seed));
            int n = Math.min(b.length, len - off);
            System.arraycopy(b, 0, out, off, n);
            off += n;
        }
        return out;
    }
}
