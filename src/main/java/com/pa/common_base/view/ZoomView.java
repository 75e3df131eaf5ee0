/*
 * Scales every child about a pivot while pinching, between 1x and MAX_ZOOM, and pans by moving
 * that pivot while one finger drags. The ScaleGestureDetector sees every touch first and drives
 * applyZoom and the listener. onTouchEvent then handles the one-finger pan and stores the finger
 * position for the next move. Both paths share zoom, which is 1 when not zoomed in.
 */
package com.pa.common_base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Zooms its content by pinching and pans it with one finger while zoomed in. Touches a child
 * takes for itself are left to the child.
 */
public class ZoomView extends FrameLayout {

    /**
     * Receives the zoom level and the gesture's focus point, in this view's coordinates, at the
     * start, during, and at the end of a pinch.
     */
    public interface ZoomViewListener {
        void onZoomStarted(float zoom, float zoomX, float zoomY);

        void onZooming(float zoom, float zoomX, float zoomY);

        void onZoomEnded(float zoom, float zoomX, float zoomY);
    }

    private static final float MAX_ZOOM = 4f;

    private ZoomViewListener listener;
    private final ScaleGestureDetector scaleDetector;
    private float zoom = 1f;
    private float lastX, lastY;

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                if (listener != null) {
                    listener.onZoomStarted(zoom, detector.getFocusX(), detector.getFocusY());
                }
                // Returning true accepts the pinch so that onScale calls follow.
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the product to the range 1 to 4. For example, zoom 3 times factor 1.5
                // gives 4.5, which is stored as 4; pinching out below 1 stays at 1.
                applyZoom(Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor())), detector.getFocusX(), detector.getFocusY());
                if (listener != null) {
                    listener.onZooming(zoom, detector.getFocusX(), detector.getFocusY());
                }
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (listener != null) {
                    listener.onZoomEnded(zoom, detector.getFocusX(), detector.getFocusY());
                }
            }
        });
    }

    public void setListner(ZoomViewListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // The zoom > 1 condition also keeps the division below from dividing by zero.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && zoom > 1f) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // A scaled point lands at pivot + (p - pivot) * zoom, so moving the pivot by d
                // moves the content by -d * (zoom - 1). Dividing the finger's move by zoom - 1
                // makes the content follow the finger: at zoom 2, a 30 px drag right lowers the
                // pivot by 30. Clamping to 0..width keeps the scaled child covering its own
                // bounds.
                child.setPivotX(clamp(child.getPivotX() - (event.getX() - lastX) / (zoom - 1f), child.getWidth()));
                child.setPivotY(clamp(child.getPivotY() - (event.getY() - lastY) / (zoom - 1f), child.getHeight()));
            }
        }
        // a lifted finger hands the pan to the one left
        int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        // Updated on every event, including the down, so the first move is measured from where the
        // finger landed.
        lastX = event.getX(index);
        lastY = event.getY(index);
        // Claiming every touch keeps the rest of the gesture coming to this view.
        return true;
    }

    // Zooming in from the whole picture centres the zoom on the fingers
    private void applyZoom(float newZoom, float focusX, float focusY) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Only a pinch that starts from 1x sets the pivot; later pinches keep the pivot left
            // by the first pinch or by panning.
            if (zoom == 1f) {
                child.setPivotX(focusX - child.getLeft());
                child.setPivotY(focusY - child.getTop());
            }
            child.setScaleX(newZoom);
            child.setScaleY(newZoom);
        }
        zoom = newZoom;
    }

    private static float clamp(float value, float max) {
        return Math.max(0, Math.min(max, value));
    }
}
