package com.pa.fakecamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in camera (stubs/, not app code): makes the files the stand-in camera holds and
 * shows. Pictures are drawn and JPEG-encoded with the JDK's ImageIO (so the stand-in also runs
 * outside Robolectric) and carry an EXIF APP1 segment with the exposure they were "taken" with;
 * a CR3-style container (ISO boxes with the Canon preview uuid/PRVW box and one track pointing at
 * the full JPEG) and a short MP4-style video are built around them.
 */
class Pictures {

    /** The Canon CR3 preview box uuid. */
    private static final byte[] PRVW_UUID = {(byte) 0xea, (byte) 0xf4, 0x2b, 0x5e, 0x1c, (byte) 0x98,
            0x4b, (byte) 0x88, (byte) 0xb9, (byte) 0xfb, (byte) 0xb7, (byte) 0xdc, 0x40, 0x6e, 0x4d, 0x16};

    /** A landscape-like picture: sky, ground and a sun whose place and colours follow the seed. */
    static byte[] jpeg(int width, int height, int seed) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int sunX = width * (1 + seed % 7) / 8;
        int sunY = height / 4;
        int sunR = Math.max(4, height / 8);
        int horizon = height * (55 + seed % 20) / 100;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb;
                int dx = x - sunX, dy = y - sunY;
                if (dx * dx + dy * dy < sunR * sunR) {
                    rgb = 0xFFE060;
                } else if (y < horizon) {
                    int t = 255 * y / horizon;
                    rgb = ((40 + t / 3) << 16) | ((90 + t / 3) << 8) | (200 + (seed * 13 + t / 5) % 55);
                } else {
                    int t = 120 * (y - horizon) / (height - horizon + 1);
                    int stripe = ((x + seed * 5) / 12 + y / 9) % 2 * 18;
                    rgb = ((30 + t / 2 + stripe) << 16) | ((120 - t / 2 + stripe) << 8) | (40 + seed % 40);
                }
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * The JPEG with an EXIF APP1 segment right after its SOI marker: Make and Model in IFD0, and
     * ExposureTime, FNumber, ISOSpeedRatings and DateTimeOriginal in the Exif IFD.
     */
    static byte[] withExif(byte[] jpeg, String make, String model, int exposureNum, int exposureDen,
                           int fNumberTenths, int iso, String dateTime) {
        byte[] makeBytes = (make + "\0").getBytes(StandardCharsets.US_ASCII);
        byte[] modelBytes = (model + "\0").getBytes(StandardCharsets.US_ASCII);
        int makeOffset = 8 + 2 + 3 * 12 + 4;
        int modelOffset = makeOffset + makeBytes.length;
        int exifIfd = (modelOffset + modelBytes.length + 1) & ~1;
        int exifData = exifIfd + 2 + 4 * 12 + 4;
        PtpData tiff = new PtpData().ascii("II").u16(42).u32(8)
                .u16(3)
                .u16(0x010F).u16(2).u32(makeBytes.length).u32(makeOffset)
                .u16(0x0110).u16(2).u32(modelBytes.length).u32(modelOffset)
                .u16(0x8769).u16(4).u32(1).u32(exifIfd)
                .u32(0)
                .bytes(makeBytes).bytes(modelBytes);
        if (tiff.size() < exifIfd) {
            tiff.u8(0);
        }
        tiff.u16(4)
                .u16(0x829A).u16(5).u32(1).u32(exifData)
                .u16(0x829D).u16(5).u32(1).u32(exifData + 8)
                .u16(0x8827).u16(3).u32(1).u16(iso).u16(0)
                .u16(0x9003).u16(2).u32(20).u32(exifData + 16)
                .u32(0)
                .u32(exposureNum).u32(exposureDen)
                .u32(fNumberTenths).u32(10)
                .ascii(dateTime + "\0");
        byte[] exif = new PtpData().ascii("Exif\0\0").bytes(tiff.toBytes()).toBytes();
        ByteBuffer out = ByteBuffer.allocate(jpeg.length + 4 + exif.length);
        out.put(jpeg, 0, 2).put((byte) 0xFF).put((byte) 0xE1).putShort((short) (exif.length + 2)).put(exif);
        out.put(jpeg, 2, jpeg.length - 2);
        return out.array();
    }

    /**
     * A CR3-style file: ftyp, moov (one track whose stsz/co64 give the size and place of the full
     * JPEG), the preview uuid box holding a PRVW box with the small JPEG, and mdat with the full JPEG.
     */
    static byte[] cr3(byte[] preview, int previewWidth, int previewHeight, byte[] full) {
        // Apart from the preview box and one bare track, a CR3 from a camera carries more boxes
        // (track and sample descriptions, metadata). Here only the preview and the track's size
        // and offset can be read.
        byte[] ftyp = box("ftyp", ByteBuffer.allocate(16).put("crx ".getBytes(StandardCharsets.US_ASCII))
                .putInt(1).put("crx isom".getBytes(StandardCharsets.US_ASCII)).array());
        int moovSize = 8 * 5 + 20 + 24;
        byte[] prvw = box("PRVW", ByteBuffer.allocate(16 + preview.length).putInt(0).putShort((short) 1)
                .putShort((short) previewWidth).putShort((short) previewHeight).putShort((short) 1)
                .putInt(preview.length).put(preview).array());
        byte[] uuid = box("uuid", ByteBuffer.allocate(16 + 8 + prvw.length).put(PRVW_UUID)
                .putInt(0).putInt(1).put(prvw).array());
        int fullOffset = ftyp.length + moovSize + uuid.length + 8;
        byte[] stsz = box("stsz", ByteBuffer.allocate(12).putInt(0).putInt(full.length).putInt(1).array());
        byte[] co64 = box("co64", ByteBuffer.allocate(16).putInt(0).putInt(1).putLong(fullOffset).array());
        byte[] moov = box("moov", box("trak", box("mdia", box("minf", box("stbl", concat(stsz, co64))))));
        return concat(concat(ftyp, moov), concat(uuid, box("mdat", full)));
    }

    /** A short MP4-style video: ftyp, moov with a movie header of the given length, and mdat. */
    static byte[] mp4(int durationMillis, byte[] frame) {
        // Unlike a recorded MP4, moov has no trak, so only the duration can be read, and nothing
        // points at the frame in mdat.
        ByteBuffer mvhd = ByteBuffer.allocate(100);
        mvhd.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(durationMillis)
                .putInt(0x00010000).putShort((short) 0x0100).put(new byte[10])
                .putInt(0x00010000).putInt(0).putInt(0).putInt(0).putInt(0x00010000).putInt(0)
                .putInt(0).putInt(0).putInt(0x40000000).put(new byte[24]).putInt(2);
        byte[] ftyp = box("ftyp", ByteBuffer.allocate(16).put("isom".getBytes(StandardCharsets.US_ASCII))
                .putInt(0x200).put("isommp41".getBytes(StandardCharsets.US_ASCII)).array());
        return concat(concat(ftyp, box("moov", box("mvhd", mvhd.array()))), box("mdat", frame));
    }

    private static byte[] box(String type, byte[] payload) {
        return ByteBuffer.allocate(8 + payload.length).putInt(8 + payload.length)
                .put(type.getBytes(StandardCharsets.US_ASCII)).put(payload).array();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        return ByteBuffer.allocate(a.length + b.length).put(a).put(b).array();
    }
}
