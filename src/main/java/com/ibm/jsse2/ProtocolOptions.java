package com.ibm.jsse2;

/**
 * Protocol options fixed at build time.
 */
interface ProtocolOptions {

    // renegotiation without the renegotiation_info extension
    boolean allowRenegotiation = false;
}
