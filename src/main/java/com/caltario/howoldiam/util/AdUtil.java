/*
 * Builds a default AdMob ad request with no extra options set.
 */
package com.caltario.howoldiam.util;

import com.google.android.gms.ads.AdRequest;

public class AdUtil {

	 public static AdRequest getAdMobRequest() {

     return new AdRequest.Builder().build();
	 }

}
