/*
 * Loads and shows Google Mobile Ads for one Context: an interstitial that is preloaded, shown on
 * demand and reloaded after each close, and banners placed into a given layout. init must run
 * before displayInterstitial, because it creates mInterstitialAd and attaches listener. After an
 * interstitial closes, enabled stays false for 6000 ms, so show requests in that window do
 * nothing.
 */
package com.pa.common_base.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.pa.common_base.MainActivity;

public class AdmobHelper {
    Context context;
    private InterstitialAd mInterstitialAd;

    /**
     * Runs when an interstitial is dismissed: it shows the upgrade toast, starts the 6-second
     * cooldown and requests the next ad so one is ready afterwards.
     */
    AdListener listener = new AdListener() {
        @Override
        public void onAdClosed() {
            // Load the next interstitial.
            super.onAdClosed();
            Toast.makeText(context, "Upgrade to the pro version to remove all advertisements and get access to more tools and features!", Toast.LENGTH_SHORT).show();
            enabled = false;
            handler.postDelayed(enableRunnable, 6000);
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    };

    /**
     * Bound to the main looper so enableRunnable runs on the UI thread, whatever thread builds the
     * helper.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    boolean enabled = true;

    Runnable enableRunnable = new Runnable() {
        @Override
        public void run() {
            enabled = true;
        }
    };

    public AdmobHelper(Context context) {
        this.context = context;
    }

    public void init() {

        MobileAds.initialize(context,"ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        final AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(listener);
    }

    /**
     * A request that arrives before the ad finishes loading, or during the cooldown, is dropped
     * rather than queued.
     */
    public void displayInterstitial() {
        // If Ads are loaded, show Interstitial else show nothing.
        if (mInterstitialAd.isLoaded() && enabled) {
            mInterstitialAd.show();
        }
    }

    /**
     * Each call builds a new AdView and replaces every child of layout; when mIsPaid is true the
     * layout is left untouched.
     */
    public void displayBanner(ViewGroup layout) {
        if (!MainActivity.mIsPaid) {
            AdView mAdviewtop = new AdView(context);
            mAdviewtop.setAdSize(AdSize.BANNER);
            mAdviewtop.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY");
            AdRequest request = new AdRequest.Builder().build();
            mAdviewtop.loadAd(request);
            layout.removeAllViews();
            layout.addView(mAdviewtop);
        }
    }

    /**
     * Removes every child of layout, not only a banner added by displayBanner.
     */
    public void hideBanner(ViewGroup layout) {
        layout.removeAllViews();
    }
}
