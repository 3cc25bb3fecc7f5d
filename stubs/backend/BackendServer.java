/*
 * Stand-in for the app's backend (the /iphone/... handlers and pages the app calls), which can't be
 * had here. A small HTTP server on 127.0.0.1 at a free port, started in-process by the start command
 * and the tests; the app is pointed at it with the system property tracker.server=url().
 * Members, sessions and everything later calls store live in memory; the shipped data is data.json,
 * the placeholder pictures that replies and pages name are in images/.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers each call from what it stored and what the request carries. A call is a small method
 * registered per action ({@code a=N} of iphone_handler2.asp) or per path; add later calls the same way.
 */
public class BackendServer {

    /** One call: answers from the merged query and body parameters. */
    interface Call {
        Object answer(Map<String, String> q) throws Exception;
    }

    /** A member: the profile and goals from data.json plus what the calls store, by day. */
    static final class Account {
        final JSONObject info;
        // the log's rows as a=86 lists them (api.md 6.1): FOOD rows ("Calories", "meal_plan_id" -1 …);
        // cardioList rows ("fituserexid" …) and strengthList rows ("id" …), each with numeric
        // "calories" and "minutes"
        final Map<LocalDate, List<JSONObject>> foods = new HashMap<>();
        final Map<LocalDate, List<JSONObject>> exercises = new HashMap<>();
        final Map<LocalDate, Integer> points = new HashMap<>();             // SparkPoints given per day (the tasks' come from the log)
        final Map<LocalDate, Integer> wheel = new HashMap<>();              // of which won on the wheel
        final Map<LocalDate, Integer> water = new HashMap<>();              // cups per day
        final Set<Integer> noticesSeen = new HashSet<>();

        Account(JSONObject info) {
            this.info = info;
        }

        long number() {
            return info.optLong("usernumber");
        }
    }

    static final String HANDLER = "/iphone/iphone_handler2.asp";
    /** UserData.encryptor shifts each char in '0'..'z' up by this much (from its key), wrapping past 'z'. */
    static final int SHIFT = 24;
    static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("M/d/yyyy");

    final Map<String, Call> actions = new HashMap<>();
    final Map<String, Call> paths = new HashMap<>();
    /** Community calls by their a=... (chat_handler.asp) and aupload=... (chat_upload_handler.asp). */
    final Map<String, Call> chat = new HashMap<>();
    final Map<String, Call> uploads = new HashMap<>();
    /** The old screens' calls (no app_type) whose reply differs from the new call's. */
    final Map<String, Call> oldActions = new HashMap<>();
    final List<Account> accounts = new ArrayList<>();
    final Map<String, Account> sessions = new HashMap<>();
    final JSONObject data;
    final NotificationCalls notifications;
    final CommentCalls comments;
    final FeedCalls feed;
    final PremiumCalls premium;
    final ChatCalls chats;
    final AccountCalls sparkPoints;
    private final HttpServer http;
    /** Requests being answered, and when the last answer ended: the tests wait for quiet. */
    public final AtomicInteger answering = new AtomicInteger();
    public volatile long lastAnswer;

