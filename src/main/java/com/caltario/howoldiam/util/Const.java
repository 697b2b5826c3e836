/*
 * Collects server endpoint URLs built from one base address, paging sizes, preference keys and
 * colours, plus helpers that assemble request URLs. getUUID loads or creates a per-install id and
 * fills prefs. The age helpers pass it a null Context, so getUUID must first have run with a real
 * Context. URL_UPLOAD_PHOTO stays mutable so startup code can append that id.
 */
package com.caltario.howoldiam.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;

import java.util.UUID;

public class Const {
    public static final String TEMP_IMAGE_FILENAME = "how_old_i_am_temp_file.jpg";

    public static final String URL_DEV = "dev.example";
    /**
     * The host comes from the howoldiam.server system property, with a built-in fallback when it
     * is unset.
     */
    public static final String URL_LIVE = System.getProperty("howoldiam.server", "203.0.113.10");
    public static final String URL = "http://"+URL_LIVE;
    public static final String PHOTO_PATH = URL + "/uploads/";
    /**
     * PORTION is a compile-time constant, so it can be used before its declaration; this path ends
     * in /get_photos/5.
     */
    public static final String URL_GET_PHOTOS = URL+ "/api/get_photos/"+ Const.PORTION;
    public static final String URL_GET_PHOTOS_RAW = URL + "/api/get_photos/";
    public static final String URL_GET_NEW_PHOTOS = URL+"/api/get_new_photos/"+ Const.PORTION;
    public static final String ADD_LIKE = URL+"/api/add_like";
    public static final String GET_LIKES = URL+"/api/get_likes";
    public static final String IS_LIKED = URL+"/api/is_liked";
    public static final String ADD_USER = URL+"/api/add_user/";
    public static final int PHOTO_SIZE = 640;
    public static final int PORTION = 5;
    /**
     * Equals 20, that is, four portions.
     */
    public static final int PROFILE_LAST = PORTION*4;
    public static final String KEY_UPLOADS = "estimation_done";

    public static String URL_UPLOAD_PHOTO = URL+"/api/add_photo/";

    private static String uuid;
    public static SharedPreferences prefs;

    public static final String PREFS_TAG = "howoldiam";
    public static final String UUID_TAG = "uuid";
    public static final String AGE_TAG = "age";

    public static final String ADD_AGE = URL + "/api/add_age/";
    public static final String GET_AGE = URL + "/api/get_age/";
    public static final String GET_VOICE = URL + "/api/get_voice_quantity/";

    public static Typeface tf2;

    public static final int BLUE = Color.rgb(0x3b, 0xba, 0xfe);
    public static final int PINK = Color.rgb(0xdb, 0x87, 0xf7);
    public static final int GREEN = Color.rgb(0xc7, 0xf7, 0x1f);
    public static final int GRAY = Color.rgb(0xa6,0xa4,0xa4);

    /**
     * Without a cached value, it reads the id from the howoldiam preferences. On the first run it
     * generates a random UUID, registers it with ADD_USER on a background thread, and commits it
     * for later runs. context is used only while prefs is still null.
     */
    public static String getUUID(Context context){
        String u;
        if(uuid != null) u = uuid;
        else {
            if(prefs == null) prefs = context.getSharedPreferences(Const.PREFS_TAG, Context.MODE_PRIVATE);
            u = prefs.getString(Const.UUID_TAG, null);
            if(u==null) {
                u = UUID.randomUUID().toString();
                Log.d("GENERATED_ID", u);
                HttpRoutines.get().executeUrl(Const.ADD_USER + u);
                prefs.edit().putString(Const.UUID_TAG, u)
                        .commit();
            }
        }
        return u;
    }

    public static String getNewPhotoUrl(String fromId) {
        String url = Const.URL_GET_NEW_PHOTOS;
        url+="/"+fromId;
        return url;
    }

    /**
     * Examples: fromId 7 with a null uuid appends /7; a null fromId with uuid u appends /0/u, so
     * the uuid stays the second segment; both null give the bare URL.
     */
    public static String getLoadProfileUrl(String fromId, String uuid) {
        String url = Const.URL_GET_PHOTOS;
        if (fromId!=null) {
            url += "/"+fromId;
        }
        if (uuid!=null) {
            if (fromId==null) url+="/0";
            url +="/" + uuid;
        }
        return url;
    }

    public static String getAddAgeUrl(String photoId, int age) {
        // Produces ADD_AGE + uuid/photoId/age; for example, age 25 ends in /photoId/25.
        return ADD_AGE+getUUID(null)+"/"+photoId+"/"+String.valueOf(age);
    }

    public static String getGetAgeUrl(String photoId) {
        return GET_AGE+getUUID(null)+"/"+photoId;
    }

    public static String getVoiceUrl(String photoId) {
        return GET_VOICE + photoId;
    }
}
