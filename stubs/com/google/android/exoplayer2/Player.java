package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2's Player interface: its playback states and the listener of their
 * changes (see SimpleExoPlayer).
 */
public interface Player {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {

        default void onLoadingChanged(boolean isLoading) {
        }

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }
    }
}
