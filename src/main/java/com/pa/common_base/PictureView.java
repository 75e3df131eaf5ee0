/*
 * Draws either the newest live view frame or a still picture, fitted to the view, then zoomed
 * between 1x and 8x and panned, with the camera's focus points as rectangles on top. Each frame or
 * picture with a bitmap also gets a brightness histogram for the registered handler. The session's
 * gestures arrive through zoomAt, pan, fling and onTouch. The calculate methods turn screen
 * positions back into bitmap pixels or into the focus points' 1000 x 667 frame, and they all rely
 * on the same scale, left and top.
 */
package com.pa.common_base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.OverScroller;

import com.pa.common_base.cameraPTPcontrols.FocusPoint;
import com.pa.common_base.cameraPTPcontrols.model.LiveViewData;
import com.pa.common_base.view.TabletSessionFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shows the live view frames or a picture, fitted to the view, zoomed and panned by the session's
 * gestures, with the camera's focus points over it.
 */
public class PictureView extends ImageView {

    public interface HistogramFrameHandler {
        void onFrameGenerated(Bitmap histogram);
    }

    private TabletSessionFragment instance;
    private HistogramFrameHandler histogramHandler;
    private LiveViewData liveViewData;
    private Bitmap picture;
    private List<FocusPoint> focusPoints = new ArrayList<>();
    /**
     * Id of the focus point drawn red; the other focus points are drawn white.
     */
    private int currentFocusPoint = -1;

    private static final long DOUBLE_TAP_TIME = 300;
    private long lastTapTime;
    /**
     * zoom multiplies the fit-to-view scale. panX and panY are screen-pixel offsets of the
     * bitmap's centre from the view's centre.
     */
    private float zoom = 1f, panX, panY;
    private final OverScroller scroller;
    private final Paint paint = new Paint();
    private final RectF rect = new RectF();

