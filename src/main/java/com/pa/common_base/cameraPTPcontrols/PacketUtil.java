/*
 * Static readers for the variable-length parts of PTP datasets. Each one consumes its bytes from
 * the buffer's current position, so the caller can read the next field right after it. Multi-byte
 * fields follow the buffer's byte order.
 */
package com.pa.common_base.cameraPTPcontrols;

import java.nio.ByteBuffer;

/**
 * Reads the PTP dataset parts: enumerations (u16 count), arrays (u32 count) and strings.
 */
public class PacketUtil {

    public static int[] readU8Enumeration(ByteBuffer b) {
        // The u16 count is masked to 0..65535 so a set high bit cannot make the array size
        // negative.
        int[] a = new int[b.getShort() & 0xFFFF];
        for (int i = 0; i < a.length; i++) {
            a[i] = b.get() & 0xFF;
        }
        return a;
    }

    public static int[] readU16Enumeration(ByteBuffer b) {
        int[] a = new int[b.getShort() & 0xFFFF];
        for (int i = 0; i < a.length; i++) {
            a[i] = b.getShort() & 0xFFFF;
        }
        return a;
    }

    public static int[] readS16Enumeration(ByteBuffer b) {
        int[] a = new int[b.getShort() & 0xFFFF];
        for (int i = 0; i < a.length; i++) {
            // Sign-extended, unlike readU16Enumeration; for example, 0xFFFF reads as -1.
            a[i] = b.getShort();
        }
        return a;
    }

    public static int[] readU32Enumeration(ByteBuffer b) {
        int[] a = new int[b.getShort() & 0xFFFF];
        for (int i = 0; i < a.length; i++) {
            a[i] = b.getInt();
        }
        return a;
    }

    public static int[] readU16Array(ByteBuffer b) {
        int[] a = new int[b.getInt()];
        for (int i = 0; i < a.length; i++) {
            a[i] = b.getShort() & 0xFFFF;
        }
        return a;
    }

    public static int[] readU32Array(ByteBuffer b) {
        // A reply shorter than 4 bytes, such as a refused handle or storage request, gives an
        // empty array instead of a BufferUnderflowException.
        int[] a = new int[b.remaining() < 4 ? 0 : b.getInt()];
        for (int i = 0; i < a.length; i++) {
            a[i] = b.getInt();
        }
        return a;
    }

    public static String readString(ByteBuffer b) {
        // A u8 count of UTF-16 units, then the units. Zero units such as the terminator are left
        // out, and a count of 0 gives an empty string.
        int n = b.get() & 0xFF;
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            char c = b.getChar();
            if (c != 0) {
                s.append(c);
            }
        }
        return s.toString();
    }
}
