/*
 * Static helpers turn an image file or stream into a Bitmap no larger than a given size, either by
 * decoding fully and then scaling, or by choosing an inSampleSize from a bounds-only pass.
 * getBitmapAndRotate adds an EXIF-based rotation on top of the full-decode path.
 * getSampledBitmapFromUrl opens the file and hands the stream to getScaledBitmapFromStream, which
 * relies on getSampleSize. convertNumberToDrawable maps small integers to drawable resource ids.
 */
package com.caltario.howoldiam.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.caltario.howoldiam.R;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Util {

	/**
	 * Rotation is applied after scaling and into a new bitmap, so for 90 or 270 degrees the
	 * returned width and height are swapped.
	 */
	public static Bitmap getBitmapAndRotate(String path, float max) {
		Bitmap result = getPreciouslyMaxPixBitmapFromUrl(path, max);
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		int rot = exifToDegrees(exif.getAttributeInt(
				ExifInterface.TAG_ORIENTATION, 0));
		if (rot != 0) {
			Matrix m = new Matrix();
			m.preRotate(rot);
			result = Bitmap.createBitmap(result, 0, 0, result.getWidth(),
					result.getHeight(), m, true);
		}
		return result;
	}
	
	/**
	 * Each factor is capped at 1, so small images are never enlarged, and the smaller factor wins
	 * so both sides fit: a 4000x3000 image with max 1000 gives 0.25 and 0.333, hence 1000x750.
	 */
	public static Bitmap getPreciouslyMaxPixBitmapFromUrl(String path, float max) {
		Bitmap result = BitmapFactory.decodeFile(path);

		float wScale = Math.min( 1f, max / result.getWidth());
		float hScale = Math.min( 1f, max / result.getHeight());
		float scale = Math.min( wScale, hScale);
		
		int width = (int) (result.getWidth() * scale);
		int height = (int) (result.getHeight() * scale);
		
		return Bitmap.createScaledBitmap(result, width, height, true);
	}

	/**
	 * The bitmap is scaled to a max-by-max square, so the source aspect ratio is not kept.
	 */
	public static Bitmap getPreciouslyBitmapFromStream(InputStream is, int max) {
		Bitmap result = BitmapFactory.decodeStream(is);
		return Bitmap.createScaledBitmap(result, max, max, true);
	}

	/**
	 * Returns null if the file cannot be opened; otherwise the stream is closed here once decoding
	 * is done.
	 */
	public static Bitmap getSampledBitmapFromUrl(String path, float max) {
		InputStream is = null;
		try {
			is = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		Bitmap result = getScaledBitmapFromStream(is, max);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static Bitmap getScaledBitmapFromStream(InputStream is, float max) {
		// The bounds pass reads the stream, so it is marked here and reset for the real decode.
		is = new BufferedInputStream(is);
		is.mark(Integer.MAX_VALUE);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, o);
		o.inJustDecodeBounds = false;
		o.inSampleSize = getSampleSize(o.outWidth, o.outHeight, max);
		try {
			is.reset();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return BitmapFactory.decodeStream(is, null, o);
	}

	/**
	 * The larger ratio is truncated: a 3000x2000 image with max 1000 gives 3, and an image smaller
	 * than max gives 0, which BitmapFactory treats like 1.
	 */
	public static int getSampleSize(float x, float y, float max) {
		float scaleX = x / max;
		float scaleY = y / max;
		float scale = pickHigher(scaleX, scaleY);

		return (int) scale;
	}

	public static float pickHigher(float a, float b) {
		return (a > b) ? a : b;
	}

	public static float pickLesser(float a, float b) {
		return (a > b) ? b : a;
	}

	/**
	 * Only the three plain rotations are recognised; every other orientation value, mirrored ones
	 * included, yields 0.
	 */
	public static int exifToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	/**
	 * Numbers 1 to 9 map to the matching b_ drawable, 10 maps to b_0 and 11 to b_b; any other
	 * number returns 0.
	 */
	public static int convertNumberToDrawable(int number) {
		int result = 0;

		switch (number) {
		case 1:
			result = R.drawable.b_1;
			break;
		case 2:
			result = R.drawable.b_2;
			break;
		case 3:
			result = R.drawable.b_3;
			break;
		case 4:
			result = R.drawable.b_4;
			break;
		case 5:
			result = R.drawable.b_5;
			break;
		case 6:
			result = R.drawable.b_6;
			break;
		case 7:
			result = R.drawable.b_7;
			break;
		case 8:
			result = R.drawable.b_8;
			break;
		case 9:
			result = R.drawable.b_9;
			break;
		case 10:
			result = R.drawable.b_0;
			break;
		case 11:
			result = R.drawable.b_b;
			break;
		}
		return result;
	}
}
