/*
 * Feeds the touch events of a view to two platform detectors and turns what they recognise into
 * calls on one GestureHandler. The owner passes every MotionEvent to onTouch. A pinch goes to
 * onPinchZoom. Events that arrive while no pinch is in progress reach the platform detector, which
 * reports taps, single-finger drags, flings and long presses, and a touch-down reaching it stops a
 * running fling.
 */
package com.pa.common_base;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns the touches on the live view into taps, moves, pinch zooms, flings and long touches.
 */
public class GestureDetector {

    public interface GestureHandler {
        void onTouch(MotionEvent e);

        void onTouchMove(float dx, float dy);

        void onPinchZoom(float midX, float midY, float factor);

        void onFling(float velocityX, float velocityY);

        void onStopFling();

        void onLongTouch(float x, float y);
    }

    private final android.view.GestureDetector detector;
    private final ScaleGestureDetector scaleDetector;

    public GestureDetector(Context context, final GestureHandler handler) {
        detector = new android.view.GestureDetector(context, new android.view.GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Each touch-down seen here ends a running fling. Returning true is what lets the
                // platform detector go on to report the scroll, fling or tap of this gesture.
                handler.onStopFling();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                handler.onTouch(e);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (e2.getPointerCount() == 1) {
                    // The platform gives the distance as the previous position minus the current
                    // one, so both values are negated: a finger moving 10 px right arrives as dx =
                    // 10. Moves with two or more fingers are dropped.
                    handler.onTouchMove(-distanceX, -distanceY);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                handler.onFling(velocityX, velocityY);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                handler.onLongTouch(e.getX(), e.getY());
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                handler.onPinchZoom(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
                return true;
            }
        });
    }

    public void onTouch(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // The scale detector sees every event so it can tell when a pinch starts. While a pinch
        // runs, the other detector gets nothing, so a pinch never also pans, taps or flings.
        if (!scaleDetector.isInProgress()) {
            detector.onTouchEvent(event);
        }
    }
}
