package com.pa.common_base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pa.fakecamera.FakeCamera;
import com.pa.fakecamera.PtpIpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in Robolectric, its host here, at the launcher activity with the stand-in camera
 * running on 127.0.0.2, and prints what the screen shows (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        PtpIpServer camera = new PtpIpServer(new FakeCamera(FakeCamera.CANON), "127.0.0.2");
        camera.start();
        StandInCamera.playStore();
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(
                    RuntimeEnvironment.getApplication(), MainActivity.class);
            Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The started activity is followed only when the launcher one is finishing; otherwise
            // the launcher activity itself is printed.
            if (activity.isFinishing() && next != null) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            ShadowLooper.idleMainLooper();
            System.out.println("== " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
        } finally {
            camera.stop();
        }
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty text is printed, walking depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
