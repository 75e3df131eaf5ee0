/*
 * The camera and UI reports a session screen receives. SessionFragment answers each one with
 * nothing, and GalleryFragment overrides the start report to ask for storages.
 */
package com.pa.common_base.view;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.pa.common_base.cameraPTPcontrols.PtpCamera;
import com.pa.common_base.cameraPTPcontrols.model.LiveViewData;

/**
 * The screen of a session: the main screen hands the camera's reports on to it.
 */
public interface SessionView {
    void enableUi(boolean enabled);
    /**
     * GalleryFragment also calls this itself from onStart when a camera is already present.
     */
    void cameraStarted(PtpCamera camera);
    void cameraStopped(PtpCamera camera);
    void propertyChanged(int property, int value);
    void propertyDescChanged(int property, int[] values);
    void setCaptureBtnText(String text);
    void focusStarted();
    void focusEnded(boolean hasFocused);
    void liveViewStarted();
    void liveViewStopped();
    void liveViewData(LiveViewData data);
    void capturedPictureReceived(int objectHandle, String filename, Bitmap thumbnail, Bitmap image);
    void objectAdded(int objectHandle, int objectFormat);
    boolean onBackPressed();
    void requestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
}
