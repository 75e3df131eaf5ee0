/*
 * Checklist page bound to the task5 store through index 5.
 */
package com.pa.common_base.inventorychecklist.fragments;

import com.pa.common_base.inventorychecklist.InventoryTask;

public class InventoryTask5 extends InventoryTask {

    public InventoryTask5() {
        index = 5;
    }

}
