/*
 * Lets the user pick a shot count, a stop step and one of shutter speed, ISO or aperture, then
 * runs an exposure bracket on the connected camera. A self-reposting Runnable on the main looper
 * changes the chosen property with the camera's Alt setters and captures once every 2 seconds,
 * then puts the property back to its starting value. The camera callbacks forward property values
 * and value lists to MainActivity's PropertyDisplayer map. They also cache the current shutter,
 * aperture and ISO values and their value lists on the camera, and start reads those caches.
 */
package com.pa.common_base.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pa.common_base.GestureDetector;
import com.pa.common_base.MainActivity;
import com.pa.common_base.PropertyDisplayer;
import com.pa.common_base.R;
import com.pa.common_base.cameraPTPcontrols.EosCamera;
import com.pa.common_base.cameraPTPcontrols.PtpCamera;
import com.pa.common_base.cameraPTPcontrols.PtpPropertyHelper;
import com.pa.common_base.cameraPTPcontrols.model.LiveViewData;
import com.pa.common_base.util.Utilities;

import java.util.Map;

/**
 * Registers itself as the activity's session view so the camera callbacks below reach it; the
 * touch and gesture handlers do no work.
 */
public class expBracketFragment extends SessionFragment implements GestureDetector.GestureHandler {
    Spinner shotsSpinner,stopsSpinner,bracketSpinner;
    /**
     * True while stopsSpinner holds the stopsOptions2 list, which the ISO bracket uses, so
     * switching away knows to shift the selection back.
     */
    boolean ISO=false;
    /**
     * Set while a bracket sequence is running; start returns at once while it is true, so two
     * sequences cannot interleave.
     */
    boolean bracketing=false;
    /**
     * These codes double as bracketSpinner positions and as the prop argument of start, so the
     * order of bracketOptions must match them.
     */
    public static final int SHUTTERSPEEDCODE=0;
    public static final int ISOCODE=1;
    public static final int APERTURECODE=2;
    int[] ids = {R.array.shutterValues, R.array.isoValues, R.array.apertureValues};

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.bracketing_frag,container,false);
        // Unpaid users see the notAvailable view instead of popup1, but the spinners and button
        // below are still wired.
        if(!MainActivity.mIsPaid)
        {
            v.findViewById(R.id.popup1).setVisibility(View.GONE);
            v.findViewById(R.id.notAvailable).setVisibility(View.VISIBLE);
        }
        shotsSpinner=(Spinner)v.findViewById(R.id.shotsSpinner);
        stopsSpinner=(Spinner)v.findViewById(R.id.stopsSpinner);
        bracketSpinner=(Spinner)v.findViewById(R.id.bracketSpinner);
        Button button=(Button)v.findViewById(R.id.nextButton);
         ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.shotsOptions));
        shotsSpinner.setAdapter(myAdapter);
        myAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.stopsOptions));
        stopsSpinner.setAdapter(myAdapter);
        myAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.bracketOptions));
        bracketSpinner.setAdapter(myAdapter);
        bracketSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i of stopsOptions2 stands for position i+1 of stopsOptions, so the
                // selection is shifted by one when switching lists, e.g. 2 becomes 1 going to ISO
                // and 1 becomes 2 coming back. Position 0 stays 0 going in.
                if(i==ISOCODE)
                {
                    ISO=true;
                    // Position 0 is kept as 0 because there is no earlier entry to map to.
                    int position=stopsSpinner.getSelectedItemPosition();
                    if(stopsSpinner.getSelectedItemPosition()!=0)
                    {
                        position=stopsSpinner.getSelectedItemPosition()-1;
                    }
                    ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.stopsOptions2));
                    stopsSpinner.setAdapter(myAdapter);
                    stopsSpinner.setSelection(position);
                }
                else if(ISO)
                {
                    ISO=false;
                    // Coming back from ISO, the shift is undone by adding one.
                    int pos=stopsSpinner.getSelectedItemPosition()+1;
                    ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.stopsOptions));
                    stopsSpinner.setAdapter(myAdapter);
                    stopsSpinner.setSelection(pos);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int val = bracketSpinner.getSelectedItemPosition();
                int stop = stopsSpinner.getSelectedItemPosition();
                // Maps the shots position to an even count: position 0 gives 4, 1 gives 6, 2 gives
                // 8. The runnable captures shots-1 frames, e.g. 3 for position 0.
                int shots = (shotsSpinner.getSelectedItemPosition() + 1) * 2 + 2;
                start(val, stop, shots);
            }
        });
        ((SessionActivity)getActivity()).setSessionView(this);

        return v;
    }

    // Takes one bracketed shot every 2 seconds, then restores the starting value
    public void start(int prop,int stop,int shots)
    {
        // With no camera or a bracket already in progress, the press is ignored silently.
        if (camera() == null || bracketing) {
            return;
        }

        final int property = prop;
        // Bound to the main looper so every step after the first runs on the UI thread, which the
        // Toast calls need.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Array wrapper so the anonymous Runnable can increment the shot counter across its
        // reposted runs.
        final int[] count = {0};
        // Taken before any change so the last run can restore it by looking it up in the cached
        // value lists.
        final int startValue=prop==SHUTTERSPEEDCODE ? camera().shutterSpeed : (prop==ISOCODE ? camera().ISOValue : camera().apertureValue);
        // If any of the three cached current values is -2, the user is told to retry and no
        // sequence is started.
        if(camera().shutterSpeed==-2 || camera().ISOValue==-2 || camera().apertureValue==-2) {
            Toast.makeText(getContext(), getString(R.string.error_please_try_again_in_a_moment), Toast.LENGTH_LONG).show();
        }
        else
        new Runnable() {
            // The first run happens directly inside start; later runs come from
            // handler.postDelayed.
            @Override public void run() {
                // Re-asserted on each run, so a camera disconnect mid-sequence clears the flag and
                // stops the loop.
                bracketing = camera() != null;
                if (camera() == null) {
                    return;
                }

                count[0]++;
                // With shots=4, runs 1 to 3 capture and run 4 lands here, so the restore happens
                // about 6 seconds after the first shot.
                if (count[0] > shots-1) {
                    bracketing = false;
                    if(property==SHUTTERSPEEDCODE) {
                        // The setters take an index into the cached value list, not the raw value.
                        // If the start value is missing from the list, the camera keeps the last
                        // bracketed value.
                        if (camera().shutterSpeedValues.contains(startValue))
                            camera().setShutterSpeed(camera().shutterSpeedValues.indexOf(startValue));
                    }
                    else if(property==ISOCODE)
                    {
                        if (camera().ISOValueValues.contains(startValue))
                            camera().setISO(camera().ISOValueValues.indexOf(startValue));
                    }
                    else if(property==APERTURECODE)
                    {
                        if (camera().apertureValueValues.contains(startValue))
                            camera().setApertureValue(camera().apertureValueValues.indexOf(startValue));
                    }
                    return; //Don't wait 2000 ms
                }
                if (count[0] > shots) {
                    return;
                }
                boolean error=false;
                if(property==SHUTTERSPEEDCODE)
                {
                    // Only the first shot passes true with half the remaining count, e.g. (4-1)/2
                    // = 1; every later shot passes false and 0. A false return skips the capture
                    // and ends the sequence below.
                    if(count[0]==1)
                    {
                        if(!camera().setShutterSpeedAlt(stop,camera().shutterSpeed,true,(shots-1)/2))
                            error=true;
                        else
                            camera().capture();
                    }else {
                        if (!camera().setShutterSpeedAlt(stop,camera().shutterSpeed,false,0))
                            error=true;
                        else
                            camera().capture();
                    }
                }
                if(property==ISOCODE)
                {
                    if(count[0]==1)
                    {
                        // The ISO stop list is offset by one from stopsOptions, so stop+1 turns
                        // the spinner position back into the shared step index.
                        if(!camera().setISOAlt(stop+1,camera().ISOValue,true,(shots-1)/2))
                            error=true;
                        else
                            camera().capture();
                    }
                    else {
                        if (!camera().setISOAlt(stop+1,camera().ISOValue, false, 0))
                            error=true;
                        else
                            camera().capture();
                    }
                }
                if(property==APERTURECODE)
                {
                    // Aperture steps only when the current aperture belongs to the map for the
                    // chosen step: stop 0 uses thirds, stop 1 halves, higher stops wholes. The map
                    // is picked by whether the camera is an EosCamera, and this check is repeated
                    // on every run against the value the last step produced.
                    if(stop==0 && (camera() instanceof EosCamera ? PtpPropertyHelper.eosApertureValueMap3rds.contains(camera().apertureValue) : PtpPropertyHelper.nikonApertureValueMap3rds.contains(camera().apertureValue)) )
                    {
                        if(count[0]==1)
                        {
                            if(!camera().setApertureAlt(stop,camera().apertureValue,true,(shots-1)/2))
                                error=true;
                            else
                                camera().capture();
                        }
                        else {
                            if (!camera().setApertureAlt(stop,camera().apertureValue, false, 0))
                                error=true;
                            else
                                camera().capture();
                        }
                    }
                    else if(stop==1 && (camera() instanceof EosCamera ? PtpPropertyHelper.eosApertureValueMapHalves.contains(camera().apertureValue) : PtpPropertyHelper.nikonApertureValueMapHalves.contains(camera().apertureValue)))
                    {
                        if(count[0]==1)
                        {
                            if(!camera().setApertureAlt(stop,camera().apertureValue,true,(shots-1)/2))
                                error=true;
                            else
                                camera().capture();
                        }
                        else {
                            if (!camera().setApertureAlt(stop,camera().apertureValue, false, 0))
                                error=true;
                            else
                                camera().capture();
                        }
                    }
                    else if(stop>1 && (camera() instanceof EosCamera ? PtpPropertyHelper.eosApertureValueMapWholes.contains(camera().apertureValue) : PtpPropertyHelper.nikonApertureValueMapWholes.contains(camera().apertureValue)))
                    {
                        if(count[0]==1)
                        {
                            if(!camera().setApertureAlt(stop,camera().apertureValue,true,(shots-1)/2))
                                error=true;
                            else
                                camera().capture();
                        }
                        else
                            {
                            if(!camera().setApertureAlt(stop,camera().apertureValue,false,0))
                                error=true;
                            else
                                camera().capture();
                            }
                    }
                    else
                        {
                                // The Toast is guarded because the delayed run may fire after the
                                // fragment is detached, when getString throws. The sequence ends
                                // here without restoring the start value.
                                try{Toast.makeText(getActivity(), getString(R.string.your_current_settings_will_not_work), Toast.LENGTH_SHORT).show();}catch (Exception e){}
                                bracketing = false;
                                return;
                    }
                }
                // A rejected setter stops the loop and shows a message; the start value is not
                // restored on this path.
                if(error) {
                    bracketing = false;
                    Toast.makeText(getActivity(), getString(R.string.your_camera_does_not_support_bracketing), Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Reposts this same Runnable, so the counter and startValue carry over to the
                    // next shot.
                    handler.postDelayed(this, 2000);
                }

            }
        }.run();
    }
    @Override
    public void onTouch(MotionEvent e) {

    }

    @Override
    public void onTouchMove(float moveX, float moveY) {

    }

    @Override
    public void onPinchZoom(float factor, float xPos, float yPos) {

    }

    @Override
    public void onFling(float velocityX, float velocityY) {

    }

    @Override
    public void onStopFling() {

    }

    @Override
    public void onLongTouch(float x, float y) {
        if (camera() == null) {
            return;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Replays the current camera state into the displayers when the fragment becomes visible
        // with a camera already connected.
        if (camera() != null) {
            cameraStarted(camera());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Passing null asks the camera for a fresh live view frame; the frame arrives later
        // through liveViewData.
        if (camera() != null && camera().isLiveViewOpen()) {
            camera().getLiveViewPicture(null);
        }

    }

    @Override
    public void cameraStarted(PtpCamera camera) {
        // Each displayer gets its value list before its current value, so the value can be shown
        // against the new list.
        for (Map.Entry<Integer, PropertyDisplayer> entry : ((MainActivity)getActivity()).properties.entrySet()) {
            entry.getValue().setCamera(camera);
            propertyDescChanged(entry.getKey(), camera.getPropertyDesc(entry.getKey()));
            propertyChanged(entry.getKey(), camera.getProperty(entry.getKey()));
        }

        enableUi(true);

        // These codes are pushed again explicitly. propertyChanged ignores any of them that has no
        // displayer in the map.
        propertyChanged(6, camera.getProperty(6));
        propertyChanged(9, camera.getProperty(9));
        propertyChanged(7,  camera.getProperty(7));
        propertyChanged(13, camera.getProperty(13));

        if (camera.isLiveViewOpen()) {
            liveViewStarted();
        }
    }

    @Override
    public void cameraStopped(PtpCamera camera) {
        enableUi(false);
        // Clears every displayer's value and list and detaches the camera from it; enableUi does
        // nothing here.
        for (Map.Entry<Integer, PropertyDisplayer> entry : ((MainActivity)getActivity()).properties.entrySet()) {
            entry.getValue().setProperty(0, "", null);
            entry.getValue().setPropertyDesc(new int[]{}, new String[]{}, null);
            entry.getValue().setCamera(null);
        }
    }

    @Override
    public void objectAdded(int objectHandle, int objectFormat) {

    }

    @Override
    public void capturedPictureReceived(int objectHandle, String filename, Bitmap thumbnail, Bitmap image) {
        // Outside inStart the full image is recycled to free its memory. The thumbnail is left
        // alone, and while inStart nothing is done with either.
        if (!inStart) {
            image.recycle();
            return;
        }
    }

    @Override
    public void propertyChanged(int propertyCode, int value) {
        if (camera() == null) {
            return;
        }

        // Codes without a displayer are ignored, except code 5, which rechecks editability for
        // every displayer.
        PropertyDisplayer displayer = ((MainActivity) getActivity()).properties.get(propertyCode);
        Integer icon = camera().propertyToIcon(propertyCode, value);
        if (displayer != null) {
            displayer.setProperty(value, camera().propertyToString(propertyCode, value), icon);
            // The caches for codes 1, 2 and 3 are only updated when a displayer exists for that
            // code; start reads them as the current shutter, aperture and ISO.
            if(propertyCode==1) {
                camera().shutterSpeed=value;
            }
            if(propertyCode==2) {
                camera().apertureValue=value;
            }
            if(propertyCode==3) {
                camera().ISOValue=value;
            }
            // A change to code 4 rechecks whether the code 8 displayer is editable; this assumes
            // code 8 has a displayer in the map.
            if (propertyCode == 4) {
                ((MainActivity) getActivity()).properties.get(8).setEditable(
                        camera().isSettingPropertyPossible(8));
            }
        } else if (propertyCode == 5) {
            for (Map.Entry<Integer, PropertyDisplayer> entry : ((MainActivity)getActivity()).properties.entrySet()) {
                entry.getValue().setEditable(camera().isSettingPropertyPossible(entry.getKey()));
            }
        }
    }

    @Override
    public void enableUi(boolean enable) {

    }

    @Override
    public void propertyDescChanged(int propertyCode, int[] values) {
        // Value lists are ignored while the fragment is outside inStart, so any description that
        // arrives then is not cached.
        if (!inStart || camera() == null) {
            return;
        }

        PropertyDisplayer displayer = ((MainActivity) getActivity()).properties.get(propertyCode);
        if (displayer != null) {
            String[] items = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                items[i] = camera().propertyToString(propertyCode, values[i]);
            }
            Integer[] icons = null;
            // Only codes 4 and 11 get icon arrays; the rest pass null icons.
            if (propertyCode == 4 ||
                    propertyCode == 11) {
                icons = new Integer[values.length];
                for (int i = 0; i < values.length; i++) {
                    icons[i] = camera().propertyToIcon(propertyCode, values[i]);
                }
            }
            // Codes 1, 2 and 3 use the overload that takes the code, and they also cache their
            // value list on the camera. start uses these lists to turn startValue back into an
            // index.
            if(propertyCode==3) {
                displayer.setPropertyDesc(values, items, icons,propertyCode);
                camera().ISOValueValues= Utilities.intArrayToIntegerList(values);
                return;
            }
            if(propertyCode==1) {
                displayer.setPropertyDesc(values, items, icons,propertyCode);
                // Shutter speed is the only list converted with the extra true argument.
                camera().shutterSpeedValues= Utilities.intArrayToIntegerList(values,true);
                return;
            }
            if(propertyCode==2) {
                displayer.setPropertyDesc(values, items, icons,propertyCode);
                camera().apertureValueValues= Utilities.intArrayToIntegerList(values);
                return;
            }
            displayer.setPropertyDesc(values, items, icons);
        }
    }

    @Override
    public void setCaptureBtnText(String text) {

    }

    @Override
    public boolean onBackPressed() {
        // Always returns true for every back press, whatever the fragment state.
        return true;
    }

    @Override
    public void liveViewStarted() {
        if (!inStart || camera() == null) {
            return;
        }
        // Requests the first frame as soon as live view opens.
        camera().getLiveViewPicture(null);

    }

    @Override
    public void liveViewStopped() {
        if (!inStart || camera() == null) {
            return;
        }
    }

    @Override
    public void liveViewData(LiveViewData data) {
        if (!inStart || camera() == null) {
            return;
        }

        // A null frame triggers another request, so polling continues. A non-null frame is
        // accepted but not drawn here.
        if (data == null) {
            camera().getLiveViewPicture(null);
            return;
        }
    }

    @Override
    public void focusStarted() {

    }

    @Override
    public void focusEnded(boolean focused) {

    }

    @Override
    public void requestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }
}
