/*
 * Mutable photo record; likes and isLiked stay null until fetched.
 */
package com.caltario.howoldiam.entity;

public class Link
{
	public String 	path;
	public String 	user_key;
    public String photo_id;
    public String likes;
    public Boolean isLiked;
}
