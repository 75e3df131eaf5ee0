/*
 * Base class for the session screens. It gives them the activity's camera and settings, tracks
 * whether the fragment is started, and answers every SessionView report with nothing, so a
 * subclass overrides only the reports it needs.
 */
package com.pa.common_base.view;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pa.common_base.AppSettings;
import com.pa.common_base.cameraPTPcontrols.PtpCamera;
import com.pa.common_base.cameraPTPcontrols.model.LiveViewData;

public abstract class SessionFragment extends Fragment implements SessionView {

    /**
     * True between onStart and onStop; subclasses can check it before touching views in a report.
     */
    protected boolean inStart;

    /**
     * Returns null while detached, because getActivity then returns null; callers such as
     * GalleryFragment check for null before each use.
     */
    public PtpCamera camera() {
        SessionActivity activity = (SessionActivity) getActivity();
        return activity == null ? null : activity.getCamera();
    }

    /**
     * Unlike camera(), this has no null check, so call it only while the fragment is attached.
     */
    public AppSettings getSettings() {
        return ((SessionActivity) getActivity()).getSettings();
    }

    @Override
    public void onStart() {
        super.onStart();
        inStart = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        inStart = false;
    }

    // The reports a session screen may leave alone

    @Override
    public void enableUi(boolean enabled) {
    }

    @Override
    public void cameraStarted(PtpCamera camera) {
    }

    @Override
    public void cameraStopped(PtpCamera camera) {
    }

    @Override
    public void propertyChanged(int property, int value) {
    }

    @Override
    public void propertyDescChanged(int property, int[] values) {
    }

    @Override
    public void setCaptureBtnText(String text) {
    }

    @Override
    public void focusStarted() {
    }

    @Override
    public void focusEnded(boolean hasFocused) {
    }

    @Override
    public void liveViewStarted() {
    }

    @Override
    public void liveViewStopped() {
    }

    @Override
    public void liveViewData(LiveViewData data) {
    }

    @Override
    public void capturedPictureReceived(int objectHandle, String filename, Bitmap thumbnail, Bitmap image) {
    }

    @Override
    public void objectAdded(int objectHandle, int objectFormat) {
    }

    /** True: the back press goes on to the activity. */
    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void requestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    }
}
