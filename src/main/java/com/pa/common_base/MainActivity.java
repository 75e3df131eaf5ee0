/*
 * Sends first-run users to the welcome page; otherwise it shows the session fragment, opens one
 * camera over USB or the joined Wi-Fi link, and passes each camera report on to whichever
 * SessionView registered itself. The camera is opened in onResume while none is held, or when the
 * USB permission broadcast grants access. cameraStopped drops the camera so that the next resume
 * opens it again. Menu items either replace the session fragment with a back-stacked page or start
 * another activity, after which admobHelper.displayInterstitial is called.
 */
package com.pa.common_base;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.franmontiel.localechanger.LocaleChanger;
import com.pa.common_base.activities.ScriptBuilder;
import com.pa.common_base.calculators.CalcMainFrag;
import com.pa.common_base.calculators.TimeLapse;
import com.pa.common_base.cameraPTPcontrols.EosCamera;
import com.pa.common_base.cameraPTPcontrols.PtpCamera;
import com.pa.common_base.cameraPTPcontrols.model.LiveViewData;
import com.pa.common_base.helper.AdmobHelper;
import com.pa.common_base.inventorychecklist.InventoryMainFrag;
import com.pa.common_base.lightMeter.LightMeterMain;
import com.pa.common_base.lightingDIAGRAMmaker.DragAndDrop;
import com.pa.common_base.rater.ApplicationRater;
import com.pa.common_base.util.UpgradeUtil;
import com.pa.common_base.view.GalleryFragment;
import com.pa.common_base.view.RemoteTriggerFragment;
import com.pa.common_base.view.SessionActivity;
import com.pa.common_base.view.SessionView;
import com.pa.common_base.view.TabletSessionFragment;
import com.pa.common_base.view.expBracketFragment;
import com.pa.common_base.wireless.TcpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The launcher and hub: hosts the session screen, connects the camera and hands its reports on
 * to the current session view.
 */
public class MainActivity extends SessionActivity implements PtpCamera.CameraListener {

    /**
     * USB vendor ids that connectCamera uses to pick devices; a device from any other vendor is
     * skipped.
     */
    public static final int CANON_VENDOR_ID = 0x04A9;
    public static final int NIKON_VENDOR_ID = 0x04B0;
    /**
     * Action of the broadcast that the USB permission dialog sends back. usbReceiver listens for
     * it, and setPackage in connectCamera keeps the intent inside this app.
     */
    private static final String ACTION_USB_PERMISSION = "com.pa.common_base.USB_PERMISSION";

    public static boolean mIsPaid;
    public static AdmobHelper admobHelper;
    public static boolean warningShown;

    public Map<Integer, PropertyDisplayer> properties = new HashMap<>();

