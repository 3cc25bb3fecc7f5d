package com.lanvalor.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extra data a caller sends with a placements request; it writes its keys into the client data.
 */
public interface YMViewParams {

    void writeTo(JSONObject clientData) throws JSONException;
}
