/*
 * Pairs two SSLEngines in one JVM and moves records between them through in-memory buffers. The
 * static block loads the test PKCS12 keystore and sets the properties every test relies on. Tests
 * build a pair, call handshake, then use pump, wrap or unwrap, and read clientIn, serverIn and
 * clientStatus. All four ByteBuffers stay in write mode between calls, and unwrap flips and
 * compacts around each read.
 */
package com.ibm.jsse2;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.*;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

/** Two engines in one JVM, buffers passed in memory; the test keystore; SunJSSE as the usual peer. */
final class EnginePair {

    static final char[] PASSWORD = "changeit".toCharArray();
    static final KeyStore STORE;

    static {
        // Clearing both disabled-algorithm lists keeps old versions and weak algorithms usable in
        // the tests.
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        Security.setProperty("jdk.certpath.disabledAlgorithms", "");
        // SunJSSE resumes no session made without extended_master_secret while it is on
        System.setProperty("jdk.tls.useExtendedMasterSecret", "false");
        // The same keystore file becomes the default trust store of any provider that reads these
        // system properties.
        String file = EnginePair.class.getResource("/test.p12").getPath();
        System.setProperty("javax.net.ssl.trustStore", file);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try (InputStream in = EnginePair.class.getResourceAsStream("/test.p12")) {
            STORE = KeyStore.getInstance("PKCS12");
            STORE.load(in, PASSWORD);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    final SSLEngine client, server;
    /**
     * Each buffer is 1 << 17 = 131072 bytes, room for many records, so a pump never fills a
     * buffer.
     */
    final ByteBuffer toServer = ByteBuffer.allocate(1 << 17), toClient = ByteBuffer.allocate(1 << 17);
    final ByteBuffer clientIn = ByteBuffer.allocate(1 << 17), serverIn = ByteBuffer.allocate(1 << 17);
    // the client's handshake status after each of its calls
    final List<HandshakeStatus> clientStatus = new ArrayList<>();

    EnginePair(SSLEngine client, SSLEngine server) {
        this.client = client;
        this.server = server;
        client.setUseClientMode(true);
        server.setUseClientMode(false);
    }

    /** Our client (tm null: the default trust manager) against a SunJSSE server with the keys of the aliases. */
    static EnginePair sunServer(TrustManager[] tm, String... serverAliases) throws Exception {
        SSLContext ours = SSLContext.getInstance("TLS", new TLSProvider());
        // Null key managers give the client no keys.
        ours.init(null, tm, null);
        SSLContext sun = SSLContext.getInstance("TLS", "SunJSSE");
        sun.init(keyManagers(serverAliases), null, null);
        return new EnginePair(ours.createSSLEngine("localhost", 443), sun.createSSLEngine());
    }

    static KeyManager[] keyManagers(String... aliases) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // Only the named aliases are copied, so the server can choose only among those keys.
        for (String a : aliases) {
            ks.setKeyEntry(a, STORE.getKey(a, PASSWORD), PASSWORD, STORE.getCertificateChain(a));
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        return kmf.getKeyManagers();
    }

    static TrustManager[] trustManagers() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(STORE);
        return tmf.getTrustManagers();
    }

    void handshake() throws SSLException {
        client.beginHandshake();
        // The status right after beginHandshake comes first in clientStatus, before any wrap or
        // unwrap.
        clientStatus.add(client.getHandshakeStatus());
        server.beginHandshake();
        // Empty application data means that only handshake records move.
        pump(new ByteBuffer[0], new ByteBuffer[0]);
    }

    /** Wraps and unwraps on both sides until nothing moves. */
    void pump(ByteBuffer[] clientOut, ByteBuffer[] serverOut) throws SSLException {
        ByteBuffer[] cIn = { clientIn }, sIn = { serverIn };
        // The + operator runs all four calls every round. The loop stops only after a round in
        // which no engine consumed or produced a byte.
        while (wrap(client, clientOut, toServer) + wrap(server, serverOut, toClient)
                + unwrap(server, toServer, sIn) + unwrap(client, toClient, cIn) > 0) {
        }
    }

    int wrap(SSLEngine e, ByteBuffer[] src, ByteBuffer net) throws SSLException {
        return moved(e, e.wrap(src, net));
    }

    int unwrap(SSLEngine e, ByteBuffer net, ByteBuffer[] dst) throws SSLException {
        // The buffer was written in write mode, so it is flipped to expose what has arrived to
        // unwrap.
        net.flip();
        try {
            return moved(e, e.unwrap(net, dst));
        } finally {
            // compact runs even when unwrap throws, so unread bytes stay at the front and the
            // buffer returns to write mode for the next wrap.
            net.compact();
        }
    }

    private int moved(SSLEngine e, SSLEngineResult r) {
        // Delegated tasks run at once on this thread, so the engine never waits in NEED_TASK
        // between rounds.
        for (Runnable t; (t = e.getDelegatedTask()) != null; ) {
            t.run();
        }
        if (e == client) {
            // The recorded status is the one r had at the time of the call, which may still be
            // NEED_TASK even though the tasks have now run.
            clientStatus.add(r.getHandshakeStatus());
        }
        // Any nonzero sum counts as progress for pump's loop.
        return r.bytesConsumed() + r.bytesProduced();
    }
}
