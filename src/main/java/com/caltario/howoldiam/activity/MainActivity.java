/*
 * Runs the app's main screen. A feed list and a profile list share the screen, and two buttons
 * show one of them at a time, while a third button starts the photo chain. The feed list shows a
 * PhotoListAdapter wrapping the feed adapter, and scroll changes go straight to the inner adapter
 * so that a typed guess gets submitted. Taking, cropping and publishing a photo are three
 * activities started for results in turn: onActivityResult moves each finished step to the next
 * one and reloads the profile after publishing. The profile adapter calls back into sharePhoto
 * when a row's share button is pressed.
 */
package com.caltario.howoldiam.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.caltario.howoldiam.R;
import com.caltario.howoldiam.entity.FeedListAdapter;
import com.caltario.howoldiam.entity.PhotoListAdapter;
import com.caltario.howoldiam.entity.ProfileArrayAdapter;
import com.caltario.howoldiam.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The launcher: the feed and the profile, each in its own pull-to-refresh list, and the chain
 * camera, crop, publish.
 */
public class MainActivity extends Activity implements ProfileArrayAdapter.IShareButtonCallback {

    /**
     * These request codes tell onActivityResult which step of camera, crop and publish has just
     * ended, so they only need to differ from each other.
     */
    private static final int REQUEST_CODE_CAMERA = 1;
    private static final int REQUEST_CODE_CROP = 2;
    private static final int REQUEST_CODE_PUBLISH = 3;
    /**
     * Set by takePhoto and read again when the camera returns, because the code reads no path from
     * the camera's result intent.
     */
    private File cameraFile;
    private SwipeRefreshLayout feedSwipe;
    private SwipeRefreshLayout profileSwipe;
    private ProfileArrayAdapter profileAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        feedSwipe = (SwipeRefreshLayout) findViewById(R.id.feed_swipe);
        profileSwipe = (SwipeRefreshLayout) findViewById(R.id.profile_swipe);

        // The list shows the wrapper, but the inner adapter is kept in this local so the scroll
        // listener can reach it.
        final FeedListAdapter feedAdapter = new FeedListAdapter(this, true);
        final PhotoListAdapter photoListAdapter = new PhotoListAdapter(this, feedAdapter);
        ListView feedList = (ListView) findViewById(R.id.feed_list);
        feedList.setAdapter(photoListAdapter);
        // A guess is sent when the list scrolls, as on the estimate screen.
        feedList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                feedAdapter.onAgeSubmit();
            }

            // Left empty because only changes of scroll state matter here, but the interface
            // requires both methods.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        feedSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                photoListAdapter.refresh(feedSwipe);
            }
        });

        profileAdapter = new ProfileArrayAdapter(this, this);
        ((ListView) findViewById(R.id.profile_list)).setAdapter(profileAdapter);
        profileSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                profileAdapter.refresh(profileSwipe);
            }
        });
        // Loads the profile once at start, before any pull.
        profileAdapter.refresh(profileSwipe);

        View.OnClickListener buttons = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.photo_button) {
                    takePhoto();
                } else {
                    // Any clicked view that is neither the photo button nor the feed button counts
                    // as the profile button; only these three buttons get this listener.
                    boolean feed = v.getId() == R.id.feed_button;
                    feedSwipe.setVisibility(feed ? View.VISIBLE : View.GONE);
                    profileSwipe.setVisibility(feed ? View.GONE : View.VISIBLE);
                }
            }
        };
        findViewById(R.id.feed_button).setOnClickListener(buttons);
        findViewById(R.id.profile_button).setOnClickListener(buttons);
        findViewById(R.id.photo_button).setOnClickListener(buttons);
    }

    private void takePhoto() {
        cameraFile = StorageUtil.getCameraFile();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed step ends the whole chain silently, whichever step it was.
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQUEST_CODE_CAMERA) {
            Intent intent = new Intent(this, CropImageActivity.class);
            // Passes the path the camera was told to write to.
            intent.putExtra(CropImageActivity.INTENT_IN_KEY_INPUT_IMAGEPATH, cameraFile.getPath());
            startActivityForResult(intent, REQUEST_CODE_CROP);
        } else if (requestCode == REQUEST_CODE_CROP) {
            // The crop result's data Uri is handed to the publish screen unchanged.
            startActivityForResult(new Intent(this, PublishActivity.class).setData(data.getData()), REQUEST_CODE_PUBLISH);
        } else if (requestCode == REQUEST_CODE_PUBLISH) {
            // After publishing, the profile is reloaded so the new photo shows in it.
            profileAdapter.refresh(profileSwipe);
        }
    }

    /**
     * Draws the photo's stats into a JPEG in the public photo folder, so that the receiving app can
     * read it, and offers it with the photo's URL.
     */
    @Override
    public void sharePhoto(String path, View statsLayout) {
        // The layout must already be measured, because Bitmap.createBitmap rejects a width or
        // height of zero.
        Bitmap bitmap = Bitmap.createBitmap(statsLayout.getWidth(), statsLayout.getHeight(), Bitmap.Config.ARGB_8888);
        statsLayout.draw(new Canvas(bitmap));
        // Uses the same file helper as takePhoto.
        File file = StorageUtil.getCameraFile();
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
        } catch (IOException e) {
            // On a write error the user gets a short message and nothing is shared.
            Toast.makeText(this, getString(R.string.sry_smthing_wrong), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.putExtra(Intent.EXTRA_TEXT, path);
        // The chooser makes the user pick the receiving app each time.
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }
}
