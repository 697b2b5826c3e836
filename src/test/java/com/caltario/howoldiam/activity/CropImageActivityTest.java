package com.caltario.howoldiam.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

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
        return Robolectric.buildActivity(CropImageActivity.class, intent).setup();
    }

    @Test
    public void continueReturnsTheFramedSquareAsAJpegFileUri() throws Exception {
        File photo = TestApplication.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.jpg"), 300, 200);
        CropImageActivity activity = start(photo.getPath()).get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.button_crop_image).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("file", result.getData().getScheme());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(result.getData().getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(200, options.outWidth);
        assertEquals(200, options.outHeight);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPathThatIsNoImageShowsTheErrorAndFinishes() {
        CropImageActivity activity = start("/no/such/image.jpg").get();

        assertEquals(activity.getString(R.string.failed_to_decode_image), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
