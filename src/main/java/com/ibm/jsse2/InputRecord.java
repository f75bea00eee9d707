/*
 * Holds one SSL/TLS record at a time in a byte array whose first five bytes are the record header,
 * and exposes the body through the inherited ByteArrayInputStream pos and count fields. readRecord
 * fills the array from a stream, and bytesRead lets a record that was cut short resume on the next
 * call. Only the first record may be an SSLv2 ClientHello, which is rewritten in place into an
 * equivalent V3 ClientHello. decryptRecord decrypts the body in place and checks its MAC. Bytes
 * the caller reads are handed to the RecordConsumer by deliverPending, while advance skips bytes
 * without delivering them; flushedPos marks where delivery stopped.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * This is a special InputStream, used for the records of SSL.
 *
 * @see ByteArrayInputStream
 */
class InputRecord extends ByteArrayInputStream implements ProtocolOptions {

    /*
     * current protocol version
     */
    private ProtocolVersion version;

    /**
     * Set by close; once true, readRecord returns at once without reading anything.
     */
    private boolean closed;
    /**
     * Receives every byte range passed to deliver; deliver calls it directly, so it must be set
     * before any delivery happens.
     */
    private RecordConsumer consumer;
    private boolean active;
    /**
     * True once readRecord has inspected the type byte of a first record; while it is false the
     * next record may be handled as SSLv2. resetFirstRecord clears it again.
     */
    boolean firstRecord;
    /*
     * Number of bytes of the current record read so far.
     */
    private int bytesRead;

    /*
     * Position up to which data has been delivered to the consumer, and
     * the body of an SSLv2 record being read.
     */
    private int flushedPos;
    /**
     * Holds an SSLv2 body between readFully and convertV2Hello; it is set back to null once the
     * hello has been converted.
     */
    private byte[] fragment;

    /**
     * Created in the static initializer; when non-null, Debug.isOn decides whether the hex dumps
     * and trace lines are printed.
     */
    static final Debug debug;

    //
    // CONSTRUCTOR AND INITIALIZER METHODS
    //

    InputRecord() { 
        // Five header bytes plus 16916 body bytes, the same limit the debug trace in readTlsRecord
        // reports against; longer records grow the array.
        super(new byte[16921]);
        setVersion(ProtocolVersion.DEFAULT_SERVER);

        // pos and count both at 5 reserve the header area and leave no body bytes available.
        pos = 5;
        count = 5;
        // flushedPos equal to pos means deliverPending has nothing to hand on.
        flushedPos = count;
        bytesRead = 0;
        fragment = null;
    }


    void setVersion(ProtocolVersion protocolVersion)  {
        version = protocolVersion;
    }

    ProtocolVersion getVersion()  {
        return version;
    }

    void resetFirstRecord() {
        firstRecord = false;
    }

    boolean isActive() {
        return active;
    }

    void setActive(boolean state) {
        active = state;
    }

    /**
     * Byte 0 of the header; after convertV2Hello it is 22, the handshake type.
     */
    byte getRecordType() {
        return buf[0];
    }

    void setConsumer(RecordConsumer consumer) {
        this.consumer = consumer;
    }

    RecordConsumer getConsumer() {
        return consumer;
    }


