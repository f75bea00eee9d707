/*
 * Tests the stream adapters over one or several ByteBuffers, and the BufferSlice helpers that copy
 * buffer contents and feed them to digests, MACs, signatures and ciphers. Every test works on the
 * same 40-byte pattern, so expected bytes can be read straight from DATA.
 */
package com.ibm.compat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.security.KeyPairGenerator;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class BufferTest {

    static final byte[] DATA = new byte[40];
    static {
        for (int i = 0; i < DATA.length; i++) {
            // DATA[i] is 0xF0 + i cast to a byte, so values pass 0xFF and wrap. For example,
            // DATA[16] is 0x00.
            DATA[i] = (byte) (0xF0 + i);
        }
    }

    @Test
    void oneBufferAsStream() throws Exception {
        ByteBufferInputStream in = new ByteBufferInputStream(ByteBuffer.wrap(DATA));
        // read returns the unsigned value 0xF0, not the negative byte, and moves the position to
        // 1.
        assertEquals(0xF0, in.read());
        in.mark(1024); // a read limit, not a position
        byte[] b = new byte[4];
        assertEquals(4, in.read(b)); // more remains than the array holds
        in.reset();
        assertEquals(3, in.skip(3)); // bytes skipped, not the new position
        // reset went back to position 1 and the skip of 3 reached position 4, so the next read
        // yields DATA[4] = 0xF4.
        assertEquals(0xF4, in.read());
        // The position is now 5, so 35 of the 40 bytes remain. The read returns 35 even though 50
        // were asked for.
        assertEquals(35, in.read(new byte[50], 0, 50));
        assertEquals(-2, in.read(b, 0, 4)); // underflow, as InputRecord expects
        assertEquals(-2, in.read(b));
    }

    @Test
    void severalBuffersAsStream() throws Exception {
        ByteBufferArrayInputStream in = new ByteBufferArrayInputStream(new ByteBuffer[] {
                ByteBuffer.wrap(DATA, 0, 10), ByteBuffer.wrap(DATA, 10, 30) });
        byte[] b = new byte[50];
        assertEquals(0xF0, in.read());
        assertEquals(2, in.skip(2));
        in.mark(1024);
        // The read and skip(2) left the position at 3. Skipping 12 reaches 15, which crosses the
        // end of the 10-byte first buffer, so mark and reset must work across buffers.
        assertEquals(12, in.skip(12)); // into the second buffer
        in.reset();
        // reset returns to position 3, so the read gets DATA[3..40), 37 bytes from both buffers.
        assertEquals(37, in.read(b));
        assertArrayEquals(java.util.Arrays.copyOfRange(DATA, 3, 40), java.util.Arrays.copyOf(b, 37));
        assertEquals(-2, in.read(b));
        // The single-byte read also reports -2 at the end rather than -1.
        assertEquals(-2, in.read());
    }

    @Test
    void feedsCrypto() throws Exception {
        // A direct buffer has no accessible backing array, so the helpers must take a path that
        // does not use array().
        ByteBuffer direct = ByteBuffer.allocateDirect(40).put(DATA).flip();
        // slice() of a wrap at offset 8 gives a heap buffer with arrayOffset 8, so array access
        // must add that offset.
        ByteBuffer slice = ByteBuffer.wrap(new byte[48], 8, 40).slice().put(DATA).flip();
        for (ByteBuffer in : new ByteBuffer[] { direct, slice }) {
            BufferSlice bs = BufferSlice.fromBuffer(in);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Each of the four checks below expects all 40 bytes of in, so the helpers are
            // expected not to leave in's position consumed.
            bs.updateDigest(md, in);
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), md.digest());
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
            bs.macUpdate(mac, in);
            byte[] m = mac.doFinal();
            assertArrayEquals(m, mac.doFinal(DATA));
            KeyPair kp = KeyPairGenerator.getInstance("EC").generateKeyPair();
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initSign(kp.getPrivate());
            bs.updateSignature(s, in);
            byte[] sig = s.sign();
            s.initVerify(kp.getPublic());
            s.update(DATA);
            assertEquals(true, s.verify(sig));
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
            ByteBuffer out = ByteBuffer.allocate(64);
            // AES/ECB/NoPadding turns 32 bytes, two 16-byte blocks, into exactly 32 output bytes.
            assertEquals(32, bs.cipherUpdateCount(c, ByteBuffer.wrap(DATA, 0, 32), out));
            assertEquals(0, bs.cipherUpdateCount(c, ByteBuffer.allocate(0), out)); // the cipher returns null
            bs.cipherUpdate(c, ByteBuffer.allocate(0), out);
            // The key is all zero in both calls, so doFinal on the same 32 bytes must match what
            // cipherUpdate wrote into out.
            assertArrayEquals(c.doFinal(DATA, 0, 32), java.util.Arrays.copyOf(out.array(), 32));
        }
    }

    @Test
    void copies() {
        byte[] b = new byte[8];
        // wrapRange starts the buffer at DATA[2]. Reading 8 bytes therefore ends at DATA[9], which
        // lands in b[7].
        ByteBuffer in = BufferSlice.wrapRange(DATA, 2, 20);
        assertEquals(8, BufferSlice.readIntoArray(in, b).length);
        assertEquals(DATA[9], b[7]);
        // The buffer continues from DATA[10], so DATA[10..12] fill b[1..3] and b[3] equals
        // DATA[12].
        assertEquals(3, BufferSlice.readInto(in, b, 1, 3).length);
        assertEquals(DATA[12], b[3]);
        // The copy holds the 3 bytes starting at offset 5, and its position is 0, so get() returns
        // DATA[5].
        ByteBuffer copy = BufferSlice.allocateCopy(DATA, 5, 3, true);
        assertEquals(3, copy.remaining());
        assertEquals(DATA[5], copy.get());
    }
}