    public PictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
    }

    public void setInstance(TabletSessionFragment instance) {
        this.instance = instance;
    }

    public void registerHistogramHandler(HistogramFrameHandler handler) {
        histogramHandler = handler;
    }

    public void setLiveViewData(LiveViewData data) {
        liveViewData = data;
        // Unlike setPicture, this keeps zoom and pan across frames, so live view stays where the
        // user put it. A histogram is computed on the caller's thread for every frame that has a
        // bitmap.
        if (data != null && data.bitmap != null && histogramHandler != null) {
            histogramHandler.onFrameGenerated(histogram(data.bitmap));
        }
        invalidate();
    }

    public void setPicture(Bitmap picture) {
        this.picture = picture;
        zoom = 1f;
        panX = panY = 0;
        if (picture != null && histogramHandler != null) {
            histogramHandler.onFrameGenerated(histogram(picture));
        }
        invalidate();
    }

    /** The live view frame shown, else the picture. */
    public Bitmap getPicture() {
        // The live frame wins whenever it has a bitmap, so all sizing and the double-tap save use
        // it rather than a stored picture.
        return liveViewData != null && liveViewData.bitmap != null ? liveViewData.bitmap : picture;
    }

    /** A file name for saving the picture shown. */
    public String getPictureFileName() {
        // The name comes from the current time, not from the picture. Locale.US keeps the digits
        // ASCII in any language, and names are to the second.
        return new SimpleDateFormat("'IMG_'yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    public void setFocusPoints(List<FocusPoint> points) {
        focusPoints = points;
        invalidate();
    }

    public void setCurrentFocusPoint(int id) {
        currentFocusPoint = id;
        invalidate();
    }

    // The shown bitmap (without one, the focus points' 1000 x 667 frame) fitted into the view, then zoomed and panned
    private float frameWidth() {
        return getPicture() == null ? 1000 : getPicture().getWidth();
    }

    private float frameHeight() {
        return getPicture() == null ? 667 : getPicture().getHeight();
    }

    /**
     * The smaller of the two ratios fits the whole frame inside the view, leaving a margin on the
     * other axis; zoom then enlarges it.
     */
    private float scale() {
        return Math.min(getWidth() / frameWidth(), getHeight() / frameHeight()) * zoom;
    }

    private float left() {
        return (getWidth() - frameWidth() * scale()) / 2 + panX;
    }

    private float top() {
        return (getHeight() - frameHeight() * scale()) / 2 + panY;
    }

    /**
     * Example: a 2000 x 1000 bitmap in a 1000 x 500 view gives scale min(0.5, 0.5) = 0.5 at zoom 1
     * and left() = (1000 - 1000) / 2 = 0. A touch at x = 500 then maps to picture x 1000 and to
     * focus point x 1000 * 1000 / 2000 = 500.
     */
    public float calculatePictureX(float x) {
        return (x - left()) / scale();
    }

    public float calculatePictureY(float y) {
        return (y - top()) / scale();
    }

    // The focus points' 1000 x 667 frame laid over the shown bitmap
    public float calculatePointX(float x) {
        return calculatePictureX(x) * 1000 / frameWidth();
    }

    public float calculatePointY(float y) {
        return calculatePictureY(y) * 667 / frameHeight();
    }

    public void zoomAt(float x, float y, float factor) {
        // Zoom is held between 1 and 8. The touched point's picture position is taken before the
        // change so that the pan can be solved for afterwards.
        float newZoom = Math.max(1f, Math.min(8f, zoom * factor));
        float pictureX = calculatePictureX(x), pictureY = calculatePictureY(y);
        zoom = newZoom;
        // keep the point under the fingers where it is
        panX += x - (left() + pictureX * scale());
        panY += y - (top() + pictureY * scale());
        // pan(0, 0) only clamps here, because the correction can push the picture past its edges,
        // for example when zooming back out toward 1.
        pan(0, 0);
    }

    public void pan(float dx, float dy) {
        // On each axis, the picture may move at most half of how far it overflows the view, so its
        // edge never comes inside the view. When the picture is smaller than the view, the limit
        // is 0 and it stays centred. Example: a frame 2000 px wide once scaled, in a 1000 px view,
        // allows panX from -500 to 500.
        float maxX = Math.max(0, (frameWidth() * scale() - getWidth()) / 2);
        float maxY = Math.max(0, (frameHeight() * scale() - getHeight()) / 2);
        panX = Math.max(-maxX, Math.min(maxX, panX + dx));
        panY = Math.max(-maxY, Math.min(maxY, panY + dy));
        invalidate();
    }

    public void fling(float velocityX, float velocityY) {
        // The scroller starts from the current pan with no bounds of its own. onDraw feeds its
        // positions through pan, which applies the limits.
        scroller.fling((int) panX, (int) panY, (int) velocityX, (int) velocityY,
                Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
        postInvalidateOnAnimation();
    }

    public void stopFling() {
        scroller.forceFinished(true);
    }

    /**
     * A tap: picks the focus point under it, else focuses (in live view by the camera's live view
     * focus). A second tap right after saves the picture shown.
     */
    public void onTouch(MotionEvent e) {
        if (instance == null) {
            return;
        }
        // A second tap within 300 ms counts as a double tap only when something is shown.
        // Resetting lastTapTime to 0 keeps a third quick tap from saving again.
        if (e.getEventTime() - lastTapTime < DOUBLE_TAP_TIME && getPicture() != null) {
            lastTapTime = 0;
            instance.saveImage();
            return;
        }
        lastTapTime = e.getEventTime();
        // Taps are tested in the focus points' 1000 x 667 frame. A point is hit inside a square of
        // half-side radius around it, and the first hit in list order wins.
        float x = calculatePointX(e.getX()), y = calculatePointY(e.getY());
        for (FocusPoint p : focusPoints) {
            if (Math.abs(x - p.posx) <= p.radius && Math.abs(y - p.posy) <= p.radius) {
                instance.setFocusPoint(p);
                return;
            }
        }
        if (liveViewData != null) {
            instance.onFocusClicked(this);
        } else {
            instance.autoFocus();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // the session's screen is left: its live view ends with it
        if (instance != null && liveViewData != null) {
            instance.stopLiveView();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While a fling runs, each draw moves the pan to the scroller's position and asks for
        // another frame, so the fling animates through repeated onDraw calls.
        if (scroller.computeScrollOffset()) {
            pan(scroller.getCurrX() - panX, scroller.getCurrY() - panY);
            postInvalidateOnAnimation();
        }
        Bitmap b = getPicture();
        if (b == null) {
            // Without a bitmap, the ImageView draws as usual, and the focus points are still laid
            // out on the 1000 x 667 frame fitted to the view.
            super.onDraw(canvas);
        } else {
            float s = scale();
            rect.set(left(), top(), left() + b.getWidth() * s, top() + b.getHeight() * s);
            canvas.drawBitmap(b, null, rect, null);
        }
        for (FocusPoint p : focusPoints) {
            paint.setColor(p.id == currentFocusPoint ? Color.RED : Color.WHITE);
            // sx and sy map the 1000 x 667 focus frame onto the bitmap as drawn, so the rectangles
            // follow zoom and pan.
            float sx = scale() * frameWidth() / 1000, sy = scale() * frameHeight() / 667;
            canvas.drawRect(left() + (p.posx - p.radius) * sx, top() + (p.posy - p.radius) * sy,
                    left() + (p.posx + p.radius) * sx, top() + (p.posy + p.radius) * sy, paint);
        }
    }

    // Brightness histogram of a frame: one column per level, scaled to the tallest
    private static Bitmap histogram(Bitmap frame) {
        int[] counts = new int[256];
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        int max = 1;
        // Only every fourth pixel is counted. The weights sum to 1000, so a level stays between 0
        // for black and 255 for white. max starts at 1 so the scaling below never divides by zero.
        for (int i = 0; i < pixels.length; i += 4) {
            int c = pixels[i];
            int level = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
            max = Math.max(max, ++counts[level]);
        }
        Bitmap histogram = Bitmap.createBitmap(256, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(histogram);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        for (int i = 0; i < 256; i++) {
            canvas.drawLine(i, 100, i, 100 - counts[i] * 100f / max, paint);
        }
        return histogram;
    }
}
