/*
 * Keeps the footer view and the activity for a food list; the context must be the SpApplication
 * instance because the constructor casts it.
 */
package com.meldavel.androidtracker.models;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.meldavel.androidtracker.extensions.SpApplication;

public class FoodViewFooterWrapper{
    private static final String TAG = "FoodViewFooterWrapper";
	View base;
    Activity mactivity;
    /**
     * Static, so each construction overwrites the one value that all instances share.
     */
    static SpApplication appState;

	public FoodViewFooterWrapper(View base, Context context, Activity pActivity) {
		this.base = base;
        this.mactivity = pActivity;
        appState = (SpApplication)context;
	}



}
