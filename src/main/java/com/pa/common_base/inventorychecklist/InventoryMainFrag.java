/*
 * Builds a five-tab screen on the layout's tab host, with each tab showing its own inventory list
 * fragment and the tab host attaching whichever fragment is selected.
 */
package com.pa.common_base.inventorychecklist;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTabHost;

import com.pa.common_base.R;
import com.pa.common_base.inventorychecklist.fragments.InventoryTask1;
import com.pa.common_base.inventorychecklist.fragments.InventoryTask2;
import com.pa.common_base.inventorychecklist.fragments.InventoryTask3;
import com.pa.common_base.inventorychecklist.fragments.InventoryTask4;
import com.pa.common_base.inventorychecklist.fragments.InventoryTask5;

/** Shows the five inventory lists as tabs. */
public class InventoryMainFrag extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_main);

        FragmentTabHost mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup has to come before any addTab, because it hands over the fragment manager and the
        // container the tab fragments are placed in.
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        // Each tag names its tab, the null icon leaves only the text label, and the null arguments
        // mean each fragment class is created without a Bundle.
        mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator("List 1", null), InventoryTask1.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator("List 2", null), InventoryTask2.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("tab3").setIndicator("List 3", null), InventoryTask3.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("tab4").setIndicator("List 4", null), InventoryTask4.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("tab5").setIndicator("List 5", null), InventoryTask5.class, null);
    }
}
