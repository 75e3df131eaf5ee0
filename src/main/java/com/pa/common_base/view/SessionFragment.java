package com.pa.common_base.view;

import androidx.fragment.app.Fragment;

import com.pa.common_base.AppSettings;
import com.pa.common_base.cameraPTPcontrols.PtpCamera;

public abstract class SessionFragment extends Fragment implements SessionView {

    protected boolean inStart;

    public PtpCamera camera() {
        SessionActivity activity = (SessionActivity) getActivity();
        return activity == null ? null : activity.getCamera();
    }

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
}
