/*
 * Models a protocol version as a 16-bit code split into major and minor bytes plus a display name,
 * with shared constants for SSL 3.0 through TLS 1.2. fromBytes and fromName return those shared
 * constants for known versions; fromCode builds a fresh instance for any other code, while
 * fromName rejects other names. The STRINGS table must be filled before the constants and name
 * arrays read it, and ENABLED_NAMES is chosen last from ProtocolSettings.
 */
package com.ibm.jsse2;

/**
 * Represents the different TLS protocol versions supported by our JSSE.
 */
public final class ProtocolVersion implements Comparable<ProtocolVersion> {

    // Encoded name strings, decoded once when the class is loaded.
    private static final String[] STRINGS = new String[9];
    static {
        // The constants below pick entries by index, so reordering these assignments changes which
        // name each version carries.
        STRINGS[0] = decodeString(xorChars(""));
        STRINGS[1] = decodeString(xorChars(""));
        STRINGS[2] = decodeString(xorChars(""));
        STRINGS[3] = decodeString(xorChars(""));
        STRINGS[4] = decodeString(xorChars(""));
        STRINGS[5] = decodeString(xorChars(""));
        STRINGS[6] = decodeString(xorChars(""));
        STRINGS[7] = decodeString(xorChars(""));
        STRINGS[8] = decodeString(xorChars(""));
    }

    // Version codes and name strings.

    static final int MASK = 0xffff, ZERO = 0;

    /**
     * Code -1 makes the constructor set both major and minor to (byte) 0xff, and compareTo orders
     * UNKNOWN below every real version.
     */
    static final ProtocolVersion UNKNOWN = new ProtocolVersion(-1, STRINGS[3]);

    static final ProtocolVersion SSL_2_0 = new ProtocolVersion(2, STRINGS[5]);

    /**
     * The *_CODE values are compile-time constants, so they are inlined here even though they are
     * declared later.
     */
    static final ProtocolVersion SSL_3_0 = new ProtocolVersion(ProtocolVersion.SSL_3_0_CODE, STRINGS[7]);

    static final ProtocolVersion TLS_1_0 = new ProtocolVersion(ProtocolVersion.TLS_1_0_CODE, STRINGS[4]);

    static final ProtocolVersion TLS_1_1 = new ProtocolVersion(ProtocolVersion.TLS_1_1_CODE, STRINGS[6]);

    static final ProtocolVersion TLS_1_2 = new ProtocolVersion(ProtocolVersion.TLS_1_2_CODE, STRINGS[8]);

    static final int SSL_3_0_CODE = 0x300, TLS_1_0_CODE = 0x301, TLS_1_1_CODE = 0x302, TLS_1_2_CODE = 0x303;

    static final ProtocolVersion MINIMUM = SSL_3_0, MAXIMUM = TLS_1_2, DEFAULT_CLIENT = TLS_1_0, DEFAULT_SERVER = TLS_1_0;

    static final String[] DEFAULT_CLIENT_NAMES, SUPPORTED_NAMES, DEFAULT_SERVER_NAMES, SSL_3_0_NAMES, TLS_NAMES, TLS_1_0_NAMES, TLS_1_1_NAMES, TLS_1_2_NAMES;

    static String[] ENABLED_NAMES;

    static {
        DEFAULT_CLIENT_NAMES = new String[] { STRINGS[7], decodeString(xorChars("")) };
        SUPPORTED_NAMES = new String[] { STRINGS[7], STRINGS[4], STRINGS[6], STRINGS[8] };
        DEFAULT_SERVER_NAMES = new String[] { STRINGS[7], decodeString(xorChars("")) };
        SSL_3_0_NAMES = new String[] { STRINGS[7] };
        TLS_NAMES = new String[] { STRINGS[4], STRINGS[6], STRINGS[8] };
        TLS_1_0_NAMES = new String[] { STRINGS[4] };
        TLS_1_1_NAMES = new String[] { STRINGS[6] };
        TLS_1_2_NAMES = new String[] { STRINGS[8] };
        // The enabled protocols depend on the provider's settings.
        if (ProtocolSettings.isRestricted()) {
            // A restricted setting with a mode other than 1 and level 0 enables all three TLS
            // names; any other restricted setting enables only TLS 1.2, and an unrestricted one
            // enables only TLS 1.0.
            if (ProtocolSettings.getMode() != 1 && ProtocolSettings.getLevel() == 0)
                ENABLED_NAMES = TLS_NAMES;
            else
                ENABLED_NAMES = TLS_1_2_NAMES;
        }
        else {
            ENABLED_NAMES = TLS_1_0_NAMES;
        }
    }

    public final byte major, minor;

    final String name;

    public final int code;

    /**
     * Code 0x302 gives major 3 and minor 2; the byte casts keep the low 8 bits of each part.
     */
    private ProtocolVersion(int code, String name) {
        this.code = code;
        this.name = name;
        this.major = (byte) (code >>> 8);
        this.minor = (byte) (code & (0xff));
    }

    private static ProtocolVersion fromCode(int code) {
        if (code == SSL_3_0.code)
            return SSL_3_0;
        if (code == TLS_1_0.code)
            return TLS_1_0;
        if (code == TLS_1_1.code)
            return TLS_1_1;
        if (code == TLS_1_2.code)
            return TLS_1_2;
        // The name joins STRINGS[2], the major byte and the minor byte with no separator, so code
        // 0x0205 gives a name ending in "25".
        String name = STRINGS[2] + ((code >>> 8) & 0xff) + "" + (code & 0xff);
        return new ProtocolVersion(code, name);
    }

    public static ProtocolVersion fromBytes(int major, int minor) {
        // Each byte is masked first, so fromBytes(3, 1) and fromBytes(0x103, 0x101) both give code
        // 0x301 and return TLS_1_0.
        return fromCode(((major & 0xff) << 8) | (minor & 0xff));
    }

    static ProtocolVersion fromName(String name) {
        if (name == null)
            throw new IllegalArgumentException(STRINGS[0]);
        // Matching is exact and case-sensitive; SSL 3.0 also accepts the alias in STRINGS[1], and
        // an unmatched name becomes the exception message.
        if (name.equals(SSL_3_0.name) || name.equals(STRINGS[1])) {
            return SSL_3_0;
        }
        else if (name.equals(TLS_1_0.name)) {
            return TLS_1_0;
        }
        else if (name.equals(TLS_1_1.name)) {
            return TLS_1_1;
        }
        else if (name.equals(TLS_1_2.name)) {
            return TLS_1_2;
        }
        throw new IllegalArgumentException(name);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(ProtocolVersion other) {
        // Subtraction cannot overflow, since every code is a 16-bit value or -1.
        return code - other.code;
    }

    /**
     * Only a one-char input has its char flipped with 0x7b; empty and longer inputs pass through
     * unchanged.
     */
    private static char[] xorChars(String original) {
        final char[] chars = original.toCharArray();
        if (chars.length != 1) {
            return chars;
        }
        chars[0] ^= 0x7b;
        return chars;
    }

    /**
     * Each char is XORed with a key picked by its position modulo 5, cycling through the five
     * keys, and the result is interned.
     */
    private static String decodeString(char[] chars) {
        int count = 0;
        while (count < chars.length) {
            int key;
            switch (count % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[count] = (char) (chars[count] ^ key);
            count++;
        }
        return new String(chars).intern();
    }
}
