/*
 * Callback for editing the feed item at a position, given a hashtag string.
 */
package com.meldavel.androidtracker.listeners;

public interface OnFeedEdit {
    void OnFeedEdit(int pos, String sHashTag);
}
