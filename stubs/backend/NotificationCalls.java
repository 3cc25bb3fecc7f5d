/*
 * Part of the stand-in for the app's backend: the notification calls. Push settings (a=93 read,
 * a=92 save), the push key (a=94), the push open/dismiss log (a=95), the messages sent to the
 * account (a=96) and the daily coaching tip (local_notification_data.asp), and the Coaching pages:
 * the tip (local_notification.asp) and the articles (tracker_content.asp, data.json's top stories).
 * Kept per account in memory; the starting settings, the tips and the messages already sent are
 * notifications.json. A reply to a member's thread, a comment on their post, blog, profile or photo
 * (CommentCalls) and a new follower add a message to that member's list (tell).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

final class NotificationCalls {

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    /** What an account has set and been sent. */
    static final class Push {
        final JSONArray settings;                      // rows as a=93 answers them
        final List<JSONObject> sent = new ArrayList<>(); // a=96 rows, newest last
        final List<JSONObject> log = new ArrayList<>();  // a=95 opens (logtype 1) and dismissals (2)
        String userKey;

        Push(JSONArray settings) {
            this.settings = settings;
        }
    }

    final BackendServer server;
    final JSONObject data;
    final Map<BackendServer.Account, Push> pushes = new HashMap<>();

    private NotificationCalls(BackendServer server) throws IOException, JSONException {
        this.server = server;
        try (InputStream in = NotificationCalls.class.getResourceAsStream("notifications.json")) {
            data = new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
    }

    static NotificationCalls register(BackendServer s) throws IOException, JSONException {
        NotificationCalls n = new NotificationCalls(s);
        s.actions.put("92", n::save);
        s.actions.put("93", n::settings);
        s.actions.put("94", q -> {
            n.push(s.acct(q)).userKey = q.get("userkey");
            return BackendServer.ok();
        });
        s.actions.put("95", q -> {
            JSONObject row = new JSONObject();
            for (String key : new String[] {"sendid", "promptid", "detailid", "logtype"}) {
                row.put(key, q.getOrDefault(key, ""));
            }
            n.push(s.acct(q)).log.add(row);
            return BackendServer.ok();
        });
        s.actions.put("96", q -> BackendServer.ok().put("notifications", new JSONArray(n.push(s.acct(q)).sent)));
        s.paths.put("/iphone/local_notification_data.asp", n::tip);
        s.paths.put("/iphone/local_notification.asp", n::tipPage);
        s.paths.put("/mobile5/tracker_content.asp", n::articles);
        return n;
    }

    /** The account's state, made from the shipped settings and messages on first use. */
    synchronized Push push(BackendServer.Account a) throws JSONException {
        Push p = pushes.get(a);
        if (p == null) {
            p = new Push(new JSONArray(data.getJSONArray("settings").toString()));
            JSONArray sent = data.getJSONObject("sent").optJSONArray(a.info.optString("username"));
            for (int i = 0; sent != null && i < sent.length(); i++) {
                p.sent.add(sent.getJSONObject(i));
            }
            pushes.put(a, p);
        }
        return p;
    }

    /**
     * Adds a message to the member's list (a=96), with the ids NotificationListActivity opens its
     * screen by (jsonExtra: promptid, detailid or username_page). None to a name that is no account
     * here, and none for what one did to one's own things.
     */
    synchronized void tell(BackendServer.Account to, BackendServer.Account by, String title, String message, JSONObject extra) throws JSONException {
        if (to != null && to != by) {
            push(to).sent.add(new JSONObject().put("title", title).put("message", by.info.optString("username") + " " + message)
                    .put("idate", LocalDate.now().format(DATE)).put("jsonExtra", extra));
        }
    }

    /** The start of a post's text, quoted. */
    static String quote(String text) {
        return "\"" + (text.length() > 40 ? text.substring(0, 40) + "..." : text) + "\"";
    }

    /** postreply: the thread's owner and those who subscribed to it hear of the reply (303, the thread). */
    void replied(ChatCalls.Post thread, BackendServer.Account by) throws JSONException {
        tell(thread.by, by, "New reply", "replied to your thread " + quote(thread.entry), new JSONObject().put("promptid", 303).put("detailid", thread.id));
        for (BackendServer.Account a : thread.watching) {
            if (a != thread.by) {
                tell(a, by, "New reply", "replied to the thread " + quote(thread.entry), new JSONObject().put("promptid", 303).put("detailid", thread.id));
            }
        }
    }

    /** feedcomment: the post's owner hears of the comment (308, the post's activity page). */
    void commented(BackendServer.Account owner, BackendServer.Account by, long post, String text) throws JSONException {
        tell(owner, by, "New comment", "commented on your post " + quote(text), new JSONObject().put("promptid", 308).put("detailid", post));
    }

    /** follow: the member followed hears who it is (302, the follower's profile). */
    void followed(BackendServer.Account who, BackendServer.Account by) throws JSONException {
        tell(who, by, "New friend", "added you as a friend", new JSONObject().put("promptid", 302).put("username_page", by.info.optString("username")));
    }

    /** a=93: each group's on/off and send time, and whether a push key is stored. */
    private Object settings(Map<String, String> q) throws JSONException {
        Push p = push(server.acct(q));
        return BackendServer.ok().put("bUserKeyFlag", p.userKey != null && !p.userKey.isEmpty()).put("notifications", p.settings);
    }

    /** a=92: stores the group that prefstoupdate names; the first-run opt-in (both) marks the choices made. */
    private Object save(Map<String, String> q) throws JSONException {
        BackendServer.Account a = server.acct(q);
        Push p = push(a);
        String group = q.getOrDefault("prefstoupdate", "");
        switch (group) {
            case "community":
                set(p, q.get("setcommunity"), null, 300, 301, 302, 303);
                break;
            case "meal":
                set(p, q.get("setbreakfast"), q.get("timebreakfast"), 304);
                set(p, q.get("setlunch"), q.get("timelunch"), 305);
                set(p, q.get("setdinner"), q.get("timedinner"), 306);
                break;
            case "premium":
                set(p, q.get("setcoachreply"), null, 309);
                break;
            case "both":
                set(p, q.get("setcommunity"), null, 300, 301, 302, 303);
                set(p, q.get("setmealall"), q.get("timebreakfast"), 304);
                set(p, q.get("setmealall"), q.get("timelunch"), 305);
                set(p, q.get("setmealall"), q.get("timedinner"), 306);
                a.info.put("notificationsSet", true);
                break;
            default:
                return new JSONObject().put("success", 0).put("msg", "Unknown notification group: " + group);
        }
        return BackendServer.ok();
    }

    private static void set(Push p, String onOff, String time, int... ids) throws JSONException {
        for (int i = 0; i < p.settings.length(); i++) {
            JSONObject row = p.settings.getJSONObject(i);
            for (int id : ids) {
                if (row.getInt("notifID") == id) {
                    row.put("bStatus", "on".equals(onOff));
                    if (time != null && time.matches("\\d\\d:\\d\\d")) {
                        row.put("sendtime", time);
                    }
                }
            }
        }
    }

    /** local_notification_data.asp: the tip for the day counted from the first launch. */
    private Object tip(Map<String, String> q) throws JSONException {
        server.acct(q);
        LocalDate day = LocalDate.parse(q.get("dt"), DATE);
        long n = ChronoUnit.DAYS.between(LocalDate.parse(q.get("dtFirstLaunch"), DATE), day);
        JSONArray tips = data.getJSONArray("tips");
        if (n < 0) {
            return new JSONObject().put("bIsError", "1");
        }
        return new JSONObject(tips.getJSONObject((int) (n % tips.length())).toString()).put("bIsError", "0");
    }

    /** local_notification.asp: the day's tip, linked to its screen; with no dtFirstLaunch (WebviewActivity's) counted from dt. */
    private Object tipPage(Map<String, String> q) throws JSONException {
        q.putIfAbsent("dtFirstLaunch", q.get("dt"));
        JSONObject t = (JSONObject) tip(q);
        return "<html><body><h1>Today's Tip</h1>" + ("1".equals(t.getString("bIsError")) ? "<p>There is no tip for " + q.get("dt") + ".</p>"
                : "<p>" + ChatCalls.html(t.getString("alert_message")) + "</p><p><a href=\"sparkpeopletracker://" + t.getString("app_screen")
                        + "\">Go to " + t.getString("app_screen") + "</a></p>") + "</body></html>";
    }

    /** tracker_content.asp: the articles, each linked to its page; id= names one. */
    private Object articles(Map<String, String> q) throws JSONException {
        JSONArray stories = server.data.getJSONArray("topStories");
        StringBuilder page = new StringBuilder("<html><body><h1>Articles</h1>");
        for (int i = 0; i < stories.length(); i++) {
            JSONObject a = stories.getJSONObject(i);
            if (!q.containsKey("id")) {
                page.append("<p><a href=\"").append(a.getString("link")).append("\">").append(ChatCalls.html(a.getString("title"))).append("</a></p>");
            } else if (a.getString("link").endsWith("id=" + q.get("id"))) {
                return "<html><body><h1>" + ChatCalls.html(a.getString("title")) + "</h1><p>" + ChatCalls.html(a.getString("text")) + "</p></body></html>";
            }
        }
        return q.containsKey("id") ? "<html><body><p>This article could not be found.</p></body></html>" : page.append("</body></html>");
    }
}
