/*
 * Fragment for one checklist page, kept in a TaskerDbHelper store named "task" plus index. Adding,
 * ticking and deleting rows write to the database and update the ArrayAdapter in step. Deletions
 * go through DiagFragDelete, whose result comes back through onActivityResult; there the request
 * code picks a single-row or full delete, and only RESULT_OK acts. Subclasses set index in their
 * constructors so each page reads its own store.
 */
package com.pa.common_base.inventorychecklist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pa.common_base.R;

import java.util.ArrayList;
import java.util.List;

public class InventoryTask extends Fragment {
    EditText t;
    MyAdapter adapt;
    public List<Task> list;
    protected TaskerDbHelper db;
    private static final int REQ_CODE = 1;
    private static final int REQ_DELETE_ALL = 2;
    /**
     * Adapter position of the row whose delete icon was tapped last; onActivityResult reads it
     * when the REQ_CODE result arrives.
     */
    int itemPostion;
    /**
     * Read in onCreateView to name the database, so it must be set before then; left at 0, the
     * store is task0.
     */
    public int index = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_view_task, container, false);
        Button b, delAllBtn;

        b = (Button) view.findViewById(R.id.button1);
        delAllBtn = (Button) view.findViewById(R.id.deleteAllButton);


        Button helpButton = (Button) view.findViewById(R.id.inventoryHelp);
        helpButton.setOnClickListener(l -> startActivity(new Intent(getActivity(), inventoryChecklistHelp.class)));

        db = new TaskerDbHelper(getActivity(), "task" + index);
        list = db.getAllTasks();
        // The adapter keeps the list object it was given, so later reassignments of list do not
        // reach it.
        adapt = new MyAdapter(getActivity(), list);
        ListView myList = view.findViewById(R.id.listView1);
        t = (EditText) view.findViewById(R.id.editText1);
        myList.setAdapter(adapt);

        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String s = t.getText().toString();
                // Only a zero-length string is rejected, so text made only of spaces is still
                // stored as an item.
                if (s.isEmpty()) {
                    Toast.makeText(getActivity(), "Please input an item to add", Toast.LENGTH_LONG).show();
                } else {
                    Task item = new Task(s);
                    db.addTask(item);
                    t.setText("");
                    adapt.add(item);
                    adapt.notifyDataSetChanged();
                    // Reloaded so list mirrors the database rows; onActivityResult looks ids up
                    // here by adapter position, which relies on the adapter and the database
                    // listing rows in the same order.
                    list = db.getAllTasks();
                }
            }
        });

        delAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DiagFragDelete diag = new DiagFragDelete();
                diag.setTargetFragment(InventoryTask.this, REQ_DELETE_ALL);
                diag.show(getFragmentManager(), "dialog");
            }

        });

        return view;
    }

    /**
     * this method will be invoked after the dialog finishes
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled dialog leaves both the database and the adapter unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_CODE) {
                // Example: after delete is tapped on the third row, itemPostion is 2, so the id of
                // list entry 2 is deleted from the database and adapter item 2 is removed.
                int id = list.get(itemPostion).getId();
                db.deleteTask(String.valueOf(id));
                adapt.remove(adapt.getItem(itemPostion));
                adapt.notifyDataSetChanged();
                list = db.getAllTasks();
            }
            if (requestCode == REQ_DELETE_ALL) {
                db.deleteAllTasks();
                list = db.getAllTasks();
                adapt.clear();
                adapt.notifyDataSetChanged();

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class MyAdapter extends ArrayAdapter<Task> {
        Context context;
        List<Task> taskList = new ArrayList<Task>();
        int layoutResourceId = R.layout.inventory_list_inner_view;

        public MyAdapter(Context context, List<Task> objects) {
            super(context, R.layout.inventory_list_inner_view, objects);
            this.taskList = objects;
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            CheckBox chkStatus;

            // The row's tag holds its checkbox and the checkbox's tag holds the Task now shown, so
            // the click listener, set once per new row, still writes to the right Task after the
            // row is recycled.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.inventory_list_inner_view, parent, false);
                chkStatus = (CheckBox) row.findViewById(R.id.chkStatus);
                row.setTag(chkStatus);

                chkStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox checkBox = (CheckBox) v;
                        Task chkTask = (Task) checkBox.getTag();

                        // Status is 1 when checked and 0 otherwise, and it is saved at once
                        // through updateTask.
                        chkTask.setStatus((checkBox.isChecked() ? 1 : 0));
                        db.updateTask(chkTask);

                    }
                });
            } else {
                chkStatus = (CheckBox) row.getTag();
            }
            Task t = taskList.get(position);

            TextView tv = (TextView) row.findViewById(R.id.itemText);
            tv.setText(t.getTaskName());
            ImageView deleteBtn = (ImageView) row.findViewById(R.id.delete_button);

            // Set again on every bind so the captured position matches the row's current item.
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DiagFragDelete diag = new DiagFragDelete();
                    diag.setTargetFragment(InventoryTask.this, REQ_CODE);
                    diag.show(getFragmentManager(), "dialog");
                    itemPostion = position;
                }
            });


            // setChecked does not fire the OnClickListener, so binding a row writes nothing to the
            // database.
            chkStatus.setChecked((t.getStatus() == 1) ? true : false);
            chkStatus.setTag(t);

            return row;
        }
    }
}
