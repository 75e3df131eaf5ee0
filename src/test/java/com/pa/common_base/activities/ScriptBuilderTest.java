package com.pa.common_base.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pa.common_base.MainActivity;
import com.pa.common_base.R;
import com.pa.common_base.ScriptAction;
import com.pa.common_base.StandInCamera;
import com.pa.common_base.cameraPTPcontrols.PtpCamera;
import com.pa.fakecamera.FakeCamera;
import com.pa.fakecamera.PtpIpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A script is built, saved, loaded back, shared, and run by the session on the camera. */
@RunWith(RobolectricTestRunner.class)
public class ScriptBuilderTest {

    /** Stands in for the platform's MediaStore, which Robolectric lacks: Downloads kept in the cache folder. */
    public static class Downloads extends ContentProvider {
        /**
         * A row's id is its index plus one, so ids start at 1, and inserting a name twice adds a
         * second row.
         */
        final List<String> names = new ArrayList<>();

        public boolean onCreate() { return true; }
        /**
         * The returned id is the list size after the add, so the first insert returns the uri with
         * /1 appended.
         */
        public Uri insert(Uri uri, ContentValues values) {
            names.add(values.getAsString(MediaStore.Downloads.DISPLAY_NAME));
            return ContentUris.withAppendedId(uri, names.size());
        }
        /**
         * With args null every row is listed; otherwise only rows whose name equals args[0] are
         * listed, and the selection string itself is ignored.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME});
            for (int i = 0; i < names.size(); i++) {
                if (args == null || args[0].equals(names.get(i))) cursor.addRow(new Object[]{i + 1, names.get(i)}); // by name when asked
            }
            return cursor;
        }
        /**
         * The file is named by the uri's last segment, which is the id, so the script inserted
         * first lives in the cache folder as "1".
         */
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        public String getType(Uri uri) { return "text/plain"; }
        /**
         * Delete and update change nothing and report zero rows.
         */
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registered under MediaStore's authority, so the builder's MediaStore calls reach this
        // provider.
        Robolectric.setupContentProvider(Downloads.class, MediaStore.AUTHORITY);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Makes up to 400 rounds, each advancing the looper clock 100 ms and sleeping 10 ms, which is
     * at most 40 s of looper time. It fails the assertion if the condition never holds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Idles after setup, so work posted during creation has run before the test reads any views.
     */
    private static ScriptBuilder open(Intent intent) {
        ScriptBuilder builder = Robolectric.buildActivity(ScriptBuilder.class, intent).setup().get();
        idle();
        return builder;
    }

    /** "New script", the name typed, "Create". */
    private static void newScript(ScriptBuilder builder, String name) {
        builder.findViewById(R.id.newScriptObject).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Drags a step from the panel on the left into the script. */
    private static void drag(ScriptBuilder builder, int id) {
        // The item's centre is turned into root coordinates by adding getLeft and getTop at each
        // level up to mainRoot. For example, an item 80x40 at left 10 inside a parent at top 200
        // gives x = 40 + 10 = 50 and y = 20 + 200 = 220, plus the offsets of any further
        // ancestors.
        View item = builder.views[id], root = builder.findViewById(R.id.mainRoot);
        float x = item.getWidth() / 2f, y = item.getHeight() / 2f;
        for (View v = item; v != root; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        long now = SystemClock.uptimeMillis();
        // The down event lands on the item, and the up event comes 300 ms later at the same
        // height, 100 px beyond the item panel's width. Both go to the root, so the builder sees
        // the whole gesture end outside the panel.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP,
                builder.findViewById(R.id.itemPanel).getWidth() + 100, y, 0));
        idle();
    }

