/*
 * Forces static initialization of record-layer and certificate-validation classes, so a static
 * initializer that throws or never ends fails the test. assertTimeoutPreemptively runs the loop in
 * another thread and abandons it after 20 seconds. Class.forName with true runs each initializer,
 * and any error it raises propagates and fails the test.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class LoadTest {

    // the hidden-string decoders must let every class initialize
    @Test
    void firstCommitClassesLoad() {
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            for (String name : new String[] { "com.ibm.compat.BufferSlice",
                    "com.ibm.compat.ByteBufferInputStream", "com.ibm.compat.ByteBufferArrayInputStream",
                    "com.ibm.jsse2.InputRecord", "com.ibm.jsse2.RecordCipher", "com.ibm.jsse2.ProtocolVersion",
                    "com.ibm.jsse2.util.CertChainBuilder", "com.ibm.jsse2.util.CertificateUsageChecker",
                    "com.ibm.jsse2.util.ChainValidationException", "com.ibm.jsse2.util.TrustedChainValidator" }) {
                Class.forName(name, true, LoadTest.class.getClassLoader());
            }
        });
    }
}
