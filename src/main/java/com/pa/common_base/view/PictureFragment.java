/*
 * Shows the camera's objects as swipeable pages, downloads each page's image from the camera, and
 * saves the current page to the device's public DCIM/Camera folder, optionally with GPS
 * coordinates in its EXIF. The adapter creates one GalleryPageDataHolder per pager position and
 * stores it in dataMap, which the page listener and save button use to find the current page.
 * Saving is a chain of asynchronous steps: the save button, then an optional location check, then
 * the write permission check, then onPreSave, then SaveFileTask. The page chosen for saving is
 * held in currentPhoto until the chain ends. Objects of two format codes are also copied to cache
 * files for playback, and onStop deletes those files.
 */
package com.pa.common_base.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pa.common_base.PictureView;
import com.pa.common_base.R;
import com.pa.common_base.cameraPTPcontrols.Camera;
import com.pa.common_base.cameraPTPcontrols.PtpCamera;
import com.pa.common_base.cameraPTPcontrols.model.LiveViewData;
import com.pa.common_base.cameraPTPcontrols.model.ObjectInfo;
import com.pa.common_base.model.GalleryPageDataHolder;
import com.pa.common_base.util.Utilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

/**
 * Also acts as the listener for camera callbacks, device location updates, page data events and
 * histogram frames; most camera callbacks are left empty.
 */
public class PictureFragment extends SessionFragment implements Camera.RetrieveImageInfoListener, LocationListener, GalleryPageDataHolder.DataHolderListener, PictureView.HistogramFrameHandler {

    /**
     * Handles backing the pages, in display order; the page count is its size and onDelete removes
     * entries from it.
     */
    private List<Integer> objectHandles;
    private Handler handler;
    private GalleryPageAdapter pageAdapter;
    ViewPager2 pager;
    /**
     * Cache files written by SaveTempFileTask for playback, deleted in onStop.
     */
    private List<File> toDelete = new ArrayList<>();
    ImageView histogramImageView;

    /**
     * Packs the handles and the start position into the fragment arguments. Example with sort
     * false and [1,2,3,4,5]: the loop runs for i = 0 and 1 (5 / 2 = 2), swapping 0 with 4 and 1
     * with 3, giving [5,4,3,2,1] with the middle element in place. The caller's array itself is
     * modified.
     */
    public static PictureFragment newInstance(int[] handles, int pos, boolean sort) {

        Bundle bundle = new Bundle();
        // reverse the handle order in place unless already sorted
        if (!sort) {
            for (int i = 0; i < handles.length / 2; i++) {
                int temp = handles[i];
                handles[i] = handles[handles.length - i - 1];
                handles[handles.length - i - 1] = temp;
            }
        }

        // Both keys are read back in onCreateView.
        bundle.putIntArray("handles", handles);
        bundle.putInt("start", pos);
        PictureFragment fragment = new PictureFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Holder per pager position, filled in instantiateItem and overwritten when a position is
     * instantiated again; destroyItem does not remove entries.
     */
    HashMap<Integer, GalleryPageDataHolder> dataMap = new HashMap<>();
    int start;

    View view;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Created in onCreateView, so it posts to the thread that builds the view; both the
        // location timeout and the delayed save message use it.
        handler = new Handler();
        objectHandles = Utilities.intArrayToIntegerList(getArguments().getIntArray("handles"));
        start = getArguments().getInt("start");
        view = inflater.inflate(R.layout.picture_frag, container, false);
        histogramImageView = view.findViewById(R.id.histogramImageView);

        pageAdapter = new GalleryPageAdapter(getContext());
        pager = view.findViewById(R.id.gallery_view_pager);
        pager.setAdapter(pageAdapter);
        // Keeps up to three pages on each side instantiated, so neighbouring holders are usually
        // already in dataMap when a page is selected.
        pager.setOffscreenPageLimit(3);
        // The listener is attached after this call, so the start page is not loaded through
        // onPageSelected; the first instantiated page is loaded through firstInst in
        // instantiateItem instead.
        pager.setCurrentItem(start);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                if (dataMap.containsKey(position) && dataMap.get(position) != null) {
                    if (dataMap.get(position).picture.getGalleryBitmap() == null) {
                        GalleryPageDataHolder holder = dataMap.get(position);
                        loadFromHolder(holder);
                    } else {
                        dataMap.get(position).display.invalidate();
                    }
                }
                if (dataMap.containsKey(position-1) && dataMap.get(position-1).isPlaying()) {
                    dataMap.get(position-1).play_button.callOnClick();
                }
                if (dataMap.containsKey(position+1) && dataMap.get(position+1).isPlaying()) {
                    dataMap.get(position+1).play_button.callOnClick();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        view.findViewById(R.id.saveImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up the holder of the visible page by pager index.
                GalleryPageDataHolder holder = dataMap.get(pager.getCurrentItem());
                // nothing whole to save before the download has finished
                if (holder == null || holder.exposureInfo == null)
                    return;
                // Kept in a field because the later steps run from dialogs, permission results,
                // location callbacks and a background task, none of which receive the holder.
                currentPhoto = holder;
                // The coordinate setting decides whether the location step runs before the write
                // permission step.
                if (getSettings().shouldSaveCoordinates()) {
                    checkLocationPermission();
                } else {
                    checkWritePermission();
                }
            }
        });