    /*
     * Decrypt, check padding, and verify MAC of a record.
     */
    void decryptRecord(CipherBox mac, RecordCipher readCipher)
            throws BadPaddingException {

        // Holds a padding failure so that the MAC check still runs before anything is thrown.
        BadPaddingException excep = null;
        int macLen = mac.macSize();
        // Body length as received, before decryption; e.g. count 69 gives 64.
        int comLen = count - 5;

        if (!readCipher.isNull()) {
            // verify length of available data
            if (readCipher.hasRoomFor(macLen, comLen)) {
                try {
                    // decrypt works in place from offset 5 and returns the plaintext length, so
                    // count now ends at the end of the plaintext, which still includes the MAC.
                    count = 5 + readCipher.decrypt(buf, 5,
                                                comLen, macLen, getRecordType());
                } catch (BadPaddingException bpe) {
                    // defer reporting until after the MAC is calculated
                    excep = bpe;
                } 
            } else {
                // Too little data for the cipher is thrown at once, with no MAC computed.
                throw new BadPaddingException(lookupStrings[14]);
            }
        }

        if (macLen != 0) {
            // Content length the MAC covers, plaintext minus MAC; e.g. count 57 with a 20-byte MAC
            // gives 32.
            int pos = count - macLen - 5;
            // if we failed decryption, we don't have pos... fake it
            if (pos < 0) {
                if (excep == null) {
                    excep = new BadPaddingException(lookupStrings[16]);
                }
                // The two 5s cancel, so this is comLen minus macLen: the body length as received
                // less the MAC, which gives the MAC check a length to run over.
                pos = 5 + comLen - macLen - 5;
            }
            // Keeps the MAC bytes out of available(), so readers see only content.
            count -= macLen;

            // The MAC is computed over buf[5..5+pos) and compared with the stored MAC that starts
            // at 5+pos; a mismatch only records an exception, so the remaining steps still run.
            if (verifyMac(getRecordType(), buf, 5,
                    pos, mac, false)) {
                if (excep == null) {
                    excep = new BadPaddingException(lookupStrings[13]);
                }
            }
            if (readCipher.usesExplicitNonce()) {
                // For explicit-nonce ciphers a second MAC run, marked simulated, covers buf from 0
                // for a length from computeFragmentLength; its boolean result is discarded.
                int retval = computeFragmentLength(mac, comLen, pos);
                // Keeps the simulated run from indexing past the end of buf.
                if (retval > buf.length) {
                    throw new RuntimeException(lookupStrings[15]);
                }
                verifyMac(getRecordType(), buf, 0, retval,
                          mac, true);
            }
        }
        // The first failure recorded wins: a padding error, then a too-short plaintext, then a MAC
        // mismatch.
        if (excep != null) {
            throw excep;
        }
    }


    /*
     * Returns true if the computed MAC does not match the one in the record.
     */
    static boolean verifyMac(byte majorType, byte buf[], int offset,
            int len, CipherBox mac, boolean isSimulated) {
        // throw an exception if we cannot verify the packet.
        int macLen = mac.macSize();
        // Stays false unless at least one MAC byte differs.
        boolean bad = false;

        byte tempArray[] = mac.computeMac(
                                 majorType, buf, offset, len, isSimulated);
        // A null MAC, or one whose length differs from macSize, throws instead of returning a
        // result.
        if (tempArray != null && macLen == tempArray.length) {
            // Both MACs were returned & they are the correct length.
            // Compare in a way that will always take the same amount
            // of time if the MACs are also the same length.    This
            // prevents some timing attacks.
            int[] results = compareBytes(buf, offset + len, tempArray);
            // Only the mismatch count decides; e.g. one differing byte out of 20 gives results[0]
            // == 1, and the record is reported bad.
            if (results[0] != 0) {
                bad = true;
            }
        } else {
            // Short packet, MAC was wrong length, or other weirdness.
            throw new RuntimeException(lookupStrings[9]);
        }
        return bad;
    }
      
    /**
     * Counts mismatching and matching bytes; array1 must hold at least
     * offset + array2.length bytes.
     */
    private static int[] compareBytes(byte[] array1, int offset, 
                                      byte[] array2) {
        int failure = 0;
        int numCorrect = 0;
        // Visits every byte even after a mismatch has been seen.
        for (int i = 0; i < array2.length; i++) {
            if (array1[offset + i] != array2[i]) {
                failure++;
            } else {
                numCorrect++;
            }
        }
        int[] results = new int[2];
        results[0] = failure;
        results[1] = numCorrect;
        return results;
    }
      
    /*
     * Computes the length of data over which a simulated MAC is run,
     * derived from the block size and IV size of the cipher.
     */
    static int computeFragmentLength(CipherBox mac,
            int comLen, int pos) {

        // Worked example: blockSz 16 and ivLen 16 make the added term 13; comLen 64 and pos 20
        // give ceil(77/16)=5 and ceil(33/16)=3, so the result is 1 + 2*16 = 33.
        int blockSz = mac.blockSize();
        int ivLen = mac.ivSize();

        // The int cast applies to the difference of the two ceilings; that block count is
        // multiplied by blockSize and then 1 is added.
        return 1 + (int) (Math.ceil((comLen + (13 - (blockSz - ivLen))) /
                                    (blockSz * 1.0))
              - Math.ceil((pos + (13 - (blockSz - ivLen))) / (blockSz * 1.0)))
              * mac.blockSize();
    }


