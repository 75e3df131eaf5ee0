/*
 * Third checklist page; index 3 selects the task3 store in InventoryTask.
 */
package com.pa.common_base.inventorychecklist.fragments;

import com.pa.common_base.inventorychecklist.InventoryTask;

public class InventoryTask3 extends InventoryTask {

    public InventoryTask3() {
        index = 3;
    }

}
