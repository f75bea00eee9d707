/*
 * Sends our client's first ClientHello to a SunJSSE server and checks that the server consumes the
 * whole record and prepares a reply.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import javax.net.ssl.*;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import org.junit.jupiter.api.Test;

class ClientHelloTest {

    @Test
    void sunServerAcceptsOurClientHello() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS", new TLSProvider());
        ctx.init(EnginePair.keyManagers("rsa"), EnginePair.trustManagers(), null);
        // This server engine takes no part in the exchange; it only shows that server mode can be
        // set on an engine of our provider.
        SSLEngine server = ctx.createSSLEngine();
        server.setUseClientMode(false);
        assertFalse(server.getUseClientMode());
        EnginePair p = EnginePair.sunServer(null, "rsa");
        SSLEngine client = ctx.createSSLEngine("localhost", 443);
        client.setUseClientMode(true);
        SSLEngineResult r = client.wrap(ByteBuffer.allocate(0), p.toServer);
        assertTrue(r.bytesProduced() > 0);
        // The first byte of the record is the TLS content type, and 22 marks a handshake record.
        assertEquals(22, p.toServer.get(0));
        // The buffer was filled in write mode, so it is flipped before the server reads it.
        p.toServer.flip();
        r = p.server.unwrap(p.toServer, p.serverIn);
        // The server must consume every byte our client produced, which shows that the record
        // length and the message framing agree.
        assertEquals(p.toServer.limit(), r.bytesConsumed());
        while (r.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
            p.server.getDelegatedTask().run();
            // The result keeps its status but takes the engine's current handshake status, so the
            // loop ends once no delegated task is left.
            r = new SSLEngineResult(r.getStatus(), p.server.getHandshakeStatus(), 0, 0);
        }
        // NEED_WRAP means the server accepted the ClientHello and is ready to send its reply.
        assertEquals(HandshakeStatus.NEED_WRAP, r.getHandshakeStatus());
    }
}
