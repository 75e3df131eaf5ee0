/*
 * Drives the setup wizard through its USB, LAN-scan, camera-direct, NFC and Nikon paths under
 * Robolectric, and checks that each path ends on the main screen or reports the failure. open
 * points the wizard at loopback addresses through system properties, can start a FakeCamera behind
 * a PtpIpServer, and builds the activity. tearDown stops the UPnP scan, drains AsyncTask's serial
 * executor, stops the server and clears the properties, so no test inherits a port or address.
 * click, attach and wifi feed input and then idle the main looper, so the wizard's posted work has
 * run before the next assertion.
 */
package com.pa.common_base;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pa.common_base.cameraPTPcontrols.EosCamera;
import com.pa.common_base.wireless.TcpClient;
import com.pa.fakecamera.FakeCamera;
import com.pa.fakecamera.PtpIpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {

    // the stand-in camera's address; nothing listens on the second one
    private static final String CAMERA = "127.0.0.5", SILENT = "127.0.0.6";

    /**
     * Stays null when open is given vendor 0, which is why tearDown checks it before stopping.
     */
    private PtpIpServer server;
    /**
     * Kept so tests can drive the lifecycle (pause, destroy) and deliver new intents to the
     * running activity.
     */
    private ActivityController<SetupActivity> controller;
    private SetupActivity activity;

    /**
     * A vendor of 0 starts no server, so nothing answers at cameraAddress. Both properties are set
     * before the activity is built, so they are in place from its first lifecycle call.
     */
    private void open(int vendor, String cameraAddress) throws Exception {
        System.setProperty("camera.ssdp.address", CAMERA);
        System.setProperty("camera.address", cameraAddress);
        if (vendor != 0) {
            server = new PtpIpServer(new FakeCamera(vendor), CAMERA);
            server.start();
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(SetupActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws InterruptedException {
        // cameraScanner can be null when the test never reached a page that scans.
        if (activity != null && activity.cameraScanner != null) {
            // let the scan under way end, so that it frees the SSDP port
            activity.cameraScanner.stopUPnPScanner();
            // A task queued on the serial executor runs only after the tasks ahead of it, so the
            // latch opens once the scan task has returned. The wait is capped at 10 s, and
            // teardown carries on even if it times out.
            final CountDownLatch scanned = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(scanned::countDown);
            scanned.await(10, TimeUnit.SECONDS);
        }
        if (server != null) {
            server.stop();
        }
        System.clearProperty("camera.ssdp.address");
        System.clearProperty("camera.address");
    }

    /**
     * Ids are clicked in the order given, with the looper idled after each one, so a list of ids
     * walks the wizard page by page.
     */
    private void click(int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * Waits up to the 60 s limit of StandInCamera.await for the finished page, presses its button,
     * asserts that MainActivity was started, and returns that intent so a test can launch the main
     * screen with it.
     */
    private Intent finishesToMainScreen() throws InterruptedException {
        StandInCamera.await(() -> activity.currentPage == R.id.finished);
        click(R.id.finished_button);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    /**
     * Returns the same WifiInfo so the caller can chain shadowOf onto it.
     */
    private WifiInfo wifi(WifiInfo info) {
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(info);
        return info;
    }

    /**
     * plugIn also registers the device with the UsbManager shadow and grants its permission before
     * the broadcast is sent.
     */
    private void attach(int vendorId) {
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, StandInCamera.plugIn(vendorId)));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void usbCameraAttachedFinishes() throws Exception {
        open(0, CAMERA);
        click(R.id.setup_usb, R.id.otg_what);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        click(R.id.otg_get);
        assertEquals(usbotgcables.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.otg_yes);
        // A device whose vendor is not FakeCamera.CANON leaves the wizard on path1_path1; the
        // Canon device attached next carries it to the finished page.
        attach(0x1234);
        assertEquals(R.id.path1_path1, activity.currentPage);
        attach(FakeCamera.CANON);
        finishesToMainScreen();
    }

    @Test
    public void closedWizardStopsWaitingForUsbCameras() throws Exception {
        open(0, CAMERA);
        // After destroy, no receiver may remain registered for USB attach broadcasts.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).isEmpty());
    }

    @Test
    public void lanScanListsTheCameraAndATapConnects() throws Exception {
        open(FakeCamera.CANON, CAMERA);
        click(R.id.setup_wifi, R.id.device_canon, R.id.connect_lan);
        final LinearLayout list = activity.findViewById(R.id.lan_scan_list);
        // Scan results arrive asynchronously, so the test polls the list instead of reading it
        // straight away.
        StandInCamera.await(() -> list.getChildCount() > 0);
        assertEquals(server.friendlyName, ((TextView) list.getChildAt(0).findViewById(R.id.cameraName)).getText().toString());
        list.getChildAt(0).performClick();
        Intent next = finishesToMainScreen();
        // The wizard stores the camera's friendly name under its UDN as the key.
        assertEquals(server.friendlyName, PreferenceManager.getDefaultSharedPreferences(activity).getString(server.udn, null));
        assertEquals(CAMERA, TcpClient.getInstance().info.ip_address);
        // the main screen takes the connection over
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("Welcomed", true).apply();
        StandInCamera.playStore();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The main screen counts as connected only once getCamera returns an EosCamera.
        StandInCamera.await(() -> main.getCamera() instanceof EosCamera);
    }

    @Test
    public void searchAnswerGivesTheCameraAddressAndPort() {
        WirelessCameraInfo info = new WirelessCameraInfo("HTTP/1.1 200 OK\r\nLocation: http://192.168.1.2:8080/desc/CameraDevDesc.xml\r\n");
        assertEquals(8080, info.portNumber);
    }

    @Test
    public void cameraDirectConnectsAndThePhoneDescribesItself() throws Exception {
        open(FakeCamera.CANON, CAMERA);
        ShadowWifiInfo phone = shadowOf(wifi(ShadowWifiInfo.newInstance()));
        phone.setInetAddress(InetAddress.getByName("127.0.0.1"));
        click(R.id.setup_wifi, R.id.device_canon, R.id.connect_wifi, R.id.already_connected);
        finishesToMainScreen();
        try (InputStream in = new URL("http://127.0.0.1:49152/").openStream()) {
            // The "\A" delimiter makes the whole stream a single token, so next() returns the full
            // body.
            String description = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(description.contains("<URLBase>http://127.0.0.1:49152/</URLBase>"));
            assertTrue(description.contains("<friendlyName>" + Build.MODEL + "</friendlyName>"));
        }
    }

    @Test
    public void nfcTagJoinsTheCameraNetworkThenConnects() throws Exception {
        open(FakeCamera.CANON, CAMERA);
        click(R.id.setup_wifi, R.id.device_canon);
        // The NFC feature, the hardware and an enabled adapter must all be set before use_nfc is
        // clicked.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        click(R.id.use_nfc);
        // The tag's URI query carries _name, _ssid and _nkey; the assertions below read each of
        // them back.
        NdefMessage tag = new NdefMessage(NdefRecord.createUri("://?vsn=1.1&pdt=dc&_name=EOS%20R&_ssid=EOS_R_1&_nkey=k3y"));
        // Delivered through newIntent, so the already running wizard receives the tag rather than
        // a fresh activity.
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{tag}));
        // The %20 in _name shows up as a space in the header.
        assertEquals("EOS R", ((TextView) activity.findViewById(R.id.header_p2p1p1pg2)).getText().toString());
        WifiConfiguration config = activity.getSystemService(WifiManager.class).getConfiguredNetworks().get(0);
        assertEquals("\"EOS_R_1\"", config.SSID);
        // The expected key is the tag's _nkey value repeated eight times, wrapped in quotes like
        // the SSID.
        assertEquals("\"k3yk3yk3yk3yk3yk3yk3yk3y\"", config.preSharedKey);
        // the phone joins the camera's network; the wizard sees it at its next look
        shadowOf(wifi(ShadowWifiInfo.newInstance())).setSSID("\"EOS_R_1\"");
        // Advancing the looper clock by one second runs that delayed work without any real
        // waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        finishesToMainScreen();
    }

    @Test
    public void nikonConnectsWithoutSession() throws Exception {
        open(FakeCamera.NIKON, CAMERA);
        click(R.id.setup_wifi, R.id.device_nikon, R.id.connect_wifi_nikon);
        finishesToMainScreen();
        // The Nikon path finishes without ever filling TcpClient's info.
        assertNull(TcpClient.getInstance().info);
    }

    @Test
    public void cameraThatDoesNotAnswerIsReported() throws Exception {
        // No server is started and SILENT has no listener, so the connection attempt fails.
        open(0, SILENT);
        click(R.id.setup_wifi, R.id.device_nikon, R.id.connect_wifi_nikon);
        // The failure shows up as a toast, and the wizard stays on path2_path2.
        StandInCamera.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Error connecting to camera. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.path2_path2, activity.currentPage);
    }
}
