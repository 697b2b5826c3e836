/*
 * Plain stand-in for the ad service's request (Google Mobile Ads), which is not rebuilt here: an
 * empty request that AdView.loadAd takes.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
