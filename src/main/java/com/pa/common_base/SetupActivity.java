/*
 * Runs a first-run setup wizard that connects the app to a camera, either over a USB cable or over
 * the network (NFC tap, joining the camera's WiFi, or a LAN scan). Each step is a RelativeLayout
 * page parked off-screen to the right; moving forward slides the current page left and the next
 * one to zero, and back reverses that, with currentPage tracking which page is shown. Clicks and
 * callbacks from CameraScanner and TcpClient drive the moves, and both end on the finished page,
 * from which the finish button opens MainActivity. Network scanning only starts after location
 * permission is granted, because the scanner is created only at that point.
 */
package com.pa.common_base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.pa.common_base.util.WirelessProfile;
import com.pa.common_base.wireless.CameraScanner;
import com.pa.common_base.wireless.Listener;
import com.pa.common_base.wireless.TcpClient;

import java.util.List;

/**
 * Handles its own clicks and the scanner and connection callbacks, so the page state, the dialog
 * and the scanner all live in this one object.
 */
public class SetupActivity extends AppCompatActivity implements View.OnClickListener, Listener.CameraConnectedListener, Listener.CameraScannerListener {

    /**
     * Wizard pages, named after their place in the page tree; page1 is the root and finished is
     * the shared last page. bottom_controls is used only to measure the width that the other pages
     * are parked at.
     */
    RelativeLayout page1, path1, path2, path2_path1, path1_path1, path2_path1_path1, path2_path1_path2, path2_path1_path3, path2_path1_path1_page2, path2_path2, finished, bottom_controls;

    /**
     * Both are null until location permission is granted in requestLocationPermissions or
     * onRequestPermissionsResult.
     */
    WifiManager wifiManager;
    CameraScanner cameraScanner;

    /**
     * Every view id in this array is given this activity as its click listener in onCreate, so a
     * new button needs both an entry here and a case in onClick.
     */
    int[] setListener = {R.id.setup_usb, R.id.setup_wifi, R.id.otg_get, R.id.otg_yes, R.id.otg_what, R.id.device_canon, R.id.device_nikon, R.id.use_nfc, R.id.connect_wifi, R.id.connect_wifi_nikon, R.id.connect_lan, R.id.back_button, R.id.already_connected, R.id.open_settings};

    /**
     * currentPage holds the R.id of the page now on screen and chooses the branch in
     * onBackPressed; it starts at the int default of zero, which matches no case, so back on the
     * first page leaves the activity. pageDuration is the slide time in milliseconds.
     */
    int currentPage, pageDuration = 200;

    TextView back_button, finished_button;

    /**
     * One progress dialog reused by every network flow; each flow resets its title, message and
     * Cancel button before showing it.
     */
    ProgressDialog connectingDialog;
    CameraConnectedReceiver receiver;

    /**
     * Moves the USB path forward when a matching camera is plugged in while the user waits on the
     * cable page.
     */
    public class CameraConnectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only attach events are acted on; the filter registered in onCreate asks for this
            // action alone.
            if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Accepts the device only when its vendor ID equals one of the two IDs that
                // MainActivity defines.
                if(device.getVendorId() == MainActivity.NIKON_VENDOR_ID || device.getVendorId() == MainActivity.CANON_VENDOR_ID) {
                    // The attach is ignored on every other page, so plugging in early does not
                    // skip steps; the user must reach path1_path1 first.
                    if(currentPage == R.id.path1_path1) {
                        path1_path1.animate().translationX(-path1_path1.getWidth()).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());
                        finished.animate().translationX(0).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());
                        // Grows the finish button to full size and shrinks back to nothing, so the
                        // finished page offers only a way forward.
                        finished_button.animate().scaleX(1).scaleY(1).setDuration(pageDuration);
                        back_button.animate().scaleX(0).scaleY(0).setDuration(pageDuration);

