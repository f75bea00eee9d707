/*
 * Holds the fixed table of cipher suites, each combining a key exchange, bulk cipher, MAC and PRF,
 * and answers lookups by name or by two-byte id. The static block registers every suite through
 * add in preference order. The first suite added gets priority 1000 and each later one gets one
 * less, and compareTo turns that into a descending sort. Availability is decided lazily: a suite
 * is available only when it is allowed and the JCA can provide its key exchange and bulk cipher,
 * with results cached per cipher and for EC support.
 */
package com.ibm.jsse2;

import java.security.Signature;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;

/**
 * The cipher suites: key exchange, bulk cipher, MAC and PRF of each.
 */
final class CipherSuite implements Comparable<CipherSuite> {

    /**
     * Sizes are in bytes. transformation is null only for the null cipher, which then skips the
     * JCA check.
     */
    static final class BulkCipher {
        final String description, algorithm, transformation;
        final int keySize, ivSize; // in bytes
        final boolean explicitNonce, allowed;
        private Boolean available;

        BulkCipher(String description, String algorithm, String transformation,
                int keySize, int ivSize, boolean allowed) {
            this.description = description;
            this.algorithm = algorithm;
            this.transformation = transformation;
            this.keySize = keySize;
            this.ivSize = ivSize;
            this.explicitNonce = false;
            this.allowed = allowed;
        }

