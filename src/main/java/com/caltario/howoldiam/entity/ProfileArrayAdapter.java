/*
 * Lists the photo links requested for the key from Const.getUUID(null), each row showing age, mark
 * count and like count, with a share button that hands the photo path and stats view to a
 * callback. loadMore requests the page after the last photo id; onLoadComplete appends it and
 * requests the next one. Refresh clears the list and starts over. Rows are reused through a
 * ViewHolder that cancels the previous like-count lookup before rebinding.
 */
package com.caltario.howoldiam.entity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltario.howoldiam.R;
import com.caltario.howoldiam.util.Const;
import com.caltario.howoldiam.util.HttpRoutines;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;

public class ProfileArrayAdapter extends LinkArrayAdapter implements LinkListLoader
{
	private static final int LAYOUT_RES		= R.layout.profile_row;
	private IShareButtonCallback shareButtonCallback;
    private SwipeRefreshLayout srf;

    private boolean locked;

	/**
	 * Row views plus the running like-count lookup, with the same identity-checked handle scheme
	 * as the feed adapter.
	 */
	public class ViewHolder {
	    private View shareButton;
	    ImageView imageView;
	    private View photoStatsLayout;
		public TextView ageText;
		public TextView marksAmountText;
		public TextView likesTextView;
		View progress;
		
		private GetLikesTask getLikesTask;
        public synchronized void setGetLikesTask(GetLikesTask async) {
            getLikesTask = async;
        }
        public synchronized void cancelGetLikesTask() {
            if(getLikesTask!=null)
                getLikesTask.cancel(false);
        }
        public synchronized void removeGetLikesTask(GetLikesTask async) {
            if(getLikesTask==async)
                getLikesTask=null;
        }
	}
    /**
     * Receives the photo path and the stats view when the share button is tapped.
     */
    public interface IShareButtonCallback
    {
        void sharePhoto(String path, View statsLayout);
    }
	
	
	public ProfileArrayAdapter(Context context, IShareButtonCallback shareButtonCallback)
	{
		super(context, LAYOUT_RES);
		this.shareButtonCallback = shareButtonCallback;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Link link = getItem(position);
		ViewHolder h;
		if (convertView == null)
		{
			convertView = View.inflate(this.getContext(), LAYOUT_RES, null);

			h = new ViewHolder();
			h.shareButton		= convertView.findViewById(R.id.button_share);
			h.imageView			= (ImageView) convertView.findViewById(R.id.imageView);
			h.photoStatsLayout = convertView.findViewById(R.id.photo_stats);
			h.ageText			= (TextView) h.photoStatsLayout.findViewById(R.id.ageTextView);
			h.marksAmountText	= (TextView) h.photoStatsLayout.findViewById(R.id.marks_amount);
			h.likesTextView	= (TextView) h.photoStatsLayout.findViewById(R.id.likes_text);
			h.progress			= convertView.findViewById(R.id.progressBar1);
			
            h.ageText.setTypeface(Const.tf2);
            h.marksAmountText.setTypeface(Const.tf2);
            h.likesTextView.setTypeface(Const.tf2);
			
			convertView.setTag(h);
		}
		else
		{
			h = (ViewHolder) convertView.getTag();
			// Cancelling keeps a late count for the previous link from landing in this reused row.
			h.cancelGetLikesTask();
		}

		// Clears the previous link's values so they don't show while the new lookups run.
		h.ageText.setText(null);
		h.marksAmountText.setText(null);
		h.likesTextView.setText(null);
		// Fills the age and mark texts for this photo, passing the progress view as well.
		HttpRoutines.get().getUserAgeAndCount(link.photo_id, h.ageText, h.marksAmountText, h.progress);
		UrlImageViewHelper.setUrlDrawable(h.imageView, link.path);

        // The thread pool executor lets likes for many rows load in parallel instead of one after
        // another.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
            new GetLikesTask(h,link).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        else
            new GetLikesTask(h,link).execute((Void[])null);

		// Final copy so the anonymous listener can capture the holder.
		final ViewHolder holder = h;
		h.shareButton.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View v)
			{
			    // The button is disabled only while sharePhoto runs, which happens synchronously
			    // on this thread.
			    v.setEnabled(false);
			    shareButtonCallback.sharePhoto(link.path, holder.photoStatsLayout);
			    v.setEnabled(true);
			}
		});
		
		return convertView;
	}
	
	@Override
	public void onLoadBegin() {}
	
	@Override
	public boolean onLoadComplete(ArrayList<Link> result) {
	    // Returns true only when a non-empty page arrived.
	    boolean success = false;
        if(result!=null && result.size()!=0)
        {
            setNotifyOnChange(false);
            for(Link link : result) {
                add(link);
            }
            notifyDataSetChanged();
            success = true;
            // keep requesting pages until the server returns an empty list
            loadMore(false);
            // The refresh spinner stops after the first page, while later pages keep loading.
            if(srf!=null)
                srf.setRefreshing(false);
        } else {
            if(srf!=null)
        		srf.setRefreshing(false);
        }
        return success;
	}

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public void setLocked(boolean b) {
        locked = b;
    }
    
    public void refresh(SwipeRefreshLayout srf) {
        this.srf = srf;
        loadMore(true);
    }
    
    /**
     * Clearing first makes getLastPhotoIdOrNull return null, so the request starts from the first
     * page.
     */
    public void loadMore(boolean clear) {
        if(clear)
            clear();
        HttpRoutines.get().getLinkList(this, Const.getUUID(null), getLastPhotoIdOrNull());
    }
    
    /**
     * Unlike the feed version it never changes visibility; a failed lookup leaves the count text
     * blank, since getView cleared it.
     */
    private class GetLikesTask extends AsyncTask<Void, Void, String> {
        private final ViewHolder h;
        private final Link link;
        
        public GetLikesTask(ViewHolder h, Link link) {
            this.h=h;
            this.link = link;
            
            h.setGetLikesTask(GetLikesTask.this);
        }

        @Override
        protected String doInBackground(Void... params) {
            return HttpRoutines.getLikes(link.photo_id);
        }
        
        @Override
        protected void onPostExecute(String result) {
            // Caching on the link keeps the count for later use.
            if(result!=null) {
                link.likes = result;
                h.likesTextView.setText(result);
            }
            h.removeGetLikesTask(GetLikesTask.this);
        }
    }

}
