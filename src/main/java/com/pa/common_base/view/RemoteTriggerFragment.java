/*
 * Shows a single capture button that tells the session camera to take a picture, and enables it
 * only while a camera is running. onCreateView inflates the layout, wires the button, starts it
 * disabled and registers the fragment as the session view on the host, which must be a
 * SessionActivity. cameraStarted and cameraStopped toggle the button, focus callbacks disable it
 * while focusing, and onStart enables it when a camera already exists. Live view, property and
 * picture callbacks are left empty.
 */
package com.pa.common_base.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.pa.common_base.R;
import com.pa.common_base.cameraPTPcontrols.PtpCamera;
import com.pa.common_base.cameraPTPcontrols.model.LiveViewData;

public class RemoteTriggerFragment extends SessionFragment {

    private Button mBtnCapture;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_remote_trigger_fragment, container, false);

        handleViews(view);

        return view;
    }

    private void handleViews(View view) {

        mBtnCapture = (Button) view.findViewById(R.id.takePictureBtn);
        mBtnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTakePictureClicked(view);
            }
        });

        // Starts disabled so no capture can be sent before cameraStarted reports a camera. onStart
        // covers a camera that was already running.
        enableUi(false);

        ((SessionActivity) getActivity()).setSessionView(this);
    }

    public void onTakePictureClicked(View view) {
        camera().capture();
    }

    @Override
    public void requestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    @Override
    public void enableUi(boolean enable) {
        // Relies on mBtnCapture, which is set in handleViews. A call before onCreateView would
        // throw a NullPointerException.
        mBtnCapture.setEnabled(enable);
    }

    @Override
    public void capturedPictureReceived(int objectHandle, String filename, Bitmap thumbnail, Bitmap image) {

    }

    @Override
    public void objectAdded(int objectHandle, int objectFormat) {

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
    public void cameraStarted(PtpCamera camera) {
        enableUi(true);
    }

    @Override
    public void cameraStopped(PtpCamera camera) {
        enableUi(false);
    }

    @Override
    public void propertyChanged(int property, int status) {

    }

    @Override
    public void propertyDescChanged(int property, int[] values) {

    }

    @Override
    public void setCaptureBtnText(String text) {
        mBtnCapture.setText(text);
    }
    @Override
    public void focusStarted() {
        mBtnCapture.setEnabled(false);
    }
    @Override
    public void focusEnded(boolean hasFocused) {
        mBtnCapture.setEnabled(true);
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // With no camera, the button stays disabled from handleViews until cameraStarted arrives.
        if (camera() != null) {
            cameraStarted(camera());
        }
    }
}
