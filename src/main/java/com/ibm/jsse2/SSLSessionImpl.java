/*
 * Holds what a handshake settled for one connection and answers the SSLSession queries from it.
 * Identity fields are fixed at construction. The master secret, certificates, private key, schemes
 * and owning context are set afterwards by the handshake. A session counts as valid only while it
 * is not invalidated and has a non-empty id. Invalidating it also removes it from its context when
 * it has one, and the certificate getters hand out copies of the stored arrays.
 */
package com.ibm.jsse2;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * The session made by a handshake: version, suite, id, master secret and certificates.
 */
final class SSLSessionImpl implements SSLSession {

    // the session of an engine before its first handshake
    static final SSLSessionImpl NULL_SESSION = new SSLSessionImpl(ProtocolVersion.UNKNOWN, CipherSuite.valueOf(0, 0),
        null, new SessionId(new byte[0]), null, -1, false);

    private final ProtocolVersion version;

    private final CipherSuite suite;

    private final SessionId sessionId;

    private final String peerHost, host;

    private final int port;

    private final boolean serverSide;

    /**
     * Set when the object is built; lastAccessed starts at the same instant until setLastAccessed
     * moves it.
     */
    private final long creationTime = System.currentTimeMillis();

    private long lastAccessed = creationTime;

    private boolean invalidated;

    /**
     * getPacketBufferSize reports this; expandBufferSizes replaces it with a larger fixed size.
     */
    private int packetBufferSize = 16921;

    private SecretKey masterSecret;

    private X509Certificate[] peerCerts, localCerts;

    private PrivateKey privateKey;

    private Collection<SignatureScheme> schemes;

    private ClientSessionContext context;

    /**
     * Application values set through putValue; getValueNames returns a new array of the current
     * names.
     */
    private final Map<String, Object> values = new HashMap<>();

    SSLSessionImpl(ProtocolVersion version, CipherSuite suite, String peerHost, SessionId sessionId, String host,
            int port, boolean serverSide) {
        this.version = version;
        this.suite = suite;
        this.peerHost = peerHost;
        this.sessionId = sessionId;
        this.host = host;
        this.port = port;
        this.serverSide = serverSide;
    }

    SessionId getSessionId() {
        return sessionId;
    }

    CipherSuite getSuite() {
        return suite;
    }

    ProtocolVersion getProtocolVersion() {
        return version;
    }

    SecretKey getMasterSecret() {
        return masterSecret;
    }

    void setMasterSecret(SecretKey key) {
        masterSecret = key;
    }

    void setPeerCertificates(X509Certificate[] certs) {
        peerCerts = certs;
    }

    void setLocalCertificates(X509Certificate[] certs) {
        localCerts = certs;
    }

    void setPrivateKey(PrivateKey key) {
        privateKey = key;
    }

    PrivateKey getPrivateKey() {
        return privateKey;
    }

    void setSignatureSchemes(Collection<SignatureScheme> schemes) {
        this.schemes = schemes;
    }

    void setLastAccessed(long time) {
        lastAccessed = time;
    }

    void expandBufferSizes() {
        packetBufferSize = 33305;
    }

    void setContext(ClientSessionContext context) {
        this.context = context;
    }

    // the cache key of a client session: its peer's host:port
    String peerKey() {
        // Server sessions and client sessions without a host have no key; host h and port 443 give
        // "h:443".
        return serverSide || host == null ? null : host + ":" + port;
    }

    @Override
    public byte[] getId() {
        return sessionId.getId();
    }

    @Override
    public SSLSessionContext getSessionContext() {
        return context;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public long getLastAccessedTime() {
        return lastAccessed;
    }

    @Override
    public void invalidate() {
        invalidated = true;
        // The context is only set through setContext, so a session never placed in one just marks
        // itself invalid.
        if (context != null)
            context.remove(this);
    }

    // a session with an empty id cannot be resumed
    @Override
    public boolean isValid() {
        // The empty id of NULL_SESSION makes it invalid from the start.
        return !invalidated && sessionId.length() != 0;
    }

    @Override
    public void putValue(String name, Object value) {
        // A value under an existing name replaces the earlier one; HashMap also accepts a null
        // name or value.
        values.put(name, value);
    }

    @Override
    public Object getValue(String name) {
        return values.get(name);
    }

    @Override
    public void removeValue(String name) {
        values.remove(name);
    }

    @Override
    public String[] getValueNames() {
        return values.keySet().toArray(new String[0]);
    }

    @Override
    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        // A null chain and an empty chain both mean the peer was not authenticated.
        if (peerCerts == null || peerCerts.length == 0)
            throw new SSLPeerUnverifiedException("peer not authenticated");
        // A copy of the array, so callers cannot reorder or replace the stored certificates.
        return peerCerts.clone();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return localCerts == null ? null : localCerts.clone();
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        if (peerCerts == null || peerCerts.length == 0)
            throw new SSLPeerUnverifiedException("peer not authenticated");
        // The first certificate of the chain is taken as the peer's own.
        return peerCerts[0].getSubjectX500Principal();
    }

    @Override
    public Principal getLocalPrincipal() {
        // Null when no local certificates were set; otherwise the subject of the first one.
        return localCerts == null ? null : localCerts[0].getSubjectX500Principal();
    }

    @Override
    public String getCipherSuite() {
        // the null session's suite is a placeholder for id 0x0000
        return this == NULL_SESSION ? "SSL_NULL_WITH_NULL_NULL" : suite.name;
    }

    @Override
    public String getProtocol() {
        return EngineConfig.nameOf(version);
    }

    @Override
    public String getPeerHost() {
        return peerHost;
    }

    @Override
    public int getPeerPort() {
        return port;
    }

    @Override
    public int getPacketBufferSize() {
        return packetBufferSize;
    }

    @Override
    public int getApplicationBufferSize() {
        // Always the TLS maximum plaintext fragment size of 16384 bytes, whatever the suite.
        return 16384;
    }

    @Override
    public String toString() {
        return "[Session " + sessionId + ", " + getCipherSuite() + "]";
    }
}
