/*
 * Runs our client SSLEngine against a SunJSSE server through EnginePair, with both engines in
 * memory. A parameterised matrix pins each protocol version and a chosen cipher suite and checks
 * the negotiation and an application-data round trip. Single tests cover a caller's trust manager,
 * rejection of the server certificate, large and scattered data, session and handshake status,
 * closure, a tampered record, a certificate request and resumption. Most tests first complete a
 * handshake through pair or connect and then drive further wrap and unwrap calls by hand.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.*;
import java.util.stream.Stream;
import javax.net.ssl.*;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class ClientHandshakeTest {

    /**
     * Holds the names SunJSSE supports, used to keep the matrix to suites both sides can
     * negotiate.
     */
    static final List<String> SUN = sunSuites();

    static List<String> sunSuites() {
        try {
            // Touching STORE runs EnginePair's static block first, so its security and system
            // properties are set before SunJSSE builds a context here.
            EnginePair.STORE.size();
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(null, null, null);
            return Arrays.asList(ctx.createSSLEngine().getSupportedCipherSuites());
        } catch (Exception e) {
            // A failure here aborts class initialisation, so every test in the class fails instead
            // of running with an empty list.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Both engines are restricted to the one version and the one suite, so a handshake that
     * succeeds must have negotiated exactly those.
     */
    static EnginePair pair(TrustManager[] tm, String version, String suite, String... aliases) throws Exception {
        EnginePair p = EnginePair.sunServer(tm, aliases);
        p.client.setEnabledProtocols(new String[] { version });
        p.client.setEnabledCipherSuites(new String[] { suite });
        p.server.setEnabledProtocols(new String[] { version });
        p.server.setEnabledCipherSuites(new String[] { suite });
        return p;
    }

    // under every version where SunJSSE offers it too: each key exchange, bulk cipher and MAC of the table once
    static Stream<Arguments> matrix() {
        List<Arguments> list = new ArrayList<>();
        for (String v : new String[] { "TLSv1.2", "TLSv1.1", "TLSv1", "SSLv3" }) {
            // The set is reset for each version, so every version gets its own full coverage of
            // key exchanges, ciphers and MACs.
            Set<Object> seen = new HashSet<>();
            for (CipherSuite s : CipherSuite.allowedCipherSuites()) {
                // SunJSSE signs no DHE_DSS key exchange below TLS 1.2 (SHA-1 is too weak for the DSA key)
                boolean sunRefuses = s.keyExchange == CipherSuite.KeyExchangeAlgorithm.K_DHE_DSS && !v.equals("TLSv1.2");
                // The non-short-circuit | makes all three add calls run, so every component of a
                // kept suite is marked as seen. A suite is kept when at least one of its key
                // exchange, cipher or MAC is new for this version. A suite whose three parts were
                // all seen earlier is skipped.
                if (s.supports(EngineConfig.versionOf(v)) && SUN.contains(s.name) && !sunRefuses
                        && s.keyExchange != CipherSuite.KeyExchangeAlgorithm.K_SCSV
                        && (seen.add(s.keyExchange) | seen.add(s.cipher) | seen.add(s.macAlg))) {
                    list.add(Arguments.of(v, s.name));
                }
            }
        }
        // This case is added outside the filters and the deduplication, so the SSL_-prefixed 3DES
        // name is always exercised under TLS 1.2.
        list.add(Arguments.of("TLSv1.2", "SSL_RSA_WITH_3DES_EDE_CBC_SHA"));
        return list.stream();
    }

    @ParameterizedTest
    @MethodSource("matrix")
    void keyExchangeMatrix(String version, String suite) throws Exception {
        // The server holds all four keys, so SunJSSE can find a certificate for whichever key
        // exchange the suite requires.
        EnginePair p = pair(null, version, suite, "rsa", "dsa", "ec", "ecrsa");
        p.handshake();
        assertEquals(suite, p.client.getSession().getCipherSuite());
        assertEquals(version, p.client.getSession().getProtocol());
        p.pump(new ByteBuffer[] { ByteBuffer.wrap("ping".getBytes()) }, new ByteBuffer[] { ByteBuffer.wrap("pong".getBytes()) });
        // serverIn stays in write mode, so its position is the count of plaintext bytes received.
        assertEquals("ping", new String(p.serverIn.array(), 0, p.serverIn.position()));
        assertEquals("pong", new String(p.clientIn.array(), 0, p.clientIn.position()));
    }

    static EnginePair connect(TrustManager[] tm, String alias) throws Exception {
        // Every test that uses connect gets TLS 1.2 with ECDHE_RSA and AES-128-CBC, and the server
        // is given only the key of the named alias.
        EnginePair p = pair(tm, "TLSv1.2", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", alias);
        p.handshake();
        return p;
    }

    @Test
    void callersTrustManager() throws Exception {
        X509TrustManager pkix = (X509TrustManager) EnginePair.trustManagers()[0];
        List<String> seen = new ArrayList<>();
        // Wraps the PKIX trust manager, so the certificate decision stays the same while each
        // authType the client passes is recorded.
        X509TrustManager tm = new X509TrustManager() {
            public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a) { }
            public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a)
                    throws java.security.cert.CertificateException {
                seen.add(a);
                pkix.checkServerTrusted(c, a);
            }
            public java.security.cert.X509Certificate[] getAcceptedIssuers() { return pkix.getAcceptedIssuers(); }
        };
        EnginePair p = connect(new TrustManager[] { tm }, "rsa");
        // The list shows that the client called the trust manager exactly once, with the key
        // exchange name as authType.
        assertEquals(List.of("ECDHE_RSA"), seen);
        assertEquals(HandshakeStatus.NOT_HANDSHAKING, p.client.getHandshakeStatus());
    }

    @Test
    void untrustedServerCertificate() throws Exception {
        EnginePair p = pair(null, "TLSv1.2", "TLS_RSA_WITH_AES_128_CBC_SHA", "other");
        // The test expects the client to reject the certificate chain of the alias "other", which
        // ends the handshake with SSLHandshakeException.
        assertThrows(SSLHandshakeException.class, p::handshake);
        // After the failure the client wraps once more with no data, which writes its alert into
        // toServer.
        p.client.wrap(new ByteBuffer[0], p.toServer);
        // Pumping delivers that alert, and the SunJSSE server then throws an exception whose
        // message names a fatal alert.
        SSLException e = assertThrows(SSLException.class, () -> p.pump(new ByteBuffer[0], new ByteBuffer[0]));
        assertTrue(e.getMessage().contains("fatal alert"), e.getMessage());
        assertTrue(p.client.isInboundDone() && p.client.isOutboundDone());
    }

    @Test
    void dataBothWays() throws Exception {
        EnginePair p = connect(null, "rsa");
        byte[] big = new byte[40000];
        // The fixed seed 1 makes the 40000 bytes the same on every run.
        new Random(1).nextBytes(big);
        // The three parts total 100 + 20000 + 19900 = 40000 bytes. This is more than one record
        // can carry, so the data spans several records and source buffers.
        ByteBuffer[] parts = { ByteBuffer.wrap(big, 0, 100), ByteBuffer.wrap(big, 100, 20000), ByteBuffer.wrap(big, 20100, 19900) };
        p.pump(parts, new ByteBuffer[] { ByteBuffer.wrap(big) });
        assertArrayEquals(big, Arrays.copyOf(p.serverIn.array(), p.serverIn.position()));
        assertArrayEquals(big, Arrays.copyOf(p.clientIn.array(), p.clientIn.position()));
        // one record into several buffers
        p.server.wrap(ByteBuffer.wrap(big, 0, 12000), p.toClient);
        ByteBuffer[] dst = { ByteBuffer.allocate(5000), ByteBuffer.allocate(5000), ByteBuffer.allocate(5000) };
        // The unwrap fills dst[0] with 5000 bytes and dst[1] with 5000, and puts the last 2000 in
        // dst[2], which leaves 3000 free.
        p.unwrap(p.client, p.toClient, dst);
        assertEquals(0, dst[1].remaining());
        assertEquals(3000, dst[2].remaining());
        assertArrayEquals(Arrays.copyOf(big, 5000), dst[0].array());
    }

    @Test
    void sessionAndStatus() throws Exception {
        EnginePair p = connect(null, "rsa");
        SSLSession s = p.client.getSession();
        assertEquals("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", s.getCipherSuite());
        assertEquals(EnginePair.STORE.getCertificate("rsa"), s.getPeerCertificates()[0]);
        assertArrayEquals(p.server.getSession().getId(), s.getId());
        List<HandshakeStatus> st = p.clientStatus;
        // Statuses before the first FINISHED belong to the handshake, and those after it belong to
        // the established connection.
        int f = st.indexOf(HandshakeStatus.FINISHED);
        // After beginHandshake the client's first status is NEED_WRAP, because it speaks first.
        assertEquals(HandshakeStatus.NEED_WRAP, st.get(0));
        assertTrue(st.subList(0, f).containsAll(List.of(HandshakeStatus.NEED_WRAP, HandshakeStatus.NEED_UNWRAP)));
        assertFalse(st.subList(0, f).contains(HandshakeStatus.NOT_HANDSHAKING));
        assertTrue(st.subList(f + 1, st.size()).stream().allMatch(h -> h == HandshakeStatus.NOT_HANDSHAKING));
    }

    @Test
    void closeBothWays() throws Exception {
        EnginePair p = connect(null, "rsa");
        p.client.closeOutbound();
        // Pumping carries the client's close_notify to the server and the server's reply back,
        // which closes both directions.
        p.pump(new ByteBuffer[0], new ByteBuffer[0]);
        assertTrue(p.client.isOutboundDone() && p.client.isInboundDone() && p.server.isInboundDone());
        EnginePair q = connect(null, "rsa");
        q.server.closeOutbound();
        q.pump(new ByteBuffer[0], new ByteBuffer[0]);
        assertTrue(q.client.isInboundDone() && q.client.isOutboundDone() && q.server.isInboundDone());
        // The server's close_notify has already been read, so closeInbound completes without an
        // exception.
        q.client.closeInbound(); // the server's close_notify came
        // the peer's close_notify did not come: possible truncation
        EnginePair r = connect(null, "rsa");
        r.client.closeOutbound();
        // No pump ran, so the client never received the server's close_notify, and closeInbound
        // reports a possible truncation while still marking inbound as done.
        SSLException e = assertThrows(SSLException.class, r.client::closeInbound);
        assertTrue(e.getMessage().contains("truncation"), e.getMessage());
        assertTrue(r.client.isInboundDone());
    }

    @Test
    void tamperedRecord() throws Exception {
        EnginePair p = connect(null, "rsa");
        p.server.wrap(ByteBuffer.wrap(new byte[100]), p.toClient);
        // Flips the low bit of byte 20. This lies past the 5-byte record header, so the record
        // stays well-formed, but its protected contents no longer match.
        p.toClient.put(20, (byte) (p.toClient.get(20) ^ 1));
        assertThrows(SSLException.class, () -> p.unwrap(p.client, p.toClient, new ByteBuffer[] { p.clientIn }));
        // The client's failed unwrap leaves an alert to send, and this empty wrap writes it toward
        // the server.
        p.client.wrap(new ByteBuffer[0], p.toServer);
        SSLException e = assertThrows(SSLException.class, () -> p.unwrap(p.server, p.toServer, new ByteBuffer[] { p.serverIn }));
        assertTrue(e.getMessage().contains("bad_record_mac"), e.getMessage());
    }

    @Test
    void certificateRequestIsParsed() throws Exception {
        EnginePair p = pair(null, "TLSv1.2", "TLS_RSA_WITH_AES_128_CBC_SHA", "rsa");
        // Client authentication is only wanted, so the handshake must still finish when the client
        // sends no certificate.
        p.server.setWantClientAuth(true);
        p.handshake();
        // the requested key types are hidden strings: no alias matches, an empty chain goes out
        assertNull(p.client.getSession().getLocalCertificates());
        // The server got the empty chain, so its session has no peer certificates.
        assertThrows(SSLPeerUnverifiedException.class, () -> p.server.getSession().getPeerCertificates());
    }

    @Test
    void resumption() throws Exception {
        // Both pairs share these two contexts, so the second client handshake can find the session
        // cached by the first.
        SSLContext ours = SSLContext.getInstance("TLS", new TLSProvider());
        ours.init(null, null, null);
        SSLContext sun = SSLContext.getInstance("TLS", "SunJSSE");
        sun.init(EnginePair.keyManagers("rsa"), null, null);
        EnginePair[] p = new EnginePair[2];
        for (int i = 0; i < 2; i++) {
            // Both clients name the same host and port.
            p[i] = new EnginePair(ours.createSSLEngine("localhost", 443), sun.createSSLEngine());
            p[i].handshake();
        }
        // Equal session ids show that the second handshake resumed the first session rather than
        // making a new one.
        assertArrayEquals(p[0].client.getSession().getId(), p[1].client.getSession().getId());
        // the client's Finished comes last: the wrap that sends it reports FINISHED
        List<HandshakeStatus> st = p[1].clientStatus;
        assertEquals(HandshakeStatus.NEED_WRAP, st.get(st.indexOf(HandshakeStatus.FINISHED) - 1));
    }
}
