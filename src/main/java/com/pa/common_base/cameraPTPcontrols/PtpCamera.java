/*
 * Runs a PTP session on one worker thread. The constructor opens USB bulk endpoints or takes the
 * PTP/IP connections, then starts the thread. run reads device info, opens the session and calls
 * init, then executes queued commands, calling idle whenever none arrives within idleMillis.
 * Callers queue Tasks, so transact, transactionId and responseCode are used on that thread, and
 * results reach the listener through a main-thread Handler. Property ids map to device codes via
 * codes(), with values and allowed lists cached for UI reads. Gallery loads are marked as image
 * commands so clearQueue can drop them.
 */
package com.pa.common_base.cameraPTPcontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.pa.common_base.cameraPTPcontrols.model.DevicePropDesc;
import com.pa.common_base.cameraPTPcontrols.model.LiveViewData;
import com.pa.common_base.cameraPTPcontrols.model.ObjectInfo;
import com.pa.common_base.model.GalleryPageDataHolder;
import com.pa.common_base.wireless.TcpClient;
import com.pa.common_base.wireless.TcpConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A camera driven by standard PTP, over USB bulk transfers or over PTP/IP. Other makers' cameras
 * (the Nikon path) get their properties, capture and the gallery this way; what standard PTP has no
 * operation for (live view, bulb, movie, lens drive, focus) is reported unsupported. EosCamera adds
 * Canon's operations. Commands run in turn on the camera's own thread; the listener hears of it on
 * the main thread.
 */
public class PtpCamera implements Camera {

    /**
     * Every call to this listener is posted through handler to the main thread.
     */
    public interface CameraListener {
        void cameraStarted(PtpCamera camera);

        void cameraStopped(PtpCamera camera);

        void propertyChanged(int property, int value);

        void propertyDescChanged(int property, int[] values);

        void focusStarted();

        void focusEnded(boolean hasFocused);

        void liveViewStarted();

        void liveViewStopped();

        void liveViewData(LiveViewData data);

        void capturedPictureReceived(int objectHandle, String filename, Bitmap thumbnail, Bitmap image);

        void objectAdded(int objectHandle, int objectFormat);
    }

    protected static final int GET_DEVICE_INFO = 0x1001, OPEN_SESSION = 0x1002, CLOSE_SESSION = 0x1003,
            GET_STORAGE_IDS = 0x1004, GET_STORAGE_INFO = 0x1005, GET_OBJECT_HANDLES = 0x1007, GET_OBJECT_INFO = 0x1008,
            GET_OBJECT = 0x1009, GET_THUMB = 0x100A, DELETE_OBJECT = 0x100B, INITIATE_CAPTURE = 0x100E,
            GET_DEVICE_PROP_DESC = 0x1014, GET_DEVICE_PROP_VALUE = 0x1015, SET_DEVICE_PROP_VALUE = 0x1016,
            GET_PARTIAL_OBJECT = 0x101B;
    /**
     * run accepts SESSION_ALREADY_OPEN as a successful OpenSession.
     */
    protected static final int RESPONSE_OK = 0x2001, SESSION_ALREADY_OPEN = 0x201E;

    // PTP property codes of the session's property ids 1..16 (0: none)
    private static final int[] PROPERTY_CODES = {0, 0x500D, 0x5007, 0x500F, 0x5005, 0x500E, 0x5001, 0, 0, 0x500A, 0,
            0x500B, 0x501C, 0, 0, 0, 0x5010};

    /**
     * When non-null, transact, run's cleanup and retrieveImage take the PTP/IP path.
     */
    public TcpConnection tcpConnection;
    private TcpConnection eventConnection;
    private UsbDeviceConnection usbConnection;
    private UsbEndpoint bulkOut;
    private UsbRequest bulkIn;
    /**
     * Bytes left over from the last 16 KB bulk read. It starts empty so the first usbRead queues a
     * request.
     */
    private ByteBuffer bulkInData = ByteBuffer.allocate(0);

