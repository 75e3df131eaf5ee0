/*
 * Sets index to 2, giving this checklist page the task2 database.
 */
package com.pa.common_base.inventorychecklist.fragments;

import com.pa.common_base.inventorychecklist.InventoryTask;

public class InventoryTask2 extends InventoryTask {

    public InventoryTask2() {
        index = 2;
    }

}
