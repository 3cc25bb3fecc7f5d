/*
 * Callback that receives a feed type code to filter the feed by.
 */
package com.meldavel.androidtracker.listeners;

public interface OnFilterFeedListener {
    void onFilterFeed(int feedType);
}