    private BackendServer() throws IOException, JSONException {
        try (InputStream in = BackendServer.class.getResourceAsStream("data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
        JSONArray list = data.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            accounts.add(new Account(list.getJSONObject(i)));
        }
        OldAppCalls.register(this);
        actions.put("76", this::login);
        actions.put("46", this::home);
        actions.put("67", this::demographics);
        actions.put("87", q -> ok().put("objTopStories", topStories()));
        actions.put("109", q -> ok().put("iabConfig", data.getJSONObject("billing")));
        actions.put("125", this::mainCombined);
        ExerciseCalls.register(this);
        FoodCalls.register(this);
        LogCalls.register(this);
        WeightCalls.register(this);
        paths.put("/iphone/notification_inapp.asp", this::notice);
        // the pictures of the top stories and Home's "see more" tile
        for (int i = 0; i < data.getJSONArray("topStories").length(); i++) {
            paths.put(data.getJSONArray("topStories").getJSONObject(i).getString("image"), q -> image("story.jpg"));
        }
        paths.put("/assets/see_more_coaches_corner.jpg", q -> image("see_more.jpg"));
        paths.put("/iphone/tracker_ads.asp", q -> {
            JSONObject ads = acct(q).info.optJSONObject("adPlacements");
            return ads != null ? ads : new JSONObject();
        });
        paths.put("/iphone/liveramp.asp", q -> {
            acct(q).info.put("idfa", q.get("idfa"));
            return ok();
        });
        comments = CommentCalls.register(this);
        // authenticated by the session token alone (api.md 0.2); a POST carries its action in the body
        paths.put("/mobile-chat/chat_handler.asp", q -> dispatch(chat, q.get("a"), q));
        paths.put("/mobile-chat/chat_upload_handler.asp", q -> dispatch(uploads, q.get("aupload"), q));
        chats = ChatCalls.register(this);
        AdServer.register(this);
        notifications = NotificationCalls.register(this);
        feed = FeedCalls.register(this, PhotoCalls.register(this));
        premium = PremiumCalls.register(this);
        sparkPoints = AccountCalls.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            answering.incrementAndGet();
            try {
                handle(ex);
            } finally {
                lastAnswer = System.currentTimeMillis();
                answering.decrementAndGet();
            }
        });
    }

    /** Starts a server with the shipped data on 127.0.0.1 at a free port. */
    public static BackendServer start() throws IOException, JSONException {
        BackendServer server = new BackendServer();
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object reply;
        try {
            Map<String, String> q = params(ex);
            String path = ex.getRequestURI().getPath();
            Call call = HANDLER.equals(path) ? actions.get(q.get("a")) : paths.get(path);
            if (HANDLER.equals(path) && !q.containsKey("app_type")) {
                // the old screens: u/p always encrypted, no encm
                q.put("encm", "1");
                call = oldActions.getOrDefault(q.get("a"), call);
            }
            if (call == null) {
                // a path not registered whole: its folder's call (the images), told the file's name; null is not found
                q.put("file", path.substring(path.lastIndexOf('/') + 1));
                call = paths.get(path.substring(0, path.lastIndexOf('/') + 1));
            }
            reply = call != null ? call.answer(q) : null;
            status = reply != null ? 200 : 404;
            reply = reply != null ? reply : "";
            String from = ex.getRequestHeaders().getFirst("Referer");
            if (from != null && "POST".equals(ex.getRequestMethod()) && reply instanceof JSONObject) {
                // a page form's post (the app's own posts send no Referer): done, back to the page it came from; refused, why
                boolean done = ((JSONObject) reply).optInt("success") == 1;
                status = done ? 303 : 200;
                if (done) {
                    ex.getResponseHeaders().set("Location", from);
                }
                reply = done ? "" : "<html><body><p>" + ChatCalls.html(((JSONObject) reply).optString("msg")) + "</p><p><a href=\""
                        + ChatCalls.html(from) + "\">Back</a></p></body></html>";
            }
        } catch (Exception e) {
            reply = "Error: " + e.getMessage();
        }
        // failures are plain "Error: ..." text; in JSON, "\u003a" reads as ':', so stored text keeps
        // "Error:" without the client taking the reply for a failure
        String text = reply instanceof JSONObject ? reply.toString().replace("Error:", "Error\\u003a") : reply.toString();
        byte[] out = reply instanceof byte[] ? (byte[]) reply : text.getBytes(UTF_8);
        String image = reply instanceof byte[] ? URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(out)) : null;
        ex.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? (image != null ? image : "image/jpeg") : text.startsWith("<svg") ? "image/svg+xml"
                : (reply instanceof JSONObject ? "application/json" : text.startsWith("<html>") ? "text/html" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** Query and body parameters in one map (the body wins); bodies are urlencoded or multipart. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), q);
        String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            form(new String(body.getBytes(ISO_8859_1), UTF_8), q);
            return q;
        }
        // the app's hand-built multipart: "name=\"x\";" and a closing boundary, with or without an image
        for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = NAME.matcher(part);
            // a page form's empty file input comes as filename=""; the app sends no part then
            if (head < 0 || !m.find() || m.start() > head || part.substring(0, head).contains("filename=\"\"")) {
                continue;
            }
            String value = part.substring(head + 4);
            value = value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value;
            // a file part stays one char per byte
            q.put(m.group(1), part.substring(0, head).contains("filename=") ? value : new String(value.getBytes(ISO_8859_1), UTF_8));
        }
        return q;
    }

    static Object dispatch(Map<String, Call> calls, String action, Map<String, String> q) throws Exception {
        Call call = calls.get(action);
        if (call == null) {
            throw new IllegalArgumentException("unknown action " + action);
        }
        return call.answer(q);
    }

    static void form(String s, Map<String, String> q) {
        for (String kv : s == null ? new String[0] : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                q.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
            }
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // a raw '%' sent unencoded
        }
    }

    /** Reverses UserData.encryptor (encm=1). */
    static String unshift(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            b.append(c < '0' || c > 'z' ? c : (char) (c - SHIFT < '0' ? c - SHIFT + ('z' - '0' + 1) : c - SHIFT));
        }
        return b.toString();
    }

    Account byCredentials(Map<String, String> q) {
        boolean enc = "1".equals(q.get("encm"));
        String u = q.getOrDefault("u", ""), p = q.getOrDefault("p", "");
        u = enc ? unshift(u) : u;
        p = enc ? unshift(p) : p;
        for (Account a : accounts) {
            if (a.info.optString("username").equalsIgnoreCase(u) && a.info.optString("password").equals(p)) {
                return a;
            }
        }
        return null;
    }

    /** The caller: by its sidn token, else by u/p; calls that need one fail without it. */
    Account acct(Map<String, String> q) {
        Account a = sessions.get(q.get("sidn"));
        a = a != null ? a : byCredentials(q);
        if (a == null) {
            throw new IllegalStateException("Your session has expired. Please log in again.");
        }
        return a;
    }

    String newSession(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, a);
        return token;
    }

    /** A shipped placeholder picture (images/ beside this file: one plain shape a kind, told apart by colour). */
    static byte[] image(String name) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("images/" + name)) {
            return in.readAllBytes();
        }
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", 1);
    }

    static LocalDate day(String s) {
        return s == null ? LocalDate.now() : LocalDate.parse(s, DAY);
    }

    static int sum(List<JSONObject> rows, String key) {
        int total = 0;
        for (JSONObject row : rows != null ? rows : new ArrayList<JSONObject>()) {
            total += row.optInt(key);
        }
        return total;
    }

    static String goalsCorrect(Account a) {
        return a.info.has("goals") ? "1" : "0";
    }

    /** a=76: the client shows "Incorrect Username and/or Password." for any reply holding "Error:". */
    private Object login(Map<String, String> q) throws JSONException {
        Account a = byCredentials(q);
        if (a == null) {
            return "Error: Incorrect Username and/or Password.";
        }
        return ok().put("usernumber", String.valueOf(a.number())).put("sidn", "sidn=" + newSession(a))
                .put("strUN", a.info.getString("username")).put("strP", a.info.getString("password"))
                .put("strUserEmail", a.info.optString("email"))
                .put("flagNotifcationSet", a.info.optBoolean("notificationsSet") ? "1" : "0");
    }

    /** notification_inapp.asp: the first unseen notice whose launch count or days away match. */
    private Object notice(Map<String, String> q) throws JSONException {
        Account a = acct(q);
        int launches = Integer.parseInt(q.getOrDefault("iAllTimeLaunches", "0"));
        int away = Integer.parseInt(q.getOrDefault("iDaysBetweenLaunches", "0"));
        JSONArray notices = data.getJSONArray("notices");
        for (int i = 0; i < notices.length(); i++) {
            JSONObject n = notices.getJSONObject(i);
            if ((n.optInt("launch", -1) == launches || away >= n.optInt("daysAway", Integer.MAX_VALUE)) && a.noticesSeen.add(i)) {
                return new JSONObject(n.getJSONObject("show").toString()).put("bIsError", 0);
            }
        }
        return new JSONObject().put("bIsError", 1);
    }

    private Object demographics(Map<String, String> q) throws JSONException {
        Account a = acct(q);
        return ok().put("birthdate", a.info.optString("birthdate")).put("gender", a.info.optInt("gender"))
                .put("zip", a.info.optString("zip")).put("goalsCorrect", goalsCorrect(a));
    }

    /** a=125: a session issued here when the caller came by u/p alone. */
    private Object mainCombined(Map<String, String> q) throws JSONException {
        Account a = acct(q);
        String sid = sessions.get(q.get("sidn")) == a ? q.get("sidn") : newSession(a);
        return ok().put("objSIDN", "sidn=" + sid).put("objSparkPoints", new JSONObject().put("sparkpointstotal", pointsTotal(a)))
                .put("profileImageURL", a.info.optString("photo")).put("strUserEmail", a.info.optString("email"))
                .put("objUserInfoNeeded", new JSONObject().put("birthdate", a.info.has("birthdate") ? 0 : 1)
                        .put("zip", a.info.has("zip") ? 0 : 1).put("gender", a.info.has("gender") ? 0 : 1)
                        .put("username", a.info.optBoolean("usernameGenerated") ? 1 : 0));
    }

    /** Top stories from data.json; their pages and images are on this server. */
    JSONObject topStories() throws JSONException {
        JSONArray stories = data.getJSONArray("topStories"), list = new JSONArray();
        for (int i = 0; i < stories.length(); i++) {
            JSONObject s = stories.getJSONObject(i);
            list.put(new JSONObject().put("title", s.getString("title"))
                    .put("linkURL", url() + s.getString("link")).put("imageURL", url() + s.getString("image")));
        }
        return new JSONObject().put("topStoriesList", list);
    }

    /** The account's shipped points and those of each day that earned any (AccountCalls.day). */
    int pointsTotal(Account a) throws JSONException {
        int total = a.info.optInt("sparkpoints");
        Set<LocalDate> days = new HashSet<>(a.points.keySet());
        days.addAll(a.foods.keySet());
        days.addAll(a.exercises.keySet());
        for (LocalDate d : days) {
            total += sparkPoints.day(a, d);
        }
        return total;
    }

    /**
     * a=46: the day's totals from the log, the goals, SparkPoints for that day and month (with the
     * contest link while the day is in this month, whose contest a=89 answers), the newest threads,
     * tags and blogs, the status and friend feed, the premium card.
     */
    private Object home(Map<String, String> q) throws Exception {
        Account a = acct(q);
        LocalDate d = day(q.get("dteDateShowing"));
        JSONObject r = ok().put("goalsCorrect", goalsCorrect(a)).put("isMetricUser", a.info.optBoolean("metric") ? "YES" : "NO");
        JSONObject g = a.info.optJSONObject("goals");
        if (g != null) {
            r.put("objCalorie", new JSONObject().put("caleatentoday", LogCalls.eaten(a, d, "Calories"))
                    .put("calgoaltodaylow", g.getInt("calorieLow")).put("calgoaltodayhigh", g.getInt("calorieHigh")));
            r.put("objCardio", new JSONObject().put("iDailyMinuteTotal", LogCalls.burned(a, d, true))
                    .put("iDailyCalorieTotal", LogCalls.burned(a, d, false)).put("iDailyCalorieGoal", g.getInt("burnCalories")));
            r.put("objCalorieGoal", new JSONObject().put("isUsingNewCalorieGoal", g.optBoolean("netCalories") ? "1" : "0")
                    .put("caloriegoallow", g.getInt("calorieLow")).put("caloriegoalhigh", g.getInt("calorieHigh")));
        }
        JSONArray slots = data.getJSONArray("wheelSlots");
        // the index of the slot the day's spin lands on (SparkPointsWheel), the same for a member and day
        String winner = String.valueOf(new Random(a.number() * 100003 + d.toEpochDay()).nextInt(slots.length()));
        r.put("objSparkPoits", new JSONObject().put("sparkpointswheel", a.wheel.getOrDefault(d, 0))
                .put("sparkpointstoday", sparkPoints.day(a, d)).put("sparkpointstotal", pointsTotal(a))
                .put("sparkpointsmonth", sparkPoints.month(a, d)).put("sparkpointsmonthgoal", a.info.optInt("sparkpointsMonthGoal"))
                .put("sparkpointswheelwinner", winner).put("sparkpointswheelslotlist", slots));
        Map<String, String> contest = new HashMap<>(q);
        contest.put("dteDateShowing", d.format(AccountCalls.MDY));
        r.getJSONObject("objSparkPoits").put("monthly_challenge", YearMonth.from(d).equals(YearMonth.now())
                && ((JSONObject) actions.get("89").answer(contest)).has("monthly_challenge"));
        return r.put("objTopStories", topStories()).put("objMobileChat", chats.home()).put("objMobileBlog", chats.homeBlogs())
                .put("objFriendFeed", feed.home(a)).put("objPremium", premium.home(q));
    }
}
