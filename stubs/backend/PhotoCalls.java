/*
 * Stand-in for the photo calls of the app's backend (uploads to /mobile-chat/chat_upload_handler.asp,
 * the profile gallery and profile calls of chat_handler.asp), part of the BackendServer stand-in.
 * Uploaded images are kept in memory and served back at /mobile-chat/photo.asp?imageid=N; the gallery,
 * picture detail and upload pages show them.
 */
package backend;

import org.json.JSONArray;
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
    long lastImage;

    private PhotoCalls(BackendServer s) {
        this.s = s;
    }

    static PhotoCalls register(BackendServer s) {
        PhotoCalls p = new PhotoCalls(s);
        s.paths.put(PHOTO, q -> p.images.get(Long.parseLong(q.getOrDefault("imageid", "0"))).jpeg);
        s.paths.put("/mobile-chat/profile-gallery.asp", p::page);
        s.paths.put("/mobile-chat/picture-detail.asp", p::detail);
        s.paths.put("/mobile-chat/picture-upload.asp", q -> "<html><body><h1>" + ChatCalls.html(s.acct(q).info.optString("username")) + ": add a photo</h1>"
                + ChatCalls.form(q, "savepicture") + "<p><input type=\"file\" name=\"uploadedfile\"></p><p>Caption <input name=\"txtCaption\"></p>"
                + "<input type=\"submit\" value=\"Upload\"></form></body></html>");
        s.chat.put("getprofilegallery", p::gallery);
        s.chat.put("deleteimage", p::delete);
        s.chat.put("editcaption", p::caption);
        s.uploads.put("savepicture", q -> {
            BackendServer.Account me = s.acct(q);
            if (q.get("uploadedfile") == null) {
                return fail("Please choose a photo to upload.");
            }
            p.save(me, q.get("uploadedfile"), q.getOrDefault("txtCaption", "").trim(), PICTURE, 0);
            return BackendServer.ok();
        });
        return p;
    }

    static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("success", 0).put("msg", msg);
    }

    BackendServer.Account byName(String name) {
        for (BackendServer.Account a : s.accounts) {
            if (a.info.optString("username").equalsIgnoreCase(name)) {
                return a;
            }
        }
        return null;
    }

    /** A member's images, newest first. */
    List<Image> of(long number) {
        List<Image> list = new ArrayList<>();
        for (Image i : images.values()) {
            if (i.by == number) {
                list.add(0, i);
            }
        }
        return list;
    }

    String url(Image i) {
        return s.url() + PHOTO + "?imageid=" + i.id;
    }

    /** a=getprofilegallery: numtoget images older than lastimageid ("" from the newest). */
    Object gallery(Map<String, String> q) throws JSONException {
        s.acct(q);
        BackendServer.Account who = byName(q.getOrDefault("profileusername", ""));
        if (who == null) {
            return fail("This member could not be found.");
        }
        String last = q.getOrDefault("lastimageid", "");
        int num = Integer.parseInt(q.getOrDefault("numtoget", "30"));
        JSONArray list = new JSONArray();
        boolean more = false;
        for (Image i : of(who.number())) {
            if (!last.isEmpty() && i.id >= Long.parseLong(last)) {
                continue;
            }
            if (list.length() == num) {
                more = true;
                break;
            }
            list.put(new JSONObject().put("photoUrl", url(i)).put("caption", i.caption).put("imageId", String.valueOf(i.id))
                    .put("sourceType", String.valueOf(i.sourceType)).put("sourceId", String.valueOf(i.sourceId)).put("commentCnt", String.valueOf(s.comments.count(CommentCalls.PHOTO, i.id))));
        }
        String lastId = list.length() > 0 ? list.getJSONObject(list.length() - 1).getString("imageId") : "0";
        return BackendServer.ok().put("lastImageId", lastId).put("isMore", more ? "1" : "0")
                .put("viewUsernumber", String.valueOf(who.number())).put("viewUsername", who.info.optString("username")).put("galleryList", list);
    }

    /** The caller's own image, or null. */
    Image own(Map<String, String> q) {
        Image i = images.get(Long.parseLong(q.getOrDefault("imageid", "0")));
        return i != null && i.by == s.acct(q).number() ? i : null;
    }

    Object delete(Map<String, String> q) throws JSONException {
        Image i = own(q);
        if (i == null) {
            return fail("You can only delete your own photos.");
        }
        images.remove(i.id);
        return BackendServer.ok().put("msg", "The photo has been deleted.");
    }

    Object caption(Map<String, String> q) throws JSONException {
        Image i = own(q);
        if (i == null) {
            return fail("You can only edit your own photos.");
        }
        i.caption = q.getOrDefault("txtCaption", "").trim();
        return BackendServer.ok().put("caption", i.caption);
    }

    /** The member's photo page, as the web views load it. */
    Object page(Map<String, String> q) {
        BackendServer.Account me = s.acct(q);
        StringBuilder b = new StringBuilder("<html><body><h1>" + me.info.optString("username") + "'s photos</h1>");
        for (Image i : of(me.number())) {
            b.append("<p><img src=\"").append(url(i)).append("\"><br>").append(i.caption.replace("<", "&lt;")).append("</p>");
        }
        return b.append("</body></html>").toString();
    }

    /** picture-detail.asp?id=N: the picture, its caption, who posted it, and its comments (CommentCalls). */
    Object detail(Map<String, String> q) {
        s.acct(q);
        Image i = images.get(Long.parseLong(q.getOrDefault("id", "0")));
        if (i == null) {
            return "<html><body><p>This photo is no longer available.</p></body></html>";
        }
        String by = s.accounts.stream().filter(a -> a.number() == i.by).findFirst().get().info.optString("username");
        return "<html><body><p><img src=\"" + url(i) + "\"></p><p>" + ChatCalls.html(i.caption) + "</p><p>by " + ChatCalls.profileLink(by) + "</p>"
                + s.comments.section(q, CommentCalls.PHOTO, i.id) + "</body></html>";
    }

    /** Stores an uploaded file part (one char per byte) and answers the URL it is served at. */
    String save(BackendServer.Account by, String file, String caption, int sourceType, long sourceId) {
        Image i = new Image();
        i.id = ++lastImage;
        i.by = by.number();
        i.jpeg = file.getBytes(ISO_8859_1);
        i.caption = caption;
        i.sourceType = sourceType;
        i.sourceId = sourceId;
        images.put(i.id, i);
        return url(i);
    }

    /** a=postreport of a gallery image (imageid). */
    Object report(Map<String, String> q) throws JSONException {
        BackendServer.Account me = s.acct(q);
        Image i = images.get(Long.parseLong(q.getOrDefault("imageid", "0")));
        if (i == null) {
            return new JSONObject().put("success", 0).put("msg", "This photo is no longer available.");
        }
        if (q.getOrDefault("txtReportText", "").trim().isEmpty()) {
            return fail("Please tell us why you are reporting this photo.");
        }
        i.reports.add(me.number() + ": " + q.get("txtReportText").trim());
        return BackendServer.ok().put("msg", "Thank you. The photo has been reported to our moderators.");
    }
}
