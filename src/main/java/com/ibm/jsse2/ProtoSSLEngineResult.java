/*
 * Only holds the Status enum; the private constructor prevents instances.
 */
package com.ibm.jsse2;

/**
 * What a handshaker's step asks for next.
 */
final class ProtoSSLEngineResult {

    enum Status {
        OK, HS_NEED_TASK, HS_NEED_WRAP, HS_NEED_UNWRAP, HS_FINISHED
    }

    private ProtoSSLEngineResult() {
    }
}
