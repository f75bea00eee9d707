/*
 * Holds session id bytes, cloning them on the way in and out so callers never share the stored
 * array; equals and hashCode compare contents, so ids work as map keys. The random constructor
 * gives 32 bytes, or an empty id that nextBytes leaves unfilled, and toString prints two lowercase
 * hex digits per byte.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * A session identifier (0 to 32 bytes).
 */
final class SessionId {

    private final byte[] id;

    SessionId(byte[] id) {
        this.id = id.clone();
    }

    // a session that can be rejoined gets 32 random bytes, any other an empty id
    SessionId(boolean isRejoinable, SecureRandom random) {
        id = new byte[isRejoinable ? 32 : 0];
        random.nextBytes(id);
    }

    byte[] getId() {
        return id.clone();
    }

    int length() {
        return id.length;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SessionId && Arrays.equals(id, ((SessionId) obj).id);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(id);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(id.length * 2);
        for (byte b : id)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
