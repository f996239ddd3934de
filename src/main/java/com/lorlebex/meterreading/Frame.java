package com.lorlebex.meterreading;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * NV21 camera frame with its rotation in degrees. The data array is held by reference, not copied.
 */
class Frame {

    private static final String TAG = "com.lorlebex.meterreading.d";

    private final byte[] data;
    private final int width;
    private final int height;
    private int rotation;

    Frame(byte[] data, int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.data = data;
        this.rotation = rotation;
        // A size mismatch is only logged and construction still succeeds. For example, 640x480
        // expects 460800 bytes.
        if (this.data.length != (int) (width * this.height * 1.5)) {
            Log.e(TAG, "buffer length mismatch! Expected: " + (width * this.height * 1.5) + " got: " + this.data.length);
        }
    }

    byte[] getData() {
        return data;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    int getRotation() {
        return rotation;
    }

    Bitmap toBitmap() {
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
        return compressAndRotate(yuvImage, rotation, new Rect(0, 0, width, height));
    }

    private Bitmap compressAndRotate(YuvImage yuvImage, int rotation, Rect outputRoi) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole frame is encoded as a quality-100 JPEG, decoded and rotated, so each call
        // allocates several full-size copies.
        yuvImage.compressToJpeg(outputRoi, 100, out);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        byte[] bytes = out.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

}
