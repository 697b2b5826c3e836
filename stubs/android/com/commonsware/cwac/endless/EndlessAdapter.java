/*
 * Small working replacement for the CWAC EndlessAdapter library, which is not served: it shows the
 * wrapped adapter's rows and, while appending is on, one pending row after them. When that row is
 * shown, cacheInBackground() runs off the UI thread and appendCachedData() then runs on it; a false
 * result or an exception ends appending until restartAppending().
 */
package com.commonsware.cwac.endless;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class EndlessAdapter extends BaseAdapter {
    private static final String TAG = "EndlessAdapter";

    private final ListAdapter wrapped;
    private boolean keepOnAppending = true;
    private View pendingView;

    public EndlessAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    protected abstract boolean cacheInBackground() throws Exception;

    protected abstract void appendCachedData();

    protected abstract View getPendingView(ViewGroup parent);

    public ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    public void restartAppending() {
        keepOnAppending = true;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (keepOnAppending ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return position < wrapped.getCount() ? wrapped.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position < wrapped.getCount() ? wrapped.getItemId(position) : -1;
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < wrapped.getCount() ? wrapped.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < wrapped.getCount()) {
            return wrapped.getView(position, convertView, parent);
        }
        if (pendingView == null) {
            pendingView = getPendingView(parent);
            new AppendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return pendingView;
    }

    private class AppendTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return cacheInBackground();
            } catch (Exception e) {
                // Unlike the CWAC library, which passes a failure to an overridable
                // onException(pendingView, e) that logs and returns false by default, this stub
                // has no such hook: it always logs, ends appending and skips appendCachedData(),
                // and subclasses cannot choose to keep going.
                Log.e(TAG, "cacheInBackground failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean more) {
            pendingView = null;
            keepOnAppending = more != null && more;
            if (more != null) {
                appendCachedData();
            }
            notifyDataSetChanged();
        }
    }
}