    protected final CameraListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Filled from any thread; only run drains it, on the camera thread.
     */
    private final LinkedBlockingQueue<Command> queue = new LinkedBlockingQueue<>();
    private volatile boolean running = true;
    /**
     * clearQueue bumps this; a running retrieveImage compares it with its starting value before
     * each chunk.
     */
    private volatile int imageGeneration;
    /**
     * Over USB it starts at 0, so GET_DEVICE_INFO uses id 0 and OPEN_SESSION id 1.
     */
    private int transactionId;
    /**
     * Overwritten by every transact, so a caller must read it right after its own call.
     */
    protected int responseCode;
    private Set<Integer> supported = new HashSet<>();
    /**
     * The handles seen so far. init sets it, and capture treats any handle it can still add as a
     * new picture.
     */
    private Set<Integer> knownObjects;
    /**
     * Keyed by session property id; a missing id reads as Integer.MAX_VALUE in getProperty.
     */
    protected final Map<Integer, Integer> values = Collections.synchronizedMap(new HashMap<>());
    private final Map<Integer, int[]> descs = Collections.synchronizedMap(new HashMap<>()); // a description may be null
    /**
     * PTP datatype per id, taken from the description; writeProperty skips ids with no entry.
     */
    private final Map<Integer, Integer> datatypes = new HashMap<>();
    protected boolean afEnabled = true;

    /**
     * The bracketing methods store their chosen values here.
     */
    public int shutterSpeed = -2, apertureValue = -2, ISOValue = -2;
    public List<Integer> shutterSpeedValues = new ArrayList<>(), apertureValueValues = new ArrayList<>(), ISOValueValues = new ArrayList<>();
    public String[] shutterSpeedValuesStrings = new String[0], apertureValueValuesStrings = new String[0], ISOValueValuesStrings = new String[0];

