/*
 * Checklist page whose constructor sets index 4, so it reads the task4 store.
 */
package com.pa.common_base.inventorychecklist.fragments;

import com.pa.common_base.inventorychecklist.InventoryTask;

public class InventoryTask4 extends InventoryTask {

    public InventoryTask4() {
        index = 4;
    }

}
