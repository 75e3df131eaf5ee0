/*
 * Activity hosting the lighting-diagram editor: it adds a DragDropView to the main container and
 * wires a palette list and a row of buttons to it. Tapping a palette row drops a new image view
 * onto the canvas, and rotate and delete act on the canvas's lastClickedView. Save turns every
 * child of the canvas into one text line and hands the text to SaveCustomDialogBox. Load hands the
 * canvas to LoadCustomDialogBox, which rebuilds it from such a file. Share renders the container
 * to a PNG in app storage and opens a share chooser for it.
 */
package com.pa.common_base.lightingDIAGRAMmaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.pa.common_base.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DragAndDrop extends AppCompatActivity {

    /**
     * Set to this activity in onCreate; the listeners use it for resources, for new views and as
     * the Activity passed to the dialogs.
     */
    private Context context;
    /**
     * Image written by shareit, always at the same path, so each share overwrites the previous
     * PNG.
     */
    File picFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draganddrop);

        context = this;

        //Hide action bar
        getSupportActionBar().hide();

        //Get buttons
        Button rotateLeftButton = (Button) findViewById(R.id.rotate_left_button);
        Button rotateRightButton = (Button) findViewById(R.id.rotate_right_button);
        Button deleteObjectButton = (Button) findViewById(R.id.delete_button);
        Button loadDiagramButton = (Button) findViewById(R.id.load_diagram_button);
        Button saveDiagramButton = (Button) findViewById(R.id.save_diagram_button);
        Button share_file_button = (Button) findViewById(R.id.share_diagram_button);
        LinearLayout ll = (LinearLayout) findViewById(R.id.llMainContainer);
        // The canvas is created in code rather than in the layout and fills the container; every
        // listener below captures this one instance.
        final DragDropView dragDropView = new DragDropView(context);
        dragDropView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ll.addView(dragDropView);

        //Attach list view
        ListView objectListView = (ListView) findViewById(R.id.objects_list_view);
        objectListView.setAdapter(new ObjectListViewAdapter(this));

        //Add objects to drag and drop view upon certain item selection
        objectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 4 follow the row order of ObjectListViewAdapter (subject, camera,
                // strobe, softbox, umbrella), so the two must change together; any other position
                // adds nothing. Each new view gets the same arguments 50, 50, 150, 150.
                if (position == 0) {
                    ImageView newImageView = new ImageView(context);
                    newImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.subject1));
                    dragDropView.AddDraggableView(newImageView, 50, 50, 150, 150);
                }
                else if (position == 1) {
                    ImageView newImageView = new ImageView(context);
                    newImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.camera1));
                    dragDropView.AddDraggableView(newImageView, 50, 50, 150, 150);
                }
                else if (position == 2) {
                    ImageView newImageView = new ImageView(context);
                    newImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.strobe1));
                    dragDropView.AddDraggableView(newImageView, 50, 50, 150, 150);
                }
                else if (position == 3) {
                    ImageView newImageView = new ImageView(context);
                    newImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.softbox1));
                    dragDropView.AddDraggableView(newImageView, 50, 50, 150, 150);
                }
                else if (position == 4) {
                    ImageView newImageView = new ImageView(context);
                    newImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.umbrella1));
                    dragDropView.AddDraggableView(newImageView, 50, 50, 150, 150);
                }
            }
        });

        //Rotate - left button pressed
        rotateLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("Button clicked: ", "Rotate Left Button");

                // Rotation is in degrees and accumulates: three presses from 0 give -30. Nothing
                // happens until some view has been clicked.
                if (dragDropView.lastClickedView != null)
                    dragDropView.lastClickedView.setRotation(dragDropView.lastClickedView.getRotation() - 10);
            }
        });

        //Rotate - right button pressed
        rotateRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("Button clicked: ", "Rotate Right Button");

                if (dragDropView.lastClickedView != null)
                    dragDropView.lastClickedView.setRotation(dragDropView.lastClickedView.getRotation() + 10);
            }
        });

        //Delete button pressed
        deleteObjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("Button clicked: ", "Delete Button");

                // Removes only the last clicked view from the canvas.
                if (dragDropView.lastClickedView != null)
                    dragDropView.removeView(dragDropView.lastClickedView);
            }
        });

        //Load button pressed
        loadDiagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives the live canvas and replaces its children itself when a file
                // is chosen.
                LoadCustomDialogBox loadfileCDD = new LoadCustomDialogBox((Activity) context, dragDropView);
                loadfileCDD.show();

                Log.e("Button clicked: ", "Load Button");
            }
        });

        //Save button pressed
        saveDiagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The save text is built by concatenation, one line per canvas child.
                String data = "";

                // Each palette drawable is loaded once to get a reference bitmap; canvas children
                // are identified by comparing their bitmap with these five.
                ImageView newImageView = new ImageView(context);
                newImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.subject1));
                Bitmap subjectBIM = ((BitmapDrawable) newImageView.getDrawable()).getBitmap();

                newImageView = new ImageView(context);
                newImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.camera1));
                Bitmap cameraBIM = ((BitmapDrawable) newImageView.getDrawable()).getBitmap();

                newImageView = new ImageView(context);
                newImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.strobe1));
                Bitmap strobeBIM = ((BitmapDrawable) newImageView.getDrawable()).getBitmap();

                newImageView = new ImageView(context);
                newImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.softbox1));
                Bitmap softboxBIM = ((BitmapDrawable) newImageView.getDrawable()).getBitmap();

                newImageView = new ImageView(context);
                newImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.umbrella1));
                Bitmap umbrellaBIM = ((BitmapDrawable) newImageView.getDrawable()).getBitmap();

                //Check each view in the DragDropView object
                for (int i = 0; i < dragDropView.getChildCount(); i++) {

                    // Every child is cast to ImageView with a BitmapDrawable. A child whose bitmap
                    // matches none of the five keeps this empty name and is still written, and
                    // loading that line yields an ImageView with no image.
                    String viewName = "";

                    //Get the view
                    ImageView iv = (ImageView)dragDropView.getChildAt(i);

                    //Get its bitmap
                    Bitmap viewBIM = ((BitmapDrawable) iv.getDrawable()).getBitmap();

                    //Identify the view
                    if (viewBIM.equals(subjectBIM)) {
                        viewName = "subject";
                    }
                    else if (viewBIM.equals(cameraBIM)) {
                        viewName = "camera";
                    }
                    else if (viewBIM.equals(strobeBIM)) {
                        viewName = "strobe";
                    }
                    else if (viewBIM.equals(softboxBIM)) {
                        viewName = "softbox";
                    }
                    else if (viewBIM.equals(umbrellaBIM)) {
                        viewName = "umbrella";
                    }

                    //Get the X and Y position
                    int xPos = (int)iv.getX();
                    int yPos = (int)iv.getY();
                    // The int casts truncate toward zero, so a view at x=120.7, y=40.2 rotated
                    // -10.0 is saved as 120, 40, -10.
                    int rotation = (int)iv.getRotation();

                    // Line format is name###x###y###rotation plus a newline, e.g.
                    // camera###120###40###-10. LoadCustomDialogBox splits on ### and reads the
                    // first four fields in this order.
                    data += viewName + "###" + String.valueOf(xPos) + "###" + String.valueOf(yPos) + "###" + String.valueOf(rotation) + "\n";
                }

                // Nothing is written here; the dialog asks for a file name and writes the text.
                SaveCustomDialogBox savefileCDD = new SaveCustomDialogBox((Activity) context, data);
                savefileCDD.show();

                Log.e("Button clicked: ", "Save Button");
            }
        });

        //Share button pressed
        share_file_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                shareit();
            }
        });
    }

