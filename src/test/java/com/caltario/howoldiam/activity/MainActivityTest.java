/*
 * Tests the launcher screen end to end against the test backend: feed paging and pull to refresh,
 * guesses and likes in feed rows, the profile's counts, sharing, and the camera, crop and publish
 * chain. Before the activity starts, photos are uploaded through TestApplication either as me, the
 * app's own user key, or as another user. Each test then runs the main looper with await until the
 * views show the expected state. The last test answers the camera intent with a small media store
 * provider and feeds each started intent's result back to MainActivity by hand.
 */
package com.caltario.howoldiam.activity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caltario.howoldiam.R;
import com.caltario.howoldiam.TestApplication;
import com.caltario.howoldiam.entity.LinkArrayAdapter;
import com.caltario.howoldiam.entity.PhotoListAdapter;
import com.caltario.howoldiam.util.AgeSaver;
import com.caltario.howoldiam.util.Const;
import com.caltario.howoldiam.util.HttpRoutines;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.caltario.howoldiam.TestApplication.await;
import static com.caltario.howoldiam.TestApplication.drag;
import static com.caltario.howoldiam.TestApplication.read;
import static com.caltario.howoldiam.TestApplication.row;
import static com.caltario.howoldiam.TestApplication.uploadAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private File photo;
    private String me;

    @Before
    public void setUp() throws Exception {
        photo = TestApplication.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg"), 40, 40);
        // The app's own user key; photos uploaded under it count as this device's own.
        me = Const.getUUID(null);
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Assumes the id names a TextView inside the row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theFeedShowsNewestFirstPageByPageAndPullingDownPutsNewerOnTop() throws Exception {
        List<String> newestFirst = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // Alternates between another user and me, and inserting at the front leaves the list
            // newest first.
            newestFirst.add(0, uploadAs(i % 2 == 0 ? "other" : me, photo));
        }
        MainActivity activity = start();
        final ListView list = (ListView) activity.findViewById(R.id.feed_list);
        final PhotoListAdapter adapter = (PhotoListAdapter) list.getAdapter();
        // The loaded photos themselves are read from the wrapped adapter.
        final LinkArrayAdapter links = (LinkArrayAdapter) adapter.getWrappedAdapter();
        await(() -> {
            list.setSelection(list.getCount() - 1); // the end shows: the next page loads
            return adapter.getCount() == 7 && links.getCount() == 7; // an empty page ended appending
        });
        for (int i = 0; i < 7; i++) {
            // Order must be the upload order reversed, with both users' photos mixed.
            assertEquals(newestFirst.get(i), links.getItem(i).photo_id);
        }

        // SwipeRefreshLayout only starts a pull when the list cannot scroll further up, so the
        // list must be at its top first.
        list.setSelection(0);
        await(() -> list.getFirstVisiblePosition() == 0);
        String newest = uploadAs("other", photo);
        // A downward drag of 400 pulls the swipe layout and refreshes the feed.
        drag(activity.findViewById(R.id.feed_swipe), 400);
        await(() -> links.getCount() == 8);
        // The new photo is put on top rather than appended.
        assertEquals(newest, links.getItem(0).photo_id);
    }

    @Test
    public void pullingDownAnEmptyFeedLoadsItFromTheStart() throws Exception {
        MainActivity activity = start();
        final ListView list = (ListView) activity.findViewById(R.id.feed_list);
        // Waits for the empty first load, so the pull below starts from an empty feed.
        await(() -> list.getAdapter().getCount() == 0); // an empty first page ended appending
        final String first = uploadAs("other", photo);
        drag(activity.findViewById(R.id.feed_swipe), 400);
        await(() -> row(list, first) != null);
    }

    @Test
    public void aGuessInTheFeedIsSentOnScrollAndOwnPhotosShowMe() throws Exception {
        final String others = uploadAs("other", photo);
        final String own = uploadAs(me, photo);
        final ListView list = (ListView) start().findViewById(R.id.feed_list);
        await(() -> row(list, own) != null);
        // Own rows show the me label and hide the keypad, so they take no guess.
        assertEquals(View.VISIBLE, row(list, own).findViewById(R.id.meText).getVisibility());
        assertEquals(View.GONE, row(list, own).findViewById(R.id.numbersLayout).getVisibility());

        // The other user's photo is older and sits below mine, so the list scrolls on.
        drag(list, -300);
        await(() -> row(list, others) != null);
        TestApplication.type(row(list, others), 4, 2);
        // This second drag changes the scroll state, which submits the typed 42.
        drag(list, -300);
        await(() -> read(Const.getVoiceUrl(others)).equals("1"));
        assertEquals("42", read(Const.GET_AGE + "other/" + others));
        assertEquals("42", AgeSaver.loadAge(others));
    }

    @Test
    public void anotherUsersPhotoCanBeLikedOnce() throws Exception {
        final String others = uploadAs("other", photo);
        final ListView list = (ListView) start().findViewById(R.id.feed_list);
        // Waits for the row's like state to load: the button enabled and the count shown.
        await(() -> row(list, others) != null && row(list, others).findViewById(R.id.like_button).isEnabled()
                && row(list, others).findViewById(R.id.likes_textview).getVisibility() == View.VISIBLE);
        View row = row(list, others);
        row.findViewById(R.id.like_button).performClick();

        // Checked before any wait, because the button turns off and the count rises on the click
        // itself, before the server confirms.
        assertFalse(row.findViewById(R.id.like_button).isEnabled());
        assertEquals("1", text(row, R.id.likes_textview));
        await(() -> read(Const.GET_LIKES + "?photo_id=" + others).equals("1"));
        // The backend records the like under me.
        assertEquals("1", read(Const.IS_LIKED + "?photo_id=" + others + "&user_key=" + me));
    }

    /** Shows the profile and waits until it holds the photos and its first row is filled. */
    private View openProfileRow(MainActivity activity, final int photos) throws Exception {
        // Switches to the profile, which hides the feed list.
        activity.findViewById(R.id.profile_button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.feed_swipe).getVisibility());
        final ListView list = (ListView) activity.findViewById(R.id.profile_list);
        // Done when the adapter holds all the photos, a first row is laid out and filled, and its
        // progress bar is gone.
        await(() -> list.getAdapter().getCount() == photos && list.getChildCount() > 0
                && text(list.getChildAt(0), R.id.likes_text).length() > 0
                && list.getChildAt(0).findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        return list.getChildAt(0);
    }

    @Test
    public void theProfileShowsAllOwnPhotosWithTheAgeOthersGuessedTheirNumberAndLikes() throws Exception {
        for (int i = 0; i < 6; i++) {
            uploadAs(me, photo); // more than a page
        }
        String own = uploadAs(me, photo);
        uploadAs("other", photo);
        // Two other users guess 30 and 35 for my newest photo, and the third user is registered
        // before guessing.
        read(Const.ADD_AGE + "other/" + own + "/30");
        read(Const.ADD_USER + "third");
        read(Const.ADD_AGE + "third/" + own + "/35");
        // One like, from the other user.
        HttpRoutines.addLike(own, "other");

        // Expects only my seven photos, since the other user's upload stays out of the profile;
        // the first row is my newest photo.
        View row = openProfileRow(start(), 7);
        // The mean of 30 and 35 is 32.5, which is expected to show as 33.
        assertEquals("33", text(row, R.id.ageTextView));
        assertEquals("2", text(row, R.id.marks_amount));
        assertEquals("1", text(row, R.id.likes_text));
    }

    @Test
    public void shareHandsTheStatsAsAJpegAndThePhotosUrlToAChooser() throws Exception {
        String own = uploadAs(me, photo);
        MainActivity activity = start();
        View row = openProfileRow(activity, 1);
        row.findViewById(R.id.button_share).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The text is the photo's public URL.
        assertEquals(Const.PHOTO_PATH + own + ".jpg", send.getStringExtra(Intent.EXTRA_TEXT));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        // The JPEG is as wide as the row's photo_stats view, the view that was drawn.
        assertEquals(row.findViewById(R.id.photo_stats).getWidth(), options.outWidth);
    }

    /** The device's media store, as far as the camera's intent needs it: it scans the file to write. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; the test reads it after the
         * camera intent is built.
         */
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            // Any fixed content Uri will do as the answer.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aPhotoTakenCroppedAndPublishedShowsInTheProfile() throws Exception {
        // Registers the provider under the media store's authority, so media store calls reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Const.prefs.edit().putInt(Const.KEY_UPLOADS, 1).commit(); // the first-upload gate is passed
        MainActivity main = start();
        main.findViewById(R.id.photo_button).performClick();
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes a 300 by 200 picture at the path the provider received, as the camera would.
        TestApplication.jpeg(new File(MediaStoreProvider.scanned), 300, 200); // the camera's picture
        // The result carries no data, so MainActivity relies on the file it remembered.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);

        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        // The crop screen is built from the very intent MainActivity started, so it opens the
        // camera's file.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        await(() -> cropper.findViewById(R.id.crop_image_view).getHeight() > 0);
        cropper.findViewById(R.id.button_crop_image).performClick();
        // Feeds the crop screen's own result code and intent back, as the system would.
        shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        Intent publish = shadowOf(main).getNextStartedActivityForResult().intent;
        PublishActivity publisher = Robolectric.buildActivity(PublishActivity.class, publish).setup().get();
        // Waits until the upload buttons are enabled before pressing done.
        await(() -> publisher.findViewById(R.id.upload_buttons_layout).isEnabled());
        publisher.findViewById(R.id.done).performClick();
        await(publisher::isFinishing);
        // Publish returns no data, and only its result code matters to MainActivity.
        shadowOf(main).receiveResult(publish, shadowOf(publisher).getResultCode(), null);

        final ListView profile = (ListView) main.findViewById(R.id.profile_list);
        // The publish result reloads the profile, which then holds the one new photo, owned by me.
        await(() -> profile.getAdapter().getCount() == 1);
        assertEquals(me, ((LinkArrayAdapter) profile.getAdapter()).getItem(0).user_key);
    }
}
