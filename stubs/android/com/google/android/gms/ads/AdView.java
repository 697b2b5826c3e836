/*
 * Plain stand-in for the ad service's banner view (Google Mobile Ads), which is not rebuilt here:
 * an empty View that layouts hold and that takes the calls the screens make. It shows no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
