/*
 * Shows the saved diagram files from the BasicDragAndDrop folder on external storage as a list.
 * Tapping a row loads that file into the DragDropView and closes the dialog, and a long press asks
 * before deleting that file. Loading reads the file line by line and turns each well-formed line
 * into an image added to the view. It removes the images shown before only after the whole file
 * has parsed, so a failed load leaves the earlier diagram in place. The long-press handler stores
 * the row in a field, and the confirm dialog's Yes button reads that field later.
 */
package com.pa.common_base.draganddrop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pa.common_base.R;
import com.pa.common_base.lightingDIAGRAMmaker.DragDropView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LoadCustomDialogBox extends Dialog implements
        View.OnClickListener {

    public Activity c;
    public Button cancelButton;
    public ListView fileNamesListView;
    DragDropView dragDropView;
    /**
     * Row index of the last long-pressed item. It is set before the confirm dialog opens and read
     * by its Yes handler.
     */
    int pos;

    public LoadCustomDialogBox(Activity a, DragDropView dragDropView) {
        super(a);
        this.c = a;
        this.dragDropView = dragDropView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Select a file to load!");
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(R.layout.activity_loadfilediag);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);
        fileNamesListView = (ListView) findViewById(R.id.file_names_listview);

        // Holds regular file names only; subdirectories in the folder are skipped.
        List<String> filenames = new ArrayList<>();

        //Get file list
        File SDCardRoot = Environment.getExternalStorageDirectory();
        Log.e("File Path", SDCardRoot.toString());
        File f = new File(SDCardRoot, "/BasicDragAndDrop");
        Log.e("File Path", f.toString());

        File[] files = f.listFiles();
        // listFiles returns null when the folder does not exist or cannot be read, and that is the
        // only case that shows the toast. An existing empty folder shows nothing, and no adapter
        // is set.
        if (files != null) {
            for (File file : f.listFiles()) {
                if (file.isFile())
                    filenames.add(file.getName());
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>
                (c, android.R.layout.simple_list_item_1, filenames);
                fileNamesListView.setAdapter(arrayAdapter);
            }
        }
        else{
            Toast.makeText(c, "No saved files found", Toast.LENGTH_SHORT).show();
        }

        fileNamesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           final int position, long rowId) {

                pos = position;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Are you sure you want to delete this diagram?");
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Looks up the name at the stored row. The row text is the bare file name,
                        // so it is joined back onto the folder path.
                        String fileToDelete = fileNamesListView.getItemAtPosition(pos).toString();
                        String root = Environment.getExternalStorageDirectory().toString();
                        File myDir = new File(root + "/BasicDragAndDrop");
                        if (myDir.exists()) {
                            File file = new File(myDir + "/" + fileToDelete);
                            // The row is removed from the adapter only if the delete succeeded, so
                            // the list and the folder stay in step.
                            if (file.delete())
                                ((ArrayAdapter<String>) fileNamesListView.getAdapter()).remove(fileToDelete);
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            }
        });

        fileNamesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //The diagram shown is replaced only once the whole file is read
                int shown = dragDropView.getChildCount();
                // simple_list_item_1 rows are TextViews, so the row text is the file name.
                String fileName = ((TextView) view).getText().toString();
                InputStream inputStream = null;
                InputStreamReader inputStreamReader;
                BufferedReader bufferedReader;
                String receiveString = "";

                try {
                    String root = Environment.getExternalStorageDirectory().toString();
                    File myDir = new File(root + "/BasicDragAndDrop");

                    File file = new File(myDir, fileName);
                    inputStream = new FileInputStream(file);
                    inputStreamReader = new InputStreamReader(inputStream);
                    bufferedReader = new BufferedReader(inputStreamReader);

                    while ((receiveString = bufferedReader.readLine()) != null) {
                        Log.e("Line From File: ", receiveString);
                        // Each line is expected as type###x###y###rotation. Lines with fewer than
                        // four fields are skipped, while a non-numeric x, y or rotation throws and
                        // aborts the whole load.
                        String[] savedData = TextUtils.split(receiveString, "###");

                        if(savedData.length>=4){
                            String type = savedData[0].trim();
                            int x = Integer.parseInt(savedData[1].trim());
                            int y = Integer.parseInt(savedData[2].trim());
                            int rotation = Integer.parseInt(savedData[3].trim());

                            ImageView image = new ImageView(c);
                            if(type.equals("subject")){
                                image.setImageDrawable(c.getResources().getDrawable(R.drawable.subject1));
                            }
                            else if(type.equals("camera")){
                                image.setImageDrawable(c.getResources().getDrawable(R.drawable.camera1));
                            }
                            else if(type.equals("strobe")){
                                image.setImageDrawable(c.getResources().getDrawable(R.drawable.strobe1));
                            }
                            else if(type.equals("softbox")){
                                image.setImageDrawable(c.getResources().getDrawable(R.drawable.softbox1));
                            }
                            else if(type.equals("umbrella")){
                                image.setImageDrawable(c.getResources().getDrawable(R.drawable.umbrella1));
                            }
                            // A type that matches none of the five names still adds an image, just
                            // without a drawable.
                            dragDropView.AddDraggableView(image, x, y, 150, rotation);
                        }
                    }
                    dragDropView.removeViews(0, shown);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Rolls back by removing only what this load appended. With 3 shown and one
                    // image added before the error, this removes 1 view starting at index 3.
                    dragDropView.removeViews(shown, dragDropView.getChildCount() - shown);
                    Toast.makeText(c, R.string.diagram_load_failed, Toast.LENGTH_SHORT).show();
                } finally {
                    try {
                        if (inputStream != null) inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Runs after both success and failure, so the dialog closes either way.
                dismiss();
            }
        });

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancel_button) {
            dismiss();
        }
        dismiss();
    }
}