        /**
         * Checks once and caches the result under the instance lock. The cipher must be creatable
         * and the JCA policy must allow its key length: AES_256 needs a maximum of at least 32 * 8
         * = 256 bits. Any exception counts as unavailable.
         */
        synchronized boolean isAvailable() {
            if (available == null) {
                boolean ok = allowed;
                if (ok && transformation != null) {
                    try {
                        CryptoSupport.getCipher(transformation);
                        ok = Cipher.getMaxAllowedKeyLength(transformation) >= keySize * 8;
                    } catch (Exception e) {
                        ok = false;
                    }
                }
                available = ok;
            }
            return available;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * size is the MAC length in bytes; hashBlockSize and minimalPaddingSize are what CipherBox
     * reports from blockSize and ivSize.
     */
    static final class MacAlg {
        final String name;
        final int size, hashBlockSize, minimalPaddingSize;

        MacAlg(String name, int size, int hashBlockSize, int minimalPaddingSize) {
            this.name = name;
            this.size = size;
            this.hashBlockSize = hashBlockSize;
            this.minimalPaddingSize = minimalPaddingSize;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    enum PRF {
        P_SHA256("SHA-256"), P_SHA384("SHA-384");

        private final String hashName;

        PRF(String hashName) {
            this.hashName = hashName;
        }

        String getHashName() {
            return hashName;
        }
    }

    /**
     * allowed decides whether suites with this exchange may be used at all, and several exchanges
     * are never allowed.
     */
    enum KeyExchangeAlgorithm {
        K_NULL("NULL", false), K_RSA("RSA", true), K_RSA_EXPORT("RSA_EXPORT", false),
        K_RSA_FIPS("RSA_FIPS", false), K_DH_RSA("DH_RSA", false), K_DH_DSS("DH_DSS", false),
        K_DHE_DSS("DHE_DSS", true), K_DHE_RSA("DHE_RSA", true), K_DH_ANON("DH_anon", true),
        K_ECDH_ECDSA("ECDH_ECDSA", true), K_ECDH_RSA("ECDH_RSA", true),
        K_ECDHE_ECDSA("ECDHE_ECDSA", true), K_ECDHE_RSA("ECDHE_RSA", true),
        K_ECDH_ANON("ECDH_anon", true), K_KRB5("KRB5", false),
        K_KRB5_EXPORT("KRB5_EXPORT", false), K_SCSV("SCSV", true);

        final String name;
        final boolean allowed;

        KeyExchangeAlgorithm(String name, boolean allowed) {
            this.name = name;
            this.allowed = allowed;
        }

        boolean isAvailable() {
            // Every name starting with ECDH, which also covers ECDHE and ECDH_anon, needs EC
            // support from the JCA as well.
            return allowed && (!name.startsWith("ECDH") || ecAvailable());
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static Boolean ecAvailable;

    /**
     * Probes the JCA once for ECDH key agreement and SHA1withECDSA signatures. If either is
     * missing the result is false, and it is cached in the static field for all later calls.
     */
    private static synchronized boolean ecAvailable() {
        if (ecAvailable == null) {
            try {
                KeyAgreement.getInstance("ECDH");
                Signature.getInstance("SHA1withECDSA");
                ecAvailable = true;
            } catch (Exception e) {
                ecAvailable = false;
            }
        }
        return ecAvailable;
    }

    static final BulkCipher NULL_BULK_CIPHER = new BulkCipher("NULL", "NULL", null, 0, 0, true);
    static final BulkCipher B_RC4_128 = new BulkCipher("RC4_128", "RC4", "RC4", 16, 0, true);
    static final BulkCipher B_3DES = new BulkCipher("3DES_EDE_CBC", "DESede", "DESede/CBC/NoPadding", 24, 8, true);
    static final BulkCipher B_AES_128 = new BulkCipher("AES_128_CBC", "AES", "AES/CBC/NoPadding", 16, 16, true);
    static final BulkCipher B_AES_256 = new BulkCipher("AES_256_CBC", "AES", "AES/CBC/NoPadding", 32, 16, true);

    static final MacAlg M_NULL = new MacAlg("NULL", 0, 0, 0);
    static final MacAlg M_MD5 = new MacAlg("MD5", 16, 64, 9);
    static final MacAlg M_SHA = new MacAlg("SHA", 20, 64, 9);
    static final MacAlg M_SHA256 = new MacAlg("SHA256", 32, 64, 9);
    static final MacAlg M_SHA384 = new MacAlg("SHA384", 48, 128, 17);

    /**
     * These maps and the list are filled only by the static block, so after class init they are
     * only read.
     */
    private static final Map<String, CipherSuite> byName = new HashMap<>();
    private static final Map<Integer, CipherSuite> byId = new HashMap<>();
    private static final List<CipherSuite> allowedList = new ArrayList<>();

    final String name;
    final int id;
    /**
     * Higher sorts first. Registered suites run from 1000 downward, and placeholders for unknown
     * ids get 0.
     */
    final int priority;
    final KeyExchangeAlgorithm keyExchange;
    final BulkCipher cipher;
    final MacAlg macAlg;
    final PRF prfAlgorithm;
    final boolean exportable;
    final boolean allowed;
    /**
     * The lowest protocol code that can use the suite: 0x0303 for SHA-256 and SHA-384 MACs, 0x0300
     * for the rest.
     */
    final int supported;

    private CipherSuite(String name, int id, int priority, KeyExchangeAlgorithm keyExchange,
            BulkCipher cipher, MacAlg macAlg, boolean allowed) {
        this.name = name;
        this.id = id;
        this.priority = priority;
        this.keyExchange = keyExchange;
        this.cipher = cipher;
        this.macAlg = macAlg;
        // The PRF follows the MAC: only the SHA-384 MAC selects P_SHA384.
        this.prfAlgorithm = macAlg == M_SHA384 ? PRF.P_SHA384 : PRF.P_SHA256;
        this.exportable = false;
        this.allowed = allowed;
        this.supported = (macAlg == M_SHA256 || macAlg == M_SHA384) ? 0x0303 : 0x0300;
    }

    static final CipherSuite RENEGOTIATION_SUITE;

    // adds a suite below all those added before
    private static CipherSuite add(String name, int id, KeyExchangeAlgorithm kx,
            BulkCipher cipher, MacAlg mac) {
        // Priority comes from how many suites were added before, so the order of add calls is the
        // preference order. The first suite, 0xC024, gets 1000, and the signalling suite, added
        // 52nd, gets 949.
        CipherSuite s = new CipherSuite(name, id, 1000 - allowedList.size(), kx, cipher, mac, true);
        byName.put(name, s);
        byId.put(id, s);
        allowedList.add(s);
        return s;
    }

    // the suites that SSL 3.0 defined (ids below 0x001C) keep their standard SSL_ names
    private static void add(KeyExchangeAlgorithm kx, BulkCipher cipher, MacAlg mac, int id) {
        // With RSA, AES_128_CBC and SHA, id 0x002F gives TLS_RSA_WITH_AES_128_CBC_SHA, while id
        // 0x000A with 3DES gives SSL_RSA_WITH_3DES_EDE_CBC_SHA.
        add((id < 0x001C ? "SSL_" : "TLS_") + kx.name + "_WITH_" + cipher.description + "_" + mac.name, id, kx, cipher, mac);
    }

    static {
        KeyExchangeAlgorithm ee = KeyExchangeAlgorithm.K_ECDHE_ECDSA, er = KeyExchangeAlgorithm.K_ECDHE_RSA,
            r = KeyExchangeAlgorithm.K_RSA, de = KeyExchangeAlgorithm.K_ECDH_ECDSA,
            dr = KeyExchangeAlgorithm.K_ECDH_RSA, hr = KeyExchangeAlgorithm.K_DHE_RSA,
            hd = KeyExchangeAlgorithm.K_DHE_DSS, ha = KeyExchangeAlgorithm.K_DH_ANON,
            ea = KeyExchangeAlgorithm.K_ECDH_ANON;
        // Call order sets the default preference. Within each cipher and MAC group the order is
        // ECDHE, then static RSA, then ECDH, then DHE. AES-256 comes before AES-128, then 3DES,
        // then RC4, and SHA-2 MACs come before SHA-1 at each key size.
        add(ee, B_AES_256, M_SHA384, 0xC024);
        add(er, B_AES_256, M_SHA384, 0xC028);
        add(r, B_AES_256, M_SHA256, 0x003D);
        add(de, B_AES_256, M_SHA384, 0xC026);
        add(dr, B_AES_256, M_SHA384, 0xC02A);
        add(hr, B_AES_256, M_SHA256, 0x006B);
        add(hd, B_AES_256, M_SHA256, 0x006A);
        add(ee, B_AES_256, M_SHA, 0xC00A);
        add(er, B_AES_256, M_SHA, 0xC014);
        add(r, B_AES_256, M_SHA, 0x0035);
        add(de, B_AES_256, M_SHA, 0xC005);
        add(dr, B_AES_256, M_SHA, 0xC00F);
        add(hr, B_AES_256, M_SHA, 0x0039);
        add(hd, B_AES_256, M_SHA, 0x0038);
        add(ee, B_AES_128, M_SHA256, 0xC023);
        add(er, B_AES_128, M_SHA256, 0xC027);
        add(r, B_AES_128, M_SHA256, 0x003C);
        add(de, B_AES_128, M_SHA256, 0xC025);
        add(dr, B_AES_128, M_SHA256, 0xC029);
        add(hr, B_AES_128, M_SHA256, 0x0067);
        add(hd, B_AES_128, M_SHA256, 0x0040);
        add(ee, B_AES_128, M_SHA, 0xC009);
        add(er, B_AES_128, M_SHA, 0xC013);
        add(r, B_AES_128, M_SHA, 0x002F);
        add(de, B_AES_128, M_SHA, 0xC004);
        add(dr, B_AES_128, M_SHA, 0xC00E);
        add(hr, B_AES_128, M_SHA, 0x0033);
        add(hd, B_AES_128, M_SHA, 0x0032);
        add(ee, B_3DES, M_SHA, 0xC008);
        add(er, B_3DES, M_SHA, 0xC012);
        add(r, B_3DES, M_SHA, 0x000A);
        add(de, B_3DES, M_SHA, 0xC003);
        add(dr, B_3DES, M_SHA, 0xC00D);
        add(hr, B_3DES, M_SHA, 0x0016);
        add(hd, B_3DES, M_SHA, 0x0013);
        add(ee, B_RC4_128, M_SHA, 0xC007);
        add(er, B_RC4_128, M_SHA, 0xC011);
        add(r, B_RC4_128, M_SHA, 0x0005);
        add(de, B_RC4_128, M_SHA, 0xC002);
        add(dr, B_RC4_128, M_SHA, 0xC00C);
        add(r, B_RC4_128, M_MD5, 0x0004);
        // anonymous suites: allowed, not enabled by default
        add(ha, B_AES_256, M_SHA256, 0x006D);
        add(ea, B_AES_256, M_SHA, 0xC019);
        add(ha, B_AES_256, M_SHA, 0x003A);
        add(ha, B_AES_128, M_SHA256, 0x006C);
        add(ea, B_AES_128, M_SHA, 0xC018);
        add(ha, B_AES_128, M_SHA, 0x0034);
        add(ea, B_3DES, M_SHA, 0xC017);
        add(ha, B_3DES, M_SHA, 0x001B);
        add(ea, B_RC4_128, M_SHA, 0xC016);
        add(ha, B_RC4_128, M_MD5, 0x0018);
        // The signalling suite is registered last with K_SCSV, the null cipher and the null MAC.
        // CipherSuiteList finds it by identity through this field.
        RENEGOTIATION_SUITE = add("TLS_EMPTY_RENEGOTIATION_INFO_SCSV", 0x00FF,
                KeyExchangeAlgorithm.K_SCSV, NULL_BULK_CIPHER, M_NULL);
    }

    static CipherSuite valueOf(String name) {
        // A null name counts as unknown, so both null and unregistered names throw
        // IllegalArgumentException.
        CipherSuite s = name == null ? null : byName.get(name);
        if (s == null) {
            throw new IllegalArgumentException("Unsupported cipher suite: " + name);
        }
        return s;
    }

    // never null: an unknown id gives a suite that is not allowed
    static CipherSuite valueOf(int id1, int id2) {
        // Joins the two bytes big-endian: 0xC0 and 0x2F give 0xC02F.
        int id = ((id1 & 0xFF) << 8) | (id2 & 0xFF);
        CipherSuite s = byId.get(id);
        if (s == null) {
            // Placeholders are not stored in byId, so each call for an unknown id builds a new
            // instance. With allowed false, isAvailable is always false, and since equals is not
            // overridden it never equals a registered suite.
            s = new CipherSuite(String.format("Unknown 0x%02X:0x%02X", id1 & 0xFF, id2 & 0xFF),
                    id, 0, KeyExchangeAlgorithm.K_NULL, NULL_BULK_CIPHER, M_NULL, false);
        }
        return s;
    }

    // highest priority first
    static Collection<CipherSuite> allowedCipherSuites() {
        // A read-only view of the registration list, in priority order because add appends in that
        // order.
        return Collections.unmodifiableList(allowedList);
    }

    boolean isAvailable() {
        // The suite's own flag is checked first; the key-exchange and cipher checks may probe the
        // JCA on first use.
        return allowed && keyExchange.isAvailable() && cipher.isAvailable();
    }

    boolean supports(ProtocolVersion v) {
        // Compares protocol codes, so a SHA-256 suite needs a version whose code is at least
        // 0x0303.
        return v.code >= supported;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(CipherSuite o) {
        // The reversed subtraction sorts higher priority first: this at 1000 against o at 999
        // gives -1. Priorities stay between 0 and 1000, so the subtraction cannot overflow.
        return o.priority - priority;
    }
}
