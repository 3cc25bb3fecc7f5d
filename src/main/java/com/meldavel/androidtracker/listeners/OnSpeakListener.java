/*
 * Callback given text to speak and a flag marking it as a feed comment.
 */
package com.meldavel.androidtracker.listeners;

public interface OnSpeakListener {
    void onSpeak(String text, boolean bFeedComment);
}
