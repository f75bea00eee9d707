/*
 * Tests our provider's server engine mostly against SunJSSE clients, and twice against our own
 * client, through EnginePair, whose toServer and toClient buffers carry the records between the
 * two engines. The pair helpers open every suite and version on the server and narrow the client
 * to one suite or version, so the client's offer decides each outcome. The cases cover the
 * suite-by-version matrix, version choice, handshake_failure alerts, a corrupted RSA premaster,
 * data exchange, closing, resumption, renegotiation, client authentication and an SSLv2-format
 * hello.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.stream.Stream;
import javax.net.ssl.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

class ServerHandshakerTest {

    /**
     * An empty source array makes wrap and pump move only handshake and alert records, with no
     * application data.
     */
    static final ByteBuffer[] NONE = {};

    // our server context: the rsa/dsa/ec/ecrsa keys; trusts the test roots
    static SSLContext server() throws Exception {
        // A null SecureRandom leaves the choice of randomness to the provider.
        SSLContext c = SSLContext.getInstance("TLS", new TLSProvider());
        c.init(EnginePair.keyManagers("rsa", "dsa", "ec", "ecrsa"), EnginePair.trustManagers(), null);
        return c;
    }

    static SSLContext client(boolean ours, String... aliases) throws Exception {
        KeyManager[] km = EnginePair.keyManagers(aliases); // first: its class sets the legacy properties
        // ours selects our provider, otherwise the JDK's SunJSSE is used; both get the same key
        // and trust managers.
        SSLContext c = ours ? SSLContext.getInstance("TLS", new TLSProvider()) : SSLContext.getInstance("TLS", "SunJSSE");
        c.init(km, EnginePair.trustManagers(), null);
        return c;
    }

    // every suite and version enabled on our server
    static EnginePair pair(SSLContext client, SSLContext server) {
        // The client engine gets a host and port, and every pair uses the same ones, so a second
        // pair built on the same client context can find the cached session.
        EnginePair p = new EnginePair(client.createSSLEngine("localhost", 443), server.createSSLEngine());
        // Opening every suite and protocol on the server leaves the client's enabled lists to
        // decide what is negotiated.
        p.server.setEnabledCipherSuites(p.server.getSupportedCipherSuites());
        p.server.setEnabledProtocols(p.server.getSupportedProtocols());
        return p;
    }

    /**
     * A null suite and no versions keep the client's defaults.
     */
    static EnginePair pair(String suite, String... versions) throws Exception {
        EnginePair p = pair(client(false), server());
        if (suite != null) {
            p.client.setEnabledCipherSuites(new String[] { suite });
        }
        if (versions.length > 0) {
            p.client.setEnabledProtocols(versions);
        }
        return p;
    }

    static ByteBuffer[] text(String s) {
        return new ByteBuffer[] { ByteBuffer.wrap(s.getBytes(StandardCharsets.US_ASCII)) };
    }

    static String read(ByteBuffer b) {
        // flip exposes what unwrap wrote, and clear afterwards lets the next unwrap write from the
        // start; each read therefore empties the buffer.
        b.flip();
        String s = StandardCharsets.US_ASCII.decode(b).toString();
        b.clear();
        return s;
    }

    static void exchange(EnginePair p) throws SSLException {
        p.pump(text("ping"), text("pong"));
        assertEquals("ping", read(p.serverIn));
        assertEquals("pong", read(p.clientIn));
    }

    /**
     * Nine key exchanges times four versions give 36 cases with AES_128_CBC_SHA. Two more cases
     * use the SHA-256 and SHA-384 suites, which exist only in TLS 1.2.
     */
    static Stream<Arguments> matrix() {
        return Stream.concat(Stream.of("RSA", "DHE_RSA", "DHE_DSS", "ECDHE_RSA", "ECDHE_ECDSA", "ECDH_RSA",
                "ECDH_ECDSA", "DH_anon", "ECDH_anon").flatMap(k -> Stream.of("TLSv1.2", "TLSv1.1", "TLSv1", "SSLv3")
                .map(v -> arguments("TLS_" + k + "_WITH_AES_128_CBC_SHA", v))),
            Stream.of(arguments("TLS_RSA_WITH_AES_256_CBC_SHA256", "TLSv1.2"),
                arguments("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", "TLSv1.2")));
    }

    @ParameterizedTest
    @MethodSource("matrix")
    void sunClient(String suite, String version) throws Exception {
        EnginePair p = pair(suite, version);
        p.handshake();
        assertEquals(suite, p.client.getSession().getCipherSuite());
        assertEquals(version, p.client.getSession().getProtocol());
    }

    @Test
    void highestCommonVersion() throws Exception {
        // The client offers 1.0 to 1.2 and the server only 1.0 and 1.1, so 1.1 is the highest
        // version both support.
        EnginePair p = pair(null, "TLSv1", "TLSv1.1", "TLSv1.2");
        p.server.setEnabledProtocols(new String[] { "TLSv1", "TLSv1.1" });
        p.handshake();
        assertEquals("TLSv1.1", p.client.getSession().getProtocol());
    }

    @ParameterizedTest
    @CsvSource({ "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, TLSv1", "TLS_RSA_WITH_AES_128_CBC_SHA, TLSv1.2" })
    void nothingInCommon(String suite, String version) throws Exception {
        // The client offers one suite over TLSv1. The first row gives the server a different
        // suite, the second a different version, so in both nothing matches.
        EnginePair p = pair("TLS_RSA_WITH_AES_128_CBC_SHA", "TLSv1");
        p.server.setEnabledCipherSuites(new String[] { suite });
        p.server.setEnabledProtocols(new String[] { version });
        assertThrows(SSLHandshakeException.class, p::handshake);
        // The first failure is thrown locally. The next pump carries the fatal alert to the peer,
        // whose exception must name handshake_failure.
        SSLException e = assertThrows(SSLException.class, () -> p.pump(NONE, NONE));
        assertTrue(e.getMessage().contains("handshake_failure"), e.getMessage());
    }

    @Test
    void badRsaPremasterFailsAtFinished() throws Exception {
        EnginePair p = pair("TLS_RSA_WITH_AES_128_CBC_SHA", "TLSv1.2");
        ByteBuffer[] sIn = { p.serverIn }, cIn = { p.clientIn };
        // The handshake is stepped by hand so the client's ClientKeyExchange can be altered before
        // the server reads it.
        p.client.beginHandshake();
        p.wrap(p.client, NONE, p.toServer);
        p.unwrap(p.server, p.toServer, sIn);
        // Each loop runs until the engine produces or consumes nothing more, moving a whole flight
        // at once.
        while (p.wrap(p.server, NONE, p.toClient) > 0) {
        }
        while (p.unwrap(p.client, p.toClient, cIn) > 0) {
        }
        while (p.wrap(p.client, NONE, p.toServer) > 0) {
        }
        // flip a bit of the encrypted premaster (record 5, message 4, length 2 bytes before it)
        assertEquals(16, p.toServer.get(5));
        // The record header takes 5 bytes, the message header 4 and the length 2, so the encrypted
        // premaster starts at index 11 and byte 20 is its tenth byte. The record still parses.
        p.toServer.put(20, (byte) (p.toServer.get(20) ^ 1));
        // The server accepts the altered message without error and goes on with a premaster the
        // client does not share, as TLS requires of RSA key exchange so that decryption failures
        // stay hidden. The mismatch first shows when the client's Finished is checked.
        p.unwrap(p.server, p.toServer, sIn); // ClientKeyExchange
        p.unwrap(p.server, p.toServer, sIn); // ChangeCipherSpec
        assertThrows(SSLException.class, () -> p.unwrap(p.server, p.toServer, sIn)); // Finished
    }

    @ParameterizedTest
    @ValueSource(strings = { "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256" })
    void ourClient(String suite) throws Exception {
        // Our client against our server, limited to one suite over TLS 1.2; the server's session
        // must report that suite, and data must then flow both ways.
        EnginePair p = pair(client(true), server());
        p.client.setEnabledCipherSuites(new String[] { suite });
        p.client.setEnabledProtocols(new String[] { "TLSv1.2" });
        p.handshake();
        assertEquals(suite, p.server.getSession().getCipherSuite());
        exchange(p);
    }

    @Test
    void dataAndCloseFromServer() throws Exception {
        EnginePair p = pair(null);
        p.handshake();
        exchange(p);
        // closeOutbound queues close_notify. The pump delivers it, and the client answers with its
        // own, which is why the server's inbound side ends too.
        p.server.closeOutbound();
        p.pump(NONE, NONE);
        assertTrue(p.server.isOutboundDone());
        assertTrue(p.client.isInboundDone());
        assertTrue(p.server.isInboundDone());
    }

    @Test
    void resumption() throws Exception {
        SSLContext c = client(false), s = server();
        // Both pairs share one client context and one server context, so the second handshake
        // resumes the first session and the server reports the same session id.
        EnginePair first = pair(c, s), second = pair(c, s);
        first.handshake();
        second.handshake();
        assertArrayEquals(first.server.getSession().getId(), second.server.getSession().getId());
        exchange(second);
        // A fresh client context has no cached session to offer, so the server would have to
        // create one, which it is then forbidden to do.
        EnginePair third = pair(client(false), s);
        third.server.setEnableSessionCreation(false);
        assertThrows(SSLException.class, third::handshake);
    }

    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void renegotiation(boolean byServer) throws Exception {
        EnginePair p = pair(null);
        p.handshake();
        (byServer ? p.server : p.client).beginHandshake();
        p.pump(NONE, NONE);
        assertEquals(SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING, p.server.getHandshakeStatus());
        exchange(p);
    }

    @ParameterizedTest
    @CsvSource({ "rsa, TLSv1.2", "ec, TLSv1.2", "rsa, TLSv1", "ec, TLSv1.1", "rsa, SSLv3" })
    void clientAuth(String alias, String version) throws Exception {
        // The client context holds only the key of that alias, so the certificate the server sees
        // must be that alias's certificate from the store.
        EnginePair p = pair(client(false, alias), server());
        p.client.setEnabledProtocols(new String[] { version });
        p.server.setNeedClientAuth(true);
        p.handshake();
        assertEquals(EnginePair.STORE.getCertificate(alias), p.server.getSession().getPeerCertificates()[0]);
    }

    @ParameterizedTest
    @CsvSource({ "TLSv1.2, true", "TLSv1.2, false", "SSLv3, true", "SSLv3, false" })
    void noClientCertificate(String version, boolean need) throws Exception {
        // client(false) is given no alias, so the client has no certificate to send.
        EnginePair p = pair(null, version);
        if (need) {
            p.server.setNeedClientAuth(true);
            // When the server needs client authentication, a client without a certificate makes
            // the handshake fail.
            assertThrows(SSLException.class, p::handshake);
        } else {
            p.server.setWantClientAuth(true);
            p.handshake();
            // When the server only wants client authentication, the handshake succeeds but the
            // session has no peer certificates.
            assertThrows(SSLPeerUnverifiedException.class, () -> p.server.getSession().getPeerCertificates());
        }
    }

    @Test
    void sslv2Hello() throws Exception {
        // With SSLv2Hello enabled the SunJSSE client sends its hello in v2 format, and the server
        // must still settle on TLSv1.2.
        EnginePair p = pair(null, "SSLv2Hello", "TLSv1.2");
        p.handshake();
        assertEquals("TLSv1.2", p.server.getSession().getProtocol());
    }
}