                        currentPage = R.id.finished;
                    }
                }
            }
        }
    }

    /**
     * Finds the pages, parks them off-screen after layout, wires the click handlers, builds the
     * shared dialog and starts listening for USB attach events.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        page1 = findViewById(R.id.page1);
        path1 = findViewById(R.id.path1);
        path2 = findViewById(R.id.path2);
        path2_path1 = findViewById(R.id.path2_path1);
        path1_path1 = findViewById(R.id.path1_path1);
        path2_path1_path1 = findViewById(R.id.path2_path1_path1);
        path2_path1_path2 = findViewById(R.id.path2_path1_path2);
        path2_path1_path3 = findViewById(R.id.path2_path1_path3);
        path2_path1_path1_page2 = findViewById(R.id.path2_path1_path1_page2);
        path2_path2 = findViewById(R.id.path2_path2);
        finished = findViewById(R.id.finished);

        bottom_controls = findViewById(R.id.bottom_controls);

        finished_button = findViewById(R.id.finished_button);
        back_button = findViewById(R.id.back_button);

        // Posted so it runs after layout, when bottom_controls has a real width; read in onCreate
        // itself, the width would still be zero. For a 1080 px wide bar, every page except page1
        // starts at translationX 1080, just past the right edge.
        bottom_controls.post(new Runnable() {
            @Override
            public void run() {
                path1.setTranslationX(bottom_controls.getWidth());
                path2.setTranslationX(bottom_controls.getWidth());
                path2_path1.setTranslationX(bottom_controls.getWidth());
                path1_path1.setTranslationX(bottom_controls.getWidth());
                path2_path1_path1.setTranslationX(bottom_controls.getWidth());
                path2_path1_path2.setTranslationX(bottom_controls.getWidth());
                path2_path1_path3.setTranslationX(bottom_controls.getWidth());
                path2_path1_path1_page2.setTranslationX(bottom_controls.getWidth());
                path2_path2.setTranslationX(bottom_controls.getWidth());
                finished.setTranslationX(bottom_controls.getWidth());

                // Pages are made visible only after they have been moved off-screen, so they never
                // flash over page1.
                path1.setVisibility(View.VISIBLE);
                path2.setVisibility(View.VISIBLE);
                path2_path1.setVisibility(View.VISIBLE);
                path1_path1.setVisibility(View.VISIBLE);
                path2_path1_path1.setVisibility(View.VISIBLE);
                path2_path1_path2.setVisibility(View.VISIBLE);
                path2_path1_path3.setVisibility(View.VISIBLE);
                path2_path1_path1_page2.setVisibility(View.VISIBLE);
                path2_path2.setVisibility(View.VISIBLE);
                finished.setVisibility(View.VISIBLE);
            }
        });

        for (int listener : setListener) {
            findViewById(listener).setOnClickListener(this);
        }
        finished_button.setOnClickListener(this);

        // Not cancelable, so the back key and outside taps cannot hide it; the Cancel button each
        // flow sets is the user's only way out.
        connectingDialog = new ProgressDialog(this);
        connectingDialog.setCancelable(false);

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        receiver = new CameraConnectedReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Set once the user has accepted the explanation dialog, so the next call asks the system for
     * permission instead of explaining again.
     */
    boolean showedDialog = false;
    /**
     * Two-stage permission request: the first call explains why location is needed, and accepting
     * calls this method again to raise the system prompt. Once the permission is held, it creates
     * the WifiManager and CameraScanner, gives the scanner the device IP address and starts its
     * description server.
     */
    void requestLocationPermissions() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permissions to access location, request them
            if(!showedDialog) {
                // On acceptance the flag is set before the recursive call, so that call takes the
                // requestPermissions branch; refusing calls onBackPressed, which at that point
                // slides from the network choice page back to page1.
                new AlertDialog.Builder(this)
                        .setTitle("Permission Needed")
                        .setMessage("Permission to access your location is required by Android in order to look for Cameras on your Wifi Network")
                        .setPositiveButton("Grant Permission", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showedDialog = true;
                                dialogInterface.dismiss();
                                requestLocationPermissions();
                            }
                        })
                        .setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                onBackPressed();
                            }
                        })
                        .setCancelable(false)
                        .create().show();
            } else {
                // Asks for both fine and coarse location; onRequestPermissionsResult matches the
                // same request code and checks only the first result.
                requestPermissions(new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION }, 134134);
            }
        } else {
            // Same start-up as the grant branch of onRequestPermissionsResult; the scanner needs
            // the current WiFi IP before its description server starts.
            wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            cameraScanner = new CameraScanner(this, this);
            cameraScanner.updateIPAddress(wifiManager.getConnectionInfo().getIpAddress());
            cameraScanner.startDescServer();
        }
    }

    /**
     * Starts the scanner on a grant. On a denial it clears showedDialog and calls
     * requestLocationPermissions again, so the explanation dialog comes back rather than the
     * wizard continuing without a scanner.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 134134) {
            if(permissions[0].equals(android.Manifest.permission.ACCESS_FINE_LOCATION) || permissions[0].equals(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // We get permission to access location.
                    wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    cameraScanner = new CameraScanner(this, this);
                    cameraScanner.updateIPAddress(wifiManager.getConnectionInfo().getIpAddress());
                    cameraScanner.startDescServer();
                } else {
                    showedDialog = false;
                    requestLocationPermissions();
                }
            }
        }
    }

    /**
     * Called by the scanner when it needs the current IP again; it reads the live WiFi connection
     * each time.
     */
    @Override
    public void requestIPAddressUpdate() {
        cameraScanner.updateIPAddress(wifiManager.getConnectionInfo().getIpAddress());
    }

    /**
     * Routes every wired button. Navigation cases animate the current page to minus its width and
     * the target to zero, then record the target in currentPage; other cases open settings, start
     * a scan or show a dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open_settings:
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            // Slides to the NFC page and starts NFC scanning; onBackPressed turns NFC off again
            // when leaving that page.
            case R.id.use_nfc:
                path2_path1.animate().translationX(-path2_path1.getWidth()).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());
                path2_path1_path1.animate().translationX(0).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());

                currentPage = R.id.path2_path1_path1;
                cameraScanner.startNFCScanning();
                break;
            case R.id.connect_wifi:
                path2_path1.animate().translationX(-path2_path1.getWidth()).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());
                path2_path1_path2.animate().translationX(0).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());

                currentPage = R.id.path2_path1_path2;
                break;
            // Starts a UPnP scan whose results come back through invalidateCameraList to fill the
            // LAN list on this page.
            case R.id.connect_lan:
                path2_path1.animate().translationX(-path2_path1.getWidth()).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());
                path2_path1_path3.animate().translationX(0).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());

                currentPage = R.id.path2_path1_path3;
                cameraScanner.beginUPnPScan();
                break;
            // Does not change page; it shows the dialog and scans with an argument of 3, and
            // Cancel stops the UPnP scanner. A camera found this way ends in onCameraConnected.
            case R.id.connect_wifi_nikon:
                connectingDialog.setTitle("Looking for camera");
                connectingDialog.setMessage("Enable WiFi on your camera and connect to it from your phone");
                connectingDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        cameraScanner.stopUPnPScanner();
                    }
                });
                connectingDialog.show();
                cameraScanner.beginUPnPScan(3);
                break;
            // Same as the case above, but scans with an argument of 2 and different dialog text.
            case R.id.already_connected:
                connectingDialog.setTitle("Attempting to connect");
                connectingDialog.setMessage("Looking for camera");
                connectingDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        cameraScanner.stopUPnPScanner();
                    }
                });
                connectingDialog.show();
                cameraScanner.beginUPnPScan(2);
                break;
            // The finish button reacts only on the finished page; elsewhere it is a no-op even
            // though it sits in the bottom controls.
            case R.id.finished_button:
                if(currentPage == R.id.finished) {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }
                break;
            case R.id.back_button:
                onBackPressed();
                break;
            // The two device-choice buttons lead to different pages: this one to the network
            // method menu, the next one to path2_path2.
            case R.id.device_canon:
                path2.animate().translationX(-path2.getWidth()).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());
                path2_path1.animate().translationX(0).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());

                currentPage = R.id.path2_path1;
                break;
            case R.id.device_nikon:
                path2.animate().translationX(-path2.getWidth()).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());
                path2_path2.animate().translationX(0).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());

                currentPage = R.id.path2_path2;
                break;
            case R.id.otg_yes:
                path1.animate().translationX(-path1.getWidth()).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());
                path1_path1.animate().translationX(0).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());

                currentPage = R.id.path1_path1;
                break;
            // Opens a separate screen about OTG cables without leaving the wizard.
            case R.id.otg_get:
                startActivity(new Intent(this, usbotgcables.class));
                break;
            case R.id.otg_what:
                new AlertDialog.Builder(this)
                        .setTitle("What is an OTG cable?")
                        .setMessage("An OTG cable is a USB adapter that allows your phone to interact with a Standard USB Type-A device (in this case, your camera).")
                        .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .create().show();
                break;
            case R.id.setup_usb:
                page1.animate().translationX(-page1.getWidth()).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());
                path1.animate().translationX(0).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());

                currentPage = R.id.path1;
                break;
            // Permission is requested as soon as the network path is chosen, so the scanner
            // normally exists before any network method button is tapped.
            case R.id.setup_wifi:
                page1.animate().translationX(-page1.getWidth()).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());
                path2.animate().translationX(0).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());

                // currentPage is set after the call, but the dialog answers arrive later, so a
                // refusal already sees path2 as the current page and slides back to page1.
                requestLocationPermissions();
                currentPage = R.id.path2;
                break;
        }
    }

    /**
     * Undoes one forward move, based on currentPage: the parent page slides back to zero and the
     * current one moves right by its own width. Pages with no case, such as page1 and finished,
     * fall through to the default and close the activity.
     */
    @Override
    public void onBackPressed() {
        boolean superBack = false;
        switch (currentPage) {
            case R.id.path1:
                page1.animate().translationX(0).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());
                path1.animate().translationX(path1.getWidth()).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());

                currentPage = R.id.page1;
                break;
            case R.id.path1_path1:
                path1.animate().translationX(0).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());
                path1_path1.animate().translationX(path1_path1.getWidth()).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());

                currentPage = R.id.path1;
                break;
            case R.id.path2:
                page1.animate().translationX(0).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());
                path2.animate().translationX(path2.getWidth()).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());

                currentPage = R.id.page1;
                break;
            case R.id.path2_path1:
                path2.animate().translationX(0).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());
                path2_path1.animate().translationX(path2_path1.getWidth()).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());

                currentPage = R.id.path2;
                break;
            case R.id.path2_path2:
                path2.animate().translationX(0).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());
                path2_path2.animate().translationX(path2_path2.getWidth()).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());

                currentPage = R.id.path2;
                break;
            // Leaving the NFC page also turns NFC off in the scanner.
            case R.id.path2_path1_path1:
                path2_path1.animate().translationX(0).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());
                path2_path1_path1.animate().translationX(path2_path1_path1.getWidth()).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());

                currentPage = R.id.path2_path1;
                cameraScanner.disableNFC();
                break;
            // Going back from the NFC progress page restarts NFC scanning, since the user is back
            // at the tap prompt.
            case R.id.path2_path1_path1_page2:
                path2_path1_path1.animate().translationX(0).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());
                path2_path1_path1_page2.animate().translationX(path2_path1_path1_page2.getWidth()).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());

                currentPage = R.id.path2_path1_path1;
                cameraScanner.startNFCScanning();
                break;
            case R.id.path2_path1_path2:
                path2_path1.animate().translationX(0).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());
                path2_path1_path2.animate().translationX(path2_path1_path2.getWidth()).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());

                currentPage = R.id.path2_path1;
                break;
            case R.id.path2_path1_path3:
                path2_path1.animate().translationX(0).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());
                path2_path1_path3.animate().translationX(path2_path1_path3.getWidth()).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());

                currentPage = R.id.path2_path1;
                break;
            default:
                // No previous page to slide back to, leave the activity
                superBack = true;
                break;
        }
        // The default activity back behavior runs only when no page transition took place, so a
        // back press never both slides and leaves.
        if(superBack)
            super.onBackPressed();
    }

    /**
     * Stores the new intent so getIntent returns it, and passes it to the scanner only while the
     * NFC page is shown, which is how NFC tag intents reach CameraScanner.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);

        if(currentPage == R.id.path2_path1_path1)
            cameraScanner.onNewIntent(intent);
    }

    /**
     * Called when reading from the camera fails; it shows a message and hides whichever progress
     * dialog is up.
     */
    @Override
    public void onPacketReadFailed() {
        Toast.makeText(this, "Error connecting to camera. Please try again.", Toast.LENGTH_LONG).show();
        connectingDialog.dismiss();
    }

    /**
     * Moves to the finished page from whichever page started the connection, chosen from
     * cameraInfo. Null comes from the path that leaves path2_path2; type 1 is set by
     * onNFCCameraFound and type 2 by onDirectCameraFound; any other type is treated as the LAN
     * list.
     */
    @Override
    public void onCameraConnected(final WirelessCameraInfo cameraInfo) {
        // The null branch stores nothing in preferences, since there is no camera record to save.
        if(cameraInfo == null) {
            connectingDialog.setMessage("Connected!");
            connectingDialog.dismiss();

            path2_path2.animate().translationX(-path2_path2.getWidth()).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());
            finished.animate().translationX(0).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());

            finished_button.animate().scaleX(1).scaleY(1).setDuration(pageDuration);
            back_button.animate().scaleX(0).scaleY(0).setDuration(pageDuration);

            currentPage = R.id.finished;
            return;
        }

        // NFC result: slides from the NFC progress page and saves the camera under its UDN with
        // its friendly name as the value in default shared preferences.
        if(cameraInfo.type == 1) {
            path2_path1_path1_page2.animate().translationX(-path2_path1_path1_page2.getWidth()).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());
            finished.animate().translationX(0).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());

            finished_button.animate().scaleX(1).scaleY(1).setDuration(pageDuration);
            back_button.animate().scaleX(0).scaleY(0).setDuration(pageDuration);

            currentPage = R.id.finished;
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(cameraInfo.UDN, cameraInfo.friendlyName).apply();
        } else if(cameraInfo.type == 2) {
            // Direct WiFi result: closes the dialog and slides from the WiFi page, saving the same
            // UDN to name entry.
            connectingDialog.setMessage("Connected!");
            connectingDialog.dismiss();

            path2_path1_path2.animate().translationX(-path2_path1_path2.getWidth()).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());
            finished.animate().translationX(0).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());

            finished_button.animate().scaleX(1).scaleY(1).setDuration(pageDuration);
            back_button.animate().scaleX(0).scaleY(0).setDuration(pageDuration);

            currentPage = R.id.finished;
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(cameraInfo.UDN, cameraInfo.friendlyName).apply();
        } else {
            // LAN result: cancels the dialog and slides from the LAN scan page, again saving the
            // camera by UDN.
            connectingDialog.cancel();
            path2_path1_path3.animate().translationX(-path2_path1_path3.getWidth()).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());
            finished.animate().translationX(0).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());

            finished_button.animate().scaleX(1).scaleY(1).setDuration(pageDuration);
            back_button.animate().scaleX(0).scaleY(0).setDuration(pageDuration);

            currentPage = R.id.finished;
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(cameraInfo.UDN, cameraInfo.friendlyName).apply();
        }
    }

    /**
     * Rebuilds an on-screen camera list from a scan result. The id chooses the target list and
     * placeholder, then the views are rebuilt on the UI thread because the caller may run on
     * another thread.
     */
    @Override
    public void invalidateCameraList(int id, final List<WirelessCameraInfo> cameras) {
        final LinearLayout listParent;
        final LinearLayout placeHolder;

        // Only the LAN scan list has a case; any other id leaves both views null.
        switch (id) {
            case R.id.lan_scan_list:
                listParent = findViewById(R.id.lan_scan_list);
                placeHolder = findViewById(R.id.lan_scan_placeholder);
                break;
            // Java requires the final locals to be assigned on every path before the Runnable
            // captures them.
            default:
                placeHolder = null;
                listParent = null;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = LayoutInflater.from(SetupActivity.this);
                // Clears old rows before adding the new ones, so each call shows exactly the given
                // list; the placeholder is visible only when the list is empty.
                listParent.removeAllViews();
                if(cameras.size() > 0) {
                    placeHolder.setVisibility(View.GONE);
                } else {
                    placeHolder.setVisibility(View.VISIBLE);
                }
                for (final WirelessCameraInfo info : cameras) {
                    View v = inflater.inflate(R.layout.scan_list_item, null);

                    ((TextView)v.findViewById(R.id.cameraName)).setText(info.friendlyName);

                    // Tapping a camera stops scanning, opens a TcpClient to it with true as the
                    // third argument, and shows the waiting dialog; the result comes back through
                    // onCameraConnected or onPacketReadFailed.
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            cameraScanner.stopUPnPScanner();
                            // The initiator GUID comes from the scanner, so cameraScanner must
                            // already exist when the list is shown.
                            new TcpClient(info, cameraScanner.mInitiatorGUID, true, SetupActivity.this);
                            connectingDialog.setTitle("Attempting to connect");
                            connectingDialog.setMessage("Waiting for confirmation");
                            connectingDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    cameraScanner.beginUPnPScan();
                                }
                            });
                            // A UPnP scan is started again right after the connection attempt
                            // begins, and the dialog's Cancel also starts a scan instead of
                            // stopping one.
                            cameraScanner.beginUPnPScan();
                            connectingDialog.show();
                        }
                    });

                    listParent.addView(v);
                }
            }
        });
    }

    /**
     * Opens a TcpClient with false and the UID that CameraScanner keeps for this context, with no
     * WirelessCameraInfo passed.
     */
    @Override
    public void onNikonConnected() {
        new TcpClient(false, CameraScanner.getUIDStatic(this), this);
    }

    /**
     * Marks the camera as type 1 so onCameraConnected later knows to slide away from the NFC
     * progress page.
     */
    @Override
    public void onNFCCameraFound(final WirelessCameraInfo wirelessCameraInfo) {
        wirelessCameraInfo.type = 1;
        new TcpClient(wirelessCameraInfo, cameraScanner.mInitiatorGUID, false, this);
    }

    /**
     * Marks the camera as type 2 so onCameraConnected slides away from the WiFi page once the
     * TcpClient connects.
     */
    @Override
    public void onDirectCameraFound(final WirelessCameraInfo wirelessCameraInfo) {
        wirelessCameraInfo.type = 2;
        new TcpClient(wirelessCameraInfo, cameraScanner.mInitiatorGUID, false, this);
    }

    /**
     * Shows the scanner's message as the header of the NFC progress page and slides to it, so back
     * from there returns to the tap prompt.
     */
    @Override
    public void onNFCConnectingStart(String message) {
        ((TextView)findViewById(R.id.header_p2p1p1pg2)).setText(message);
        path2_path1_path1.animate().translationX(-path2_path1_path1.getWidth()).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());
        path2_path1_path1_page2.animate().translationX(0).setDuration(pageDuration).setInterpolator(new DecelerateInterpolator());

        currentPage = R.id.path2_path1_path1_page2;
    }

    /**
     * Tells the scanner whether the phone is on the camera's network. It returns 1 when the
     * current SSID equals ssid as passed and the connecting dialog is up, 2 when it equals the
     * profile's SSID in double quotes, and -1 otherwise.
     */
    @Override
    public int checkIsConnectedToCamera(String ssid, WirelessProfile profile) {
        // Compares ssid as given with no quotes added, so the caller must pass it in the same form
        // that getSSID returns.
        if (wifiManager.getConnectionInfo().getSSID().equals(ssid) && connectingDialog.isShowing()) {
            return 1;
        }
        // WifiInfo.getSSID returns names that decode as UTF-8 wrapped in double quotes, so a
        // profile SSID of abc is compared against "abc" with quotes included.
        if (profile != null && wifiManager.getConnectionInfo().getSSID().equals("\"" + profile.getSsid() + "\"")) {
            return 2;
        }
        return -1;
    }

    /**
     * Adds the given WiFi configuration and switches the phone over to it.
     */
    @Override
    public void saveWpaConfig(WifiConfiguration config) {
        // addNetwork returns -1 when the system refuses the configuration; in that case the
        // current connection is left untouched.
        int networkId = wifiManager.addNetwork(config);
        if (networkId != -1) {
            wifiManager.disconnect();
            // Passing true asks the system to attempt this network in preference to the others,
            // and reconnect after the disconnect starts that attempt.
            wifiManager.enableNetwork(networkId, true);
            wifiManager.reconnect();
        }
    }
}
