/*
 * Shows the astro calculator as a fragment whose view is a web page bundled in the app's assets,
 * loaded into a WebView with JavaScript enabled.
 */
package com.pa.common_base.calculators;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.pa.common_base.R;

public class astroCalculator extends Fragment {

    CheckBox checkBocLock;
    EditText etxtSensitivity, etxtAperture, etxtExposureTime, etxtExposureValue;
    Button calc;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public astroCalculator() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.calculators_fragment_astrocalc, container, false);

        WebView mWebView = (WebView)v.findViewById(R.id.webview);

        mWebView.loadUrl("file:///android_asset/astroCalc.html");
        mWebView.getSettings().setJavaScriptEnabled(true);

        return v;
    }


}
