package com.pa.common_base.cameraPTPcontrols.model;

import com.pa.common_base.cameraPTPcontrols.PacketUtil;

import java.nio.ByteBuffer;

/**
 * The ObjectInfo dataset of a file on the camera.
 */
public class ObjectInfo {

    public int objectFormat;
    public int objectCompressedSize;
    public int imagePixWidth;
    public int imagePixHeight;
    public String filename;

    /**
     * Reads the dataset fields in order from the buffer's current position. Each skip must match
     * the field sizes exactly, or every later field shifts.
     */
    public ObjectInfo(ByteBuffer b) {
        b.getInt(); // storage id
        // getShort sign-extends, so format codes from 0x8000 up come out negative.
        objectFormat = b.getShort();
        b.getShort(); // protection status
        objectCompressedSize = b.getInt();
        // 2 + 4 + 4 + 4 bytes.
        b.position(b.position() + 14); // thumb format, size, width, height
        imagePixWidth = b.getInt();
        imagePixHeight = b.getInt();
        // 4 + 4 + 2 + 4 + 4 bytes.
        b.position(b.position() + 18); // bit depth, parent, association type and desc, sequence number
        filename = PacketUtil.readString(b);
    }
}
