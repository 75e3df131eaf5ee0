/*
 * Activity for building a lighting diagram on a DragDropView that is created in code and added to
 * the main container. Tapping one of five list entries adds that object's image to the view. The
 * rotate and delete buttons act on the view's lastClickedView. Save turns every child into a text
 * line of name, x, y and angle joined by ###, and hands the text to SaveCustomDialogBox; load
 * passes the live view to LoadCustomDialogBox. Share renders the container to a PNG in external
 * storage and sends it with a promotional text through the system share chooser.
 */
package com.pa.common_base.draganddrop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import androidx.core.content.FileProvider;

import com.pa.common_base.R;
import com.pa.common_base.lightingDIAGRAMmaker.DragDropView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DragAndDrop extends AppCompatActivity {
    /**
     * The activity itself, kept so the anonymous listeners can create views and read resources.
     */
    private Context context;
    /**
     * The last PNG written by shareit; it is reassigned on every share.
     */
    File picFile;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draganddrop);
        this.context = this;
        getSupportActionBar().hide();

        Button rotate_left = (Button) findViewById(R.id.rotate_left_button);
        Button rotate_right = (Button) findViewById(R.id.rotate_right_button);
        Button delete = (Button) findViewById(R.id.delete_button);
        Button load_diagram = (Button) findViewById(R.id.load_diagram_button);
        Button save_diagram = (Button) findViewById(R.id.save_diagram_button);
        Button share_diagram = (Button) findViewById(R.id.share_diagram_button);
        LinearLayout mainContainer = (LinearLayout) findViewById(R.id.llMainContainer);


        // Built here rather than inflated, so it is given MATCH_PARENT params before it is added
        // to the container.
        final DragDropView dragDropView =  new DragDropView(this.context);
        ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        dragDropView.setLayoutParams(lParams);
        mainContainer.addView(dragDropView);


        final ListView objectsListView = (ListView) findViewById(R.id.objects_list_view);
        // The adapter's row order has to match the position checks below; positions 0 to 4 map to
        // subject, camera, strobe, softbox and umbrella.
        objectsListView.setAdapter(new ObjectListViewAdapter(this));
        objectsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every object is added with the same fixed arguments, and any position above 4
                // adds nothing.
                if (position == 0){
                    ImageView imageview = new ImageView(context);
                    imageview.setImageDrawable(context.getResources().getDrawable(R.drawable.subject1));
                    dragDropView.AddDraggableView(imageview,50,50,150,150);

                }
                else if (position == 1){
                    ImageView imageview = new ImageView(context);
                    imageview.setImageDrawable(context.getResources().getDrawable(R.drawable.camera1));
                    dragDropView.AddDraggableView(imageview,50,50,150,150);
                }
                else if (position == 2){
                    ImageView imageview = new ImageView(context);
                    imageview.setImageDrawable(context.getResources().getDrawable(R.drawable.strobe1));
                    dragDropView.AddDraggableView(imageview,50,50,150,150);
                }
                else if (position == 3){
                    ImageView imageview = new ImageView(context);
                    imageview.setImageDrawable(context.getResources().getDrawable(R.drawable.softbox1));
                    dragDropView.AddDraggableView(imageview,50,50,150,150);
                }
                else if (position == 4){
                    ImageView imageview = new ImageView(context);
                    imageview.setImageDrawable(context.getResources().getDrawable(R.drawable.umbrella1));
                    dragDropView.AddDraggableView(imageview,50,50,150,150);
                }
            }
        });

        rotate_left.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.e("Button clicked: ", "Rotate Left Button");
                        // Each press turns the selected view 10 degrees counter-clockwise on top
                        // of its current rotation, so three presses from 0 give -30.
                        if (dragDropView.lastClickedView != null) {
                            dragDropView.lastClickedView.setRotation(dragDropView.lastClickedView.getRotation() - 10);
                        }

                    }
                }
        );

        rotate_right.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.e("Button clicked: ", "Rotate Right Button");
                        // Mirrors rotate left with +10 degrees per press, so the angles add up in
                        // both directions.
                        if (dragDropView.lastClickedView != null) {
                            dragDropView.lastClickedView.setRotation(dragDropView.lastClickedView.getRotation() + 10);
                        }
                    }
                }
        );



        delete.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.e("Button clicked: ", "Delete Button");
                        // Does nothing until a child has been clicked.
                        if (dragDropView.lastClickedView != null) {
                            dragDropView.removeView(dragDropView.lastClickedView);
                        }
                    }
                }
        );

        load_diagram.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog gets the live view, so any loading it does acts on the
                        // diagram shown on screen.
                        LoadCustomDialogBox loadCustomDialogBox = new LoadCustomDialogBox(DragAndDrop.this, dragDropView);
                        loadCustomDialogBox.show();
                        Log.e("Button clicked: ", "Load Button");
                    }
                }
        );

        save_diagram.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        ImageView imageView;
                        ImageView imagechild;
                        String output = "";

                        // Loads one reference bitmap per object type, to match each child's bitmap
                        // against when naming it.
                        imageView = new ImageView(context);
                        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.subject1));
                        Bitmap subjectBitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();

                        imageView = new ImageView(context);
                        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.camera1));
                        Bitmap cameraBitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();

                        imageView = new ImageView(context);
                        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.strobe1));
                        Bitmap strobeBitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();

                        imageView = new ImageView(context);
                        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.softbox1));
                        Bitmap softboxBitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();

                        imageView = new ImageView(context);
                        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.umbrella1));
                        Bitmap umbrellaBitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();

                        // Each child is cast to ImageView and its drawable to BitmapDrawable, so
                        // every child must be an image view holding a bitmap; the list handler
                        // above only adds such views.
                        for (int i =0;i<dragDropView.getChildCount();i++)
                        {
                            String objectName = "";
                            int xCoordinate;
                            int yCoordinate;
                            int angle;

                            imagechild = (ImageView)dragDropView.getChildAt(i);
                            Bitmap childBitmap = ((BitmapDrawable)imagechild.getDrawable()).getBitmap();

                            // A child that matches none of the five reference bitmaps keeps an
                            // empty name, so its line starts with ###.
                            if (childBitmap.equals(subjectBitmap))
                                objectName = "subject";
                            else if (childBitmap.equals(cameraBitmap))
                                objectName = "camera";
                            else if (childBitmap.equals(strobeBitmap))
                                objectName = "strobe";
                            else if (childBitmap.equals(softboxBitmap))
                                objectName = "softbox";
                            else if (childBitmap.equals(umbrellaBitmap))
                                objectName = "umbrella";

                            // getX and getY are floats that include any translation, and they are
                            // truncated toward zero to whole pixels.
                            xCoordinate = (int)imagechild.getX();
                            yCoordinate = (int)imagechild.getY();

                            angle = (int)imagechild.getRotation();
                            // One line per child in drawing order, for example
                            // camera###120###340###-30 ending in a newline; an empty view gives an
                            // empty string.
                            output = output + objectName +"###"+String.valueOf(xCoordinate)+"###"+String.valueOf(yCoordinate)+"###"+String.valueOf(angle)+"\n";
                        }

                       // The text is passed to the dialog here; this handler writes no file
                       // itself.
                       SaveCustomDialogBox saveCustomDialogBox = new SaveCustomDialogBox(DragAndDrop.this, output);
                       saveCustomDialogBox.show();
                       Log.e("Button clicked: ", "Save Button");
                    }
                }
        );

        share_diagram.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shareit();
                    }
                }
        );
    }

    /**
     * Writes the container's image to DragDrop/shareDiagram.png under external storage, then opens
     * the share chooser with that image and a text message. It stops with an error toast when
     * storage is not mounted or the PNG could not be written.
     */
    public void shareit(){

        View v1 = findViewById(R.id.llMainContainer);
        v1.getRootView();

        String state;
        state = Environment.getExternalStorageState();
        boolean saved = false;
        // saved stays false unless the storage is mounted and compress succeeds, and the share
        // below depends on that flag.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File root = new File(Environment.getExternalStorageDirectory()+ "/DragDrop");
            if(!root.exists()){
                root.mkdir();
            }

            // The drawing cache provides a bitmap of the container as currently drawn; it is
            // released after writing.
            v1.setDrawingCacheEnabled(true);
            v1.buildDrawingCache(true);
            Bitmap b = v1.getDrawingCache();
            int height=0;
            picFile =new File(root+"/shareDiagram.png");
            FileOutputStream fo = null;
            try {
                picFile.createNewFile();
                fo = new FileOutputStream(picFile);
                int width=b.getWidth();
                height=b.getHeight();


                // picture dimensions.
                int chop=(int)(height/1.2);
                // keep only the upper part of the view

                Bitmap croppedBmp = Bitmap.createBitmap(b, 0, 0, width, chop);
                if(croppedBmp.compress(Bitmap.CompressFormat.PNG, 100, fo)){
                    Toast.makeText(getApplicationContext(),"Image saved to your device Pictures directory!",Toast.LENGTH_SHORT).show();
                    saved = true;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // The stream is closed whether or not writing succeeded; a close failure is only
                // printed.
                try {
                    if (fo != null) fo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            v1.destroyDrawingCache();
        }
        if (!saved) {
            Toast.makeText(getApplicationContext(),"Error!",Toast.LENGTH_SHORT).show();
            return;
        }
        String play_store="https://play.google.com/store/apps/details?id="+getPackageName();
        String textMsg = "Lighting diagram made with Photographer's Arsenal app. Check it out here! "+play_store;

        // Rebuilds the same path used for picFile above, so both must stay in step.
        String path = Environment.getExternalStorageDirectory()+"/DragDrop/shareDiagram.png";
        // The authority must match a FileProvider declared for this package that covers this path;
        // otherwise getUriForFile throws IllegalArgumentException.
        Uri imageUri=FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(path));
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, textMsg);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.setType("image/*|text/*");
        // The chooser lets the user pick the app that receives the image and text.
        startActivity(Intent.createChooser(shareIntent, "Share Image!"));
    }
}