    private PtpCamera camera;
    private SessionView sessionView;
    private AppSettings settings;
    private final UpgradeUtil upgradeUtil = new UpgradeUtil();

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a granted request with no camera open yet runs connectCamera again, which now
            // finds the permission and opens the device. After a denial there is no camera until
            // the next resume, which asks again.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && camera == null) {
                connectCamera();
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleChanger so the activity's resources follow the
        // language chosen in the app.
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Until the Welcomed preference is set, the welcome page is shown instead and this
        // activity ends at once, before settings is made or the receiver is registered. onDestroy
        // relies on that when it tests settings.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Welcomed", false)) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        settings = new AppSettings(this);
        admobHelper = new AdmobHelper(this);
        admobHelper.init();
        ApplicationRater.checkRatingStatus(this);
        upgradeUtil.start(this); // a pro upgrade bought before
        registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));

        // Only on a fresh start: after a recreation the fragment manager restores the page that
        // was showing, and replacing it here would throw that page away.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.mainContent, new TabletSessionFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so a camera plugged in or stopped while the user was
        // away is opened now. With a camera already held, nothing happens.
        if (camera == null) {
            connectCamera();
        }
    }

    @Override
    protected void onDestroy() {
        // settings is set only on the path that also registers usbReceiver, so a null value means
        // there is nothing to unregister.
        if (settings != null) {
            unregisterReceiver(usbReceiver);
        }
        upgradeUtil.kill(this);
        sessionView = null; // its views are gone: the camera's last reports end here
        // the next screen opens the USB camera again; a Wi-Fi camera's one connection stays for it
        if (camera != null && (isFinishing() || camera.tcpConnection == null)) {
            camera.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Connects a Canon or Nikon camera on USB (asking for permission first), else the one the setup
     * wizard joined over Wi-Fi.
     */
    private void connectCamera() {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // The first Canon or Nikon device found decides. Without permission, a request is made and
        // the method returns, leaving the Wi-Fi path untried until the grant comes back through
        // usbReceiver.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            int vendor = device.getVendorId();
            if (vendor != CANON_VENDOR_ID && vendor != NIKON_VENDOR_ID) {
                continue;
            }
            if (!usbManager.hasPermission(device)) {
                usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0,
                        new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)); // the system adds the grant
                return;
            }
            // Canon devices get EosCamera and Nikon devices the plain PtpCamera. The activity is
            // passed as the CameraListener that receives the reports handed on below.
            camera = vendor == CANON_VENDOR_ID ? new EosCamera(usbManager, device, this) : new PtpCamera(usbManager, device, this);
            return;
        }
        TcpClient client = TcpClient.getInstance();
        // Reached only when no Canon or Nikon device is on USB. A missing TcpClient or command
        // connection leaves camera null.
        if (client != null && client.mCommandConnection != null) {
            // Canon cameras are found by their description (info); the Nikon path has none
            camera = client.info != null ? new EosCamera(client, this) : new PtpCamera(client, this);
        }
    }

    @Override
    public void setSessionView(SessionView sessionView) {
        this.sessionView = sessionView;
    }

    @Override
    public PtpCamera getCamera() {
        return camera;
    }

    @Override
    public AppSettings getSettings() {
        return settings;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pages shown inside this activity go through showFragment; every other item starts a
        // separate activity.
        int id = item.getItemId();
        if (id == R.id.menu_gallery) {
            showFragment(new GalleryFragment());
        } else if (id == R.id.menu_bracketing) {
            showFragment(new expBracketFragment());
        } else if (id == R.id.menu_remote_trigger) {
            showFragment(new RemoteTriggerFragment());
        } else if (id == R.id.menu_script_builder) {
            startActivity(new Intent(this, ScriptBuilder.class));
        } else if (id == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.menu_calculators) {
            startActivity(new Intent(this, CalcMainFrag.class));
        } else if (id == R.id.menu_time_lapse) {
            startActivity(new Intent(this, TimeLapse.class));
        } else if (id == R.id.menu_lighting_diagram) {
            startActivity(new Intent(this, DragAndDrop.class));
        } else if (id == R.id.menu_inventory) {
            startActivity(new Intent(this, InventoryMainFrag.class));
        } else if (id == R.id.menu_light_meter) {
            startActivity(new Intent(this, LightMeterMain.class));
        } else if (id == R.id.menu_language) {
            startActivity(new Intent(this, language.class));
        } else if (id == R.id.menu_help) {
            startActivity(new Intent(this, helpfaq.class));
        } else if (id == R.id.menu_upgrade) {
            startActivity(new Intent(this, UpgradeActivity.class));
        } else {
            // Items not listed here return through super and skip the interstitial that each
            // handled item triggers below.
            return super.onOptionsItemSelected(item);
        }
        admobHelper.displayInterstitial();
        return true;
    }

    private void showFragment(Fragment fragment) {
        // Added to the back stack so that Back returns to the session fragment instead of closing
        // the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.mainContent, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onBackPressed() {
        // the session view answers false when it took the back press itself
        if (sessionView == null || sessionView.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // the page shown may have asked for itself (the gallery's picture page)
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.mainContent);
        if (page != null) {
            page.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (sessionView != null) {
            // The session view is told as well, after the page, whether or not it was the one that
            // asked.
            sessionView.requestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // Camera reports, handed on to the current session view

    @Override
    public void cameraStarted(PtpCamera camera) {
        // This report and each one below are dropped while no session view is registered, as
        // between onDestroy and the next setSessionView.
        if (sessionView != null) {
            sessionView.cameraStarted(camera);
        }
    }

    @Override
    public void cameraStopped(PtpCamera camera) {
        // Cleared before the view hears of it, so getCamera already returns null during that
        // callback and onResume will open a new camera.
        this.camera = null;
        if (sessionView != null) {
            sessionView.cameraStopped(camera);
        }
    }

    @Override
    public void propertyChanged(int property, int value) {
        if (sessionView != null) {
            sessionView.propertyChanged(property, value);
        }
    }

    @Override
    public void propertyDescChanged(int property, int[] values) {
        if (sessionView != null) {
            sessionView.propertyDescChanged(property, values);
        }
    }

    @Override
    public void focusStarted() {
        if (sessionView != null) {
            sessionView.focusStarted();
        }
    }

    @Override
    public void focusEnded(boolean hasFocused) {
        if (sessionView != null) {
            sessionView.focusEnded(hasFocused);
        }
    }

    @Override
    public void liveViewStarted() {
        if (sessionView != null) {
            sessionView.liveViewStarted();
        }
    }

    @Override
    public void liveViewStopped() {
        if (sessionView != null) {
            sessionView.liveViewStopped();
        }
    }

    @Override
    public void liveViewData(LiveViewData data) {
        if (sessionView != null) {
            sessionView.liveViewData(data);
        }
    }

    @Override
    public void capturedPictureReceived(int objectHandle, String filename, Bitmap thumbnail, Bitmap image) {
        if (sessionView != null) {
            sessionView.capturedPictureReceived(objectHandle, filename, thumbnail, image);
        }
    }

    @Override
    public void objectAdded(int objectHandle, int objectFormat) {
        if (sessionView != null) {
            sessionView.objectAdded(objectHandle, objectFormat);
        }
    }
}
