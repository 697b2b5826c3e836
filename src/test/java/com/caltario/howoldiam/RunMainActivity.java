/*
 * Drives the launcher screen and dumps the visible text of every feed and profile row to standard
 * output. run takes the adapters from the two lists and waits for loading to end. print then
 * builds each row, and texts collects that row's text depth first.
 */
package com.caltario.howoldiam;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caltario.howoldiam.activity.MainActivity;
import com.caltario.howoldiam.entity.Link;
import com.caltario.howoldiam.entity.PhotoListAdapter;
import com.caltario.howoldiam.entity.ProfileArrayAdapter;
import com.caltario.howoldiam.util.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part for the launcher: runs MainActivity in Robolectric against the backend at
 * howoldiam.server, waits until the lists' loads end, and prints what the feed and the profile
 * show, a line a row. Not part of the test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class RunMainActivity {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        final ListView feed = (ListView) activity.findViewById(R.id.feed_list);
        final ListView profile = (ListView) activity.findViewById(R.id.profile_list);
        final PhotoListAdapter feedAdapter = (PhotoListAdapter) feed.getAdapter();
        final ProfileArrayAdapter profileAdapter = (ProfileArrayAdapter) profile.getAdapter();
        // Keeps selecting the last row so each next feed page gets requested. The wait ends once
        // the wrapper's count equals the loaded links and the profile adapter is no longer locked.
        TestApplication.await(() -> {
            feed.setSelection(feed.getCount() - 1);
            return feedAdapter.getCount() == feedAdapter.getWrappedAdapter().getCount() && !profileAdapter.isLocked();
        });
        print("feed", feed);
        print("profile", profile);
    }

    private static void print(String name, ListView list) throws Exception {
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes every row a new view, so no row is reused and each keeps
            // its own text.
            rows.add(adapter.getView(i, null, list));
        }
        // await needs a condition, so a fixed two-second deadline is used while the looper keeps
        // running.
        final long end = System.currentTimeMillis() + 2000;
        TestApplication.await(() -> System.currentTimeMillis() > end); // the rows' own loads
        for (int i = 0; i < rows.size(); i++) {
            // Items of both lists are read as Link, so each line starts with the photo id.
            StringBuilder line = new StringBuilder(name + " photo " + ((Link) adapter.getItem(i)).photo_id + ":");
            texts(rows.get(i), line);
            System.out.println(line);
        }
    }

    private static void texts(View view, StringBuilder line) {
        // Hidden views are dropped together with all their children. Button is a TextView too, so
        // buttons are dropped here, before the TextView check below.
        if (view.getVisibility() != View.VISIBLE || view instanceof Button) return;
        // Empty text views add nothing, and a TextView is never walked as a group.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            line.append(' ').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), line);
            }
        }
    }
}
