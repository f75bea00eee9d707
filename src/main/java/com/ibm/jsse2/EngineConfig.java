/*
 * Holds an ordered set of enabled protocol versions, read from or shown as the names in NAMES,
 * with "SSLv2Hello" kept apart as a flag rather than a version. The constructor filters any list
 * into the order of VERSIONS, drops repeats, and takes the last kept entry as maxVersion. Names
 * and versions are paired only by index in NAMES and VERSIONS. DEFAULT and SUPPORTED are shared
 * instances built once.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A list of enabled protocol versions. The names are plain ones of our own,
 * since ProtocolVersion's names are hidden.
 */
final class EngineConfig {

    // "SSLv2Hello" only enables accepting an SSLv2-format ClientHello
    private static final String[] NAMES = { "SSLv2Hello", "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2" };

    /**
     * Must keep the same order as NAMES. The constructor walks this array to sort versions oldest
     * first, so maxVersion is the newest one.
     */
    private static final ProtocolVersion[] VERSIONS = { ProtocolVersion.SSL_2_0, ProtocolVersion.SSL_3_0,
        ProtocolVersion.TLS_1_0, ProtocolVersion.TLS_1_1, ProtocolVersion.TLS_1_2 };

    // the client and server defaults are the same list
    private static final EngineConfig DEFAULT = new EngineConfig(new ProtocolVersion[] { ProtocolVersion.SSL_3_0,
        ProtocolVersion.TLS_1_0, ProtocolVersion.TLS_1_1, ProtocolVersion.TLS_1_2 });

    private static final EngineConfig SUPPORTED = new EngineConfig(VERSIONS);

    /**
     * Never contains SSL_2_0, which is recorded only in v2Hello.
     */
    private final ArrayList<ProtocolVersion> versions = new ArrayList<>();

    private final boolean v2Hello;

    final ProtocolVersion maxVersion;

    EngineConfig(String[] names) {
        this(toVersions(names));
    }

    /**
     * Example: {TLS_1_2, SSL_2_0, TLS_1_0, TLS_1_2} gives versions [TLS_1_0, TLS_1_2], v2Hello
     * true and maxVersion TLS_1_2. Entries not in VERSIONS are ignored.
     */
    private EngineConfig(ProtocolVersion[] list) {
        boolean hello = false;
        // kept in code order, without repeats; SSLv2Hello is no version to negotiate
        for (ProtocolVersion v : VERSIONS) {
            for (ProtocolVersion w : list) {
                if (w == v) {
                    if (v == ProtocolVersion.SSL_2_0)
                        hello = true;
                    else
                        versions.add(v);
                    break;
                }
            }
        }
        v2Hello = hello;
        // A list that names only SSLv2Hello leaves versions empty and maxVersion null.
        maxVersion = versions.isEmpty() ? null : versions.get(versions.size() - 1);
    }

    private static ProtocolVersion[] toVersions(String[] names) {
        if (names == null)
            throw new IllegalArgumentException("Protocols may not be null");
        ProtocolVersion[] list = new ProtocolVersion[names.length];
        for (int i = 0; i < names.length; i++)
            list[i] = versionOf(names[i]);
        return list;
    }

    static ProtocolVersion versionOf(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name))
                return VERSIONS[i];
        }
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    static String nameOf(ProtocolVersion v) {
        for (int i = 0; i < VERSIONS.length; i++) {
            if (VERSIONS[i] == v)
                return NAMES[i];
        }
        return "NONE";
    }

    static boolean isDefault(EngineConfig config, boolean role) {
        EngineConfig d = getDefault(role);
        // Compares the filtered lists, so the default versions given in another order or with
        // repeats still count as the default.
        return config.versions.equals(d.versions) && config.v2Hello == d.v2Hello;
    }

    static EngineConfig getDefault(boolean role) {
        return DEFAULT;
    }

    static EngineConfig getSupported() {
        return SUPPORTED;
    }

    boolean contains(ProtocolVersion v) {
        return versions.contains(v);
    }

    Collection<ProtocolVersion> list() {
        return Collections.unmodifiableList(versions);
    }

    String[] toStringArray() {
        ArrayList<String> names = new ArrayList<>();
        // SSLv2Hello goes first, as in NAMES, so a parsed config gives back its names in canonical
        // order.
        if (v2Hello)
            names.add(nameOf(ProtocolVersion.SSL_2_0));
        for (ProtocolVersion v : versions)
            names.add(nameOf(v));
        return names.toArray(new String[0]);
    }
}
