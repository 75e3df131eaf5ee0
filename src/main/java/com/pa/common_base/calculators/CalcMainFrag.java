/*
 * Hosts every calculator as a tab of one FragmentTabHost, so each screen is a Fragment class the
 * host creates when its tab is picked. onCreate sets up the host, adds twelve tabs tagged tab1 to
 * tab12 in display order, then recolours their titles. Any options menu item, including the Up
 * arrow, leaves the activity through the back action.
 */
package com.pa.common_base.calculators;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

import com.pa.common_base.R;

public class CalcMainFrag extends FragmentActivity {

    private FragmentTabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabmain);

        // getActionBar() can return null when the theme has no action bar; the empty catch
        // swallows the resulting exception so the tabs still get built.
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowHomeEnabled(true);
        }
        catch (Exception ex){

        }

        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before any addTab call, because it gives the host the fragment manager
        // and the container id where tab fragments are placed.
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator("Regular", null),
                RegularCalculator.class, null);

        mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator("Exposure", null),
                Exposure.class, null);

        // The tab labelled Hyperfocal shows DoFCalculator, while the one labelled DoF further down
        // shows DoFCalculator2.
        mTabHost.addTab(mTabHost.newTabSpec("tab3").setIndicator("Hyperfocal", null),
                DoFCalculator.class, null);

        mTabHost.addTab(mTabHost.newTabSpec("tab4").setIndicator("ND Filter", null),
                NDCalculator.class, null);

        mTabHost.addTab(mTabHost.newTabSpec("tab5").setIndicator("DoF", null),
                DoFCalculator2.class, null);

        mTabHost.addTab(mTabHost.newTabSpec("tab6").setIndicator("Flash Range", null),
                FlashRangeCalculator.class, null);

        mTabHost.addTab(mTabHost.newTabSpec("tab7").setIndicator("FoV", null),
                FoVCalculator.class, null);

        mTabHost.addTab(mTabHost.newTabSpec("tab8").setIndicator("Time Lapse", null),
                TimeLapseCalculator.class, null);

        mTabHost.addTab(mTabHost.newTabSpec("tab9").setIndicator("Aspect Ratio", null),
                AspectRatioCalcualtor.class, null);

        mTabHost.addTab(mTabHost.newTabSpec("tab10").setIndicator("Print Size", null),
                PrintSizeCalculator.class, null);

        mTabHost.addTab(mTabHost.newTabSpec("tab11").setIndicator("Astro", null),
                astroCalculator.class, null);

        mTabHost.addTab(mTabHost.newTabSpec("tab12").setIndicator("CoDB", null),
                CODBCalculator.class, null);

        // Runs after all tabs are added so each indicator view exists; a tab whose view has no
        // android.R.id.title TextView is skipped by the null check.
        for(int i=0;i<mTabHost.getTabWidget().getChildCount();i++) {
            TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);;
            if(tv!=null)
                tv.setTextColor(Color.WHITE);
        }

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any selected item is treated as navigating back, whatever its id.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

}
