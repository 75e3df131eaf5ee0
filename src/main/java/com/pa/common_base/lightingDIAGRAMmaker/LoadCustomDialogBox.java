/*
 * Dialog that lists the diagram files in the BasicDragAndDrop folder at the external storage root
 * and rebuilds the canvas from the one the user taps. A long press asks for confirmation, then
 * deletes the file and its list entry. A tap reads the file line by line and adds one image view
 * per valid line to the DragDropView passed in. Only after the whole file is read does it remove
 * the views that were there before. On any failure it removes the views just added instead, so the
 * canvas keeps its old content.
 */
package com.pa.common_base.lightingDIAGRAMmaker;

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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LoadCustomDialogBox extends Dialog implements android.view.View.OnClickListener {

    /**
     * Owning activity, used for the adapter, toasts and drawable resources.
     */
    public Activity c;
    public Button cancelButton;
    public ListView fileNamesListView;
    DragDropView dragDropView;
    /**
     * Row index of the last long press, kept in a field so the confirmation's Yes handler can read
     * it later.
     */
    int pos;

    public LoadCustomDialogBox(Activity a, DragDropView dragDrop) {

        super(a);
        this.c = a;
        this.dragDropView = dragDrop;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Set title
        setTitle("Select a file to load!");

        //Set window size
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        setContentView(R.layout.activity_loadfilediag);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);

        fileNamesListView = (ListView)findViewById(R.id.file_names_listview);
        final List<String> fileNamesList = new ArrayList<String>();

        //Populate list
        File sdCard = Environment.getExternalStorageDirectory();

        Log.e("File Path" , sdCard.toString());
        File directory = new File (sdCard, "/BasicDragAndDrop");
        Log.e("File Path" , directory.toString());

        // listFiles returns null when the folder does not exist, is not a directory or cannot be
        // listed, and that case is reported as no saved files. An existing but empty folder sets
        // no adapter and shows no toast.
        if (directory.listFiles() != null) {

            // Only regular files are listed. The adapter wraps fileNamesList itself, so later
            // removals through the adapter change this list too.
            for (File file : directory.listFiles()) {
                if (file.isFile())
                    fileNamesList.add(file.getName());

                //Display the file contents
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                        c,
                        android.R.layout.simple_list_item_1,
                        fileNamesList);

                //Set the file names list view
                fileNamesListView.setAdapter(arrayAdapter);
            }
        }

        else {
            Toast.makeText(c, "No saved files found", Toast.LENGTH_SHORT).show();
        }

        fileNamesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                pos=position;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Are you sure you want to delete this diagram?");
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The name is read at delete time from the saved position, not from the
                        // pressed row view.
                        Object o = fileNamesListView.getItemAtPosition(pos);
                        String str = o.toString(); //Name of the file

                        // Find the directory for the SD Card using the API
                        // *Don't* hardcode "/sdcard"
                        String yourFilepath = Environment.getExternalStorageDirectory().toString();

                        // Get the text file
                        File dir = new File(yourFilepath + "/BasicDragAndDrop");

                        if (dir.exists()) {
                            File fileToDelete = new File(dir + "/" + str);
                            // The row is removed from the adapter only when the file was actually
                            // deleted; a failed delete leaves both unchanged and reports nothing.
                            if (fileToDelete.delete())
                                ((ArrayAdapter<String>) fileNamesListView.getAdapter()).remove(str);
                        }
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return true;
            }
        });

        //Redraw the diagram according to the designated file
        fileNamesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                //The drag and drop view is cleared only once the whole file is read
                int shown = dragDropView.getChildCount();

                // The tapped row is the simple_list_item_1 TextView, whose text is the file name.
                String SelectedItem = ((TextView) view).getText().toString();
                InputStream is = null;

                try {
                    // Find the directory for the SD Card using the API
                    // *Don't* hardcode "/sdcard"
                    String yourFilepath = Environment.getExternalStorageDirectory().toString();

                    // Get the text file
                    File dir = new File(yourFilepath + "/BasicDragAndDrop");
                    File file = new File(dir, SelectedItem);
                    is = new FileInputStream(file);

                    //We have to read the file contents
                    //We will use a BufferedReader
                    InputStreamReader inputStreamReader = new InputStreamReader(is);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String line;

                    // Reads until readLine returns null at the end of the file.
                    do {
                        line = bufferedReader.readLine();

                        // Lines with fewer than four ###-separated fields, blank lines included,
                        // are skipped, and fields beyond the fourth are ignored.
                        if (line != null) {
                            Log.e("Line From File: ", line);

                            //Now we need to read the name and X, Y position of the views
                            String t[] = TextUtils.split(line, "###");

                            //Parse the line
                            if (t.length >= 4) {
                                //Get the object name
                                String object_name = t[0];
                                object_name = object_name.trim();

                                //Get the X position
                                String objectxPosStr = t[1];
                                objectxPosStr = objectxPosStr.trim();
                                // parseInt throws on a non-integer such as 12.5 even after
                                // trimming, and that aborts the whole load through the catch
                                // below.
                                int objectxPos = Integer.parseInt(objectxPosStr);

                                //Get the Y position
                                String objectyPosStr = t[2];
                                objectyPosStr = objectyPosStr.trim();
                                int objectyPos = Integer.parseInt(objectyPosStr);

                                //Get the rotation
                                String objectrotStr = t[3];
                                objectrotStr = objectrotStr.trim();
                                int objectrot = Integer.parseInt(objectrotStr);

                                // Names are matched exactly after trimming; an unknown name still
                                // adds an ImageView, but with no drawable.
                                ImageView newImageView = new ImageView(c);
                                //Set a distinct identifier for this view
                                if (object_name.equals("subject")) {
                                    newImageView.setImageDrawable(c.getResources().getDrawable(R.drawable.subject1));
                                }
                                else if (object_name.equals("camera")) {
                                    newImageView.setImageDrawable(c.getResources().getDrawable(R.drawable.camera1));
                                }
                                else if (object_name.equals("strobe")) {
                                    newImageView.setImageDrawable(c.getResources().getDrawable(R.drawable.strobe1));
                                }
                                else if (object_name.equals("softbox")) {
                                    newImageView.setImageDrawable(c.getResources().getDrawable(R.drawable.softbox1));
                                }
                                else if (object_name.equals("umbrella")) {
                                    newImageView.setImageDrawable(c.getResources().getDrawable(R.drawable.umbrella1));
                                }

                                //Set the imageView to the draggable view
                                dragDropView.AddDraggableView(newImageView, objectxPos, objectyPos, 150, objectrot);
                            }
                        }

                    } while (line != null);

                    // Success path: the old views are still at the front, so removing them leaves
                    // only what the file produced.
                    dragDropView.removeViews(0, shown);
                }

                catch (Exception e) {
                    e.printStackTrace();
                    // Failure path: removes only the views this load appended. With 3 old views
                    // and 2 added before the error, 2 views are removed starting at index 3.
                    dragDropView.removeViews(shown, dragDropView.getChildCount() - shown);
                    Toast.makeText(c, R.string.diagram_load_failed, Toast.LENGTH_SHORT).show();
                }

                finally {
                    try {
                        // Closing the FileInputStream also ends the reader chain built on it.
                        if (is != null) is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The dialog closes after a tap whether the load succeeded or not.
                dismiss();
            }

        });
    }

    @Override
    public void onClick(View v) {

        // Any click routed here closes the dialog.
        int id = v.getId();
        if (id == R.id.cancel_button) {
            dismiss();
        }

        dismiss();
    }
}
