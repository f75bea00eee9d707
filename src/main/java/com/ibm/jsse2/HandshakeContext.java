/*
 * Extends InputRecord to read records from an engine's network ByteBuffer and to parse handshake
 * fields straight out of the record buffer. bytesInCompletePacket sizes the next record from its
 * header before readPacket reads it, and decrypt then returns a plaintext view of the same buffer.
 * The get methods read big-endian integers and length-prefixed vectors, turning short input into
 * an SSLProtocolException. updateHash passes the consumed bytes on to the handshake hash.
 */
package com.ibm.jsse2;

import com.ibm.compat.ByteBufferInputStream;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLProtocolException;

/**
 * The engine's input record, and the handshaker's input stream: records are
 * read from the network buffer, decrypted, and handshake messages are parsed
 * straight from the record buffer.
 */
final class HandshakeContext extends InputRecord {

    HandshakeContext(SSLEngineImpl engine) {
    }

    // starts over: no record read yet, the next one may be an SSLv2 hello
    void init() {
        // pos and count both at 5 mark an empty record just past the five-byte header.
        pos = count = 5;
        firstRecord = false;
    }

    // length of the record at the start of buf, -1 if the header is not there yet
    int bytesInCompletePacket(ByteBuffer buf) throws IOException {
        if (buf.remaining() < 5) {
            return -1;
        }
        int p = buf.position();
        byte type = buf.get(p);
        // Content types 20 to 23. The length is the two bytes after the type and version, plus the
        // five-byte header: a type-22 header with length bytes 0x00 0x40 gives 69.
        if (type >= 20 && type <= 23) {
            return 5 + (((buf.get(p + 3) & 0xFF) << 8) + (buf.get(p + 4) & 0xFF));
        }
        if ((type & 0x80) != 0) {
            // SSLv2 header: two bytes of length
            return (((type & 0x7F) << 8) + (buf.get(p + 1) & 0xFF)) + 2;
        }
        throw new SSLProtocolException("Unrecognized record type " + type);
    }

    ByteBuffer readPacket(ByteBuffer netData) throws IOException {
        readRecord(new ByteBufferInputStream(netData), null);
        // The returned view shares buf and is valid only until the next record is read.
        return ByteBuffer.wrap(buf, 0, count);
    }

    // decrypts the record read by readPacket; returns its plaintext
    ByteBuffer decrypt(CipherBox box, RecordCipher cipher, ByteBuffer record)
            throws BadPaddingException {
        decryptRecord(box, cipher);
        return ByteBuffer.wrap(buf, pos, count - pos);
    }

    byte contentType() {
        return getRecordType();
    }

    //
    // handshake message parsing
    //

    int getInt8() throws IOException {
        int b = read();
        if (b < 0) {
            throw new SSLProtocolException("Handshake message too short");
        }
        return b;
    }

    int getInt16() throws IOException {
        // Each getInt8 checks for end of input, so a field cut short throws instead of mixing -1
        // into the value.
        return (getInt8() << 8) | getInt8();
    }

    int getInt24() throws IOException {
        return (getInt8() << 16) | (getInt8() << 8) | getInt8();
    }

    byte[] getBytes8() throws IOException {
        return getBytes(getInt8());
    }

    byte[] getBytes16() throws IOException {
        return getBytes(getInt16());
    }

    byte[] getBytes24() throws IOException {
        return getBytes(getInt24());
    }

    private byte[] getBytes(int len) throws IOException {
        byte[] b = new byte[len];
        readFully(b);
        return b;
    }

    void readFully(byte[] b) throws IOException {
        // Checking available first keeps a short read from returning a partly filled array.
        if (available() < b.length) {
            throw new SSLProtocolException("Handshake message too short");
        }
        read(b, 0, b.length);
    }

    // hands the consumed bytes not yet hashed to the handshake hash
    void updateHash() {
        deliverPending();
    }
}