    /** A USB camera: the bulk endpoints of its first interface. */
    public PtpCamera(UsbManager manager, UsbDevice device, CameraListener listener) {
        this.listener = listener;
        // Only interface 0 is used. The bulk IN endpoint backs the UsbRequest and any other bulk
        // endpoint becomes bulkOut; non-bulk endpoints are ignored.
        UsbInterface intf = device.getInterface(0);
        usbConnection = manager.openDevice(device);
        usbConnection.claimInterface(intf, true);
        bulkIn = new UsbRequest();
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint e = intf.getEndpoint(i);
            if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && e.getDirection() == UsbConstants.USB_DIR_IN) {
                bulkIn.initialize(usbConnection, e);
            } else if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                bulkOut = e;
            }
        }
        // Started last, after the endpoints are set, since run transacts at once.
        new Thread(this::run, "PtpCamera").start();
    }

    /** A Wi-Fi camera that the setup wizard joined by PTP/IP. */
    public PtpCamera(TcpClient client, CameraListener listener) {
        this.listener = listener;
        tcpConnection = client.mCommandConnection;
        eventConnection = client.mEventConnection;
        transactionId = 1;
        new Thread(this::run, "PtpCamera").start();
    }

    /** Closes the session; the listener hears cameraStopped. */
    public void shutdown() {
        // The empty command wakes a poll that may be waiting up to idleMillis. Commands still
        // queued when the loop next checks running are not run.
        running = false;
        enqueue(() -> { });
    }

    private void run() {
        try {
            // Skips the standard version, vendor extension id and vendor version (8 bytes), then
            // the description, functional mode, operations and events. The third u16 array is the
            // list of supported device properties.
            ByteBuffer info = wrap(transact(GET_DEVICE_INFO, null));
            info.position(info.position() + 8);
            PacketUtil.readString(info);
            info.getShort();
            PacketUtil.readU16Array(info);
            PacketUtil.readU16Array(info);
            for (int code : PacketUtil.readU16Array(info)) {
                supported.add(code);
            }
            // Opens session id 1.
            transact(OPEN_SESSION, null, 1);
            if (responseCode != RESPONSE_OK && responseCode != SESSION_ALREADY_OPEN) {
                throw new IOException("OpenSession refused: " + Integer.toHexString(responseCode));
            }
            init();
            handler.post(() -> listener.cameraStarted(this));
            // Commands take priority; idle runs only after idleMillis with an empty queue, so a
            // busy queue delays the idle work.
            while (running) {
                Command c = queue.poll(idleMillis(), TimeUnit.MILLISECONDS);
                if (c != null) {
                    c.execute();
                } else {
                    idle();
                }
            }
            // Only reached on a normal shutdown; a failed transaction jumps straight to the catch.
            transact(CLOSE_SESSION, null);
        } catch (Exception e) {
            // Any failure, including an interrupted command, ends the session and is only logged.
            Log.w("PtpCamera", "camera connection ended", e);
        } finally {
            // Releases whichever transport the constructor set up. cameraStopped is posted in
            // every case.
            if (tcpConnection != null) {
                tcpConnection.close();
                if (eventConnection != null) eventConnection.close();
            } else {
                bulkIn.close();
                usbConnection.close();
            }
            handler.post(() -> listener.cameraStopped(this));
        }
    }

    /** Reads the properties the camera has, once the session is open. */
    protected void init() throws IOException {
        int[] codes = codes();
        for (int id = 1; id < codes.length; id++) {
            // Asks for descriptions only for mapped codes that device info listed. Refused ones
            // stay unknown: getProperty returns Integer.MAX_VALUE and getPropertyDesc an empty
            // array.
            if (codes[id] == 0 || !supported.contains(codes[id])) continue;
            byte[] d = transact(GET_DEVICE_PROP_DESC, null, codes[id]);
            if (responseCode != RESPONSE_OK) continue;
            DevicePropDesc desc = new DevicePropDesc(wrap(d), 0);
            datatypes.put(id, desc.datatype);
            values.put(id, desc.currentValue);
            descs.put(id, desc.description);
        }
        // The handles present now form the baseline that capture compares against.
        knownObjects = objectHandles();
    }

    protected int[] codes() {
        return PROPERTY_CODES;
    }

    /**
     * Work done when no command waits (EOS: event polling). Here the device info is asked for, so a
     * camera that has gone away fails the transaction and ends the session.
     */
    protected void idle() throws IOException {
        transact(GET_DEVICE_INFO, null);
    }

    /**
     * How long run waits for a command before calling idle.
     */
    protected int idleMillis() {
        return 1000;
    }

    // --- transport ---

    protected static ByteBuffer wrap(byte[] b) {
        // All PTP fields are little-endian.
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] container(int type, int code, int transactionId, byte[] payload) {
        // Layout: u32 total length (12-byte header plus payload), u16 type, u16 code, u32
        // transaction id. For example, a command with one parameter is 16 bytes.
        return wrap(new byte[12 + payload.length]).putInt(12 + payload.length).putShort((short) type)
                .putShort((short) code).putInt(transactionId).put(payload).array();
    }

    /** One transaction; returns the data the camera sent (maybe none) and sets responseCode. */
    protected byte[] transact(int code, byte[] dataOut, int... params) throws IOException {
        // The id is used up even if the transaction fails.
        int tid = transactionId++;
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        if (tcpConnection != null) {
            // The connection performs the whole exchange. The first element of its result is taken
            // as the response code, and the data phase arrives in in.
            responseCode = tcpConnection.transaction(code, tid, dataOut, in, params)[0];
            return in.toByteArray();
        }
        ByteBuffer p = wrap(new byte[4 * params.length]);
        for (int param : params) {
            p.putInt(param);
        }
        // A type 1 command container carries the parameters, then an optional type 2 data
        // container follows with the same id.
        usbWrite(container(1, code, tid, p.array()));
        if (dataOut != null) {
            usbWrite(container(2, code, tid, dataOut));
        }
        // Reads containers until the type 3 response. Data containers are appended; any other type
        // is read and discarded so the stream stays aligned.
        while (true) {
            ByteBuffer header = wrap(usbRead(12));
            int length = header.getInt(), type = header.getShort();
            int rcode = header.getShort() & 0xFFFF;
            // length includes the 12-byte header.
            byte[] payload = usbRead(length - 12);
            if (type == 2) {
                in.write(payload);
            } else if (type == 3) {
                responseCode = rcode;
                return in.toByteArray();
            }
        }
    }

    private void usbWrite(byte[] b) throws IOException {
        // Slices of at most 16384 bytes with a 5 s timeout each; for example, 40000 bytes go as
        // 16384, 16384 and 7232. A short write fails the transaction.
        for (int off = 0; off < b.length; off += 16384) {
            int n = Math.min(16384, b.length - off);
            if (usbConnection.bulkTransfer(bulkOut, b, off, n, 5000) != n) {
                throw new IOException("USB write failed");
            }
        }
    }

    /**
     * The next length bytes from the camera. A bulk read must take whole packets (one asking for less
     * loses the rest of the packet), so each asks for 16384 bytes and keeps what the caller leaves.
     */
    private byte[] usbRead(int length) throws IOException {
        byte[] b = new byte[length];
        for (int off = 0; off < length; ) {
            if (!bulkInData.hasRemaining()) {
                bulkInData = ByteBuffer.allocate(16384);
                // requestWait returns whichever request completed; anything other than bulkIn
                // counts as a failure.
                if (!bulkIn.queue(bulkInData, 16384) || usbConnection.requestWait() != bulkIn) {
                    throw new IOException("USB read failed");
                }
                // flip makes the received bytes readable, with the limit set to how many arrived.
                bulkInData.flip();
            }
            int n = Math.min(length - off, bulkInData.remaining());
            bulkInData.get(b, off, n);
            off += n;
        }
        return b;
    }

    // --- commands ---

    protected interface Task {
        void run() throws IOException, InterruptedException;
    }

    /** A queued command; then(r) runs r on the camera thread once it is done. */
    public class Command {
        private final Task task;
        private final boolean image;
        private Runnable then;
        private boolean done;

        Command(Task task, boolean image) {
            this.task = task;
            this.image = image;
        }

        /**
         * Before the task finishes, r is stored and later runs on the camera thread; afterwards, r
         * runs at once on the caller's thread. A second call before completion replaces the first.
         */
        public void then(Runnable r) {
            synchronized (this) {
                if (!done) {
                    then = r;
                    return;
                }
            }
            r.run();
        }

        /**
         * done and then are exchanged under the lock, so r runs exactly once whether then() comes
         * before or after completion.
         */
        void execute() throws IOException, InterruptedException {
            task.run();
            Runnable r;
            synchronized (this) {
                done = true;
                r = then;
            }
            // Skipped when the task throws, since the exception ends run.
            if (r != null) r.run();
        }
    }

    protected Command enqueue(Task task) {
        Command c = new Command(task, false);
        queue.add(c);
        return c;
    }

    /**
     * The image flag lets clearQueue remove this command.
     */
    private Command enqueueImage(Task task) {
        Command c = new Command(task, true);
        queue.add(c);
        return c;
    }

    protected void post(Runnable r) {
        handler.post(r);
    }

    // --- properties ---

    public int getProperty(int property) {
        // Integer.MAX_VALUE marks an unknown value; modeAllows reads it as "mode not known".
        Integer v = values.get(property);
        return v == null ? Integer.MAX_VALUE : v;
    }

    public int[] getPropertyDesc(int property) {
        int[] d = descs.get(property);
        // Empty when no description was read or one was stored as null.
        return d == null ? new int[0] : d;
    }

    protected void propertyChanged(int property, int value) {
        // The cache is updated before the post, so getProperty inside the callback sees the new
        // value.
        values.put(property, value);
        post(() -> listener.propertyChanged(property, value));
    }

    protected void propertyDescChanged(int property, int[] desc) {
        descs.put(property, desc);
        post(() -> listener.propertyDescChanged(property, desc));
    }

    public void setProperty(int property, int value) {
        enqueue(() -> writeProperty(property, value));
    }

    protected void writeProperty(int property, int value) throws IOException {
        Integer type = datatypes.get(property);
        if (type == null) return;
        // Datatypes 1 and 2 take 1 byte, 3 and 4 take 2, and all others 4; for example, datatype 4
        // writes a short.
        int size = type <= 2 ? 1 : type <= 4 ? 2 : 4;
        ByteBuffer b = wrap(new byte[size]);
        if (size == 1) b.put((byte) value);
        else if (size == 2) b.putShort((short) value);
        else b.putInt(value);
        transact(SET_DEVICE_PROP_VALUE, b.array(), codes()[property]);
        // Reads the value back so the cache holds what the camera kept. A refused or short reply
        // leaves the cache unchanged.
        b = wrap(transact(GET_DEVICE_PROP_VALUE, null, codes()[property]));
        if (responseCode == RESPONSE_OK && b.remaining() >= size) {
            // Types 1 and 3 are sign-extended and 2 and 4 masked; 4-byte values are taken as they
            // are.
            propertyChanged(property, size == 1 ? (type == 1 ? b.get() : b.get() & 0xFF)
                    : size == 2 ? (type == 3 ? b.getShort() : b.getShort() & 0xFFFF) : b.getInt());
        }
    }

    public boolean isSettingPropertyPossible(int property) {
        // Property 5 is the exposure mode. A property is settable only with a non-empty allowed
        // list and a mode that permits it.
        return getPropertyDesc(property).length > 0 && modeAllows(property, getProperty(5));
    }

    // ExposureProgramMode: 1 manual, 2 program, 3 aperture priority, 4 shutter priority
    protected boolean modeAllows(int property, int mode) {
        // An unknown mode allows both; aperture priority (3) allows property 2 but not property 1.
        if (property == 1) return mode == 1 || mode == 4 || mode == Integer.MAX_VALUE;
        if (property == 2) return mode == 1 || mode == 3 || mode == Integer.MAX_VALUE;
        return true;
    }

    public String propertyToString(int property, int value) {
        return PtpPropertyHelper.ptpPropertyToString(property, value);
    }

    public Integer propertyToIcon(int property, int value) {
        return PtpPropertyHelper.propertyToIcon(property, propertyToString(property, value));
    }

    public void setShutterSpeed(int index) {
        // index points into the allowed list; an out-of-range index throws on the caller's thread.
        setProperty(1, shutterSpeedValues.get(index));
    }

    public void setApertureValue(int index) {
        setProperty(2, apertureValueValues.get(index));
    }

    public void setISO(int index) {
        setProperty(3, ISOValueValues.get(index));
    }

    /**
     * Bracketing steps. stop: 0 a third, 1 a half, n > 1 (n - 1) whole stops. The first step moves
     * count steps down from current, the others one step up. False when the camera has no such value.
     */
    public boolean setShutterSpeedAlt(int stop, int current, boolean first, int count) {
        // Only a value that matches the target closely enough is written; otherwise nothing is
        // queued.
        Integer v = bracketValue(1, shutterSpeedValues, stop, current, first, count);
        if (v == null) return false;
        shutterSpeed = v;
        setProperty(1, v);
        return true;
    }

    public boolean setISOAlt(int stop, int current, boolean first, int count) {
        Integer v = bracketValue(3, ISOValueValues, stop, current, first, count);
        if (v == null) return false;
        ISOValue = v;
        setProperty(3, v);
        return true;
    }

    public boolean setApertureAlt(int stop, int current, boolean first, int count) {
        Integer v = bracketValue(2, apertureValueValues, stop, current, first, count);
        if (v == null) return false;
        apertureValue = v;
        setProperty(2, v);
        return true;
    }

    private Integer bracketValue(int property, List<Integer> allowed, int stop, int current, boolean first, int count) {
        // Steps on the 24-per-stop scale: a third is 8, a half 12, stop n is 24 * (n - 1). For
        // example, stop 0, first, count 2 targets current - 16.
        int step = stop == 0 ? 8 : stop == 1 ? 12 : 24 * (stop - 1);
        int target = stops24(property, current) + (first ? -count * step : step);
        Integer best = null;
        for (int v : allowed) {
            int d = Math.abs(stops24(property, v) - target);
            // Accepts a distance of at most 2 to absorb rounding. The strict less-than keeps the
            // first of equally close values.
            if (d <= 2 && (best == null || d < Math.abs(stops24(property, best) - target))) best = v;
        }
        return best;
    }

    /** The value on a scale of 24 steps per stop. */
    protected int stops24(int property, int value) {
        // Non-positive values are placed far below any target so they never match; half of
        // MIN_VALUE keeps the later subtraction from overflowing.
        if (value <= 0) return Integer.MIN_VALUE / 2;
        double log2 = Math.log(value) / Math.log(2);
        // Property 2 uses 48 per doubling, so values a factor of √2 apart land 24 apart. Others
        // use 24: for example, 100 gives 159 and 200 gives 183.
        return (int) Math.round(property == 2 ? 48 * log2 : 24 * log2);
    }

    // --- capture and the features standard PTP lacks ---

    public void capture() {
        enqueue(() -> {
            // Storage 0 and format 0 are passed. Then up to 5 polls, 300 ms apart, look for
            // handles not in knownObjects.
            transact(INITIATE_CAPTURE, null, 0, 0);
            // The loop also ends once the latest transaction is refused. The first round that
            // finds a new handle ends the command after reporting every new one.
            for (int i = 0; i < 5 && responseCode == RESPONSE_OK; i++) {
                boolean found = false;
                for (int handle : objectHandles()) {
                    if (knownObjects.add(handle)) {
                        ObjectInfo info = objectInfo(handle);
                        // Format 0 when object info is refused.
                        int format = info == null ? 0 : info.objectFormat;
                        post(() -> listener.objectAdded(handle, format));
                        found = true;
                    }
                }
                if (found) return;
                Thread.sleep(300);
            }
        });
    }

    /**
     * No standard operation exists, so nothing is sent.
     */
    public void focus() {
    }

    public void autoFocus() {
        focus();
    }

    public void enableAF() {
        afEnabled = true;
    }

    public void disableAF() {
        afEnabled = false;
    }

    public boolean isLiveViewSupported() {
        return false;
    }

    public boolean isLiveViewOpen() {
        return false;
    }

    public boolean isLiveViewAfAreaSupported() {
        return false;
    }

    public boolean isDriveLensSupported() {
        return false;
    }

    public boolean isBulbSupported() {
        return false;
    }

    public boolean isRecordingSupported() {
        return false;
    }

    public boolean isRecording() {
        return false;
    }

    public void setLiveView(boolean enabled, Context context) {
    }

    /** Asks for the next frame; reuse is a frame the view no longer shows. */
    public void getLiveViewPicture(LiveViewData reuse) {
    }

    /** x, y in pixels of the live view frame. */
    public void setLiveViewAfArea(float x, float y) {
    }

    /** direction 1 near, 2 far; steps 1 to 3 (small to large). */
    public void driveLens(int direction, int steps) {
    }

    public void bulbStart(Context context) {
    }

    public void bulbEnd(Context context) {
    }

    public void startRec(Context context) {
    }

    public void stopRec(Context context) {
    }

    public List<FocusPoint> getFocusPoints() {
        return new ArrayList<>();
    }

    public void setFocusPoint(int id) {
        // Queued like any other property write.
        setProperty(13, id);
    }

    /** Loads a new picture and reports it with capturedPictureReceived. */
    public void retrievePicture(int objectHandle) {
        enqueue(() -> {
            ObjectInfo info = objectInfo(objectHandle);
            Bitmap thumb = decode(transact(GET_THUMB, null, objectHandle), 1);
            byte[] data = transact(GET_OBJECT, null, objectHandle);
            // Doubles the sample size until width / sample is at most 4096; for example, 6000 px
            // gives sample 2, which decodes at 3000 px.
            int sample = 1;
            while (info != null && info.imagePixWidth / sample > 4096) sample *= 2;
            Bitmap image = decode(data, sample);
            if (info != null && image != null) {
                // The thumbnail falls back to the image when it is missing or undecodable. Nothing
                // is posted when info or the image failed.
                post(() -> listener.capturedPictureReceived(objectHandle, info.filename, thumb != null ? thumb : image, image));
            }
        });
    }

    // --- gallery ---

    protected ObjectInfo objectInfo(int handle) throws IOException {
        byte[] d = transact(GET_OBJECT_INFO, null, handle);
        // null when refused.
        return responseCode == RESPONSE_OK ? new ObjectInfo(wrap(d)) : null;
    }

    private Set<Integer> objectHandles() throws IOException {
        Set<Integer> handles = new HashSet<>();
        // Handles from all storages (0xFFFFFFFF), with format and association both 0.
        for (int h : PacketUtil.readU32Array(wrap(transact(GET_OBJECT_HANDLES, null, 0xFFFFFFFF, 0, 0)))) {
            handles.add(h);
        }
        return handles;
    }

    private static Bitmap decode(byte[] data, int sample) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        // Empty data gives null without calling the decoder.
        return data.length == 0 ? null : BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public void retrieveStorages(StorageInfoListener l) {
        enqueue(() -> {
            // Refused storages are skipped, and onAllStoragesFound is posted after the loop in any
            // case.
            for (int id : PacketUtil.readU32Array(wrap(transact(GET_STORAGE_IDS, null)))) {
                ByteBuffer b = wrap(transact(GET_STORAGE_INFO, null, id));
                if (responseCode != RESPONSE_OK) continue;
                // Offset 26 skips the fixed StorageInfo fields (three u16, two u64, one u32) to
                // reach the description and volume label strings.
                b.position(26);
                String description = PacketUtil.readString(b), label = PacketUtil.readString(b);
                // The label is used when the description is empty.
                post(() -> l.onStorageFound(id, description.isEmpty() ? label : description));
            }
            post(l::onAllStoragesFound);
        });
    }

    /** objectFormat 0: all objects. */
    public void retrieveImageHandles(RetrieveImageHandlesListener l, int storageId, int objectFormat) {
        enqueue(() -> {
            // A refused request yields an empty array.
            int[] handles = PacketUtil.readU32Array(wrap(transact(GET_OBJECT_HANDLES, null, storageId, objectFormat, 0)));
            post(() -> l.onImageHandlesRetrieved(handles));
        });
    }

    /** info is null when the camera refused. */
    public void retrieveImageInfo(RetrieveImageInfoListener l, View view, int objectHandle, int index) {
        enqueue(() -> {
            ObjectInfo info = objectInfo(objectHandle);
            // thumb is null when the camera sends no thumbnail.
            Bitmap thumb = decode(transact(GET_THUMB, null, objectHandle), 1);
            post(() -> l.onImageInfoRetrieved(view, info, thumb, index));
        });
    }

    public Command retrieveImageInfo(GalleryPageDataHolder holder) {
        // The holder callbacks run on the camera thread. The returned Command lets the caller
        // chain then().
        return enqueueImage(() -> {
            ObjectInfo info = objectInfo(holder.objectHandle);
            if (info == null) {
                holder.onFailed();
                return;
            }
            holder.onInfoLoaded(info, decode(transact(GET_THUMB, null, holder.objectHandle), 1));
        });
    }

    /** Downloads the object in chunks: onChunkLoaded gets USB data containers, onWirelessChunkLoaded the bytes. */
    public void retrieveImage(GalleryPageDataHolder holder) {
        // Captured at call time, so a later clearQueue also stops this download at the next chunk,
        // even after it has started.
        int generation = imageGeneration;
        enqueueImage(() -> {
            ObjectInfo info = holder.info;
            // Asks for currentChunkSize bytes each round, reading it fresh each time. For example,
            // 1,000,000 bytes in 262,144-byte chunks takes 4 requests, the last from offset
            // 786,432.
            for (int offset = 0; info != null && offset < info.objectCompressedSize && generation == imageGeneration; ) {
                byte[] d = transact(GET_PARTIAL_OBJECT, null, holder.objectHandle, offset, holder.currentChunkSize);
                if (responseCode != RESPONSE_OK || d.length == 0) {
                    // A refused or empty chunk ends the download through onFailed.
                    holder.onFailed();
                    return;
                }
                offset += d.length;
                if (tcpConnection != null) {
                    holder.onWirelessChunkLoaded(d, d.length);
                } else {
                    // USB holders get each chunk inside a type 2 data container with id 0, 12
                    // bytes longer than the chunk.
                    byte[] c = container(2, GET_PARTIAL_OBJECT, 0, d);
                    holder.onChunkLoaded(c, c.length);
                }
            }
        });
    }

    public Command deleteImage(GalleryPageDataHolder holder) {
        // The second parameter is the format code, which is 0 here.
        return enqueueImage(() -> transact(DELETE_OBJECT, null, holder.objectHandle, 0));
    }

    /** Drops the waiting picture loads and stops the running download. */
    public void clearQueue() {
        // The bump stops a running retrieveImage. removeIf drops queued image commands, whose
        // then() callbacks therefore never run.
        imageGeneration++;
        queue.removeIf(c -> c.image);
    }
}