    //
    // CACHING AND REUSE METHODS
    //

    /*
     * Marks len bytes as consumed.
     */
    void advance(int len) {
        // A len of zero or less is ignored. Moving flushedPos along with pos keeps skipped bytes
        // from ever reaching the consumer through deliverPending.
        if (len > 0) {
            pos += len;
            flushedPos = pos;
        }
    }

    /*
     * Extract any pending data from the buffer.
     */
    void deliverPending() {
        // The bytes between flushedPos and pos are those the caller has read through the inherited
        // read methods since the last delivery.
        int cnt = pos - flushedPos;
        if (cnt > 0) {
            deliver(buf, flushedPos, cnt);
            flushedPos = pos;
        }
    }

    private void deliver(byte buf[], int offset, int len) {

        // When the debug option is on, the delivered range is hex-dumped to standard output before
        // it is handed on; IOExceptions from the dump are ignored.
        if (debug != null && Debug.isOn(lookupStrings[23])) {
            try {
                    HexDumpEncoder hd = new HexDumpEncoder();

                    System.out.println(lookupStrings[24] + len);
                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    hd.encodeBuffer(new ByteArrayInputStream(
                                               buf, offset, len), bOut);
                    System.out.println(bOut.toString(lookupStrings[12]));
            } catch (IOException e) { }
        }

        // The consumer gets this array with an offset and length; no separate copy is made here.
        consumer.deliver(buf, offset, len);
    }

    void append(InputRecord ir) throws IOException {
        // Read bytes are flushed first because the compaction below moves data and resets
        // flushedPos.
        deliverPending();
        // Unread bytes are moved down to just after the header; e.g. pos 20 and count 50 move 30
        // bytes to 5..35, leaving count 35.
        if (pos > 5) {
            int len = count - pos;
            if (len != 0) {
                System.arraycopy(buf, pos, buf, 5, len);
            }
            pos = 5;
            flushedPos = pos;
            count = 5 + len;
        }

        // The array is grown to exactly the combined size when needed, carrying over bytes
        // 0..count, header included.
        int newCnt = count + ir.available();
        if (buf.length < newCnt) {
            byte[] newbuf = new byte[newCnt];
            System.arraycopy(buf, 0, newbuf, 0, count);
            buf = newbuf;
        }
        // Copies every unread byte of ir, from its pos up to its count.
        System.arraycopy(ir.buf, ir.pos, buf, count, newCnt - count);
        count = newCnt;
        int len = ir.flushedPos - ir.pos;
        // Moves flushedPos by ir's flushedPos minus its pos, and drains ir by setting its pos to
        // its count.
        if (pos == 5) {
            flushedPos += len;
            ir.pos = ir.count;
        } else {
            throw new SSLProtocolException(lookupStrings[7]);
        }
    }


    /*
     * Used only for closing this record.
     */
    @Override
    public void close() {
        // Zeroing mark, pos and count leaves nothing available, and closed stops further reads.
        active = false;
        closed = true;
        mark = 0;
        pos = 0;
        count = 0;
    }

    //
    // RECEIVE METHODS
    //

