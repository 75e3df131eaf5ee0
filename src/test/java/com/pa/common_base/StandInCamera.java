package com.pa.common_base;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.IBinder;
import android.os.Parcelable;

import com.android.vending.billing.InAppBillingStandIn;
import com.pa.common_base.wireless.Listener;
import com.pa.common_base.wireless.TcpClient;
import com.pa.fakecamera.FakeCamera;
import com.pa.fakecamera.PtpIpServer;
import com.pa.fakecamera.UsbPump;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowUsbRequest;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test fixture: the stand-in camera joined to the app as the setup wizard or a USB cable joins a camera,
 * and the Play Store's billing stand-in, which the main screen binds at launch.
 */
public final class StandInCamera {

    /** Keeps the connection the app opens, so the stand-in can be wired to it (use with @Config(shadows = ...)). */
    @Implements(UsbManager.class)
    public static class KeepingUsbManager extends ShadowUsbManager {
        /**
         * Static, so it holds the last connection opened in any test until another open replaces
         * it.
         */
        public static UsbDeviceConnection opened;

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // The connection is kept as well as returned to the app.
            return opened = super.openDevice(device);
        }
    }

    /**
     * The app's bulk IN read as a USB host serves it (in all tests, by robolectric.properties; Robolectric's
     * own reads a byte stream): each write of the stand-in is one packet; a read takes packets until it is
     * full or a packet is shorter than the endpoint's packet size, and a packet longer than the room left
     * overflows, its other bytes lost. A read fails once the stand-in's thread has ended (cable pulled).
     */
    @Implements(UsbRequest.class)
    public static class BulkInRequest extends ShadowUsbRequest {
        private final LinkedBlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
        private volatile Thread sender;
        private int packetSize;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            // The packet size comes from the endpoint, 512 for the bulk endpoints that plugIn
            // builds.
            packetSize = endpoint.getMaxPacketSize();
            if (!super.initialize(connection, endpoint)) {
                return false;
            }
            // Replaces the pipe that Robolectric's shadow writes into, so each write becomes one
            // queued packet instead of bytes in a stream. The field name must match the private
            // field in ShadowUsbRequest.
            ReflectionHelpers.setField(ShadowUsbRequest.class, this, "incomingDataPipedOutputStream", new PipedOutputStream() {
                @Override
                public void write(byte[] b, int off, int len) {
                    // Recorded so that queue can tell when the writing thread has ended.
                    sender = Thread.currentThread();
                    // Copied, because the writer may reuse its array after the call.
                    packets.add(Arrays.copyOfRange(b, off, off + len));
                }
            });
            return true;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            try {
                // room counts down from the requested length. With length 1024: packets of 512 and
                // 512 fill it, while 512 then 100 ends early on the short packet.
                for (int room = length; ; ) {
                    // Polling in 100 ms slices lets a read notice that the sender has ended.
                    // Before the first write, sender is null and the read waits indefinitely.
                    byte[] packet = packets.poll(100, TimeUnit.MILLISECONDS);
                    if (packet == null) {
                        if (sender != null && !sender.isAlive()) {
                            return false;
                        }
                        continue;
                    }
                    // Only room bytes are copied. With room 100 and a 512-byte packet, 100 bytes
                    // land, room becomes -412, and the read returns true.
                    buffer.put(packet, 0, Math.min(packet.length, room));
                    room -= packet.length;
                    // A short packet ends the read even with room left, and a zero-length packet
                    // does too.
                    if (room <= 0 || packet.length < packetSize) {
                        return true;
                    }
                }
            } catch (InterruptedException e) {
                // An interrupted read fails like a pulled cable.
                return false;
            }
        }
    }

    /** Registers a billing stand-in for the billing bind intent, as the device's Play Store answers it. */
    public static InAppBillingStandIn playStore() {
        InAppBillingStandIn billing = new InAppBillingStandIn();
        // Action and package must match the app's bind intent exactly, or the bind finds no
        // service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        return billing;
    }

    /** Runs the main looper until the condition holds (60 s at most: USB transfers under Robolectric are slow). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 3000 rounds of 20 ms give about 60 s, plus the time spent idling.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One last idle runs whatever the final change posted. If the condition still fails, the
        // test fails.
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the stand-in on a loopback address and makes the PTP/IP connection that the setup wizard makes. */
    public static PtpIpServer overWifi(int kind, String address) throws IOException, InterruptedException {
        PtpIpServer server = new PtpIpServer(new FakeCamera(kind), address);
        server.start();
        final boolean[] joined = {false};
        Listener.CameraConnectedListener listener = new Listener.CameraConnectedListener() {
            public void onCameraConnected(WirelessCameraInfo camera) { joined[0] = true; }
            public void onPacketReadFailed() { }
        };
        String guid = "00112233445566778899aabbccddeeff";
        // Canon connects through the Location URL of the server's description. Other kinds read
        // camera.address, which is set here and not cleared.
        if (kind == FakeCamera.CANON) {
            new TcpClient(new WirelessCameraInfo("Location: " + server.descriptionUrl()), guid, true, listener);
        } else {
            System.setProperty("camera.address", address);
            new TcpClient(false, guid, listener);
        }
        // Returns only once onCameraConnected has fired.
        await(() -> joined[0]);
        return server;
    }

    /** Plugs a camera of that vendor in on USB, with the permission granted. */
    public static UsbDevice plugIn(int vendor) {
        // USB interface class 6, subclass 1, protocol 1 is the still-image (PTP) class.
        UsbInterface ptp = new UsbInterface(0, 0, "PTP", 6, 1, 1);
        // Endpoints are bulk OUT 0x01 and bulk IN 0x82, both 512 bytes, plus interrupt IN 0x83 of
        // 8 bytes. Bit 7 of the address marks IN.
        ptp.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, 2, 512, 0), new UsbEndpoint(0x82, 2, 512, 0),
                new UsbEndpoint(0x83, 3, 8, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "PTP", 0, 0);
        configuration.setInterfaces(new Parcelable[]{ptp});
        IUsbSerialReader serial = new IUsbSerialReader() {
            public String getSerial(String packageName) { return "1"; }
            public IBinder asBinder() { return null; }
        };
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendor, 0x0428, 0, 0, 0, "maker",
                "camera", "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(serial);
        // The true argument grants permission, so the app never has to ask.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Wires the stand-in to the USB connection the app opened (with KeepingUsbManager). */
    public static UsbPump wire(int kind) throws ReflectiveOperationException {
        // opened is set only if the app opened the device with KeepingUsbManager active; otherwise
        // it is null.
        return UsbPump.wire(new FakeCamera(kind), shadowOf(KeepingUsbManager.opened));
    }
}
