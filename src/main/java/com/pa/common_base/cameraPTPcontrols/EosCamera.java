/*
 * Drives a Canon EOS camera on top of the shared PTP session. After the session opens, init puts
 * the camera into remote and event mode and reads events once; the base loop then calls idle every
 * 300 ms to pull GET_EVENT data. Those records become propertyChanged and propertyDescChanged
 * calls for the session's property ids, and objectAdded for new objects. Property writes use
 * SET_DEVICE_PROP_VALUE_EX with a 12-byte record. Capture, focus, live view, lens drive, bulb and
 * movie work is queued onto the camera thread and reported to the listener on the main thread.
 */
package com.pa.common_base.cameraPTPcontrols;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.pa.common_base.cameraPTPcontrols.model.LiveViewData;
import com.pa.common_base.wireless.TcpClient;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A Canon EOS camera: remote mode, event polling for property and object reports, and Canon's
 * operations for release, live view, focus, lens drive, bulb and movie.
 */
public class EosCamera extends PtpCamera {

    /**
     * Canon vendor operation codes, each sent as the code of a PTP command container.
     */
    private static final int SET_DEVICE_PROP_VALUE_EX = 0x9110, SET_REMOTE_MODE = 0x9114, SET_EVENT_MODE = 0x9115,
            GET_EVENT = 0x9116, BULB_START = 0x9125, BULB_END = 0x9126, REMOTE_RELEASE_ON = 0x9128,
            REMOTE_RELEASE_OFF = 0x9129, GET_VIEWFINDER_DATA = 0x9153, DO_AF = 0x9154, DRIVE_LENS = 0x9155,
            SET_LIVE_AF_FRAME = 0x915A;
    /**
     * Record types that idle reads from a GET_EVENT reply; records of any other type are skipped
     * by their size.
     */
    private static final int EVENT_OBJECT_ADDED = 0xC181, EVENT_PROPERTY_CHANGED = 0xC189, EVENT_ALLOWED_VALUES = 0xC18A;
    /**
     * Codes written through setValueEx: live view writes 2 to enable and 0 to disable, and the
     * movie commands write 4 to start and 0 to stop.
     */
    private static final int EVF_OUTPUT_DEVICE = 0xD1B0, EVF_RECORD_STATUS = 0xD1B8;

    // EOS property codes of the session's property ids 1..16 (0: none); 13 and 14 are this app's
    private static final int[] PROPERTY_CODES = {0, 0xD102, 0xD101, 0xD103, 0xD109, 0xD105, 0xD111, 0xD11B, 0xD10A,
            0xD108, 0xD110, 0xD107, 0xD108, 0xD1E0, 0xD1E1, 0, 0xD104};

    /**
     * Written on the camera or main thread and read from the UI, hence volatile. framePending
     * keeps at most one frame request in the queue.
     */
    private volatile boolean liveViewOpen, recording, framePending;

    public EosCamera(UsbManager manager, UsbDevice device, CameraListener listener) {
        super(manager, device, listener);
    }

    public EosCamera(TcpClient client, CameraListener listener) {
        super(client, listener);
    }

    /**
     * The base class turns a session property id into a code through this table, so writeProperty
     * and event handling use EOS codes.
     */
    @Override
    protected int[] codes() {
        return PROPERTY_CODES;
    }

    @Override
    protected void init() throws IOException {
        // Remote mode and event mode are each set with parameter 1 before the first event read.
        transact(SET_REMOTE_MODE, null, 1);
        transact(SET_EVENT_MODE, null, 1);
        // This first read fills values and allowed lists. Their listener calls are posted before
        // run posts cameraStarted, so the UI hears them first.
        idle();
    }

    @Override
    protected int idleMillis() {
        // run waits this long for a queued command before polling events, so camera-side changes
        // reach the UI within about 300 ms while the queue is idle.
        return 300;
    }

