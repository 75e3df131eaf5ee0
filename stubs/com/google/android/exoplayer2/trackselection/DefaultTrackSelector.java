package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2's DefaultTrackSelector: the stand-in player (SimpleExoPlayer) renders
 * no tracks, so there is nothing to select.
 */
public class DefaultTrackSelector {
}
