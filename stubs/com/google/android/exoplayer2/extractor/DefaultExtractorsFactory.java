/*
 * Unlike ExoPlayer's DefaultExtractorsFactory, which only creates extractors for the player to
 * drive, this class parses the data itself. It walks the top-level boxes, goes down into moov, and
 * turns the duration and timescale in mvhd into milliseconds.
 */
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for ExoPlayer 2's DefaultExtractorsFactory. Its one extractor reads the duration of an
 * MP4 / QuickTime file (the camera's movies) from the movie header box ("mvhd" inside "moov").
 */
public class DefaultExtractorsFactory {

    private static final int MOOV = 0x6d6f6f76;
    private static final int MVHD = 0x6d766864;

    /** The duration in milliseconds, or -1 when the data holds no movie header. */
    public long readDurationMs(final DataSource source) throws IOException {
        DataInputStream in = new DataInputStream(new InputStream() {
            final byte[] one = new byte[1];

            @Override
            public int read() throws IOException {
                return source.read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : source.read(b, off, len);
            }
        });
        try {
            return readDuration(in, Long.MAX_VALUE);
        } catch (EOFException e) {
            return -1;
        }
    }

    // walks the boxes in the next 'length' bytes
    private long readDuration(DataInputStream in, long length) throws IOException {
        long pos = 0;
        while (length - pos >= 8) {
            long size = in.readInt() & 0xffffffffL;
            int type = in.readInt();
            int header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = length - pos;
            }
            if (size < header) {
                return -1;
            }
            if (type == MOOV) {
                return readDuration(in, size - header);
            }
            if (type == MVHD) {
                int version = in.readInt() >>> 24;
                in.readFully(new byte[version == 1 ? 16 : 8]);
                long timescale = in.readInt() & 0xffffffffL;
                long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                return timescale == 0 ? -1 : duration * 1000 / timescale;
            }
            byte[] skipped = new byte[8192];
            for (long left = size - header; left > 0; ) {
                int read = in.read(skipped, 0, (int) Math.min(skipped.length, left));
                if (read < 0) {
                    return -1;
                }
                left -= read;
            }
            pos += size;
        }
        return -1;
    }
}
