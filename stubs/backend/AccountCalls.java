/*
 * Stand-in for the backend's account calls (part of the backend stand-in, see BackendServer): sign up
 * (/account/register_iphone_auto.asp), Facebook log in (a=76 with fbuid), goal setup
 * (/iphone/goal_setup.asp), e-mail preferences (a=65), calorie goal (a=74), the Facebook name
 * lookup (/myspark/register_app.asp) and the forgot-password page (/forgotpass.asp).
 * Everything is kept on the Account and answered from it and from the request.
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

    static void register(BackendServer s) {
        AccountCalls c = new AccountCalls(s);
        BackendServer.Call login = s.actions.get("76");
        s.actions.put("76", q -> c.logIn(q, login));
        s.actions.put("65", c::emailPrefs);
        s.actions.put("74", c::calorieGoal);
        s.paths.put("/account/register_iphone_auto.asp", c::signUp);
        s.paths.put("/iphone/goal_setup.asp", c::goalSetup);
        s.paths.put("/myspark/register_app.asp", c::suggest);
        s.paths.put("/forgotpass.asp", c::forgot);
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
        JSONObject r = new JSONObject().put("suggestedUsername", name);
        for (Account a : s.accounts) {
            if (!q.getOrDefault("location", "").isEmpty() && q.get("location").equalsIgnoreCase(a.info.optString("location"))) {
                return r.put("suggestedZip", a.info.optString("zip"));
            }
        }
        return r;
    }

    /** forgotpass.asp: the page asks for an e-mail address; sent back, it names the account found. */
    private Object forgot(Map<String, String> q) {
        String email = q.getOrDefault("email", "");
        Account a = email.isEmpty() ? null : byName("email", email);
        String body = email.isEmpty()
                ? "<form method=\"post\" action=\"/forgotpass.asp\"><input name=\"email\" type=\"email\"><input type=\"submit\" value=\"Send\"></form>"
                        + "<p><a href=\"/\">Back to log in</a></p>"
                : a == null ? "<p>No account uses " + email + ".</p><p><a href=\"/forgotpass.asp\">Try again</a></p>"
                        : "<p>We sent the username " + a.info.optString("username") + " and a link to choose a new password to " + email + ".</p>";
        return "<html><body><h1>Forgot username or password</h1>" + body + "</body></html>";
    }
}
