/*
 * Requests ad placements from the ad server and inflates their layouts. On a worker thread,
 * downloadPlacements posts client data through fetchJson: device data plus each placement's id,
 * container width and optional tag. For each returned entry it then builds an XML pull parser over
 * a layout template, taken from TemplateCache while fresh or else downloaded and cached. On the UI
 * thread, deliverPlacements clears each matched container, initializes the placement with its
 * parser and the screen density, marks placements the server skipped, and reports the list or an
 * error to the delegate. The dataJson, parsers and fetchException fields carry state from the
 * background step to the UI step.
 */
package com.lanvalor.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lanvalor.sdk.util.HttpRequests;
import com.lanvalor.sdk.util.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The input is the ad server URL in params[0]. The Boolean result tells deliverPlacements whether
 * the server's placement list was read through without a request-wide error.
 */
class FetchPlacementsTask extends AsyncTask<String, Void, Boolean> {

    /**
     * The requested placements, which is also the list handed to the delegate on success.
     */
    private final List<YMPlacement> placements;
    /**
     * Filled in the background step and read in deliverPlacements. A placement whose template
     * could not be loaded has no entry here, so its lookup yields null.
     */
    private final HashMap<String, XmlPullParser> parsers;
    /**
     * Matches server entries to requested placements. If ids repeat, only the last placement with
     * that id is kept.
     */
    private final HashMap<String, YMPlacement> placementsById;
    private final YMFetchPlacementsDelegate delegate;
    /**
     * May be null, in which case buildClientData creates it. Otherwise buildClientData adds its
     * keys to the caller's object in place.
     */
    private JSONObject clientData;
    private JSONObject dataJson;
    private final Context context;
    /**
     * Set wherever the request fails as a whole. deliverPlacements passes it to the delegate only
     * when the result is false.
     */
    private Exception fetchException;

    FetchPlacementsTask(List<YMPlacement> placements, YMFetchPlacementsDelegate delegate, JSONObject clientData, Context context) {
        this.delegate = delegate;
        this.clientData = clientData;
        this.placements = placements;
        this.context = context;
        this.parsers = new HashMap<String, XmlPullParser>();
        this.placementsById = new HashMap<String, YMPlacement>();
        for (YMPlacement placement : this.placements) {
            this.placementsById.put(placement.placementId, placement);
        }
    }

    /**
     * Device-data keys, "pl" and "crt" overwrite any caller key of the same name. Each placement
     * contributes its id, its container width in density-independent pixels as "cwdip", and its
     * transformationTag as "tt" when one is set.
     */
    private JSONObject buildClientData() throws JSONException {
        float density = YMSdk.instance.getAppContext().getResources().getDisplayMetrics().density;
        JSONArray jsonPlacements = new JSONArray();
        if (clientData == null) {
            clientData = new JSONObject();
        }

        //Add collected device data
        JSONObject collectedData = YMDataCollector.sharedInstance().getDeviceData(YMSdk.instance.getAppContext());
        for (Iterator<String> iter = collectedData.keys(); iter.hasNext();) {
            String key = iter.next();
            clientData.put(key, collectedData.get(key));
        }

        //Add placements data
        for (YMPlacement placement : this.placements) {
            JSONObject placementObj = new JSONObject();
            placementObj.put("id", placement.placementId);

            Logger.debug(YMSdk.TAG, "Activity screen density: " + density);
            Logger.debug(YMSdk.TAG, "Container pixel width: " + placement.containerView.getWidth());
            Logger.debug(YMSdk.TAG, "Container pixel measured width: " + placement.containerView.getMeasuredWidth());
            Logger.debug(YMSdk.TAG, "Container DPI measured width: " + placement.containerView.getWidth() / density);

            // The cast truncates: a 1080 px container at density 2.625 gives 411.4, which is sent
            // as 411. A container not yet laid out reports width 0 and sends 0.
            int width = (int) (placement.containerView.getWidth() / density);
            placementObj.put("cwdip", width);

            // Null and empty tags are both left out.
            if (!TextUtils.isEmpty(placement.transformationTag)) {
                placementObj.put("tt", placement.transformationTag);
            }

            jsonPlacements.put(placementObj);
        }
        clientData.put("pl", jsonPlacements);
        // Request creation time in milliseconds since the epoch.
        clientData.put("crt", System.currentTimeMillis());

        Logger.debug(YMSdk.TAG, "YM client data: " + clientData.toString());

        // The debugging callback gets the same object that is later posted, so any change it makes
        // goes into the request.
        if (YMSdk.instance.debug && YMSdk.instance.debuggingDelegate != null) {
            YMSdk.instance.debuggingDelegate.onPostDataCreated(clientData);
        }
        return clientData;
    }