    /*
     * Reads len bytes into b at offset, blocking as needed.
     *
     * Returns:   len if successful, or the negative value returned by
     *            the stream's read.
     */
    private int readFully(InputStream in, byte b[], int offset, int len)
            throws IOException {
        // Returns len once all bytes arrive, or the first negative value from in.read.
        int n, cnt = 0;

        while (cnt < len) {

            // Reads straight into the caller's array at the running offset; a short read loops for
            // the rest.
            n = in.read(b, offset + cnt, len - cnt);
            if (n < 0) {
                // A negative return is passed up at once; bytes from earlier passes stay counted
                // in bytesRead.
                return n;
            }


            if (debug != null && Debug.isOn(lookupStrings[11])) {
                try {
                    HexDumpEncoder hd = new HexDumpEncoder();
                    ByteBuffer bb = ByteBuffer.wrap(b, offset + cnt, n);

                    System.out.println(lookupStrings[10]
                                             + bb.remaining());
                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    hd.encodeBuffer(bb, bOut);
                    System.out.println(bOut.toString(lookupStrings[12]));
                } catch (IOException e) { }

            }

            cnt += n;

            // bytesRead is updated after each chunk, so if in.read throws partway, the next
            // readRecord resumes at the offset already reached.
            bytesRead += n;
        }
        return cnt;
    }

    /*
     * Reads the next record into the buffer.
     */
    void readRecord(InputStream in, OutputStream out) throws IOException {
        int got;

        if (closed) {
            return;
        }

        /*
         * Read the header only if we've not already read part of it.
         */
        if (bytesRead < 5) {
            // Only the missing header bytes are read, at offset bytesRead; e.g. bytesRead 2 reads
            // 3 bytes into buf[2..5).
            got = readFully(in, buf, bytesRead, 5 - bytesRead);
            if (got == -1)
                throw new EOFException(lookupStrings[3]);
            // A -2 return resets all read state so the next call starts the header over; the
            // SSLException carries a BufferUnderflowException as its cause.
            if (got == -2) {
                bytesRead = 0;
                pos = count = 5;
                flushedPos = pos;
                throw (SSLException) new SSLException("")
                    .initCause(new BufferUnderflowException());
            }

            // Reached when readFully returned a negative other than -1 or -2, leaving the header
            // incomplete.
            if (bytesRead != 5)
                throw new SSLProtocolException(lookupStrings[8] + got);
            pos = count = 5;
            flushedPos = pos;
        }
        if (!firstRecord) {
            firstRecord = true;
            // Types 20 to 23 are the TLS content types change_cipher_spec, alert, handshake and
            // application_data; any other first byte on the first record is treated as an SSLv2
            // header.
            if (buf[0] >= 20 && buf[0] <= 23) {
                /*
                 * SSL v3, or TLS records
                 */
                readTlsRecord(in, out);
            } else {
                /*
                 * SSL v2 records, checked for the first record only.
                 */

                readSslv2Record(in, out);
            }
        } else {
            readTlsRecord(in, out);
        }
    }

    /*
     * Rejects record versions outside the supported range, unless SSLv2
     * is allowed and the version is SSLv2.
     */
    static void checkVersion(ProtocolVersion clientVersion, 
                boolean allowSSLv2) throws SSLException {

    	    // The major byte is masked so it compares as unsigned; e.g. a major of 0x80 or above
    	    // would otherwise be negative and pass the test.
    	    if (clientVersion.code < ProtocolVersion.MINIMUM.code 
                || (clientVersion.major & 0x00ff) 
                > (ProtocolVersion.MAXIMUM.major & 0x00ff)) { 

                // Out-of-range versions are refused unless SSLv2 is allowed and the version is
                // exactly SSL_2_0; readTlsRecord never allows it.
                if (!allowSSLv2 || 
                        clientVersion.code != ProtocolVersion.SSL_2_0.code)
                    throw new SSLException(lookupStrings[17]
                                           + clientVersion); 
             }
    }


