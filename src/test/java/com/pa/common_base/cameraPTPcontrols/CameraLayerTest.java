/*
 * Runs the PTP camera classes against StandInCamera helpers serving a FakeCamera: a Canon model
 * over PTP/IP on a loopback address, and a Nikon model over USB with a pump carrying its packets.
 * A listener writes each callback into a string list, and the tests wait with await until an
 * expected entry appears. As a result, each step checks the order of effects as well as their
 * values. Two more tests write and read single PTP/IP packets without any camera.
 */
package com.pa.common_base.cameraPTPcontrols;

import static com.pa.common_base.StandInCamera.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;

import com.pa.common_base.StandInCamera;
import com.pa.common_base.cameraPTPcontrols.model.LiveViewData;
import com.pa.common_base.util.Utilities;
import com.pa.common_base.wireless.TcpClient;
import com.pa.common_base.wireless.TcpPacket;
import com.pa.fakecamera.FakeCamera;
import com.pa.fakecamera.PtpIpServer;
import com.pa.fakecamera.UsbPump;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The camera layer against the stand-in camera: Canon over PTP/IP, a standard PTP camera over USB. */
@RunWith(RobolectricTestRunner.class)
public class CameraLayerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callbacks are logged in arrival order; property changes appear as "property=value" in
     * decimal, so 0x50 shows as "3=80".
     */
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
        // A frame is counted only when the data carries a bitmap.
        public void liveViewData(LiveViewData data) { if (data != null && data.bitmap != null) events.add("frame"); }
        public void capturedPictureReceived(int objectHandle, String filename, Bitmap thumbnail, Bitmap image) { events.add("picture " + filename); }
        public void objectAdded(int objectHandle, int objectFormat) { events.add("added " + objectHandle + " " + objectFormat); }
    };

    /**
     * Returns the handle of the first added object whose format is 14337, or 0 when there is none,
     * so 0 reads as "not yet".
     */
    private int added() {
        for (String e : events) {
            if (e.startsWith("added ") && e.endsWith(" 14337")) return Integer.parseInt(e.split(" ")[1]);
        }
        return 0;
    }

    @Test
    public void canonOverPtpIp() throws Exception {
        PtpIpServer server = StandInCamera.overWifi(FakeCamera.CANON, "127.0.0.41");
        try {
            // The EOS camera talks through the TcpClient instance, and startup is reported only
            // through the listener, hence the await.
            PtpCamera camera = new EosCamera(TcpClient.getInstance(), recorder);
            await(() -> events.contains("started"));

            // The value 0x70 is read back, and its text form is "1/125".
            assertEquals(0x70, camera.getProperty(1));
            assertEquals("1/125", camera.propertyToString(1, 0x70));
            assertTrue(camera.isSettingPropertyPossible(1));
            assertFalse(camera.isSettingPropertyPossible(8)); // colour temperature needs WB "Kelvin"
            camera.setProperty(3, 0x50);
            await(() -> events.contains("3=80"));

            // bracketing: one stop faster than 1/4000 is past the end, a third faster than 1/125 is 1/160
            camera.shutterSpeedValues = Utilities.intArrayToIntegerList(camera.getPropertyDesc(1), true);
            // Starting at 0x98, the requested step would run past the end of the list, so the call
            // returns false.
            assertFalse(camera.setShutterSpeedAlt(2, 0x98, false, 0));
            assertTrue(camera.setShutterSpeedAlt(0, 0x70, false, 0));
            // The new value arrives as a property change; 0x73 is logged as 115.
            await(() -> events.contains("1=" + 0x73));

            camera.capture();
            await(() -> added() != 0);
            // The picture is fetched by the handle that the objectAdded event carried.
            camera.retrievePicture(added());
            await(() -> events.stream().anyMatch(e -> e.startsWith("picture IMG_")));

            camera.setLiveView(true, context);
            await(() -> events.contains("live view") && camera.isLiveViewOpen());
            // Even with a null argument, the frame is delivered through liveViewData.
            camera.getLiveViewPicture(null);
            await(() -> events.contains("frame"));
            camera.focus();
            await(() -> events.contains("focused true"));
        } finally {
            // Stopping the server in finally frees it even when an assertion fails.
            server.stop();
        }
        // Ending the server's side ends the session, and the camera reports that as stopped.
        await(() -> events.contains("stopped"));
    }

    @Test
    public void ptpIpPacketsAreWrittenWhole() {
        // data, a response and an event, each with its fields and parameters (PTP/IP codes are 16 bits)
        assertEquals(8 + 4 + 3, new TcpPacket.Data(7, ByteBuffer.wrap(new byte[]{1, 2, 3})).serializePacket().length);
        // Eight header bytes and a 2-byte code, then 4 bytes each for the transaction id and the
        // one parameter.
        assertEquals(8 + 2 + 4 + 4, new TcpPacket.OperationResponse((short) 0x2001, 7, new int[]{5}).serializePacket().length);
        assertEquals(8 + 2 + 4 + 4, new TcpPacket.Event(0x4002, 7, new int[]{5}).serializePacket().length);
    }

    @Test
    public void ptpIpPacketsAreReadWhole() throws Exception {
        // an event (ObjectAdded, handle 5), then the response after it
        InputStream in = new ByteArrayInputStream(new byte[]{18, 0, 0, 0, 8, 0, 0, 0, 0x02, 0x40, 7, 0, 0, 0, 5, 0, 0, 0,
                14, 0, 0, 0, 7, 0, 0, 0, 0x01, 0x20, 7, 0, 0, 0});
        // Only the end of the text form is checked: the event code and its parameter.
        assertTrue(String.valueOf(TcpPacket.readPacket(in)).endsWith("[EventCode: 0x4002, Params: [5]]"));
        // The second read yields the response, so the first read consumed exactly one packet.
        assertTrue(TcpPacket.readPacket(in) instanceof TcpPacket.OperationResponse);

        // data as a connection hands it over: the header in two pieces, the payload more than is there at first
        byte[] picture = new byte[4096];
        Arrays.fill(picture, (byte) 9);
        byte[] data = new TcpPacket.Data(7, ByteBuffer.wrap(picture)).serializePacket();
        in = new SequenceInputStream(Collections.enumeration(Arrays.asList(new ByteArrayInputStream(data, 0, 4),
                new ByteArrayInputStream(data, 4, 1000), new ByteArrayInputStream(data, 1004, data.length - 1004))));
        // The stream hands over 4 bytes, then 1000, then the rest, so readPacket must keep reading
        // until the whole payload has arrived or the arrays differ.
        assertArrayEquals(picture, ((TcpPacket.Data) TcpPacket.readPacket(in)).mDataPayload);
    }

    @Test
    @Config(shadows = StandInCamera.KeepingUsbManager.class)
    public void standardPtpOverUsb() throws Exception {
        // Built on the USB manager that the KeepingUsbManager shadow patches, with the device that
        // plugIn returns.
        PtpCamera camera = new PtpCamera(context.getSystemService(UsbManager.class), StandInCamera.plugIn(FakeCamera.NIKON), recorder);
        // The pump carries the camera's packets on the USB side and is started after the camera
        // object exists.
        UsbPump pump = StandInCamera.wire(FakeCamera.NIKON);
        // the stand-in sends 512-byte packets, as a camera does: the device info's first holds more than its header
        await(() -> events.contains("started"));

        // what standard PTP cannot do is reported unsupported ("limited functionality")
        assertFalse(camera.isLiveViewSupported() || camera.isBulbSupported() || camera.isRecordingSupported());
        // Reads the current value and turns it into its text form.
        assertEquals("1/125", camera.propertyToString(1, camera.getProperty(1)));
        // Property 8 reads as Integer.MAX_VALUE on this camera.
        assertEquals(Integer.MAX_VALUE, camera.getProperty(8));
        camera.setProperty(3, 400);
        // 400 is logged unchanged, since the log already uses decimal.
        await(() -> events.contains("3=400"));

        camera.shutterSpeedValues = Utilities.intArrayToIntegerList(camera.getPropertyDesc(1), true);
        // 300000 is the longest value, so there is no slower step to move to.
        assertFalse(camera.setShutterSpeedAlt(2, 300000, false, 0)); // 30" is the longest
        // 80 is 1/125, and the call moves to 1/250, which is reported as 40.
        assertTrue(camera.setShutterSpeedAlt(2, 80, true, 1)); // 1/125 -> 1/250
        await(() -> events.contains("1=40"));

        camera.capture();
        await(() -> added() != 0);

        // With the pump stopped, the next capture cannot reach the camera, and the listener hears
        // "stopped".
        pump.stop(); // the cable is pulled
        camera.capture();
        await(() -> events.contains("stopped"));
    }
}