    /** Reads the camera's events: changed values, allowed values, new objects. */
    @Override
    protected void idle() throws IOException {
        // The reply is a run of records. Each starts with a u32 size that includes its own 8-byte
        // header, followed by a u32 type.
        ByteBuffer b = wrap(transact(GET_EVENT, null));
        while (b.remaining() >= 8) {
            int start = b.position(), size = b.getInt(), type = b.getInt();
            // A size under 8, a type of 0, or a record running past the buffer end stops the
            // parse; the rest of the reply is dropped instead of being read out of bounds.
            if (size < 8 || type == 0 || start + size > b.limit()) break;
            if (type == EVENT_PROPERTY_CHANGED) {
                int code = b.getInt(), value = b.getInt();
                // Linear scan of the table. A code with no id is ignored; the change is reported
                // under every id whose code matches.
                for (int id = 1; id < PROPERTY_CODES.length; id++) {
                    if (PROPERTY_CODES[id] == code) propertyChanged(id, value);
                }
            } else if (type == EVENT_ALLOWED_VALUES) {
                int code = b.getInt();
                b.getInt(); // datatype
                // A u32 count, then that many u32 values; for example, a count of 3 reads 12 more
                // bytes.
                int[] allowed = new int[b.getInt()];
                for (int i = 0; i < allowed.length; i++) {
                    allowed[i] = b.getInt();
                }
                for (int id = 1; id < PROPERTY_CODES.length; id++) {
                    if (PROPERTY_CODES[id] == code) propertyDescChanged(id, allowed);
                }
            } else if (type == EVENT_OBJECT_ADDED) {
                int handle = b.getInt();
                b.getInt(); // storage id
                // Only the low 16 bits are kept, as a signed short, so a format word such as
                // 0xB101 comes out negative.
                int format = (short) b.getInt();
                post(() -> listener.objectAdded(handle, format));
            }
            // Jumps by the declared size, which skips unread fields and unknown record types
            // alike.
            b.position(start + size);
        }
    }

    private void setValueEx(int code, int value) throws IOException {
        // Data phase: the record's own size (12), the code and the value, all little-endian.
        // responseCode afterwards says whether the camera accepted it.
        transact(SET_DEVICE_PROP_VALUE_EX, wrap(new byte[12]).putInt(12).putInt(code).putInt(value).array());
    }

    @Override
    protected void writeProperty(int property, int value) throws IOException {
        // Ids mapped to code 0 are dropped. The cached value is not updated here; it only changes
        // when a later event reports it.
        if (PROPERTY_CODES[property] != 0) setValueEx(PROPERTY_CODES[property], value);
    }

    // AutoExposureMode: 0 P, 1 Tv, 2 Av, 3 M, 4 Bulb, higher: automatic and scene modes
    @Override
    protected boolean modeAllows(int property, int mode) {
        // Property 8 depends only on whether property 4 currently holds 9, not on the exposure
        // mode.
        if (property == 8) return getProperty(4) == 9;
        // Integer.MAX_VALUE is getProperty's value for an unknown mode. Only known modes above 4
        // lock every property.
        if (mode > 4 && mode != Integer.MAX_VALUE) return false;
        // Property 1 is settable only in Tv or M, so with an unknown mode it is not settable.
        // Property 2 is settable in Av, M or Bulb; for example, mode 2 allows property 2 but not
        // property 1.
        if (property == 1) return mode == 1 || mode == 3;
        if (property == 2) return mode == 2 || mode == 3 || mode == 4;
        return true;
    }

    @Override
    public String propertyToString(int property, int value) {
        return PtpPropertyHelper.eosPropertyToString(property, value);
    }

    /** EOS codes count 8 per stop; +3, +4, +5 are a third, a half and two thirds. */
    @Override
    protected int stops24(int property, int value) {
        int f = value & 7;
        // Each whole stop counts 24. The low 3 bits map 3 to 8, 4 to 12, 5 to 16, and any other f
        // to f * 3. For example, 0x4B gives 9 * 24 + 8 = 224, a third above 0x48 at 216.
        return (value >> 3) * 24 + (f == 3 ? 8 : f == 4 ? 12 : f == 5 ? 16 : f * 3);
    }

    @Override
    public void capture() {
        enqueue(() -> {
            // The second parameter is 0 with AF enabled and 1 without; afEnabled is read when the
            // command runs, not when it is queued.
            transact(REMOTE_RELEASE_ON, null, 3, afEnabled ? 0 : 1);
            // Runs even if the release-on was refused, since responseCode is not checked in
            // between. The new picture arrives later as an EVENT_OBJECT_ADDED record in idle.
            transact(REMOTE_RELEASE_OFF, null, 3);
        });
    }

    @Override
    public void focus() {
        enqueue(() -> {
            // focusStarted is posted before the AF operation and focusEnded after it. Success
            // means the camera answered RESPONSE_OK.
            post(listener::focusStarted);
            transact(DO_AF, null);
            boolean focused = responseCode == RESPONSE_OK;
            post(() -> listener.focusEnded(focused));
        });
    }

    /**
     * This method and the other feature flags return true for what this class implements.
     */
    @Override
    public boolean isLiveViewSupported() {
        return true;
    }

    @Override
    public boolean isLiveViewOpen() {
        return liveViewOpen;
    }

    @Override
    public boolean isLiveViewAfAreaSupported() {
        return true;
    }

    @Override
    public boolean isDriveLensSupported() {
        return true;
    }

    @Override
    public boolean isBulbSupported() {
        return true;
    }

