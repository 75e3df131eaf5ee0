package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer 2's SimpleExoPlayer, which the served versions can't make from the calls
 * the app uses. A player is a renderer and is not rebuilt here: this one opens the media file,
 * reads its duration from the container, keeps play state and position on the clock, and reports
 * state changes to its listeners on the main thread, as ExoPlayer does. An unknown duration is
 * TIME_UNSET, as in ExoPlayer.
 */
public class SimpleExoPlayer implements Player {

    static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = TIME_UNSET;
    // the position when playback last started, paused or was moved, and the clock at that time
    private long positionMs;
    private long positionTime;

    private final Runnable endOfMedia = new Runnable() {
        @Override
        public void run() {
            positionMs = durationMs;
            setState(STATE_ENDED);
        }
    };

    SimpleExoPlayer() {
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /**
     * Unlike ExoPlayer, which prepares on its own playback thread, this reads the file on the
     * calling thread. Listeners are still called on the main thread.
     */
    public void prepare(ExtractorMediaSource mediaSource) {
        setState(STATE_BUFFERING);
        reportLoading(true);
        try {
            long duration = mediaSource.readDurationMs();
            durationMs = duration < 0 ? TIME_UNSET : duration;
        } catch (IOException e) {
            // A read error only returns the player to idle, with no onPlayerError callback as in
            // ExoPlayer.
            e.printStackTrace();
            reportLoading(false);
            setState(STATE_IDLE);
            return;
        }
        positionMs = 0;
        positionTime = SystemClock.elapsedRealtime();
        reportLoading(false);
        setState(STATE_READY);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        positionMs = getCurrentPosition();
        positionTime = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
        scheduleEnd();
        report(playbackState);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        long position = positionMs;
        if (playWhenReady && playbackState == STATE_READY) {
            position += SystemClock.elapsedRealtime() - positionTime;
        }
        return durationMs == TIME_UNSET ? position : Math.min(position, durationMs);
    }

    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, durationMs == TIME_UNSET ? positionMs : Math.min(positionMs, durationMs));
        positionTime = SystemClock.elapsedRealtime();
        if (playbackState == STATE_ENDED && this.positionMs < durationMs) {
            setState(STATE_READY);
        }
        scheduleEnd();
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        playbackState = STATE_IDLE;
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endOfMedia);
        if (playWhenReady && playbackState == STATE_READY && durationMs != TIME_UNSET) {
            handler.postDelayed(endOfMedia, durationMs - getCurrentPosition());
        }
    }

    private void setState(int state) {
        playbackState = state;
        scheduleEnd();
        report(state);
    }

    private void report(final int state) {
        final boolean playWhenReady = this.playWhenReady;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }

    private void reportLoading(final boolean isLoading) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onLoadingChanged(isLoading);
                }
            }
        });
    }
}
