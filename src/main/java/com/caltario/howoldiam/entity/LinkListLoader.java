/*
 * Callback contract for asynchronous link-list loads, with a lock flag the loader can set and
 * query.
 */
package com.caltario.howoldiam.entity;

import java.util.ArrayList;

public interface LinkListLoader {
    public void onLoadBegin();
    public boolean onLoadComplete(ArrayList<Link> result);
    public boolean isLocked();
    public void setLocked(boolean b);
}
