/*
 * Part of the stand-in for the app's backend (see BackendServer): the message boards and member blogs
 * of /mobile-chat/chat_handler.asp and /mobile-chat/chat_upload_handler.asp, and the blog and board pages.
 * Threads, replies, reports and blogs live in memory; topics and the posting notes ship in chat.json.
 */
package backend;

import backend.BackendServer.Account;
import backend.BackendServer.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/** The chat and blog calls; they know the caller by its sidn token alone. */
final class ChatCalls {
    static final Pattern TAG = Pattern.compile("#([A-Za-z0-9]+)");
    /** Utilities.formatDaysBack reads this form. */
    static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("MM/dd/yyyy h:mm a", Locale.US);
    static final int PAGE = 10;
    static final int REPLIES = 3;
    /** Threads and blogs on Home; a blog's summary is its entry up to this many chars. */
    static final int HOME = 3;
    static final int SUMMARY = 100;

    /** A thread or a reply. */
    static final class Post {
        final long id;
        final Account by;
        final int forum;
        final String date = LocalDateTime.now().format(WHEN);
        String entry;
        String edited = "";
        final List<Post> replies = new ArrayList<>();   // oldest first
        final Set<Account> watching = new HashSet<>();

        Post(long id, Account by, int forum, String entry) {
            this.id = id;
            this.by = by;
            this.forum = forum;
            this.entry = entry;
        }
    }

    private final BackendServer s;
    private final JSONObject data;
    private final List<Post> threads = new ArrayList<>();           // newest first
    private final Map<Long, Post> posts = new HashMap<>();          // threads and replies by id
    private final List<JSONObject> reports = new ArrayList<>();
    private final Map<Long, JSONObject> blogs = new LinkedHashMap<>();  // oldest first
    private long nextId = 5000;

