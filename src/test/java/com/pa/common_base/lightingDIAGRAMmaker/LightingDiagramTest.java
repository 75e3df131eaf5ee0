/*
 * Tests the lighting diagram screens, running two activity classes through the same steps. Static
 * helpers open a screen, drag and tap objects by dispatching touch events, click buttons, idle the
 * main looper, and drive the save and load dialogs. Saved diagrams are read back from a folder on
 * external storage. One round trip builds a diagram, saves it, loads it into a new screen, saves
 * it again and compares both files, then shares it as an image through a FileProvider.
 */
package com.pa.common_base.lightingDIAGRAMmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.pa.common_base.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LightingDiagramTest {

    /**
     * The folder the screens save into, one file per diagram name.
     */
    static File dir() {
        return new File(Environment.getExternalStorageDirectory(), "BasicDragAndDrop");
    }

    // A phone with its storage mounted. FileProvider keeps its roots in a static map, which
    // would outlive this test's folders
    @Before
    public void setUp() {
        // Each test starts with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    static Activity open(Class<? extends Activity> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    static ViewGroup diagram(Activity a) {
        // The diagram is the container's first child, and each object placed on it becomes one of
        // the diagram's children.
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.llMainContainer)).getChildAt(0);
    }

    static void touch(ViewGroup v, int action, float x, float y) {
        // Idles first so that pending layout and posted work are done before the touch lands.
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // The down time and event time are equal, and the trailing 0 is the meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void save(Activity a, String name) {
        // The button opens a naming dialog, whose save button is clicked once the name is typed.
        click(a, R.id.save_diagram_button);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.save_file_name_edittext)).setText(name);
        d.findViewById(R.id.save_button).performClick();
    }

    static void load(Activity a, int position) {
        click(a, R.id.load_diagram_button);
        ListView files = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.file_names_listview);
        // Clicking a row in the file list loads that file.
        shadowOf(files).performItemClick(position);
    }

    static int savedCount() {
        String[] names = dir().list();
        // list() returns null when the folder does not exist yet, which counts here as zero files.
        return names == null ? 0 : names.length;
    }

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir(), name).toPath()));
    }

    static Uri sharedStream(Activity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share goes out as a chooser wrapping the send intent, and that intent's stream extra
        // is the image's Uri.
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    // Builds a diagram of every kind, saves it, loads it back and shares it
    static void buildSaveLoadShare(Class<? extends Activity> screen) throws Exception {
        Activity a = open(screen);
        ViewGroup d = diagram(a);
        ListView objects = (ListView) a.findViewById(R.id.objects_list_view);

        // Subject, dragged 100 right and 40 down, then turned 10 degrees
        shadowOf(objects).performItemClick(0);
        touch(d, MotionEvent.ACTION_DOWN, 125, 125);
        touch(d, MotionEvent.ACTION_MOVE, 225, 165);
        // Dragging from (125,125) to (225,165) moves the subject 100 right and 40 down.
        touch(d, MotionEvent.ACTION_UP, 225, 165);
        click(a, R.id.rotate_right_button);
        click(a, R.id.rotate_right_button);
        // Two right turns and one left leave one net right turn.
        click(a, R.id.rotate_left_button);
        // Camera, strobe, softbox, umbrella; the umbrella (on top) is picked and deleted
        for (int i = 1; i < 5; i++) shadowOf(objects).performItemClick(i);
        touch(d, MotionEvent.ACTION_DOWN, 125, 125);
        // A tap with no movement picks the top object at that point, which is the umbrella, since
        // the subject has moved away.
        touch(d, MotionEvent.ACTION_UP, 125, 125);
        click(a, R.id.delete_button);
        // Subject, camera, strobe and softbox remain after the delete.
        assertEquals(4, d.getChildCount());

        // Each line is name###x###y###angle: the subject's 150 and 90 are 50 + 100 and 50 + 40,
        // and its 160 is the others' 150 plus one net turn of 10.
        String saved = "subject###150###90###160\ncamera###50###50###150\n"
                + "strobe###50###50###150\nsoftbox###50###50###150\n";
        save(a, "studio");
        assertEquals(saved, read("studio"));

        // Load it into a fresh screen, then save that again: same objects, places and angles
        Activity b = open(screen);
        // Loads the first file in the list into the new screen.
        load(b, 0);
        assertEquals(4, diagram(b).getChildCount());
        save(b, "studio2");
        // Identical text shows that loading restores each object's name, place and angle.
        assertEquals(saved, read("studio2"));

        click(b, R.id.share_diagram_button);
        Uri uri = sharedStream(b);
        // The authority the shared Uri must carry.
        assertEquals("com.pa.common_base.fileprovider", uri.getAuthority());
        Cursor png = b.getContentResolver().query(uri, null, null, null, null);
        // The provider reports a non-zero size, so an image file was written for the share.
        assertTrue(png.moveToFirst() && png.getLong(png.getColumnIndex(OpenableColumns.SIZE)) > 0);
        png.close();
    }

    @Test
    public void diagramIsBuiltSavedLoadedAndShared() throws Exception {
        buildSaveLoadShare(DragAndDrop.class);
    }

    @Test
    public void olderDiagramScreenDoesTheSame() throws Exception {
        buildSaveLoadShare(com.pa.common_base.draganddrop.DragAndDrop.class);
    }

    @Test
    public void saveWithoutNameWritesNothing() {
        Activity a = open(DragAndDrop.class);
        shadowOf((ListView) a.findViewById(R.id.objects_list_view)).performItemClick(0);
        // Counts the files already in the folder, so the check does not need an empty folder.
        int before = savedCount();
        save(a, "");
        assertEquals("Write a file name", ShadowToast.getTextOfLatestToast());
        // The empty name is refused with a toast, and no file appears.
        assertEquals(before, savedCount());
    }

    // A long press on a saved file only asks whether to delete it: nothing is loaded, the list stays
    @Test
    public void longPressOnFileOnlyAsksToDelete() {
        // Both screen classes go through the same long press.
        for (Class<? extends Activity> screen : Arrays.asList(DragAndDrop.class, com.pa.common_base.draganddrop.DragAndDrop.class)) {
            Activity a = open(screen);
            shadowOf((ListView) a.findViewById(R.id.objects_list_view)).performItemClick(0);
            save(a, "studio");
            click(a, R.id.load_diagram_button);
            Dialog files = ShadowDialog.getLatestDialog();
            ListView list = (ListView) files.findViewById(R.id.file_names_listview);
            touch(list, MotionEvent.ACTION_DOWN, 10, 10);
            // Holding for one second before lifting makes the touch a long press.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            touch(list, MotionEvent.ACTION_UP, 10, 10);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(files.isShowing());
        }
    }

    // Storage that can't be written to: the save says it failed and keeps its dialog
    @Test
    public void failedSaveIsTold() throws Exception {
        // A plain file at the storage path leaves no room for a folder beneath it, so saving there
        // fails.
        File storage = new File(Environment.getExternalStorageDirectory(), "unmounted");
        storage.createNewFile();
        // The external storage directory now points at that file.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        for (Class<? extends Activity> screen : Arrays.asList(DragAndDrop.class, com.pa.common_base.draganddrop.DragAndDrop.class)) {
            Activity a = open(screen);
            shadowOf((ListView) a.findViewById(R.id.objects_list_view)).performItemClick(0);
            save(a, "studio");
            // Each screen shows the failure message from its string resource, and its save dialog
            // stays open.
            assertEquals(a.getString(R.string.diagram_save_failed), ShadowToast.getTextOfLatestToast());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
