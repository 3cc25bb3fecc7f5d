/*
 * Callback that receives a new brush color as an int.
 */
package com.meldavel.androidtracker.listeners;

public interface OnBrushColorChangedListener{
	void brushColorChanged(int color);
}
