/*
 * Tests the crop screen through its views: a default crop, a crop after moving a handle and then
 * the frame, and a path that cannot be decoded. Each test writes its own JPEG into the app's cache
 * directory and starts the activity with that path in the intent. The crop is then read back from
 * the file Uri the activity returns.
 */
package com.caltario.howoldiam.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.caltario.howoldiam.R;
import com.caltario.howoldiam.TestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {

    private ActivityController<CropImageActivity> start(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class)
                .putExtra(CropImageActivity.INTENT_IN_KEY_INPUT_IMAGEPATH, path);
        // setup runs the activity through create, start, resume and visible.
        return Robolectric.buildActivity(CropImageActivity.class, intent).setup();
    }

    @Test
    public void continueReturnsTheFramedSquareAsAJpegFileUri() throws Exception {
        File photo = TestApplication.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.jpg"), 300, 200);
        CropImageActivity activity = start(photo.getPath()).get();
        // Runs the tasks posted to the main looper, so the image is in place before the button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.button_crop_image).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("file", result.getData().getScheme());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(result.getData().getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        // The 300 by 200 image is left untouched, so the saved crop is the full-height square, 200
        // by 200.
        assertEquals(200, options.outWidth);
        assertEquals(200, options.outHeight);
        assertTrue(activity.isFinishing());
    }

    /**
     * Down time and event time are both zero; each event goes straight to the view.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void theFrameResizesFromAHandleAndMovesNoFurtherThanTheImage() throws Exception {
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(image);
        // Paints red only the 140-pixel square from (160, 60) to (300, 200), the image's bottom
        // right corner; the rest stays blue.
        canvas.clipRect(160, 60, 300, 200);
        canvas.drawColor(Color.RED); // the square that the frame ends on
        File photo = TestApplication.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.jpg"), image);
        CropImageActivity activity = start(photo.getPath()).get();
        shadowOf(Looper.getMainLooper()).idle();
        View crop = activity.findViewById(R.id.crop_image_view);
        // Assumes the image spans the view's width, so one source pixel covers width / 300 view
        // pixels and the frame's right edge sits at x = size.
        float size = 200f * crop.getWidth() / 300; // the frame starts as the image's height
        // The frame is centred vertically, so its side handles sit at top + size / 2.
        float top = (crop.getHeight() - size) / 2;

        touch(crop, MotionEvent.ACTION_DOWN, size, top + size / 2); // the right handle
        // Pulls the right handle 64 view pixels inwards, shrinking the square.
        touch(crop, MotionEvent.ACTION_MOVE, size - 64, top + size / 2);
        touch(crop, MotionEvent.ACTION_UP, size - 64, top + size / 2);
        // Dragging 400 view pixels right and down, past the image, leaves the frame pressed into
        // the bottom right corner over the red square.
        touch(crop, MotionEvent.ACTION_DOWN, size / 2, top + size / 2); // inside the frame
        touch(crop, MotionEvent.ACTION_MOVE, size / 2 + 400, top + size / 2 + 400);
        touch(crop, MotionEvent.ACTION_UP, size / 2 + 400, top + size / 2 + 400);
        activity.findViewById(R.id.button_crop_image).performClick();

        Bitmap result = BitmapFactory.decodeFile(shadowOf(activity).getResultIntent().getData().getPath());
        assertEquals(140, result.getWidth()); // 200 - 64 / scale source pixels
        assertEquals(140, result.getHeight());
        // Pixels 8 in from opposite corners stay clear of the blurred JPEG border with the blue,
        // and the loose bounds allow for compression.
        for (int corner : new int[] {result.getPixel(8, 8), result.getPixel(131, 131)}) {
            assertTrue(Color.red(corner) > 200 && Color.blue(corner) < 60);
        }
    }

    @Test
    public void aPathThatIsNoImageShowsTheErrorAndFinishes() {
        // No file exists at this path, so decoding fails as the screen starts.
        CropImageActivity activity = start("/no/such/image.jpg").get();

        assertEquals(activity.getString(R.string.failed_to_decode_image), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
