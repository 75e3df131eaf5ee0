/*
 * Asks for a file name and writes the diagram text passed to the constructor into that file. The
 * file goes in the BasicDragAndDrop folder on external storage, the same folder the load dialog
 * lists. Save writes the file and closes the dialog. An empty name or a write error shows a toast
 * and leaves the dialog open.
 */
package com.pa.common_base.draganddrop;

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

public class SaveCustomDialogBox extends Dialog implements
        View.OnClickListener {

    public Activity c;
    /**
     * Written as-is, encoded with the platform default charset.
     */
    public String data;
    public Button yes, no;
    public EditText fileNameEdittext;

    public SaveCustomDialogBox(Activity a, String dataToWrite) {
        super(a);
        this.c = a;
        this.data = dataToWrite;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Save file!");
        setContentView(R.layout.activity_savefilediag);
        yes = (Button) findViewById(R.id.save_button);
        no = (Button) findViewById(R.id.cancel_button);
        fileNameEdittext = (EditText) findViewById(R.id.save_file_name_edittext);

        yes.setOnClickListener(this);
        no.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.save_button) {
            String fileName = fileNameEdittext.getText().toString();
            // Only the empty string is refused; a name made only of spaces is accepted.
            if (!fileName.equals("")) {
                //Write to file

                String root = Environment.getExternalStorageDirectory().toString();
                File myDir = new File(root + "/BasicDragAndDrop");
                // Creates the folder on the first save and does nothing if it already exists.
                myDir.mkdirs();
                File file = new File(myDir, fileName);
                // An existing file with the same name is replaced without asking.
                if (file.exists()) {
                    file.delete();
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(c, R.string.diagram_save_failed, Toast.LENGTH_SHORT).show();
                    // Returning here skips dismiss, so the user can correct the problem and try
                    // again.
                    return;
                }
                dismiss();
            } else {
                Toast.makeText(c, "Write a file name", Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (id == R.id.cancel_button) {
            dismiss();
        }
        dismiss();
    }
}
