/*
 * Records where a wrap or unwrap call's network buffer and its slice of application buffers stood
 * when the call began. From those start points the engine can measure how many bytes each side
 * moved and move plaintext between a single buffer and the spread of application buffers.
 * resetPositions rolls every position back if the call must be undone.
 */
package com.ibm.jsse2;

import com.ibm.compat.ByteBufferArrayInputStream;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The buffers of one wrap or unwrap call: the network buffer and the
 * application buffers, with their positions at the start of the call.
 */
final class IOBuffers {

    final ByteBuffer netData;
    private final ByteBuffer[] appData;
    private final int netStart;
    private final int[] appStart;

    // unwrap
    IOBuffers(ByteBuffer netSrc, ByteBuffer[] appDsts, int offset, int length) {
        // Only the array of references is copied, so the buffers are shared with the caller and
        // their positions change as the engine reads and writes.
        this(netSrc, Arrays.copyOfRange(appDsts, offset, offset + length));
    }

    // wrap
    IOBuffers(ByteBuffer[] appSrcs, int offset, int length, ByteBuffer netDst) {
        this(netDst, Arrays.copyOfRange(appSrcs, offset, offset + length));
    }

    private IOBuffers(ByteBuffer net, ByteBuffer[] app) {
        netData = net;
        appData = app;
        netStart = net.position();
        appStart = new int[app.length];
        for (int i = 0; i < app.length; i++) {
            appStart[i] = app[i].position();
        }
    }

    int appRemaining() {
        int n = 0;
        for (ByteBuffer b : appData) {
            n += b.remaining();
        }
        return n;
    }

    int netDataDelta() {
        // The distance moved since the call started, whichever way the position went.
        return Math.abs(netData.position() - netStart);
    }

    int appDataDelta() {
        int n = 0;
        for (int i = 0; i < appData.length; i++) {
            n += Math.abs(appData[i].position() - appStart[i]);
        }
        return n;
    }

    // spreads src over the application buffers
    void putAppData(ByteBuffer src) {
        for (ByteBuffer b : appData) {
            // Buffers are filled in order, each up to its free space. With 3 and 5 bytes free and
            // 6 to place, the first gets 3 and the second 3. Anything beyond all the space stays
            // unread in src.
            int n = Math.min(b.remaining(), src.remaining());
            // A duplicate with a lowered limit lets put copy just n bytes without touching the
            // limit of src, whose position is then advanced by hand.
            ByteBuffer part = src.duplicate();
            part.limit(part.position() + n);
            b.put(part);
            src.position(src.position() + n);
        }
    }

    // up to max bytes read across the application buffers
    byte[] getAppData(int max) {
        ByteBufferArrayInputStream in = new ByteBufferArrayInputStream(appData);
        byte[] b = new byte[Math.min(max, in.available())];
        if (b.length != 0) {
            in.read(b, 0, b.length);
        }
        return b;
    }

    void resetPositions() {
        netData.position(netStart);
        for (int i = 0; i < appData.length; i++) {
            appData[i].position(appStart[i]);
        }
    }

    // nothing is held beyond the call
    void release() {
    }
}
