/*
 * Shows the image whose file path arrives in the intent extra and lets the user crop it in a
 * CropImageView. On the continue button it encodes the crop as JPEG into a temporary cache file
 * and returns that file's Uri as the activity result. If the image can't be set, the user sees a
 * toast and the activity finishes with no result. An ad banner is loaded in onCreate and follows
 * the activity's pause, resume and destroy callbacks.
 */
package com.caltario.howoldiam.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.caltario.howoldiam.R;
import com.caltario.howoldiam.util.AdUtil;
import com.caltario.howoldiam.util.StorageUtil;
import com.caltario.howoldiam.view.CropImageView;
import com.splunk.mint.Mint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImageActivity extends Activity {

    private static final String TAG = CropImageActivity.class.getSimpleName();
    /**
     * image file path <String>
     */
    public static final String INTENT_IN_KEY_INPUT_IMAGEPATH = CropImageActivity.class
            .getPackage() + ".imagePath";
    AdView mAdView;
    private CropImageView cropImageView;


    /**
     * Called with the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = AdUtil.getAdMobRequest();
        mAdView.loadAd(adRequest);
        cropImageView = (CropImageView) findViewById(R.id.crop_image_view);

        // get image path from Intent
        String inputPath = getIntent()
                .getStringExtra(INTENT_IN_KEY_INPUT_IMAGEPATH);
        // check it
        if (!cropImageView.setImage(inputPath)) {
            Toast.makeText(this, getString(R.string.failed_to_decode_image),
                    Toast.LENGTH_LONG).show();
            finish();
        }

        View continueButton = findViewById(R.id.button_crop_image);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled on the success path because the activity finishes
                // right after.
                v.setEnabled(false); // to prevent repeated clicks
                File cacheFile = null;
                try {
                    Bitmap bitmap = cropImageView.getCroppedBitmap();
                    // A null crop writes no file and only shows a toast.
                    if (bitmap != null) {
                        Log.d(TAG, "cropped W=" + bitmap.getWidth() + " H=" + bitmap.getHeight());
                        cacheFile = StorageUtil
                                .getTempCacheFile(CropImageActivity.this
                                        .getApplicationContext());
                        if (!cacheFile.exists()) {
                            cacheFile.createNewFile();
                        }
                        FileOutputStream fos = new FileOutputStream(
                                cacheFile);
                        // Quality 80 on the 0–100 JPEG scale; the bytes go straight into the cache
                        // file, which is then closed before its Uri is handed out.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        fos.close();

                        Intent intent = new Intent();
                        // The result carries a file Uri; PublishActivity reads it back with
                        // getData().getPath().
                        intent.setData(Uri.fromFile(cacheFile));

                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        showSomethingWrongToast();
                    }
                } catch (IOException e) {
                    // cacheFile is still null if the failure came before getTempCacheFile
                    // returned, so there is nothing to remove; otherwise the partly written file
                    // is deleted.
                    if (cacheFile != null) {
                        cacheFile.delete();
                    }
                    Mint.logException(e);
                    showSomethingWrongToast();
                }
            }
        });
    }



    private void showSomethingWrongToast() {
        Toast.makeText(this, getString(R.string.sry_smthing_wrong),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPause() {
        // The ad is paused before the superclass call, mirroring onResume, which resumes it after.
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

    /** Called before the activity is destroyed. */
    @Override
    public void onDestroy() {
        // The banner is released here so it does not outlive the activity.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }
}
