/*
 * Callback an implementer runs when asked to scan; no arguments, no result.
 */
package com.meldavel.androidtracker.listeners;

public interface InterfaceScanFrag {
    void fireScan();
}
