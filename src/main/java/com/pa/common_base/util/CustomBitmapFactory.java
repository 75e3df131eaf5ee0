/*
 * Chooses a decoder: when the low 16 bits of fileType equal 45320, the whole array goes to
 * CR3Parser and start and end are ignored; otherwise BitmapFactory decodes end bytes beginning at
 * start.
 */
package com.pa.common_base.util;

import android.graphics.BitmapFactory;

public class CustomBitmapFactory {
    public static GalleryBitmap decodeByteArray(byte[] b, int start, int end, int fileType) {
        return decodeByteArray(b, start, end, fileType, new GalleryBitmap());
    }

    public static GalleryBitmap decodeByteArray(byte[] b, int start, int end, int fileType, GalleryBitmap bitmap) {
        if ((fileType & 0xFFFF) == 45320) {
            new CR3Parser(b, bitmap);
        } else {
            bitmap.setGalleryBitmap(BitmapFactory.decodeByteArray(b, start, end));
        }

        return bitmap;
    }
}
