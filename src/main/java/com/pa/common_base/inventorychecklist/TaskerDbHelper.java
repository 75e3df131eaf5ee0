/*
 * Stores checklist entries in one SQLite file, with each helper instance bound to the table named
 * when it is built. The table is created in onOpen rather than onCreate, so each list gets its
 * table the first time its helper opens the database. addTask copies the new row id back into the
 * Task, and updateTask and deleteTask later find the row by that id.
 */
package com.pa.common_base.inventorychecklist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** Keeps each inventory list in its own table of one database. */
public class TaskerDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "inventoryChecklist";
    private static final String KEY_ID = "id";
    private static final String KEY_TASKNAME = "taskName";
    private static final String KEY_STATUS = "status";

    /**
     * Joined straight into the SQL text, so it has to be a valid table name.
     */
    private final String table;

    public TaskerDbHelper(Context context, String table) {
        super(context, DATABASE_NAME, null, 1);
        this.table = table;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Runs each time this helper opens the database, so the table exists before any insert or
     * query, and IF NOT EXISTS makes the repeats harmless.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        // the tables are made as each list is first opened
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_TASKNAME + " TEXT, " + KEY_STATUS + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addTask(Task task) {
        ContentValues values = new ContentValues();
        values.put(KEY_TASKNAME, task.getTaskName());
        values.put(KEY_STATUS, task.getStatus());
        // insert returns the new row id, or -1 when the insert fails, and that value becomes the
        // task's id.
        task.id = (int) getWritableDatabase().insert(table, null, values);
    }

    public List<Task> getAllTasks() {
        List<Task> taskList = new ArrayList<Task>();
        // Sorted by id, which is insertion order under AUTOINCREMENT.
        Cursor cursor = getReadableDatabase().query(table, null, null, null, null, null, KEY_ID);
        while (cursor.moveToNext()) {
            Task task = new Task(cursor.getString(cursor.getColumnIndex(KEY_TASKNAME)));
            task.id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
            task.setStatus(cursor.getInt(cursor.getColumnIndex(KEY_STATUS)));
            taskList.add(task);
        }
        cursor.close();
        return taskList;
    }

    /**
     * Only the status column is written, so a changed task name is not saved here.
     */
    public void updateTask(Task task) {
        ContentValues values = new ContentValues();
        values.put(KEY_STATUS, task.getStatus());
        getWritableDatabase().update(table, values, KEY_ID + " = ?", new String[]{String.valueOf(task.getId())});
    }

    public void deleteTask(String id) {
        getWritableDatabase().delete(table, KEY_ID + " = ?", new String[]{id});
    }

    public void deleteAllTasks() {
        getWritableDatabase().delete(table, null, null);
    }
}
