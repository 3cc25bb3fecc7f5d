/*
 * Stand-in for the ad server of the app's native-ad SDK (com.lanvalor.sdk), which is an ad service
 * and can't be had here. Plain: it answers the SDK's requests on the backend stand-in's local
 * server: the ads rate (kill switch) per app key, the placements fetch with the ads of the unit
 * asked for, the layout template, and the click tracker. The SDK reaches the fetch through the
 * system property ymsdk.server (read in YMEndpoints), the rest by the URLs given here or through
 * the proxy setting. Ad units, their ads and an account whose ad pages use the SDK ship in ads.json.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

final class AdServer {
    private final BackendServer s;
    private final JSONObject data;
    private final List<JSONObject> clicks = new ArrayList<>();

    private AdServer(BackendServer s) throws IOException, JSONException {
        this.s = s;
        data = new JSONObject(read("ads.json"));
    }

    static String read(String name) throws IOException {
        try (InputStream in = AdServer.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    static void register(BackendServer s) throws IOException, JSONException {
        AdServer ads = new AdServer(s);
        s.accounts.add(new BackendServer.Account(ads.data.getJSONObject("account")));
        JSONObject apps = ads.data.getJSONObject("apps");
        for (Iterator<String> it = apps.keys(); it.hasNext(); ) {
            String app = it.next();
            s.paths.put("/sdk/data/2.1/android/" + app, q -> new JSONObject().put("adsrate", apps.getDouble(app)));
        }
        s.paths.put("/sdk/placements/2.1/android", ads::placements);
        s.paths.put("/sdk/templates/ad_native.xml", q -> read("ad_native.xml"));
        s.paths.put("/sdk/click", ads::click);
    }

    /** The placements fetch: for each placement id in req.pl, its unit's ads, or UNKP for an unknown unit. */
    private Object placements(Map<String, String> q) throws JSONException {
        JSONObject req = new JSONObject(q.get("req"));
        JSONArray pl = req.getJSONArray("pl"), out = new JSONArray();
        for (int i = 0; i < pl.length(); i++) {
            String id = pl.getJSONObject(i).getString("id");
            JSONObject unit = data.getJSONObject("units").optJSONObject(id);
            if (unit == null || !data.getJSONObject("apps").has(req.optString("yaid"))) {
                out.put(new JSONObject().put("placement_id", id).put("error_code", "UNKP"));
                continue;
            }
            JSONArray ads = new JSONArray(), list = unit.getJSONArray("ads");
            for (int n = 0; n < list.length(); n++) {
                JSONObject ad = list.getJSONObject(n);
                JSONObject configurables = new JSONObject().put("link_type", ad.getString("link_type"));
                if (ad.has("app_store_id")) {
                    configurables.put("app_store_id", ad.getString("app_store_id"));
                }
                ads.put(new JSONObject().put("tag", "@id/ad")
                        .put("labels", new JSONArray().put(label("@id/adtitle", ad.getString("title"))).put(label("@id/adtext", ad.getString("text"))))
                        .put("buttons", new JSONArray().put(label("@id/adbutton", ad.getString("button"))))
                        .put("configurables", configurables)
                        .put("actions", new JSONObject().put("primary", new JSONObject().put("tracker_url", s.url() + "/sdk/click?unit=" + id + "&ad=" + n))));
            }
            out.put(new JSONObject().put("placement_id", id).put("layout_data_url", s.url() + "/sdk/templates/" + unit.getString("template") + ".xml").put("ads", ads));
        }
        return new JSONObject().put("data", out);
    }

    static JSONObject label(String tag, String text) throws JSONException {
        return new JSONObject().put("tag", tag).put("text", text);
    }

    /** The click tracker: keeps the click and answers with the ad's page and its clicks so far. */
    private Object click(Map<String, String> q) throws JSONException {
        JSONObject ad = data.getJSONObject("units").getJSONObject(q.get("unit")).getJSONArray("ads").getJSONObject(Integer.parseInt(q.get("ad")));
        clicks.add(new JSONObject().put("unit", q.get("unit")).put("ad", q.get("ad")));
        int count = 0;
        for (JSONObject c : clicks) {
            count += c.getString("unit").equals(q.get("unit")) && c.getString("ad").equals(q.get("ad")) ? 1 : 0;
        }
        return "<html><body><h1>" + ChatCalls.html(ad.getString("title")) + "</h1><p>" + ChatCalls.html(ad.getString("text"))
                + "</p><p>Click " + count + "</p></body></html>";
    }
}
