/*
 * A Runnable handshake step whose outcome is read from status and, after a failure, from failure.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * A slow handshake step that the application may run on another thread.
 */
abstract class DelegatedTask implements Runnable {

    // 0 pending, 1 done, 2 failed
    int status;

    IOException failure;

    int getStatus() {
        return status;
    }
}
