/*
 * A View shows a downscaled image fitted to its bounds and overlays a square crop frame with four
 * edge handles that the user drags to move or resize. setImage decodes the display bitmap,
 * onSizeChanged fits it and places the initial frame, and touch events adjust cutRectF through
 * helpers that clamp every change to imageRectF and a minimum size. getCroppedBitmap is one-shot:
 * it maps the frame back to pixels of the original file, decodes just that region, and sets
 * stopped so later draws and touches do nothing.
 */
package com.caltario.howoldiam.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.caltario.howoldiam.R;
import com.caltario.howoldiam.util.BitmapLoader;
import com.caltario.howoldiam.util.Const;

import java.io.IOException;

public class CropImageView extends View {

	private static final String TAG = CropImageView.class.getSimpleName();

	private Bitmap bitmap;
	private String inputPath;
	/**
	 * Maps display-bitmap pixels to view coordinates for drawing; getCroppedBitmap rebuilds it to
	 * map view coordinates to file pixels.
	 */
	private Matrix matrix = new Matrix();
	/**
	 * The crop frame in view coordinates; it stays square because every resize moves both axes by
	 * the same offset.
	 */
	private RectF cutRectF = new RectF();
	private Paint rectPaint = new Paint();
	private Paint circlePaint = new Paint();
	/**
	 * Where the bitmap sits inside the view; the crop frame is never allowed to leave it.
	 */
	private RectF imageRectF = new RectF();
	private PointF prevTouch = new PointF();
	/**
	 * Hit zones centred on the handles: 0 left edge, 1 top, 2 right, 3 bottom.
	 */
	private RectF[] resizeRectFs = new RectF[4];
	private float resizeCircleR;
	private float minCutRectSize;
	private float imageAspect;
	private boolean resize;
	private boolean move;
	private int resizeIndex;
	private boolean stopped = false;
	private int w, h;
    /**
     * Holds the window's visible frame, which bounds the display decode, and is later reused for
     * the crop region in file pixels.
     */
    private Rect visibleDisplayRect;

	public CropImageView(Context context) {
		super(context);
		init();
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		Resources res = getResources();
		int color = res.getColor(R.color.cropper_green);
		rectPaint.setColor(color);
		rectPaint.setStyle(Paint.Style.STROKE);
		rectPaint.setStrokeWidth(res
				.getDimensionPixelSize(R.dimen.line_width));

		circlePaint.setColor(color);

		float resizeTouchSize = res.getDimension(R.dimen.resize_touch_zone);
		for (int i = 0; i < resizeRectFs.length; i++) {
			resizeRectFs[i] = new RectF(0, 0, resizeTouchSize, resizeTouchSize);
		}

		resizeCircleR = res.getDimension(R.dimen.circle_r);
		minCutRectSize = res.getDimension(R.dimen.min_cut_size);

        visibleDisplayRect = new Rect();
        getWindowVisibleDisplayFrame(visibleDisplayRect);
	}

	/**
	 * Returns false if decoding fails. Layout only happens in onSizeChanged when a bitmap exists,
	 * so the image must be set before the view is sized.
	 */
	public boolean setImage(String path) {
		Log.d(TAG, "setImageFile");
		inputPath = path;
		bitmap = BitmapLoader.decodeBitmapFile(
				path, visibleDisplayRect.width(), visibleDisplayRect.height());
		boolean result = false;
		if (bitmap != null) {
			imageAspect = (float) bitmap.getHeight() / bitmap.getWidth();
			result = true;
		}
		return result;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Log.d(TAG, "onSizeChanged");
		super.onSizeChanged(w, h, oldw, oldh);
		this.w = w;
		this.h = h;
		if (bitmap != null) {
			float viewAspect = (float) h / w;
			float scale;
			float dx = 0;
			float dy = 0;
			// A view taller than the image fits by width and centres vertically: a 1080x1920 view
			// and a 1000x750 image give scale 1.08, height 810 and dy 555. The frame starts as the
			// largest square at the image's top-left.
			if (viewAspect > imageAspect) {
				scale = (float) w / bitmap.getWidth();
				dy = (h - (scale * bitmap.getHeight())) / 2.0f;
			} else {
				scale = (float) h / bitmap.getHeight();
				dx = (w - (scale * bitmap.getWidth())) / 2.0f;
			}
			matrix.setScale(scale, scale);
			matrix.postTranslate(dx, dy);

			float imageWidth = scale * bitmap.getWidth();
			float imageHeight = scale * bitmap.getHeight();
			imageRectF.set(dx, dy, dx + imageWidth, dy + imageHeight);
			
			float size = Math.min(imageWidth, imageHeight);
			cutRectF.set(dx, dy, dx + size, dy + size);

			setupResizeTouchRects();
		}
	}

