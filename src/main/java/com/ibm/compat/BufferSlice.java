/*
 * Adapts ByteBuffer input to crypto engines that take byte arrays, and builds ByteBuffers from
 * arrays. fromBuffer describes a buffer's remaining bytes as an array, offset and length, using
 * the backing array when it can be read and a copy otherwise. The update methods pass that slice
 * to a digest, signature, cipher or MAC. readInto copies bytes from a buffer into a caller's
 * array, while allocateCopy and wrapRange go from arrays to buffers.
 */
package com.ibm.compat;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.ShortBufferException;

public class BufferSlice {
	
	public byte[] bytes;
	public int offset;
	public int length;
	private static final String[] strings = {
		decode("".toCharArray()),
		decode("".toCharArray()),
		decode("".toCharArray()),
		decode("".toCharArray()), };
	private static boolean debug = false;
	public static final int INVALID = -1;

	private BufferSlice() { }

	/**
	 * The input position is left where it was, so a caller that treats the bytes as consumed must
	 * advance it.
	 */
	public void updateDigest(MessageDigest digest, ByteBuffer input) {
		BufferSlice bs = fromBuffer(input);
		digest.update(bs.bytes, bs.offset, bs.length);
	}

	public void updateSignature(Signature signature, ByteBuffer input)
		throws SignatureException {
		BufferSlice bs = fromBuffer(input);
		signature.update(bs.bytes, bs.offset, bs.length);
	}


	public void cipherUpdate(Cipher cipher, ByteBuffer input, ByteBuffer output)
		throws IllegalStateException, ShortBufferException {
		BufferSlice bs = fromBuffer(input);
		byte[] outBuf = cipher.update(bs.bytes, bs.offset, bs.length);
		// Cipher.update can return null when it produces no output yet, so the null check skips
		// the copy in that case; a too-small output buffer makes put throw.
		for(int i=0; outBuf != null && i<outBuf.length;i++){
			output.put(outBuf[i]);
		}
	}

	public int cipherUpdateCount(Cipher cipher, ByteBuffer input, ByteBuffer output)
		throws IllegalStateException, ShortBufferException {
			int start = output.position();
			BufferSlice bs = fromBuffer(input);
			byte[] outBuf = cipher.update(bs.bytes, bs.offset, bs.length);
			for(int i=0; outBuf != null && i<outBuf.length;i++){
				output.put(outBuf[i]);
			}
			// Returns the bytes written to output, for example position 10 before and 26 after
			// gives 16.
			return output.position()-start;
	}

	public void macUpdate(Mac mac, ByteBuffer input)
		throws IllegalStateException {
		BufferSlice bs = fromBuffer(input);
		mac.update(bs.bytes, bs.offset, bs.length);
	}

	public static BufferSlice fromBuffer(ByteBuffer input) {
		BufferSlice result = new BufferSlice();

		if (input.hasArray()) {
			try {
				result.bytes = input.array();
				// The slice starts at the buffer's offset in its array plus its position, for
				// example array offset 4 and position 3 start at index 7.
				result.offset = input.arrayOffset() + input.position();
				result.length = input.remaining();
				if (debug) {
					System.out.println(strings[2] + result.length);
					System.out.println(strings[0] + input.arrayOffset());
				}
			} catch (Exception e) { 
				/* FALLTHROUGH */ 
			}
		}

		// Reached when there is no readable backing array or reading it failed; the copy restores
		// the position so both paths leave the input unchanged.
		if (result.bytes == null) {
			// Copy the data
			result.offset = 0;
			result.length = input.remaining();
			if (debug) System.out.println(strings[1] + result.length);
			result.bytes = new byte[result.length];
			if (result.length > 0) {
				int pos = input.position();
				input.get(result.bytes, 0, result.length);
				input.position(pos);
			}
		}

		return result;
	}

	public static BufferSlice readInto(ByteBuffer in, byte[] data, int offset, 
		int maxLength) {
		BufferSlice s = new BufferSlice();
		s.bytes = data;
		s.offset = offset;
		int avail = in.remaining();
		// Reads at most what remains, for example maxLength 10 with 4 remaining reads 4, and
		// unlike fromBuffer it advances the input position.
		s.length = (maxLength > avail ? avail : maxLength);
		if (debug) System.out.println(strings[3] + s.length);
		if (s.length > 0) {
			in.get(s.bytes, offset, s.length);
		}
		return s;
	}

	public static BufferSlice readIntoArray(ByteBuffer in, byte[] data) { 
		return readInto(in, data, 0, data.length);
	}

	public static ByteBuffer allocateBuffer(byte[] data, boolean direct) { 
		return allocateCopy(data, 0, data.length, direct);
	}

	public static ByteBuffer allocateCopy(byte[] data, int offset, int length,
		boolean direct) {
		ByteBuffer result = null;

		// Throw IAE on invalid offset or length.
		if (offset < 0 || ((length + offset) > data.length)) 
			throw new IllegalArgumentException();

		if (direct) {
			result = ByteBuffer.allocateDirect(length);
		} else {
			result = ByteBuffer.allocate(length);
		}
		
		result.put(data, offset, length);
		// Flipping sets the limit to the bytes written and the position to zero so the new buffer
		// reads from its start.
		result.flip();
		
		return result;
	}

	public static ByteBuffer wrapBytes(byte[] data) {
		return wrapRange(data, 0, data.length);
	}

	public static ByteBuffer wrapRange(byte[] data, int offset, int length) {
		// The buffer shares data, so writes through either the array or the buffer show in the
		// other.
		return ByteBuffer.wrap(data, offset, length);
	}

	// Decodes a masked string literal
	private static String decode(char[] chars) {
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
				case 0:
					key = 33;
					break;
				case 1:
					key = 12;
					break;
				case 2:
					key = 119;
					break;
				case 3:
					key = 22;
					break;
				default:
					key = 111;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}
	
}
