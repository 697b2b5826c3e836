/*
 * Keeps the user's age estimate for each photo in SharedPreferences under the key
 * PHOTOID_<photoId>, for example PHOTOID_42. initialize must be called before saveAge or loadAge.
 */
package com.caltario.howoldiam.util;

import android.content.SharedPreferences;

public class AgeSaver {
    public static final String PHOTO_ID = "PHOTOID";
    private static SharedPreferences prefs;

    public static void initialize(SharedPreferences pPrefs) {
        prefs = pPrefs;
    }

    public static void saveAge(String photoId, int age) {
        prefs.edit().putInt(
                generateKey(photoId), age
        ).commit();
    }

    public static String loadAge(String photoId) {
        int age = prefs.getInt(
                generateKey(photoId), 0
        );

        // Zero is the default for a missing key, so an absent entry comes back as an empty string.
        return age == 0 ? "" : String.valueOf(age);
    }

    private static String generateKey(String photoId) {
        return PHOTO_ID + "_" + photoId;
    }
}
