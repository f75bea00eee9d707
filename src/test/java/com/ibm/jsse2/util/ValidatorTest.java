/*
 * Tests ChainBuilderBase against certificates from the test.p12 keystore, with ca-root and ec-root
 * as the only trusted roots. validate returns the path it built for a key exchange name, or throws
 * ChainValidationException. The good cases check path lengths: a full chain, a chain missing its
 * root, and a chain with an unrelated certificate appended. The bad cases are an expired chain, a
 * chain missing its intermediate, a leaf with a broken signature, and the other chain.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ValidatorTest {

    static KeyStore ks;
    static ChainBuilderBase validator;

    @BeforeAll
    static void load() throws Exception {
        ks = KeyStore.getInstance("PKCS12");
        ks.load(ValidatorTest.class.getResourceAsStream("/test.p12"), "changeit".toCharArray());
        // the variant "" is the only one the usage checks accept (names hidden)
        validator = ChainBuilderBase.getInstance("", List.of(
                (X509Certificate) ks.getCertificate("ca-root"), (X509Certificate) ks.getCertificate("ec-root")));
    }

    static X509Certificate[] chain(String alias) throws Exception {
        Certificate[] c = ks.getCertificateChain(alias);
        // Copying with the X509Certificate[] type converts the array and would throw
        // ArrayStoreException if any entry were not an X.509 certificate.
        return Arrays.copyOf(c, c.length, X509Certificate[].class);
    }

    @Test
    void validChains() throws Exception {
        // The rsa chain is leaf, intermediate and root, so the full path has 3 certificates.
        assertEquals(3, validator.validate(chain("rsa"), "RSA").length);
        // the chain sent without its root is completed from the trusted certificates
        assertEquals(2, validator.validate(Arrays.copyOf(chain("ec"), 1), "ECDHE_ECDSA").length);
        // certificates after the trusted one are not part of the path
        X509Certificate[] extra = Arrays.copyOf(chain("rsa"), 4);
        extra[3] = chain("other")[1];
        assertEquals(3, validator.validate(extra, "RSA").length);
    }

    @Test
    void refused() throws Exception {
        X509Certificate[] rsa = chain("rsa");
        byte[] der = rsa[0].getEncoded();
        der[der.length - 1] ^= 1; // breaks the signature
        X509Certificate tampered = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        // The pair rsa[0], rsa[2] drops the intermediate, so the leaf's issuer never follows it.
        X509Certificate[][] bad = { chain("expired"), { rsa[0], rsa[2] }, { tampered, rsa[1], rsa[2] },
                chain("other") };
        // Each bad chain is checked on its own; any of them passing fails the test.
        for (X509Certificate[] c : bad) {
            assertThrows(ChainValidationException.class, () -> validator.validate(c, "RSA"));
        }
    }
}
