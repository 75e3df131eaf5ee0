/*
 * Holds the bitmaps decoded for one gallery item, along with a save choice. getHDBitmap falls back
 * to the gallery bitmap when no HD one was set, as happens for input that CustomBitmapFactory does
 * not send to CR3Parser. For the file type that does go to CR3Parser, onPreSave asks whether to
 * save only the bitmap as a JPEG. It records the answer in saveBitmapOnly and runs the caller's
 * action when the dialog is dismissed. For other types it runs the action at once.
 */
package com.pa.common_base.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;

public class GalleryBitmap {
    private Bitmap galleryBitmap, hdBitmap, thumbnail;
    public boolean saveBitmapOnly;

    public Bitmap getGalleryBitmap() {
        return galleryBitmap;
    }

    public Bitmap getHDBitmap() {
        return hdBitmap != null ? hdBitmap : galleryBitmap;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setGalleryBitmap(Bitmap b) {
        galleryBitmap = b;
    }

    public void setHDBitmap(Bitmap b) {
        hdBitmap = b;
    }

    public void setThumbnail(Bitmap b) {
        thumbnail = b;
    }

    public void onPreSave(Context context, int fileType, DialogInterface.OnDismissListener action) {
        if ((fileType & 0xFFFF) == 45320) {
            final AlertDialog dialog =
                new AlertDialog.Builder(context).setTitle("Multiple Formats")
                    .setMessage("This file is a .CR3 file and is not " +
                        "supported by most apps (including Google Photos). Would you " +
                        "like to save the file as a JPEG instead?")
                    .setPositiveButton("Sure, save as JPEG", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                saveBitmapOnly = true;
                            }
                        })
                    .setNegativeButton("No, save as CR3",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                saveBitmapOnly = false;
                            }
                        })
                    .create();
            dialog.show();
            // Dismissing with the back button also runs action, leaving saveBitmapOnly at its
            // previous value.
            dialog.setOnDismissListener(action);
        } else {
            // The action receives a null dialog here, so it must not rely on its argument.
            action.onDismiss(null);
        }
    }
}
