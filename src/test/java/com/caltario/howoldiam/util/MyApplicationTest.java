/*
 * Checks that the app's start registers the device's uuid with the server and builds the upload
 * URL from it. It also checks that the same uuid comes back after the cached preferences are
 * dropped, without a second registration, and that AgeSaver reads back a saved age, giving "" for
 * a key that was never saved.
 */
package com.caltario.howoldiam.util;

import android.content.Context;

import com.caltario.howoldiam.TestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void startRegistersOneUserIdAndKeepsItAcrossStarts() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final String uuid = Const.getUUID(app);
        // Registration happens in the background when the app starts, so the test waits until the
        // server has seen the uuid.
        TestApplication.await(() -> TestApplication.backend.users.contains(uuid));
        assertEquals(Const.URL + "/api/add_photo/" + uuid, Const.URL_UPLOAD_PHOTO);

        Const.prefs = null; // as a new process finds it
        assertEquals(uuid, Const.getUUID(app));
        // Gives any second registration time to reach the server. The set comparison below would
        // then show a new or extra uuid.
        Thread.sleep(300);
        assertEquals(Collections.singleton(uuid), new HashSet<>(TestApplication.backend.users));

        assertNotNull(Const.tf2);
        AgeSaver.saveAge("7", 31);
        assertEquals("31", AgeSaver.loadAge("7"));
        assertEquals("", AgeSaver.loadAge("8"));
    }
}
