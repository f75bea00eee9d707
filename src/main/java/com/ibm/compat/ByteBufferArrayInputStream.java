package com.ibm.compat;

import com.ibm.jsse2.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;

public class ByteBufferArrayInputStream extends InputStream {
	
	protected ByteBuffer[] buffers;
	private int currentIndex=0;
	private int markIndex=0;
	private static final int EOF = -2;
	private static final String[] strings = { decode(unmask("")), decode(unmask("")) };
	private static final Debug debug = Debug.getInstance(strings[0], decode(unmask("")));

	public ByteBufferArrayInputStream(ByteBuffer[] buffers) {
		this.buffers = buffers;
	}
	
	public long skip(long n) {
		// Moves forward by at most n bytes across the buffers and
		// returns the number of bytes skipped.

		long index=0;

		for(int i=currentIndex;i<buffers.length;i++)
		{
			if(n<=buffers[i].remaining())
			{
				index=index+n;
				buffers[i].position(buffers[i].position()+(int)n);
				currentIndex=i;
				break;
			}
			else
			{
				n=n-buffers[i].remaining();
				index=index+buffers[i].remaining();
				buffers[i].position(buffers[i].limit());
			}
		}
		return index;
	}
	

	public int available() {
		
		int availability = 0;
		
		for(int i=currentIndex;i<buffers.length;i++) {
			availability=availability+buffers[i].remaining();
		}
		
		return availability;
	}

	public int read() {

		int j = 0;
		for(int i=currentIndex;i<buffers.length;i++)
		{
			try
			{ 
				j = buffers[i].get() & 0xFF;
				currentIndex=i;
				break;
			} catch (BufferUnderflowException e) { 
				if(i==buffers.length-1)
				{
					j = EOF;
					currentIndex=i;
				}
			}
		}
		return j;
	}

	public int read(byte[] b, int off, int len) {

		int j=0;

		//Only the last buffer is left to read from.
		if(currentIndex==buffers.length-1)
		{
			int remaining = buffers[currentIndex].remaining();
			
			if (remaining > 0) {
			if (len > remaining) len = remaining;
			buffers[currentIndex].get(b, off, len);
			return len;
			} else {
			if (debug != null && Debug.isOn(strings[0])) {
				debug.println(strings[1]);
			}
			return EOF;
			} 
		}
		
		for(int i=currentIndex;i<buffers.length;i++) {
		
			int remaining = buffers[i].remaining();
			if (len <= remaining) {
				buffers[i].get(b, j+off, len);
				currentIndex=i;
				j=j+len;
				return j;
			}
			if(remaining==0) {
				// an empty buffer: at the last one, return the bytes read so far, or EOF if none
				if(i==buffers.length-1) {
					currentIndex=i;
					return j == 0 ? EOF : j;
				}
			} else
			{
				buffers[i].get(b, j+off, remaining);
				j=j+remaining;
				len=len-remaining;
			}
		}
		return j;
	}

	public void reset() {
		for(int i=0; i < buffers.length ; i++){
			try { 
				buffers[i].reset(); 
			} catch (InvalidMarkException e) { 
	
				if(i==buffers.length-1) {
					// No mark yet: place it at the start, keeping the current position
					int pos = buffers[currentIndex].position();
					buffers[currentIndex].position(0);
					buffers[currentIndex].mark();
					buffers[currentIndex].position(pos);
				}
			}
		}
		currentIndex=markIndex;
	}
	
	public void close() throws IOException {
	    // Do nothing
	}

	public boolean markSupported() { 
		return true; 
	}

	public void mark(int limit) {
		// Marks the current position in this buffer and the start of each later one.
		markIndex = currentIndex;
		for (int i = currentIndex; i < buffers.length; i++) {
			buffers[i].mark();
		}
	}

	public int read(byte b[]) throws IOException {
		return this.read(b,0,b.length);
	}

	public int hashCode() {
		return buffers.hashCode();
	}

	public boolean equals(Object o){
		return o instanceof ByteBufferArrayInputStream && buffers.equals(((ByteBufferArrayInputStream) o).buffers);
	}

	public String toString() { 
		return buffers.toString(); 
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
		chars[0] ^= 0x70;
		return chars;
	}

	// Decodes a masked string literal
	private static String decode(char[] chars) {
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
				case 0:
					key = 5;
					break;
				case 1:
					key = 127;
					break;
				case 2:
					key = 17;
					break;
				case 3:
					key = 24;
					break;
				default:
					key = 112;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		return new String(chars).intern();
	}

}
