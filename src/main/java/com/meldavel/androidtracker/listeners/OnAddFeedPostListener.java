package com.meldavel.androidtracker.listeners;

/**
 * Listener for adding a new feed post
 */
public interface OnAddFeedPostListener {
    void onAddPost();
}
