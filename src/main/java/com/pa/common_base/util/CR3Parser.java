/*
 * Walks the size-prefixed boxes of an ISO base media layout in a CR3 byte array to fill a
 * GalleryBitmap with two JPEG decodes. parseData recurses into container boxes and into uuid boxes
 * carrying PRVW_UUID. Along the way it counts box types in chunks, creates a map in cr3Map for
 * each trak box, and records stsz and co64 values under the latest trak. A PRVW box is decoded at
 * once as the gallery bitmap. After the walk, setFullBitmap slices the first trak's image out of
 * the file and decodes it as the HD bitmap, so parsing must come first.
 */
package com.pa.common_base.util;

import android.graphics.BitmapFactory;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;

public class CR3Parser {

    GalleryBitmap bitmap;
    final int NAMELEN = 4;
    final int SIZELEN = 4;
    final int UUID_LEN = 16;

    /**
     * The 16-byte identifier a uuid box must carry for its contents to be walked as child boxes.
     */
    byte[] PRVW_UUID = new byte[] {(byte)0xea, (byte)0xf4, (byte)0x2b, (byte)0x5e,
            (byte)0x1c, (byte)0x98, (byte)0x4b, (byte)0x88, (byte)0xb9, (byte)0xfb, (byte)0xb7, (byte)0xdc,
            (byte)0x40, (byte)0x6e, (byte)0x4d, (byte)0x16};

    HashMap<String, Object> cr3Map = new HashMap<String, Object>();
    HashMap<String, Integer> chunks = new HashMap<String, Integer>();

    public CR3Parser(byte[] b, GalleryBitmap bitmap) {
        this.bitmap = bitmap;
        parseData(b, 0, 0);
        setFullBitmap(b);
    }

    /**
     * Reads 8 bytes at start as a big-endian signed long; the buffer is rewound after put so the
     * read starts at its first byte.
     */
    private long getLong(byte[] b, int start) {
        ByteBuffer buf = ByteBuffer.allocate(8);
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.put(b, start, 8);
        ((Buffer) buf).position(0);
        return buf.getLong();
    }
    
    private int getInt(byte[] b, int start) {
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.put(b, start, 4);
        ((Buffer) buf).position(0);
        return buf.getInt();
    }

    private short getShort(byte[] b, int start) {
        ByteBuffer buf = ByteBuffer.allocate(2);
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.put(b, start, 2);
        ((Buffer) buf).position(0);
        return buf.getShort();
    }
    
