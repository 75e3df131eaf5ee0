/*
 * Computes the shutter time needed after adding an ND filter, with native widgets. A button click
 * reads both spinner positions, turns the shutter position into seconds through the
 * shutterMultiple table and the filter position into a light-reduction factor, multiplies them,
 * and shows the product as a fraction, plain seconds or a clock-style string. The shutter
 * spinner's items must line up one-to-one with the table.
 */
package com.pa.common_base.calculators;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pa.common_base.R;

public class NDCalculator extends Fragment {
    Spinner shutterSpeedNormal, ndFilters;
    TextView resultTextView;

    // exposure time in seconds for each entry of the normal shutter speed spinner
    double[]   shutterMultiple = {0.000125, 0.00015625, 0.0002, 0.00025, 0.0003125, 0.0004, 0.0005, 0.000625, 0.0008, 0.001, 0.00125, 0.0015625, 0.002, 0.0025, 0.003125, 0.004, 0.005, 0.00625, 0.008, 0.01, 0.0125, 0.01666, 0.02, 0.025, 0.0333, 0.04, 0.05, 0.0666, 0.076, 0.1, 0.125, 0.166, 0.2, 0.25, 0.333, 0.4, 0.5, 0.6, 0.8, 1.0, 1.3, 1.6, 2.0, 2.5, 3.2, 4.0, 5.0, 6.0, 8.0, 10.0, 13.0, 15.0, 20.0, 25.0, 30.0};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.calculators_fragment_nd, container, false);

        Button btnCal = (Button)rootView.findViewById(R.id.btn_Cal);
        shutterSpeedNormal = (Spinner)rootView.findViewById(R.id.normalShutterSpinner);
        ndFilters = (Spinner)rootView.findViewById(R.id.NDFilter);
        resultTextView = (TextView)rootView.findViewById(R.id.calcResult);

        btnCal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner position indexes shutterMultiple directly, so a position past its
                // last entry would throw ArrayIndexOutOfBoundsException.
                double normalShutterSpeedEntry = shutterIndexToMultiple(shutterSpeedNormal.getSelectedItemPosition());
                double NDFilter = ndIndexToMultiple(ndFilters.getSelectedItemPosition());
                double calcResult;
                calcResult = calculateExposureTime(normalShutterSpeedEntry, NDFilter);
                resultTextView.setText(shutterDoubleToText(calcResult));
            }
        });


        return rootView;
    }

    /**
     * For example, position 9 maps to 0.001 s.
     */
    double shutterIndexToMultiple(int index){
        return shutterMultiple[index];
    }

    /**
     * Below 0.4 s the result is a fraction, below 4 s it is the value plus "s" (0.5 s times 4
     * gives "2.0s"), and from 4 s up it is hours, minutes and seconds.
     */
    String shutterDoubleToText(double exposureVal){
        if(exposureVal<0.4){
            return convertDecimalToFraction(exposureVal);
        }else if(exposureVal<4){
            return exposureVal + "s";
        }else{
            // The fractional part is dropped; for 90 s this gives segs 30, mins 1, hours 0, days
            // 0, so the text is " 0:01:30" with a leading space.
            int apPart = (int)exposureVal;
            int segs = apPart % 60;
            int mins = ((apPart % (3600)) - segs) / 60;
            int hours = ((apPart % 86400) - (mins * 60)) / 3600;
            int days = (apPart - (hours * 60 * 12)) / 86400;
            return ((days > 0) ? days > 1 ? days + " days" : days + " day" : "") +" "+hours + ":" + (mins < 10 ? "0" + mins : mins) +  ":" + (segs < 10 ? "0" + segs : segs);
        }
    }

    /**
     * Each spinner step doubles the factor: position 0 gives 4, position 1 gives 8, position 2
     * gives 16.
     */
    double ndIndexToMultiple(int index){
        return Math.pow(2, index+2);
    }

    // continued-fraction approximation of x as "numerator/denominator"
    String convertDecimalToFraction(double x){
        if (x < 0){
            return "-" + convertDecimalToFraction(-x);
        }
        // The stopping test is relative: the loop ends once h1/k1 is within one part per million
        // of x.
        double tolerance = 1.0E-6;
        double h1=1; double h2=0;
        double k1=0; double k2=1;
        double b = x;
        double a;
        // h1/k1 is the latest convergent and h2/k2 the one before it; for 0.064 the terms 0, 15,
        // 1, 1, 1, 2 yield 0/1, 1/15, 1/16, 2/31, 3/47 and then 8/125, which stops the loop.
        do {
            a = Math.floor(b);
            double aux = h1; h1 = a*h1+h2; h2 = aux;
            aux = k1; k1 = a*k1+k2; k2 = aux;
            b = 1/(b-a);
        } while (Math.abs(x-h1/k1) > x*tolerance);

        return (int) h1 + "/" +(int) k1;
    }

    /**
     * With 0.008 s selected and a factor of 8, the result is 0.064 s, which is then shown as
     * "8/125".
     */
    double calculateExposureTime(double  normalET, double ND){
        double exposureVal;
        exposureVal = normalET * ND;
        return exposureVal;
    }
}
