package com.ibm.compat;

import com.ibm.jsse2.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;

public class ByteBufferInputStream extends InputStream {
	
	protected ByteBuffer buffer;
	private static final int EOF = -2;
	private static final String[] strings = { decode(unmask("")), decode(unmask("")) };
	private static final Debug debug = Debug.getInstance(strings[1], decode(unmask("")));

	public ByteBufferInputStream(ByteBuffer buffer) {
		this.buffer = buffer;
	}
	
	// Moves the position forward by at most n bytes and returns the number of bytes skipped.
	public long skip(long n) {
		
		long index=0;
		
		if(n>=buffer.remaining())
		{
			index=buffer.remaining();
			buffer.position(buffer.limit());
		}
		else
		{
			index=n;
			buffer.position(buffer.position()+(int)n);
		}
		
		return index;
	}
	

	public int available() {
		return buffer.remaining();
	}

	public int read() {
		try { 
			return buffer.get() & 0xFF;
		} catch (BufferUnderflowException e) { 
			return EOF;
		}
	}

	public int read(byte[] b, int off, int len) {
		int remaining = buffer.remaining();
		if (remaining > 0) {
			if (len > remaining) len = remaining;
			buffer.get(b, off, len);
			return len;
		} else {
			if (debug != null && Debug.isOn(strings[1])) {
				debug.println(strings[0]);
			}
			return EOF;
		}
	}

	public void reset() {
		try { 
			buffer.reset(); 
		} catch (InvalidMarkException e) { 
			// No mark yet: place it at the start, keeping the current position
			int pos = buffer.position();
			buffer.position(0);
			buffer.mark();
			buffer.position(pos);
		}
	}
	
	public void close() throws IOException {
	    // Do nothing
	}

	public boolean markSupported() { 
		return true; 
	}

	public void mark(int limit) {
		// Marks the current position; the read limit is not needed, the buffer keeps all its data.
		buffer.mark();
	}

	public int read(byte b[]) throws IOException {
		if (!buffer.hasRemaining()) {
			return EOF;
		}
		return BufferSlice.readIntoArray(buffer, b).length;
	}

	public int hashCode() {
		return buffer.hashCode();
	}

	public boolean equals(Object o){
		return o instanceof ByteBufferInputStream && buffer.equals(((ByteBufferInputStream) o).buffer);
	}

	public String toString() { 
		return buffer.toString(); 
	}

	// Strings of fewer than two characters carry an extra mask on the first character
	private static char[] unmask(String s) {
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x37;
		return chars;
	}

	// Decodes a masked string literal
	private static String decode(char[] chars) {
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
				case 0:
					key = 20;
					break;
				case 1:
					key = 26;
					break;
				case 2:
					key = 82;
					break;
				case 3:
					key = 41;
					break;
				default:
					key = 55;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}

}
