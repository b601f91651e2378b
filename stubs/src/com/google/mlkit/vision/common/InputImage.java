// Small stand-in for ML Kit's InputImage, written from this app's calls (EscanerActivity,
// LectorLocal): it only holds the picture, a Bitmap or an NV21 camera frame, and hands it on to
// the barcode and text stand-ins.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

public final class InputImage {
    public static final int IMAGE_FORMAT_NV21 = ImageFormat.NV21;

    private final Bitmap bitmap;
    private final byte[] bytes;
    private final int width;
    private final int height;
    private final int format;

    private InputImage(Bitmap bitmap, byte[] bytes, int width, int height, int format) {
        this.bitmap = bitmap;
        this.bytes = bytes;
        this.width = width;
        this.height = height;
        this.format = format;
    }

    /** The rotation is not kept: the app passes 0, and QR codes read at any angle. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, null, bitmap.getWidth(), bitmap.getHeight(), ImageFormat.UNKNOWN);
    }

    /** Only NV21 frames are taken; their first width*height bytes are the grey (Y) plane. */
    public static InputImage fromByteArray(byte[] bytes, int width, int height, int rotationDegrees, int format) {
        if (format != IMAGE_FORMAT_NV21) throw new IllegalArgumentException("Only NV21 is supported, not " + format);
        if (bytes.length < width * height) throw new IllegalArgumentException("Frame shorter than " + width + "x" + height);
        return new InputImage(null, bytes, width, height, format);
    }

    /** The Bitmap, or null for a camera frame. */
    public Bitmap getBitmap() { return bitmap; }

    /** The NV21 bytes, or null for a Bitmap. */
    public byte[] getByteArray() { return bytes; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getFormat() { return format; }
}
