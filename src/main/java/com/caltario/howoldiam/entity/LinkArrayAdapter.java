/*
 * Array adapter of Link items whose first and last photo ids serve as paging cursors for loaders.
 */
package com.caltario.howoldiam.entity;

import android.content.Context;
import android.widget.ArrayAdapter;

public class LinkArrayAdapter extends ArrayAdapter<Link>
{
	public LinkArrayAdapter(Context context, int res)
	{
		super(context, res);
	}

	public String getLastPhotoIdOrNull() {
		int c = getCount();
		return c==0?null:getItem(c-1).photo_id;
	}
	
	/**
	 * Unlike the last-id helper it has no empty check, so callers test isEmpty first.
	 */
	public String getFirstPhotoId() {
		return getItem(0).photo_id;
	}

}
