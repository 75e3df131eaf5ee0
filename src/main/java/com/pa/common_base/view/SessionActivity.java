/*
 * Declares what a session host activity must supply: a place for the active session view, the
 * camera and the app settings.
 */
package com.pa.common_base.view;

import androidx.appcompat.app.AppCompatActivity;

import com.pa.common_base.AppSettings;
import com.pa.common_base.cameraPTPcontrols.PtpCamera;

public abstract class SessionActivity extends AppCompatActivity {
    public abstract void setSessionView(SessionView sessionView);
    public abstract PtpCamera getCamera();
    public abstract AppSettings getSettings();
}
