/*
 * Stand-in for the backend's answers to the older screens (com.meldavel.app): the same account
 * state as the new calls, in the old plain-text forms (api.md §18). The old screens send no
 * app_type and always encrypt u/p (without encm); BackendServer routes such requests here first.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

/** Old-app calls (a=N without app_type); where the reply is the new call's text, that call answers. */
final class OldAppCalls {
    static final DateTimeFormatter MDY = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    private OldAppCalls() {
    }

    static void register(BackendServer s) {
        Map<String, BackendServer.Call> old = s.oldActions;
        // a=11: the user number, or FALSE for unknown credentials
        old.put("11", q -> {
            BackendServer.Account a = s.byCredentials(q);
            return a == null ? "FALSE" : String.valueOf(a.number());
        });
        old.put("35", q -> {
            JSONObject c = json(s, "46", q, q.get("iGoalDate")).getJSONObject("objCalorie");
            return c.get("caleatentoday") + "|" + c.get("calgoaltodaylow") + "|" + c.get("calgoaltodayhigh");
        });
        old.put("25", q -> cardio(json(s, "86", q, q.get("dteDateShowing"))));
        old.put("53", q -> {
            JSONObject log = json(s, "86", q, q.get("dteDateShowing"));
            return cardio(log) + "*****" + strength(log);
        });
        old.put("45", q -> s.acct(q).info.optBoolean("metric") ? "YES" : "NO");
        old.put("1", q -> foodLog(json(s, "86", q, q.get("dteDateShowing"))));
        // a=31: the meal plan on or off (the state a=108/104 keep)
        old.put("31", q -> {
            BackendServer.Account a = s.acct(q);
            a.info.put("mealPlan", !a.info.optBoolean("mealPlan"));
            return "OK";
        });
        // a=58: the new call's favorites, cut to the 3 cardio and 2 strength fields the old list takes
        old.put("58", q -> {
            String[] parts = String.valueOf(s.actions.get("58").answer(q)).split("\\*\\*\\*\\*\\*", -1);
            return cut(parts[0], 3) + "*****" + cut(parts.length > 1 ? parts[1] : "", 2);
        });
        // a=41: the new call's goal; its leading YES would tell the old screen the member is in the
        // program without a weight goal, so the old form leads with the weight unit
        old.put("41", q -> {
            String goal = String.valueOf(s.actions.get("41").answer(q));
            return goal.startsWith("YES|") ? (s.acct(q).info.optBoolean("metric") ? "kg" : "lbs") + goal.substring(3) : goal;
        });
        // a=2: the new call's results; none is a row with id 0, which the old screen shows as no results
        // (it keeps the last results on an empty reply)
        old.put("2", q -> {
            String found = String.valueOf(s.actions.get("2").answer(q));
            return found.isEmpty() ? "No results found|0" : found;
        });
        // a=32: a session for the report pages, used verbatim as their query
        old.put("32", q -> "sidn=" + s.newSession(s.acct(q)));
        old.put("37", q -> breakdown(s, json(s, "86", q, q.get("iGoalDate"))));
        old.put("38", q -> {
            JSONObject d = json(s, "38", q, q.get("iGoalDate")).getJSONObject("objReportCalDif");
            return graph(s, new String[] {"Calories eaten", "Resting burn (BMR)", "Burned by exercise"},
                    new double[] {d.getDouble("dbCalEaten"), d.getDouble("dbBMR"), d.getDouble("dbCalBurn")}, " calories");
        });
        s.paths.put("/myspark/myreport_weight.asp", q -> {
            JSONObject w = json(s, "27", q, null).getJSONObject("objWeightReportData");
            JSONArray days = w.getJSONArray("data_list_categories"), weights = w.getJSONArray("data_list");
            StringBuilder rows = new StringBuilder();
            for (int i = 0; i < weights.length(); i++) {
                rows.append(row(days.getJSONObject(i).getString("label"), weights.getJSONObject(i).getDouble("y"), 400));
            }
            return page("Your weigh-ins", rows);
        });
        s.paths.put("/myspark/myreport_monthlycardio.asp", q -> {
            BackendServer.Account a = s.acct(q);
            StringBuilder rows = new StringBuilder();
            for (LocalDate d = LocalDate.now().withDayOfMonth(1); !d.isAfter(LocalDate.now()); d = d.plusDays(1)) {
                rows.append(row(d.format(BackendServer.DAY), LogCalls.burned(a, d, false), 1000));
            }
            return page("Calories burned this month", rows);
        });
        // a=44 (sent with Constants.MAIN_URL, so with app_type and without encm): the account takes
        // the e-mail, user name and password given, unless another member has that user name
        s.actions.put("44", q -> {
            q.put("encm", "1");
            BackendServer.Account a = s.acct(q);
            String name = q.getOrDefault("strNewUsername", "").trim(), password = q.getOrDefault("strNewPassword", "");
            for (BackendServer.Account other : s.accounts) {
                if (other != a && other.info.optString("username").equalsIgnoreCase(name)) {
                    return "ERROR:The username " + name + " is already taken. Please choose another.";
                }
            }
            if (name.isEmpty() || password.isEmpty()) {
                return "ERROR:Please enter a user name and a password.";
            }
            a.info.put("username", name).put("password", password).put("email", q.getOrDefault("strEmail", ""));
            return "OK:" + a.number();
        });
        s.paths.put("/chart/pie.asp", OldAppCalls::pie);
    }

