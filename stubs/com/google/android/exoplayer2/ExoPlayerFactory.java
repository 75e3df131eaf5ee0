package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/**
 * Stand-in for ExoPlayer 2's ExoPlayerFactory (com.google.android.exoplayer2), which the served
 * versions no longer have. Makes the plain stand-in player (see SimpleExoPlayer).
 */
public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /**
     * Context, track selector and load control are all ignored.
     */
    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultTrackSelector trackSelector, DefaultLoadControl loadControl) {
        return new SimpleExoPlayer();
    }
}
