/*
 * Tests the estimate screen against the test backend. It checks that typed guesses are sent on
 * scroll and stored both on the server and locally, and that the enter button waits until every
 * listed photo has a guess. It also checks that the reload button shows when the server is down or
 * answers with something other than a list.
 */
package com.caltario.howoldiam.activity;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.caltario.howoldiam.R;
import com.caltario.howoldiam.TestApplication;
import com.caltario.howoldiam.util.AgeSaver;
import com.caltario.howoldiam.util.Const;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static com.caltario.howoldiam.TestApplication.await;
import static com.caltario.howoldiam.TestApplication.read;
import static com.caltario.howoldiam.TestApplication.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EstimateActivityTest {

    @Test
    public void eachGuessIsSentAndKeptAndEnterWaitsForAll() throws Exception {
        File photo = TestApplication.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg"), 40, 40);
        // Both photos belong to another user, so both rows take guesses, and the newer one shows
        // first.
        final String older = TestApplication.uploadAs("other", photo);
        final String newer = TestApplication.uploadAs("other", photo);
        EstimateActivity activity = Robolectric.buildActivity(EstimateActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        final View enter = activity.findViewById(R.id.enter_button);
        await(() -> row(list, newer) != null);

        // Types 3, 5, backspace, 4, which leaves 34.
        TestApplication.type(row(list, newer), 3, 5, -1, 4);
        // An upward drag scrolls the list, and that scroll submits the guess.
        TestApplication.drag(list, -300);
        await(() -> read(Const.getVoiceUrl(newer)).equals("1"));
        assertEquals("34", read(Const.GET_AGE + "other/" + newer));
        assertEquals("34", AgeSaver.loadAge(newer));
        // One of the two photos still lacks a guess, so enter stays off.
        assertFalse(enter.isEnabled());

        await(() -> row(list, older) != null);
        // The third digit is expected to be dropped, since the saved guess is 27.
        TestApplication.type(row(list, older), 2, 7, 9);
        TestApplication.drag(list, -300);
        await(enter::isEnabled);
        assertEquals("27", AgeSaver.loadAge(older));
        enter.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reloadShowsWhenNoServerAnswersOrTheAnswerIsNoList() throws Exception {
        int port = TestApplication.backend.port();
        // With the backend stopped, nothing listens on the port, so the load fails.
        TestApplication.backend.stop();
        EstimateActivity activity = Robolectric.buildActivity(EstimateActivity.class).setup().get();
        final View reload = activity.findViewById(R.id.reload_button);
        await(() -> reload.getVisibility() == View.VISIBLE);

        // Listens on the same loopback port the app is set to use, so a reload reaches this
        // server.
        HttpServer errorPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        errorPage.createContext("/", ex -> {
            byte[] page = "<html>Internal error</html>".getBytes(StandardCharsets.UTF_8);
            // A 200 status with an HTML body: the request succeeds but yields no list.
            ex.sendResponseHeaders(200, page.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(page);
            }
        });
        errorPage.start();
        try {
            reload.performClick();
            await(() -> reload.getVisibility() == View.VISIBLE);
        } finally {
            // Stopped in finally so the port is freed for the next test's backend, which binds the
            // same port.
            errorPage.stop(0);
        }
    }
}
