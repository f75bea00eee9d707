/*
 * Runs our client against our server, and our client against a SunJSSE server from
 * EnginePair.sunServer. It reuses the pair, client, server and exchange helpers and the NONE array
 * of ServerHandshakerTest through the static import. The cases cover shared and invalidated
 * sessions, renegotiation started by either side, refusal to renegotiate a connection marked
 * insecure, and client certificate selection for a SunJSSE server. They also cover how warning and
 * fatal alerts change each engine's state.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.ServerHandshakerTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import javax.net.ssl.*;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** Sessions, renegotiation and alerts: ours against ours, our client against SunJSSE. */
class SessionRenegotiationAlertTest {

    static EnginePair ours() throws Exception {
        EnginePair p = pair(client(true), server());
        p.handshake();
        return p;
    }

    @Test
    void resumptionOursToOurs() throws Exception {
        SSLContext c = client(true), s = server();
        // refused is built on a new client context, so its cache is empty and its handshake cannot
        // resume.
        EnginePair first = pair(c, s), second = pair(c, s), third = pair(c, s), refused = pair(client(true), s);
        first.handshake();
        second.handshake();
        // assertSame requires the very session object from the cache on both sides, not an equal
        // copy.
        assertSame(first.client.getSession(), second.client.getSession());
        assertSame(first.server.getSession(), second.server.getSession());
        // abbreviated: the client's Finished comes last
        List<HandshakeStatus> st = second.clientStatus;
        // In a full handshake the client reads the server's Finished last, so the status before
        // FINISHED is an unwrap. After resumption it must be NEED_WRAP.
        assertEquals(HandshakeStatus.NEED_WRAP, st.get(st.indexOf(HandshakeStatus.FINISHED) - 1));
        exchange(second);
        // Invalidating the session removes it from resumption, so the third pair makes a full
        // handshake with a new session id.
        second.client.getSession().invalidate();
        third.handshake();
        assertFalse(Arrays.equals(first.client.getSession().getId(), third.client.getSession().getId()));
        // With an empty cache and session creation forbidden, the client cannot even start.
        refused.client.setEnableSessionCreation(false);
        assertThrows(SSLHandshakeException.class, refused::handshake);
    }

    // our server against a SunJSSE client is in ServerHandshakerTest
    @ParameterizedTest
    @CsvSource({ "true, true", "true, false", "false, true", "false, false" })
    void renegotiation(boolean ourServer, boolean byServer) throws Exception {
        EnginePair p = ourServer ? pair(client(true), server()) : EnginePair.sunServer(null, "rsa");
        p.handshake();
        // Clearing the recorded statuses makes the FINISHED check below prove that the
        // renegotiation itself completed.
        p.clientStatus.clear();
        (byServer ? p.server : p.client).beginHandshake();
        p.pump(NONE, NONE);
        assertTrue(p.clientStatus.contains(HandshakeStatus.FINISHED));
        exchange(p);
    }

    // SunJSSE and our client always signal secure renegotiation (RFC 5746) in the first handshake: clearing the
    // engine's note of it stands for a legacy first handshake. The client refuses the ServerHello, the server the ClientHello.
    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void renegotiationOfInsecureConnectionRefused(boolean byClient) throws Exception {
        EnginePair p = ours();
        SSLEngine refusing = byClient ? p.client : p.server, other = byClient ? p.server : p.client;
        ((SSLEngineImpl) refusing).setSecureRenegotiation(false);
        // The client always starts the renegotiation; only the side that refuses changes.
        p.client.beginHandshake();
        SSLException e = assertThrows(SSLHandshakeException.class, () -> p.pump(NONE, NONE));
        // The refusing side throws first and closes its inbound side, while the other side stays
        // open until the alert reaches it.
        assertTrue(e.getMessage().startsWith("handshake_failure") && refusing.isInboundDone() && !other.isInboundDone());
        // the peer gets the fatal alert
        e = assertThrows(SSLException.class, () -> p.pump(NONE, NONE));
        assertTrue(e.getMessage().startsWith("handshake_failure") && other.isInboundDone(), e.getMessage());
        // Receiving the fatal alert invalidates the session on the other side as well.
        assertFalse(other.getSession().isValid());
    }

    @Test
    void clientAuthAskedBySunServer() throws Exception {
        // The server here is a SunJSSE engine from a client(false) context holding only the rsa
        // key, and the client engine is ours with rsa and ec keys.
        EnginePair p = new EnginePair(client(true, "rsa", "ec").createSSLEngine("localhost", 443), client(false, "rsa").createSSLEngine());
        p.server.setNeedClientAuth(true);
        // the requested key types are hidden strings: no alias matches, an empty Certificate goes out, SunJSSE refuses it
        assertThrows(SSLHandshakeException.class, p::handshake);
        // After failing, the SunJSSE server still holds its fatal alert; wrapping it and reading
        // it on our client shows the reason it gives.
        p.server.wrap(NONE, p.toClient);
        SSLException e = assertThrows(SSLException.class, () -> p.unwrap(p.client, p.toClient, new ByteBuffer[] { p.clientIn }));
        assertTrue(e.getMessage().startsWith("bad_certificate"), e.getMessage());
    }

    @Test
    void alerts() throws Exception {
        EnginePair p = ours();
        ((SSLEngineImpl) p.server).sendAlert((byte) 100); // warning no_renegotiation
        // A warning alert must leave the connection usable, so data still flows both ways after
        // it.
        exchange(p);
        EnginePair q = EnginePair.sunServer(null, "rsa");
        q.handshake();
        // Wrapping 100 zero bytes yields one protected record, and flipping its byte 20, past the
        // five-byte header, makes the SunJSSE server's MAC check fail.
        q.client.wrap(ByteBuffer.wrap(new byte[100]), q.toServer);
        q.toServer.put(20, (byte) (q.toServer.get(20) ^ 1));
        assertThrows(SSLException.class, () -> q.unwrap(q.server, q.toServer, new ByteBuffer[] { q.serverIn }));
        // The server sends its fatal alert, and our client must report it as bad_record_mac.
        q.server.wrap(NONE, q.toClient);
        SSLException e = assertThrows(SSLException.class, () -> q.unwrap(q.client, q.toClient, new ByteBuffer[] { q.clientIn }));
        assertTrue(e.getMessage().startsWith("bad_record_mac"), e.getMessage());
        q.client.wrap(NONE, q.toServer); // sends what fatalAlert queued: unexpected_message
        // After the fatal alert and its own reply, the client is closed in both directions and its
        // session is invalid.
        assertTrue(q.client.isInboundDone() && q.client.isOutboundDone() && !q.client.getSession().isValid());
    }
}
