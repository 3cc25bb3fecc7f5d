/*
 * Part of the stand-in for the app's backend (see BackendServer): weight and goals. Weigh-ins (a=27,
 * a=28) are Account.info "weights" (MM/dd/yyyy -> weight); the weight goal (a=41, a=42, a=101) is the
 * goal setup's fields in Account.info (txtCurrentWeight = the start weight, startDate, txtTargetWeight,
 * txtTargetDate, iHeight, iHeight2, strHeightMeas, metric); calorie, nutrient and exercise goals
 * (a=101-104, a=108) are Account.info "goals", with the meal plan switch "mealPlan".
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import static backend.BackendServer.day;
import static backend.BackendServer.ok;

/**
 * Every handler reads and writes the account's Account.info JSON. Weigh-ins are rebuilt into a
 * date-sorted TreeMap on each read, so the current weight is the latest entry up to today, and the
 * start date falls back to the first weigh-in, or today. a=27 without rformat=json, a=41 and a=42
 * answer with plain text; the other calls answer with JSON built on ok(). Saving a weekly exercise
 * goal also sets the daily burn goal to the weekly calories divided by 7, rounded.
 */
final class WeightCalls {
    private final BackendServer s;

    private WeightCalls(BackendServer s) {
        this.s = s;
    }

    static void register(BackendServer s) {
        WeightCalls c = new WeightCalls(s);
        s.actions.put("108", c::nutritionGoals);
        s.actions.put("104", c::saveNutritionGoals);
        s.actions.put("27", c::weight);
        s.actions.put("28", c::saveWeight);
        s.actions.put("41", c::weightGoal);
        s.actions.put("42", c::saveWeightGoal);
        s.actions.put("101", c::goals);
        s.actions.put("102", c::exerciseGoal);
        s.actions.put("103", c::saveExerciseGoal);
    }

    static final DateTimeFormatter MDY = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    static String mdy(LocalDate d) {
        return d.format(MDY);
    }