    private static void choose(ScriptBuilder builder, int row, String value) {
        Spinner spinner = builder.actionList.getChildAt(row).findViewById(R.id.spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are compared with equals, so an item matches only if it is a String equal to
            // value; a value that matches nothing leaves the selection as it was.
            if (value.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        idle();
    }

    private static int pictures(FakeCamera camera) {
        byte[] handles = camera.operation(0x1007, new int[]{-1, 0, 0}, null).data; // GetObjectHandles
        // A PTP handle array starts with its little-endian 32-bit element count, which is the
        // number of pictures on the camera.
        return ByteBuffer.wrap(handles).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Test
    public void scriptIsSavedLoadedAndRunOnTheCamera() throws Exception {
        // overWifi returns only once the PTP/IP connection has been joined.
        PtpIpServer server = StandInCamera.overWifi(FakeCamera.CANON, "127.0.0.48");
        FakeCamera fake = server.camera;
        try {
            // commit writes synchronously, so the flag is stored before the main screen is built.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Welcomed", true).commit();
            StandInCamera.playStore();
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            await(() -> main.get().getCamera() != null && main.get().getCamera().ISOValueValuesStrings != null);
            PtpCamera camera = main.get().getCamera();
            // The baseline count: running the script should raise it.
            int before = pictures(fake);

            shadowOf(main.get()).clickMenuItem(R.id.menu_script_builder);
            // Main is paused and stopped as it would be behind the builder, then restarted later
            // to run the script.
            main.pause().stop();
            ScriptBuilder builder = open(shadowOf(main.get()).getNextStartedActivity());
            newScript(builder, "trip");
            // The drag order sets the row order, rows 0 to 4 holding steps 3, 4, 5, 0 and 1; rows
            // 0 to 2 then get spinner values and row 3 gets the delay.
            for (int step : new int[]{3, 4, 5, 0, 1}) drag(builder, step);
            choose(builder, 0, "1/250");
            choose(builder, 1, "5.6");
            choose(builder, 2, "400");
            // a delay of 5 s, typed on betterpickers' hours/minutes/seconds pad
            builder.actionList.getChildAt(3).findViewById(R.id.delayLength).performClick();
            idle();
            View pad = ((DialogFragment) builder.getSupportFragmentManager().findFragmentByTag("hms_dialog")).getView();
            // The middle key of the seconds column followed by Done makes the row read 5s.
            pad.findViewById(R.id.second).findViewById(R.id.key_middle).performClick();
            pad.findViewById(R.id.done_button).performClick();
            idle();
            assertEquals("5s", ((TextView) builder.actionList.getChildAt(3).findViewById(R.id.delayLength)).getText().toString());
            shadowOf(builder).clickMenuItem(R.id.saveScript);
            // The file is written through Downloads.
            assertEquals("File Saved", ShadowToast.getTextOfLatestToast());

            // opened again, the builder lists the file; Share hands it on, Edit loads its steps
            ScriptBuilder reopened = open(null);
            // With no intent, the builder opens on its file list, and the file just saved is
            // listed first.
            View file = ((ViewGroup) reopened.findViewById(R.id.list)).getChildAt(0);
            assertEquals("trip", ((TextView) file.findViewById(R.id.fileTitle)).getText().toString());
            file.findViewById(R.id.shareFile).performClick();
            // The share intent is wrapped in a chooser's EXTRA_INTENT, and its data and stream
            // both point at the same file uri.
            Intent share = shadowOf(reopened).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(share.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
            // Edit fills both the rows and the static ScriptBuilder.scriptActions list.
            file.findViewById(R.id.editFile).performClick();
            idle();
            assertEquals(5, reopened.actionList.getChildCount());
            List<String> steps = new ArrayList<>();
            for (ScriptAction a : ScriptBuilder.scriptActions) steps.add(a.actionID + " " + a.property);
            // The delay is stored as 00:00:05, and the step without a chosen value has a null
            // property.
            assertEquals(Arrays.asList("3 1/250", "4 5.6", "5 400", "0 00:00:05", "1 null"), steps);

            // Run goes back to the main screen, whose session runs the steps on the camera
            shadowOf(reopened).clickMenuItem(R.id.playScript);
            assertEquals(MainActivity.class.getName(), shadowOf(reopened).getNextStartedActivity().getComponent().getClassName());
            // Main is restarted and resumed after the builder asks for it, and its session then
            // runs the steps.
            main.restart().resume();
            await(() -> pictures(fake) > before);
            // These values are read from the PtpCamera the main screen holds, after the run has
            // taken a picture.
            assertEquals(0x78, camera.getProperty(1));
            assertEquals(0x30, camera.getProperty(2));
            assertEquals(0x58, camera.getProperty(3));
        } finally {
            // Stopping the server in finally frees the loopback address even when an assertion
            // fails.
            server.stop();
        }
    }

    @Test
    public void savingAnOpenedScriptAgainOverwritesItsFile() {
        // A script is saved once, opened through Edit, given an extra step and saved again; the
        // list must still hold a single file.
        ScriptBuilder created = open(null);
        newScript(created, "dawn");
        shadowOf(created).clickMenuItem(R.id.saveScript);
        ScriptBuilder builder = open(null);
        ((ViewGroup) builder.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.editFile).performClick();
        idle();
        drag(builder, 1);
        shadowOf(builder).clickMenuItem(R.id.saveScript);
        assertEquals(1, ((ViewGroup) open(null).findViewById(R.id.list)).getChildCount());
    }

    @Test
    public void anUntilDelayOpenedAgainCanBeSwitchedToFor() {
        ScriptBuilder builder = open(null);
        newScript(builder, "dawn");
        // Builds a delay row directly, as it would be read back from a saved file with its 'until'
        // flag set.
        builder.createView(0, "06:30", "true"); // a delay row read back from a file, in 'until' mode
        idle();
        View row = builder.actionList.getChildAt(0);
        ((Spinner) row.findViewById(R.id.delayOptions)).setSelection(0);
        idle();
        assertEquals("30s", ((TextView) row.findViewById(R.id.delayLength)).getText().toString());
        assertNull(ScriptBuilder.scriptActions.get(0).property);
    }

    @Test
    public void closingTheBuilderStopsItsRedraws() {
        ActivityController<ScriptBuilder> controller = Robolectric.buildActivity(ScriptBuilder.class).setup();
        // The animator is captured before destroy, so its handler can still be checked afterwards.
        ScriptBuilder.DragAnimator animator = controller.get().animator;
        controller.pause().stop().destroy();
        // After destroy, no redraw runnable may still be pending on the handler.
        assertFalse(animator.handler.hasCallbacks(animator.runnable));
    }

    @Test
    public void emptyFileNameIsRefused() {
        ScriptBuilder builder = open(null);
        // An empty name leaves the file chooser visible with Save hidden; a non-empty name then
        // hides the chooser and shows Save.
        newScript(builder, "");
        assertEquals(View.VISIBLE, builder.findViewById(R.id.fileChooser).getVisibility());
        assertFalse(builder.menu.findItem(R.id.saveScript).isVisible());
        newScript(builder, "night");
        assertEquals(View.GONE, builder.findViewById(R.id.fileChooser).getVisibility());
        assertTrue(builder.menu.findItem(R.id.saveScript).isVisible());
    }
}
