/*
 * Runs the tablet camera session screen: it builds the controls, wires buttons, gestures and
 * property lists to the PtpCamera returned by camera(), and pushes camera callbacks for
 * properties, live view frames and captured pictures back into the views. cameraStarted and
 * cameraStopped switch the screen between a "connect a camera" state and the full control set,
 * sliding the side and bottom panels in or out. Live view runs as a request chain: each non-null
 * frame handed to liveViewData asks the camera for the next. Two timed sequences run through
 * Handler posts: scripted actions from ScriptBuilder and a focus-stacking loop that alternates
 * lens drives with captures. Saving a gallery photo first passes location and storage permission
 * checks, then a background task writes it under DCIM/Camera, with GPS tags when a location is
 * known.
 */
package com.pa.common_base.view;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pa.common_base.GestureDetector;
import com.pa.common_base.MainActivity;
import com.pa.common_base.PictureView;
import com.pa.common_base.PropertyDisplayer;
import com.pa.common_base.R;
import com.pa.common_base.ScriptAction;
import com.pa.common_base.SetupActivity;
import com.pa.common_base.activities.ScriptBuilder;
import com.pa.common_base.cameraPTPcontrols.FocusPoint;
import com.pa.common_base.cameraPTPcontrols.PtpCamera;
import com.pa.common_base.cameraPTPcontrols.model.LiveViewData;
import com.pa.common_base.model.GalleryPageDataHolder;
import com.pa.common_base.util.DimenUtil;
import com.pa.common_base.util.Utilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.wasabeef.blurry.Blurry;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