    static String num(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    /** The weigh-ins by date. */
    static TreeMap<LocalDate, Double> weights(BackendServer.Account a) throws JSONException {
        TreeMap<LocalDate, Double> byDay = new TreeMap<>();
        JSONObject w = a.info.optJSONObject("weights");
        for (Iterator<String> it = w != null ? w.keys() : new JSONObject().keys(); it.hasNext(); ) {
            String d = it.next();
            byDay.put(day(d), w.getDouble(d));
        }
        return byDay;
    }

    static double startWeight(BackendServer.Account a) {
        return Double.parseDouble(a.info.optString("txtCurrentWeight", "0"));
    }

    /** The last weigh-in up to today, else the start weight. */
    static double currentWeight(BackendServer.Account a) throws JSONException {
        Map.Entry<LocalDate, Double> last = weights(a).floorEntry(LocalDate.now());
        return last != null ? last.getValue() : startWeight(a);
    }

    static LocalDate startDate(BackendServer.Account a) throws JSONException {
        TreeMap<LocalDate, Double> w = weights(a);
        return a.info.has("startDate") ? day(a.info.getString("startDate")) : w.isEmpty() ? LocalDate.now() : w.firstKey();
    }

    static boolean metric(BackendServer.Account a) {
        return a.info.optBoolean("metric");
    }

    /** a=27: JSON (rformat=json) with the chart's series; else the old screens' text fields. */
    private Object weight(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        TreeMap<LocalDate, Double> w = weights(a);
        double current = currentWeight(a);
        String lastDate = w.floorKey(LocalDate.now()) != null ? mdy(w.floorKey(LocalDate.now())) : "";
        long goalNum = LogCalls.goalNum(a, LogCalls.WEIGHT_GOAL);
        if (!"json".equals(q.get("rformat"))) {
            String m = metric(a) ? "1" : "0";
            return String.join("|", num(current), String.valueOf(goalNum), lastDate, num(startWeight(a)), num(current),
                    a.info.optString("txtTargetWeight"), a.info.optString("txtTargetDate"), m, m);
        }
        // x: days from the start date; a category (date label) per weigh-in; the goal's line from
        // the start weight to the goal weight on its date
        LocalDate start = startDate(a);
        JSONArray categories = new JSONArray(), series = new JSONArray(), trend = new JSONArray();
        for (Map.Entry<LocalDate, Double> e : w.entrySet()) {
            long x = ChronoUnit.DAYS.between(start, e.getKey());
            categories.put(new JSONObject().put("x", x).put("label", e.getKey().format(BackendServer.DAY)));
            series.put(new JSONObject().put("x", x).put("y", e.getValue()));
        }
        if (a.info.has("txtTargetWeight")) {
            trend.put(new JSONObject().put("x", 0).put("y", startWeight(a)));
            trend.put(new JSONObject().put("x", ChronoUnit.DAYS.between(start, day(a.info.getString("txtTargetDate"))))
                    .put("y", a.info.getString("txtTargetWeight")));
        }
        return ok().put("objWeight", new JSONObject().put("weightCurrentWeight", num(current)).put("goalNumber", String.valueOf(goalNum))
                        .put("weighInDate", lastDate).put("weightPoundsLost", num(Math.round((startWeight(a) - current) * 10) / 10.0))
                        .put("weightIsMetric", metric(a) ? 1 : 0))
                .put("objWeightReportData", new JSONObject().put("data_list_categories", categories).put("data_list", series)
                        .put("data_list_trend", trend));
    }

    /** a=28: the day's weigh-in, for the member's weight goal number. */
    private Object saveWeight(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        double weight = Double.parseDouble(q.getOrDefault("txtWeightMeas", "0"));
        if (!String.valueOf(LogCalls.goalNum(a, LogCalls.WEIGHT_GOAL)).equals(q.get("txtGoalNum")) || weight <= 0 || weight >= 1001) {
            return ok().put("success", 0).put("msg", "That weight could not be saved.");
        }
        JSONObject w = a.info.optJSONObject("weights");
        a.info.put("weights", (w != null ? w : new JSONObject()).put(mdy(day(q.get("dteDateShowing"))), weight));
        return ok();
    }

    /** a=41: YES|current|goal|goal date|start|start date|height1|height2|height unit|goal num|metric, or NO. */
    private Object weightGoal(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        if (!a.info.has("txtTargetWeight")) {
            return "NO";
        }
        return String.join("|", "YES", num(currentWeight(a)), a.info.getString("txtTargetWeight"), a.info.getString("txtTargetDate"),
                num(startWeight(a)), mdy(startDate(a)), a.info.optString("iHeight"), a.info.optString("iHeight2"),
                "Meters".equals(a.info.optString("strHeightMeas")) ? "2" : "1",
                String.valueOf(LogCalls.goalNum(a, LogCalls.FOOD_GOAL)), metric(a) ? "YES" : "NO");
    }

    /** a=42 (POST): the goal weight (may hold a ","), its date and the start date. */
    private Object saveWeightGoal(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        double goal = Double.parseDouble(q.getOrDefault("txtTargetWeight", "").replace(",", "").trim());
        LocalDate by = day(q.get("txtTargetDate"));
        if (goal <= 0) {
            return "Error: Please enter a goal weight.";
        }
        a.info.put("txtTargetWeight", num(goal)).put("txtTargetDate", mdy(by));
        if (q.containsKey("strStartYear")) {
            a.info.put("startDate", mdy(day(q.get("strStartMonth") + "/" + q.get("strStartDay") + "/" + q.get("strStartYear"))));
        }
        return "OK";
    }

    /** The weekly exercise goal: minutes, and calories (the daily burn goal times 7 unless saved). */
    static JSONObject exercise(BackendServer.Account a) throws JSONException {
        JSONObject g = a.info.getJSONObject("goals");
        return new JSONObject().put("CardioMinutes", String.valueOf(g.optInt("weekMinutes")))
                .put("CaloriesBurn", String.valueOf(g.optInt("weekCalories", g.getInt("burnCalories") * 7)))
                .put("isUsingNewCalorieGoal", g.optBoolean("netCalories") ? "1" : "0");
    }

    /** a=101: the calorie, weight and exercise goals. */
    private Object goals(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        JSONObject g = a.info.getJSONObject("goals");
        JSONObject r = ok().put("objCalorieGoal", new JSONObject().put("caloriegoallow", g.getInt("calorieLow"))
                .put("caloriegoalhigh", g.getInt("calorieHigh")).put("isUsingNewCalorieGoal", g.optBoolean("netCalories") ? "1" : "0"));
        if (a.info.has("txtTargetWeight")) {
            r.put("objWeightGoal", new JSONObject().put("currentWeight", num(currentWeight(a))).put("endWeight", a.info.getString("txtTargetWeight"))
                    .put("startWeight", num(startWeight(a))).put("height1", a.info.optString("iHeight")).put("height2", a.info.optString("iHeight2"))
                    .put("heightUnit", "Meters".equals(a.info.optString("strHeightMeas")) ? "2" : "1").put("isMetricUser", metric(a) ? "YES" : "NO")
                    .put("goalTargetDate", a.info.getString("txtTargetDate")).put("baselineDate", mdy(startDate(a))));
        }
        return r.put("objExerciseGoal", exercise(a));
    }

    /** a=102: the exercise goal with the activity level and current weight. */
    private Object exerciseGoal(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        return ok().put("objExerciseGoal", exercise(a).put("CurActivityLevel", a.info.optString("rbHowActive", "1"))
                .put("CurrentWeight", String.valueOf(Math.round(currentWeight(a)))));
    }

    /** a=103: weekly minutes and calories, whether burned calories add to the calorie goal, the activity level. */
    private Object saveExerciseGoal(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        int minutes, calories;
        try {
            minutes = Integer.parseInt(q.getOrDefault("txtTimeCardio", "").trim());
            calories = Integer.parseInt(q.getOrDefault("txtCaloriesBurnUser", "").trim());
        } catch (NumberFormatException e) {
            return ok().put("success", 0).put("msg", "Please enter whole numbers for minutes and calories.");
        }
        if (minutes < 0 || calories < 0) {
            return ok().put("success", 0).put("msg", "Minutes and calories can't be below zero.");
        }
        a.info.getJSONObject("goals").put("weekMinutes", minutes).put("weekCalories", calories)
                .put("burnCalories", Math.round(calories / 7f)).put("netCalories", "1".equals(q.get("includeCalsBurn")));
        a.info.put("rbHowActive", q.getOrDefault("newActivityLevel", a.info.optString("rbHowActive", "1")));
        return ok();
    }

    /** a=108: the nutrient goals and whether the meal plan is on. */
    private Object nutritionGoals(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        JSONArray goals = LogCalls.nutrientGoals(a), list = new JSONArray();
        for (int i = 0; i < goals.length(); i++) {
            JSONObject n = goals.getJSONObject(i);
            list.put(new JSONObject().put("nutrient_name", n.getString("nutrient")).put("goal_low", n.getString("low"))
                    .put("goal_high", n.getString("high")).put("unit", i == 0 ? "" : "g")
                    .put("goalnum", String.valueOf(LogCalls.goalNum(a, LogCalls.FOOD_GOAL))).put("tracking_what", n.getString("tracking")));
        }
        return ok().put("mealplans", a.info.optBoolean("mealPlan") ? "ON" : "OFF").put("nutrients", list);
    }

    /**
     * a=104: rows N = 2, 3 … carry txtTrackingWhatN, txtGoalLowValueN, txtGoalHighValueN; calories
     * set the calorie goal, the others goals.nutrients. meal_plans=TRUE/FALSE turns the meal plan on/off.
     */
    private Object saveNutritionGoals(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        JSONObject g = a.info.getJSONObject("goals");
        JSONObject saved = g.has("nutrients") ? g.getJSONObject("nutrients") : new JSONObject();
        int calLow = g.getInt("calorieLow"), calHigh = g.getInt("calorieHigh");
        for (int n = 1; q.containsKey("txtTrackingWhat" + n) || n < 2; n++) {
            if (!q.containsKey("txtTrackingWhat" + n)) {
                continue;
            }
            String tracking = q.get("txtTrackingWhat" + n);
            int low = Integer.parseInt(q.get("txtGoalLowValue" + n)), high = Integer.parseInt(q.get("txtGoalHighValue" + n));
            if (low > high || low < 0) {
                return ok().put("success", 0).put("msg", "A goal's low amount must be between 0 and its high amount.");
            }
            if ("208".equals(tracking)) {
                calLow = low;
                calHigh = high;
            } else {
                saved.put(tracking, new JSONArray().put(low).put(high));
            }
        }
        g.put("calorieLow", calLow).put("calorieHigh", calHigh).put("nutrients", saved);
        if (q.containsKey("meal_plans")) {
            a.info.put("mealPlan", "TRUE".equals(q.get("meal_plans")));
        }
        return ok();
    }
}
