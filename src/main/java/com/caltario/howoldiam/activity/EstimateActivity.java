/*
 * Loads a list of photo links from the server into a list and keeps the enter button locked until
 * the user has given an age for every photo that has no saved age. idsToChangeList holds the ids
 * still pending, and maxProgress holds the number of links loaded. Each age the adapter reports as
 * submitted removes one id and recomputes a right inset on the button's layered background, so the
 * button doubles as a progress bar. When no ids remain, the button is enabled and finishes the
 * activity with RESULT_OK.
 */
package com.caltario.howoldiam.activity;

import android.app.Activity;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;

import com.caltario.howoldiam.R;
import com.caltario.howoldiam.entity.FeedListAdapter;
import com.caltario.howoldiam.entity.Link;
import com.caltario.howoldiam.entity.LinkListLoader;
import com.caltario.howoldiam.util.AgeSaver;
import com.caltario.howoldiam.util.Const;
import com.caltario.howoldiam.util.HttpRoutines;

import java.util.ArrayList;
import java.util.List;

public class EstimateActivity extends Activity {

    /**
     * Built with a false flag and filled only by the load callback.
     */
    FeedListAdapter listAdapter;
    View enterButton;
    View reloadButton;
    View progressBar;
    /**
     * The number of links in the last successful load, used as the denominator of the progress
     * inset.
     */
    int maxProgress;
    /**
     * Photo ids still waiting for an age. It is recreated on each successful load and shrinks as
     * ages are submitted.
     */
    List<String> idsToChangeList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estimate);
        reloadButton = findViewById(R.id.reload_button);
        enterButton = findViewById(R.id.enter_button);
        progressBar = findViewById(R.id.progressbar);
        ListView listView = (ListView) findViewById(R.id.listView);
        listAdapter = new FeedListAdapter(getBaseContext(), false);
        listView.setAdapter(listAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Submitted ages are picked up whenever the scroll state changes. onAgeSubmit
                // returns the id just answered, or null. An id that is not pending, because it
                // already had a saved age or was already removed, makes remove() return false and
                // leaves progress unchanged.
                String changedId = listAdapter.onAgeSubmit();
                if (changedId != null) {
                    if (!idsToChangeList.isEmpty()) {
                        if (idsToChangeList.remove(changedId)) {
                            checkEstimations();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setClickable(false);
                setResult(RESULT_OK);
                finish();
            }
        });
        // Locked until checkEstimations finds no pending ids.
        enterButton.setEnabled(false);
        enterButton.setClickable(false);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reload button is shown only after a failed load; it hides itself and
                // retries.
                v.setVisibility(View.GONE);
                loadPhotosToLoad();
            }
        });
        // The button's width is 0 until it has been laid out, so the first inset waits for a
        // layout pass. The listener removes itself so that it runs once.
        enterButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // removeGlobalOnLayoutListener is the name of the method before API 16.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    enterButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    enterButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                // An inset equal to the full width leaves the progress layer with no visible area.
                setInsetRight(enterButton.getWidth());
            }
        });

        loadPhotosToLoad();


    }



    private void checkEstimations() {
        int insetRight;
        int size = idsToChangeList.size();
        if (size == 0) {
            Log.d("size0", "enabling button");
            enterButton.setEnabled(true);
            enterButton.setClickable(true);
            insetRight = 0;
        } else {
            // Integer division happens first. For example, a width of 305 with maxProgress 10 and
            // 4 pending ids gives 305/10 = 30, then 30*4 = 120 px. An empty load gives size 0 and
            // takes the branch above, so maxProgress 0 is never divided by.
            insetRight = enterButton.getWidth() / maxProgress * size;
        }
        setInsetRight(insetRight);
    }

    private void setInsetRight(final int insetRight) {
        Log.d(getClass().getSimpleName(), "inset=" + insetRight);
        // The drawable is loaded and inset on a worker thread, and only the finished drawable is
        // applied to the button on the UI thread in onPostExecute.
        new AsyncTask<Void, Void, LayerDrawable>() {
            @Override
            protected LayerDrawable doInBackground(Void... params) {
                LayerDrawable ld = (LayerDrawable) getResources().getDrawable(R.drawable.enter_button_back);
                // Layer index 1 of enter_button_back is inset from the right only; the other
                // layers are untouched.
                ld.setLayerInset(1, 0, 0, insetRight, 0);
                return ld;
            }

            @SuppressWarnings("deprecation")
            @Override
            protected void onPostExecute(LayerDrawable layerDrawable) {
                if (layerDrawable != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        enterButton.setBackground(layerDrawable);
                    } else {
                        enterButton.setBackgroundDrawable(layerDrawable);
                    }
                }
            }
        }.execute();
    }

    public void loadPhotosToLoad() {
        progressBar.setVisibility(View.VISIBLE);

        // A null result from getLinkList counts as a failed load and brings back the reload
        // button. The locked flag is stored only through isLocked and setLocked.
        HttpRoutines.get().getLinkList(Const.URL_GET_PHOTOS, new LinkListLoader() {
            private boolean locked;

            @Override
            public void onLoadBegin() {

            }

            @Override
            public boolean onLoadComplete(ArrayList<Link> result) {
                if (result != null) {
                    maxProgress = result.size();
                    idsToChangeList = new ArrayList<String>(maxProgress);
                    // Auto-notify is turned off so each add() doesn't refresh the list; one
                    // notifyDataSetChanged after the loop does it once.
                    listAdapter.setNotifyOnChange(false);
                    for (Link l : result) {
                        listAdapter.add(l);
                        // An empty saved age means the photo still needs an estimate.
                        if (AgeSaver.loadAge(l.photo_id).isEmpty()) {
                            idsToChangeList.add(l.photo_id);
                        }
                    }
                    listAdapter.notifyDataSetChanged();
                    checkEstimations();
                } else {
                    reloadButton.setVisibility(View.VISIBLE);
                }
                // The spinner is hidden after both success and failure.
                progressBar.setVisibility(View.INVISIBLE);

                return true;
            }

            @Override
            public boolean isLocked() {
                return locked;
            }

            @Override
            public void setLocked(boolean state) {
                locked = state;
            }
        });


    }
}
