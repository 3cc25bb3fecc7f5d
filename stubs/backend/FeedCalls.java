/*
 * Stand-in for the community feed calls of the app's backend (/mobile-chat/chat_handler.asp and the
 * feed post upload) and its pages, part of the BackendServer stand-in. Posts, comments, likes, follows, reports and
 * hashtags live in memory; the shipped members, posts, goal groups and topics are feed.json.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/** The feed: getfeedlist, gethashtaglist, getfeedgoals, savefeedpost, likes, follows, comments, reports. */
final class FeedCalls {
    static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("MM/dd/yyyy h:mm:ss a", Locale.US);
    static final Pattern TAG = Pattern.compile("#([A-Za-z0-9]+)");

    static final class Comment {
        long id;
        long by;
        String text;
        LocalDateTime date;
        LocalDateTime edited;
    }

    static final class Post {
        long id;
        long by;
        String text;
        String goal;
        String icon;
        String photoUrl = "";
        LocalDateTime date;
        final Set<Long> likes = new LinkedHashSet<>();
        final List<Comment> comments = new ArrayList<>();
        final List<String> reports = new ArrayList<>();

        long thread() {
            return 500000 + id;
        }

        Set<String> tags() {
            Set<String> tags = new LinkedHashSet<>();
            for (Matcher m = TAG.matcher(text); m.find(); ) {
                tags.add(m.group(1).toLowerCase(Locale.US));
            }
            return tags;
        }
    }

    final BackendServer s;
    final PhotoCalls photos;
    final JSONObject data;
    final Map<Long, Post> posts = new LinkedHashMap<>();
    final Map<Long, Set<Long>> follows = new HashMap<>();
    long lastComment;

    private FeedCalls(BackendServer s, PhotoCalls photos) throws IOException, JSONException {
        this.s = s;
        this.photos = photos;
        try (InputStream in = FeedCalls.class.getResourceAsStream("feed.json")) {
            data = new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
        JSONArray members = data.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            s.accounts.add(new BackendServer.Account(members.getJSONObject(i)));
        }
        JSONArray shipped = data.getJSONArray("posts");
        for (int i = 0; i < shipped.length(); i++) {
            JSONObject o = shipped.getJSONObject(i);
            Post p = add(o.getLong("by"), o.getString("text"), o.getString("goal"), o.getString("icon"));
            p.date = p.date.minusDays(o.getInt("daysAgo"));
            for (int k = 0; k < o.getJSONArray("likes").length(); k++) {
                p.likes.add(o.getJSONArray("likes").getLong(k));
            }
            JSONArray comments = o.getJSONArray("comments");
            for (int k = 0; k < comments.length(); k++) {
                comment(p, comments.getJSONObject(k).getLong("by"), comments.getJSONObject(k).getString("text"));
            }
        }
    }