        view.findViewById(R.id.deleteImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataMap.get(pager.getCurrentItem()).delete();
            }
        });

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        return view;
    }

    @Override
    public void toggleLockScroll(boolean locked) {
        pager.disableScroll(locked);
    }

    Location currentLocation = null;
    boolean waitingForLocation = false;
    LocationManager mLocationManager;

    @Override
    public void onLocationChanged(Location location) {
        if (waitingForLocation) {
            currentLocation = location;
            waitingForLocation = false;
            checkWritePermission();
        }
        mLocationManager.removeUpdates(this);
        mLocationManager = null;
    }

    /**
     * Builds one page per entry of objectHandles, each with its own GalleryPageDataHolder.
     */
    class GalleryPageAdapter extends PagerAdapter {

        LayoutInflater inflater;
        public boolean firstInst = true;

        GalleryPageAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return objectHandles.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }

        /**
         * Returning POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page. This
         * is needed after onDelete, because removing a handle shifts the later handles to lower
         * positions.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.gallery_page, container, false);

            GalleryPageDataHolder holder = new GalleryPageDataHolder(getActivity(), camera(), PictureFragment.this, layout, position, objectHandles);
            container.addView(holder.view);
            holder.display.registerHistogramHandler(PictureFragment.this);
            dataMap.put(position, holder);

            if (firstInst)
                loadFromHolder(holder);
            firstInst = false;
            return holder.view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((RelativeLayout) object);
            if (dataMap.get(position) != null) {
                if (dataMap.get(position).simpleExoPlayer != null)
                    dataMap.get(position).simpleExoPlayer.release();
                dataMap.get(position).byteBuffer = null;
            }
        }
    }

    @Override
    public void onImageInfoRetrieved(View view, ObjectInfo info, Bitmap bm, int index) {
    }

    @Override
    public void onDelete(int objectHandle) {
        int curr = 0;
        if (objectHandles.contains(objectHandle)) {
            curr = objectHandles.indexOf(objectHandle) == 0 ? 0 : objectHandles.indexOf(objectHandle) - 1;
            objectHandles.remove(objectHandles.indexOf(objectHandle));
        }
        // The rebuilt first page would otherwise stay empty, since the refresh does not trigger
        // onPageSelected for it.
        pageAdapter.firstInst = true;
        pageAdapter.notifyDataSetChanged();
        pager.setCurrentItem(curr, true);
    }

    @Override
    public void onFullyLoaded(GalleryPageDataHolder holder) {
        if (holder.info.objectFormat == 12301 || holder.info.objectFormat == -20219) {
            SaveTempFileTask task = new SaveTempFileTask();
            task.execute(holder);
        }
    }

    @Override
    public void onFrameGenerated(Bitmap histogram) {
        this.histogramImageView.setImageBitmap(histogram);
    }

    /**
     * The holder field is set in doInBackground and read in onPostExecute; AsyncTask runs these in
     * that order.
     */
    class SaveTempFileTask extends AsyncTask<GalleryPageDataHolder, Void, File> {

        GalleryPageDataHolder holder;

        @Override
        protected File doInBackground(GalleryPageDataHolder... holders) {
            holder = holders[0];
            // The file is named after the image title, so a later download with the same title
            // overwrites it, because FileOutputStream truncates an existing file.
            File cacheDir = getContext().getCacheDir();
            if (!cacheDir.exists())
                cacheDir.mkdir();
            File f = null;
            try {
                f = new File(cacheDir, holder.imageTitle);
                f.createNewFile();

                ((Buffer) holder.byteBuffer).position(0);
                // Bytes are read straight from the backing array, starting at index 0, for
                // objectCompressedSize bytes. The length comes from the object info, not from the
                // buffer's limit.
                try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(f))) {
                    bufferedOutputStream.write(holder.byteBuffer.array(), 0, holder.info.objectCompressedSize);
                    bufferedOutputStream.flush();
                }

            } catch (IOException e) {
                // f is always set by now, since only createNewFile and the stream can throw
                // IOException here.
                e.printStackTrace();
                // an incomplete file is not played
                f.delete();
                f = null;
            }
            return f;
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            if (file == null)
                return;
            toDelete.add(file);
            holder.playVideoFromURI(file);
        }
    }

    /**
     * Without a camera nothing is requested. Otherwise the camera's queue is cleared and the
     * holder's buffer is reset before requesting. The image itself is requested only in the then
     * callback, after the object info request has finished.
     */
    private void loadFromHolder(GalleryPageDataHolder holder) {
        if (camera() == null) return;
        camera().clearQueue();
        holder.clearBuffer();
        camera().retrieveImageInfo(holder).then(() -> {
            camera().retrieveImage(holder);
        });
    }

    /**
     * When permission is missing, this either explains why with a dialog or asks directly. Cancel
     * in that dialog continues the save without coordinates. When permission is granted, this
     * looks for a recent last known fix and otherwise listens for a new one for up to three
     * seconds.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(getContext())
                        .setTitle("Permission needed")
                        .setMessage("This device permission is required to save the Location Information to the image file. If you do not wish to grant this permission, you can disable this setting from the settings page in the main menu.")
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                checkWritePermission();
                            }
                        })
                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 1219 identifies this request in onRequestPermissionsResult,
                                // which runs this check again.
                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1219);
                            }
                        }).create().show();

            } else ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1219);
        } else {
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the downloading message while a location is being found.
                        currentPhoto.view.findViewById(R.id.downloading_message).animate().alpha(1).setDuration(200).setInterpolator(new DecelerateInterpolator());
                    }
                });
            mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            Location lastKnownLocationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location lastKnownLocationNet = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            // A fix counts as recent when it is under 1000 * 60 * 5 = 300000 ms old. A GPS fix
            // from 4 minutes ago (240000 ms) is used; one from 6 minutes ago is skipped. When both
            // providers are recent, GPS wins.
            if (lastKnownLocationGPS != null && lastKnownLocationGPS.getTime() > Calendar.getInstance().getTimeInMillis() - 1000 * 60 * 5) {
                currentLocation = lastKnownLocationGPS;
                checkWritePermission();
            } else if (lastKnownLocationNet != null && lastKnownLocationNet.getTime() > Calendar.getInstance().getTimeInMillis() - 1000 * 60 * 5) {
                currentLocation = lastKnownLocationNet;
                checkWritePermission();
            } else {
                currentLocation = null;
                waitingForLocation = true;
                // With a minimum time and distance of 0, the first update from either provider
                // reaches onLocationChanged and ends the wait.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                // After 3000 ms without a fix, the save continues with currentLocation null, so no
                // GPS tag is written.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // a location arrived in time and the save was already started
                        if (!waitingForLocation)
                            return;
                        waitingForLocation = false;
                        mLocationManager.removeUpdates(PictureFragment.this);
                        Toast.makeText(getContext(), "Couldn't access location. Please connect to a network or enable device location.", Toast.LENGTH_LONG).show();
                        checkWritePermission();
                    }
                }, 3000);
            }
        }
    }

    /**
     * Follows the same pattern as the location check, but Cancel here ends the chain without
     * saving. When permission is granted, the save task starts only when the dismiss listener
     * passed to onPreSave fires.
     */
    private void checkWritePermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(getContext())
                        .setTitle("Permission needed")
                        .setMessage("This device permission is required to save images to the device.")
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 1207 identifies this request in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1207);
                            }
                        }).create().show();

            } else
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1207);

        } else {
            currentPhoto.picture.onPreSave(getContext(), currentPhoto.info.objectFormat, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Using the thread pool executor runs the save alongside tasks started with
                    // execute(), such as SaveTempFileTask, instead of waiting behind them on the
                    // serial executor.
                    new SaveFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
    }

    /**
     * Set by the save button and read on the background save thread, as well as in onPause and
     * onDestroy.
     */
    GalleryPageDataHolder currentPhoto;

    /**
     * Writes currentPhoto either as a re-encoded bitmap or as its original bytes. For the original
     * bytes, a GPS tag is added when a location is known.
     */
    class SaveFileTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentPhoto.view.findViewById(R.id.downloading_message).animate().alpha(1).setDuration(200).setInterpolator(new DecelerateInterpolator());
                    }
                });
            // mkdir creates only the last directory level, below the public DCIM directory.
            File saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera");
            if (!saveDir.exists())
                saveDir.mkdir();
            File f;
            BufferedOutputStream os = null;
            try {
                // An existing file with the same title is overwritten.
                f = new File(saveDir, currentPhoto.imageTitle);
                f.createNewFile();
                os = new BufferedOutputStream(new FileOutputStream(f));

                if (currentPhoto.picture.saveBitmapOnly) {
                    // The HD bitmap is re-encoded at JPEG quality 100; no EXIF or coordinates are
                    // written on this path.
                    currentPhoto.picture.getHDBitmap().compress(Bitmap.CompressFormat.JPEG, 100, os);
                } else {
                    ((Buffer) currentPhoto.byteBuffer).position(0);
                    byte[] array = currentPhoto.byteBuffer.array();
                    TiffOutputSet outputSet = null;
                    try {
                        // Metadata is parsed from the whole downloaded byte array.
                        ImageMetadata metadata = Imaging.getMetadata(array);
                        // a JPEG's own EXIF is kept; other files and JPEGs without metadata have none
                        TiffImageMetadata exif = metadata instanceof JpegImageMetadata ? ((JpegImageMetadata) metadata).getExif() : null;
                        if (exif != null) {
                            outputSet = exif.getOutputSet();
                        }
                        if (outputSet == null) {
                            outputSet = new TiffOutputSet();
                        }
                        if (currentLocation != null) {
                            // setGPSInDegrees takes longitude first, then latitude.
                            outputSet.setGPSInDegrees(currentLocation.getLongitude(), currentLocation.getLatitude());
                        } else
                            outputSet = null;
                    } catch (ImageReadException e) {
                        e.printStackTrace();
                    } catch (ImageWriteException e) {
                        e.printStackTrace();
                    }

                    boolean updatedExif = false;
                    if (outputSet != null) {
                        try {
                            // Streams the image into os with the new EXIF segment in place of the
                            // old one.
                            new ExifRewriter().updateExifMetadataLossy(array, os, outputSet);
                            updatedExif = true;
                        } catch (ImageReadException e) {
                            e.printStackTrace();
                        } catch (ImageWriteException e) {
                            e.printStackTrace();
                        }
                    }

                    // Used when there is no location, when parsing failed, or when the rewrite
                    // threw.
                    if (!updatedExif)
                        os.write(array, 0, array.length);
                }
                os.flush();
                os.close();

                // Only files written from the original bytes are announced to the media scanner.
                if (!currentPhoto.picture.saveBitmapOnly)
                    galleryAddPic(f.getAbsolutePath());
                // The handler posts to the thread that created it, so this delayed runnable can be
                // scheduled from the background thread. After 700 ms it hides the downloading
                // message and shows a confirmation toast.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && getContext() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    currentPhoto.view.findViewById(R.id.downloading_message).animate().alpha(0).setDuration(200).setInterpolator(new DecelerateInterpolator());
                                    Toast.makeText(getContext(), "Saved to Camera folder", Toast.LENGTH_SHORT).show();
                                }
                            });
                    }
                }, 700);
            } catch (IOException e) {
                // On failure, the stream is closed if it was opened, the message fades out faster
                // (100 ms), and an error toast is shown.
                e.printStackTrace();
                if (os != null)
                    try {
                        os.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                if (getActivity() != null && getContext() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            currentPhoto.view.findViewById(R.id.downloading_message).animate().alpha(0).setDuration(100).setInterpolator(new DecelerateInterpolator());
                            Toast.makeText(getContext(), "Error", Toast.LENGTH_SHORT).show();
                        }
                    });
            }
            return null;
        }
    }

    @Override
    public void saveFile(GalleryPageDataHolder holder) {
    }

    /**
     * Broadcasts a media scan request for the saved file as a file URI, so it can appear in
     * gallery apps.
     */
    private void galleryAddPic(String path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(path);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    @Override
    public void focusStarted() {

    }

    @Override
    public void focusEnded(boolean hasFocused) {

    }

    @Override
    public void propertyChanged(int code, int value) {

    }

    @Override
    public void propertyDescChanged(int propertyCode, int[] values) {

    }

    @Override
    public void capturedPictureReceived(int objectHandle, String filename, Bitmap thumbnail, Bitmap image) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1207) {
            checkWritePermission();
        } else if (requestCode == 1219) {
            checkLocationPermission();
        }
    }

    @Override
    public void liveViewStarted() {
    }

    @Override
    public void liveViewStopped() {
    }

    @Override
    public void liveViewData(LiveViewData liveViewData) {

    }

    @Override
    public void requestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    @Override
    public void enableUi(boolean enable) {
    }

    @Override
    public void cameraStarted(PtpCamera camera) {
    }

    @Override
    public void cameraStopped(PtpCamera camera) {
    }

    @Override
    public void setCaptureBtnText(String text) {

    }

    @Override
    public void objectAdded(int objectHandle, int objectFormat) {

    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {

        if (camera() != null) camera().clearQueue();
        for (int i = 0; i < toDelete.size(); i++)
            toDelete.get(i).delete();
        if (isRemoving())
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (currentPhoto != null && currentPhoto.simpleExoPlayer != null) {
            currentPhoto.simpleExoPlayer.release();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (currentPhoto != null)
            currentPhoto.byteBuffer = null;
        // a save still waiting for a location ends with the pictures
        waitingForLocation = false;
        if (mLocationManager != null)
            mLocationManager.removeUpdates(this);
    }
}
