/*
 * Callback told whether erase mode is now on; SelectedBrushView passes its current flag.
 */
package com.meldavel.androidtracker.listeners;

public interface OnEraseModeChangedListener {
	void EraseModeChanged(boolean bEnabled);
}