    /** Each ~~~ record cut to its first n | fields. */
    static String cut(String records, int n) {
        StringBuilder b = new StringBuilder();
        for (String r : records.isEmpty() ? new String[0] : records.split("~~~")) {
            String[] f = r.split("\\|");
            b.append(b.length() > 0 ? "~~~" : "").append(String.join("|", java.util.Arrays.copyOf(f, Math.min(n, f.length))));
        }
        return b.toString();
    }

    /** Colours of the old reports' slices, as "0xRRGGBB". */
    static final String[] COLORS = {"0x94A533", "0xD84440", "0x6583BF", "0xF2A93B"};

    /**
     * a=37: the day's eaten calories by source (carbohydrates and protein 4, fat 9 calories a gram),
     * color|description|percent rows joined by ***, then ^^^ and the pie's image URL; no rows and no
     * URL when nothing is eaten.
     */
    static String breakdown(BackendServer s, JSONObject log) throws JSONException {
        String[] names = {"Carbohydrates", "Fat", "Protein"};
        int[] perGram = {4, 9, 4};
        double[] cal = new double[3];
        for (String part : new String[] {"meal_plan_foods", "user_entered_foods"}) {
            JSONArray list = log.getJSONObject("nutrition_information").getJSONArray(part);
            for (int i = 0; i < list.length(); i++) {
                for (int n = 0; n < 3 && !"0".equals(list.getJSONObject(i).optString("item_tracked", "1")); n++) {
                    cal[n] += list.getJSONObject(i).optDouble(names[n], 0) * perGram[n];
                }
            }
        }
        return graph(s, names, cal, "%");
    }

