/*
 * Stand-in for the backend's account calls (part of the backend stand-in, see BackendServer): sign up
 * (/account/register_iphone_auto.asp), Facebook log in (a=76 with fbuid), goal setup
 * (/iphone/goal_setup.asp), e-mail preferences (a=65), calorie goal (a=74), the Facebook name
 * lookup (/myspark/register_app.asp), the forgot-password page (/forgotpass.asp), account settings
 * (a=126), SparkPoints (a=68) and the monthly contest (a=89, with its rules page) from the points the
 * account earned, with the levels page (sparkpoints_icons.asp) and its trophies, the month's leaderboard
 * (leaderboard.asp), the invite e-mail (a=81) and page (tell_a_friend.asp), the device
 * page (connect-your-device.asp) and the other apps (tracker_more_apps.asp, data.json). Everything is
 * kept on the Account and answered from it and from the request; sparkpoints.json ships the point
 * tasks and the contest of each month.
 */
package backend;

import backend.BackendServer.Account;

import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.Map;

final class AccountCalls {
    static final DateTimeFormatter MDY = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    private final BackendServer s;

    private AccountCalls(BackendServer s) {
        this.s = s;
    }

    static AccountCalls register(BackendServer s) {
        AccountCalls c = new AccountCalls(s);
        BackendServer.Call login = s.actions.get("76");
        s.actions.put("76", q -> c.logIn(q, login));
        s.actions.put("65", c::emailPrefs);
        s.actions.put("74", c::calorieGoal);
        s.paths.put("/account/register_iphone_auto.asp", c::signUp);
        s.paths.put("/iphone/goal_setup.asp", c::goalSetup);
        s.paths.put("/myspark/register_app.asp", c::suggest);
        s.paths.put("/forgotpass.asp", c::forgot);
        s.actions.put("126", c::accountSettings);
        s.actions.put("68", c::sparkPoints);
        s.actions.put("89", c::contest);
        s.actions.put("81", c::invite);
        s.paths.put("/sparkpoints/contest-rules.asp", q -> "<html><body><h1>Contest rules</h1><p>"
                + c.challenge(BackendServer.day(q.get("d"))).getString("rules") + "</p></body></html>");
        s.paths.put("/myspark/sparkpoints_icons.asp", c::levels);
        s.paths.put("/mobile5/leaderboard.asp", c::leaderboard);
        // each level's trophy (a=68's trophy_img, the levels page); any other name is not found
        s.paths.put("/images/trophies/", q -> q.get("file").matches("level[1-9]\\d*\\.png") ? BackendServer.image("trophy.png") : null);
        s.paths.put("/myspark/tell_a_friend.asp", c::tellAFriend);
        s.paths.put("/myspark/connect-your-device.asp", q -> "<html><body><h1>Connect Devices</h1><p>Connect a tracker to "
                + ChatCalls.html(s.acct(q).info.optString("username")) + "'s account: the steps and active minutes it counts are added"
                + " to the exercise log.</p></body></html>");
        s.paths.put("/mobile5/tracker_more_apps.asp", c::moreApps);
        return c;
    }

