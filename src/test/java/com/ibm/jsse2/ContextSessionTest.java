/*
 * Checks the context's choice of key and trust managers, the parsing and listing of protocol
 * versions and cipher suites, and the exception class built for each TLS alert.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.*;

import javax.net.ssl.*;
import org.junit.jupiter.api.Test;

class ContextSessionTest {

    @Test
    void trustManagerChoice() throws Exception {
        HandshakeParams p = new HandshakeParams();
        // With null managers, the context builds a ConfigurableTrustManager holding at least one
        // accepted issuer, and a key manager with no server alias.
        p.engineInit(null, null, null);
        assertTrue(p.getTrustManager() instanceof ConfigurableTrustManager);
        assertTrue(p.getTrustManager().getAcceptedIssuers().length > 0);
        assertNull(p.getKeyManager().chooseServerAlias("RSA", null, null));
        p.engineInit(null, new TrustManager[] { new TrustManager() { } }, null);
        // A TrustManager that is not an X509TrustManager gives a RejectingTrustManager.
        assertTrue(p.getTrustManager() instanceof RejectingTrustManager);
    }

    @Test
    void protocolNames() {
        EngineConfig c = new EngineConfig(new String[] { "TLSv1.2", "SSLv2Hello", "TLSv1" });
        // SSLv2Hello is not counted as a version, so the list holds only TLS 1.0 and 1.2, in
        // ascending order, and the highest of them is the maximum.
        assertSame(ProtocolVersion.TLS_1_2, c.maxVersion);
        assertEquals(java.util.List.of(ProtocolVersion.TLS_1_0, ProtocolVersion.TLS_1_2), new java.util.ArrayList<>(c.list()));
        // The string form keeps SSLv2Hello, puts it first and sorts the rest ascending, whatever
        // the input order.
        assertArrayEquals(new String[] { "SSLv2Hello", "TLSv1", "TLSv1.2" }, c.toStringArray());
        assertFalse(EngineConfig.isDefault(c, true));
        assertTrue(EngineConfig.isDefault(new EngineConfig(new String[] { "TLSv1.2", "TLSv1.1", "TLSv1", "SSLv3" }), false));
        // An unknown name such as TLSv1.3 is rejected with IllegalArgumentException instead of
        // being skipped.
        assertThrows(IllegalArgumentException.class, () -> new EngineConfig(new String[] { "TLSv1.3" }));
    }

    @Test
    void suiteLists() {
        CipherSuiteList d = CipherSuiteList.getDefault();
        // An anonymous DH suite is supported but not enabled by default.
        assertFalse(d.contains(CipherSuite.valueOf("TLS_DH_anon_WITH_AES_128_CBC_SHA")));
        assertTrue(CipherSuiteList.getSupported().contains(CipherSuite.valueOf("TLS_DH_anon_WITH_AES_128_CBC_SHA")));
        assertFalse(d.forRenegotiation().contains(CipherSuite.RENEGOTIATION_SUITE));
        // Three two-byte suite ids. toIdBytes gives back the same six bytes in the same order, so
        // parse keeps every id.
        byte[] ids = { 0x00, 0x2F, 0x13, 0x01, 0x00, (byte) 0xFF };
        CipherSuiteList p = CipherSuiteList.parse(ids);
        assertArrayEquals(ids, p.toIdBytes());
        // Of the three parsed suites, forCompatibility keeps two.
        assertEquals(2, p.forCompatibility().size());
    }

    @Test
    void alertExceptionKinds() {
        assertTrue(AlertDescription.newAlertException((byte) 42, "x") instanceof SSLHandshakeException);
        assertTrue(AlertDescription.newAlertException((byte) 50, null) instanceof SSLProtocolException);
        SSLException e = AlertDescription.newException((byte) 80, new RuntimeException(), "m");
        // The message is the alert's name, then ": ", then the given text.
        assertEquals("internal_error: m", e.getMessage());
        assertFalse(e instanceof SSLHandshakeException || e instanceof SSLProtocolException);
    }
}