public void shareit() {
    // The whole main container is captured, not only the canvas.
    View u = findViewById(R.id.llMainContainer);
    u.getRootView();

    // Output goes to the LightingDiagram folder in the app's internal files directory; the result
    // of mkdir is ignored, since the folder already exists after the first share.
    File myDirectory = new File(getFilesDir() + "/LightingDiagram");

    myDirectory.mkdir();

    picFile = new File(myDirectory, "shareDiagram" + ".png");

    // The drawing cache gives a bitmap of the container as currently drawn, and it is released
    // after writing.
    u.setDrawingCacheEnabled(true);
    u.buildDrawingCache(true);
    Bitmap b = u.getDrawingCache();
    FileOutputStream fos = null;
    boolean saved = false;
    try {
        picFile.createNewFile();
        fos = new FileOutputStream(picFile);

        int screenWidth = b.getWidth();
        int screenHeight = b.getHeight();
        // Keeps the top five sixths of the capture at full width: a 1200-pixel-high bitmap gives
        // 1000 rows.
        int chop = (int)(screenHeight/1.2);
        Bitmap chopped = Bitmap.createBitmap(b,0,0,screenWidth,chop);
        // The quality value has no effect for lossless PNG. A false return or any exception leaves
        // saved false.
        if(chopped.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
            Toast.makeText(getApplicationContext(), "Image saved to your device Pictures directory!", Toast.LENGTH_SHORT).show();
            saved = true;
        } else
            Toast.makeText(getApplicationContext(), "Error!", Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
        e.printStackTrace();
        Toast.makeText(getApplicationContext(), "Error!", Toast.LENGTH_SHORT).show();
    } finally {
        // The stream is closed on every path, including after a failed compress.
        try {
            if (fos != null) fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    u.destroyDrawingCache();
    // No share chooser opens unless the PNG was written.
    if (!saved)
        return;

    // FileProvider builds a content URI so the receiving app can read a file in private storage;
    // getUriForFile throws if no provider with the package name plus .fileprovider authority
    // covers this directory.
    Uri uri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName()  + ".fileprovider", picFile);
    String uriPlayStore = "https://play.google.com/store/apps/details?id="+getPackageName();
    String msg = "Lighting diagram made with Photographer's Arsenal app. Check it out here! " + uriPlayStore;
    // The MIME type comes from the provider for this URI, and the text carries a store link built
    // from the package name.
    startActivity(Intent.createChooser(ShareCompat.IntentBuilder.from(this)
            .setType(this.getContentResolver().getType(uri))
            .setSubject("DSLR Script")
            .setText(msg)
            .setStream(uri).getIntent(), "Share Diagram"));
}
}
