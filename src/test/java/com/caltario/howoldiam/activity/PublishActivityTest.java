/*
 * Robolectric tests of PublishActivity, which receives a photo file as its intent's data. Each
 * test builds the activity, waits with TestApplication.await until a view or state changes, clicks
 * the cancel or done view, and then checks whether the photo file still exists, whether the
 * activity is finishing, and the toast, progress dialog, result code and preferences. The tests
 * cover a cancel, a file that fails to decode, an upload that first passes through
 * EstimateActivity, and an upload that the server refuses.
 */
package com.caltario.howoldiam.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.caltario.howoldiam.R;
import com.caltario.howoldiam.TestApplication;
import com.caltario.howoldiam.entity.Link;
import com.caltario.howoldiam.util.Const;
import com.caltario.howoldiam.util.HttpRoutines;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.caltario.howoldiam.TestApplication.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PublishActivityTest {
    /**
     * The file that the last build() put into the intent, so each test can check after the
     * activity acts whether it was deleted or kept.
     */
    private File photo;

    /**
     * Uses a fresh crop.jpg from the cache dir. crop() rewrites it on each call, so a photo
     * deleted by an earlier test does not matter.
     */
    private PublishActivity start() throws Exception {
        return start(crop());
    }

    private static File crop() throws Exception {
        return TestApplication.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "crop.jpg"), 64, 64);
    }

    /**
     * Robolectric's setup() runs the whole start of the lifecycle through resume, so the returned
     * activity is already showing.
     */
    private PublishActivity start(File file) {
        return build(file).setup().get();
    }

    /**
     * Builds the controller without running any lifecycle step, so a test can stop after create()
     * and check the views before the preview is ready.
     */
    private ActivityController<PublishActivity> build(File file) {
        photo = file;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishActivity.class).setData(Uri.fromFile(photo));
        return Robolectric.buildActivity(PublishActivity.class, intent);
    }

    @Test
    public void cancelWaitsForThePreviewThenDeletesThePhotoAndCloses() throws Exception {
        // Only create() is run, so the buttons can still be seen in their disabled state before
        // the preview's decode enables them.
        PublishActivity activity = build(crop()).create().get();
        View cancel = activity.findViewById(R.id.cancel);
        assertFalse(cancel.isEnabled()); // the preview is still decoding
        assertFalse(activity.findViewById(R.id.done).isEnabled());
        // Cancel is clicked only after it is enabled, because a click on a disabled view does
        // nothing.
        await(cancel::isEnabled);
        cancel.performClick();
        assertFalse(photo.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFileThatIsNoImageShowsTheErrorAndIsDeleted() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crop.jpg");
        // The same name as crop() uses, but three bytes that no decoder reads as an image, so only
        // the content differs from the other tests.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        final PublishActivity activity = start(file);
        // No click is made here: a failed decode makes the activity show the error, delete the
        // file and finish on its own.
        await(activity::isFinishing);
        assertEquals(activity.getString(R.string.failed_to_decode_image), ShadowToast.getTextOfLatestToast());
        assertFalse(photo.exists());
    }

    @Test
    public void theFirstUploadGoesThroughTheEstimateThenReachesTheServer() throws Exception {
        final PublishActivity activity = start();
        View done = activity.findViewById(R.id.done);
        await(done::isEnabled);
        done.performClick();
        Intent estimate = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A canceled result must not upload anything and must give the done button back, which the
        // next line checks.
        shadowOf(activity).receiveResult(estimate, Activity.RESULT_CANCELED, null); // backed out
        assertTrue(done.isEnabled());
        done.performClick();
        estimate = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EstimateActivity.class.getName(), estimate.getComponent().getClassName());

        // Only an OK result from the estimate lets the upload go ahead.
        shadowOf(activity).receiveResult(estimate, Activity.RESULT_OK, null);
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(photo.exists());
        // Asks the server for the profile of this device's uuid. Exactly one link means that this
        // single upload reached it.
        List<Link> mine = HttpRoutines.get().getLinks(Const.getLoadProfileUrl(null, Const.getUUID(null)));
        assertEquals(1, mine.size());
        // The upload's progress dialog ends at 100.
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        // After a success the upload count is stored. The last test sets it beforehand so that
        // done uploads at once and skips the estimate.
        assertTrue(Const.prefs.contains(Const.KEY_UPLOADS));
    }

    @Test
    public void anAnswerOtherThan200ShowsTheCodeAndGivesTheButtonsBack() throws Exception {
        // With one upload already recorded, the click on done below goes straight to the upload
        // without an EstimateActivity step.
        Const.prefs.edit().putInt(Const.KEY_UPLOADS, 1).commit();
        // Points the upload at a user the server does not know, so the server answers 403, the
        // code expected in the toast.
        Const.URL_UPLOAD_PHOTO = Const.URL + "/api/add_photo/unknown-user";
        PublishActivity activity = start();
        final View cancel = activity.findViewById(R.id.cancel);
        await(cancel::isEnabled);

        activity.findViewById(R.id.done).performClick();
        // Cancel stays disabled while the upload runs.
        assertFalse(cancel.isEnabled());
        // Waits for both the toast and the closed dialog, because the buttons are only checked
        // once the failure is fully handled.
        await(() -> "upload failed! code:403".equals(ShadowToast.getTextOfLatestToast())
                && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(cancel.isEnabled());
        // On a failed upload the photo is kept and the activity stays open, so the user can try
        // again.
        assertTrue(photo.exists());
        assertFalse(activity.isFinishing());
    }
}
