/*
 * Shows the camera's storages in a spinner and, for the chosen storage, a grid of thumbnails for
 * its pictures and movies. A tap opens the grid's items in PictureFragment. Starting, through
 * onStart or cameraStarted, asks the camera for its storages, which arrive one at a time in
 * onStorageFound. Selecting a storage requests its object handles, and onImageHandlesRetrieved
 * then asks for each object's info and thumbnail. objectHandles is the shared state: it names the
 * handle list being shown, and answers for any other list are dropped. Answers join the grid in
 * the order they arrive, not in handle order.
 */
package com.pa.common_base.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import com.pa.common_base.R;
import com.pa.common_base.cameraPTPcontrols.Camera;
import com.pa.common_base.cameraPTPcontrols.PtpCamera;
import com.pa.common_base.cameraPTPcontrols.model.ObjectInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The gallery: the camera's storages, and the pictures and movies on the chosen one as a grid of
 * thumbnails. A tap opens them in the picture pages.
 */
public class GalleryFragment extends SessionFragment implements Camera.StorageInfoListener,
        Camera.RetrieveImageHandlesListener, Camera.RetrieveImageInfoListener {

    // the object formats that count as pictures, as ObjectInfo reads them (signed 16 bit):
    // JPEG, Canon CR2, Canon CR3
    public static final int[] fileTypes = {0x3801, (short) 0xB103, (short) 0xB108};
    // the movie formats the picture pages play: QuickTime, Canon MP4
    private static final int[] movieTypes = {0x300D, (short) 0xB105};

    /**
     * Filled by onStorageFound and maps spinner positions to storage handles; it is null before
     * onCreateView, hence the null checks in the callbacks.
     */
    private StorageAdapter storageAdapter;
    private ThumbnailAdapter thumbnailAdapter;
    /**
     * The handle array of the storage being shown. Each selection replaces it with a new array, so
     * comparing references, not contents, tells whether an answer is still current.
     */
    private int[] objectHandles = new int[0];

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds it to the container.
        View view = inflater.inflate(R.layout.gallery_frag, container, false);

        storageAdapter = new StorageAdapter(getContext());
        Spinner storages = view.findViewById(R.id.storages);
        storages.setAdapter(storageAdapter);
        storages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Clearing first keeps the previous storage's thumbnails off the grid while the
                // new ones load.
                thumbnailAdapter.clear();
                // the answers still coming for the storage shown before are not listed
                objectHandles = new int[0];
                if (camera() != null) {
                    // The handles come back later through onImageHandlesRetrieved.
                    camera().retrieveImageHandles(GalleryFragment.this, storageAdapter.getItemHandle(position), 0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        thumbnailAdapter = new ThumbnailAdapter();
        GridView thumbnails = view.findViewById(R.id.thumbnails);
        thumbnails.setAdapter(thumbnailAdapter);
        thumbnails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Copies the handles in grid order, so position points at the same item in
                // PictureFragment; that order is arrival order and can differ from objectHandles.
                int[] handles = new int[thumbnailAdapter.handles.size()];
                for (int i = 0; i < handles.length; i++) {
                    handles[i] = thumbnailAdapter.handles.get(i);
                }
                // Replaces whatever fills this fragment's parent container; addToBackStack lets
                // the back button return to the gallery.
                getParentFragmentManager().beginTransaction()
                        .replace(((View) getView().getParent()).getId(), PictureFragment.newInstance(handles, position, true))
                        .addToBackStack(null).commit();
            }
        });

        ((SessionActivity) getActivity()).setSessionView(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // When a camera is already running as the fragment starts, storages are requested at once
        // rather than waiting for a cameraStarted report.
        if (camera() != null) {
            cameraStarted(camera());
        }
    }

    @Override
    public void cameraStarted(PtpCamera camera) {
        camera.retrieveStorages(this);
    }

    @Override
    public void onStorageFound(int handle, String label) {
        // Storage reports that arrive before the view exists are dropped.
        if (storageAdapter != null) {
            storageAdapter.add(handle, label);
        }
    }

    @Override
    public void onAllStoragesFound() {
    }

    @Override
    public void onImageHandlesRetrieved(int[] handles) {
        if (camera() == null) {
            return;
        }
        // Kept so each per-object answer can be matched to this list; a later storage selection
        // replaces it.
        objectHandles = handles;
        for (int i = 0; i < handles.length; i++) {
            // an answer is listed only while its storage's handles are the ones shown
            camera().retrieveImageInfo((view, info, bm, index) -> {
                // Compares references. For example, if storage A's array is replaced by storage
                // B's, A's late answers are skipped even when B holds the same handle numbers.
                if (handles == objectHandles) {
                    onImageInfoRetrieved(view, info, bm, index);
                }
            }, null, handles[i], i);
        }
    }

    @Override
    public void onImageInfoRetrieved(View view, ObjectInfo info, Bitmap bm, int index) {
        // index comes from the loop in onImageHandlesRetrieved, and the bounds check guards calls
        // whose index lies past the current list. Objects of other formats are skipped, so grid
        // positions stop matching handle indices.
        if (thumbnailAdapter != null && info != null && index < objectHandles.length
                && (isOneOf(info.objectFormat, fileTypes) || isOneOf(info.objectFormat, movieTypes))) {
            thumbnailAdapter.add(objectHandles[index], bm);
        }
    }

    /**
     * Uses plain int equality, so both sides must be sign-extended the same way: (short) 0xB103 is
     * -20221 as an int, and only a format read as that same negative value matches.
     */
    private static boolean isOneOf(int format, int[] formats) {
        for (int f : formats) {
            if (f == format) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps two parallel lists of equal length in the same order; add and clear always change both
     * together, and each change tells the grid to redraw.
     */
    class ThumbnailAdapter extends BaseAdapter {
        final List<Integer> handles = new ArrayList<>();
        final List<Bitmap> thumbnails = new ArrayList<>();

        void add(int handle, Bitmap thumbnail) {
            handles.add(handle);
            thumbnails.add(thumbnail);
            notifyDataSetChanged();
        }

        void clear() {
            handles.clear();
            thumbnails.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return handles.size();
        }

        @Override
        public Object getItem(int position) {
            return handles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids start again after clear.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when the grid passes one; only new cells get the scale type
            // and the fixed height from gallery_thumbnail_height.
            ImageView image = (ImageView) convertView;
            if (image == null) {
                image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.gallery_thumbnail_height)));
            }
            image.setImageBitmap(thumbnails.get(position));
            return image;
        }
    }
}
