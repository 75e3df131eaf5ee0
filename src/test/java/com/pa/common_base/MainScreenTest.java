/*
 * Drives MainActivity and the screens it opens under Robolectric. The tests cover the first-run
 * welcome flow, every menu entry, settings being read live, and connecting a FakeCamera over Wi-Fi
 * through PtpIpServer or over USB through UsbPump, waiting until the shutter speed field shows
 * 1/125. The camera tests poll with StandInCamera.await and stop their server or pump in finally,
 * so a failed assertion does not leave them running.
 */
package com.pa.common_base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pa.common_base.activities.ScriptBuilder;
import com.pa.common_base.calculators.CalcMainFrag;
import com.pa.common_base.calculators.TimeLapse;
import com.pa.common_base.inventorychecklist.InventoryMainFrag;
import com.pa.common_base.lightMeter.LightMeterMain;
import com.pa.common_base.lightingDIAGRAMmaker.DragAndDrop;
import com.pa.common_base.view.GalleryFragment;
import com.pa.common_base.view.RemoteTriggerFragment;
import com.pa.common_base.view.expBracketFragment;
import com.pa.fakecamera.FakeCamera;
import com.pa.fakecamera.PtpIpServer;
import com.pa.fakecamera.UsbPump;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void playStore() {
        // Runs before every test.
        StandInCamera.playStore();
    }

    static MainActivity startMainScreen() {
        // Marks the welcome as seen so the main screen stays open; without the flag it finishes
        // and starts WelcomeActivity, as the first test shows.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("Welcomed", true).apply();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Class<?> nextStarted(Activity activity) {
        // Takes the next intent off the shadow's queue, so each call consumes one started
        // activity. null means nothing was started, and Void.class means an intent without a
        // component.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? Void.class : classOf(intent);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Turns a missing class into a test failure.
            throw new AssertionError(e);
        }
    }

    @Test
    public void firstRunShowsTheWelcomeScreenOnce() {
        // Launched without the Welcomed flag.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(first.isFinishing());
        assertEquals(WelcomeActivity.class, nextStarted(first));

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.dummy_button).performClick();
        assertEquals(MainActivity.class, nextStarted(welcome));

        // This launch does not go through startMainScreen, so it staying open shows that the
        // earlier screens stored the welcome as seen.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(later.isFinishing());
        assertEquals(null, nextStarted(later));
    }

    @Test
    public void mainScreenShowsTheSessionAndOpensEveryScreen() {
        MainActivity main = startMainScreen();
        // With no camera, the banner asks for one and the searching indicator is shown.
        assertEquals(main.getString(R.string.connect_a_camera), text(main, R.id.cameraNotConnectedText));
        assertEquals(View.VISIBLE, main.findViewById(R.id.searching_indicator).getVisibility());
        main.findViewById(R.id.helpText).performClick();
        assertEquals(SetupActivity.class, nextStarted(main));

        // items and screens are parallel arrays of ten entries each; items[i] must start
        // screens[i].
        int[] items = {R.id.menu_script_builder, R.id.menu_settings, R.id.menu_calculators, R.id.menu_time_lapse,
                R.id.menu_lighting_diagram, R.id.menu_inventory, R.id.menu_light_meter, R.id.menu_language,
                R.id.menu_help, R.id.menu_upgrade};
        Class<?>[] screens = {ScriptBuilder.class, SettingsActivity.class, CalcMainFrag.class, TimeLapse.class,
                DragAndDrop.class, InventoryMainFrag.class, LightMeterMain.class, language.class, helpfaq.class,
                UpgradeActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Because nextStarted consumes each intent, a menu entry that started nothing yields
            // null and fails the check.
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(screens[i], nextStarted(main));
        }
        int[] fragmentItems = {R.id.menu_gallery, R.id.menu_bracketing, R.id.menu_remote_trigger};
        Class<?>[] fragments = {GalleryFragment.class, expBracketFragment.class, RemoteTriggerFragment.class};
        for (int i = 0; i < fragmentItems.length; i++) {
            shadowOf(main).clickMenuItem(fragmentItems[i]);
            // Fragment commits run asynchronously; executing them now lets findFragmentById see
            // the new fragment in mainContent.
            main.getSupportFragmentManager().executePendingTransactions();
            assertEquals(fragments[i], main.getSupportFragmentManager().findFragmentById(R.id.mainContent).getClass());
        }
    }

    @Test
    public void settingsPageChangesWhatTheAppReads() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Built before the preferences change and still sees the change, so AppSettings must read
        // the stored values on each call.
        AppSettings appSettings = new AppSettings(settings);
        assertFalse(appSettings.shouldSaveCoordinates());
        ((CheckBoxPreference) settings.findPreference("save_coordinates")).setChecked(true);
        assertTrue(appSettings.shouldSaveCoordinates());

        ((EditTextPreference) settings.findPreference("captured_picture_duration")).setText("");
        assertEquals(3, appSettings.getShowCapturedPictureDuration()); // an emptied number: its default
        // The main screen still starts normally with the emptied duration stored.
        MainActivity main = startMainScreen();
        assertEquals(main.getString(R.string.connect_a_camera), text(main, R.id.cameraNotConnectedText));
    }

    @Test
    public void connectsTheWifiCameraAndHidesTheBannerWhileConnected() throws Exception {
        PtpIpServer server = StandInCamera.overWifi(FakeCamera.CANON, "127.0.0.61");
        try {
            MainActivity main = startMainScreen();
            StandInCamera.await(() -> main.getCamera() != null && text(main, R.id.shutterSpeedToggle).equals("1/125"));
            assertEquals(main.getString(R.string.camera_connected), text(main, R.id.cameraNotConnectedText));
            // While a camera is connected, the AdView container holds no children; after the
            // disconnect it holds one.
            assertEquals(0, ((ViewGroup) main.findViewById(R.id.AdView)).getChildCount());

            server.stop(); // the camera goes away
            StandInCamera.await(() -> main.getCamera() == null);
            assertEquals(main.getString(R.string.connect_a_camera), text(main, R.id.cameraNotConnectedText));
            assertEquals(1, ((ViewGroup) main.findViewById(R.id.AdView)).getChildCount());
        } finally {
            // Runs on every path; after a passing run, stop has already been called once above, so
            // it runs twice.
            server.stop();
        }
    }

    @Test
    @Config(shadows = StandInCamera.KeepingUsbManager.class)
    public void connectsTheUsbCamera() throws Exception {
        // Plugged in before the screen starts, so the device is present when the screen looks for
        // it.
        StandInCamera.plugIn(FakeCamera.CANON);
        MainActivity main = startMainScreen();
        UsbPump pump = StandInCamera.wire(FakeCamera.CANON);
        try {
            StandInCamera.await(() -> text(main, R.id.shutterSpeedToggle).equals("1/125"));
            assertTrue(main.getCamera() instanceof com.pa.common_base.cameraPTPcontrols.EosCamera);
        } finally {
            pump.stop();
        }
    }

    @Test
    @Config(shadows = StandInCamera.KeepingUsbManager.class)
    public void rotationClosesTheUsbSessionAndTheNewScreenOpensItsOwn() throws Exception {
        StandInCamera.plugIn(FakeCamera.CANON);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("Welcomed", true).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity old = controller.get();
        UsbPump first = StandInCamera.wire(FakeCamera.CANON), second = null;
        try {
            StandInCamera.await(() -> text(old, R.id.shutterSpeedToggle).equals("1/125"));
            // Destroys the old screen and builds a new one, as a rotation does.
            controller.recreate();
            // The new screen's session needs its own pump.
            second = StandInCamera.wire(FakeCamera.CANON);
            // Both waits must pass: the old screen drops its camera, and the new one reaches 1/125
            // through the second pump.
            StandInCamera.await(() -> old.getCamera() == null); // its session closed
            StandInCamera.await(() -> text(controller.get(), R.id.shutterSpeedToggle).equals("1/125"));
        } finally {
            first.stop();
            // second stays null when a step failed before it was wired.
            if (second != null) second.stop();
        }
    }
}
