package com.caltario.howoldiam;

import android.graphics.Bitmap;
import android.os.Looper;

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

    public static File jpeg(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3bbafe);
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