    private void readTlsRecord(InputStream in, OutputStream out)
            throws IOException {

        ProtocolVersion recordVersion =
            ProtocolVersion.fromBytes(buf[1], buf[2]);
        checkVersion(recordVersion, false);
        // The body length is the big-endian 16-bit value in bytes 3 and 4, so it lies in 0..65535;
        // e.g. 0x40 0x00 gives 16384.
        int contentLen = ((buf[3] & 0x0ff) << 8) + (buf[4] & 0x0ff);
        // Lengths above 33300 are refused before any allocation takes place.
        if (contentLen < 0 || contentLen > 33300) {
            throw new SSLProtocolException(lookupStrings[25] + contentLen
                           + lookupStrings[27] + buf.length);
        } else {
            // grow the buffer if needed
            if (contentLen > buf.length - 5) {
                // E.g. contentLen 20000 with the initial 16921-byte array yields a 20005-byte
                // array, with only the header copied across.
                byte[] newbuf = new byte[contentLen + 5];
                System.arraycopy(buf, 0, newbuf, 0, 5);
                buf = newbuf;
            }
            // bytesRead counts the header and body bytes already in buf, so only the remainder is
            // read, starting at that offset.
            if (bytesRead < contentLen + 5) {
                readFully(in, buf, bytesRead, contentLen + 5 - bytesRead);
                // A negative readFully result leaves bytesRead short; that case resets the state
                // and raises an SSLException caused by BufferUnderflowException.
                if (bytesRead - 5 != contentLen) {
                    SSLException ex = new SSLException(lookupStrings[3]);
                    if (bytesRead - 5 < contentLen) {
                        bytesRead = pos = count = 0;
                        throw (SSLException) ex.initCause(
                            new BufferUnderflowException());
                    }
                    throw ex;
                }
            }
            // With the whole record present, count marks its end and bytesRead returns to 0 for
            // the next record; pos stays at 5 as readRecord set it.
            if (bytesRead >= contentLen + 5) {
                count = contentLen + 5;
                bytesRead = 0;
            }
        }

        if (debug != null && Debug.isOn(lookupStrings[5])) {
            // Only warns in the trace when count falls outside 0..16916; nothing is thrown.
            if (count < 0 || count > 16916) {
                System.out.println(Thread.currentThread().getName()
                                   + lookupStrings[26]
                                   + lookupStrings[28] + count);
            }
            System.out.println(Thread.currentThread().getName()
                                   + lookupStrings[30]
                                   + recordVersion + " "
                                   + contentTypeName(getRecordType())
                                   + lookupStrings[29] + available());
        }
    }

    private void readSslv2Record(InputStream in, OutputStream out)
            throws IOException {
        //
        // Only an SSL V2 ClientHello is processed; it is converted to
        // a V3 ClientHello.
        //
        if ((buf[0] & 0x80) != 0 && buf[2] == 1) {
            ProtocolVersion recordVersion =
                    ProtocolVersion.fromBytes(buf[3], buf[4]);
            // Only an exact SSL_2_0 version is refused; a V2-format hello offering a higher
            // version goes on to conversion.
            if (recordVersion == ProtocolVersion.SSL_2_0) {
                //
                // A V2 hello itself is rejected; the alert bytes are
                // sent and any exception while sending is ignored.
                //
	        try {
                  writeBytes(out, emptyBytes, 0, emptyBytes.length);
	        } catch (Exception e) {
	        }
		throw new SSLException(lookupStrings[0]);
            }

            // The 15-bit V2 length counts the message type and version bytes already in buf[2..5),
            // hence minus 3; e.g. 0x80 0x2E gives 46 - 3 = 43.
            int fraglen = ((buf[0] & 0x7F) << 8) + (buf[1] & 0xFF) - 3;
            if (fraglen < 6) {
                throw new SSLProtocolException(
                        "Invalid V2 ClientHello length: " + fraglen);
            }

	    /*
             * allocate appropriate sized message.
             */
            if (fragment == null)
                fragment = new byte[fraglen];

            // After the header bytesRead is 5, so the body lands at fragment offset 0 and
            // bytesRead grows toward fraglen + 5.
            if (bytesRead < fraglen + 5) {
                int n = readFully(in, fragment, bytesRead - 5,
                                 fraglen + 5 - bytesRead);
                if (n < 0) {
                    // -2 resets read state and raises an SSLException caused by
                    // BufferUnderflowException; any other negative is an EOF.
                    if (n == -2) {
                        bytesRead = pos = count = 0;
                        throw (SSLException) new SSLException("")
                              .initCause(new BufferUnderflowException());
                    }
                    throw new EOFException(lookupStrings[3]);
                }
                bytesRead = 0;
            }

            // The consumer receives the V2 message type, version and body exactly as sent, before
            // buf is rewritten.
            deliver(buf, 2, 3);
            deliver(fragment, 0, fraglen);

            convertV2Hello(fragment);
            fragment = null;
            // flushedPos is set to count so the synthesized V3 hello is never delivered again by
            // deliverPending; reading starts at pos 5.
            flushedPos = count;

            if (debug != null && Debug.isOn(lookupStrings[5])) {
                System.out.println(Thread.currentThread().getName()
                                       + lookupStrings[2]
                                       + contentTypeName(getRecordType())
                                       + lookupStrings[6] +available());
            }
        } else {
            /* 
             * SSL v2 should only show up in V2 hellos.
             */
            if ((buf[0] & 0x80) != 0 && buf[2] == 4) {
                throw new SSLException(lookupStrings[1]);
            }

            /*
             * Otherwise report the packet as an SSLException.
             */
            for (int i = 0; i < emptyBytes.length; i++) {
                if (buf[i] != emptyBytes[i]) {
                    throw new SSLException(lookupStrings[4]);
                }
            }
            throw new SSLException(lookupStrings[1]);
        }
    }

