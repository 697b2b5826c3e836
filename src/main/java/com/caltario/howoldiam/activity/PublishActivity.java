/*
 * Previews the cropped photo file named by the intent's data Uri and lets the user upload or
 * discard it. The first upload, detected by KEY_UPLOADS missing from the preferences, goes through
 * EstimateActivity. Only when that returns RESULT_OK does the upload start and the key get stored,
 * so later uploads skip that step. Decoding and uploading run on worker threads and report back
 * through a handler on the main thread. The photo file is deleted on cancel, back, decode failure
 * and a 200 upload.
 */
package com.caltario.howoldiam.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.caltario.howoldiam.R;
import com.caltario.howoldiam.util.AdUtil;
import com.caltario.howoldiam.util.BitmapLoader;
import com.caltario.howoldiam.util.Const;
import com.caltario.howoldiam.util.HttpRoutines;

import java.io.File;

public class PublishActivity extends Activity {

    /**
     * Matched in onActivityResult to tell the estimate step's result apart.
     */
    private static final int REQUEST_CODE_ESTIMATE = 101;
    private ProgressDialog pd;
    private File photoFile;
    View uploadButtonsLayout;
    /**
     * Created during construction on the main thread, so the Runnables posted to it run on the UI
     * thread.
     */
    private Handler handler = new Handler();
    AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // With no Uri, the method returns before the ad, the dialog or the buttons are set up.
        // That is why later callbacks check mAdView and pd for null, and clearPhotoFile finds
        // photoFile null.
        if (uri == null) {
            showFailedToast();
            closeActivity();
            return;
        }
        photoFile = new File(uri.getPath());

        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = AdUtil.getAdMobRequest();
        mAdView.loadAd(adRequest);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(100);
        pd.setTitle("Uploading..");
        // A non-cancelable dialog can't be dismissed with back while an upload is running.
        pd.setCancelable(false);
        uploadButtonsLayout = findViewById(R.id.upload_buttons_layout);
        // The buttons stay disabled until the preview has decoded.
        setUploadButtonsEnabled(false);
        View uploadButton = findViewById(R.id.done);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled against double starts; they are re-enabled by a non-OK estimate result
                // or a failed upload.
                setUploadButtonsEnabled(false);
                SharedPreferences prefs = Const.prefs;
                // Only the presence of KEY_UPLOADS is checked; its stored value is never read.
                if (prefs == null) prefs = getSharedPreferences(Const.PREFS_TAG, MODE_PRIVATE);
                if (!prefs.contains(Const.KEY_UPLOADS)) {
                    startActivityForResult(new Intent(getBaseContext(), EstimateActivity.class), REQUEST_CODE_ESTIMATE);
                } else {
                    uploadPhoto();
                }
            }
        });

        View deleteButton = findViewById(R.id.cancel);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUploadButtonsEnabled(false);
                closeActivity();
            }
        });
        final ImageView preview = (ImageView) findViewById(R.id.image_preview);

        progressBar.setVisibility(View.VISIBLE);

        View decorView = getWindow().getDecorView();
        final int maxPhotoSize = Math.min(decorView.getWidth(), decorView.getHeight());
        Log.d(getClass().getSimpleName(), "max photo size = " + maxPhotoSize);
        new Thread(new Runnable() {
            Bitmap bmp;

            @Override
            public void run() {
                // Decodes to at most PHOTO_SIZE in both dimensions off the UI thread. bmp is kept
                // in a field so the posted Runnable can read it.
                bmp = BitmapLoader.decodeFile(photoFile, Const.PHOTO_SIZE, Const.PHOTO_SIZE);
                if (bmp != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            preview.setImageBitmap(bmp);
                            progressBar.setVisibility(View.INVISIBLE);
                            setUploadButtonsEnabled(true);
                        }
                    });
                } else {
                    // toasts must be shown from the UI thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showFailedToast();
                            closeActivity();
                        }
                    });
                }
            }
        }).start();

    }

    /** A disabled layout still passes taps to its buttons, so each button is set as well. */
    private void setUploadButtonsEnabled(boolean enabled) {
        // The layout and both buttons are set together.
        uploadButtonsLayout.setEnabled(enabled);
        findViewById(R.id.done).setEnabled(enabled);
        findViewById(R.id.cancel).setEnabled(enabled);
    }

    private void showFailedToast() {
        Toast.makeText(this, getString(R.string.failed_to_decode_image),
                Toast.LENGTH_LONG).show();
    }

    private void closeActivity() {
        // finish() only schedules the close, so the delete after it still runs.
        finish();
        clearPhotoFile();
    }

    private void clearPhotoFile() {
        if (photoFile != null) {
            photoFile.delete();
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes the activity; the photo file is then deleted like on
        // cancel.
        super.onBackPressed();
        clearPhotoFile();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On RESULT_OK the upload starts and KEY_UPLOADS is stored, so the next tap on done
        // uploads directly. Any other result for this request, such as backing out of the estimate
        // screen, only re-enables the buttons.
        if (requestCode == REQUEST_CODE_ESTIMATE && resultCode == RESULT_OK) {
            uploadPhoto();
            SharedPreferences prefs = Const.prefs;
            if (prefs == null) prefs = getSharedPreferences(Const.PREFS_TAG, MODE_PRIVATE);
            prefs.edit().putInt(Const.KEY_UPLOADS, 1).apply();
        } else if (requestCode == REQUEST_CODE_ESTIMATE) {
            setUploadButtonsEnabled(true);
        }
    }

    private void uploadPhoto() {
        pd.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // uploadPhoto returns a status code and is given the dialog. Only 200 counts as
                // success: it deletes the file and finishes with RESULT_OK. Any other code is
                // shown in a toast, and the buttons are re-enabled for a retry.
                final int c = HttpRoutines.get().uploadPhoto(photoFile, pd);
                if (c == 200) {
                    photoFile.delete();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "upload failed! code:" + c, Toast.LENGTH_SHORT).show();
                            setUploadButtonsEnabled(true);
                        }
                    });
                }
                // Reached after both branches have posted their UI work.
                pd.dismiss();
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        // pd is still null when onCreate returned early for a missing Uri.
        if (pd != null) {
            pd.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }
}
