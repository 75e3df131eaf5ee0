/*
 * Holds one checklist entry; id and status start at zero until TaskerDbHelper sets id on insert or
 * on reading a row.
 */
package com.pa.common_base.inventorychecklist;

public class Task {
    int id;
    String taskName;
    int status;

    public Task(String taskName) {
        this.taskName = taskName;
    }

    public int getId() {
        return id;
    }

    public String getTaskName() {
        return taskName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