public class TabletSessionFragment extends SessionFragment implements GestureDetector.GestureHandler,
        LocationListener, GalleryPageDataHolder.DataHolderListener, NumberPicker.OnValueChangeListener,
        PictureView.HistogramFrameHandler {

    /**
     * Static, so the values outlive this fragment instance. burstPhotoNum and burstModeNum are set
     * by onValueChange for pickers with those ids. focusModeNum is the focus-stacking shot count
     * from the dialog's picker, and callAutoFocusPhoto treats 0 as 3.
     */
    public static int burstPhotoNum;
    public static int burstModeNum;
    public static int focusModeNum;
    /**
     * Tracks whether the histogram pane is shown. The histogram toggle's click handler flips it;
     * nothing else in this class reads it.
     */
    public static boolean showingHistogram;
    /**
     * Step size label ("Small", "Medium" or "Large") taken from the focus dialog's spinner.
     * callAutoFocusPhoto maps it to the 1, 2 or 3 variant of the near and far lens drives.
     */
    public static String focusMode;
    /**
     * The tinted shooting-mode icon last built in propertyChanged for property 5.
     * onLiveViewToggleClicked re-tints it light or grey, and null-checks it because no mode may
     * have arrived yet.
     */
    Drawable current_shooting_mode;
    LinearLayout buttonPanel;
    LinearLayout rightPanel;
    LinearLayout leftPanel;
    public View view;
    private boolean isTester;
    private LinearLayout bottomControls;
    private LinearLayout rightControls;
    private LinearLayout leftPropertiesView;
    private ImageButton takePictureBtn;
    private ImageButton takePictureBtnR;
    private Button bulbBtn;
    private ImageButton recordMovieBtn;
    private ToggleButton driveLensToggle;
    private ToggleButton liveViewToggle;

    private ToggleButton focusPointsToggle;
    private ToggleButton histogramToggle;
    private RelativeLayout histogramPane;
    private PictureView liveView;
    private ZoomView zoomView;
    private Handler focusHandler;
    /**
     * State for the focus-stacking loop in callAutoFocusPhoto, which resets all three before each
     * run. loopIteration counts lens steps from 1, capture marks that the next tick takes a photo,
     * and actionAmount is the number of steps on each side of the start position.
     */
    private int loopIteration = 1;
    private boolean capture = true;
    private int actionAmount = 0;
    /**
     * Main-thread handler used for the focus-stacking ticks, the location timeout and the delayed
     * "Saved" message posted from SaveFileTask.
     */
    private final Handler handler = new Handler();
    private GestureDetector gestureDetector;
    private ImageView batteryLevelView;
    private TextView focusModeText;
    private TextView exposureIndicatorText;
    private LinearLayout driveLensPane;
    private ImageView shootingModeView;
    private ImageView imagePreviewImage;
    private RelativeLayout imagePreviewLayout;
    LinearLayout adContainer;
    LayoutInflater inflater;
    private TextView availableShotsText;
    private SharedPreferences prefs;
    private ImageView histogramImageView;
    /**
     * A single toast is kept so focusStarted can cancel it when a new focus begins.
     */
    private Toast focusToast;
    /**
     * Created in onResume when a script is launched, and dismissed by runScript when the script
     * ends. onResume shows it again while runningScript is still set.
     */
    private ProgressDialog progressDialog;

    /**
     * Inflates the session layout and finds every view. It registers the property displayers and
     * hooks up all listeners, then leaves the UI disabled until a camera starts. It finally starts
     * the preview-hiding tick loop.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.session_frag_content, container, false);

        //GUI Content Setup
        adContainer = view.findViewById(R.id.AdView);
        MainActivity.admobHelper.displayBanner(adContainer);

        // Colorize Placeholder Icon
        ((ImageView)view.findViewById(R.id.cameraNotConnected)).setColorFilter(Color.parseColor("#bbbbbb"), PorterDuff.Mode.SRC_ATOP);

        // The bottom, right and left panels start off screen. Their sizes are 0 until layout has
        // run, so the offsets are applied in posted runnables that run after the first layout
        // pass.
        buttonPanel = view.findViewById(R.id.bottom_controls);
        //Post to force reposition of view
        buttonPanel.post(new Runnable() {
            @Override
            public void run() {
                // Shifts the panel down by the gap between its top and the parent's bottom, which
                // places it just below the visible area. For example, a parent 800 px high with
                // the panel top at 700 gives a translation of 100.
                buttonPanel.setTranslationY(((View)buttonPanel.getParent()).getHeight() - buttonPanel.getTop());
            }
        });

        // Color searching progress bar
        ProgressBar progressBar = ((ProgressBar) view.findViewById(R.id.searchingForCameras));
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        // The right panel is moved right by its own width and the left panel left by its width.
        // cameraStarted later animates both back to 0.
        rightPanel = view.findViewById(R.id.right_buttons);
        leftPanel = view.findViewById(R.id.left_pain);

        //Same as above, post to force position
        rightPanel.post(new Runnable() {
            @Override
            public void run() {
                rightPanel.setTranslationX(rightPanel.getWidth());
            }
        });
        leftPanel.post(new Runnable() {
            @Override
            public void run() {
                leftPanel.setTranslationX(-leftPanel.getWidth());
            }
        });

        // setupProperty passes this inflater to each PropertyDisplayer, so it must be assigned
        // before the setupProperty calls further down.
        this.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rightControls = (LinearLayout) view.findViewById(R.id.right_controls);

        // Content
        bottomControls = (LinearLayout) view.findViewById(R.id.bottom_controls);
        leftPropertiesView = (LinearLayout) view.findViewById(R.id.leftPropertiesLayout);

        // Buttons
        takePictureBtn = (ImageButton) view.findViewById(R.id.takePictureBtn);
        takePictureBtnR = (ImageButton) view.findViewById(R.id.capture);
        recordMovieBtn = (ImageButton) view.findViewById(R.id.recordBtn);
        bulbBtn = (Button) view.findViewById(R.id.bulbBtn);

        liveView = (PictureView) view.findViewById(R.id.liveView);
        // liveView gets a reference to this fragment. It also reports histogram bitmaps back
        // through onFrameGenerated, which is registered on the next line.
        liveView.setInstance(this);

        liveView.registerHistogramHandler(this);
        zoomView = (ZoomView) view.findViewById(R.id.zoomView);
        batteryLevelView = (ImageView) view.findViewById(R.id.batteryLevelIcon);
        focusModeText = (TextView) view.findViewById(R.id.focusModeText);
        exposureIndicatorText = (TextView) view.findViewById(R.id.exposureIndicatorText);
        driveLensPane = (LinearLayout) view.findViewById(R.id.driveLensPane);
        histogramPane = view.findViewById(R.id.histogramPane);
        histogramImageView = view.findViewById(R.id.histogramImageView);

        driveLensToggle = (ToggleButton) view.findViewById(R.id.driveLensToggle);
        liveViewToggle = (ToggleButton) view.findViewById(R.id.liveViewToggle);
        shootingModeView = (ImageView) view.findViewById(R.id.shootingModeView);
        imagePreviewImage = view.findViewById(R.id.imagePreviewImage);
        imagePreviewLayout = view.findViewById(R.id.imagePreview);
        availableShotsText = view.findViewById(R.id.availableShotsText);
        // Button shown over a captured picture. Clicking it hides the button and resumes live view
        // through startLiveViewAgain.
        btnLiveview = view.findViewById(R.id.btn_liveview);

        histogramToggle = (ToggleButton) view.findViewById(R.id.histViewToggle);
        // The histogram can only be toggled while live view is open. Otherwise a toast says
        // whether live view just needs enabling or is unsupported. Hiding fades the pane to alpha
        // 0 and then sets it GONE. Showing makes it VISIBLE before fading it in, because a GONE
        // view would not appear during the fade.
        histogramToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(camera() != null && camera().isLiveViewOpen()){
                    if(showingHistogram){
                        // A ViewPropertyAnimator keeps its listener for later animations on the
                        // same view. Without the flag, the next fade-in would also end by setting
                        // the pane GONE.
                        final boolean[] done = {false};//Guards against onAnimationEnd running more than once
                        histogramPane.animate().alpha(0).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                if(!done[0]){
                                    histogramPane.setVisibility(View.GONE);
                                    done[0] = true;
                                }
                            }
                        });
                        showingHistogram = false;
                    }else{
                        histogramPane.setVisibility(View.VISIBLE);
                        histogramPane.animate().alpha(1).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator());
                        showingHistogram = true;
                    }
                }else if(camera() != null && camera().isLiveViewSupported()){
                    Toast.makeText(getContext(), "Please enable the Live View to use the histogram", Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getContext(), "The Histogram feature is not supported by your camera. We apologize for the inconvenience.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Taps on the resume button hide it and restart live view from the captured picture.
        btnLiveview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnLiveview.setVisibility(View.GONE);
                startLiveViewAgain();
            }
        });

        focusPointsToggle = (ToggleButton) view.findViewById(R.id.focusPointsToggle);

        // Each call builds a PropertyDisplayer keyed by the camera property code. It is put into
        // MainActivity.properties and its list is appended to the left property row, so the order
        // of these calls is the order on screen.
        setupProperty(view, 1, R.id.shutterSpeedToggle, "Speed");
        setupProperty(view, 2, R.id.apertureValueToggle, "Aperture");
        setupProperty(view, 3, R.id.isoSpeedToggle, "ISO");
        setupProperty(view, 4, R.id.whitebalanceToggle, "WB");
        setupProperty(view, 8, R.id.colorTemperatureToggle, "Temp");
        setupProperty(view, 10, R.id.pictureStyleToggle, "Pic Style");
        setupProperty(view, 11, R.id.meteringModeToggle, "Metering");
        setupProperty(view, 12, R.id.focusMeteringModeToggle, "Focus");
        setupProperty(view, 16, R.id.exposureCompensationToggle, "Exp Comp");
        // The "Focused" toast is built once so focusStarted can cancel it.
        focusToast = Toast.makeText(getActivity(), "Focused", Toast.LENGTH_SHORT);

        // Restore Autohide Values
        prefs = getActivity().getSharedPreferences("settings.xml", Context.MODE_PRIVATE);
        // Autohide flags are read from "settings.xml" under keys like "property.id1.autohide" for
        // the shutter speed displayer (code 1), defaulting to false. onStop writes them back under
        // the same keys.
        Iterator properties = ((MainActivity)getActivity()).properties.entrySet().iterator();

        while (properties.hasNext()) {
            Map.Entry propT = (Map.Entry)properties.next();
            ((PropertyDisplayer)propT.getValue()).setAutoHide(prefs.getBoolean("property.id" + propT.getKey() + ".autohide", false));
        }

        // The recording state lives in this listener's own field and is flipped on each click that
        // has a camera, which also swaps the icon. Script action 2 instead asks
        // camera().isRecording().
        recordMovieBtn.setOnClickListener(new View.OnClickListener() {
            boolean recording;
            @Override
            public void onClick(View v) {
                if(camera() == null){
                    return;
                }
                if (recording) {
                    stopMovieRecord();
                    recordMovieBtn.setImageResource(R.drawable.ic_videocam_black_24dp);
                    recording = false;
                } else {
                    startMovieRecord();
                    recordMovieBtn.setImageResource(R.drawable.ic_videocam_off_black_24dp);
                    recording = true;
                }
            }
        });

        // bulbState is the fragment field shared with script action 7. Each click with a camera
        // ends an open bulb exposure or starts a new one.
        bulbBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(camera() == null){
                    return;
                }
                if (!bulbState) {
                    camera().bulbStart(getContext());
                    bulbState = true;
                } else {
                    camera().bulbEnd(getContext());
                    bulbState = false;
                }
            }
        });

        // A touch listener rather than a click listener, because onTakePictureClicked needs both
        // ACTION_DOWN and ACTION_UP to track a held shutter button.
        takePictureBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return onTakePictureClicked(event);
            }
        });

        takePictureBtnR.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return onTakePictureClicked(event);
            }
        });

        PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Touches on the live view go to the GestureDetector, which calls back into onLongTouch,
        // onPinchZoom, onTouchMove, onFling and the other GestureHandler methods here. With no
        // camera, touches are consumed and ignored.
        gestureDetector = new GestureDetector(getActivity(), this);
        liveView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(camera() == null){
                    return true;
                }
                gestureDetector.onTouch(event);
                return true;
            }
        });

        // ToggleButton flips its checked state before onClick runs, so onLiveViewToggleClicked
        // reads the new state.
        liveViewToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLiveViewToggleClicked(v);
            }
        });

        // Showing the drive lens pane requires MainActivity.mIsPaid. Otherwise a toast is shown,
        // though the toggle's checked state has already flipped.
        driveLensToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MainActivity.mIsPaid){
                    onDriveLensToggleClicked(v);
                }else{
                    Toast.makeText(getActivity(), R.string.lens_focus_pro_required, Toast.LENGTH_LONG).show();
                }
            }
        });

        // Focus points are refused during live view, and the toggle is forced back to unchecked so
        // it matches the hidden overlay.
        focusPointsToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(camera() == null){
                    return;
                }

                if(camera().isLiveViewOpen()){
                    Toast.makeText(getActivity(), "Focus Points are not supported during Live View", Toast.LENGTH_LONG).show();
                    focusPointsToggle.setChecked(false);
                    return;
                }

                onFocusPointsToggleClicked(v);
            }
        });

        // The six drive buttons map to camera().driveLens(direction, amount): the Far buttons use
        // direction 2 and the Near buttons direction 1, with amounts 1 to 3 as in their names.
        driveLensPane.findViewById(R.id.driveFocusFar1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onDriveLensFar1();
            }
        });

        driveLensPane.findViewById(R.id.driveFocusFar2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onDriveLensFar2();
            }
        });


        driveLensPane.findViewById(R.id.driveFocusFar3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onDriveLensFar3();
            }
        });

        driveLensPane.findViewById(R.id.driveFocusNear1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onDriveLensNear1();
            }
        });

        driveLensPane.findViewById(R.id.driveFocusNear2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onDriveLensNear2();
            }
        });

        driveLensPane.findViewById(R.id.driveFocusNear3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onDriveLensNear3();
            }
        });

        // Opens the focus-stacking dialog only while live view is open. This handler calls
        // camera() without a null check.
        driveLensPane.findViewById(R.id.selectFocusModeImgBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(camera().isLiveViewOpen()){
                    showSelectFocusDialog();
                }else{
                    Toast.makeText(getContext(), "Focus Stacking requires the liveview to be enabled", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Starts with properties hidden and capture buttons disabled, then registers this view
        // with the hosting SessionActivity.
        enableUi(false);
        ((SessionActivity)getActivity()).setSessionView(this);

        ((ImageButton) view.findViewById(R.id.fullScreenBtn)).setOnClickListener(new View.OnClickListener() {
            // Enters full screen by sliding the three panels off, fading the histogram out, and
            // hiding the info view, action bar, drive lens pane and shooting mode icon. The
            // background turns black.
            @Override
            public void onClick(View v) {
                //Animate out nav and right buttons
                buttonPanel.animate().translationY(((View)buttonPanel.getParent()).getHeight() - buttonPanel.getTop()).setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator());
                leftPanel.animate().translationX(-leftPanel.getWidth()).setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator());
                rightPanel.animate().translationX(rightPanel.getWidth()).setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator());

                final boolean[] done = {false};//Guards against onAnimationEnd running more than once
                histogramPane.animate().alpha(0).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if(!done[0]){
                            histogramPane.setVisibility(View.GONE);
                            done[0] = true;
                        }
                    }
                });

                // cameraInfoView is hidden directly. fullscreen2's handler makes it visible again.
                view.findViewById(R.id.cameraInfoView).setVisibility(View.GONE);
                ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
                driveLensPane.setVisibility(View.GONE);
                shootingModeView.setVisibility(View.GONE);
                ((RelativeLayout) view.findViewById(R.id.parentView)).setBackgroundColor(0xff000000);
                liveView.setBackgroundColor(0xff000000);
            }
        });


        ((ImageButton) view.findViewById(R.id.fullscreen2)).setOnClickListener(new View.OnClickListener() {
            // Leaves full screen. The histogram and drive lens pane come back only if their
            // toggles are still checked, so panes the user closed stay closed.
            @Override
            public void onClick(View v) {

                buttonPanel.animate().translationY(0).setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator());
                leftPanel.animate().translationX(0).setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator());
                rightPanel.animate().translationX(0).setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator());

                if(histogramToggle.isChecked()){
                    histogramPane.setVisibility(View.VISIBLE);
                    histogramPane.animate().alpha(1).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator());
                }

                if(driveLensToggle.isChecked()){
                    driveLensPane.setVisibility(View.VISIBLE);
                }


                view.findViewById(R.id.cameraInfoView).setVisibility(View.VISIBLE);
                shootingModeView.setVisibility(View.VISIBLE);
                ((RelativeLayout) view.findViewById(R.id.parentView)).setBackgroundColor(Color.parseColor("#ECEFF1"));
                liveView.setBackgroundColor(Color.parseColor("#ECEFF1"));
                ((AppCompatActivity)getActivity()).getSupportActionBar().show();
            }
        });

        // The help text opens SetupActivity.
        view.findViewById(R.id.helpText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent selectUsb = new Intent(getActivity(), SetupActivity.class);
                startActivity(selectUsb);
            }
        });
        // Starts the preview-hide tick. The runnable reposts itself every 50 ms for as long as the
        // handler runs, so it must be started once only.
        hidePreviewRunnable.run();
        return view;
    }

    /**
     * Saves the live view picture on a worker thread. A new thread is started only if the previous
     * save is no longer running, so taps during a save are ignored.
     */
    public void saveImage(){
        if(!thread.isAlive()){
            thread = new Thread(saveImageRunnable);
            thread.start();
            Toast.makeText(getActivity(), "Saving Image", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes liveView's current bitmap as a quality-100 JPEG named after liveView's picture file
     * name into DCIM/Camera, creating the folder if needed. The success toast is sent to the UI
     * thread because this runs on the worker thread.
     */
    Runnable saveImageRunnable = new Runnable() {
        @Override
        public void run() {
            Bitmap bitmap = liveView.getPicture();
            String fileName = liveView.getPictureFileName();
            File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera");
            path.mkdirs();
            try{
                File image = new File(path, fileName + ".jpg");
                image.createNewFile();
                FileOutputStream stream = new FileOutputStream(image);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.close();

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "Image saved to 'Camera' folder", Toast.LENGTH_SHORT).show();
                    }
                });

            }catch(IOException e){
                e.printStackTrace();
            }
        }
    };
    /**
     * Created but not started, so the first isAlive() check in saveImage is false and the first
     * save goes ahead.
     */
    Thread thread = new Thread(saveImageRunnable);
    /**
     * Tints the drive lens and focus-mode buttons light (#eceff1) when newValue is true, used when
     * live view turns on, and grey (#999999) otherwise.
     */
    private void changeColors(boolean newValue){
        int[] buttons = {
                R.id.driveFocusFar1, R.id.driveFocusFar2, R.id.driveFocusFar3,
                R.id.driveFocusNear1, R.id.driveFocusNear2, R.id.driveFocusNear3,
                R.id.selectFocusModeImgBtn };

        for(int i = 0; i < buttons.length; i++){
            Drawable drawable = ((ImageButton)driveLensPane.findViewById(buttons[i])).getDrawable();
            if(newValue){
                drawable.setColorFilter(Color.parseColor("#eceff1"), PorterDuff.Mode.SRC_ATOP);
            }else{
                drawable.setColorFilter(Color.parseColor("#999999"), PorterDuff.Mode.SRC_ATOP);
            }
            ((ImageButton)driveLensPane.findViewById(buttons[i])).setImageDrawable(drawable);
        }
    }

    /**
     * Start movie recording
     */
    private void startMovieRecord() {
        camera().startRec(getContext());
    }

    /**
     * stop movie recording
     */
    private void stopMovieRecord() {
        camera().stopRec(getContext());
    }

    /**
     * Registers one property control. The displayer is stored in MainActivity.properties under
     * prop, which later callbacks use to find it, and its list is added to the left row with a 2
     * dp right margin and full parent height.
     */
    private void setupProperty(View view, int prop, int res, String name) {
        PropertyDisplayer propertyDisplayer = new PropertyDisplayer(getActivity(), view, inflater, prop, res, name);
        ((MainActivity)getActivity()).properties.put(prop, propertyDisplayer);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.rightMargin = (int) DimenUtil.dpToPx(getActivity(), 2);
        propertyDisplayer.getList().setLayoutParams(params);
        leftPropertiesView.addView(propertyDisplayer.getList());
    }

    // Script stuff
    private boolean runningScript;
    /**
     * Returning to the fragment does three things. It reshows the script dialog if a script is
     * still running, clears both frame buffers and re-requests a live view frame to restart the
     * chain, and starts any script ScriptBuilder flagged to run.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(runningScript){
            progressDialog.show();
        }
        if(camera() != null && camera().isLiveViewOpen()){
            currentLiveViewData = null;
            currentLiveViewData2 = null;
            camera().getLiveViewPicture(null);
        }
        // ScriptBuilder.run is cleared only after runScript returns, and runScript executes the
        // first step synchronously.
        if(ScriptBuilder.run){
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage("Capturing photo");
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Running Script");
            progressDialog.show();
            runScript(ScriptBuilder.scriptActions);
            ScriptBuilder.run = false;
        }
    }

    /**
     * Runs script steps in order on the main looper. Each step's runCommand result gives the delay
     * before the next tick and how far to advance the index. An advance of 0 repeats the same
     * step, which is how the wait-until-time action polls.
     */
    public void runScript(final List<ScriptAction> actions){
        if(actions.isEmpty()){//A new script run before it has steps
            progressDialog.dismiss();
            return;
        }
        final Handler startHandler = new Handler(Looper.getMainLooper());
        // The anonymous runnable keeps the step index in its own field i, starting at 0, and
        // reposts itself until i passes the end of the list. It then dismisses the dialog and
        // clears runningScript.
        new Runnable(){
            int i;
            @Override
            public void run() {
                runningScript = true;
                int[] response = runCommand(actions.get(i));
                i += response[1];
                if(i < actions.size()){
                    startHandler.postDelayed(this, response[0]);
                }else{
                    progressDialog.dismiss();
                    runningScript = false;
                }
            }
        }.run();
    }

    /**
     * Executes one script action and returns {delay in ms, steps to advance}. Actions 3, 4 and 5
     * return straight away with a 2000 ms delay. Action 2 sets a 2000 ms delay. Actions 1, 6 and 7
     * keep the starting 200 ms, and the plain delay action adds its duration to it.
     */
    public int[] runCommand(ScriptAction action){
        // With no camera connected, each step returns {1, 1}. The script still walks through every
        // step 1 ms apart, showing this toast each time.
        if(camera() == null){
            Toast.makeText(getContext(), "Please connect to your camera before running a script", Toast.LENGTH_SHORT).show();
            return new int[]{1,1};
        }
        //Variables
        int delay = 200;
        // Action 0 has three forms: a null property means a fixed 30 s wait; property2 equal to
        // "true" means wait until a clock time; otherwise the property is an HH:MM:SS duration.
        if(action.actionID == 0){//Set Delay
            if(action.property == null){
                progressDialog.setMessage("Delaying for 30s");
                return new int[]{30000, 1};
            }
            // The property is read as "HH:MM", using the characters at positions 0-1 and 3-4.
            // Today's date is kept and seconds are set to 0 to build the target time.
            if(action.property2 != null && action.property2.toString().equals("true")){
                java.util.Calendar c = Calendar.getInstance();
                long startTime = c.getTimeInMillis();
                java.util.Calendar d = Calendar.getInstance();
                d.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(action.property.toString().charAt(0) + "" + action.property.toString().charAt(1)));
                d.set(java.util.Calendar.MINUTE, Integer.parseInt(action.property.toString().charAt(3) + "" + action.property.toString().charAt(4)));
                d.set(java.util.Calendar.SECOND, 0);
                long endTime = d.getTimeInMillis();
                long timeLeft = endTime-startTime;

                // A target more than 4 minutes (240000 ms) in the past is moved to tomorrow. For
                // example, at 08:00 a target of 07:30 is 30 minutes behind, so it becomes 07:30
                // the next day. A target of 07:58 is only 2 minutes behind and counts as reached.
                if(timeLeft < -240000){//4 minutes before
                    //Next day

                    d.add(java.util.Calendar.DAY_OF_MONTH, 1);//Add one day

                    startTime = c.getTimeInMillis();
                    endTime = d.getTimeInMillis();

                    timeLeft = endTime-startTime;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
                progressDialog.setMessage("Waiting until " + sdf.format(d.getTime()));
                // While the target is still ahead, the step returns advance 0, so it runs again
                // after 1 s. Once the target is reached, it advances after 1 s.
                if(timeLeft > 0){
                    return new int[]{1000, 0};
                }else{
                    return new int[]{1000, 1};
                }
            }
            // Parses "HH:MM:SS" from the characters at positions 0-1, 3-4 and 6-7 and adds the
            // result to the base 200 ms. For example, "00:01:30" gives 200 + 60000 + 30000 = 90200
            // ms.
            int hours = Integer.parseInt(action.property.toString().charAt(0) + "" + action.property.toString().charAt(1));
            int minutes = Integer.parseInt(action.property.toString().charAt(3) + "" + action.property.toString().charAt(4));
            int seconds = Integer.parseInt(action.property.toString().charAt(6) + "" + action.property.toString().charAt(7));
            if(hours > 0){
                delay += (1000*60*60)*hours;
            }
            if(minutes > 0){
                delay += (1000*60)*minutes;
            }
            if(seconds > 0){
                delay += (1000)*seconds;
            }
            progressDialog.setMessage("Delaying");
        }
        // Capture and the later live view and bulb actions fall through to the final return with
        // the base 200 ms delay.
        if(action.actionID == 1){//Capture
            camera().capture();
            progressDialog.setMessage("Capturing");
        }
        // Toggles recording based on the camera's own recording state, then waits 2 s.
        if(action.actionID == 2){//Recording Toggle
            if(camera().isRecording()){
                camera().stopRec(getContext());
            }else{
                camera().startRec(getContext());
            }
            delay = 200*10;
            progressDialog.setMessage("Toggling Record");
        }

        // Looks the value up in the camera's shutter speed strings three ways: as typed, all lower
        // case, then with the first letter upper case and the rest lower case. For example, "BULB"
        // is tried as "BULB", "bulb" and "Bulb". The matching index is what setShutterSpeed
        // receives.
        if(action.actionID == 3){//Shutter Speed
            progressDialog.setMessage("Setting Shutter Speed to " + action.property.toString());
            if(Arrays.asList(camera().shutterSpeedValuesStrings).contains(action.property.toString())){
                camera().setShutterSpeed(Arrays.asList(camera().shutterSpeedValuesStrings).indexOf(action.property.toString()));
            }else if(Arrays.asList(camera().shutterSpeedValuesStrings).contains(action.property.toString().toLowerCase())){
                camera().setShutterSpeed(Arrays.asList(camera().shutterSpeedValuesStrings).indexOf(action.property.toString().toLowerCase()));
            }else if(Arrays.asList(camera().shutterSpeedValuesStrings).
                    contains(action.property.toString().substring(0, 1).toUpperCase() +
                            action.property.toString().substring(1, action.property.toString().length()).toLowerCase())
                    ){
                camera().setShutterSpeed(Arrays.asList(camera().shutterSpeedValuesStrings).indexOf(action.property.toString().substring(0, 1).toUpperCase() +
                        action.property.toString().substring(1, action.property.toString().length()).toLowerCase()));
            }else{
                Toast.makeText(getContext(), "Your camera doesn't support " + action.property.toString() + " as a shutter speed", Toast.LENGTH_SHORT).show();
            }
            delay = 200*10;
            return new int[]{delay, 1};
        }


        // The script stores the aperture without "f/", so the prefix is added before matching
        // against the camera's aperture strings.
        if(action.actionID == 4){//Aperture
            progressDialog.setMessage("Setting Aperture to f/" + action.property.toString());
            if(Arrays.asList(camera().apertureValueValuesStrings).contains("f/" + action.property.toString())){
                camera().setApertureValue(Arrays.asList(camera().apertureValueValuesStrings).indexOf("f/" + action.property.toString()));
            }else{
                Toast.makeText(getContext(), "Your camera doesn't support f/" + action.property.toString() + " as an apeture value", Toast.LENGTH_SHORT).show();
            }
            delay = 200*10;
            return new int[]{delay, 1};
        }

        // ISO must match one of the camera's ISO strings exactly. On a mismatch a toast is shown
        // and the script continues after the 2 s delay.
        if(action.actionID == 5){//ISO
            progressDialog.setMessage("Setting ISO to " + action.property.toString());
            if(Arrays.asList(camera().ISOValueValuesStrings).contains(action.property.toString())){
                camera().setISO(Arrays.asList(camera().ISOValueValuesStrings).indexOf(action.property.toString()));
            }else{
                Toast.makeText(getContext(), "Your camera doesn't support " + action.property.toString() + " as an ISO value", Toast.LENGTH_SHORT).show();
            }
            delay = 200*10;
            return new int[]{delay, 1};
        }

        // performClick flips the toggle and runs its click listener, so live view is switched
        // through the same path as a user tap.
        if(action.actionID == 6){//Live View Toggle
            liveViewToggle.performClick();
            progressDialog.setMessage("Toggling Live View");
        }

        // Flips the shared bulbState and then starts or ends the bulb exposure to match, keeping
        // the bulb button in step.
        if(action.actionID == 7){//Bulb Toggle
            bulbState = !bulbState;
            if(bulbState){
                camera().bulbStart(getContext());
            }else{
                camera().bulbEnd(getContext());
            }
            progressDialog.setMessage("Toggling Bulb");
        }

        return new int[]{delay, 1};
    }
    // end script stuff

    @Override
    public void onLongTouch(float x, float y) {
        if(camera() == null){
            return;
        }
        // In live view, a long press moves the camera's AF area to the touched point in picture
        // coordinates, if the camera supports that. Otherwise, with focus points shown, it selects
        // the first focus point whose square of half-width radius contains the touch.
        if (camera().isLiveViewOpen()) {
            if (camera().isLiveViewAfAreaSupported()) {
                float xReal = liveView.calculatePictureX(x);
                float yReal = liveView.calculatePictureY(y);
                camera().setLiveViewAfArea(xReal, yReal);
            }
        } else {
            if (focusPointsToggle.isChecked()) {
                float xReal = liveView.calculatePointX(x);
                float yReal = liveView.calculatePointY(y);
                for (FocusPoint p : camera().getFocusPoints()) {
                    if (Math.abs(xReal - p.posx) <= p.radius && Math.abs(yReal - p.posy) <= p.radius) {
                        // 13: AF point property
                        camera().setProperty(13, p.id);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The pan, zoom, touch and fling gestures are passed straight to the picture view.
     */
    @Override
    public void onPinchZoom(float midX, float midY, float factor) {
        liveView.zoomAt(midX, midY, factor);
    }

    @Override
    public void onTouchMove(float dx, float dy) {
        liveView.pan(dx, dy);
    }

    @Override
    public void onTouch(MotionEvent e) {
        liveView.onTouch(e);
    }

    @Override
    public void onFling(float velocityX, float velocityY) {
        liveView.fling(velocityX, velocityY);
    }

    @Override
    public void onStopFling() {
        liveView.stopFling();
    }

    // Preference shorthands
    private long showCapturedPictureDuration;
    private boolean showCapturedPictureDurationManual;
    private boolean showCapturedPictureNever;
    /**
     * Set false when live view starts or resumes; nothing in this class reads it.
     */
    private boolean showsCapturedPicture;

    /**
     * Loads the captured-picture display settings each time the fragment starts. It clears stale
     * live view data and, if a camera is already connected, replays cameraStarted so the UI
     * reflects it.
     */
    @Override
    public void onStart() {
        super.onStart();
        showCapturedPictureDurationManual = getSettings().isShowCapturedPictureDurationManual();
        showCapturedPictureNever = getSettings().isShowCapturedPictureNever();
        // The setting is in seconds and is made non-negative. For example, -3 or 3 both become
        // 3000 ms.
        showCapturedPictureDuration = Math.abs(getSettings().getShowCapturedPictureDuration() * 1000L);
        getSettings().getNumPicturesInStream();

        liveView.setLiveViewData(null);
        if(camera() != null){
            cameraStarted(camera());
        }
    }


    /**
     * Saves each displayer's autohide flag under "property.id<code>.autohide". apply() writes
     * asynchronously, so onStop does not block on disk.
     */
    @Override
    public void onStop() {

        super.onStop();
        // Save Autohide Values
        SharedPreferences.Editor edit = prefs.edit();
        Iterator properties = ((MainActivity)getActivity()).properties.entrySet().iterator();

        while (properties.hasNext()) {
            Map.Entry propT = (Map.Entry)properties.next();
            edit.putBoolean("property.id" + propT.getKey() + ".autohide", ((PropertyDisplayer)propT.getValue()).getAutoHide());
        }

        edit.apply();
    }


    /**
     * Switches the controls between connected and disconnected states. It resets the battery level
     * and exposure text and hides the drive lens pane in both cases. The drive lens and focus
     * point toggles stay enabled either way, while the property lists and capture buttons follow
     * the flag.
     */
    @Override
    public void enableUi(boolean enabled) {
        leftPropertiesView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        batteryLevelView.getDrawable().setLevel(0);
        exposureIndicatorText.setText("");
        driveLensPane.setVisibility(View.GONE);

        for (PropertyDisplayer prop: ((MainActivity)getActivity()).properties.values()) {
            prop.setEditable(enabled);
        }
        driveLensToggle.setEnabled(true);
        focusPointsToggle.setEnabled(true);
        focusPointsToggle.setChecked(false);

        takePictureBtn.setEnabled(enabled);
        takePictureBtnR.setEnabled(enabled);
    }

    /**
     * Called when a camera connects, and from onStart if one already is. Each registered displayer
     * gets the camera plus its current value list and value, the banner is hidden, the panels
     * slide in, and the camera-only properties are pushed through propertyChanged.
     */
    @Override
    public void cameraStarted(PtpCamera camera) {

        for (Map.Entry<Integer, PropertyDisplayer> prop : ((MainActivity)getActivity()).properties.entrySet()) {
            prop.getValue().setCamera(camera);
            propertyDescChanged(prop.getKey(), camera.getPropertyDesc(prop.getKey()));
            propertyChanged(prop.getKey(), camera.getProperty(prop.getKey()));
        }
        MainActivity.admobHelper.hideBanner(adContainer);
        //GUI Stuff
        ((TextView) view.findViewById(R.id.cameraNotConnectedText)).setText(getString(R.string.camera_connected));
        ((TextView) view.findViewById(R.id.helpText)).setVisibility(View.GONE);
        ((ImageView)view.findViewById(R.id.cameraNotConnected)).clearColorFilter();
        view.findViewById(R.id.searching_indicator).setVisibility(View.GONE);

        // Reverses the off-screen offsets set in onCreateView.
        buttonPanel.animate().translationY(0).setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator());
        leftPanel.animate().translationX(0).setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator());
        rightPanel.animate().translationX(0).setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator());
        view.findViewById(R.id.cameraInfoView).setVisibility(View.VISIBLE);
        shootingModeView.setVisibility(View.VISIBLE);

        enableUi(true);

        // These codes have no displayer, so propertyChanged routes them to the battery icon (6),
        // focus mode text (9), available shots (7), focus point (13), shooting mode icon (5) and
        // exposure indicator (14).
        propertyChanged(6, camera.getProperty(6));
        propertyChanged(9, camera.getProperty(9));
        propertyChanged(7, camera.getProperty(7));
        propertyChanged(13, camera.getProperty(13));
        propertyChanged(5, camera.getProperty(5));
        propertyChanged(14, camera.getProperty(14));
        if (camera.isLiveViewOpen()) {

            liveViewStarted();
        } else {
            camera.isSettingPropertyPossible(15);
        }

        // Counts missing features so the warning can say "is" or "are". Unsupported live view
        // greys out its toggle, while unsupported recording and bulb hide their buttons.
        int warnings = 0;
        if (!camera.isLiveViewSupported()) {
            liveViewToggle.setEnabled(false);
            // Darkens the main button colour by 20 in each RGB channel, clamped at 0. For example,
            // a channel of 10 becomes 0 and one of 200 becomes 180.
            int color = getResources().getColor(R.color.colorMainButtonBackground);
            int r = Math.max(Color.red(color) - 20, 0);
            int g = Math.max(Color.green(color) - 20, 0);
            int b = Math.max(Color.blue(color) - 20, 0);
            color = Color.rgb(r, g, b);
            liveViewToggle.setBackgroundColor(color);
            liveViewToggle.setTextColor(Color.parseColor("#cccccc"));
            warnings++;
        }
        if (!camera.isRecordingSupported()) {
            recordMovieBtn.setEnabled(false);
            recordMovieBtn.setVisibility(View.GONE);
            warnings++;
        }
        if (!camera.isBulbSupported()) {
            bulbBtn.setEnabled(false);
            bulbBtn.setVisibility(View.GONE);
            warnings++;
        }

        // Builds the feature list from the three flags. With bulb and live view missing it reads
        // "Bulb capture, and Live View are", and with all three missing "Bulb capture, Live View,
        // and Video Recording are". MainActivity.warningShown is set even when nothing is missing,
        // so the check happens once.
        if(!MainActivity.warningShown){
            String message = "Due to limitations with your camera model," + (camera.isBulbSupported() ? "" : " Bulb capture") + (camera.isLiveViewSupported() ? "" : (camera.isBulbSupported() ? "" : camera.isRecordingSupported() ? ", and" : ",") + " Live View") + (camera.isRecordingSupported() ? "" : (camera.isLiveViewSupported() ? "" : ", and")  + " Video Recording") + " " + (warnings > 1 ? "are" : "is") + " not available in this app. Thanks for understanding!";
            if(warnings > 0){
                (new AlertDialog.Builder(getContext())).setTitle(getString(R.string.limited_functionality_avaliable)).setMessage(message).setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            }
            MainActivity.warningShown = true;
        }

    }

    /**
     * Returns the screen to the disconnected state: the banner and search indicator come back,
     * live view and the preview are cleared, the panels slide off, and the histogram fades out.
     * Each displayer is emptied and detached from the camera.
     */
    @Override
    public void cameraStopped(PtpCamera camera) {

        enableUi(false);
        MainActivity.admobHelper.displayBanner(adContainer);
        //GUI Stuff
        ((TextView) view.findViewById(R.id.cameraNotConnectedText)).setText(R.string.connect_a_camera);
        ((TextView) view.findViewById(R.id.helpText)).setVisibility(View.VISIBLE);
        ((ImageView)view.findViewById(R.id.cameraNotConnected)).setColorFilter(Color.parseColor("#bbbbbb"), PorterDuff.Mode.SRC_ATOP);
        ((RelativeLayout) view.findViewById(R.id.parentView)).setBackgroundColor(Color.parseColor("#ECEFF1"));
        liveView.setBackgroundColor(Color.parseColor("#ECEFF1"));
        view.findViewById(R.id.searching_indicator).setVisibility(View.VISIBLE);

        liveView.setPicture(null);
        liveView.setLiveViewData(null);
        liveView.setVisibility(View.GONE);
        zoomView.setVisibility(View.GONE);
        focusPointsToggle.setChecked(false);
        // Run after the toggle is unchecked so onFocusPointsToggleClicked takes its unchecked
        // branch, clearing the focus points and hiding the picture views.
        focusPointsToggle.post(new Runnable() {
            @Override
            public void run() {
                onFocusPointsToggleClicked(null);
            }
        });
        buttonPanel.animate().translationY(((View)buttonPanel.getParent()).getHeight() - buttonPanel.getTop()).setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator());
        leftPanel.animate().translationX(-leftPanel.getWidth()).setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator());
        rightPanel.animate().translationX(rightPanel.getWidth()).setDuration(250).setInterpolator(new AccelerateDecelerateInterpolator());
        view.findViewById(R.id.cameraInfoView).setVisibility(View.GONE);
        view.findViewById(R.id.batteryLevelIcon).setVisibility(View.GONE);
        shootingModeView.setVisibility(View.GONE);
        try{
            ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        }catch (NullPointerException e){}

        final boolean[] done = {false};//Guards against onAnimationEnd running more than once
        histogramPane.animate().alpha(0).setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if(!done[0]){
                    histogramPane.setVisibility(View.GONE);
                    done[0] = true;
                }
            }
        });

        // Empty value arrays and a null camera leave each displayer with nothing selectable until
        // the next cameraStarted.
        for (Map.Entry<Integer, PropertyDisplayer> prop : ((MainActivity)getActivity()).properties.entrySet()) {
            prop.getValue().setProperty(0, "", null);
            prop.getValue().setPropertyDesc(new int[] {}, new String[] {}, null);
            prop.getValue().setCamera(null);
        }
    }

    public void setFocusPoint(FocusPoint p) {
        camera().setFocusPoint(p.id);
    }

    /**
     * Applies a single property value. It is ignored unless inStart is set and a camera is
     * connected. Codes with a displayer update that displayer, and the rest drive individual
     * views.
     */
    @Override
    public void propertyChanged(int property, int value) {
        if(!inStart){
            return;
        }
        if(camera() == null){
            return;
        }

        PropertyDisplayer pd = ((MainActivity)getActivity()).properties.get(property);
        Integer icon = camera().propertyToIcon(property, value);
        if(pd != null){
            pd.setProperty(value, camera().propertyToString(property, value), icon);
            // Shutter speed, aperture and ISO values are also cached on the camera object.
            if(property == 1)
                camera().shutterSpeed = value;
            if(property == 2)
                camera().apertureValue = value;
            if(property == 3)
                camera().ISOValue = value;
            // Integer.MAX_VALUE is treated as "no value". For the colour temperature code, the
            // label is replaced with "Temp" and "Unavailable" on two lines.
            if(property == 8 && value == Integer.MAX_VALUE){
                pd.setProperty(value, "Temp" + "\n" + "Unavailable", icon);
            }
            // A white balance change may enable or disable colour temperature editing, so code 8's
            // displayer is re-checked.
            if(property == 4){
                ((MainActivity)getActivity()).properties.get(8).setEditable(camera().isSettingPropertyPossible(8));
            }
        }else{
            // A new shooting mode (code 5) replaces the mode icon, tinted light during live view
            // and grey otherwise. Every displayer's editability is then re-checked, because which
            // settings can be changed depends on the mode.
            if(property == 5){
                Drawable iconf =  getResources().getDrawable(camera().propertyToIcon(property, value));
                if(liveViewToggle.isChecked()){
                    iconf.setColorFilter(Color.parseColor("#eceff1"), PorterDuff.Mode.SRC_ATOP);
                }else{
                    iconf.setColorFilter(Color.parseColor("#aaaaaa"), PorterDuff.Mode.SRC_ATOP);
                }
                shootingModeView.setImageDrawable(iconf);
                current_shooting_mode = iconf;
                for (Map.Entry<Integer, PropertyDisplayer> prop : ((MainActivity)getActivity()).properties.entrySet()) {
                    prop.getValue().setEditable(camera().isSettingPropertyPossible(prop.getKey()));
                }
            }else if(property == 6){
                // The battery value becomes the level of the icon's drawable. A MAX_VALUE reading
                // leaves the icon unchanged.
                if(value != Integer.MAX_VALUE){
                    batteryLevelView.setVisibility(View.VISIBLE);
                    batteryLevelView.getDrawable().setLevel(value);
                }
            }else if(property == 14){
                if(value != Integer.MAX_VALUE){
                    exposureIndicatorText.setVisibility(View.VISIBLE);
                    exposureIndicatorText.setText(camera().propertyToString(property, value));
                }else{
                    exposureIndicatorText.setText("? EV");
                }
            }else if(property == 9){
                focusModeText.setText(camera().propertyToString(property, value));
            }else if(property == 7){
                if(availableShotsText != null){
                    if(value != Integer.MAX_VALUE){
                        availableShotsText.setText(value + "");
                    }
                }
            }else if(property == 13){
                liveView.setCurrentFocusPoint(value);
            }
        }
    }

    /**
     * Rebuilds a displayer's value list when the camera reports the allowed values for a property.
     * Codes without a displayer are ignored.
     */
    @Override
    public void propertyDescChanged(int property, int[] values) {
        if(!inStart){
            return;
        }
        if(camera() == null){
            return;
        }
        PropertyDisplayer pd = ((MainActivity)getActivity()).properties.get(property);
        if (pd != null) {
            String[] strings = new String[values.length];
            for (int i = 0; i < values.length; ++i)
                strings[i] = camera().propertyToString(property, values[i]);
            Integer[] icons = null;
            // Only white balance (4) and metering (11) get per-value icons. Other lists pass null
            // icons.
            if (property == 4 || property == 11) {
                icons = new Integer[values.length];
                for (int i = 0; i < values.length; ++i)
                    icons[i] = camera().propertyToIcon(property, values[i]);
            }
            // For ISO, shutter speed and aperture, the allowed values are also stored on the
            // camera as Integer lists. The shutter list is built with the extra true flag, and the
            // property code goes to the displayer as well.
            if(property == 3){
                pd.setPropertyDesc(values, strings, icons, property);
                camera().ISOValueValues = Utilities.intArrayToIntegerList(values);
            }else if(property == 1){
                pd.setPropertyDesc(values, strings, icons, property);
                camera().shutterSpeedValues = Utilities.intArrayToIntegerList(values, true);
            }else if(property == 2){
                pd.setPropertyDesc(values, strings, icons, property);
                camera().apertureValueValues = Utilities.intArrayToIntegerList(values);
            }else{
                pd.setPropertyDesc(values, strings, icons);
            }

        }
    }

    /**
     * Capture is disabled while the camera is focusing and re-enabled when focusing ends, whatever
     * the result.
     */
    @Override
    public void focusStarted() {
        focusToast.cancel();
        takePictureBtn.setEnabled(false);
        takePictureBtnR.setEnabled(false);
    }

    @Override
    public void focusEnded(boolean hasFocused) {
        takePictureBtn.setEnabled(true);
        takePictureBtnR.setEnabled(true);
    }

    /**
     * Syncs the UI to an open live view. It checks the toggle, enables drive lens if supported,
     * hides focus points, shows the picture views, and clears both frame buffers before requesting
     * the first frame.
     */
    @Override
    public void liveViewStarted() {
        if(!inStart){
            return;
        }
        if(camera() == null){
            return;
        }
        liveViewToggle.setChecked(true);
        if (camera().isDriveLensSupported()) {
            driveLensToggle.setEnabled(true);
        }
        focusPointsToggle.setChecked(false);

        liveView.setLiveViewData(null);
        liveView.setVisibility(View.VISIBLE);
        zoomView.setVisibility(View.VISIBLE);

        showsCapturedPicture = false;

        currentLiveViewData = null;
        currentLiveViewData2 = null;
        camera().getLiveViewPicture(null);

        liveView.setBackgroundColor(0xff000000);
    }

    /**
     * Unchecks the toggle without touching the camera and shows the placeholder layout.
     */
    @Override
    public void liveViewStopped() {
        if(!inStart){
            return;
        }
        if(camera() == null){
            return;
        }
        liveViewToggle.setChecked(false);
        view.findViewById(R.id.cameraNotConnectedLayout).setVisibility(View.VISIBLE);
    }

    /**
     * The newest and the previous frame. liveViewData hands the previous one back with each
     * request, so this class holds at most these two.
     */
    private LiveViewData currentLiveViewData, currentLiveViewData2;
    /**
     * Continues the live view request chain. A null frame just re-requests, and an unchecked
     * toggle stops the chain because no new request is made.
     */
    @Override
    public void liveViewData(LiveViewData data) {
        if(!inStart){
            return;
        }
        if(camera() == null){
            return;
        }
        if (!liveViewToggle.isChecked()) return;
        if (data == null) {
            camera().getLiveViewPicture(null);
            return;
        }
        liveView.setLiveViewData(data);

        // Rotates the pair: the old current frame becomes the one passed with the next request,
        // and the new data becomes current.
        currentLiveViewData2 = currentLiveViewData;
        currentLiveViewData = data;
        camera().getLiveViewPicture(currentLiveViewData2);
    }

    /**
     * Full-size preview of the last capture. It is recycled when a newer one arrives or when live
     * view resumes, so only one is kept.
     */
    private Bitmap currentCapturedBitmap;
    Handler hidePreviewHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts showDuration down every 50 ms and slides the preview off screen when it reaches
     * exactly 0. Later ticks take it below 0, so the slide runs once per countdown.
     */
    Runnable hidePreviewRunnable = new Runnable() {
        @Override
        public void run() {
            showDuration--;

            // With showDuration set to 100 by a capture, the slide-out happens after about 100 ×
            // 50 ms = 5 s. onBackPressed sets 5, which gives about 250 ms.
            if(showDuration == 0){
                imagePreviewLayout.animate().translationX(getContext().getResources().getDimension(R.dimen.image_preview_hidden)).setDuration(400).setInterpolator(new DecelerateInterpolator()).start();
            }

            hidePreviewHandler.postDelayed(this, 50);
        }
    };

    /**
     * Ticks left before the preview hides. It starts at 0, so the first tick takes it to -1 and
     * does not animate.
     */
    int showDuration = 0;
    private boolean justCaptured;
    private Button btnLiveview;

    /**
     * Drops the captured picture and, if live view is still open, restarts the frame chain with
     * empty buffers.
     */
    private void startLiveViewAgain() {
        showsCapturedPicture = false;
        if (currentCapturedBitmap != null) {
            liveView.setPicture(null);
            currentCapturedBitmap.recycle();
            currentCapturedBitmap = null;
        }
        if (camera() != null && camera().isLiveViewOpen()) {
            liveView.setLiveViewData(null);
            liveView.setVisibility(View.VISIBLE);
            zoomView.setVisibility(View.VISIBLE);
            currentLiveViewData = null;
            currentLiveViewData2 = null;
            camera().getLiveViewPicture(currentLiveViewData2);
        }
    }

    /**
     * Shows a new capture in the sliding preview for about 5 s, and opens it through
     * PreviewClickListener when tapped. When inStart is not set, the full-size bitmap is recycled
     * at once and nothing is shown.
     */
    @Override
    public void capturedPictureReceived(final int objectHandle, String filename, Bitmap bitmap, Bitmap bitmapPreview4K) {

        if(!inStart){
            bitmapPreview4K.recycle();
            return;
        }


        imagePreviewImage.setImageBitmap(bitmap);
        showDuration = 100;
        imagePreviewLayout.animate().translationX(0).setDuration(400).setInterpolator(new DecelerateInterpolator()).start();

        imagePreviewLayout.setOnClickListener(new PreviewClickListener(this, objectHandle));

        // The previous full-size bitmap is recycled before being replaced, so only one is held.
        if (currentCapturedBitmap != null) {
            currentCapturedBitmap.recycle();
        }
        currentCapturedBitmap = bitmapPreview4K;
    }

    /**
     * The photo being saved. It is shared by the permission callbacks, the location wait and
     * SaveFileTask, so a second save started before the first finishes replaces it.
     */
    GalleryPageDataHolder currentPhoto;
    /**
     * Starts the save chain: location check when coordinates are enabled, then the storage check,
     * then the pre-save dialog, then SaveFileTask. Each permission step resumes through
     * requestPermissionsResult.
     */
    @Override
    public void saveFile(GalleryPageDataHolder photo){
        currentPhoto = photo;
        if(getSettings().shouldSaveCoordinates()){
            checkLocationPermission();

        }else{
            checkWritePermission();
        }
    }
    /**
     * Without location permission, it asks for it (request code 1219), with an explanation dialog
     * first when the platform suggests one. Cancel skips straight to the storage step without a
     * location. With permission, it uses a recent fix or waits briefly for a new one.
     */
    private void checkLocationPermission(){
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                new AlertDialog.Builder(getContext()).setTitle("Permission needed").setMessage("This device permission is required to save the Location Information to the image file. If you do not wish to grant this permission, you can disable this setting from the settings page in the main menu.").setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        checkWritePermission();
                    }
                }).setPositiveButton("Continue",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                1219);
                    }
                }).create().show();
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1219);

                // 1219  is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
        } else {
            // we have the permission
            if(getActivity() != null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentPhoto.view.findViewById(R.id.downloading_message).animate().alpha(1).setDuration(200).setInterpolator(new DecelerateInterpolator());
                    }
                });
            }
            mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // A last-known fix counts only if it is under 5 minutes (300000 ms) old. GPS is
            // preferred over network.
            Location lastKnownLocation_gps = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location lastKnownLocation_network = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if(lastKnownLocation_gps != null && lastKnownLocation_gps.getTime() > Calendar.getInstance().getTimeInMillis() - 5 * 60 * 1000){
                currentLocation = lastKnownLocation_gps;
                checkWritePermission();
            }else if(lastKnownLocation_network != null && lastKnownLocation_network.getTime() > Calendar.getInstance().getTimeInMillis() - 5 * 60 * 1000){
                currentLocation = lastKnownLocation_network;
                checkWritePermission();
            }else{
                // No recent fix, so updates are requested from both providers with no time or
                // distance limits. onLocationChanged takes the first one that arrives.
                currentLocation = null;
                waitingForLocation = true;
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                // If no fix arrives within 3 s, updates are removed and the save goes on without a
                // location. waitingForLocation tells the timeout whether onLocationChanged already
                // handled it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!waitingForLocation){
                            return;//The fix came in time
                        }
                        mLocationManager.removeUpdates(TabletSessionFragment.this);
                        waitingForLocation = false;
                        Toast.makeText(getContext(), "Couldn't access location. Please connect to a network or enable device location.", Toast.LENGTH_LONG).show();
                        checkWritePermission();
                    }
                }, 3000);
            }
        }
    }
    /**
     * currentLocation is written into the saved file's GPS tags when not null. waitingForLocation
     * is true only between starting a location request and either the first fix or the timeout.
     */
    Location currentLocation = null;
    boolean waitingForLocation = false;
    /**
     * Without storage permission, it asks for it (request code 1207), with an explanation dialog
     * first when suggested. Cancel here ends the save. With permission, the picture's pre-save
     * step runs, and the write starts once its dialog is dismissed.
     */
    private void checkWritePermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                new AlertDialog.Builder(getContext()).setTitle("Permission needed").setMessage("This device permission is required to save images to the device.").setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("Continue",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1207);
                    }
                }).create().show();
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1207);

                // 1207  is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
        } else {
            // we have the permission
            currentPhoto.picture.onPreSave(getContext(), currentPhoto.info.objectFormat, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The task runs on the thread pool executor, so it doesn't wait behind other
                    // AsyncTasks on the serial executor.
                    new SaveFileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
    }

    /**
     * Writes currentPhoto into DCIM/Camera under its imageTitle on a background thread. It shows
     * the photo's "downloading" message while working and hides it with a toast afterwards. UI
     * changes are sent to the main thread and skipped if the fragment has lost its activity.
     */
    class SaveFileTask extends AsyncTask<Void, Void, Void>{
        @Override
        protected Void doInBackground(Void... voids) {
            if(getActivity() != null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentPhoto.view.findViewById(R.id.downloading_message).animate().alpha(1).setDuration(200).setInterpolator(new DecelerateInterpolator());
                    }
                });
            }

            File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera");
            if(!path.exists())
                path.mkdir();
            BufferedOutputStream out = null;
            try{
                File image = new File(path, currentPhoto.imageTitle);
                image.createNewFile();

                out = new BufferedOutputStream(new FileOutputStream(image));

                // A reconstructed picture is saved as a quality-100 JPEG of its HD bitmap.
                // Otherwise the camera's original bytes are saved, with EXIF changes only when a
                // location is known.
                if (currentPhoto.picture.saveBitmapOnly) {
                    // Save reconstructed picture

                    currentPhoto.picture.getHDBitmap().compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                } else {
                    // Save original picture with exif changes
                    currentPhoto.byteBuffer.position(0);
                    // The buffer position is reset before array() is taken. array() returns the
                    // whole backing array regardless of position.
                    byte[] bytes = currentPhoto.byteBuffer.array();
                    TiffOutputSet outputSet = null;

                    try {
                        // Starts from the JPEG's existing EXIF output set when there is one, and
                        // from an empty set otherwise, so existing tags are kept when GPS is
                        // added.
                        ImageMetadata metadata = Imaging.getMetadata(bytes);
                        // a JPEG's own EXIF is kept; other files and JPEGs without metadata have none
                        TiffImageMetadata exif = metadata instanceof JpegImageMetadata ? ((JpegImageMetadata) metadata).getExif() : null;
                        if (null != exif) {
                            outputSet = exif.getOutputSet();
                        }
                        if (outputSet == null) {
                            outputSet = new TiffOutputSet();
                        }

                        // Commons Imaging's setGPSInDegrees takes longitude first, then latitude.
                        if (currentLocation != null) {
                            outputSet.setGPSInDegrees(currentLocation.getLongitude(), currentLocation.getLatitude());
                        }else{
                            // With no location, the output set is dropped so the bytes below are
                            // written unchanged.
                            outputSet = null;
                        }
                    } catch (ImageReadException e) {
                        e.printStackTrace();
                    } catch (ImageWriteException e) {
                        e.printStackTrace();
                    }

                    // If rewriting is skipped, or a rewrite error is caught, modified stays false
                    // and the original bytes are written as they are.
                    boolean modified = false;
                    if (outputSet != null) {
                        try {
                            new ExifRewriter().updateExifMetadataLossy(bytes, out, outputSet);
                            modified = true;
                        } catch (ImageReadException e) {
                            e.printStackTrace();
                        } catch (ImageWriteException e) {
                            e.printStackTrace();
                        }
                    }

                    if (!modified) {
                        out.write(bytes, 0, bytes.length);
                    }
                    out.flush();
                    out.close();
                }

                // Show on the gallery
                if (!currentPhoto.picture.saveBitmapOnly)
                    galleryAddPic(image.getAbsolutePath());

                // Only the original-bytes path is passed to the media scanner above. The "Saved"
                // toast and fading of the message wait 700 ms on the main handler, and are skipped
                // if the fragment has lost its activity.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() != null && getContext() != null){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    currentPhoto.view.findViewById(R.id.downloading_message).animate().alpha(0).setDuration(200).setInterpolator(new DecelerateInterpolator());
                                    Toast.makeText(getContext(), "Saved to Camera folder", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }, 700);
            }catch(IOException e){
                // On an I/O failure the message is faded out faster (100 ms) and an "Error" toast
                // is shown.
                e.printStackTrace();
                if(getActivity() != null && getContext() != null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            currentPhoto.view.findViewById(R.id.downloading_message).animate().alpha(0).setDuration(100).setInterpolator(new DecelerateInterpolator());
                            Toast.makeText(getContext(), "Error", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }finally{
                // Closes the stream again in case an exception skipped the close calls above, and
                // ignores errors from that close.
                try{ if(out != null) out.close(); }catch(IOException e){}
            }
            return null;
        }

    }

    /**
     * Receives each histogram bitmap from liveView, as registered in onCreateView, and shows it in
     * the histogram pane.
     */
    @Override
    public void onFrameGenerated(Bitmap bitmap) {
        if(histogramImageView != null){
            histogramImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Only the first fix during a wait is used to continue the save. Updates are then removed and
     * the manager reference is cleared, so checkLocationPermission fetches it again next time.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(waitingForLocation){
            currentLocation = location;
            waitingForLocation = false;
            checkWritePermission();
        }
        mLocationManager.removeUpdates(this);
        mLocationManager = null;
    }

    /**
     * Provider status changes don't affect the save flow.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
    LocationManager mLocationManager;

    /**
     * Broadcasts a media-scan intent for the file URI so the gallery picks up the new picture.
     */
    private void galleryAddPic(String path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(path);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    /**
     * Permission results re-enter the check that asked for them: 1207 is the storage step and 1219
     * the location step. A grant then goes on to the next step.
     */
    @Override
    public void requestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1207) {
            checkWritePermission();
        }else if(requestCode == 1219){
            checkLocationPermission();
        }
    }

    /**
     * These gallery callbacks have no use on the session screen.
     */
    @Override
    public void onFullyLoaded(GalleryPageDataHolder currentPhoto) {

    }

    @Override
    public void setCaptureBtnText(String text) {
    }

    @Override
    public void toggleLockScroll(boolean isLocking) {
    }

    /**
     * Deleting the photo being previewed also closes the preview.
     */
    @Override
    public void onDelete(int position) {
        if(previewing){
            onBackPressed();
        }
    }

    /**
     * Called when the camera adds an object. If its format is listed in GalleryFragment.fileTypes
     * and the shutter button is still held, another capture starts, which keeps shooting while the
     * button is down. Otherwise the picture is fetched for preview if previews are enabled.
     */
    @Override
    public void objectAdded(int objectHandle, int objectFormat) {
        if (camera() == null) return;

        boolean jpg = false;
        for (int i = 0; i < GalleryFragment.fileTypes.length; i++) {
            if (GalleryFragment.fileTypes[i] == objectFormat) {
                jpg = true;
            }
        }
        if (jpg && isStillDown) {
            camera().capture();
        }else if(jpg && getSettings().displayPreviews()){
            camera().retrievePicture(objectHandle);
        }
    }

    /**
     * Shows the drive lens pane only while its toggle is checked. onLiveViewToggleClicked reuses
     * it with a null view to restore the pane.
     */
    public void onDriveLensToggleClicked(View view) {

        driveLensPane.setVisibility(driveLensToggle.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Switches live view on the camera to match the toggle's new state, then updates the UI. Off
     * greys the icons and hides the picture views. On shows them on black, brightens the icons,
     * hides the resume button and restores the drive lens pane.
     */
    public void onLiveViewToggleClicked(View view) {

        if(camera() == null)
            return;
        camera().setLiveView(liveViewToggle.isChecked(), getActivity());
        if (!liveViewToggle.isChecked()) {
            liveView.setPicture(null);
            liveView.setLiveViewData(null);
            liveView.setBackgroundColor(Color.parseColor("#ECEFF1"));
            liveView.setVisibility(View.GONE);
            zoomView.setVisibility(View.GONE);
            if(current_shooting_mode != null){
                current_shooting_mode.setColorFilter(Color.parseColor("#aaaaaa"), PorterDuff.Mode.SRC_ATOP);
            }
            changeColors(false);
            shootingModeView.setImageDrawable(current_shooting_mode);
        }else{
            liveView.setBackgroundColor(0xff000000);
            liveView.setVisibility(View.VISIBLE);
            zoomView.setVisibility(View.VISIBLE);
            liveView.setLiveViewData(null);
            if(current_shooting_mode != null){
                current_shooting_mode.setColorFilter(Color.parseColor("#eceff1"), PorterDuff.Mode.SRC_ATOP);
            }
            shootingModeView.setImageDrawable(current_shooting_mode);
            changeColors(true);
            btnLiveview.setVisibility(View.GONE);
            onDriveLensToggleClicked(null);
        }
    }

    /**
     * Turns live view off and resets the views and toggle. Any exception, including from a missing
     * camera, is caught and ignored.
     */
    public void stopLiveView() {
        try{
            camera().setLiveView(false, getActivity());
            liveView.setPicture(null);
            liveView.setLiveViewData(null);
            liveView.setBackgroundColor(Color.parseColor("#ECEFF1"));
            liveView.setVisibility(View.GONE);
            zoomView.setVisibility(View.GONE);
            liveViewToggle.setChecked(false);
        }catch (Exception e){
        }
    }

    /**
     * Starts a camera focus. There is no camera null check here.
     */
    public void onFocusClicked(View view) {

        camera().focus();
    }

    /**
     * When a preview card is open, it slides the card down by the main view's height, then hides
     * it, removes the blur and sets the preview countdown to about 250 ms. It returns false in
     * that case and true when nothing is open.
     */
    @Override
    public boolean onBackPressed() {
        if(previewing){
            ((MainActivity) getActivity()).findViewById(R.id.cardContainer).animate().translationY(((MainActivity) getActivity()).findViewById(R.id.mainView).getHeight()).setDuration(250).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The animator listener is cleared next because ViewPropertyAnimator keeps it
                    // for later animations on the card container.
                    super.onAnimationEnd(animation);
                    ((MainActivity) getActivity()).findViewById(R.id.cardContainer).animate().setListener(null);
                    ((MainActivity) getActivity()).findViewById(R.id.cardContainer).setVisibility(View.GONE);
                    Blurry.delete((ViewGroup)((MainActivity) getActivity()).findViewById(R.id.mainContent));
                    showDuration = 5;
                }
            }).start();
            previewing = false;
            return false;
        }
        return true;
    }
    /**
     * previewing marks an open preview card. bulbState is shared by the bulb button and script
     * action 7. isStillDown is true between shutter press and release.
     */
    boolean previewing = false;
    private boolean bulbState = false;
    public boolean isStillDown = false;
    /**
     * Captures on press and records that the button is held until release, which objectAdded uses
     * to keep shooting. Returning true consumes the event so the release is delivered too.
     */
    public boolean onTakePictureClicked(MotionEvent e) {

        if(e.getAction() == MotionEvent.ACTION_DOWN){
            isStillDown = true;
            if(camera() != null){
                camera().capture();
            }
        }else if(e.getAction() == MotionEvent.ACTION_UP){
            isStillDown = false;
        }
        return true;
    }

    /**
     * The Near and Far handlers each ignore taps with no camera and drive the lens one step of the
     * size in their name. The focus-stacking loop also calls them.
     */
    public void onDriveLensNear3() {
        if(camera() == null)
            return;
        camera().driveLens(1, 3);
    }

    public void onDriveLensNear2() {
        if(camera() == null)
            return;
        camera().driveLens(1, 2);
    }

    public void onDriveLensNear1() {
        if(camera() == null)
            return;
        camera().driveLens(1, 1);
    }

    public void onDriveLensFar1() {
        if(camera() == null){
            return;
        }
        camera().driveLens(2, 1);
    }

    public void onDriveLensFar2() {
        if(camera() == null){
            return;
        }
        camera().driveLens(2, 2);
    }

    public void onDriveLensFar3() {
        if(camera() == null){
            return;
        }
        camera().driveLens(2, 3);
    }

    /**
     * When checked, draws the camera's focus points on liveView and shows the picture views. When
     * unchecked, it clears them with an empty list and hides the views.
     */
    public void onFocusPointsToggleClicked(View view) {
        if (focusPointsToggle.isChecked()) {
            liveView.setFocusPoints(camera().getFocusPoints());
            liveView.setVisibility(View.VISIBLE);
            zoomView.setVisibility(View.VISIBLE);
        } else {
            liveView.setFocusPoints(new ArrayList<FocusPoint>());
            liveView.setVisibility(View.GONE);
            zoomView.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the picked number for whichever picker changed. The focus picker uses displayed
     * labels, so the label at the new index is parsed instead of using the index.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if(picker.getId() == R.id.burstPhotoNumPick){
            burstPhotoNum = newVal;
        }else if(picker.getId() == R.id.burstModeNumPick){
            burstModeNum = newVal;
        }else if(picker.getId() == R.id.selectPhotoNumPick){
            // For example, index 2 shows "7", so focusModeNum becomes 7.
            focusModeNum = Integer.parseInt(picker.getDisplayedValues()[picker.getValue()]);
        }
    }

    /**
     * Builds the focus-stacking dialog with a step size spinner and a shot-count picker, and sets
     * this fragment as the picker's listener. OK stores the step size and starts stacking, and
     * Cancel closes the dialog.
     */
    public void showSelectFocusDialog() {
        // Custom Dialog
        final Dialog dialog = new Dialog(getActivity());

        dialog.setContentView(R.layout.dialog_focus_mode);
        final Spinner burstModeSpin = (Spinner) dialog.findViewById(R.id.burstModeSpin);

        List<String> list = new ArrayList<String>();
        list.add("Small");
        list.add("Medium");
        list.add("Large");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        burstModeSpin.setAdapter(dataAdapter);

        // The labels are 3 for index 0 and 2i + 3 after that, giving 3, 5, 7, up to 21. The odd
        // counts let the loop take equal numbers of shots on each side of the start position.
        final String[] values = new String[10];
        for (int i = 0; i < 10; i++) {
            if (i == 0)
                values[i] = String.valueOf(3);
            else
                values[i] = String.valueOf(2 * i + 3);
        }

        NumberPicker photoNumberPicker = (NumberPicker) dialog.findViewById(R.id.selectPhotoNumPick);
        photoNumberPicker.setMaxValue(values.length - 1);
        photoNumberPicker.setDisplayedValues(values);
        photoNumberPicker.setWrapSelectorWheel(false);
        photoNumberPicker.setOnValueChangedListener(this);

        Button okBtn = (Button) dialog.findViewById(R.id.okBtn);
        Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);


        // Only the spinner is read here. The shot count comes from focusModeNum, which
        // onValueChange set if the picker moved.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                focusMode = String.valueOf(burstModeSpin.getSelectedItem());
                callAutoFocusPhoto();
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Runs the camera's autofocus. There is no camera null check here.
     */
    public void autoFocus() {
        camera().autoFocus();
    }

    /**
     * Focus stacking runs as a self-reposting runnable that takes focusModeNum photos. For n = 3:
     * it shoots at the start, drives near one step and shoots, drives far one step back to the
     * start without shooting, drives far again and shoots, then stops with no match. With n = 5,
     * it takes two near shots and two far shots around the start.
     */
    public void callAutoFocusPhoto() {

        // A count of 0 means the picker was never moved, so the first label, 3, is used.
        if (focusModeNum == 0) {
            focusModeNum = 3;
        }

        loopIteration = 1;
        capture = true;

        focusHandler = new Handler(Looper.getMainLooper());

        // Steps on each side of the start position. For example, (3 - 1) / 2 = 1 and (5 - 1) / 2 =
        // 2.
        actionAmount = (focusModeNum - 1) / 2;

        final Runnable action = new Runnable() {
            @Override
            public void run() {

                if(camera() == null)
                    return;
                // AF is enabled on every tick, then disabled just before each capture so the shot
                // uses the position the lens was driven to.
                camera().enableAF();

                // A capture tick clears the flag and waits 4 s before the next lens move, giving
                // the camera time to take the photo.
                if (capture) {
                    capture = false;
                    camera().disableAF();
                    camera().capture();
                    handler.postDelayed(this, 4000);
                    return;
                }

                if (loopIteration > focusModeNum + 2) {
                    capture = true;

                    handler.removeCallbacks(this);

                } else if (loopIteration <= actionAmount) {
                    // Phase 1: steps 1 to actionAmount drive toward near, and each step is
                    // followed by a capture tick.
                    capture = true;
                    loopIteration++;

                    switch (focusMode) {
                        case "Small":
                            onDriveLensNear1();
                            break;
                        case "Medium":
                            onDriveLensNear2();
                            break;
                        case "Large":
                            onDriveLensNear3();
                            break;
                    }

                    handler.postDelayed(this, 2000);

                } else if (loopIteration <= (actionAmount * 2)) {

                    // Phase 2: the next actionAmount steps drive far without capturing, returning
                    // the lens to the start position.
                    loopIteration++;

                    switch (focusMode) {
                        case "Small":
                            onDriveLensFar1();
                            break;
                        case "Medium":
                            onDriveLensFar2();
                            break;
                        case "Large":
                            onDriveLensFar3();
                            break;
                    }

                    handler.postDelayed(this, 2000);

                } else if (loopIteration <= (actionAmount * 3)) {

                    // Phase 3: the last actionAmount steps continue far, with a capture after
                    // each. When loopIteration passes actionAmount × 3, no branch matches and
                    // nothing is reposted, which ends the loop.
                    capture = true;
                    loopIteration++;

                    switch (focusMode) {
                        case "Small":
                            onDriveLensFar1();
                            break;
                        case "Medium":
                            onDriveLensFar2();
                            break;
                        case "Large":
                            onDriveLensFar3();
                            break;
                    }

                    handler.postDelayed(this, 2000);
                }
            }
        };

        // The first tick runs synchronously, so the starting photo is taken right away.
        action.run();
    }
}
