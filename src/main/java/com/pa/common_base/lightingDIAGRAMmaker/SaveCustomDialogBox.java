/*
 * Dialog that asks for a file name and writes the diagram text it was given under that name. The
 * file goes in the BasicDragAndDrop folder at the external storage root, the folder
 * LoadCustomDialogBox lists. The text is fixed at construction, so it reflects the canvas at the
 * moment Save was pressed.
 */
package com.pa.common_base.lightingDIAGRAMmaker;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pa.common_base.R;

import java.io.File;
import java.io.FileOutputStream;

public class SaveCustomDialogBox extends Dialog implements android.view.View.OnClickListener {

    public Activity c;
    public Button yes, no;
    public String data;
    public EditText fileNameEdittext;

    public SaveCustomDialogBox(Activity a, String data) {
        super(a);
        this.c = a;
        this.data = data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set title
        setTitle("Save file!");

        setContentView(R.layout.activity_savefilediag);
        yes = (Button) findViewById(R.id.save_button);
        no = (Button) findViewById(R.id.cancel_button);
        fileNameEdittext = (EditText) findViewById(R.id.save_file_name_edittext);

        yes.setOnClickListener(this);
        no.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.save_button) {
            String fileName = fileNameEdittext.getText().toString();

            // An empty name shows a toast and keeps the dialog open. The name is used as typed,
            // with no extension added.
            if (!fileName.equals("")) {
                // Find the root of the external storage
                String path = Environment.getExternalStorageDirectory().toString();

                // Create the folder for saved diagrams
                File dir = new File(path + "/BasicDragAndDrop");
                // mkdirs creates the folder and any missing parents. Its result is not checked, so
                // a failure surfaces as an exception when the file is opened.
                dir.mkdirs();

                // Now, create the text file inside the folder
                File file = new File(dir, fileName);

                // An existing file of the same name is replaced: it is deleted, then written anew.
                if (file.exists())
                    file.delete();

                // getBytes uses the platform default charset. On failure a toast is shown and the
                // dialog stays open.
                try (FileOutputStream f = new FileOutputStream(file)) {
                    //Write data to file
                    f.write(data.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(c, R.string.diagram_save_failed, Toast.LENGTH_SHORT).show();
                    return;
                }

                dismiss();
            }

            else {
                Toast.makeText(c, "Write a file name", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        else if (id == R.id.cancel_button) {
            dismiss();
        }

        dismiss();
    }
}
