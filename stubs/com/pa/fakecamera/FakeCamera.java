/*
 * Every operation goes through the one synchronized operation method. It answers GetDeviceInfo and
 * OpenSession at any time, and refuses every other code with SESSION_NOT_OPEN until a session is
 * open. All later operations read and change the same property and object maps. On the Canon path,
 * each change is also queued as an EOS event record, and the next GetEvent drains that queue.
 */
package com.pa.fakecamera;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in camera (stubs/, not app code): replaces a real Canon EOS or Nikon camera for the app's
 * runs and tests. This class is its PTP engine and its whole state: the properties the session shows
 * (each with a current and its allowed values), one storage holding a few pictures, a CR3 file and a
 * short video made at start, and what captures add. It answers PTP operations from that state, the
 * way an EOS body does on the Canon path (vendor 0x04A9: EOS operations, the event records of
 * GetEvent, live view data) and as a plain PTP camera on the Nikon path (vendor 0x04B0). The same
 * engine is fed by {@link PtpIpServer} (Wi-Fi: PTP/IP, SSDP, description XML) and {@link UsbPump}
 * (USB containers through Robolectric's USB shadows).
 *
 * Manual run: {@code java -cp <classes> com.pa.fakecamera.FakeCamera [canon|nikon] [address]}.
 */
public class FakeCamera {

    public static final int CANON = 0x04A9, NIKON = 0x04B0;

    // PTP response codes
    static final int OK = 0x2001, GENERAL_ERROR = 0x2002, SESSION_NOT_OPEN = 0x2003,
            OPERATION_NOT_SUPPORTED = 0x2005, INVALID_STORAGE_ID = 0x2008, INVALID_OBJECT_HANDLE = 0x2009,
            PROP_NOT_SUPPORTED = 0x200A, ACCESS_DENIED = 0x200F, INVALID_PROP_VALUE = 0x201C,
            INVALID_PARAMETER = 0x201D, SESSION_ALREADY_OPEN = 0x201E, EOS_NOT_READY = 0xA102;

    // EOS event record types (GetEvent data)
    static final int EOS_OBJECT_ADDED = 0xC181, EOS_PROP_CHANGED = 0xC189, EOS_PROP_DESC_CHANGED = 0xC18A;

    static final int STORAGE_ID = 0x00010001;
    static final int FORMAT_JPEG = 0x3801, FORMAT_CR3 = 0xB108, FORMAT_CANON_MP4 = 0xB105, FORMAT_MOV = 0x300D;
    static final int LIVE_VIEW_WIDTH = 480, LIVE_VIEW_HEIGHT = 320;

    /** Answer to one operation: response code and parameters, and the data the camera sends. */
    public static class Reply {
        public final int code;
        public final int[] params;
        public final byte[] data;

        Reply(int code, byte[] data, int... params) {
            this.code = code;
            this.data = data;
            this.params = params;
        }
    }

    /** A device property: PTP data type, current value and the allowed ones (empty: any value). */
    static class Prop {
        final int code, dataType;
        int value;
        final int[] allowed;
        final boolean writable;

        Prop(int code, int dataType, int value, boolean writable, int... allowed) {
            this.code = code;
            this.dataType = dataType;
            this.value = value;
            this.writable = writable;
            this.allowed = allowed;
        }

        boolean allows(int v) {
            if (allowed.length == 0) {
                return true;
            }
            for (int a : allowed) {
                if (a == v) {
                    return true;
                }
            }
            return false;
        }
    }

    /** An object on the storage. */
    static class Obj {
        final int handle, format, width, height;
        final String name, date;
        final byte[] data, thumb;

        Obj(int handle, int format, String name, byte[] data, byte[] thumb, int width, int height, String date) {
            this.handle = handle;
            this.format = format;
            this.name = name;
            this.data = data;
            this.thumb = thumb;
            this.width = width;
            this.height = height;
            this.date = date;
        }
    }

    public final int vendorId;
    public final String manufacturer, model, serialNumber;
    final Map<Integer, Prop> props = new LinkedHashMap<>();
    final Map<Integer, Obj> objects = new LinkedHashMap<>();
    /** EOS event records not yet fetched by GetEvent. */
    final List<byte[]> eosEvents = new ArrayList<>();

    boolean sessionOpen;
    int nextHandle = 0x1001;
    int fileNumber = 1;
    int frameNumber;
    boolean pressed;
    long bulbStart;
    int availableShots = 999;

    public FakeCamera(int vendorId) {
        this.vendorId = vendorId;
        boolean canon = vendorId == CANON;
        manufacturer = canon ? "Canon Inc." : "Nikon Corporation";
        model = canon ? "Canon EOS Stand-in" : "Nikon Stand-in";
        serialNumber = canon ? "0123456789AB" : "3012345";
        Properties.addAll(this);
        takePicture(FORMAT_JPEG, 0);
        takePicture(FORMAT_JPEG, 0);
        takePicture(FORMAT_CR3, 0);
        takeVideo();
        eosEvents.clear();
    }

    public boolean isCanon() {
        return vendorId == CANON;
    }

    /** Operations whose data phase goes from the host to the camera. */
    public boolean expectsData(int code) {
        return code == 0x1016 || code == 0x9110;
    }

    /** Handles one operation; {@code data} is what the host sent in the data phase, else null. */
    public synchronized Reply operation(int code, int[] params, byte[] data) {
        int p1 = params.length > 0 ? params[0] : 0;
        int p2 = params.length > 1 ? params[1] : 0;
        int p3 = params.length > 2 ? params[2] : 0;
        if (code == 0x1001) {
            return new Reply(OK, deviceInfo());
        }
        // OpenSession ignores its session ID parameter, and its SESSION_ALREADY_OPEN reply carries
        // no parameters. A PTP camera refuses ID 0 with InvalidParameter and returns the open
        // session's ID with SessionAlreadyOpen.
        if (code == 0x1002) {
            if (sessionOpen) {
                return new Reply(SESSION_ALREADY_OPEN, null);
            }
            sessionOpen = true;
            return new Reply(OK, null);
        }
        if (!sessionOpen) {
            return new Reply(SESSION_NOT_OPEN, null);
        }
        Obj obj = objects.get(p1);
        switch (code) {
            case 0x1003: // CloseSession
                closeSession();
                return new Reply(OK, null);
            case 0x1004: // GetStorageIDs
                return new Reply(OK, new PtpData().u32s(new int[] {STORAGE_ID}).toBytes());
            case 0x1005: // GetStorageInfo
                return p1 == STORAGE_ID ? new Reply(OK, storageInfo()) : new Reply(INVALID_STORAGE_ID, null);
            // The parent-association parameter is ignored, so a request for the children of any
            // handle lists all objects, where a PTP camera lists only those under that parent.
            case 0x1007: // GetObjectHandles
                return new Reply(OK, new PtpData().u32s(handles(p1, p2)).toBytes());
            case 0x1008: // GetObjectInfo
                return obj == null ? new Reply(INVALID_OBJECT_HANDLE, null) : new Reply(OK, objectInfo(obj));
            case 0x1009: // GetObject
                return obj == null ? new Reply(INVALID_OBJECT_HANDLE, null) : new Reply(OK, obj.data);
            case 0x100A: // GetThumb
                return obj == null ? new Reply(INVALID_OBJECT_HANDLE, null) : new Reply(OK, obj.thumb);
            // A PTP camera deletes every object when the handle is 0xFFFFFFFF. Here that handle
            // finds no object and gets INVALID_OBJECT_HANDLE.
            case 0x100B: // DeleteObject
                if (obj == null) {
                    return new Reply(INVALID_OBJECT_HANDLE, null);
                }
                objects.remove(p1);
                return new Reply(OK, null);
            case 0x101B: { // GetPartialObject
                if (obj == null) {
                    return new Reply(INVALID_OBJECT_HANDLE, null);
                }
                int from = Math.min(p2 & 0x7FFFFFFF, obj.data.length);
                int count = Math.min(p3 & 0x7FFFFFFF, obj.data.length - from);
                return new Reply(OK, Arrays.copyOfRange(obj.data, from, from + count), count);
            }
            default:
                return isCanon() ? eosOperation(code, p1, p2, data) : ptpOperation(code, p1, data);
        }
    }

    /** The property and capture operations of a plain PTP camera (Nikon path). */
    private Reply ptpOperation(int code, int p1, byte[] data) {
        Prop prop = props.get(p1);
        switch (code) {
            // A PTP camera follows InitiateCapture with ObjectAdded and CaptureComplete events.
            // Here the picture is only stored: nothing in this class reports it, and the Nikon
            // device info lists no event codes. The storage and format parameters are also
            // ignored, and the picture is always a JPEG.
            case 0x100E: // InitiateCapture
                takePicture(FORMAT_JPEG, 0);
                availableShots = Math.max(0, availableShots - 1);
                return new Reply(OK, null);
            case 0x1014: // GetDevicePropDesc
                return prop == null ? new Reply(PROP_NOT_SUPPORTED, null) : new Reply(OK, propDesc(prop));
            case 0x1015: // GetDevicePropValue
                return prop == null ? new Reply(PROP_NOT_SUPPORTED, null)
                        : new Reply(OK, new PtpData().value(prop.dataType, prop.value).toBytes());
            case 0x1016: // SetDevicePropValue
                if (prop == null || data == null) {
                    return new Reply(PROP_NOT_SUPPORTED, null);
                }
                return new Reply(setProperty(p1, PtpData.readValue(PtpData.le(data), prop.dataType)), null);
            default:
                return new Reply(OPERATION_NOT_SUPPORTED, null);
        }
    }

    /** The EOS operations (Canon path). */
    private Reply eosOperation(int code, int p1, int p2, byte[] data) {
        switch (code) {
            case 0x9114: // SetRemoteMode
                return new Reply(OK, null);
            case 0x9115: // SetEventMode: the next GetEvent reports every property
                eosEvents.clear();
                for (Prop prop : props.values()) {
                    eosEvents.add(propDescRecord(prop));
                    eosEvents.add(propChangedRecord(prop));
                }
                return new Reply(OK, null);
            case 0x9116: { // GetEvent: the records kept since the last one, then the closing record
                PtpData d = new PtpData();
                for (byte[] record : eosEvents) {
                    d.bytes(record);
                }
                eosEvents.clear();
                return new Reply(OK, d.u32(8).u32(0).toBytes());
            }
            case 0x9110: { // SetDevicePropValueEx: size, property, value
                if (data == null || data.length < 12) {
                    return new Reply(INVALID_PARAMETER, null);
                }
                ByteBuffer b = PtpData.le(data);
                int prop = b.getInt(4);
                int value = b.getInt(8);
                int before = props.containsKey(prop) ? props.get(prop).value : 0;
                int result = setProperty(prop, value);
                if (result == OK && prop == Properties.EOS_RECORD_STATUS && before == 4 && value == 0) {
                    takeVideo();
                }
                return new Reply(result, null);
            }
            case 0x9128: // RemoteReleaseOn: 3 = full press
                pressed = (p1 & 2) != 0;
                return new Reply(OK, null);
            case 0x9129: // RemoteReleaseOff: the picture is taken as the button comes up
                if (pressed) {
                    pressed = false;
                    capture(0);
                }
                return new Reply(OK, null);
            case 0x9125: // BulbStart
                bulbStart = System.currentTimeMillis();
                return new Reply(OK, null);
            case 0x9126: // BulbEnd
                if (bulbStart == 0) {
                    return new Reply(GENERAL_ERROR, null);
                }
                capture((int) Math.max(1, (System.currentTimeMillis() - bulbStart + 500) / 1000));
                bulbStart = 0;
                return new Reply(OK, null);
            case 0x9153: // GetViewFinderData
                if (props.get(Properties.EVF_OUTPUT_DEVICE).value != 2) {
                    return new Reply(EOS_NOT_READY, null);
                }
                byte[] frame = Pictures.jpeg(LIVE_VIEW_WIDTH, LIVE_VIEW_HEIGHT, frameNumber++);
                return new Reply(OK, new PtpData().u32(frame.length + 8).u32(1).bytes(frame).toBytes());
            case 0x9154: // DoAf: focuses unless the lens is on manual
                return new Reply(props.get(Properties.EOS_FOCUS_MODE).value == 3 ? GENERAL_ERROR : OK, null);
            case 0x9155: // DriveLens: near 1..3, far 0x8001..0x8003
                return new Reply((p1 & 0x7FFF) >= 1 && (p1 & 0x7FFF) <= 3 && (p1 & ~0x8003) == 0
                        ? OK : INVALID_PARAMETER, null);
            case 0x915A: // SetLiveAfFrame: a point of the live view picture
                return new Reply(p1 >= 0 && p1 < LIVE_VIEW_WIDTH && p2 >= 0 && p2 < LIVE_VIEW_HEIGHT
                        ? OK : INVALID_PARAMETER, null);
            default:
                return new Reply(OPERATION_NOT_SUPPORTED, null);
        }
    }

    void closeSession() {
        sessionOpen = false;
        pressed = false;
        bulbStart = 0;
        eosEvents.clear();
        if (isCanon()) {
            props.get(Properties.EVF_OUTPUT_DEVICE).value = 0;
            props.get(Properties.EOS_RECORD_STATUS).value = 0;
        }
    }

    /** Sets a property the host may write now; on the Canon path reports it to the next GetEvent. */
    int setProperty(int code, int value) {
        Prop prop = props.get(code);
        if (prop == null) {
            return PROP_NOT_SUPPORTED;
        }
        if (!prop.writable || !Properties.settable(this, code)) {
            return ACCESS_DENIED;
        }
        if (!prop.allows(value)) {
            return INVALID_PROP_VALUE;
        }
        prop.value = value;
        if (isCanon()) {
            eosEvents.add(propChangedRecord(prop));
            Prop level = props.get(Properties.EOS_EXPOSURE_LEVEL);
            int now = Properties.exposureLevel(this);
            if (level.value != now) {
                level.value = now;
                eosEvents.add(propChangedRecord(level));
            }
        }
        return OK;
    }

    /** Takes a picture with the current exposure (bulb: for the given seconds) and reports it. */
    private void capture(int bulbSeconds) {
        takePicture(FORMAT_JPEG, bulbSeconds);
        availableShots = Math.max(0, availableShots - 1);
        Prop shots = props.get(Properties.EOS_AVAILABLE_SHOTS);
        shots.value = availableShots;
        eosEvents.add(propChangedRecord(shots));
    }

    private void takePicture(int format, int bulbSeconds) {
        int n = fileNumber++;
        int[] exposure = Properties.exposure(this);
        if (bulbSeconds > 0) {
            exposure[0] = bulbSeconds;
            exposure[1] = 1;
        }
        String date = now();
        byte[] data = Pictures.withExif(Pictures.jpeg(640, 426, n), manufacturer, model,
                exposure[0], exposure[1], exposure[2], exposure[3], date);
        String name = String.format(Locale.US, "IMG_%04d.JPG", n);
        if (format == FORMAT_CR3) {
            data = Pictures.cr3(Pictures.jpeg(320, 213, n), 320, 213, data);
            name = String.format(Locale.US, "IMG_%04d.CR3", n);
        }
        addObject(new Obj(nextHandle++, format, name, data, Pictures.jpeg(160, 106, n), 640, 426, date));
    }

    private void takeVideo() {
        int n = fileNumber++;
        byte[] frame = Pictures.jpeg(160, 106, n);
        addObject(new Obj(nextHandle++, isCanon() ? FORMAT_CANON_MP4 : FORMAT_MOV,
                String.format(Locale.US, isCanon() ? "MVI_%04d.MP4" : "DSC_%04d.MOV", n),
                Pictures.mp4(2000, frame), frame, 160, 106, now()));
    }

    private void addObject(Obj obj) {
        objects.put(obj.handle, obj);
        if (isCanon()) {
            eosEvents.add(new PtpData().u32(28).u32(EOS_OBJECT_ADDED).u32(obj.handle).u32(STORAGE_ID)
                    .u32(obj.format).u32(obj.data.length).u32(0).toBytes());
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date());
    }

    private int[] handles(int storage, int format) {
        if (storage != STORAGE_ID && storage != 0xFFFFFFFF) {
            return new int[0];
        }
        List<Integer> list = new ArrayList<>();
        for (Obj o : objects.values()) {
            if (format == 0 || format == o.format) {
                list.add(o.handle);
            }
        }
        int[] handles = new int[list.size()];
        for (int i = 0; i < handles.length; i++) {
            handles[i] = list.get(i);
        }
        return handles;
    }

    private static byte[] propChangedRecord(Prop prop) {
        return new PtpData().u32(16).u32(EOS_PROP_CHANGED).u32(prop.code).u32(prop.value).toBytes();
    }

    private static byte[] propDescRecord(Prop prop) {
        PtpData d = new PtpData().u32(20 + 4 * prop.allowed.length).u32(EOS_PROP_DESC_CHANGED)
                .u32(prop.code).u32(6).u32(prop.allowed.length);
        for (int v : prop.allowed) {
            d.u32(v);
        }
        return d.toBytes();
    }

    private byte[] deviceInfo() {
        int[] operations = isCanon()
                ? new int[] {0x1001, 0x1002, 0x1003, 0x1004, 0x1005, 0x1007, 0x1008, 0x1009, 0x100A, 0x100B,
                0x101B, 0x9110, 0x9114, 0x9115, 0x9116, 0x9125, 0x9126, 0x9128, 0x9129, 0x9153, 0x9154,
                0x9155, 0x915A}
                : new int[] {0x1001, 0x1002, 0x1003, 0x1004, 0x1005, 0x1007, 0x1008, 0x1009, 0x100A, 0x100B,
                0x100E, 0x1014, 0x1015, 0x1016, 0x101B};
        int[] eventCodes = isCanon() ? new int[] {EOS_OBJECT_ADDED, EOS_PROP_CHANGED, EOS_PROP_DESC_CHANGED}
                : new int[0];
        int[] propCodes = new int[props.size()];
        int i = 0;
        for (int code : props.keySet()) {
            propCodes[i++] = code;
        }
        return new PtpData().u16(100).u32(isCanon() ? 11 : 10).u16(100).str("")
                .u16(0).u16s(operations).u16s(eventCodes).u16s(propCodes)
                .u16s(new int[] {FORMAT_JPEG}).u16s(new int[] {FORMAT_JPEG, FORMAT_CR3, FORMAT_CANON_MP4, FORMAT_MOV})
                .str(manufacturer).str(model).str("1.0.0").str(serialNumber).toBytes();
    }

    private byte[] storageInfo() {
        long used = 0;
        for (Obj o : objects.values()) {
            used += o.data.length;
        }
        long capacity = 32L * 1024 * 1024 * 1024;
        return new PtpData().u16(4).u16(3).u16(0).u64(capacity).u64(capacity - used)
                .u32(availableShots).str("SD card").str(isCanon() ? "EOS_DIGITAL" : "NIKON").toBytes();
    }

    private byte[] objectInfo(Obj o) {
        return new PtpData().u32(STORAGE_ID).u16(o.format).u16(0).u32(o.data.length)
                .u16(FORMAT_JPEG).u32(o.thumb.length).u32(160).u32(106)
                .u32(o.width).u32(o.height).u32(24).u32(0).u16(0).u32(0).u32(0)
                .str(o.name).str(o.date.replace(":", "").replace(" ", "T")).str("").str("").toBytes();
    }

    private static byte[] propDesc(Prop prop) {
        PtpData d = new PtpData().u16(prop.code).u16(prop.dataType).u8(prop.writable ? 1 : 0)
                .value(prop.dataType, prop.value).value(prop.dataType, prop.value);
        if (prop.allowed.length == 0) {
            return d.u8(0).toBytes();
        }
        d.u8(2).u16(prop.allowed.length);
        for (int v : prop.allowed) {
            d.value(prop.dataType, v);
        }
        return d.toBytes();
    }

    /** Starts the stand-in camera on Wi-Fi until the process ends: [canon|nikon] [loopback address]. */
    public static void main(String[] args) throws Exception {
        int vendor = args.length > 0 && args[0].equalsIgnoreCase("nikon") ? NIKON : CANON;
        String address = args.length > 1 ? args[1] : "127.0.0.2";
        PtpIpServer server = new PtpIpServer(new FakeCamera(vendor), address);
        server.start();
        System.out.println("Stand-in camera " + server.camera.model + " on " + address + ": PTP/IP "
                + PtpIpServer.PTP_IP_PORT + (vendor == CANON ? ", SSDP 1900, " + server.descriptionUrl() : ""));
        Thread.currentThread().join();
    }
}
