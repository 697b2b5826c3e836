/*
 * Shows a list of photo links where each row has a digit keypad for entering an age guess and,
 * when enabled, a like button with a like count. getView reuses rows through a ViewHolder: before
 * binding a new link it cancels that row's running like-count and is-liked lookups, then starts
 * fresh ones. Keypad taps edit the row's age text and record the last edited photo id and age in
 * adapter fields, which onAgeSubmit later sends, saves locally and clears. Rows whose link user
 * key matches Const.getUUID(null) hide the keypad and show the meText view instead.
 */
package com.caltario.howoldiam.entity;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.caltario.howoldiam.R;
import com.caltario.howoldiam.util.AgeSaver;
import com.caltario.howoldiam.util.Const;
import com.caltario.howoldiam.util.HttpRoutines;
import com.caltario.howoldiam.util.Util;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class FeedListAdapter extends LinkArrayAdapter
{
    /**
     * Row layout, used both for the superclass and for inflating rows in getView.
     */
    private static final int LAYOUT_RES	= R.layout.image_row;

    /**
     * When false, getView hides the like button and count and starts no like lookups.
     */
    private boolean showLikes;

    /**
     * Most digits the age text accepts; with 2 the typed age runs from 0 to 99.
     */
    private static final int MAX_SIZE	= 2;

    /**
     * Pending age edit waiting for onAgeSubmit, or null when there is none; only the latest edit
     * is kept, so typing in another row replaces it.
     */
    private String changedId = null;
    /**
     * Age paired with changedId; 0 when backspace empties the text.
     */
    private int changedAge = 0;
    
    public FeedListAdapter(Context context, boolean showLikes)
    {
        super(context, LAYOUT_RES);
        this.showLikes = showLikes;
    }

    /**
     * Views of one row plus the lookups currently running for it, guarded by synchronized
     * accessors so a reused row can cancel work started for its previous link.
     */
    private class ViewHolder {
        View hideIfMine;
        ImageView imageView;
        TextView ageTextView;
        View showIfMine;
        ImageView likeButton;
        TextView likesTextView;
        
        private GetLikesTask getLikesTask;
        public synchronized void setGetLikesTask(GetLikesTask async) {
            getLikesTask = async;
        }
        /**
         * cancel(false) lets a running request finish, but AsyncTask then calls onCancelled
         * instead of onPostExecute, so a stale result never reaches the reused views.
         */
        public synchronized void cancelGetLikesTask() {
            if(getLikesTask!=null)
                getLikesTask.cancel(false);
        }
        /**
         * Compares identity, so a finished task from an earlier binding cannot clear the handle of
         * a newer task started after the row was reused.
         */
        public synchronized void removeGetLikesTask(GetLikesTask async) {
            if(getLikesTask==async)
                getLikesTask=null;
        }
        
        private IsLikedTask isLikedTask;
        public synchronized void setIsLikedTask(IsLikedTask async) {
            isLikedTask = async;
        }
        public synchronized void cancelIsLikedTask() {
            if(isLikedTask!=null)
                isLikedTask.cancel(false);
        }
        /**
         * Same identity check as removeGetLikesTask, for the is-liked lookup.
         */
        public synchronized void removeIsLikedTask(IsLikedTask async) {
            if(isLikedTask==async)
                isLikedTask=null;
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Link link = getItem(position);
        ViewHolder h;
        // New rows get a holder and keypad built once; reused rows only need their old lookups
        // cancelled.
        if(convertView==null)
        {
            convertView = View.inflate(this.getContext(), LAYOUT_RES, null);
            h = new ViewHolder();
            h.ageTextView = (TextView) convertView.findViewById(R.id.ageTextView);
            h.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            h.showIfMine = convertView.findViewById(R.id.meText);
            h.hideIfMine = convertView.findViewById(R.id.numbersLayout);
            h.likeButton = (ImageView) convertView.findViewById(R.id.like_button);
            h.likesTextView = (TextView) convertView.findViewById(R.id.likes_textview);
            convertView.setTag(h);
            
            // builds the keypad: digits 1-9, then 0, then backspace, with dividers between keys
            LinearLayout l = (LinearLayout) h.hideIfMine;
            // Util.convertNumberToDrawable receives i itself, so the 0 key shows drawable 10 and
            // backspace shows drawable 11.
            for(int i=1; i<12; i++) {
                ImageView img = new ImageView(getContext());
                img.setImageResource(Util.convertNumberToDrawable(i));
                img.setAdjustViewBounds(true);
                img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                LayoutParams params;
                if(i<11) {
                    int c=i;
                    if(i==10)
                        c=0;
                    img.setOnClickListener(new NumberClickListener(c, h.ageTextView));
                    // Keys split the width by weight; backspace gets 1.2, making it 20% wider than
                    // a digit key.
                    params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
                } else {
                    img.setOnClickListener(new BackspaceClickListener(h.ageTextView));
                    params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.2f);
                }
                img.setLayoutParams(params);
                l.addView(img);
                
                // A divider follows each of the ten digit keys, including 0, so the last divider
                // separates 0 from backspace.
                if(i<11) {
                    View view = new View(getContext());
                    view.setBackgroundColor(Color.WHITE);
                    params = new LayoutParams(getContext().getResources().getDimensionPixelSize(R.dimen.divider_width), getContext().getResources().getDimensionPixelSize(R.dimen.divider_height));
                    params.gravity = Gravity.CENTER_VERTICAL;
                    view.setLayoutParams(params);
                    l.addView(view);
                }
            }
            
            h.ageTextView.setTypeface(Const.tf2);
        }
        else
        {
            h = (ViewHolder) convertView.getTag();
            // Cancels before rebinding so a late result for the previous link cannot overwrite
            // this row.
            h.cancelGetLikesTask();
            h.cancelIsLikedTask();
        }
        
        // Keypad listeners are bound once per row, so they read the current photo id from this tag
        // to know which link an edit belongs to.
        h.ageTextView.setTag(link.photo_id);
        h.ageTextView.setText(AgeSaver.loadAge(link.photo_id));
        // Ownership decides both keypad visibility and whether the like button can ever be
        // enabled.
        boolean mine = link.user_key.equals(Const.getUUID(null));
        if(mine) {
            h.hideIfMine.setVisibility(View.GONE);
            h.showIfMine.setVisibility(View.VISIBLE);
        } else {
            h.hideIfMine.setVisibility(View.VISIBLE);
            h.showIfMine.setVisibility(View.GONE);
        }
        
        UrlImageViewHelper.setUrlDrawable(h.imageView, link.path);
        // Button states: own photo or already liked, disabled; isLiked null, disabled until
        // IsLikedTask answers; false, enabled.
        if(showLikes) {
            if(mine) {
                h.likeButton.setEnabled(false);
                h.likeButton.setOnClickListener(null);
                h.likeButton.setClickable(false);
            } else if(link.isLiked==null) {
                h.likeButton.setEnabled(false);
                // The listener is attached now so IsLikedTask only has to enable the button when
                // the answer is "not liked".
                h.likeButton.setOnClickListener(new LikeButtonOnClickListener(h, link));
                h.likeButton.setClickable(false);

                // From Honeycomb on, execute() runs tasks one after another, so the thread pool
                // executor is chosen to let many rows look up in parallel.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
                    new IsLikedTask(h,link).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
                else
                    new IsLikedTask(h,link).execute((Void[])null);
            } else if(link.isLiked) {
                h.likeButton.setEnabled(false);
                h.likeButton.setOnClickListener(null);
                h.likeButton.setClickable(false);
            } else {
                h.likeButton.setEnabled(true);
                h.likeButton.setOnClickListener(new LikeButtonOnClickListener(h, link));
            }
            String likes = link.likes;
            // Null means no count fetched yet; INVISIBLE keeps the view's layout space so the row
            // does not shift when it arrives.
            if(likes==null) {
                h.likesTextView.setVisibility(View.INVISIBLE);
            } else {
                h.likesTextView.setText(likes);
                h.likesTextView.setVisibility(View.VISIBLE);
            }

            // The count is refreshed on every bind, even when a cached value is already shown.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
                new GetLikesTask(h,link).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
            else
                new GetLikesTask(h,link).execute((Void[])null);
        } else {
            h.likeButton.setVisibility(View.INVISIBLE);
            h.likesTextView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }
    
    /**
     * Registers itself in the holder from its constructor, replacing the handle of any earlier
     * like-count lookup.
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
            // A failed refresh keeps the cached count.
            if(result!=null) {
                // Caching on the link lets the next bind of this item show the count immediately.
                link.likes = result;
                h.likesTextView.setText(result);
                h.likesTextView.setVisibility(View.VISIBLE);
            }
            h.removeGetLikesTask(GetLikesTask.this);
        }
    }

    /**
     * Resolves whether the current user already liked the photo; a failed lookup leaves
     * link.isLiked null so the next bind asks again.
     */
    private class IsLikedTask extends AsyncTask<Void, Void, Boolean> {
        private final ViewHolder h;
        private final Link link;
        
        public IsLikedTask(ViewHolder h, Link link) {
            this.h=h;
            this.link=link;
            h.setIsLikedTask(IsLikedTask.this);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String res = HttpRoutines.isLiked(link.photo_id, Const.getUUID(null));
            Boolean isLiked;
            if(res!=null) {
                // The server answer "1" means liked; any other non-null answer means not liked.
                link.isLiked = res.equals("1");
                isLiked = link.isLiked;
            } else {
                // don't do view updates since something wrong
                isLiked = true;
            }
            // On failure true is returned, which leaves the button disabled.
            return isLiked;
        }
        
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Only a definite "not liked" enables the button.
            if(!aBoolean) {
                h.likeButton.setEnabled(true);
                h.likeButton.setClickable(true);
            }
            h.removeIsLikedTask(IsLikedTask.this);
        }
    }
    
    /**
     * Applies a like locally at once, then sends it to the server in the background.
     */
    private class LikeButtonOnClickListener implements OnClickListener {
        private final ViewHolder h;
        private final Link link;

        public LikeButtonOnClickListener(ViewHolder h, Link link) {
            this.h = h;
            this.link = link;
        }

        @Override
        public void onClick(View v) {
            // Disabling immediately keeps repeated taps from adding more likes.
            v.setEnabled(false);
            v.setClickable(false);
            link.isLiked = true;
            
            String likesStr = link.likes;
            if(likesStr!=null) {
                int likes = Integer.valueOf(likesStr);
                // For example, a cached "12" becomes "13" and is shown right away.
                link.likes = String.valueOf(likes+1);
                h.likesTextView.setText(link.likes);
                // A refresh still running read the count before this like, so it is dropped.
                h.cancelGetLikesTask();
            }

            // The server result is only logged; the local count and liked state stay as set above
            // whatever the server answers.
            AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    String res = HttpRoutines.addLike(link.photo_id, Const.getUUID(null));
                    if(res==null)
                        res="null response";
                    Log.d("addLike result", res);
                    return null;
                }
            };
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
                async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
            else
                async.execute((Void[])null);
        }
    }

    /**
     * Drops the last digit and records the remaining value: "42" becomes "4" with age 4, and "4"
     * becomes empty with age 0; an empty field is left alone.
     */
    private class BackspaceClickListener implements OnClickListener {
        private TextView ageView;

        public BackspaceClickListener(TextView ageView) {
            this.ageView = ageView;
        }

        @Override
        public void onClick(View v) {
            if(ageView.getText().length()!=0) {
                ageView.setText(ageView.getText().subSequence(0, ageView.getText().length()-1));
                int age;
                if(ageView.getText().length()==0) {
                    age = 0;
                } else {
                    age = Integer.parseInt(ageView.getText().toString());
                }
                change((String)ageView.getTag(), age);
            }
        }
    }
    
    /**
     * Appends one digit while the text is shorter than MAX_SIZE and records the parsed value;
     * after "4" then 2 the text is "42" and a third tap is ignored, and "0" then 5 gives "05",
     * recorded as 5.
     */
    private class NumberClickListener implements OnClickListener {
        private int number;
        private TextView ageView;

        public NumberClickListener(int number, TextView ageView) {
            this.number = number;
            this.ageView = ageView;
        }

        @Override
        public void onClick(View v) {
            if(ageView.getText().length()<MAX_SIZE) {
                ageView.setText(ageView.getText()+String.valueOf(number));
                change((String)ageView.getTag(), Integer.parseInt(ageView.getText().toString()));
            }
        }
    }

    /**
     * Returns the photo id whose age was sent, or null if nothing was pending. It sends the age
     * through HttpRoutines, saves it with AgeSaver and clears changedId, so a second call without
     * new edits returns null.
     */
    public String onAgeSubmit() {
        String s;
        if(changedId==null) {
            s = null;
        } else {
            Log.d("onAgeSubmit", "for id="+changedId+" age="+changedAge);
            HttpRoutines.get().executeUrl(Const.getAddAgeUrl(changedId, changedAge));
            AgeSaver.saveAge(changedId, changedAge);
            s = changedId;
            changedId = null;
        }
        return s;
    }

    /**
     * Overwrites any earlier pending edit, whichever row it came from.
     */
    private void change(String id, int age) {
        changedAge = age;
        changedId = id;
    }
}
