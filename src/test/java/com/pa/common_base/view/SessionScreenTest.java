package com.pa.common_base.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;
import com.pa.common_base.MainActivity;
import com.pa.common_base.PictureView;
import com.pa.common_base.R;
import com.pa.common_base.StandInCamera;
import com.pa.common_base.WirelessCameraInfo;
import com.pa.common_base.cameraPTPcontrols.FocusPoint;
import com.pa.common_base.cameraPTPcontrols.PtpCamera;
import com.pa.common_base.wireless.Listener;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The session screens (session, capture, live view, focus, bulb and movie, bracketing) on the main screen, with the stand-in camera joined over PTP/IP. */
@RunWith(RobolectricTestRunner.class)
public class SessionScreenTest {

    private PtpIpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private final InAppBillingStandIn billing = StandInCamera.playStore();

    private void connect(int vendor) throws Exception {
        // Static flag cleared so every launch shows its warning afresh instead of inheriting an
        // earlier test's state.
        MainActivity.warningShown = false;
        server = new PtpIpServer(new FakeCamera(vendor), "127.0.0.70");
        server.start();
        boolean[] joined = {false};
        // as the setup wizard leaves it: a PTP/IP connection, with the description for Canon only
        WirelessCameraInfo info = new WirelessCameraInfo("HTTP/1.1 200 OK\r\nLocation: " + server.descriptionUrl() + "\r\n");
        Listener.CameraConnectedListener listener = new Listener.CameraConnectedListener() {
            public void onCameraConnected(WirelessCameraInfo camera) { joined[0] = true; }
            public void onPacketReadFailed() { }
        };
        // Points the client at the server's loopback address; tearDown clears it again.
        System.setProperty("camera.address", "127.0.0.70");
        TcpClient client = vendor == FakeCamera.CANON ? new TcpClient(info, "00112233445566778899aabbccddeeff", true, listener)
                : new TcpClient(false, "00112233445566778899aabbccddeeff", listener);
        // The client must have joined before the activity launches, so that MainActivity finds the
        // connection at startup.
        waitFor(() -> joined[0]);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("Welcomed", true).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> getString(R.id.cameraNotConnectedText).equals(activity.getString(R.string.camera_connected)));
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Static client and paid flag reset so the next test starts unconnected and unpaid.
        TcpClient.instance = null;
        MainActivity.mIsPaid = false;
        System.clearProperty("camera.address");
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 20 ms of real time for the network threads and advances the main
        // looper by 100 ms; after 300 rounds (about 6 s real, 30 s looper time) the test fails
        // with "timed out".
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 300);
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private <T extends View> T find(int id) {
        return activity.findViewById(id);
    }

    private String getString(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private PtpCamera camera() {
        return activity.getCamera();
    }

    /** The objects on the stand-in's storage. */
    private int objects() {
        byte[] handles = server.camera.operation(0x1007, new int[]{0xFFFFFFFF, 0, 0}, null).data;
        return ByteBuffer.wrap(handles).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** The stand-in billing service holds the pro upgrade, which the main screen finds at launch. */
    private void buyPro() {
        billing.reportPurchase("{\"productId\":\"pro_upgrade\",\"purchaseToken\":\"token\",\"purchaseState\":0}");
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Takes x,y pairs, one per pointer: four floats give two pointers with ids 0 and 1 at (xy[0],
     * xy[1]) and (xy[2], xy[3]). Down time and event time are both the current uptime.
     */
    private static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void longTouch(View view, float x, float y) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // The pointer stays down for one second of looper time, long enough to register as a long
        // press before the up event.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
    }

    @Test
    public void propertiesShowAndSetTheCamerasValues() throws Exception {
        connect(FakeCamera.CANON);
        assertEquals("1/125", getString(R.id.shutterSpeedToggle));
        assertEquals(View.VISIBLE, find(R.id.batteryLevelIcon).getVisibility());
        assertEquals(80, ((ImageView) find(R.id.batteryLevelIcon)).getDrawable().getLevel());
        assertEquals("999", getString(R.id.availableShotsText));
        // Expected texts come from the camera's own propertyToString, so the test checks the
        // mapping from property to screen and not the wording.
        assertEquals(camera().propertyToString(9, 0), getString(R.id.focusModeText));
        assertEquals(camera().propertyToString(2, 0x38), getString(R.id.apertureValueToggle));
        assertEquals(camera().propertyToString(14, camera().getProperty(14)), getString(R.id.exposureIndicatorText));
        assertNotNull(((ImageView) find(R.id.shootingModeView)).getDrawable());

        find(R.id.shutterSpeedToggle).performClick();
        // Index 1 of activity.properties is the list the shutter toggle opens.
        ListView shutters = activity.properties.get(1).getList();
        assertEquals(View.VISIBLE, shutters.getVisibility());
        int position = 0;
        // The search has no bound of its own, so the list must contain "1/250".
        while (!"1/250".equals(shutters.getItemAtPosition(position))) {
            position++;
        }
        shutters.performItemClick(null, position, 0);
        waitFor(() -> getString(R.id.shutterSpeedToggle).equals("1/250"));

        // Losing the server with nothing sent by the user still has to bring back the "connect a
        // camera" text and the help.
        server.stop();
        waitFor(() -> getString(R.id.cameraNotConnectedText).equals(activity.getString(R.string.connect_a_camera)));
        assertEquals(View.VISIBLE, find(R.id.helpText).getVisibility());
    }

    @Test
    public void holdingTheShutterKeepsShootingAndTheNewPictureOpensItsCard() throws Exception {
        connect(FakeCamera.CANON);
        int before = objects();
        View shutter = find(R.id.takePictureBtn);
        shutter.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        // The shutter is held down until at least two new objects appear, which shows a held press
        // keeps shooting.
        waitFor(() -> objects() >= before + 2);
        shutter.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 1));
        View preview = find(R.id.imagePreview);
        // The preview has slid fully in once translationX is 0, and it has loaded once its image
        // has a drawable.
        waitFor(() -> preview.getTranslationX() == 0 && ((ImageView) find(R.id.imagePreviewImage)).getDrawable() != null);
        preview.performClick();
        assertEquals(View.VISIBLE, find(R.id.cardContainer).getVisibility());

        menu(R.id.menu_remote_trigger);
        int shots = objects();
        // In the remote trigger screen a single click takes exactly one more picture.
        find(R.id.takePictureBtn).performClick();
        waitFor(() -> objects() == shots + 1);
    }

    @Test
    public void savingThePreviewWithCoordinatesWaitsThreeSecondsAtMostForAFix() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        connect(FakeCamera.CANON);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("save_coordinates", true).commit();
        View shutter = find(R.id.takePictureBtn);
        shutter.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        shutter.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 1));
        waitFor(() -> find(R.id.imagePreview).getTranslationX() == 0);
        find(R.id.imagePreview).performClick();
        ViewGroup card = find(R.id.cardParent);
        waitFor(() -> card.getChildCount() == 1 && card.getChildAt(0).findViewById(R.id.progress).getVisibility() == View.GONE);
        View save = card.getChildAt(0).findViewById(R.id.save);
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));

        // Four seconds of looper time run past the three-second limit; no location listener may
        // stay registered after the save gave up waiting.
        save.performClick(); // no fix comes: saved without one, and nothing listens on
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        ShadowToast.reset();
        // Here the fix arrives right after the click, inside the limit, so the location failure
        // toast must not appear.
        save.performClick(); // a fix comes in time: no failure shown after it
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setTime(System.currentTimeMillis());
        locations.simulateLocation(here);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(ShadowToast.showedToast("Couldn't access location. Please connect to a network or enable device location."));
    }

    @Test
    public void liveViewFramesHistogramZoomAndPan() throws Exception {
        connect(FakeCamera.CANON);
        find(R.id.liveViewToggle).performClick();
        PictureView live = find(R.id.liveView);
        waitFor(() -> live.getPicture() != null);
        // Copied so that later frames are compared against a snapshot instead of against the
        // bitmap the view keeps showing.
        Bitmap first = live.getPicture().copy(Bitmap.Config.ARGB_8888, false);
        waitFor(() -> !live.getPicture().sameAs(first));

        find(R.id.histViewToggle).performClick();
        assertEquals(View.VISIBLE, find(R.id.histogramPane).getVisibility());
        assertNotNull(((ImageView) find(R.id.histogramImageView)).getDrawable());

        // The value calculatePictureX gives for 0 before any gesture, kept to compare after zoom
        // and pan.
        float x = live.getWidth() / 2f, y = live.getHeight() / 2f, left = live.calculatePictureX(0);
        live.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x - 20, y));
        // The second pointer goes down at index 1; the ten moves then spread the fingers from 40
        // to 240 pixels apart.
        live.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 20, y, x + 20, y));
        for (int i = 1; i <= 10; i++) {
            live.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x - 20 - 10 * i, y, x + 20 + 10 * i, y));
        }
        live.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 120, y, x + 120, y));
        live.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x - 120, y));
        float zoomed = live.calculatePictureX(0);
        // The spread must raise calculatePictureX(0), and the 50-pixel drag to the right below
        // must lower it again.
        assertTrue(zoomed > left);

        live.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        for (int i = 1; i <= 5; i++) {
            live.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 10 * i, y));
        }
        live.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x + 50, y));
        assertTrue(live.calculatePictureX(0) < zoomed);

        // a double tap saves the frame shown, the screen going on meanwhile
        for (int i = 0; i < 2; i++) {
            live.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
            live.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        }
        waitFor(() -> "Image saved to 'Camera' folder".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void focusPointChosenByLongTouchAndDriveLensIsProOnly() throws Exception {
        connect(FakeCamera.CANON);
        find(R.id.focusPointsToggle).performClick();
        PictureView view = find(R.id.liveView);
        waitFor(() -> view.getWidth() > 0);
        FocusPoint point = camera().getFocusPoints().get(3);
        // Treats calculatePictureX/Y as linear: origin is where view 0 maps and unit the step per
        // view pixel, so (posx - origin) / unit gives the view x over focus point 3.
        float origin = view.calculatePictureX(0), unit = view.calculatePictureX(1) - origin;
        float top = view.calculatePictureY(0);
        longTouch(view, (point.posx - origin) / unit, (point.posy - top) / unit);
        // Property 13 must take the id of the long-pressed point.
        waitFor(() -> camera().getProperty(13) == point.id);

        // over a live view frame of another size, a tap picks the point under it
        find(R.id.liveViewToggle).performClick();
        waitFor(() -> view.getPicture() != null);
        FocusPoint other = camera().getFocusPoints().get(5);
        origin = view.calculatePictureX(0);
        unit = view.calculatePictureX(1) - origin;
        top = view.calculatePictureY(0);
        // Over a live frame the point's posx and posy are first scaled by the frame's width over
        // 1000 and height over 667, then turned into view coordinates the same way as above.
        float x = (other.posx * view.getPicture().getWidth() / 1000 - origin) / unit;
        float y = (other.posy * view.getPicture().getHeight() / 667 - top) / unit;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        find(R.id.liveViewToggle).performClick(); // the camera's events come again
        waitFor(() -> camera().getProperty(13) == other.id);

        find(R.id.driveLensToggle).performClick();
        // Unpaid, the lens drive toggle only shows the pro-required toast and leaves its pane
        // hidden.
        assertEquals(activity.getString(R.string.lens_focus_pro_required), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, find(R.id.driveLensPane).getVisibility());
    }

    @Test
    public void paidFocusStackingTakesItsPictures() throws Exception {
        buyPro();
        connect(FakeCamera.CANON);
        find(R.id.liveViewToggle).performClick();
        // The lens drive pane needs live view open before it can be used.
        waitFor(() -> camera().isLiveViewOpen());
        find(R.id.driveLensToggle).performClick();
        assertEquals(View.VISIBLE, find(R.id.driveLensPane).getVisibility());
        int before = objects();
        find(R.id.selectFocusModeImgBtn).performClick();
        // Confirming the dialog starts the focus stack, which has to leave exactly three new
        // objects on the camera.
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        waitFor(() -> objects() == before + 3);
    }

    @Test
    public void bulbAndMovieReachTheCamera() throws Exception {
        connect(FakeCamera.CANON);
        int before = objects();
        find(R.id.bulbBtn).performClick();
        // The first click opens the bulb exposure and the second ends it, giving one picture.
        find(R.id.bulbBtn).performClick();
        waitFor(() -> objects() == before + 1);
        find(R.id.recordBtn).performClick();
        waitFor(() -> camera().isRecording());
        find(R.id.recordBtn).performClick();
        waitFor(() -> !camera().isRecording());
    }

    @Test
    public void plainPtpCameraHidesWhatItLacksAndIsSeenToGoAway() throws Exception {
        connect(FakeCamera.NIKON);
        // The plain PTP camera lacks bulb and movie, so both buttons are hidden and the
        // limited-functionality notice is shown.
        assertEquals(View.GONE, find(R.id.bulbBtn).getVisibility());
        assertEquals(View.GONE, find(R.id.recordBtn).getVisibility());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.limited_functionality_avaliable), shadowOf((AlertDialog) notice).getTitle().toString());
        assertEquals("Pic Style\nUnavailable", getString(R.id.pictureStyleToggle));

        server.stop(); // no command of the user's: the idle work notices
        // Nothing is sent by the user here; camera() turning null shows the app's own idle work
        // noticed the loss.
        waitFor(() -> camera() == null);
        assertEquals(activity.getString(R.string.connect_a_camera), getString(R.id.cameraNotConnectedText));
    }

    @Test
    public void bracketingIsNotAvailableUnpaid() throws Exception {
        connect(FakeCamera.CANON);
        menu(R.id.menu_bracketing);
        assertEquals(View.VISIBLE, find(R.id.notAvailable).getVisibility());
        // Unpaid, bracketing shows only the notAvailable view with its popup hidden.
        assertEquals(View.GONE, find(R.id.popup1).getVisibility());
    }

    @Test
    public void paidBracketingStepsTheShutterAndRestoresIt() throws Exception {
        buyPro();
        connect(FakeCamera.CANON);
        menu(R.id.menu_bracketing);
        int before = objects();
        ((Spinner) find(R.id.stopsSpinner)).setSelection(2); // one stop
        find(R.id.nextButton).performClick();
        // Property 1 starts at 0x70; leaving that value shows the sequence has begun.
        waitFor(() -> camera().getProperty(1) != 0x70);
        find(R.id.nextButton).performClick(); // again while it runs: no second sequence
        // Three pictures are taken, and property 1 is back at 0x70 when the sequence ends.
        waitFor(() -> objects() == before + 3 && camera().getProperty(1) == 0x70);
        // Six more seconds of uptime, reached about 60 rounds of waitFor later, must pass without
        // any further picture or change, showing the second click started nothing.
        long end = SystemClock.uptimeMillis() + 6000;
        waitFor(() -> SystemClock.uptimeMillis() > end);
        assertEquals(before + 3, objects());
        assertEquals(0x70, camera().getProperty(1));
    }
}
