/*
 * Inflates the time lapse tab and wires its open_timelapse button to start the TimeLapse activity;
 * the tab itself keeps no state and does no calculation.
 */
package com.pa.common_base.calculators;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.pa.common_base.R;

/**
 * Time lapse tab: the calculations and the timer live in the TimeLapse activity, opened from here
 */
public class TimeLapseCalculator extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.calculators_fragment_timelapse, container, false);

        Button open = (Button) rootView.findViewById(R.id.open_timelapse);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click can only come while the fragment's view is shown, and so while it is
                // attached, so getActivity() is available to build the intent.
                startActivity(new Intent(getActivity(), TimeLapse.class));
            }
        });

        return rootView;
    }
}
