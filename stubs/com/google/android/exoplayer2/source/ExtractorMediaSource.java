package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2's ExtractorMediaSource, which the served versions no longer have: the
 * media at a Uri, read through a DataSource and an extractor for the stand-in player.
 */
public class ExtractorMediaSource {

    public interface EventListener {
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final DefaultExtractorsFactory extractorsFactory;

    /**
     * The event handler and listener are ignored, so no load events are ever sent.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory,
                                Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    /** Opens the media and returns its duration in milliseconds, or -1 when the container gives none. */
    public long readDurationMs() throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        dataSource.open(new DataSpec(uri));
        try {
            return extractorsFactory.readDurationMs(dataSource);
        } finally {
            dataSource.close();
        }
    }
}