    private void parseData(byte[] b, int streampos, int depth) {
        long size;
        String type;
        // Positions are relative to this slice; each pass reads one box header at pos and jumps by
        // the box size, stopping on a truncated header or an impossible size.
        for (int pos = 0; pos < b.length; pos += size) {
            if (b.length - pos < SIZELEN + NAMELEN) {
                break;
            }
            // A size of 0, or one of 2^31 or more that reads as negative, fails the check below
            // and ends the walk of this slice.
            size = getInt(b, pos);
            int namePos = pos + SIZELEN;
            int nameEnd = namePos + NAMELEN;
            type = getString(Arrays.copyOfRange(b, namePos, nameEnd), "UTF-8");
            int headerLen;
            // a size of 1 means a 64-bit size follows the type, making the header 16 bytes long
            if (size == 1) {
                if (b.length - nameEnd < 8) {
                    break;
                }
                size = getLong(b, nameEnd);
                headerLen = 16;
            } else {
                headerLen = 8;
            }
            // a box must hold its own header and fit inside the enclosing data
            if (size < headerLen || size > b.length - pos) {
                break;
            }
            if (type != null) {
                
                // Counts are shared across all recursion levels, so the third trak box met
                // anywhere gets the map trak3.
                if (chunks.containsKey(type)) {
                    chunks.put(type, chunks.get(type) + 1);
                } else {
                    chunks.put(type, 1);
                }

                if (type.equals("trak")) {
                    String name = "trak" + chunks.get(type);
                    if (!cr3Map.containsKey(name)) {
                        cr3Map.put(name, new HashMap<String, Object>());
                    }
                }

                if (type.equals("uuid")) {
                    // Example with an 8-byte header and size 100: the UUID spans pos+8 to pos+24,
                    // 8 more bytes are skipped, and the 68 bytes from pos+32 to pos+100 are walked
                    // as children.
                    int uuidPos = pos + headerLen;
                    int len = uuidPos + UUID_LEN;
                    if (size >= headerLen + UUID_LEN + 8
                            && Arrays.toString(Arrays.copyOfRange(b, uuidPos, len)).equals(
                        Arrays.toString(PRVW_UUID))) {
                        len = len + 8;
                        parseData(Arrays.copyOfRange(b, len, (int)(len + size - headerLen - 8 - UUID_LEN)),
                                streampos + pos + headerLen + UUID_LEN + 8, depth + 1);
                    }
                }
                
                // Stays 0 when an stsz or co64 box is too short, and that 0 is still recorded for
                // the track.
                int data = 0;
                int start = pos + headerLen;

                if (type.equals("PRVW")) {
                    setPreviewBitmap(Arrays.copyOfRange(b, start, (int)(start + size - headerLen)));
                } else if (type.equals("co64") && size - headerLen >= 16) {
                    data = co64(Arrays.copyOfRange(b, start, (int)(start + size - headerLen)));
                } else if (type.equals("stsz") && size - headerLen >= 8) {
                    data = stsz(Arrays.copyOfRange(b, start, (int)(start + size - headerLen)));
                } 

                if (Arrays.asList("moov", "trak", "mdia", "minf", "dinf", "stbl").contains(type)) {
                    parseData(Arrays.copyOfRange(b, start, (int)(start + size - headerLen)),
                            streampos + pos + headerLen, depth + 1);
                } 

                // Values go to the most recently created trak map; before any trak is seen the
                // lookup finds nothing and no value is stored.
                if (Arrays.asList("stsz", "co64").contains(type)) {
                     HashMap<String, Object> t = (HashMap<String, Object>) cr3Map.get(
                             ("trak" + chunks.get("trak")));
                     if (t != null) {
                         t.put(type, data);
                     }
                 }
            }
        }
    }

    private void setPreviewBitmap(byte[] b) {
        // The payload holds the JPEG length as a big-endian int at byte 12 and the JPEG itself
        // from byte 16; with length 900 in a 1000-byte payload, bytes 16 to 916 are decoded.
        if (b.length < 16) {
            return;
        }
        int jpegSize = getInt(b, 12);
        if (jpegSize < 0 || jpegSize > b.length - 16) {
            return;
        }
        bitmap.setGalleryBitmap(BitmapFactory.decodeByteArray(
                Arrays.copyOfRange(b, 16, jpegSize + 16), 0, jpegSize));
    }

    private void setFullBitmap(byte[] b) {
        b = trakData(b, "trak1");
        if (b == null) {
            return;
        }
        bitmap.setHDBitmap(BitmapFactory.decodeByteArray(b, 0, b.length));
    }

    /**
     * co64 is used as an offset into the whole input array, and the bound is written as a
     * subtraction so offset plus length cannot overflow; for 5000 bytes, offset 3000 and length
     * 2500, 3000 > 2500 gives null.
     */
    private byte[] trakData(byte[] b, String trak) {
        HashMap<String, Object> t = (HashMap<String, Object>) cr3Map.get(trak);
        if (t == null || !(t.get("co64") instanceof Integer) || !(t.get("stsz") instanceof Integer)) {
            return null;
        }
        int offset = (Integer) t.get("co64");
        int length = (Integer) t.get("stsz");
        if (offset < 0 || length < 0 || offset > b.length - length) {
            return null;
        }
        return Arrays.copyOfRange(b, offset, offset + length);
    }

    private int stsz(byte[] b) {
        return getInt(b, 4); //0: version   1-3: flags
    }
    private int co64(byte[] b) {
        // Skips version, flags and the 4-byte entry count, so only the first chunk offset is
        // returned, narrowed to int.
        return (int)getLong(b, 8); //0: version  1-3: flags
    }
    /**
     * Returns null only for an unsupported encoding name, which cannot happen for UTF-8 on Java.
     */
    private String getString(byte[] b, String enc) {
        String string = null;
        try {
            string = new String(b, enc);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return string;
    }

}