    /** Rows color|description|value (the value's share in percent when unit is "%") ***-joined, then ^^^ and the pie's URL. */
    static String graph(BackendServer s, String[] names, double[] values, String unit) {
        double total = 0;
        for (double v : values) {
            total += v;
        }
        if (total <= 0) {
            return "^^^";
        }
        StringBuilder rows = new StringBuilder(), pie = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            rows.append(i > 0 ? "***" : "").append(COLORS[i]).append('|').append(names[i]).append('|')
                    .append("%".equals(unit) ? Math.round(values[i] * 100 / total) + "%" : Math.round(values[i]) + unit);
            pie.append(i > 0 ? "," : "").append(Math.round(values[i] * 1000 / total));
        }
        return rows + "^^^" + s.url() + "/chart/pie.asp?v=" + pie;
    }

    /** A bar chart's row: the label, a bar as long as value (of max, in px at most 200) and the value. */
    static String row(String label, double value, double max) {
        return "<tr><td>" + label + "</td><td><div style=\"background:#6583BF;height:12px;width:" + Math.round(Math.min(value, max) * 200 / max)
                + "px\"></div></td><td>" + (value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value)) + "</td></tr>";
    }

    static String page(String title, StringBuilder rows) {
        return "<html><body><h3>" + title + "</h3><table>" + rows + "</table></body></html>";
    }

    /** The pie of /chart/pie.asp?v=a,b,..: an SVG with one slice per share (in thousandths), in the report colours. */
    static Object pie(Map<String, String> q) {
        String[] v = q.getOrDefault("v", "").split(",");
        StringBuilder svg = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"200\" viewBox=\"-1 -1 2 2\">");
        double start = 0;
        for (int i = 0; i < v.length && i < COLORS.length; i++) {
            double end = start + Double.parseDouble(v[i]) / 1000 * 2 * Math.PI;
            svg.append(String.format(java.util.Locale.US, "<path d=\"M0,0 L%.4f,%.4f A1,1 0 %d,1 %.4f,%.4f Z\" fill=\"#%s\"/>",
                    Math.cos(start), Math.sin(start), end - start > Math.PI ? 1 : 0, Math.cos(end), Math.sin(end), COLORS[i].substring(2)));
            start = end;
        }
        return svg.append("</svg>");
    }

    /** The new call's JSON reply for the same member and date (both date parameters set). */
    static JSONObject json(BackendServer s, String action, Map<String, String> q, String date) throws Exception {
        Map<String, String> p = new HashMap<>(q);
        String d = date == null || date.isEmpty() ? LocalDate.now().format(MDY) : date;
        p.put("dteDateShowing", d);
        p.put("iGoalDate", d);
        p.put("rformat", "json");
        Object reply = s.actions.get(action).answer(p);
        if (!(reply instanceof JSONObject)) {
            throw new IllegalStateException(String.valueOf(reply));
        }
        return (JSONObject) reply;
    }

    static String fields(JSONObject row, String... keys) {
        StringBuilder b = new StringBuilder(row.optString(keys[0]));
        for (int i = 1; i < keys.length; i++) {
            b.append('|').append(row.optString(keys[i]));
        }
        return b.toString();
    }

    /** a=53's first part (and a=25): the cardio rows, or a MESSAGE when none, then }}}}} and the day's and week's totals and goals. */
    static String cardio(JSONObject log) throws JSONException {
        JSONObject c = log.getJSONObject("fitness_information").getJSONObject("cardio_information");
        JSONArray list = c.getJSONArray("cardioList");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            JSONObject r = list.getJSONObject(i);
            b.append(i > 0 ? "~~~" : "").append(fields(r, "goalnumber", "exerciseapitype", "exerciseeditable", "fituserexid",
                    "exercisetype", "exercisedesc", "caloriesburned", "caloriesequation", "amountselected", "exerciseinfoid"));
        }
        if (list.length() == 0) {
            b.append("MESSAGE:No cardio is tracked for this day.~~~").append(c.get("iMTGoalNum"));
        }
        return b + "}}}}}" + fields(c, "iDailyMinuteTotal", "iDailyMinuteGoal", "iDailyCalorieTotal", "iDailyCalorieGoal",
                "iWeeklyMinuteTotal", "iWeeklyMinuteGoal", "iWeeklyCalorieTotal", "iWeeklyCalorieGoal");
    }

    /** a=53's strength part: exNum|delId|name|demoId|sets|reps|weight|isEditable rows joined by ^^^. */
    static String strength(JSONObject log) throws JSONException {
        JSONArray list = log.getJSONObject("fitness_information").getJSONObject("strength_information").getJSONArray("strengthList");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            b.append(i > 0 ? "^^^" : "").append(fields(list.getJSONObject(i), "exercise_number", "id", "exercise_name", "demo_id",
                    "sets", "reps", "weight", "isEditable"));
        }
        return b.toString();
    }

    /**
     * a=1: the day's foods (meal-plan foods, then the ones entered), 16 fields each, and after *****
     * the goal and remaining ranges of calories, carbohydrates, fat and protein.
     */
    static String foodLog(JSONObject log) throws JSONException {
        JSONObject n = log.getJSONObject("nutrition_information");
        StringBuilder b = new StringBuilder();
        for (String part : new String[] {"meal_plan_foods", "user_entered_foods"}) {
            JSONArray list = n.getJSONArray(part);
            for (int i = 0; i < list.length(); i++) {
                JSONObject r = new JSONObject(list.getJSONObject(i).toString());
                // the old screen takes a meal id below 0 for a food that is not on the meal plan
                r.put("meal_plan_id", r.optInt("meal_plan_id") == 0 ? "-1" : r.optString("meal_plan_id"));
                b.append(b.length() > 0 ? "~~~" : "").append(fields(r, "description", "nutrition_info_id", "meal_number", "meal_name",
                        "amount_selected", "amt_desc", "Calories", "item_tracked", "goal_num", "gram_weight", "amt_id", "meal_plan_id",
                        "del_id", "Fat", "Carbohydrates", "Protein"));
            }
        }
        JSONArray goals = n.getJSONArray("nutrient_goals"), left = n.getJSONArray("nutrient_remainings");
        StringBuilder footer = new StringBuilder();
        for (int i = 0; i < goals.length(); i++) {
            footer.append(i > 0 ? "|" : "").append(goals.getJSONObject(i).get("goal_low")).append('-').append(goals.getJSONObject(i).get("goal_high"));
        }
        for (int i = 0; i < left.length(); i++) {
            footer.append('|').append(left.getJSONObject(i).get("remaining_low")).append('-').append(left.getJSONObject(i).get("remaining_high"));
        }
        return b + "*****" + footer;
    }
}
