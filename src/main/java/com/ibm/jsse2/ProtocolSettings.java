/*
 * Fixed answers: never restricted, with mode and level always 0.
 */
package com.ibm.jsse2;

/**
 * Provider-wide protocol settings: no restricted mode.
 */
final class ProtocolSettings {

    private ProtocolSettings() {
    }

    static boolean isRestricted() {
        return false;
    }

    static int getMode() {
        return 0;
    }

    static int getLevel() {
        return 0;
    }
}
