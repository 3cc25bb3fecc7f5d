package com.lanvalor.sdk;

import org.json.JSONObject;

/**
 * Sees, in debug mode, the data the SDK sends and receives: the request body, the placements
 * reply and each downloaded template.
 */
public interface YMDebuggingDelegate {

    void onPostDataCreated(JSONObject postData);

    void onFetchPlacementsDataDownloaded(JSONObject placementsData);

    void onPlacementTemplateDownloaded(StringBuilder template);
}
