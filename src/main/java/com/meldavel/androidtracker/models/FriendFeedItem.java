/*
 * Holds one friend-feed entry as plain public fields, with toString giving the entry text and
 * GetTypeImage choosing the icon from fftype and ffImageUrl.
 */
package com.meldavel.androidtracker.models;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.meldavel.androidtracker.R;

public class FriendFeedItem {
    public long user_number;
    public String ffentry;
    /**
     * Read by GetTypeImage; values 1 through 20 have icons, and any other value yields none unless
     * an image is attached.
     */
    public int fftype;
    public String profileImgURL;
    public String username;
    public String ffdate;
    /**
     * Must be non-null before GetTypeImage is called, since that method calls isEmpty on it.
     */
    public String ffImageUrl;
    public int comments;
    public int likes;
    public String actionId;

    public FriendFeedItem()
    {
    }

    /**
     * Stores every argument as given; the no-arg constructor instead leaves the strings null and
     * the counts zero.
     */
    public FriendFeedItem(long user_number, String ffentry, int fftype, String profileImgURL, String username, String ffdate, String ffImageUrl, int comments, int likes, String actionId) {
        this.user_number = user_number;
        this.ffentry = ffentry;
        this.fftype = fftype;
        this.profileImgURL = profileImgURL;
        this.username = username;
        this.ffdate = ffdate;
        this.ffImageUrl = ffImageUrl;
        this.comments = comments;
        this.likes = likes;
        this.actionId = actionId;
    }

    @Override
    public String toString() {

        // String conversion yields the entry text, which is null for an item from the no-arg
        // constructor.
        return ffentry;
    }

    // Picks the feed icon for the item's type; items with an image always get the photo icon.
    static public Drawable GetTypeImage(FriendFeedItem item, Activity context){
        // Stays null for any fftype outside 1 to 20, such as 0, so callers must handle a null
        // drawable when no image URL is set.
        Drawable rTypeImg = null;
        // Several types share an icon: 3, 10, 11, 12, 18 and 19 map to feed_blog; 6 and 13 to
        // feed_recipe; 7 and 8 to feed_goodie; 9, 15 and 17 to feed_trophy; 14, 16 and 20 to
        // feed_fitness.
        if (item.fftype == 1)
        {
            rTypeImg = context.getResources().getDrawable(R.drawable.feed_messageboard);
        }
        else if (item.fftype == 2)
        {
            rTypeImg = context.getResources().getDrawable(R.drawable.feed_friend);
        }
        else if (item.fftype == 3)
        {
            rTypeImg = context.getResources().getDrawable(R.drawable.feed_blog);
        }
        else if (item.fftype == 4)
        {
            rTypeImg = context.getResources().getDrawable(R.drawable.feed_time);
        }
        else if (item.fftype == 5)
        {
            rTypeImg = context.getResources().getDrawable(R.drawable.feed_photo);
        }
        else if (item.fftype == 6)
        {
            rTypeImg = context.getResources().getDrawable(R.drawable.feed_recipe);
        }
        else if (item.fftype == 7)
        {
            rTypeImg = context.getResources().getDrawable(R.drawable.feed_goodie);
        }
        else if (item.fftype == 8)
        {
            rTypeImg = context.getResources().getDrawable(R.drawable.feed_goodie);
        }
        else if (item.fftype == 9)
        {
            rTypeImg = context.getResources().getDrawable(R.drawable.feed_trophy);
        }
        else if (item.fftype == 10)
        {
            rTypeImg = context.getResources().getDrawable(R.drawable.feed_blog);
        }
        else if (item.fftype == 11)
        {
            rTypeImg = context.getResources().getDrawable(R.drawable.feed_blog);
        }
        else if (item.fftype == 12)
        {
            rTypeImg = context.getResources().getDrawable(R.drawable.feed_blog);
        }
        else if (item.fftype == 13)
        {
            rTypeImg = context.getResources().getDrawable(R.drawable.feed_recipe);
        }
        else if (item.fftype == 14)
        {
            rTypeImg = context.getResources().getDrawable(R.drawable.feed_fitness);
        }
        else if (item.fftype == 15)
        {
            rTypeImg = context.getResources().getDrawable(R.drawable.feed_trophy);
        }
        else if (item.fftype == 16)
        {
            rTypeImg = context.getResources().getDrawable(R.drawable.feed_fitness);
        }
        else if (item.fftype == 17)
        {
            rTypeImg = context.getResources().getDrawable(R.drawable.feed_trophy);
        }
        else if (item.fftype == 18)
        {
            rTypeImg = context.getResources().getDrawable(R.drawable.feed_blog);
        }
        else if (item.fftype == 19)
        {
            rTypeImg = context.getResources().getDrawable(R.drawable.feed_blog);
        }
        else if (item.fftype == 20)
        {
            rTypeImg = context.getResources().getDrawable(R.drawable.feed_fitness);
        }

        // Runs after the type chain so it overrides it: an entry with fftype 2 and a non-empty
        // ffImageUrl returns feed_photo, not feed_friend.
        if (item.ffImageUrl.isEmpty() == false)
        {
            rTypeImg = context.getResources().getDrawable(R.drawable.feed_photo);
        }


        return rTypeImg;
    }


}
