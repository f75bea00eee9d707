/*
 * Wraps a mutable list of cipher suites for one configuration or one hello message. The static
 * block, run once on class load, builds the default and supported lists from CipherSuite's
 * priority-ordered table. The getters hand out copies, so callers can filter, sort or narrow them
 * without touching the shared lists. parse and toIdBytes convert between the list and its two-byte
 * id form.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * An ordered list of cipher suites.
 */
final class CipherSuiteList {

    private static final CipherSuiteList DEFAULT, SUPPORTED;

    static {
        ArrayList<CipherSuite> defaults = new ArrayList<>();
        ArrayList<CipherSuite> supported = new ArrayList<>();
        // Walks suites in priority order, so both lists keep that order. The signalling suite is
        // held back here and appended last to both.
        for (CipherSuite suite : CipherSuite.allowedCipherSuites()) {
            if (suite == CipherSuite.RENEGOTIATION_SUITE || !suite.isAvailable())
                continue;
            supported.add(suite);
            // anonymous suites are supported but not enabled by default
            if (suite.keyExchange != CipherSuite.KeyExchangeAlgorithm.K_DH_ANON
                    && suite.keyExchange != CipherSuite.KeyExchangeAlgorithm.K_ECDH_ANON)
                defaults.add(suite);
        }
        defaults.add(CipherSuite.RENEGOTIATION_SUITE);
        supported.add(CipherSuite.RENEGOTIATION_SUITE);
        DEFAULT = new CipherSuiteList(defaults);
        SUPPORTED = new CipherSuiteList(supported);
    }

    private final ArrayList<CipherSuite> suites;

    CipherSuiteList(Collection<CipherSuite> list) {
        // Copies the given collection, so later changes on either side do not affect the other.
        suites = new ArrayList<>(list);
    }

    CipherSuiteList(String[] names) {
        if (names == null)
            throw new IllegalArgumentException("Cipher suites may not be null");
        suites = new ArrayList<>(names.length);
        // Names are resolved in order and duplicates are kept. An unknown or null name throws
        // IllegalArgumentException from CipherSuite.valueOf.
        for (String name : names)
            suites.add(CipherSuite.valueOf(name));
    }

    // from the 2-byte suite ids of a hello; unknown ids stay as placeholders that are never allowed
    static CipherSuiteList parse(byte[] ids) {
        // An odd trailing byte is ignored: five bytes yield two suites.
        ArrayList<CipherSuite> list = new ArrayList<>(ids.length / 2);
        for (int i = 0; i + 1 < ids.length; i += 2)
            list.add(CipherSuite.valueOf(ids[i] & 0xff, ids[i + 1] & 0xff));
        return new CipherSuiteList(list);
    }

    static CipherSuiteList getDefault() {
        // A fresh copy each time, since callers may sort or filter the result.
        return new CipherSuiteList(DEFAULT.suites);
    }

    static CipherSuiteList getSupported() {
        return new CipherSuiteList(SUPPORTED.suites);
    }

    // loading this class builds the lists
    static void ensureInitialized() {
    }

    CipherSuiteList forCompatibility() {
        ArrayList<CipherSuite> list = new ArrayList<>(suites.size());
        for (CipherSuite suite : suites) {
            // Drops suites whose key exchange or cipher is unavailable, including unknown-id
            // placeholders.
            if (suite.isAvailable())
                list.add(suite);
        }
        return new CipherSuiteList(list);
    }

    CipherSuiteList forRenegotiation() {
        ArrayList<CipherSuite> list = new ArrayList<>(suites);
        // Removes the signalling suite by identity, if present.
        list.remove(CipherSuite.RENEGOTIATION_SUITE);
        return new CipherSuiteList(list);
    }

    boolean contains(CipherSuite suite) {
        return suites.contains(suite);
    }

    int size() {
        return suites.size();
    }

    Collection<CipherSuite> getSuites() {
        // A read-only view, so it also shows the effect of a later sort.
        return Collections.unmodifiableList(suites);
    }

    // highest priority first
    void sort() {
        Collections.sort(suites);
    }

    String[] toStringArray() {
        String[] names = new String[suites.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = suites.get(i).name;
        return names;
    }

    byte[] toIdBytes() {
        byte[] ids = new byte[suites.size() * 2];
        for (int i = 0; i < suites.size(); i++) {
            int id = suites.get(i).id;
            // Writes each id high byte first: 0xC02F becomes 0xC0, 0x2F.
            ids[2 * i] = (byte) (id >> 8);
            ids[2 * i + 1] = (byte) id;
        }
        return ids;
    }
}
