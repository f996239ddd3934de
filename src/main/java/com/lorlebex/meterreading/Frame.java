/*
 * Holds one camera image as a raw YUV byte buffer with its size and a rotation in degrees, and can
 * turn it into an upright ARGB bitmap. The constructor only logs when the buffer length differs
 * from width*height*1.5, which is a full luma plane plus a half-size interleaved chroma plane;
 * later reads still index by those dimensions.
 */
package com.lorlebex.meterreading;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

class Frame {

    private static final String TAG = Frame.class.getCanonicalName();

    private final byte[] data;
    private final int width;
    private final int height;
    private int rotation;

    Frame(byte[] data, int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.data = data;
        this.rotation = rotation;
        // For example, 640x480 expects 460800 bytes; the cast truncates, so a fractional product
        // rounds down.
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
        // Converted here rather than through YuvImage.compressToJpeg, whose encoder a host may
        // lack: each 2x2 block of the luma plane shares one V/U pair (ITU-R BT.601, fixed point).
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = 1192 * Math.max(0, (data[y * width + x] & 0xff) - 16);
                // Chroma rows follow the width*height luma bytes, one row of interleaved pairs for
                // every two luma rows, and clearing the low bit of x picks the pair start. For
                // example, with width 4 and height 4, pixel (3,3) reads index 16+4+2=22.
                int uv = width * height + (y >> 1) * width + (x & ~1);
                int v = (data[uv] & 0xff) - 128;
                int u = (data[uv + 1] & 0xff) - 128;
                pixels[y * width + x] = 0xff000000 | (clamp(luma + 1634 * v) << 16)
                        | (clamp(luma - 833 * v - 400 * u) << 8) | clamp(luma + 2066 * u);
            }
        }
        Matrix matrix = new Matrix();
        // createBitmap with this matrix turns the image clockwise by the stored degrees, with
        // filtering on.
        matrix.postRotate(rotation);
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static int clamp(int value) {
        // Shifting by 10 divides the fixed-point sum by 1024 before clamping it into a colour
        // channel of 0..255.
        return Math.max(0, Math.min(255, value >> 10));
    }

}
