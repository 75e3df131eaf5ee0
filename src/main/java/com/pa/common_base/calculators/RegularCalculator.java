/*
 * Calculator tab that shows the bundled regular.html page in the shared exposure layout's WebView,
 * with JavaScript enabled for it.
 */
package com.pa.common_base.calculators;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.pa.common_base.R;

public class RegularCalculator extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.calculators_fragment_exposure, container, false);

        final WebView webview = (WebView) rootView.findViewById(R.id.webview);
        webview.loadUrl("file:///android_asset/regular.html");
        // A WebView runs no scripts by default, so this switch is what lets the page's own scripts
        // run.
        webview.getSettings().setJavaScriptEnabled(true);

        return rootView;
    }
}