    void writeBytes(OutputStream out, byte[] array, int rdOffset, int length)
            throws IOException {
        // Writes length bytes from index 0 of array and flushes at once.
        out.write(array, 0, length);
        out.flush();
    }

    /*
     * For SSLv2 hellos, the body must be a ClientHello.    Convert the
     * SSLv2 message to a V3 ClientHello.  The SSLv2 message body is in
     * "fragment" (excluding the record header).
     */
    private void convertV2Hello(byte[] fragment) throws SSLException {
        int        cip, sess, chal;    // lengths of fields in SSLv2 hello
        int        i, j;    // offsets within the SSLv2 data

        if (fragment.length < 6) {
            throw new SSLProtocolException("Invalid V2 ClientHello");
        }

        // The V3 record is built over buf: header in 0..4, handshake type at 5, 24-bit length in
        // 6..8, client version in 9..10, and the random from 11.
        buf[0] = 22;            // handshake record
        // buf[3] and buf[4] still hold the V2 version here; they must be copied before the new
        // record length overwrites bytes 3 and 4 at the end.
        buf[1] = buf[3];        // record version from the V2 header
        buf[2] = buf[4];

        buf[5] = 1;             // client hello
        buf[9] = buf[1];        // client version
        buf[10] = buf[2];

        count = 11;

        // V2 message body:
        //     char cipherspec-len[2];
        //     char sessionid-len[2];
        //     char challenge-len[2];
        //     char cipherspecs[];
        //     char session-ID[];
        //     char challenge[]
        //
        cip = ((fragment[0] & 0xFF) << 8) + (fragment[1] & 0xFF);
        sess = ((fragment[2] & 0xFF) << 8) + (fragment[3] & 0xFF);
        chal = ((fragment[4] & 0xFF) << 8) + (fragment[5] & 0xFF);
        // The cipher specs must be whole 3-byte entries, all three fields must fit in fragment,
        // and the output must fit in buf: 11 + 32 + 1 + sess + 2 + 2*(cip/3) + 2 = 48 + sess +
        // 2*(cip/3).
        if (cip % 3 != 0 || 6 + cip + sess + chal > fragment.length
                || 48 + sess + 2 * (cip / 3) > buf.length) {
            throw new SSLProtocolException("Invalid V2 ClientHello");
        }
        // Fields follow the 6 length bytes in order: cipher specs at 6, session ID at 6+cip,
        // challenge at 6+cip+sess.
        i = 6 + cip + sess;    // i of challenge

        // If the challenge length is less than 32 bytes,
        // zero pad the beginning of the client random.
        // Otherwise, just copy the last 32 bytes.    
        if (chal < 32) {
            // E.g. chal 16 writes 16 zero bytes and then the 16 challenge bytes, filling
            // buf[11..43).
            for (j = 0; j < 32-chal; ++j)
                buf[count++] = 0x00;
            System.arraycopy(fragment, i, buf, count, chal);
            count += chal;
        } else {
            System.arraycopy(fragment, i + (chal-32), buf, count, 32);
            count += 32;
        }
        // Done loading 32 bytes of Random data

        // Room for session ID
        i -= sess;        // i of sessionid
        // The session ID length fits one byte in the V3 hello.
        buf[count++] = (byte)sess;
        System.arraycopy(fragment, i, buf, count, sess);
        count += sess;

        // Keep only cipher specs whose first byte is zero.
        i -= cip;    // i of cipherspecs
        // Suites are written two bytes past count, leaving room for their 2-byte length, which is
        // known only after filtering.
        j = count+2; // j is the incremented value of count

        // E.g. specs 00 00 04, 07 00 C0 and 00 00 0A keep 00 04 and 00 0A; the second spec is
        // dropped.
        for (int k = 0; k < cip; k += 3) {
            if (fragment[i+k] != 0)
                continue;
            buf[j++] = fragment[i+k+1];    // drop [0]
            buf[j++] = fragment[i+k+2];
        }

        // chal is reused here as the byte length of the kept suites, 4 in that example.
        chal = j-(count+2);

        buf[count++] = (byte)(chal>>>8);
        buf[count++] = (byte)chal;
        count += chal;    // Done with cipherspec
        buf[count++] = 1;       // one compression method: null
        buf[count++] = 0x00;

        //
        // Record and handshake message lengths.
        //
        buf[3] = (byte)((count - 5) >>> 8);
        buf[4] = (byte)(count - 5);
        buf[6] = 0;
        buf[7] = (byte)(((count - 5) - 4) >>> 8);
        buf[8] = (byte)((count - 5) - 4);
        // Reading resumes at the handshake message, just past the record header.
        pos = 5;
    }

