/*
 * Activity that only shows the inventory checklist help layout; the help button in InventoryTask
 * starts it.
 */
package com.pa.common_base.inventorychecklist;

import android.app.Activity;
import android.os.Bundle;

import com.pa.common_base.R;

public class inventoryChecklistHelp extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_checklist_help);
    }
}