    static FeedCalls register(BackendServer s, PhotoCalls photos) throws IOException, JSONException {
        FeedCalls f = new FeedCalls(s, photos);
        s.chat.put("getfeedlist", f::feedList);
        s.chat.put("gethashtaglist", f::topics);
        s.chat.put("getfeedgoals", q -> f.ok(q).put("goalGroupList", f.goalGroups()));
        s.chat.put("likepost", q -> f.like(q, true));
        s.chat.put("unlikepost", q -> f.like(q, false));
        s.chat.put("getfeedlikes", f::likes);
        s.chat.put("follow", q -> f.follow(q, true));
        s.chat.put("unfollow", q -> f.follow(q, false));
        s.chat.put("feedcomment", f::comment);
        // a=postreport is shared: a feed post's carries feedpostid, a gallery image's imageid, a thread's
        // neither (the message boards' call, when registered before this)
        BackendServer.Call thread = s.chat.get("postreport");
        s.chat.put("postreport", q -> q.containsKey("feedpostid") ? f.report(q) : q.containsKey("imageid") || thread == null
                ? photos.report(q) : thread.answer(q));
        s.uploads.put("savefeedpost", f::savePost);
        s.uploads.put("savestatusimage", f::saveStatus);
        s.uploads.put("saveprofile", f::saveProfile);
        s.chat.put("getprofileinfo", f::profile);
        s.paths.put("/mobile-chat/profile.asp", f::profilePage);
        s.paths.put("/mobile-chat/friendfeed-main.asp", q -> q.containsKey("ffId") ? s.comments.activity(q) : f.friendFeedPage(q));
        s.paths.put("/mobile-chat/friends.asp", f::friendsPage);
        s.paths.put("/mobile-chat/feed-prompt.asp", f::promptPage);
        s.paths.put("/images/feed_prompt.png", q -> BackendServer.image("prompt.png"));
        s.paths.put("/mobile-chat/profile-comments.asp", f::commentsPage);
        s.paths.put("/mobile-chat/status-update.asp", q -> "<html><body>" + ChatCalls.form(q, "savestatusimage") + "<p><textarea name=\"txtCaption\">"
                + ChatCalls.html(s.acct(q).info.optString("status")) + "</textarea></p><p>Photo <input type=\"file\" name=\"uploadedfile\"></p>"
                + "<input type=\"submit\" value=\"Update\"></form></body></html>");
        s.paths.put("/mobile-chat/profile_edit.asp", q -> "<html><body>" + ChatCalls.form(q, "saveprofile") + "<p>Title <input name=\"txtTitle\" value=\""
                + ChatCalls.html(s.acct(q).info.optString("title")) + "\"></p><p>Intro <textarea name=\"txtIntro\">" + ChatCalls.html(s.acct(q).info.optString("intro"))
                + "</textarea></p><p>Photo <input type=\"file\" name=\"uploadedfile\"></p><input type=\"submit\" value=\"Save\"></form></body></html>");
        // a=130: the member keeps the user name made for them
        s.actions.put("130", q -> {
            s.acct(q).info.put("usernameGenerated", false);
            return BackendServer.ok();
        });
        return f;
    }

    /** The caller's session is checked first, so an expired one fails every call. */
    JSONObject ok(Map<String, String> q) throws JSONException {
        s.acct(q);
        return BackendServer.ok();
    }