	/**
	 * Only ACTION_DOWN hit-tests these zones, so refreshing them after layout and on ACTION_UP is
	 * enough.
	 */
	private void setupResizeTouchRects() {
		float size2 = resizeRectFs[0].width() / 2;
		float cx = cutRectF.centerX();
		float cy = cutRectF.centerY();
		resizeRectFs[0].offsetTo(cutRectF.left - size2, cy - size2);
		resizeRectFs[1].offsetTo(cx - size2, cutRectF.top - size2);
		resizeRectFs[2].offsetTo(cutRectF.right - size2, cy - size2);
		resizeRectFs[3].offsetTo(cx - size2, cutRectF.bottom - size2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!stopped) {
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, matrix, null);
			}
			canvas.drawRect(cutRectF, rectPaint);

			float cx = cutRectF.centerX();
			float cy = cutRectF.centerY();

			canvas.drawCircle(cutRectF.left, cy, resizeCircleR, circlePaint);
			canvas.drawCircle(cx, cutRectF.top, resizeCircleR, circlePaint);
			canvas.drawCircle(cutRectF.right, cy, resizeCircleR, circlePaint);
			canvas.drawCircle(cx, cutRectF.bottom, resizeCircleR, circlePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if (!stopped) {
			float x = event.getX();
			float y = event.getY();
			result = true;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Every zone is tested, so where zones overlap the highest index wins.
				for (int i = 0; i < resizeRectFs.length; i++) {
					if (resizeRectFs[i].contains(x, y)) {
						resize = true;
						resizeIndex = i;
					}
				}
				if (!resize) {
					move = cutRectF.contains(x, y);
				}
				if (resize || move) {
					prevTouch.set(x, y);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (resize || move) {
					// Deltas are taken from the previous event and prevTouch follows the raw
					// finger even when the offset was clamped.
					final float dx = x - prevTouch.x;
					final float dy = y - prevTouch.y;
					if (resize) {
						resizeCutRect(resizeIndex, dx, dy);
					} else if (move) {
						offsetCutRect(dx, dy);
					}

					invalidate();
					prevTouch.set(x, y);
				}
				break;
			case MotionEvent.ACTION_UP:
				resize = false;
				move = false;
				setupResizeTouchRects();
				invalidate();
				break;
			}
		}
		return result;
	}

	private void resizeCutRect(int index, float dx, float dy) {
		switch (index) {
		case 0:
			resizeLeftOrTop(dx);
			break;
		case 1:
			resizeLeftOrTop(dy);
			break;
		case 2:
			resizeRightOrBottom(dx);
			break;
		case 3:
			resizeRightOrBottom(dy);
			break;
		}
	}

	/**
	 * Left and top move by the same amount, anchoring the bottom-right corner. When growing, both
	 * clamped offsets are negative and max keeps the one nearer zero: offset −30 with 10 px of
	 * room on the left and 50 px above gives −10.
	 */
	private void resizeLeftOrTop(float offset) {
		if (offset < 0) {
			offset = Math.max(
					tuneOffset(offset, cutRectF.left,
							cutRectF.right, imageRectF.left, imageRectF.right),
					tuneOffset(offset, cutRectF.top,
							cutRectF.bottom, imageRectF.top, imageRectF.bottom));
		} else {
			// moving left/top inward shrinks the rect
			float newSize = cutRectF.width() - offset;
			// Shrinking stops at minCutRectSize: width 120, minimum 100 and offset 40 give newSize
			// 80 and exceed 20, so the offset becomes 20.
			float exceed = minCutRectSize - newSize;
			if (exceed > 0) {
				offset -= exceed;
			}
		}
		cutRectF.left += offset;
		cutRectF.top += offset;
	}

	/**
	 * Mirrors resizeLeftOrTop and anchors the top-left corner; min picks the tighter of the two
	 * positive clamps.
	 */
	private void resizeRightOrBottom(float offset) {
		if (offset > 0) {
			offset = Math.min(
					tuneOffset(offset, cutRectF.left,
							cutRectF.right, imageRectF.left, imageRectF.right),
					tuneOffset(offset, cutRectF.top,
							cutRectF.bottom, imageRectF.top, imageRectF.bottom));
		} else {
			offset = tuneIfMinSize(offset);
		}
		cutRectF.right += offset;
		cutRectF.bottom += offset;
	}

