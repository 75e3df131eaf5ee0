package com.pa.fakecamera;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Part of the stand-in camera (stubs/, not app code): writes PTP data sets, little endian, with
 * PTP strings (count byte, UTF-16LE, terminating zero) and arrays (u32 count, then the items).
 */
class PtpData {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    PtpData u8(int v) {
        out.write(v);
        return this;
    }

    PtpData u16(int v) {
        out.write(v);
        out.write(v >> 8);
        return this;
    }

    PtpData u32(int v) {
        return u16(v).u16(v >> 16);
    }

    PtpData u64(long v) {
        return u32((int) v).u32((int) (v >> 32));
    }

    /** A value of a PTP data type: 1/2 INT8/UINT8, 3/4 INT16/UINT16, 5/6 INT32/UINT32. */
    PtpData value(int dataType, int v) {
        if (dataType <= 2) {
            return u8(v);
        }
        return dataType <= 4 ? u16(v) : u32(v);
    }

    PtpData str(String s) {
        if (s == null || s.isEmpty()) {
            return u8(0);
        }
        // PTP caps a string at 255 characters with its terminator, but there is no check here: a
        // longer s keeps only the low byte of its count.
        u8(s.length() + 1);
        for (int i = 0; i < s.length(); i++) {
            u16(s.charAt(i));
        }
        return u16(0);
    }

    /** A UTF-16LE string ending in a zero character, without count (PTP/IP names). */
    PtpData str16(String s) {
        for (int i = 0; i < s.length(); i++) {
            u16(s.charAt(i));
        }
        return u16(0);
    }

    PtpData u16s(int[] values) {
        u32(values.length);
        for (int v : values) {
            u16(v);
        }
        return this;
    }

    PtpData u32s(int[] values) {
        u32(values.length);
        for (int v : values) {
            u32(v);
        }
        return this;
    }

    PtpData bytes(byte[] b) {
        out.write(b, 0, b.length);
        return this;
    }

    PtpData ascii(String s) {
        return bytes(s.getBytes(StandardCharsets.US_ASCII));
    }

    int size() {
        return out.size();
    }

    byte[] toBytes() {
        return out.toByteArray();
    }

    static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Reads a value of the given PTP data type, signed types sign-extended. */
    static int readValue(ByteBuffer b, int dataType) {
        switch (dataType) {
            case 1: return b.get();
            case 2: return b.get() & 0xFF;
            case 3: return b.getShort();
            case 4: return b.getShort() & 0xFFFF;
            default: return b.getInt();
        }
    }
}
