/*
 * A key and value pair, both stored exactly as passed.
 */
package com.meldavel.androidtracker.models;

public class SpAdExtra {

    public String key;
    public String value;

    public SpAdExtra(String key, String value) {
        this.key = key;
        this.value = value;
    }


}
