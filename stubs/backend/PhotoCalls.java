/*
 * Stand-in for the photo calls of the app's backend (uploads to /mobile-chat/chat_upload_handler.asp,
 * the profile gallery and profile calls of chat_handler.asp), part of the BackendServer stand-in.
 * Uploaded images are kept in memory and served back at /mobile-chat/photo.asp?imageid=N.
 */
package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

/** Every image a member uploaded, by where it came from (sourceType / sourceId), with its caption. */
final class PhotoCalls {
    static final int PICTURE = 1, FEED = 2, STATUS = 3, PROFILE = 4;
    static final String PHOTO = "/mobile-chat/photo.asp";

    static final class Image {
        long id;
        long by;
        byte[] jpeg;
        String caption;
        int sourceType;
        long sourceId;
        final List<String> reports = new ArrayList<>();
    }

    final BackendServer s;
    final Map<Long, Image> images = new LinkedHashMap<>();

    private PhotoCalls(BackendServer s) {
        this.s = s;
    }

    static PhotoCalls register(BackendServer s) {
        PhotoCalls p = new PhotoCalls(s);
        s.paths.put(PHOTO, q -> p.images.get(Long.parseLong(q.getOrDefault("imageid", "0"))).jpeg);
        return p;
    }

    /** Stores an uploaded file part (one char per byte) and answers the URL it is served at. */
    String save(BackendServer.Account by, String file, String caption, int sourceType, long sourceId) {
        Image i = new Image();
        i.id = images.size() + 1;
        i.by = by.number();
        i.jpeg = file.getBytes(ISO_8859_1);
        i.caption = caption;
        i.sourceType = sourceType;
        i.sourceId = sourceId;
        images.put(i.id, i);
        return s.url() + PHOTO + "?imageid=" + i.id;
    }

    /** a=postreport of a gallery image (imageid). */
    Object report(Map<String, String> q) throws JSONException {
        BackendServer.Account me = s.acct(q);
        Image i = images.get(Long.parseLong(q.getOrDefault("imageid", "0")));
        if (i == null) {
            return new JSONObject().put("success", 0).put("msg", "This photo is no longer available.");
        }
        i.reports.add(me.number() + ": " + q.getOrDefault("txtReportText", "").trim());
        return BackendServer.ok().put("msg", "Thank you. The photo has been reported to our moderators.");
    }
}