    /*
     * Debug routine.
     */
    static String contentTypeName(int contentType) {
        // Maps the four TLS content type values to lookupStrings entries; any other value gets
        // entry 21 followed by the number.
        switch (contentType) {
        case 20:
            return lookupStrings[18];
        case 21:
            return lookupStrings[20];
        case 22:
            return lookupStrings[22];
        case 23:
            return lookupStrings[19];
        default:
            return lookupStrings[21]
                + contentType;
        }
    }

    /**
     * True only if the body minus the MAC is longer than thisMuch and thisMuch is below 16384;
     * e.g. count 1000 and a 20-byte MAC fit any thisMuch under 975.
     */
    boolean canFit(int thisMuch, CipherBox box) {
        // do we have room?
        if ((count - 5 - box.macSize()) > thisMuch) {
            // The record can't have more than 2^14 bytes.
            if (thisMuch >= 16384) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Set in the static initializer; readSslv2Record both sends it and compares the header against
     * it.
     */
    static private final byte[] emptyBytes;

    /**
     * Thirty-one message texts filled by the static initializer and used for exception and trace
     * output.
     */
    private static final String lookupStrings[];


    /**
     * Arrays of any length other than one come back unchanged, and a single char is XORed with
     * 0x24; the loop body runs only once, since length zero already returns.
     */
    private static char[] xorToChars(String s) {
        char a[] = s.toCharArray();
        int length;
        do {
            length = a.length;
            if (length != 1) {
                return a;
            }
        } while (length == 0);
        a[0] ^= 0x24;

        return a;
    }

    /**
     * XORs each char in place with one of five values chosen by its position mod 5, then returns
     * the interned String.
     */
    private static String xorToString(char a[]) {
        int k = 0;
        while (k < a.length) {
            int l;
            switch (k % 5) {
            case 0: l = 41; break;
            case 1: l = 2; break;
            case 2: l = 19; break;
            case 3: l = 124; break;
            default: l = 36; break;
            }
            a[k] ^= l;
            k++;
        }
        return (new String(a)).intern();
    }

    static {
        // Fills strings[0] through strings[30] in order: state -1, the default branch, writes
        // index 0; each state s then writes index s+1, and state 29 writes index 30, publishes the
        // array and sets debug and emptyBytes.
        String strings[] = new String[31];
        String target[] = strings;
        int index = 0;
        String encoded = "";
        int state = -1;
        while (true) {
            // Every entry passes through xorToChars and then xorToString before it is stored.
            String decoded = xorToString(xorToChars(encoded));
            switch (state) {
            case 0:
                target[index] = decoded;
                target = strings;
                index = 2;
                encoded = "";
                state = 1;
                continue;
            case 1:
                target[index] = decoded;
                target = strings;
                index = 3;
                encoded = "";
                state = 2;
                continue;
            case 2:
                target[index] = decoded;
                target = strings;
                index = 4;
                encoded = "";
                state = 3;
                continue;
            case 3:
                target[index] = decoded;
                target = strings;
                index = 5;
                encoded = "";
                state = 4;
                continue;
            case 4:
                target[index] = decoded;
                target = strings;
                index = 6;
                encoded = "";
                state = 5;
                continue;
            case 5:
                target[index] = decoded;
                target = strings;
                index = 7;
                encoded = "";
                state = 6;
                continue;
            case 6:
                target[index] = decoded;
                target = strings;
                index = 8;
                encoded = "";
                state = 7;
                continue;
            case 7:
                target[index] = decoded;
                target = strings;
                index = 9;
                encoded = "";
                state = 8;
                continue;
            case 8:
                target[index] = decoded;
                target = strings;
                index = 10;
                encoded = "";
                state = 9;
                continue;
            case 9:
                target[index] = decoded;
                target = strings;
                index = 11;
                encoded = "";
                state = 10;
                continue;
            case 10:
                target[index] = decoded;
                target = strings;
                index = 12;
                encoded = "";
                state = 11;
                continue;
            case 11:
                target[index] = decoded;
                target = strings;
                index = 13;
                encoded = "";
                state = 12;
                continue;
            case 12:
                target[index] = decoded;
                target = strings;
                index = 14;
                encoded = "";
                state = 13;
                continue;
            case 13:
                target[index] = decoded;
                target = strings;
                index = 15;
                encoded = "";
                state = 14;
                continue;
            case 14:
                target[index] = decoded;
                target = strings;
                index = 16;
                encoded = "";
                state = 15;
                continue;
            case 15:
                target[index] = decoded;
                target = strings;
                index = 17;
                encoded = "";
                state = 16;
                continue;
            case 16:
                target[index] = decoded;
                target = strings;
                index = 18;
                encoded = "";
                state = 17;
                continue;
            case 17:
                target[index] = decoded;
                target = strings;
                index = 19;
                encoded = "";
                state = 18;
                continue;
            case 18:
                target[index] = decoded;
                target = strings;
                index = 20;
                encoded = "";
                state = 19;
                continue;
            case 19:
                target[index] = decoded;
                target = strings;
                index = 21;
                encoded = "";
                state = 20;
                continue;
            case 20:
                target[index] = decoded;
                target = strings;
                index = 22;
                encoded = "";
                state = 21;
                continue;
            case 21:
                target[index] = decoded;
                target = strings;
                index = 23;
                encoded = "";
                state = 22;
                continue;
            case 22:
                target[index] = decoded;
                target = strings;
                index = 24;
                encoded = "";
                state = 23;
                continue;
            case 23:
                target[index] = decoded;
                target = strings;
                index = 25;
                encoded = "";
                state = 24;
                continue;
            case 24:
                target[index] = decoded;
                target = strings;
                index = 26;
                encoded = "";
                state = 25;
                continue;
            case 25:
                target[index] = decoded;
                target = strings;
                index = 27;
                encoded = "";
                state = 26;
                continue;
            case 26:
                target[index] = decoded;
                target = strings;
                index = 28;
                encoded = "";
                state = 27;
                continue;
            case 27:
                target[index] = decoded;
                target = strings;
                index = 29;
                encoded = "";
                state = 28;
                continue;
            case 28:
                target[index] = decoded;
                target = strings;
                index = 30;
                encoded = "";
                state = 29;
                continue;
            case 29:
                target[index] = decoded;
                lookupStrings = strings;
                // The Debug instance name goes through the same two transforms as the table
                // entries.
                debug = Debug.getInstance(xorToString(xorToChars("")));
                emptyBytes = new byte[] { };
                break;
            default:
                target[index] = decoded;
                target = strings;
                index = 1;
                encoded = "";
                state = 0;
                continue;
            }
            // Reached only after state 29; every other state continues the loop.
            break;
        }
    }
}