	/**
	 * Width 120, minimum 100 and offset −40 give exceed 20, so the offset becomes −20.
	 */
	private float tuneIfMinSize(float offset) {
		float newSize = cutRectF.width() + offset;
		float exceed = minCutRectSize - newSize;
		if (exceed > 0) {
			offset += exceed;
		}
		return offset;
	}

	private boolean isBetween(float min, float target, float max) {
		return min < target && target < max;
	}

	/**
	 * Each axis is clamped on its own, so the frame can slide along an image edge while blocked
	 * across it.
	 */
	private void offsetCutRect(float dx, float dy) {
		dx = tuneOffset(dx, cutRectF.left,
				cutRectF.right, imageRectF.left, imageRectF.right);
		dy = tuneOffset(dy, cutRectF.top, cutRectF.bottom,
				imageRectF.top, imageRectF.bottom);
		cutRectF.offset(dx, dy);
	}

	/**
	 * Trims the offset so the moved edge stops at the image bound: cutMax 500, imageMax 520 and
	 * offset 30 give exceed −10, so 20 is returned.
	 */
	private float tuneOffset(float offset, float cutMin, float cutMax,
			float imageMin, float imageMax) {
		if (offset > 0) {
			float newX = cutMax + offset;
			float exceed = imageMax - newX;
			if (exceed < 0) {
				offset += exceed;
			}
		} else {
			float newX = cutMin + offset;
			float exceed = imageMin - newX;
			if (exceed > 0) {
				offset += exceed;
			}
		}
		return offset;
	}

	public Bitmap getCroppedBitmap() throws IOException {
		Bitmap result = null;
		if (!stopped) {
			stopped = true;

			int exifOrientation = BitmapLoader
					.getExifOrientation(inputPath);
			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(inputPath,
					false);

			// View coordinates become file coordinates: shift so the image's top-left is the
			// origin, scale by the file width over the displayed width, then undo the EXIF
			// rotation.
			matrix.setTranslate(-imageRectF.left, -imageRectF.top);
			float r = BitmapLoader
					.getRealWidth(decoder, exifOrientation)
					/ imageRectF.width();
			matrix.postScale(r, r);
			switch (exifOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				float s = decoder.getHeight() / 2.0f;
				// Rotating −90 about (s, s) maps a displayed point (x, y) to (y, decoder height −
				// x), which lies inside the stored image.
				matrix.postRotate(-90, s, s);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.postRotate(180, decoder.getWidth() / 2.0f, decoder.getHeight() / 2.0f);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				// Rotating 90 gives (−y, x), and the shift by the decoder width brings it to
				// (width − y, x).
				matrix.postRotate(90);
				matrix.postTranslate(decoder.getWidth(), 0);
				break;
			}

			matrix.mapRect(cutRectF);
			// The frame is rounded into visibleDisplayRect, which from here on holds the region to
			// decode.
			cutRectF.round(visibleDisplayRect);

			Log.d(TAG, visibleDisplayRect.toString());

			// The display state can be released because stopped is already set, so onDraw and
			// onTouchEvent no longer read these fields.
			bitmap.recycle();
			bitmap = null;
			matrix = null;
			rectPaint = null;
			circlePaint = null;
			imageRectF = null;
			cutRectF = null;
			prevTouch = null;
			resizeRectFs = null;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			int ss = 1;
            int resultWidth = Const.PHOTO_SIZE;
            int halfRegSize = visibleDisplayRect.width() / 2;
			// Doubling stops once half the region width divided by ss falls below PHOTO_SIZE, so
			// the decoded width ends up at least PHOTO_SIZE and under twice it, or ss stays 1 for
			// narrower regions.
			while ((halfRegSize / ss) >= resultWidth) {
				ss *= 2;
			}
			options.inSampleSize = ss;
			Log.d(TAG, "ss=" + options.inSampleSize);
			Bitmap tmp = decoder.decodeRegion(visibleDisplayRect, options);
			decoder.recycle();
			Log.d(TAG, "decoded W=" + tmp.getWidth() + " H="
					+ tmp.getHeight());
			visibleDisplayRect = null;
			// The square region is scaled down to exactly PHOTO_SIZE on each side.
			if (tmp.getWidth() > resultWidth) {
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(tmp, resultWidth,
						resultWidth, true);
				tmp.recycle();
				tmp = scaledBitmap;
			}

			// The region was decoded in the file's stored orientation, so the EXIF orientation is
			// passed on to turn the result.
			result = BitmapLoader.rotateBitmapIfNeaded(exifOrientation, tmp);
		}
		return result;
	}
}
