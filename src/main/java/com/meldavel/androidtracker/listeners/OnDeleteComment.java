/*
 * Callback asked to delete the comment at a given position.
 */
package com.meldavel.androidtracker.listeners;

public interface OnDeleteComment {

    void OnDeleteComment(int pos);
}
