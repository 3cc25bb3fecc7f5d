/*
 * Part of the stand-in for the app's backend (see BackendServer): the comments members leave through
 * the pages' forms on a blog post (blog-detail.asp), on a member's profile (profile.asp; one's own
 * supporter wall is profile-comments.asp) and on a photo (picture-detail.asp), posted to
 * chat_upload_handler.asp as aupload=savecomment; and the page of one feed post with its comments that
 * an inbox message opens (friendfeed-main.asp?ffId=N). Kept in memory; each comment adds a message
 * to the owner's list (NotificationCalls.tell).
 */
package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongFunction;

/** Comments by what they are on (kind and id), oldest first. */
final class CommentCalls {
    static final String BLOG = "blog", PROFILE = "profile", PHOTO = "photo";
    /** Per kind: the promptid of the owner's message (NotificationListActivity's route), its title, and what was commented on. */
    static final Map<String, String[]> KINDS = Map.of(BLOG, new String[] {"301", "New blog comment", "your blog post"},
            PROFILE, new String[] {"300", "New profile comment", "your profile"}, PHOTO, new String[] {"307", "New photo comment", "your photo"});

    static final class Comment {
        final BackendServer.Account by;
        final String text;
        final String date = LocalDateTime.now().format(ChatCalls.WHEN);

        Comment(BackendServer.Account by, String text) {
            this.by = by;
            this.text = text;
        }
    }

    final BackendServer s;
    /** Per kind: the number of the member who owns the thing with that id, null when there is no such thing (blogs: ChatCalls). */
    final Map<String, LongFunction<Long>> owners = new HashMap<>();
    final Map<String, List<Comment>> comments = new HashMap<>();

    private CommentCalls(BackendServer s) {
        this.s = s;
    }

    static CommentCalls register(BackendServer s) {
        CommentCalls c = new CommentCalls(s);
        s.uploads.put("savecomment", c::save);
        c.owners.put(PROFILE, id -> c.member(id) != null ? id : null);
        c.owners.put(PHOTO, id -> s.feed.photos.images.containsKey(id) ? s.feed.photos.images.get(id).by : null);
        return c;
    }

    BackendServer.Account member(long number) {
        for (BackendServer.Account a : s.accounts) {
            if (a.number() == number) {
                return a;
            }
        }
        return null;
    }

    List<Comment> on(String kind, long id) {
        return comments.getOrDefault(kind + ":" + id, new ArrayList<>());
    }

    int count(String kind, long id) {
        return on(kind, id).size();
    }

    /** aupload=savecomment (commenton: the kind, commentid, txtComment): an empty comment, or one on what is not there, is refused. */
    Object save(Map<String, String> q) throws JSONException {
        BackendServer.Account me = s.acct(q);
        String kind = q.getOrDefault("commenton", ""), text = q.getOrDefault("txtComment", "").trim();
        long id = Long.parseLong(q.getOrDefault("commentid", "0"));
        Long owner = owners.containsKey(kind) ? owners.get(kind).apply(id) : null;
        if (owner == null) {
            return ChatCalls.refuse("What you are commenting on is no longer there.");
        }
        if (text.isEmpty()) {
            return ChatCalls.refuse("Please enter a comment.");
        }
        comments.computeIfAbsent(kind + ":" + id, x -> new ArrayList<>()).add(new Comment(me, text));
        String[] k = KINDS.get(kind);
        // profile comments open one's own supporter wall: no id goes with them
        JSONObject extra = new JSONObject().put("promptid", Integer.parseInt(k[0]));
        s.notifications.tell(member(owner), me, k[1], "commented on " + k[2], PROFILE.equals(kind) ? extra : extra.put("detailid", id));
        return BackendServer.ok();
    }

    /** A page's comments section: the comments on the thing, and the form that adds one. */
    String section(Map<String, String> q, String kind, long id) {
        StringBuilder out = new StringBuilder("<h3>Comments</h3>").append(count(kind, id) == 0 ? "<p>No comments yet.</p>" : "");
        for (Comment c : on(kind, id)) {
            out.append("<p>").append(ChatCalls.profileLink(c.by.info.optString("username"))).append(", ").append(c.date).append(": ")
                    .append(ChatCalls.html(c.text)).append("</p>");
        }
        return out.append(ChatCalls.form(q, "savecomment")).append("<input type=\"hidden\" name=\"commenton\" value=\"").append(kind)
                .append("\"><input type=\"hidden\" name=\"commentid\" value=\"").append(id)
                .append("\"><p><textarea name=\"txtComment\"></textarea></p><input type=\"submit\" value=\"Comment\"></form>").toString();
    }

    /** friendfeed-main.asp?ffId=N (a post comment's message opens it): that feed post, with its comments. */
    Object activity(Map<String, String> q) {
        s.acct(q);
        FeedCalls.Post p = s.feed.posts.get(Long.parseLong(q.get("ffId")));
        if (p == null) {
            return "<html><body><p>This post is no longer available.</p></body></html>";
        }
        StringBuilder page = new StringBuilder("<html><body>").append(s.feed.postHtml(p));
        for (FeedCalls.Comment c : p.comments) {
            page.append("<p>").append(ChatCalls.profileLink(s.feed.name(c.by))).append(", ").append(FeedCalls.WHEN.format(c.date)).append(": ")
                    .append(ChatCalls.html(c.text)).append("</p>");
        }
        return page.append("</body></html>");
    }
}
