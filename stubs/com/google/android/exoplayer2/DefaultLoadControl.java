package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2's DefaultLoadControl: the stand-in player (SimpleExoPlayer) reads only the
 * container header, so there is nothing to control.
 */
public class DefaultLoadControl {
}
