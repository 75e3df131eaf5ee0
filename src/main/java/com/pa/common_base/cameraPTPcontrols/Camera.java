package com.pa.common_base.cameraPTPcontrols;

import android.graphics.Bitmap;
import android.view.View;

import com.pa.common_base.cameraPTPcontrols.model.ObjectInfo;

/**
 * What the gallery asks of a camera besides the session: its storages, their objects and the
 * objects' info. Reports come on the main thread.
 */
public interface Camera {

    /**
     * onAllStoragesFound comes once, after every onStorageFound of the same request.
     */
    interface StorageInfoListener {
        void onStorageFound(int handle, String label);

        void onAllStoragesFound();
    }

    interface RetrieveImageHandlesListener {
        /**
         * handles is empty, never null, when the camera sent no data.
         */
        void onImageHandlesRetrieved(int[] handles);
    }

    interface RetrieveImageInfoListener {
        /**
         * view and index come back as they were passed, so the receiver can match the reply to its
         * request; info and bm may be null.
         */
        void onImageInfoRetrieved(View view, ObjectInfo info, Bitmap bm, int index);
    }
}
