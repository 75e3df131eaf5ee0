package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2's DataSource: a source of bytes that is opened at a DataSpec, read
 * in order and closed.
 */
public interface DataSource {

    /** Opens the source and returns its length in bytes. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to readLength bytes; -1 at the end of the data. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    Uri getUri();

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
