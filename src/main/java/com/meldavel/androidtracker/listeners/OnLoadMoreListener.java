/*
 * Callback with no arguments, signalling that more items should be loaded.
 */
package com.meldavel.androidtracker.listeners;

public interface OnLoadMoreListener {
    void onLoadMore();
}
