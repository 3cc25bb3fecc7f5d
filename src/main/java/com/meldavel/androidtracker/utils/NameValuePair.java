package com.meldavel.androidtracker.utils;

/**
 * One name and value of a form post (SPNetworkAsyncTask encodes them into the request body).
 */
public class NameValuePair {
    private final String name;
    private final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
