/*
 * Chooses file locations for photos: a timestamped JPEG in a DCIM subfolder for camera shots and a
 * temporary file in the app cache directory.
 */
package com.caltario.howoldiam.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StorageUtil {

    public static File getCameraFile() {
        final File dir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM), "How old am I");
        if(!dir.exists()) dir.mkdirs();
        // Names follow IMG_yyyyMMdd_HHmmss.jpg, so two calls in the same second return the same
        // file.
        return new File(dir, "IMG_" + getDateTime() + ".jpg");
    }

    private final static String getDateTime()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyyMMdd_HHmmss", Locale.US);
        return dateFormat.format(new Date());
    }

    public static File getTempCacheFile(Context context) throws IOException {
        return File.createTempFile("temp", "jpg", context.getCacheDir());
    }
}
