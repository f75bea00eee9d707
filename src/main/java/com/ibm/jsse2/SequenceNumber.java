/*
 * Holds a 64-bit counter that increment advances by one and toByteArray writes out big-endian into
 * eight bytes, most significant byte first.
 */
package com.ibm.jsse2;

/**
 * A 64-bit record sequence number.
 */
final class SequenceNumber {

    private long value;

    byte[] toByteArray() {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (value >>> (56 - 8 * i));
        }
        return b;
    }

    void increment() {
        value++;
    }
}
