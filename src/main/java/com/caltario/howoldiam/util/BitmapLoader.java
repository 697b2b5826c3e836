/*
 * Decodes image files into bitmaps that are scaled down to a requested size and turned upright
 * according to their EXIF orientation. decodeBitmapFile drives the flow. getExifOrientation reads
 * the tag, and a bounds-only decode gives the raw size. calculateAndSetInSampleSize then picks a
 * power-of-two downscale. The decode is retried with coarser sampling after out-of-memory errors,
 * and rotateBitmapIfNeaded applies the matrix built by applyExifOrientationToMatrix.
 */
package com.caltario.howoldiam.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class BitmapLoader {
    private static final String TAG = BitmapLoader.class.getSimpleName();

    public static Bitmap decodeFile(File file, int reqWidth, int reqHeight) {
        return decodeBitmapFile(file.getPath(), reqWidth, reqHeight);
    }

    /**
     * Returns null for a null path, when decoding fails, or when every attempt runs out of memory;
     * otherwise it returns the sampled and rotated bitmap.
     */
    public static Bitmap decodeBitmapFile(String imagePath, int reqWidth, int reqHeight) {
        Bitmap bmp = null;
        if (imagePath != null) {
            Log.d(TAG, imagePath + " requested WxH=" + reqWidth + "x" + reqHeight);
            int orientation = getExifOrientation(imagePath);

            BitmapFactory.Options opt = new BitmapFactory.Options();
            // simple options for determine image width and height
            opt.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call allocates no pixels and only fills outWidth,
            // outHeight and outMimeType.
            BitmapFactory.decodeFile(imagePath, opt);
            String mime = opt.outMimeType;
            int width = opt.outWidth;
            int height = opt.outHeight;
            // The KB figure assumes 4 bytes per pixel; for example, 4000x3000 logs 46875KB.
            Log.d(TAG, mime + " WxH=" + width + "x" + height + " orientation=" + orientation + " bmp size " + opt.outWidth * opt.outHeight * 4 / 1024 + "KB");
            // Must be reset before the real decode, or the loop below would again read only
            // bounds.
            opt.inJustDecodeBounds = false;

            calculateAndSetInSampleSize(orientation, opt, reqWidth, reqHeight);

            // try to load bitmap
            for (int i = 0; i < 4; i++) {
                // There are up to four attempts, and each OutOfMemoryError doubles inSampleSize,
                // for example 8, then 16, 32 and 64. A null result ends the loop just like a
                // success.
                try {
                    bmp = BitmapFactory.decodeFile(imagePath, opt);
                    if (bmp == null) {
                        Log.d(TAG, "failed to load image");
                    } else {
                        Log.d(TAG, "loaded WxH=" + bmp.getWidth() + "x" + bmp.getHeight() + " bmp size" + sizeOfBitmap(bmp)/1024 + "KB");
                    }
                    break;
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    opt.inSampleSize <<= 1; // <=> *= 2
                }
            }
            // A null bmp passes straight through, because rotateBitmapIfNeaded returns null for
            // it.
            return rotateBitmapIfNeaded(orientation, bmp);
        }
        return bmp;
    }

    /**
     * Returns 0 when the file can't be read or has no orientation tag; 0 falls into the default
     * branches, so the image is treated as unrotated.
     */
    public static int getExifOrientation(String imagePath) {
        int orientation = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, orientation);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return orientation;
    }

    /**
     * Sets opt.inSampleSize to the smallest power of two that brings both sides within the
     * request, or to 1 if the image already fits. opt must already hold outWidth and outHeight
     * from a bounds decode.
     */
    public static void calculateAndSetInSampleSize(int orientation, BitmapFactory.Options opt, int reqWidth, int reqHeight) {
        if(reqWidth == 0 || reqHeight == 0) Log.e(TAG,"0 size for image requested!");
        int height, width;
        // For quarter-turn orientations, width and height are swapped so the limits apply to the
        // upright image that rotateBitmapIfNeaded produces.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                width = opt.outHeight;
                height = opt.outWidth;
                break;
            default:
                width = opt.outWidth;
                height = opt.outHeight;
        }

        int sampleSize = 1;
        // Example: a 4000x3000 ROTATE_90 photo with a 640x640 request counts as 3000 wide and 4000
        // high. A factor of 2 gives 2000, 4 gives 1000, and 8 gives 500 by 375, so sampleSize is
        // 8. With a zero request the loop doubles until both sides divide down to 0.
        if (height > reqHeight || width > reqWidth) {
            do {
                sampleSize <<= 1; // <=> *= 2
            } while (height/sampleSize > reqHeight || width/sampleSize > reqWidth);
        }
        opt.inSampleSize = sampleSize;
    }

    /**
     * Returns the bitmap's byte size using the call the running API level offers: allocation size
     * from KitKat, byte count from Honeycomb MR1, and otherwise row bytes times height.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int sizeOfBitmap(Bitmap data) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? data.getAllocationByteCount() : Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? data.getByteCount() :  data.getRowBytes() * data.getHeight();
    }


    /**
     * When a rotated copy is made, the passed bitmap is recycled, so callers must use only the
     * returned one. If the copy runs out of memory, the original is returned unrotated.
     */
    public static Bitmap rotateBitmapIfNeaded(int exifOrientation, Bitmap bitmap) {
        if (bitmap == null) return null;
        Matrix matrix = new Matrix();
        if (applyExifOrientationToMatrix(exifOrientation, matrix)) {
            try {
                Bitmap bmpRot = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(),
                        matrix, true);
                bitmap.recycle();
                bitmap = bmpRot;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Returns true when it added a transform to matrix. It returns false for normal, undefined or
     * unknown values and leaves matrix untouched, so no copy is made. Mirrored cases are a
     * rotation followed by a left-right flip; for example, FLIP_VERTICAL is a 180 degree turn and
     * then a mirror.
     */
    public static boolean applyExifOrientationToMatrix(int exifOrientation, Matrix matrix) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return false;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postRotate(180f);
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postRotate(90f);
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(-90f);
                matrix.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(-90f);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Gives the width as displayed after orientation: for quarter-turn orientations it is the
     * decoder's height.
     */
    public static int getRealWidth(BitmapRegionDecoder decoder, int orientation) {
        int width;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSPOSE:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                width = decoder.getHeight();
                break;
            default:
                width = decoder.getWidth();
        }
        return width;
    }
}
