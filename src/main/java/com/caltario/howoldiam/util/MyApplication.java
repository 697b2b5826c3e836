/*
 * Runs once at process start: starts crash reporting, appends this install's id to the upload URL,
 * loads the bold font, and hands the preferences to AgeSaver.
 */
package com.caltario.howoldiam.util;

import android.app.Application;
import android.graphics.Typeface;

import com.splunk.mint.Mint;

public class MyApplication extends Application {
    public static final boolean RELEASE_AD = true;
    public static final boolean LIVE_SERV = true;
    public static final boolean INIT_MINT = true;

    @Override
    public void onCreate() {
        super.onCreate();
        if(RELEASE_AD && INIT_MINT) Mint.initAndStartSession(this.getBaseContext(), "YOUR_MINT_API_KEY");
        if(LIVE_SERV) Const.URL_UPLOAD_PHOTO += Const.getUUID(getApplicationContext());

        Const.tf2 = Typeface.createFromAsset(getAssets(), "arialbd.ttf");

        // Depends on getUUID having run above, because that call fills Const.prefs.
        AgeSaver.initialize(Const.prefs);
    }
}
