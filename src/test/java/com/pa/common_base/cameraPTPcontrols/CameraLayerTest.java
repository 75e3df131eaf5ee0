package com.pa.common_base.cameraPTPcontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Parcelable;

import com.pa.common_base.WirelessCameraInfo;
import com.pa.common_base.cameraPTPcontrols.model.LiveViewData;
import com.pa.common_base.util.Utilities;
import com.pa.common_base.wireless.Listener;
import com.pa.common_base.wireless.TcpClient;
import com.pa.fakecamera.FakeCamera;
import com.pa.fakecamera.PtpIpServer;
import com.pa.fakecamera.UsbPump;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The camera layer against the stand-in camera: Canon over PTP/IP, a standard PTP camera over USB. */
@RunWith(RobolectricTestRunner.class)
public class CameraLayerTest {

    /** Keeps the connection the camera layer opens, so the stand-in can be wired to it. */
    @Implements(UsbManager.class)
    public static class KeepingUsbManager extends ShadowUsbManager {
        static UsbDeviceConnection opened;

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return opened = super.openDevice(device);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final PtpCamera.CameraListener recorder = new PtpCamera.CameraListener() {
        public void cameraStarted(PtpCamera camera) { events.add("started"); }
        public void cameraStopped(PtpCamera camera) { events.add("stopped"); }
        public void propertyChanged(int property, int value) { events.add(property + "=" + value); }
        public void propertyDescChanged(int property, int[] values) { }
        public void focusStarted() { }
        public void focusEnded(boolean hasFocused) { events.add("focused " + hasFocused); }
        public void liveViewStarted() { events.add("live view"); }
        public void liveViewStopped() { }
        public void liveViewData(LiveViewData data) { if (data != null && data.bitmap != null) events.add("frame"); }
        public void capturedPictureReceived(int objectHandle, String filename, Bitmap thumbnail, Bitmap image) { events.add("picture " + filename); }
        public void objectAdded(int objectHandle, int objectFormat) { events.add("added " + objectHandle + " " + objectFormat); }
    };

    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(events.toString(), condition.getAsBoolean());
    }

    private int added() {
        for (String e : events) {
            if (e.startsWith("added ") && e.endsWith(" 14337")) return Integer.parseInt(e.split(" ")[1]);
        }
        return 0;
    }

    @Test
    public void canonOverPtpIp() throws Exception {
        PtpIpServer server = new PtpIpServer(new FakeCamera(FakeCamera.CANON), "127.0.0.41");
        server.start();
        try {
            System.setProperty("camera.address", "127.0.0.41");
            boolean[] joined = {false};
            TcpClient client = new TcpClient(true, "00112233445566778899aabbccddeeff", new Listener.CameraConnectedListener() {
                public void onCameraConnected(WirelessCameraInfo camera) { joined[0] = true; }
                public void onPacketReadFailed() { }
            });
            await(() -> joined[0]);
            PtpCamera camera = new EosCamera(client, recorder);
            await(() -> events.contains("started"));

            assertEquals(0x70, camera.getProperty(1));
            assertEquals("1/125", camera.propertyToString(1, 0x70));
            assertTrue(camera.isSettingPropertyPossible(1));
            assertFalse(camera.isSettingPropertyPossible(8)); // colour temperature needs WB "Kelvin"
            camera.setProperty(3, 0x50);
            await(() -> events.contains("3=80"));

            // bracketing: one stop up from 1/4000 is past the end, a third up from 1/125 is 1/160
            camera.shutterSpeedValues = Utilities.intArrayToIntegerList(camera.getPropertyDesc(1), true);
            assertFalse(camera.setShutterSpeedAlt(2, 0x98, false, 0));
            assertTrue(camera.setShutterSpeedAlt(0, 0x70, false, 0));
            await(() -> events.contains("1=" + 0x73));

            camera.capture();
            await(() -> added() != 0);
            camera.retrievePicture(added());
            await(() -> events.stream().anyMatch(e -> e.startsWith("picture IMG_")));

            camera.setLiveView(true, context);
            await(() -> events.contains("live view") && camera.isLiveViewOpen());
            camera.getLiveViewPicture(null);
            await(() -> events.contains("frame"));
            camera.focus();
            await(() -> events.contains("focused true"));
        } finally {
            server.stop();
        }
        await(() -> events.contains("stopped"));
    }

    @Test
    @Config(shadows = KeepingUsbManager.class)
    public void standardPtpOverUsb() throws Exception {
        UsbInterface ptp = new UsbInterface(0, 0, "PTP", 6, 1, 1);
        ptp.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, 2, 512, 0), new UsbEndpoint(0x82, 2, 512, 0),
                new UsbEndpoint(0x83, 3, 8, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "PTP", 0, 0);
        IUsbSerialReader serial = new IUsbSerialReader() {
            public String getSerial(String packageName) { return "1"; }
            public IBinder asBinder() { return null; }
        };
        configuration.setInterfaces(new Parcelable[]{ptp});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", FakeCamera.NIKON, 0x0428, 0, 0, 0, "Nikon",
                "camera", "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(serial);
        UsbManager manager = context.getSystemService(UsbManager.class);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);

        PtpCamera camera = new PtpCamera(manager, device, recorder);
        UsbPump pump = new UsbPump(new FakeCamera(FakeCamera.NIKON), shadowOf(KeepingUsbManager.opened).getOutgoingDataStream(),
                shadowOf(KeepingUsbManager.opened)::writeIncomingData).start();
        await(() -> events.contains("started"));

        // what standard PTP cannot do is reported unsupported ("limited functionality")
        assertFalse(camera.isLiveViewSupported() || camera.isBulbSupported() || camera.isRecordingSupported());
        assertEquals("1/125", camera.propertyToString(1, camera.getProperty(1)));
        assertEquals(Integer.MAX_VALUE, camera.getProperty(8));
        camera.setProperty(3, 400);
        await(() -> events.contains("3=400"));

        camera.shutterSpeedValues = Utilities.intArrayToIntegerList(camera.getPropertyDesc(1), true);
        assertFalse(camera.setShutterSpeedAlt(2, 5, false, 0)); // 1/2000 is the fastest
        assertTrue(camera.setShutterSpeedAlt(2, 80, true, 1)); // 1/125 -> 1/60
        await(() -> events.contains("1=167"));

        camera.capture();
        await(() -> added() != 0);

        pump.stop(); // the cable is pulled
        camera.capture();
        await(() -> events.contains("stopped"));
    }
}