    @Override
    public boolean isRecordingSupported() {
        return true;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public void setLiveView(boolean enabled, Context context) {
        enqueue(() -> {
            // The flag and the listener change only when the camera accepts, so a refused request
            // leaves isLiveViewOpen as it was.
            setValueEx(EVF_OUTPUT_DEVICE, enabled ? 2 : 0);
            if (responseCode == RESPONSE_OK) {
                liveViewOpen = enabled;
                post(enabled ? listener::liveViewStarted : listener::liveViewStopped);
            }
        });
    }

    @Override
    public void getLiveViewPicture(LiveViewData reuse) {
        // Drops the call while a request is queued or running, so a caller asking every frame
        // cannot flood the queue.
        if (framePending) return;
        framePending = true;
        enqueue(() -> {
            LiveViewData data = null;
            // Up to 10 tries, stopping once a frame decodes or live view closes. A refused request
            // waits 50 ms; an accepted reply that fails to decode is retried at once.
            for (int i = 0; i < 10 && data == null && liveViewOpen; i++) {
                byte[] d = transact(GET_VIEWFINDER_DATA, null, 0x00100000, 0, 0);
                if (responseCode == RESPONSE_OK) {
                    data = liveViewFrame(wrap(d), reuse);
                } else {
                    Thread.sleep(50);
                }
            }
            // Final copy for the lambda. It is null when every try failed, and the listener then
            // receives null.
            LiveViewData frame = data;
            post(() -> {
                // Cleared on the main thread, so no new request starts before the listener has
                // this frame. The frame is dropped if live view closed in the meantime.
                framePending = false;
                if (liveViewOpen) listener.liveViewData(frame);
            });
        });
    }

    // The frame data is a run of records (u32 size, u32 type); type 1 holds the JPEG
    private static LiveViewData liveViewFrame(ByteBuffer b, LiveViewData reuse) {
        // Same record walk as idle: it stops on a size under 8 or on a record that runs past the
        // end.
        while (b.remaining() >= 8) {
            int start = b.position(), size = b.getInt(), type = b.getInt();
            if (size < 8 || start + size > b.limit()) break;
            if (type == 1) {
                // Reuses the caller's frame object when one is given, replacing its bitmap.
                LiveViewData data = reuse != null ? reuse : new LiveViewData();
                // Decodes straight from the backing array after the 8-byte header. The offsets are
                // right because wrap covers the whole array from index 0.
                data.bitmap = BitmapFactory.decodeByteArray(b.array(), start + 8, size - 8);
                // An undecodable JPEG returns null without searching later records, so the caller
                // tries again.
                return data.bitmap != null ? data : null;
            }
            b.position(start + size);
        }
        return null;
    }

    @Override
    public void setLiveViewAfArea(float x, float y) {
        // Coordinates are truncated to whole pixels.
        enqueue(() -> transact(SET_LIVE_AF_FRAME, null, (int) x, (int) y));
    }

    @Override
    public void driveLens(int direction, int steps) {
        // Far sets bit 0x8000 on the step count. For example, direction 2 with steps 3 sends
        // 0x8003; direction 1 sends 3.
        enqueue(() -> transact(DRIVE_LENS, null, (direction == 2 ? 0x8000 : 0) | steps));
    }

    @Override
    public void bulbStart(Context context) {
        enqueue(() -> transact(BULB_START, null));
    }

    @Override
    public void bulbEnd(Context context) {
        enqueue(() -> transact(BULB_END, null));
    }

    @Override
    public void startRec(Context context) {
        enqueue(() -> {
            setValueEx(EVF_RECORD_STATUS, 4);
            // recording follows the camera's answer to status 4, while stopRec clears it whatever
            // the camera answers.
            recording = responseCode == RESPONSE_OK;
        });
    }

    @Override
    public void stopRec(Context context) {
        enqueue(() -> {
            setValueEx(EVF_RECORD_STATUS, 0);
            recording = false;
        });
    }

    /** Nine points in a diamond, ids 1..9 (AF point property 13; 0 is automatic selection). */
    @Override
    public List<FocusPoint> getFocusPoints() {
        // x, y pairs in the 1000 x 667 frame: centre, top, bottom, left, right, then the four
        // diagonal points.
        int[] xy = {500, 333, 500, 183, 500, 483, 250, 333, 750, 333, 350, 233, 650, 233, 350, 433, 650, 433};
        List<FocusPoint> points = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            // Point i reads xy[2i] and xy[2i + 1]; for example, id 4 is (250, 333). The radius is
            // 40 for all nine.
            points.add(new FocusPoint(i + 1, xy[2 * i], xy[2 * i + 1], 40));
        }
        return points;
    }
}