    private ChatCalls(BackendServer s) throws IOException, JSONException {
        this.s = s;
        try (InputStream in = ChatCalls.class.getResourceAsStream("chat.json")) {
            data = new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
        JSONArray shipped = data.getJSONArray("blogs");
        for (int i = 0; i < shipped.length(); i++) {
            JSONObject b = new JSONObject(shipped.getJSONObject(i).toString()).put("blogid", nextId++);
            blogs.put(b.getLong("blogid"), b);
        }
    }

    static ChatCalls register(BackendServer s) throws IOException, JSONException {
        ChatCalls c = new ChatCalls(s);
        Map<String, Call> chat = s.chat, upload = s.uploads;
        chat.put("loadthreads", c::loadThreads);
        chat.put("loadtrending", c::trending);
        chat.put("loadtopics", q -> {
            c.me(q);
            return BackendServer.ok().put("topicList", c.data.getJSONArray("topics"));
        });
        chat.put("getthreaddetail", c::threadDetail);
        chat.put("getreplies", c::replies);
        chat.put("loadinputmessage", q -> {
            c.me(q);
            return BackendServer.ok().put("instructions", c.data.getString("instructions")).put("guidelines", c.data.getString("guidelines"));
        });
        chat.put("postchat", c::postChat);
        chat.put("postreply", c::postReply);
        chat.put("postreport", c::report);
        chat.put("getblog", c::getBlog);
        upload.put("saveblogpost", c::saveBlog);
        s.paths.put("/mobile-chat/blog-main.asp", q -> c.blogPage(q, false));
        s.paths.put("/mobile-chat/my-blogs.asp", q -> c.blogPage(q, true));
        s.paths.put("/mobile-chat/blog-detail.asp", c::blogDetail);
        s.comments.owners.put(CommentCalls.BLOG, id -> c.blogs.containsKey(id) ? c.blogs.get(id).optLong("user_number") : null);
        s.paths.put("/mobile-chat/edit-blog.asp", c::editBlogPage);
        s.paths.put("/mobile-chat/chat-main.asp", q -> "<html><body>" + threadsHtml(((JSONObject) c.loadThreads(q)).getJSONArray("threadList")) + "</body></html>");
        return c;
    }

    /** The caller, by the sidn token the app appends (no u/p on these calls). */
    Account me(Map<String, String> q) {
        Account a = s.sessions.get(q.get("sidn"));
        if (a == null) {
            throw new IllegalStateException("Your session has expired. Please log in again.");
        }
        return a;
    }

    static JSONObject refuse(String msg) throws JSONException {
        return new JSONObject().put("success", 0).put("msg", msg);
    }

    static List<String> tags(String entry) {
        List<String> out = new ArrayList<>();
        for (Matcher m = TAG.matcher(entry); m.find(); ) {
            out.add(m.group(1).toLowerCase(Locale.US));
        }
        return out;
    }

    JSONObject thread(Post t) throws JSONException {
        return new JSONObject().put("threadid", t.id).put("threadentry", t.entry).put("imageUrl", t.by.info.optString("photo"))
                .put("username", t.by.info.getString("username")).put("threadDate", t.date).put("totalreplies", t.replies.size())
                .put("forumid", t.forum).put("edit_date", t.edited).put("user_number", String.valueOf(t.by.number()));
    }

    static JSONObject reply(Post r) throws JSONException {
        return new JSONObject().put("replyid", r.id).put("replyentry", r.entry).put("username", r.by.info.getString("username"))
                .put("replyDate", r.date).put("edit_date", r.edited).put("user_number", String.valueOf(r.by.number()));
    }

    static JSONArray replies(List<Post> list) throws JSONException {
        JSONArray out = new JSONArray();
        for (Post r : list) {
            out.put(reply(r));
        }
        return out;
    }

    /** Tags by the number of threads that carry them, most first. */
    List<Map.Entry<String, Integer>> tagCounts() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Post t : threads) {
            for (String tag : new HashSet<>(tags(t.entry))) {
                counts.merge(tag, 1, Integer::sum);
            }
        }
        List<Map.Entry<String, Integer>> list = new ArrayList<>(counts.entrySet());
        list.sort((x, y) -> y.getValue() - x.getValue());
        return list;
    }

    /** loadthreads: a page of threads (all, one forum, one member's, or one tag's), newest first. */
    private Object loadThreads(Map<String, String> q) throws JSONException {
        me(q);
        int forum = Integer.parseInt(q.getOrDefault("forumId", "0"));
        String user = q.getOrDefault("threaduser", ""), tag = q.getOrDefault("hashtag", "").replace("#", "").toLowerCase(Locale.US);
        List<Post> found = new ArrayList<>();
        for (Post t : threads) {
            boolean mine = user.isEmpty() || user.equals(String.valueOf(t.by.number())) || user.equalsIgnoreCase(t.by.info.getString("username"));
            if (mine && (forum == 0 || forum == t.forum) && (tag.isEmpty() || tags(t.entry).contains(tag))) {
                found.add(t);
            }
        }
        String view = q.getOrDefault("viewpage", "");
        int page = Math.max(1, view.isEmpty() ? 1 : Integer.parseInt(view));
        JSONArray list = new JSONArray();
        for (Post t : found.subList(Math.min(found.size(), (page - 1) * PAGE), Math.min(found.size(), page * PAGE))) {
            list.put(thread(t).put("replyList", replies(t.replies.subList(Math.max(0, t.replies.size() - REPLIES), t.replies.size()))));
        }
        JSONObject r = BackendServer.ok().put("currPage", String.valueOf(page)).put("prevPage", String.valueOf(Math.max(1, page - 1)))
                .put("nextPage", found.size() > page * PAGE ? String.valueOf(page + 1) : "0").put("threadList", list);
        if (user.isEmpty() && tag.isEmpty()) {
            StringBuilder trending = new StringBuilder();
            for (Map.Entry<String, Integer> e : tagCounts().subList(0, Math.min(5, tagCounts().size()))) {
                trending.append(trending.length() > 0 ? "," : "").append('#').append(e.getKey());
            }
            r.put("trendingHashtags", trending.toString());
        }
        return r;
    }

    /** loadtrending: the tags by use, under the feed's prompt of the day with the topic's tag the threads use most. */
    private Object trending(Map<String, String> q) throws JSONException {
        me(q);
        JSONArray list = new JSONArray();
        Map<String, Integer> used = new HashMap<>();
        for (Map.Entry<String, Integer> e : tagCounts()) {
            list.put(new JSONObject().put("tagName", e.getKey()).put("count", String.valueOf(e.getValue())));
            used.put(e.getKey(), e.getValue());
        }
        JSONObject p = s.feed.prompt(used);
        return BackendServer.ok().put("hashtagList", list).put("moderatorPost", new JSONObject().put("imageUrl", p.getString("imageUrl"))
                .put("threadentry", p.getString("promptCopy") + " " + p.getString("buttonHashtag"))
                .put("buttonHashtag", p.getString("buttonHashtag")).put("buttonText", p.getString("buttonText")));
    }

    /** Home's recent chats (a=46): the newest threads, and the tags most threads carry. */
    JSONObject home() throws JSONException {
        JSONArray list = new JSONArray();
        for (Post t : threads.subList(0, Math.min(HOME, threads.size()))) {
            list.put(thread(t));
        }
        StringBuilder trending = new StringBuilder();
        for (Map.Entry<String, Integer> e : tagCounts().subList(0, Math.min(5, tagCounts().size()))) {
            trending.append(trending.length() > 0 ? "," : "").append('#').append(e.getKey());
        }
        return new JSONObject().put("threadList", list).put("trendingHashtags", trending.toString());
    }

    /** Home's blogs (a=46): the newest blog posts of all members, each opening blog-detail.asp. */
    JSONObject homeBlogs() throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject b : blogs(n -> true).subList(0, Math.min(HOME, blogs.size()))) {
            String entry = b.getString("blogentry");
            list.put(new JSONObject().put("blogid", b.getLong("blogid")).put("blogtitle", b.getString("blogtitle"))
                    .put("blogsummary", entry.length() > SUMMARY ? entry.substring(0, SUMMARY) + "..." : entry)
                    .put("imageUrl", s.feed.photo(b.getLong("user_number"))).put("username", b.getString("username"))
                    .put("blogdate", b.getString("blogdate")).put("blogImg", "")
                    .put("commentcnt", s.comments.count(CommentCalls.BLOG, b.getLong("blogid")))); // no call keeps a blog's photo
        }
        return new JSONObject().put("blogList", list);
    }

    /** The blog posts of the members that pass, newest first. */
    List<JSONObject> blogs(java.util.function.LongPredicate by) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject b : blogs.values()) {
            if (by.test(b.getLong("user_number"))) {
                list.add(0, b);
            }
        }
        return list;
    }

    static LocalDateTime date(JSONObject blog) throws JSONException {
        return LocalDateTime.parse(blog.getString("blogdate"), WHEN);
    }

    Post post(Map<String, String> q, String key) {
        Post p = posts.get(Long.parseLong(q.getOrDefault(key, "0")));
        if (p == null) {
            throw new IllegalArgumentException("That chat could not be found.");
        }
        return p;
    }

    private Object threadDetail(Map<String, String> q) throws JSONException {
        Account a = me(q);
        Post t = post(q, "threadid");
        JSONObject r = thread(t).put("success", 1).put("iswatched", t.watching.contains(a) ? 1 : 0);
        return r.put("replyList", replies(t.replies));
    }

    /** getreplies: up to numReplies replies older than lastRepyId (0: the newest), oldest first. */
    private Object replies(Map<String, String> q) throws JSONException {
        me(q);
        Post t = post(q, "threadid");
        long before = Long.parseLong(q.getOrDefault("lastRepyId", "0"));
        int end = 0;
        while (end < t.replies.size() && (before == 0 || t.replies.get(end).id < before)) {
            end++;
        }
        int n = Integer.parseInt(q.getOrDefault("numReplies", String.valueOf(REPLIES)));
        return BackendServer.ok().put("replyList", replies(t.replies.subList(Math.max(0, end - n), end)));
    }

    /** The text of a post or an edit; the reason why not when it can't be taken. */
    static String refusal(String entry) {
        return entry.trim().isEmpty() ? "Please enter a message before posting." : null;
    }

    Post own(Map<String, String> q, Account a) {
        Post p = post(q, "messageId");
        if (p.by != a) {
            throw new IllegalArgumentException("You can only edit your own posts.");
        }
        return p;
    }

    /** postchat: a new thread, or (with messageId) an edit of one's own thread. */
    private Object postChat(Map<String, String> q) throws JSONException {
        Account a = me(q);
        String entry = q.getOrDefault("txtMessageEntry", "");
        if (refusal(entry) != null) {
            return refuse(refusal(entry));
        }
        if (q.containsKey("messageId")) {
            Post t = own(q, a);
            t.entry = entry;
            t.edited = LocalDateTime.now().format(WHEN);
            return BackendServer.ok().put("threadItem", thread(t));
        }
        Post t = new Post(nextId++, a, Integer.parseInt(q.getOrDefault("forumId", "0")), entry);
        threads.add(0, t);
        posts.put(t.id, t);
        return BackendServer.ok().put("threadItem", thread(t)).put("user_number", String.valueOf(a.number()));
    }

    /** postreply: a reply to threadid (notify=TRUE watches the thread), or (with messageId) an edit. */
    private Object postReply(Map<String, String> q) throws JSONException {
        Account a = me(q);
        String entry = q.getOrDefault("txtMessageEntry", "");
        if (refusal(entry) != null) {
            return refuse(refusal(entry));
        }
        if (q.containsKey("messageId")) {
            Post r = own(q, a);
            r.entry = entry;
            r.edited = LocalDateTime.now().format(WHEN);
            return BackendServer.ok().put("replyItem", reply(r));
        }
        Post t = post(q, "threadid");
        Post r = new Post(nextId++, a, t.forum, entry);
        t.replies.add(r);
        posts.put(r.id, r);
        if ("TRUE".equals(q.get("notify"))) {
            t.watching.add(a);
        }
        s.notifications.replied(t, a);
        return BackendServer.ok().put("replyItem", reply(r));
    }

    /** postreport (chat, feed and photo reports share it): keeps the report of what it names by its ids. */
    private Object report(Map<String, String> q) throws JSONException {
        Account a = me(q);
        String text = q.getOrDefault("txtReportText", "").trim();
        if (text.isEmpty()) {
            return refuse("Please tell us what is wrong with this post.");
        }
        JSONObject r = new JSONObject().put("by", a.number()).put("text", text);
        for (String key : new String[] {"threadid", "feedpostid", "externalid", "imageid", "sourcetype", "sourceid", "pageuser"}) {
            if (q.containsKey(key)) {
                r.put(key, q.get(key));
            }
        }
        reports.add(r);
        return BackendServer.ok().put("msg", "Thanks, your report is number " + reports.size() + " for the moderators to review.");
    }

    JSONObject ownBlog(Map<String, String> q, Account a) throws JSONException {
        JSONObject b = blogs.get(Long.parseLong(q.get("blogid")));
        if (b == null || b.getLong("user_number") != a.number()) {
            throw new IllegalArgumentException("That blog post is not one of yours.");
        }
        return b;
    }

    private Object getBlog(Map<String, String> q) throws JSONException {
        JSONObject b = ownBlog(q, me(q));
        return BackendServer.ok().put("objBlogItem", new JSONObject().put("blogtitle", b.getString("blogtitle")).put("blogentry", b.getString("blogentry")));
    }

    /** saveblogpost: a new blog post, or (with blogid) an edit of one's own; a photo's size is kept with it. */
    private Object saveBlog(Map<String, String> q) throws JSONException {
        Account a = me(q);
        String title = q.getOrDefault("txtTitle", "").trim(), entry = q.getOrDefault("txtEntry", "").trim();
        if (title.isEmpty() || entry.isEmpty()) {
            return refuse("Please give your blog post a title and an entry.");
        }
        JSONObject b = q.containsKey("blogid") ? ownBlog(q, a) : new JSONObject().put("blogid", nextId++)
                .put("user_number", a.number()).put("username", a.info.getString("username")).put("blogdate", LocalDateTime.now().format(WHEN));
        b.put("blogtitle", title).put("blogentry", entry).put("photoBytes", q.containsKey("uploadedfile") ? q.get("uploadedfile").length() : b.optInt("photoBytes"));
        blogs.put(b.getLong("blogid"), b);
        return BackendServer.ok();
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** blog-main.asp (all, newest first; list_type=featured: the featured) and my-blogs.asp (the caller's, to edit). */
    private Object blogPage(Map<String, String> q, boolean mine) throws JSONException {
        Account a = me(q);
        StringBuilder page = new StringBuilder("<html><body>");
        if (mine) {
            page.append("<a href=\"javascript:Android.fireActivity('addblog','')\">Add a blog post</a>");
        }
        List<JSONObject> list = new ArrayList<>(blogs.values());
        for (int i = list.size() - 1; i >= 0; i--) {
            JSONObject b = list.get(i);
            if (mine ? b.getLong("user_number") == a.number() : !"featured".equals(q.get("list_type")) || b.optBoolean("featured")) {
                page.append("<div class=\"blog\"><h3>").append(html(b.getString("blogtitle"))).append("</h3><p>by ")
                        .append(html(b.getString("username"))).append(", ").append(b.getString("blogdate")).append("</p><p>")
                        .append(html(b.getString("blogentry"))).append("</p>");
                if (mine) {
                    page.append("<a href=\"javascript:Android.fireActivity('editblog','").append(b.getLong("blogid")).append("')\">Edit</a>");
                }
                page.append("</div>");
            }
        }
        return page.append("</body></html>");
    }

    /** A link to the member's profile page (relative, as the pages' links are; SPWebViewClient opens it in a web view). */
    static String profileLink(String name) {
        return "<a href=\"profile.asp?id=" + URLEncoder.encode(name, UTF_8) + "\">" + html(name) + "</a>";
    }

    /** The start of a page's form that posts to the upload call aupload with the caller's session. */
    static String form(Map<String, String> q, String aupload) {
        return "<form method=\"post\" action=\"chat_upload_handler.asp\" enctype=\"multipart/form-data\"><input type=\"hidden\" name=\"aupload\" value=\""
                + aupload + "\"><input type=\"hidden\" name=\"sidn\" value=\"" + html(q.getOrDefault("sidn", "")) + "\">";
    }

    /** Threads as loadthreads lists them, each with its newest replies and a link to the member's chats. */
    static String threadsHtml(JSONArray list) throws JSONException {
        StringBuilder out = new StringBuilder(list.length() == 0 ? "<p>No chats yet.</p>" : "");
        for (int i = 0; i < list.length(); i++) {
            JSONObject t = list.getJSONObject(i);
            out.append("<div class=\"thread\"><p>").append(profileLink(t.getString("username"))).append(", ").append(t.getString("threadDate"))
                    .append("</p><p>").append(html(t.getString("threadentry"))).append("</p>");
            JSONArray replies = t.getJSONArray("replyList");
            for (int k = 0; k < replies.length(); k++) {
                out.append("<p>").append(profileLink(replies.getJSONObject(k).getString("username"))).append(": ")
                        .append(html(replies.getJSONObject(k).getString("replyentry"))).append("</p>");
            }
            out.append("<p>").append(t.getInt("totalreplies")).append(" replies, <a href=\"my-chats.asp?uid=").append(t.getString("user_number"))
                    .append("\">more chats by ").append(html(t.getString("username"))).append("</a></p></div>");
        }
        return out.toString();
    }

    /** blog-detail.asp?id=N: the blog post, with an edit link for its owner, and its comments (CommentCalls). */
    private Object blogDetail(Map<String, String> q) throws JSONException {
        Account a = me(q);
        JSONObject b = blogs.get(Long.parseLong(q.getOrDefault("id", "0")));
        if (b == null) {
            return "<html><body><p>This blog post could not be found.</p></body></html>";
        }
        StringBuilder page = new StringBuilder("<html><body><h1>").append(html(b.getString("blogtitle"))).append("</h1><p>by ")
                .append(profileLink(b.getString("username"))).append(", ").append(b.getString("blogdate")).append("</p><p>")
                .append(html(b.getString("blogentry"))).append("</p>");
        if (b.getLong("user_number") == a.number()) {
            page.append("<a href=\"edit-blog.asp?blogid=").append(b.getLong("blogid")).append("\">Edit</a>");
        }
        page.append(s.comments.section(q, CommentCalls.BLOG, b.getLong("blogid")));
        return page.append("</body></html>");
    }

    /** edit-blog.asp (with blogid: one's own post, filled in): the blog form, posting to saveblogpost. */
    private Object editBlogPage(Map<String, String> q) throws JSONException {
        Account a = me(q);
        JSONObject b = q.containsKey("blogid") ? ownBlog(q, a) : new JSONObject().put("blogtitle", "").put("blogentry", "");
        return "<html><body>" + form(q, "saveblogpost") + (b.has("blogid") ? "<input type=\"hidden\" name=\"blogid\" value=\"" + b.getLong("blogid") + "\">" : "")
                + "<p>Title <input name=\"txtTitle\" value=\"" + html(b.getString("blogtitle")) + "\"></p><p><textarea name=\"txtEntry\">"
                + html(b.getString("blogentry")) + "</textarea></p><p>Photo <input type=\"file\" name=\"uploadedfile\"></p><input type=\"submit\" value=\"Post\"></form></body></html>";
    }
}