    static double num(String v) {
        try {
            return Double.parseDouble(v.replace(",", ""));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    Account byName(String field, String value) {
        for (Account a : s.accounts) {
            if (a.info.optString(field).equalsIgnoreCase(value)) {
                return a;
            }
        }
        return null;
    }

    /** register_iphone_auto.asp: text OK:usernumber, or ERROR:message (RegisterAction splits on ':'). */
    private Object signUp(Map<String, String> q) throws JSONException {
        for (String f : new String[] {"email", "username", "password", "birthday", "gender", "txtCurrentWeight", "txtTargetWeight", "iHeight"}) {
            if (q.getOrDefault(f, "").trim().isEmpty()) {
                return "ERROR:Please fill in every field (" + f + " is empty).";
            }
        }
        if (byName("username", q.get("username")) != null) {
            return "ERROR:The username " + q.get("username") + " is already taken. Please choose another.";
        }
        if (byName("email", q.get("email")) != null) {
            return "ERROR:An account already uses " + q.get("email") + ". Log in or use another e-mail address.";
        }
        long number = 0;
        for (Account a : s.accounts) {
            number = Math.max(number, a.number());
        }
        JSONObject info = new JSONObject().put("usernumber", number + 1).put("username", q.get("username"))
                .put("password", q.get("password")).put("email", q.get("email")).put("birthdate", q.get("birthday"))
                .put("gender", "male".equals(q.get("gender")) ? 0 : 1).put("zip", "").put("photo", "")
                .put("metric", "Kilograms".equals(q.get("selMeasure"))).put("notificationsSet", false)
                .put("sparkpoints", 0).put("sparkpointsMonthGoal", 1000).put("adPlacements", new JSONObject());
        profile(info, q);
        s.accounts.add(new Account(info));
        return "OK:" + (number + 1);
    }

    /** Keeps the body, plan and dates that sign-up and goal setup send. */
    static void profile(JSONObject info, Map<String, String> q) throws JSONException {
        for (String f : new String[] {"selMeasure", "strHeightMeas", "iHeight", "iHeight2", "txtCurrentWeight", "txtTargetWeight", "txtTargetDate", "plan", "rbHowActive"}) {
            if (q.containsKey(f)) {
                info.put(f, q.get(f));
            }
        }
        if (q.containsKey("birthday")) {
            info.put("birthdate", q.get("birthday"));
        }
        if (q.containsKey("gender")) {
            info.put("gender", "male".equals(q.get("gender")) ? 0 : 1);
        }
        info.put("metric", "Kilograms".equals(info.optString("selMeasure")));
    }

    /** a=76 with a Facebook id: the account linked to it, else (no u/p given) no account yet. */
    private Object logIn(Map<String, String> q, BackendServer.Call login) throws Exception {
        String fbuid = q.getOrDefault("fbuid", "");
        Account linked = fbuid.isEmpty() ? null : byName("fbuid", fbuid);
        if (linked != null) {
            q.put("u", linked.info.getString("username"));
            q.put("p", linked.info.getString("password"));
            q.remove("encm");
        } else if (!fbuid.isEmpty() && q.getOrDefault("u", "").isEmpty()) {
            return BackendServer.ok().put("usernumber", "0");
        }
        return login.answer(q);
    }

    /** goal_setup.asp: keeps what was sent and sets the calorie range from it. */
    private Object goalSetup(Map<String, String> q) throws JSONException {
        Account a = s.acct(q);
        double weight = num(q.get("txtCurrentWeight"));
        if (weight <= 0) {
            return BackendServer.ok().put("success", 0).put("msg", "Please enter your current weight.");
        }
        profile(a.info, q);
        int[] range = calories(a.info);
        JSONObject goals = a.info.optJSONObject("goals");
        a.info.put("goals", (goals != null ? goals : new JSONObject().put("netCalories", false).put("burnCalories", 250))
                .put("calorieLow", range[0]).put("calorieHigh", range[1]));
        return BackendServer.ok();
    }

    /**
     * The daily range: resting burn (Mifflin-St Jeor from weight, height, age, gender) times the
     * activity level, less the weekly loss the plan asks for, +/- 175 and rounded to tens.
     */
    static int[] calories(JSONObject info) {
        boolean metric = info.optBoolean("metric");
        double kg = num(info.optString("txtCurrentWeight")) * (metric ? 1 : 0.4536);
        double h1 = num(info.optString("iHeight")), h2 = num(info.optString("iHeight2"));
        double cm = "Meters".equals(info.optString("strHeightMeas")) ? h1 * 100 + h2 : (h1 * 12 + h2) * 2.54;
        int age = 35;
        try {
            age = Period.between(LocalDate.parse(info.optString("birthdate"), MDY), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            // no birth date kept: an adult's middle age
        }
        double rest = 10 * kg + 6.25 * cm - 5 * age + (info.optInt("gender") == 0 ? 5 : -161);
        double[] level = {1.2, 1.2, 1.375, 1.55};
        int active = (int) num(info.optString("rbHowActive", "1"));
        double day = rest * level[Math.max(0, Math.min(3, active))]
                - num(info.optString("plan")) * (metric ? 1100 : 500);
        int mid = (int) Math.max(day, info.optInt("gender") == 0 ? 1500 : 1200);
        return new int[] {Math.round((mid - 175) / 10f) * 10, Math.round((mid + 175) / 10f) * 10};
    }

    /** a=65: the e-mail choices; a Facebook id sent with them links the account to it. */
    private Object emailPrefs(Map<String, String> q) throws JSONException {
        Account a = s.acct(q);
        a.info.put("emailPrefs", new JSONObject().put("weekly", q.get("bWeekly")).put("bestOf", q.get("bBestOf"))
                .put("offers", q.get("bOffers")));
        if (!q.getOrDefault("fbuid", "").isEmpty() && byName("fbuid", q.get("fbuid")) == null) {
            a.info.put("fbuid", q.get("fbuid"));
        }
        return BackendServer.ok();
    }

    /** a=74: the range goal setup computed. */
    private Object calorieGoal(Map<String, String> q) throws JSONException {
        JSONObject g = s.acct(q).info.optJSONObject("goals");
        if (g == null) {
            return "Error: Your goals are not set up yet.";
        }
        return new JSONObject().put("caloriegoallow", g.getInt("calorieLow")).put("caloriegoalhigh", g.getInt("calorieHigh"));
    }

    /** register_app.asp?action=getusernameandzip: a free user name made from the Facebook name. */
    private Object suggest(Map<String, String> q) throws JSONException {
        String base = (q.getOrDefault("firstname", "") + q.getOrDefault("lastname", "")).toLowerCase().replaceAll("[^a-z0-9]", "");
        base = base.isEmpty() ? "member" : base.substring(0, Math.min(11, base.length()));
        String name = base;
        for (int i = 1; byName("username", name) != null; i++) {
            name = base + i;
        }
        return new JSONObject().put("suggestedUsername", name);
    }

    /** forgotpass.asp: the page asks for an e-mail address; sent back, it names the account found. */
    private Object forgot(Map<String, String> q) {
        String email = q.getOrDefault("email", "");
        Account a = email.isEmpty() ? null : byName("email", email);
        String body = email.isEmpty()
                ? "<form method=\"post\" action=\"/forgotpass.asp\"><input name=\"email\" type=\"email\"><input type=\"submit\" value=\"Send\"></form>"
                : a == null ? "<p>No account uses " + email + ".</p><p><a href=\"/forgotpass.asp\">Try again</a></p>"
                        : "<p>We sent the username " + a.info.optString("username") + " and a link to choose a new password to " + email + ".</p>";
        return "<html><body><h1>Forgot username or password</h1>" + body + "</body></html>";
    }

    /** a=126: a new user name (not taken), e-mail (valid, not taken) and, when given, password. */
    private Object accountSettings(Map<String, String> q) throws JSONException {
        Account a = s.acct(q);
        String name = q.getOrDefault("strNewUsername", "").trim(), email = q.getOrDefault("strEmail", "").trim();
        String password = q.getOrDefault("strNewPassword", "");
        Account byUser = byName("username", name), byEmail = byName("email", email);
        String msg = name.isEmpty() ? "Please enter a user name."
                : byUser != null && byUser != a ? "The username " + name + " is already taken."
                : !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "Please enter a valid e-mail address."
                : byEmail != null && byEmail != a ? "Another account already uses " + email + "."
                : !password.isEmpty() && password.length() < 6 ? "The new password must have at least 6 characters." : null;
        if (msg != null) {
            return BackendServer.ok().put("success", 0).put("msg", msg);
        }
        a.info.put("username", name).put("email", email);
        if (!password.isEmpty()) {
            a.info.put("password", password);
        }
        return BackendServer.ok();
    }

    JSONObject points;

    JSONObject points() throws JSONException {
        if (points == null) {
            try (java.io.InputStream in = AccountCalls.class.getResourceAsStream("sparkpoints.json")) {
                points = new JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return points;
    }

    /** The contest of the date's month (sparkpoints.json lists one per month, January first). */
    JSONObject challenge(LocalDate d) throws JSONException {
        return points().getJSONArray("contests").getJSONObject(d.getMonthValue() - 1);
    }

    /** The points earned in d's month, day by day. */
    int month(Account a, LocalDate d) throws JSONException {
        int month = 0;
        for (LocalDate x = d.withDayOfMonth(1); x.getMonth() == d.getMonth(); x = x.plusDays(1)) {
            month += day(a, x);
        }
        return month;
    }

    /** The points a day earned: the wheel's and those of the tasks done that day. */
    int day(Account a, LocalDate d) throws JSONException {
        int day = a.points.getOrDefault(d, 0);
        org.json.JSONArray list = points().getJSONArray("tasks");
        for (int i = 0; i < list.length(); i++) {
            day += task(a, d, list.getJSONObject(i));
        }
        return day;
    }

    /** What a task gave on a day: its points when the log it counts ("from") has a row that day. */
    static int task(Account a, LocalDate d, JSONObject t) throws JSONException {
        java.util.List<JSONObject> rows = "food".equals(t.optString("from")) ? a.foods.get(d)
                : "exercise".equals(t.optString("from")) ? a.exercises.get(d) : null;
        return rows != null && !rows.isEmpty() ? t.getInt("points") : 0;
    }

    JSONObject monthly(Account a, LocalDate d) throws JSONException {
        JSONObject c = challenge(d);
        String name = d.getMonth().getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.US);
        return new JSONObject().put("challenge_month", name).put("challenge_description", c.getString("description"))
                .put("challenge_goal", String.valueOf(a.info.optInt("sparkpointsMonthGoal", 1000)))
                .put("user_monthly_points", String.valueOf(month(a, d)))
                .put("rules_url", s.url() + "/sparkpoints/contest-rules.asp?d=" + d.format(BackendServer.DAY))
                .put("month_preview", "Next month: " + challenge(d.plusMonths(1)).getString("description"));
    }

    /**
     * a=68: totals from the points earned (each level is 500 points; its trophy is the level's),
     * and the ways to earn points with what each gave today (food or exercise logged today).
     */
    private Object sparkPoints(Map<String, String> q) throws JSONException {
        Account a = s.acct(q);
        LocalDate today = LocalDate.now();
        int total = s.pointsTotal(a), level = total / 500 + 1;
        org.json.JSONArray tasks = new org.json.JSONArray(), list = points().getJSONArray("tasks");
        for (int i = 0; i < list.length(); i++) {
            JSONObject t = list.getJSONObject(i);
            tasks.put(new JSONObject().put("challenge_id", t.getString("challenge_id")).put("task_text", t.getString("task_text"))
                    .put("point_description", t.getString("point_description")).put("todays_points", String.valueOf(task(a, today, t))));
        }
        return BackendServer.ok().put("sparkpoints_userdata", new JSONObject().put("total_points", String.valueOf(total))
                        .put("daily_points", String.valueOf(day(a, today)))
                        .put("points_to_next_level", String.valueOf(level * 500 - total))
                        .put("trophy_img", "/images/trophies/level" + level + ".png")
                        .put("monthly_points", String.valueOf(month(a, today))))
                .put("sparkpoints_tasks", tasks).put("todays_wheel_value", String.valueOf(a.wheel.getOrDefault(today, 0)))
                .put("monthly_challenge", monthly(a, today));
    }

    /** a=89: the contest of the date's month with the account's points in it. */
    private Object contest(Map<String, String> q) throws JSONException {
        Account a = s.acct(q);
        return BackendServer.ok().put("monthly_challenge", monthly(a, LocalDate.parse(q.get("dteDateShowing"), MDY)));
    }

    /** a=81: the invite e-mail (subject^^^^^body) signed by the member, with a sign-up link that names them; counted. */
    private Object invite(Map<String, String> q) throws JSONException {
        Account a = s.acct(q);
        a.info.put("invitesFetched", a.info.optInt("invitesFetched") + 1);
        String name = a.info.getString("username");
        return name + " invites you to get healthy together^^^^^Hi,<br/><br/>I track my food and exercise with the app and"
                + " would like you to join me so we can reach our goals together.<br/><br/><a href=\"" + s.url()
                + "/myspark/tell_a_friend.asp?ref=" + a.number() + "\">Create your free account</a><br/><br/>See you there!<br/><br/>" + name;
    }

    /** sparkpoints_icons.asp: the levels (500 points each) up to the next one, the member's marked. */
    private Object levels(Map<String, String> q) throws JSONException {
        Account a = s.acct(q);
        int total = s.pointsTotal(a), level = total / 500 + 1;
        StringBuilder page = new StringBuilder("<html><body><h1>SparkPoints levels</h1><p>" + total + " points: level " + level + ", "
                + (level * 500 - total) + " points to the next.</p>");
        for (int i = 1; i <= level + 1; i++) {
            page.append("<p><img src=\"/images/trophies/level").append(i).append(".png\"> Level ").append(i).append(": from ")
                    .append((i - 1) * 500).append(" points").append(i == level ? " (you are here)" : "").append("</p>");
        }
        return page.append("<p><a href=\"sparkpeopletracker://points\">Earn more points</a></p></body></html>");
    }

    /** leaderboard.asp: the members ranked by the points they earned in the month of dt (today without it), the caller's row marked. */
    private Object leaderboard(Map<String, String> q) throws JSONException {
        Account me = s.acct(q);
        LocalDate d = q.containsKey("dt") ? LocalDate.parse(q.get("dt"), MDY) : LocalDate.now();
        java.util.List<Account> members = new java.util.ArrayList<>(s.accounts);
        Map<Account, Integer> month = new java.util.HashMap<>();
        for (Account a : members) {
            month.put(a, month(a, d));
        }
        members.sort((x, y) -> !month.get(y).equals(month.get(x)) ? month.get(y) - month.get(x) : x.info.optString("username").compareToIgnoreCase(y.info.optString("username")));
        StringBuilder page = new StringBuilder("<html><body><h1>" + d.getMonth().getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.US)
                + " Leaderboard</h1><table><tr><th>Rank</th><th>Member</th><th>Points</th></tr>");
        for (int i = 0, rank = 1; i < members.size(); i++) {
            Account a = members.get(i);
            rank = i > 0 && month.get(a).equals(month.get(members.get(i - 1))) ? rank : i + 1;
            page.append(a == me ? "<tr class=\"me\" style=\"font-weight:bold\">" : "<tr>").append("<td>").append(rank).append("</td><td>")
                    .append(ChatCalls.html(a.info.optString("username"))).append(a == me ? " (you)" : "").append("</td><td>").append(month.get(a)).append("</td></tr>");
        }
        return page.append("</table><p><a href=\"sparkpeopletracker://points\">Earn more points</a></p></body></html>");
    }

    /**
     * tell_a_friend.asp: the member who invites (ref= of the invite e-mail's link, else the caller's session)
     * and how to join; with no one named, how to send an invite.
     */
    private Object tellAFriend(Map<String, String> q) {
        Account a = q.containsKey("ref") ? byName("usernumber", q.get("ref")) : s.sessions.get(q.get("sidn"));
        String name = a == null ? null : ChatCalls.html(a.info.optString("username"));
        return "<html><body><h1>Tell a friend</h1>" + (a == null && q.containsKey("ref") ? "<p>This invite's member could not be found.</p>" : "")
                + (a == null ? "<p>In the app, Settings &gt; Invite Friends sends your friends an e-mail that invites them, with a link to this page.</p>"
                        : "<p>" + name + " invites you to get healthy together. Get the app, choose Sign Up and create your free account, then find "
                                + name + " in the community to cheer each other on.</p>") + "</body></html>";
    }

    /** tracker_more_apps.asp: the other apps (data.json), with the version the member runs. */
    private Object moreApps(Map<String, String> q) throws JSONException {
        org.json.JSONArray apps = s.data.getJSONArray("moreApps");
        StringBuilder page = new StringBuilder("<html><body><h1>Try our other apps</h1><p>You have version "
                + ChatCalls.html(q.getOrDefault("ver", "").replace('_', '.')) + " of the tracker.</p>");
        for (int i = 0; i < apps.length(); i++) {
            page.append("<h3>").append(ChatCalls.html(apps.getJSONObject(i).getString("name"))).append("</h3><p>")
                    .append(ChatCalls.html(apps.getJSONObject(i).getString("text"))).append("</p>");
        }
        return page.append("</body></html>");
    }
}