    static JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("success", 0).put("msg", msg);
    }

    BackendServer.Account member(long number) {
        for (BackendServer.Account a : s.accounts) {
            if (a.number() == number) {
                return a;
            }
        }
        return null;
    }

    String name(long number) {
        BackendServer.Account a = member(number);
        return a != null ? a.info.optString("username") : "";
    }

    String photo(long number) {
        BackendServer.Account a = member(number);
        return a != null ? a.info.optString("photo") : "";
    }

    Set<Long> following(long number) {
        return follows.computeIfAbsent(number, k -> new LinkedHashSet<>());
    }

    Post add(long by, String text, String goal, String icon) {
        Post p = new Post();
        p.id = posts.size() + 1;
        p.by = by;
        p.text = text;
        p.goal = goal;
        p.icon = icon;
        p.date = LocalDateTime.now();
        posts.put(p.id, p);
        return p;
    }

    Comment comment(Post p, long by, String text) {
        Comment c = new Comment();
        c.id = ++lastComment;
        c.by = by;
        c.text = text;
        c.date = LocalDateTime.now();
        p.comments.add(c);
        return c;
    }

    Post post(Map<String, String> q) {
        return posts.get(Long.parseLong(q.getOrDefault("feedpostid", "0")));
    }

    JSONObject item(Post p, long me) throws JSONException {
        return new JSONObject().put("externalid", p.thread()).put("threadentry", p.text).put("imageUrl", photo(p.by))
                .put("username", name(p.by)).put("threadDate", WHEN.format(p.date)).put("totalreplies", p.comments.size())
                .put("forumid", 175).put("feedpostid", p.id).put("feedPhotoUrl", p.photoUrl).put("goaltext", p.goal)
                .put("feedGoalIcon", p.icon).put("totallikes", p.likes.size()).put("isUserFriend", following(me).contains(p.by))
                .put("isPostLiked", p.likes.contains(me)).put("feedPostType", p.photoUrl.isEmpty() ? "1" : "2")
                .put("user_number", String.valueOf(p.by));
    }

    JSONObject reply(Comment c) throws JSONException {
        JSONObject r = new JSONObject().put("replyid", c.id).put("replyentry", c.text).put("username", name(c.by))
                .put("replyDate", WHEN.format(c.date)).put("user_number", String.valueOf(c.by)).put("profileImageUrl", photo(c.by));
        return c.edited != null ? r.put("edit_date", WHEN.format(c.edited)) : r;
    }

    /** filter 0 trending (likes and comments, then newest), 1 people followed, 2 new, 3 goal posts, 4 one member's. */
    Object feedList(Map<String, String> q) throws JSONException {
        BackendServer.Account me = s.acct(q);
        String tag = q.getOrDefault("hashtag", "").replace("#", "").toLowerCase(Locale.US);
        int filter = tag.isEmpty() ? Integer.parseInt(q.getOrDefault("filter", "0")) : 2;
        String user = q.getOrDefault("threaduser", "");
        List<Post> list = new ArrayList<>();
        for (Post p : posts.values()) {
            boolean mine = user.isEmpty() ? p.by == me.number() : user.equals(String.valueOf(p.by)) || user.equalsIgnoreCase(name(p.by));
            if ((!tag.isEmpty() && !p.tags().contains(tag)) || (filter == 1 && !following(me.number()).contains(p.by))
                    || (filter == 3 && p.goal.isEmpty()) || (filter == 4 && !mine)) {
                continue;
            }
            list.add(p);
        }
        Comparator<Post> newest = Comparator.comparing((Post p) -> p.date).thenComparingLong(p -> p.id).reversed();
        list.sort(filter == 0 ? Comparator.comparingInt((Post p) -> -(p.likes.size() + p.comments.size())).thenComparing(newest) : newest);
        int page = Math.max(1, q.getOrDefault("viewpage", "").isEmpty() ? 1 : Integer.parseInt(q.get("viewpage")));
        int num = Integer.parseInt(q.getOrDefault("num", "20")), comments = Integer.parseInt(q.getOrDefault("numcomment", "2"));
        JSONArray items = new JSONArray();
        for (Post p : list.subList(Math.min(list.size(), (page - 1) * num), Math.min(list.size(), page * num))) {
            JSONArray replies = new JSONArray();
            for (Comment c : p.comments.subList(Math.max(0, p.comments.size() - comments), p.comments.size())) {
                replies.put(reply(c));
            }
            items.put(item(p, me.number()).put("replyList", replies));
        }
        Map<String, Integer> used = new HashMap<>();
        for (Post p : posts.values()) {
            for (String t : p.tags()) {
                used.merge(t, 1, Integer::sum);
            }
        }
        return BackendServer.ok().put("currPage", String.valueOf(page)).put("nextPage", list.size() > page * num ? String.valueOf(page + 1) : "0")
                .put("threadList", items).put("postprompt", "What's new, " + me.info.optString("username") + "? Share it with the community.")
                .put("moderatorPost", prompt(used)).put("instructions", data.getString("instructions"));
    }

    /**
     * The prompt of the day: feed.json's topics take turns, a day each; its hashtag is the topic's tag
     * most used (by the counts given; the first on a tie), its picture the prompt's placeholder, whose
     * tap opens its details link, the prompt page. No ad goes with it, so those fields are empty.
     */
    JSONObject prompt(Map<String, Integer> used) throws JSONException {
        JSONArray topics = data.getJSONArray("topics");
        JSONObject topic = topics.getJSONObject((int) (java.time.LocalDate.now().toEpochDay() % topics.length()));
        JSONArray tags = topic.getJSONArray("tags");
        String tag = tags.getString(0);
        for (int i = 1; i < tags.length(); i++) {
            tag = used.getOrDefault(tags.getString(i), 0) > used.getOrDefault(tag, 0) ? tags.getString(i) : tag;
        }
        return new JSONObject().put("promptCopy", topic.getString("prompt")).put("imageUrl", s.url() + "/images/feed_prompt.png")
                .put("buttonHashtag", "#" + tag).put("buttonText", "Post to #" + tag).put("overlayImageUrl", "")
                .put("detailsLinkUrl", "/mobile-chat/feed-prompt.asp?tag=" + tag)
                .put("brandedDestinationCopy", "").put("adUnitId", "").put("adUnitWidth", "").put("adUnitHeight", "");
    }

    /** feed-prompt.asp?tag=T: the prompt's topic, its question, and the newest feed posts that carry the tag. */
    Object promptPage(Map<String, String> q) throws JSONException {
        s.acct(q);
        String tag = q.getOrDefault("tag", "").replace("#", "").toLowerCase(Locale.US);
        JSONArray topics = data.getJSONArray("topics");
        StringBuilder page = new StringBuilder("<html><body>");
        for (int i = 0; i < topics.length(); i++) {
            if (topics.getJSONObject(i).getJSONArray("tags").toString().contains("\"" + tag + "\"")) {
                page.append("<h1>").append(ChatCalls.html(topics.getJSONObject(i).getString("title"))).append("</h1><p>")
                        .append(ChatCalls.html(topics.getJSONObject(i).getString("prompt"))).append("</p>");
            }
        }
        List<Post> tagged = newest(p -> p.tags().contains(tag));
        page.append("<h3>#").append(ChatCalls.html(tag)).append("</h3>").append(tagged.isEmpty() ? "<p>No posts with this tag yet.</p>" : "");
        for (Post p : tagged.subList(0, Math.min(10, tagged.size()))) {
            page.append(postHtml(p));
        }
        return page.append("</body></html>");
    }

    /** The topics from feed.json, after a "Trending" one of the tags posts use most. */
    Object topics(Map<String, String> q) throws JSONException {
        Map<String, Integer> counts = new HashMap<>();
        for (Post p : posts.values()) {
            for (String t : p.tags()) {
                counts.merge(t, 1, Integer::sum);
            }
        }
        List<String> used = new ArrayList<>(counts.keySet());
        used.sort(Comparator.comparingInt((String t) -> -counts.get(t)).thenComparing(t -> t));
        JSONArray list = new JSONArray().put(topic("Trending", used.subList(0, Math.min(5, used.size()))));
        JSONArray shipped = data.getJSONArray("topics");
        for (int i = 0; i < shipped.length(); i++) {
            List<String> tags = new ArrayList<>();
            for (int k = 0; k < shipped.getJSONObject(i).getJSONArray("tags").length(); k++) {
                tags.add(shipped.getJSONObject(i).getJSONArray("tags").getString(k));
            }
            list.put(topic(shipped.getJSONObject(i).getString("title"), tags));
        }
        return ok(q).put("hashtagList", list);
    }

    static JSONObject topic(String title, List<String> tags) throws JSONException {
        JSONArray sub = new JSONArray();
        for (String t : tags) {
            sub.put(new JSONObject().put("tagName", "#" + t));
        }
        return new JSONObject().put("title", title).put("subTopicList", sub);
    }

    JSONArray goalGroups() throws JSONException {
        JSONArray groups = new JSONArray(data.getJSONArray("goalGroups").toString());
        for (int i = 0; i < groups.length(); i++) {
            groups.getJSONObject(i).put("goalList", groups.getJSONObject(i).remove("goals"));
        }
        return groups;
    }

    /** aupload=savefeedpost: an empty post is refused; the reply's threadItem goes first in the caller's list. */
    Object savePost(Map<String, String> q) throws JSONException {
        BackendServer.Account me = s.acct(q);
        String text = q.getOrDefault("txtMessageEntry", "").trim();
        if (text.isEmpty()) {
            return fail("Please enter something to post.");
        }
        Post p = add(me.number(), text, q.getOrDefault("goaltext", ""), q.getOrDefault("goalicon", ""));
        if (q.get("uploadedfile") != null) {
            p.photoUrl = photos.save(me, q.get("uploadedfile"), text, PhotoCalls.FEED, p.id);
        }
        return BackendServer.ok().put("user_number", String.valueOf(me.number())).put("threadItem", item(p, me.number()));
    }

    Object like(Map<String, String> q, boolean like) throws JSONException {
        BackendServer.Account me = s.acct(q);
        Post p = post(q);
        if (p == null) {
            return fail("This post is no longer available.");
        }
        if (like ? !p.likes.add(me.number()) : !p.likes.remove(me.number())) {
            return fail(like ? "You already like this post." : "You have not liked this post.");
        }
        return BackendServer.ok().put("totallikes", p.likes.size());
    }

    /** Who liked a post, each with whether the caller follows them. */
    Object likes(Map<String, String> q) throws JSONException {
        BackendServer.Account me = s.acct(q);
        Post p = post(q);
        if (p == null) {
            return fail("This post is no longer available.");
        }
        JSONArray list = new JSONArray();
        for (long by : p.likes) {
            list.put(new JSONObject().put("likeid", p.id * 100000 + by).put("usernumber", String.valueOf(by)).put("username", name(by))
                    .put("profileImageUrl", photo(by)).put("isUserFriend", following(me.number()).contains(by)));
        }
        return BackendServer.ok().put("likeList", list);
    }

    Object follow(Map<String, String> q, boolean follow) throws JSONException {
        BackendServer.Account me = s.acct(q);
        long who = Long.parseLong(q.getOrDefault("followuser", "0"));
        if (member(who) == null || who == me.number()) {
            return fail("This member can't be followed.");
        }
        if (follow) {
            if (following(me.number()).add(who)) {
                s.notifications.followed(member(who), me);
            }
        } else {
            following(me.number()).remove(who);
        }
        return BackendServer.ok().put("msg", (follow ? "You are now following " : "You are no longer following ") + name(who) + ".");
    }

    /** a=feedcomment: messageId 0 adds a comment, otherwise edits the caller's own comment with that id. */
    Object comment(Map<String, String> q) throws JSONException {
        BackendServer.Account me = s.acct(q);
        Post p = post(q);
        String text = q.getOrDefault("txtMessageEntry", "").trim();
        if (p == null) {
            return fail("This post is no longer available.");
        }
        if (text.isEmpty()) {
            return fail("Please enter a comment.");
        }
        long id = Long.parseLong(q.getOrDefault("messageId", "0"));
        if (id == 0) {
            s.notifications.commented(member(p.by), me, p.id, p.text);
            return BackendServer.ok().put("replyItem", reply(comment(p, me.number(), text)));
        }
        for (Comment c : p.comments) {
            if (c.id == id && c.by == me.number()) {
                c.text = text;
                c.edited = LocalDateTime.now();
                return BackendServer.ok().put("replyItem", reply(c));
            }
        }
        return fail("You can only edit your own comments.");
    }

    /** a=postreport of a feed post (it carries feedpostid). */
    Object report(Map<String, String> q) throws Exception {
        BackendServer.Account me = s.acct(q);
        Post p = post(q);
        if (p == null) {
            return fail("This post is no longer available.");
        }
        if (q.getOrDefault("txtReportText", "").trim().isEmpty()) {
            return fail("Please tell us why you are reporting this post.");
        }
        p.reports.add(me.number() + ": " + q.get("txtReportText").trim());
        return BackendServer.ok().put("msg", "Thank you. Your report on " + name(p.by) + "'s post has been sent to our moderators.");
    }

    /** aupload=savestatusimage: the status goes to the feed, its photo also to the gallery. */
    Object saveStatus(Map<String, String> q) throws JSONException {
        BackendServer.Account me = s.acct(q);
        String text = q.getOrDefault("txtCaption", "").trim();
        if (text.isEmpty() && q.get("uploadedfile") == null) {
            return fail("Please enter a status update or choose a photo.");
        }
        Post p = add(me.number(), text, "", "");
        me.info.put("status", text).put("statusPost", p.id);
        if (q.get("uploadedfile") != null) {
            p.photoUrl = photos.save(me, q.get("uploadedfile"), text, PhotoCalls.STATUS, p.id);
        }
        return BackendServer.ok();
    }

    /** aupload=saveprofile: title and intro; a photo becomes the profile picture and joins the gallery. */
    Object saveProfile(Map<String, String> q) throws JSONException {
        BackendServer.Account me = s.acct(q);
        me.info.put("title", q.getOrDefault("txtTitle", "").trim()).put("intro", q.getOrDefault("txtIntro", "").trim());
        if (q.get("uploadedfile") != null) {
            me.info.put("photo", photos.save(me, q.get("uploadedfile"), "Profile photo", PhotoCalls.PROFILE, 0));
        }
        return BackendServer.ok();
    }

    /** Home's status block (a=46): the member's last status, and the newest posts of the member and of those followed. */
    JSONObject home(BackendServer.Account me) throws JSONException {
        Post status = posts.get(me.info.optLong("statusPost"));
        List<Post> list = new ArrayList<>();
        for (Post p : posts.values()) {
            if (p.by == me.number() || following(me.number()).contains(p.by)) {
                list.add(p);
            }
        }
        list.sort(Comparator.comparing((Post p) -> p.date).thenComparingLong(p -> p.id).reversed());
        List<Map.Entry<LocalDateTime, JSONObject>> rows = new ArrayList<>();
        for (Post p : list.subList(0, Math.min(5, list.size()))) {
            rows.add(Map.entry(p.date, new JSONObject().put("user_number", p.by).put("ffentry", p.text).put("fftype", p.photoUrl.isEmpty() ? 1 : 5)
                    .put("profilePhotoURL", photo(p.by)).put("username", name(p.by)).put("ffdate", WHEN.format(p.date))
                    .put("ffImageUrl", p.photoUrl).put("commentcnt", p.comments.size()).put("likecnt", p.likes.size()).put("ffactionid", String.valueOf(p.id))));
        }
        // blog posts (fftype 3: the row's View Blog link opens blog-detail.asp?id=ffactionid)
        for (JSONObject b : s.chats.blogs(n -> n == me.number() || following(me.number()).contains(n))) {
            rows.add(Map.entry(ChatCalls.date(b), new JSONObject().put("user_number", b.getLong("user_number"))
                    .put("ffentry", "New blog post: <b>" + ChatCalls.html(b.getString("blogtitle")) + "</b>").put("fftype", 3)
                    .put("profilePhotoURL", photo(b.getLong("user_number"))).put("username", b.getString("username"))
                    .put("ffdate", b.getString("blogdate")).put("ffImageUrl", "").put("commentcnt", s.comments.count(CommentCalls.BLOG, b.getLong("blogid"))).put("likecnt", 0)
                    .put("ffactionid", String.valueOf(b.getLong("blogid")))));
        }
        rows.sort(Map.Entry.<LocalDateTime, JSONObject>comparingByKey().reversed());
        JSONArray items = new JSONArray();
        for (Map.Entry<LocalDateTime, JSONObject> row : rows.subList(0, Math.min(5, rows.size()))) {
            items.put(row.getValue());
        }
        return new JSONObject().put("status", status != null ? status.text : "").put("statusDate", status != null ? WHEN.format(status.date) : "")
                .put("statusImgUrl", status != null ? status.photoUrl : "").put("friendFeedList", items);
    }

    Object profile(Map<String, String> q) throws JSONException {
        BackendServer.Account me = s.acct(q);
        BackendServer.Account who = photos.byName(q.getOrDefault("profileusername", ""));
        if (who == null) {
            return fail("This member could not be found.");
        }
        return BackendServer.ok().put("username", who.info.optString("username")).put("profilepic", who.info.optString("photo"))
                .put("intro", who.info.optString("intro")).put("title", who.info.optString("title"))
                .put("isPageOwner", who == me).put("isPageOffline", false).put("isPagePrivate", false)
                .put("isUserFriend", following(me.number()).contains(who.number()));
    }

    /** The posts that pass, newest first. */
    List<Post> newest(Predicate<Post> keep) {
        List<Post> list = new ArrayList<>();
        for (Post p : posts.values()) {
            if (keep.test(p)) {
                list.add(p);
            }
        }
        list.sort(Comparator.comparing((Post p) -> p.date).thenComparingLong(p -> p.id).reversed());
        return list;
    }

    /** A post (or status) as the pages show it. */
    String postHtml(Post p) {
        return "<div class=\"post\"><p>" + ChatCalls.profileLink(name(p.by)) + ", " + WHEN.format(p.date) + (p.goal.isEmpty() ? "" : ", " + ChatCalls.html(p.goal))
                + "</p><p>" + ChatCalls.html(p.text) + "</p>" + (p.photoUrl.isEmpty() ? "" : "<img src=\"" + p.photoUrl + "\">")
                + "<p>" + p.likes.size() + " likes, " + p.comments.size() + " comments</p></div>";
    }

    /** profile.asp?id=NAME (no id: the caller's own): the member's name, title, intro, photo, latest posts in the feed, profile comments (CommentCalls) and threads on the boards. */
    Object profilePage(Map<String, String> q) throws Exception {
        BackendServer.Account me = s.acct(q);
        BackendServer.Account who = photos.byName(q.getOrDefault("id", me.info.optString("username")));
        if (who == null) {
            return "<html><body><p>This member could not be found.</p></body></html>";
        }
        String photo = who.info.optString("photo");
        StringBuilder page = new StringBuilder("<html><body><h1>").append(ChatCalls.html(who.info.optString("username"))).append("</h1>")
                .append(photo.isEmpty() ? "" : "<img src=\"" + ChatCalls.html(photo) + "\">").append("<h2>").append(ChatCalls.html(who.info.optString("title")))
                .append("</h2><p>").append(ChatCalls.html(who.info.optString("intro"))).append("</p>")
                .append(who == me ? "<a href=\"profile_edit.asp\">Edit your profile</a>" : "").append("<h3>Latest posts</h3>");
        List<Post> latest = newest(p -> p.by == who.number());
        for (Post p : latest.subList(0, Math.min(10, latest.size()))) {
            page.append(postHtml(p));
        }
        Map<String, String> boards = new HashMap<>(q);
        boards.put("threaduser", String.valueOf(who.number()));
        JSONObject threads = (JSONObject) s.chat.get("loadthreads").answer(boards);
        page.append(s.comments.section(q, CommentCalls.PROFILE, who.number()));
        return page.append("<h3>Message boards</h3>").append(ChatCalls.threadsHtml(threads.getJSONArray("threadList"))).append("</body></html>");
    }

    /**
     * friendfeed-main.asp (also feedType=activity): the statuses and posts of the members the caller
     * follows, and the blog posts of the caller and of those, newest first.
     */
    Object friendFeedPage(Map<String, String> q) throws JSONException {
        BackendServer.Account me = s.acct(q);
        List<Map.Entry<LocalDateTime, String>> rows = new ArrayList<>();
        for (Post p : newest(p -> following(me.number()).contains(p.by))) {
            rows.add(Map.entry(p.date, postHtml(p)));
        }
        for (JSONObject b : s.chats.blogs(n -> n == me.number() || following(me.number()).contains(n))) {
            rows.add(Map.entry(ChatCalls.date(b), "<div class=\"blog\"><p>" + ChatCalls.profileLink(b.getString("username")) + ", "
                    + b.getString("blogdate") + ", a blog post</p><p><a href=\"blog-detail.asp?id=" + b.getLong("blogid") + "\">"
                    + ChatCalls.html(b.getString("blogtitle")) + "</a></p></div>"));
        }
        rows.sort(Map.Entry.<LocalDateTime, String>comparingByKey().reversed());
        StringBuilder page = new StringBuilder("<html><body><a href=\"status-update.asp\">Update your status</a>")
                .append(rows.isEmpty() ? "<p>Follow members to see their posts here.</p>" : "");
        for (Map.Entry<LocalDateTime, String> row : rows) {
            page.append(row.getValue());
        }
        return page.append("</body></html>");
    }

    /** friends.asp: the members the caller follows, with their title and status. */
    Object friendsPage(Map<String, String> q) {
        BackendServer.Account me = s.acct(q);
        StringBuilder page = new StringBuilder("<html><body>").append(following(me.number()).isEmpty() ? "<p>You are not following anyone yet.</p>" : "");
        for (long n : following(me.number())) {
            JSONObject info = member(n).info;
            page.append("<div class=\"friend\"><p>").append(info.optString("photo").isEmpty() ? "" : "<img src=\"" + ChatCalls.html(info.optString("photo")) + "\">")
                    .append(ChatCalls.profileLink(name(n))).append("</p><p>").append(ChatCalls.html(info.optString("title"))).append("</p><p>")
                    .append(ChatCalls.html(info.optString("status"))).append("</p></div>");
        }
        return page.append("</body></html>");
    }

    /** profile-comments.asp: the comments on the caller's posts, by post (newest first), newest comment first; then those on the caller's profile (CommentCalls). */
    Object commentsPage(Map<String, String> q) {
        BackendServer.Account me = s.acct(q);
        List<Post> list = newest(p -> p.by == me.number() && !p.comments.isEmpty());
        StringBuilder page = new StringBuilder("<html><body>").append(list.isEmpty() ? "<p>No comments on your posts yet.</p>" : "");
        for (Post p : list) {
            page.append("<div class=\"post\"><p>On your post: ").append(ChatCalls.html(p.text)).append("</p>");
            for (int i = p.comments.size() - 1; i >= 0; i--) {
                Comment c = p.comments.get(i);
                page.append("<p>").append(ChatCalls.profileLink(name(c.by))).append(", ").append(WHEN.format(c.date)).append(": ")
                        .append(ChatCalls.html(c.text)).append("</p>");
            }
            page.append("</div>");
        }
        page.append(s.comments.section(q, CommentCalls.PROFILE, me.number()));
        return page.append("</body></html>");
    }
}
