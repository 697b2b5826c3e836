package com.caltario.howoldiam;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.caltario.howoldiam.util.Const;
import com.caltario.howoldiam.util.MyApplication;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import backend.Backend;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the tests start it: MyApplication's own start, against a fresh backend stand-in on
 * the same loopback port each time, after resetting the statics that Robolectric keeps between
 * tests of one run.
 */
public class TestApplication extends MyApplication {
    public static Backend backend;
    private static int port;

    @Override
    public void onCreate() {
        try {
            if (backend != null) backend.stop();
            backend = new Backend(port, Files.createTempDirectory("uploads").toFile());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        port = backend.port();
        System.setProperty("howoldiam.server", "127.0.0.1:" + port);
        Const.prefs = null;
        Const.URL_UPLOAD_PHOTO = Const.URL + "/api/add_photo/";
        super.onCreate();
    }

    /** Runs the main looper and lets the app's threads work until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Presses the keypad keys of a feed row: digits, or -1 for backspace. */
    public static void type(View row, int... keys) {
        ViewGroup keypad = (ViewGroup) row.findViewById(R.id.numbersLayout);
        for (int key : keys) {
            // keys 1-9, 0, backspace, with a divider after each of the first ten
            keypad.getChildAt(key < 0 ? 20 : key == 0 ? 18 : 2 * (key - 1)).performClick();
        }
    }

    /** A finger's drag by dy: upwards scrolls a list on, downwards pulls a swipe layout. */
    public static void drag(View view, int dy) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = dy < 0 ? view.getHeight() - 10 : 10;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 20, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** The shown row of a feed list that holds the photo, or null. */
    public static View row(ListView list, String photoId) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View age = list.getChildAt(i).findViewById(R.id.ageTextView);
            if (age != null && photoId.equals(age.getTag())) return list.getChildAt(i);
        }
        return null;
    }

    public static File jpeg(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3bbafe);
        return jpeg(file, bitmap);
    }

    public static File jpeg(File file, Bitmap bitmap) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Registers another user and uploads a photo as that user; returns the photo id. */
    public static String uploadAs(String user, File photo) throws IOException {
        read(Const.ADD_USER + user);
        HttpPost post = new HttpPost(Const.URL + "/api/add_photo/" + user);
        post.setEntity(MultipartEntityBuilder.create().addBinaryBody("file", photo).build());
        try (InputStream in = new DefaultHttpClient().execute(post).getEntity().getContent()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static String read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
