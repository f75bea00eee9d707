/*
 * Builds outbound plaintext of one content type in the inherited byte buffer, with big-endian
 * integer writers and length-prefixed writers for handshake fields. finish marks the end of
 * complete messages and passes only the bytes not yet delivered to the consumer. flush calls
 * finish before handing the whole buffer to the engine and emptying it, so the hash always sees a
 * message before it leaves.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The plaintext of outbound records of one content type. As the handshaker's
 * output it collects handshake messages, feeds them to the handshake hash
 * and hands them to the engine as records.
 */
final class OutputRecord extends ByteArrayOutputStream {

    private final byte contentType;
    private final SSLEngineImpl engine;
    private ProtocolVersion version = ProtocolVersion.DEFAULT_CLIENT;
    private RecordConsumer consumer;
    // bytes before this index were delivered to the consumer
    private int hashed;

    OutputRecord(byte contentType, SSLEngineImpl engine) {
        this.contentType = contentType;
        this.engine = engine;
    }

    void setVersion(ProtocolVersion v) {
        version = v;
    }

    ProtocolVersion getVersion() {
        return version;
    }

    byte contentType() {
        return contentType;
    }

    void setConsumer(RecordConsumer consumer) {
        this.consumer = consumer;
    }

    //
    // handshake message writing
    //

    void putInt8(int i) {
        write(i);
    }

    void putInt16(int i) {
        // High byte first; write keeps only the low eight bits, so 0x0102 goes out as 0x01 then
        // 0x02.
        write(i >> 8);
        write(i);
    }

    void putInt24(int i) {
        write(i >> 16);
        write(i >> 8);
        write(i);
    }

    void putBytes8(byte[] b) {
        putInt8(b.length);
        write(b);
    }

    void putBytes16(byte[] b) {
        putInt16(b.length);
        write(b);
    }

    void putBytes24(byte[] b) {
        putInt24(b.length);
        write(b);
    }

    @Override
    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    // ends the message(s) written so far: they go into the handshake hash
    void finish() {
        if (consumer != null && count > hashed) {
            consumer.deliver(buf, hashed, count - hashed);
        }
        hashed = count;
    }

    // hands the bytes to the engine as records
    @Override
    public void flush() throws IOException {
        finish();
        if (count > 0) {
            engine.flushOutbound(this);
            reset();
            // The buffer is empty again, so the delivery mark goes back to its start.
            hashed = 0;
        }
    }
}
