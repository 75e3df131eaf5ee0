/*
 * Checklist page with index 1, so it uses the task1 store.
 */
package com.pa.common_base.inventorychecklist.fragments;

import com.pa.common_base.inventorychecklist.InventoryTask;

public class InventoryTask1 extends InventoryTask {

    public InventoryTask1() {
        index = 1;
    }

}
