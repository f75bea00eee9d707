/*
 * Keeps a queue of finished outbound records. writeRecord protects a record's plaintext and queues
 * it in pieces, and wrapRecord drains that queue into the caller's network buffer before it will
 * protect any application data. Every method locks the instance, so writers and wrap callers on
 * different threads share one consistent queue. After close nothing new is queued or wrapped, but
 * records already queued still go out, and isOutboundDone turns true once they have.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;

import javax.net.ssl.SSLEngineResult;

/**
 * The outbound side of the record layer: handshake, alert and
 * ChangeCipherSpec records are protected when written and queued until
 * wrap hands them out; application data is protected as it is wrapped.
 */
final class ProtocolState {

    private final ArrayDeque<byte[]> queue = new ArrayDeque<byte[]>();
    private boolean closed;
    private boolean finishPending;

    synchronized boolean hasOutboundData() {
        return !queue.isEmpty();
    }

    // done once closed and every queued record is out
    synchronized boolean isOutboundDone() {
        return closed && queue.isEmpty();
    }

    synchronized void close() {
        closed = true;
    }

    // the wrap that empties the queue reports FINISHED
    synchronized void handshakeFinished() {
        finishPending = true;
    }

    synchronized void writeRecord(OutputRecord record, CipherBox mac, RecordCipher cipher)
            throws IOException {
        if (closed) {
            return;
        }
        byte[] data = record.toByteArray();
        int off = 0;
        // A do-while, so an empty record still yields one record; 40000 bytes become pieces of
        // 16384, 16384 and 7232, 16384 being the TLS maximum plaintext fragment.
        do {
            int len = Math.min(16384, data.length - off);
            queue.add(protect(record.contentType(), record.getVersion(), data, off, len, mac, cipher));
            off += len;
        } while (off < data.length);
    }

    synchronized SSLEngineResult.HandshakeStatus wrapRecord(OutputRecord record, IOBuffers io,
            CipherBox mac, RecordCipher cipher) throws IOException {
        if (!queue.isEmpty()) {
            // Only whole records are copied; a record larger than the space left stays at the head
            // for the next call.
            while (!queue.isEmpty() && queue.peek().length <= io.netData.remaining()) {
                io.netData.put(queue.poll());
            }
            if (queue.isEmpty() && finishPending) {
                finishPending = false;
                return SSLEngineResult.HandshakeStatus.FINISHED;
            }
            // A null result reports no handshake status of its own.
            return null;
        }
        if (closed) {
            return null;
        }
        // One call protects at most one fragment of application data.
        byte[] data = io.getAppData(16384);
        if (data.length != 0) {
            io.netData.put(protect(record.contentType(), record.getVersion(), data, 0, data.length,
                    mac, cipher));
        }
        return null;
    }

    // MAC, encrypt and frame one record
    private static byte[] protect(byte type, ProtocolVersion v, byte[] data, int off, int len,
            CipherBox mac, RecordCipher cipher) {
        byte[] rec = new byte[5 + len + mac.macSize() + 64];
        System.arraycopy(data, off, rec, 5, len);
        byte[] m = mac.computeMac(type, rec, 5, len, false);
        System.arraycopy(m, 0, rec, 5 + len, m.length);
        int n = cipher.encrypt(rec, 5, len + m.length, type);
        rec[0] = type;
        rec[1] = v.major;
        rec[2] = v.minor;
        rec[3] = (byte) (n >> 8);
        rec[4] = (byte) n;
        // The header carries the encrypted length n, and the copy trims the array to the 5 header
        // bytes plus n.
        return Arrays.copyOf(rec, 5 + n);
    }
}
