/*
 * Holds a global sort mode that client code reads; it is 0 by default.
 */
package com.ibm.jsse2;

/**
 * How cipher suites are ordered: 1 or 2 make the client sort its list by priority.
 */
final class CipherSuitePreference {

    static int mode = 0;

    private CipherSuitePreference() {
    }
}