    /**
     * Any entry carrying "error_code" aborts the whole loop, with a specific message for "UNKP".
     * The request then counts as failed even if earlier entries already got parsers.
     */
    protected Boolean downloadPlacements(String... params) {
        boolean response = false;
        try {
            // fetchJson returns null on any failure, which leaves response false, so
            // deliverPlacements reports the recorded exception.
            dataJson = fetchJson(params[0]);
            if (dataJson != null) {
                // A response without a "data" array, or an entry lacking "layout_data_url" or
                // "placement_id", throws JSONException and fails the whole request.
                JSONArray data = dataJson.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject objData = data.getJSONObject(i);
                    if (objData.has("error_code")) {
                        String errorCode = objData.getString("error_code");
                        if (errorCode.equals("UNKP")) {
                            throw new RuntimeException("Server error - unknown placement.");
                        } else {
                            throw new RuntimeException("Server error code " + errorCode);
                        }
                    }
                    String layoutDataUrl = objData.getString("layout_data_url");
                    String placementId = objData.getString("placement_id");
                    Logger.debug(YMSdk.TAG, "Template url: " + layoutDataUrl);
                    Exception exception = null;
                    // Template failures stay per placement. The exception is stored on the
                    // matching requested placement and the loop moves on, while for an id that was
                    // not requested it is only logged.
                    try {
                        XmlPullParser parser = createParser(placementId, layoutDataUrl);
                        this.parsers.put(placementId, parser);
                    } catch (MalformedURLException e) {
                        exception = e;
                        Logger.error(YMSdk.TAG, "Malformed xml data url: " + layoutDataUrl + " ex: " + e);
                    } catch (IOException e) {
                        exception = e;
                        Logger.error(YMSdk.TAG, "Error connecting to " + layoutDataUrl + ". ex: " + e);
                    } catch (XmlPullParserException e) {
                        exception = e;
                        Logger.error(YMSdk.TAG, "Failed to parse xml data from: " + layoutDataUrl + " ex:" + e.toString());
                    } catch (Exception e) {
                        exception = e;
                        Logger.error(YMSdk.TAG, "Failed to download xml layout data from: " + layoutDataUrl + " ex:" + e.toString());
                    }
                    if (exception != null) {
                        YMPlacement placement = this.placementsById.get(placementId);
                        if (placement != null) {
                            placement.exception = exception;
                        }
                    }
                }
                // True even when some templates failed, since those failures travel on the
                // placements.
                response = true;
            }
        } catch (IOException e) {
            Logger.error(YMSdk.TAG, "Network exception", e);
            fetchException = e;
        } catch (JSONException e) {
            Logger.error(YMSdk.TAG, "JSON parsing exception:", e);
            fetchException = e;
        } catch (Exception e) {
            Logger.error(YMSdk.TAG, "Exception fetching placements", e);
            fetchException = e;
        }
        return response;
    }

    /**
     * Posts two form fields, "req" holding the client data JSON text and a fixed "sdk" value, then
     * parses the reply as a JSON object. Any exception from building the data, sending the request
     * or parsing the reply is caught here, stored in fetchException and turned into a null return.
     */
    protected final JSONObject fetchJson(String adServerUrl) throws IOException {
        JSONObject dataJson = null;
        try {
            JSONObject jsonData = buildClientData();
            Logger.debug(YMSdk.TAG, "Post body: " + jsonData);

            List<NameValuePair> values = new ArrayList<NameValuePair>();
            values.add(new BasicNameValuePair("req", jsonData.toString()));
            values.add(new BasicNameValuePair("sdk", "2.1.5"));

            String data = HttpRequests.httpPost(adServerUrl, values, null);
            dataJson = new JSONObject(data);

            // The debug hook sees the parsed reply before placements are read from it.
            if ((YMSdk.isDebugMode()) && YMSdk.instance.debuggingDelegate != null) {
                YMSdk.instance.debuggingDelegate.onFetchPlacementsDataDownloaded(dataJson);
            }
        } catch (Exception e) {
            Logger.error("", "" + e);
            fetchException = e;
            dataJson = null;
        }

        return dataJson;
    }

    /**
     * A template cached within TemplateCache's freshness window is parsed from storage without
     * network access. Otherwise it is downloaded, stored through TemplateCache and parsed. If the
     * download returns null, nothing is cached and the parser comes back with no input set.
     */
    protected final XmlPullParser createParser(String placementId, String url) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

        if (TemplateCache.isTemplateFresh(url)) {
            parser.setInput(new StringReader(TemplateCache.getCachedTemplate(url)));
        } else {
            String template = HttpRequests.httpGet(url);
            if (template != null) {
                if (YMSdk.instance.debug && YMSdk.instance.debuggingDelegate != null) {
                    YMSdk.instance.debuggingDelegate.onPlacementTemplateDownloaded(new StringBuilder(template));
                }
                TemplateCache.cacheTemplate(url, template);
                parser.setInput(new StringReader(template));
            }
        }
        return parser;
    }

    /**
     * Runs on the UI thread, which it needs because it removes and adds views. Here the screen
     * density comes from the default display's metrics, while buildClientData reads it from the
     * app resources.
     */
    protected void deliverPlacements(Boolean result) {
        // Reports the recorded exception to the delegate when downloading failed.
        if (result) {
            try {
                JSONArray jsonPlacements = this.dataJson.getJSONArray("data");

                WindowManager wm = (WindowManager) YMSdk.instance.getAppContext().getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                float density = metrics.density;

                for (int i = 0; i < jsonPlacements.length(); i++) {
                    JSONObject jsonPlacement = jsonPlacements.getJSONObject(i);
                    String placementId = jsonPlacement.getString("placement_id");
                    YMPlacement placement = this.placementsById.get(placementId);
                    // Entries for ids the client did not request are logged and skipped.
                    if (placement == null) {
                        Logger.debug(YMSdk.TAG, "Server returned placement id " + placementId + " which was not requested by the client.");
                    } else {
                        //inflate layout
                        try {
                            // Null when createParser failed for this id, and that null is still
                            // passed on to initialize.
                            XmlPullParser parser = this.parsers.get(placementId);
                            ViewGroup containerView = placement.containerView;
                            //Remove old ads
                            containerView.removeAllViews();
                            // Any exception from initialize is stored on this placement, and the
                            // loop continues with the next entry.
                            placement.initialize(jsonPlacement, containerView, parser, context, density);
                        } catch (Exception exception) {
                            Logger.error(YMSdk.TAG, "Failed to create placement");
                            placement.exception = exception;
                        }
                    }
                }
            } catch (JSONException e) {
                // A JSONException here reports null and the exception to the delegate. The check
                // below still runs afterwards, and the delegate is called again with the placement
                // list.
                if (delegate != null) {
                    delegate.fetchPlacementsCompleted(null, e);
                }
            }
            //Find invalid placements
            for (YMPlacement placement : this.placements) {
                // A placement left without a view gets this exception, which replaces any
                // exception stored on it earlier, such as a template failure.
                if (placement.view == null) {
                    placement.exception = new RuntimeException("Server did not return data for placement id " + placement.placementId);
                }
            }
            // The delegate receives the same list it requested, with per-placement failures
            // recorded in each placement's exception field.
            if (delegate != null) {
                delegate.fetchPlacementsCompleted(this.placements, null);
            }

        } else if (fetchException != null && delegate != null) {
            // Failure is reported only when an exception was recorded and a delegate exists.
            delegate.fetchPlacementsCompleted(null, fetchException);
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Runs off the UI thread because it does all the network I/O.
        return downloadPlacements(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        deliverPlacements(result);
    }

}
