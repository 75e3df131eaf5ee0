package com.pa.common_base.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDeviceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.exif.GpsDirectory;
import com.pa.common_base.MainActivity;
import com.pa.common_base.R;
import com.pa.common_base.StandInCamera;
import com.pa.common_base.model.GalleryPageDataHolder;
import com.pa.fakecamera.FakeCamera;
import com.pa.fakecamera.UsbPump;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Same vendor as the plugged-in device, so the test can query objects directly and compare
     * them with what the app saved or deleted.
     */
    private FakeCamera camera;
    private UsbPump pump;
    private MainActivity activity;

    @Before
    public void connectCamera() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Welcomed", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        StandInCamera.plugIn(FakeCamera.CANON);
        StandInCamera.playStore();
        camera = new FakeCamera(FakeCamera.CANON);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The UsbPump has to serve the connection the activity's camera actually opened, so the
        // field is read by reflection after setup() rather than created here.
        UsbDeviceConnection connection = ReflectionHelpers.getField(activity.getCamera(), "usbConnection");
        pump = UsbPump.wire(camera, shadowOf(connection));
    }

    @After
    public void disconnect() {
        pump.stop();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    // main screen menu > Gallery, then a tap on a thumbnail
    private PictureFragment openPicture(int position) throws InterruptedException {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_gallery));
        shadowOf(getMainLooper()).idle();
        GridView thumbnails = activity.findViewById(R.id.thumbnails);
        // The grid is filled asynchronously from the camera; opening a picture before all four
        // thumbnails are listed could hit a position the adapter does not have yet.
        StandInCamera.await(() -> thumbnails.getAdapter().getCount() == 4);
        thumbnails.performItemClick(thumbnails, position, position);
        shadowOf(getMainLooper()).idle();
        // The picture pager replaces the gallery in mainContent, so the fragment found there after
        // the click is the PictureFragment.
        return (PictureFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    /**
     * Returns only once the page's holder exists in dataMap and its progress view is GONE, so
     * callers can read its bitmaps and texts straight away.
     */
    private GalleryPageDataHolder loaded(PictureFragment pictures, int page) throws InterruptedException {
        pictures.pager.setCurrentItem(page);
        // One-element array so the lambda can store the holder it found and the method can return
        // it.
        GalleryPageDataHolder[] holder = new GalleryPageDataHolder[1];
        StandInCamera.await(() -> (holder[0] = pictures.dataMap.get(page)) != null
                && holder[0].view.findViewById(R.id.progress).getVisibility() == View.GONE);
        return holder[0];
    }

    @Test
    public void listsOpensAndSwipesPicturesAndPlaysVideos() throws InterruptedException {
        PictureFragment pictures = openPicture(0);

        GalleryPageDataHolder jpeg = loaded(pictures, 0);
        assertEquals("IMG_0001  JPG", text(jpeg.view, R.id.title_format));
        assertEquals("1/125, F/8.0, ISO 100", text(jpeg.view, R.id.exposure));
        assertEquals(640, jpeg.display.getPicture().getWidth());

        GalleryPageDataHolder cr3 = loaded(pictures, 2);
        assertEquals("IMG_0003  CR3", text(cr3.view, R.id.title_format));
        // the CR3's preview shown, its full JPEG kept for saving
        assertEquals(320, cr3.display.getPicture().getWidth());
        assertEquals(640, cr3.picture.getHDBitmap().getWidth());

        GalleryPageDataHolder video = loaded(pictures, 3);
        // The player is created asynchronously once the video page loads; the looper is then idled
        // so playback can start.
        StandInCamera.await(() -> video.simpleExoPlayer != null);
        shadowOf(getMainLooper()).idle();
        assertTrue(video.isPlaying());
        assertEquals("0:02", text(video.view, R.id.total));
        // The clip lasts two seconds, so three seconds of looper time carry it past the end:
        // playing turns false and the seek bar sits at 100.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(video.playing);
        assertEquals(100, ((SeekBar) video.view.findViewById(R.id.video_progress)).getProgress());

        // closing the pictures ends their pages' progress updates
        activity.onBackPressed();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (GalleryPageDataHolder page : pictures.dataMap.values()) {
            // Reads the private videoProgressRunnable by reflection and checks that no page's
            // handler still has it queued once the fragment is gone.
            assertFalse(page.handler.hasCallbacks(ReflectionHelpers.getField(page, "videoProgressRunnable")));
        }
    }

    @Test
    public void anotherStorageListsOnlyItsOwnObjects() throws InterruptedException {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_gallery));
        shadowOf(getMainLooper()).idle();
        Spinner storages = activity.findViewById(R.id.storages);
        GridView thumbnails = activity.findViewById(R.id.thumbnails);
        // Waits for the camera's single storage, then adds a second entry by hand with its own
        // storage id.
        StandInCamera.await(() -> storages.getCount() == 1);
        ((StorageAdapter) storages.getAdapter()).add(0x00020001, "Card 2");
        // the second, empty card chosen once the first card's objects are known, their thumbnails still coming
        Object gallery = activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        // Polls for up to 3000 rounds of 20 ms until the gallery's objectHandles array is
        // non-empty, so the switch happens while thumbnails for the first card are still arriving.
        for (int i = 0; i < 3000 && ((int[]) ReflectionHelpers.getField(gallery, "objectHandles")).length == 0; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // Calls the listener directly with position 1, the added card, instead of going through
        // spinner selection.
        storages.getOnItemSelectedListener().onItemSelected(storages, null, 1, 1);

        boolean[] answered = {false};
        // The test's own request for the second card; waiting for its answer gives the camera's
        // earlier answers time to reach the grid before the count is checked.
        activity.getCamera().retrieveImageHandles(handles -> answered[0] = true, 0x00020001, 0);
        StandInCamera.await(() -> answered[0]);
        // The second card has no objects, so any thumbnail left in the grid would have come from
        // the first card.
        assertEquals(0, thumbnails.getCount());
    }

    @Test
    public void savesToTheCameraFolderWithCoordinatesWhenSet() throws Exception {
        PictureFragment pictures = openPicture(0);
        GalleryPageDataHolder jpeg = loaded(pictures, 0);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/IMG_0001.JPG");

        // storage not yet allowed: the save goes on once the user allows it
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        pictures.view.findViewById(R.id.saveImage).performClick();
        // With storage denied, the save click only requests the permission, with request code
        // 1207; the same code is then replayed as granted so the pending save goes on.
        assertEquals(1207, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        activity.onRequestPermissionsResult(1207, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        // A length equal to the object's compressed size means the file was written unchanged; its
        // bytes are then compared with what the camera returns for that handle, and it must carry
        // no GPS directory.
        StandInCamera.await(() -> saved.length() == jpeg.info.objectCompressedSize);
        assertArrayEquals(camera.operation(0x1009, new int[] {jpeg.objectHandle}, null).data, Files.readAllBytes(saved.toPath()));
        assertNull(ImageMetadataReader.readMetadata(saved).getFirstDirectoryOfType(GpsDirectory.class));

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("save_coordinates", true).commit();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8584);
        here.setLongitude(2.2945);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        saved.delete();
        pictures.view.findViewById(R.id.saveImage).performClick();
        // With save_coordinates on and a location simulated, the saved file is longer than the
        // camera's object because the GPS metadata was written into it; the coordinates are
        // checked to within 1e-4 degrees.
        StandInCamera.await(() -> saved.length() > jpeg.info.objectCompressedSize);
        GpsDirectory gps = ImageMetadataReader.readMetadata(saved).getFirstDirectoryOfType(GpsDirectory.class);
        assertEquals(48.8584, gps.getGeoLocation().getLatitude(), 1e-4);
        assertEquals(2.2945, gps.getGeoLocation().getLongitude(), 1e-4);

        // a JPEG that carries no metadata gets the coordinates too
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Strips EXIF from the page's buffer and puts the stripped bytes back into the holder, so
        // the next save starts from a JPEG without a metadata block.
        new ExifRewriter().removeExifMetadata(jpeg.byteBuffer.array(), plain);
        jpeg.byteBuffer = ByteBuffer.wrap(plain.toByteArray());
        saved.delete();
        pictures.view.findViewById(R.id.saveImage).performClick();
        StandInCamera.await(() -> saved.length() > plain.size());
        gps = ImageMetadataReader.readMetadata(saved).getFirstDirectoryOfType(GpsDirectory.class);
        assertEquals(48.8584, gps.getGeoLocation().getLatitude(), 1e-4);
    }

    @Test
    public void deleteRemovesThePictureFromTheCamera() throws InterruptedException {
        PictureFragment pictures = openPicture(1);
        GalleryPageDataHolder second = loaded(pictures, 1);

        pictures.view.findViewById(R.id.deleteImage).performClick();
        // The pager drops from four pages to three once the delete is done on the camera.
        StandInCamera.await(() -> pictures.pager.getAdapter().getCount() == 3);
        assertEquals(0x2009, camera.operation(0x1008, new int[] {second.objectHandle}, null).code);
    }

    @Test
    public void sessionPreviewCardLoadsThePictureAndDeletesIt() throws InterruptedException {
        View capture = activity.findViewById(R.id.capture);
        StandInCamera.await(capture::isEnabled);
        // A raw down/up pair on the capture button triggers a shot; the preview then slides in
        // until its translationX reaches 0.
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        View preview = activity.findViewById(R.id.imagePreview);
        StandInCamera.await(() -> preview.getTranslationX() == 0);

        preview.performClick();
        ViewGroup card = activity.findViewById(R.id.cardParent);
        // Tapping the preview adds one card to cardParent; it is ready once its progress view is
        // GONE.
        StandInCamera.await(() -> card.getChildCount() == 1 && card.getChildAt(0).findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardContainer).getVisibility());
        assertEquals("IMG_0005  JPG", text(card.getChildAt(0), R.id.title_format));

        card.getChildAt(0).findViewById(R.id.save).performClick();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/IMG_0005.JPG");
        StandInCamera.await(() -> saved.length() > 0);

        card.getChildAt(0).findViewById(R.id.delete).performClick();
        StandInCamera.await(() -> activity.findViewById(R.id.cardContainer).getVisibility() == View.GONE);
        // 0x1005 is the handle the test expects for the new IMG_0005; after the card's delete, the
        // camera must answer it with 0x2009.
        assertEquals(0x2009, camera.operation(0x1008, new int[] {0x1005}, null).code);
    }
}
