/*
 * Callback that receives a new brush size as a float.
 */
package com.meldavel.androidtracker.listeners;

public interface OnBrushSizeChangedListener{
	void brushSizeChanged(float size);
}
