/*
 * Wraps a LinkArrayAdapter in an EndlessAdapter for paging. Reaching the end of the list runs
 * cacheInBackground to fetch the page after the last photo id into buff, then appendCachedData
 * appends it. Pull-to-refresh instead asks HttpRoutines for links newer than the first photo id,
 * which arrive through onLoadComplete and go to the top.
 */
package com.caltario.howoldiam.entity;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.caltario.howoldiam.util.Const;
import com.caltario.howoldiam.util.HttpRoutines;

import java.util.ArrayList;

public class PhotoListAdapter extends EndlessAdapter implements LinkListLoader
{
	private LinkArrayAdapter adapter;
	private ArrayList<Link> buff;
    private boolean locked;
    private SwipeRefreshLayout srf;

	public PhotoListAdapter(Context context, ListAdapter wrapped)
	{
		super(wrapped);
		// The wrapped adapter must be a LinkArrayAdapter or this cast fails.
		adapter = (LinkArrayAdapter) getWrappedAdapter();
	}

	public void refresh(SwipeRefreshLayout srf) {
	    this.srf = srf;
	    // With nothing loaded there is no first id to refresh from, so the spinner stops and
	    // endless appending restarts from the first page.
	    if(adapter.isEmpty()) {
	        srf.setRefreshing(false);
	        super.restartAppending();
	    } else {
            HttpRoutines.get().getNewLinkList(this, adapter.getFirstPhotoId());
	    }
	}
	
	@Override
	protected boolean cacheInBackground() throws Exception
	{
		buff = HttpRoutines.get().getLinks(Const.getLoadProfileUrl(adapter.getLastPhotoIdOrNull(), null));
		// A null or empty page returns false, which tells EndlessAdapter to stop appending.
		return (buff != null && buff.size() != 0);
	}

	@Override
	protected void appendCachedData()
	{
	    addLinks(buff, false);
	}

    private void addLinks(ArrayList<Link> links, boolean insert)
    {
        if(links!=null && links.size()!=0)
        {
            // Notifications are paused during the loop so the list redraws once after all items
            // are added.
            adapter.setNotifyOnChange(false);
            // Inserting each item at index 0 reverses the batch: [a, b] ends up as b, a at the
            // top.
            for(Link link : links) {
                if(insert)
                    adapter.insert(link, 0);
                else
                    adapter.add(link);
            }
            adapter.notifyDataSetChanged();
        }
    }

	@Override
	protected View getPendingView(ViewGroup parent)
	{
		return new ProgressBar(parent.getContext());
	}

    @Override
    public void onLoadBegin() { }

    @Override
    public boolean onLoadComplete(ArrayList<Link> result) {
        addLinks(result, true);
        srf.setRefreshing(false);
        return true;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public void setLocked(boolean b) {
        locked = b;
    }
}
