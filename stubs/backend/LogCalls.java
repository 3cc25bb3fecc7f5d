/*
 * Part of the stand-in for the app's backend (see BackendServer): the daily log (a=86), deleting a
 * logged food (a=4), ticking a meal-plan food (a=14), water (a=6, a=7) and the SparkPoints wheel's
 * win (a=85), and the pages made from the log: the data export (export-my-data.asp) and the
 * activity tracker's (the-spark-activity-tracker-mobile.asp). Foods and exercises are the rows in
 * Account.foods / Account.exercises, in the log's row shapes (api.md 6.1: FOOD rows; cardioList and
 * strengthList rows); the meal plan ships in mealplan.json.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import static backend.BackendServer.day;
import static backend.BackendServer.ok;
import static java.nio.charset.StandardCharsets.UTF_8;

final class LogCalls {
    /** Goal kinds; a member's goal number of a kind is computed from the member number. */
    static final int FOOD_GOAL = 1, WEIGHT_GOAL = 2, WATER_GOAL = 3, FITNESS_GOAL = 4;
    static final String[][] NUTRIENTS = {{"Calories", "208"}, {"Carbohydrates", "205"}, {"Fat", "204"}, {"Protein", "203"}};

    private final BackendServer s;
    private final JSONArray mealPlan;

    private LogCalls(BackendServer s) throws IOException, JSONException {
        this.s = s;
        try (InputStream in = LogCalls.class.getResourceAsStream("mealplan.json")) {
            mealPlan = new JSONObject(new String(in.readAllBytes(), UTF_8)).getJSONArray("foods");
        }
    }

    static void register(BackendServer s) throws IOException, JSONException {
        LogCalls c = new LogCalls(s);
        s.actions.put("86", c::log);
        s.actions.put("4", c::deleteFood);
        s.actions.put("14", c::tickMealPlan);
        s.actions.put("6", c::water);
        s.actions.put("7", c::saveWater);
        s.actions.put("85", c::saveWheel);
        s.paths.put("/myspark/export-my-data.asp", c::export);
        s.paths.put("/myspark/the-spark-activity-tracker-mobile.asp", c::activityTracker);
    }

    static long goalNum(BackendServer.Account a, int kind) {
        return a.number() * 10 + kind;
    }

    static List<JSONObject> rows(Map<LocalDate, List<JSONObject>> byDay, LocalDate d) {
        return byDay.computeIfAbsent(d, k -> new ArrayList<>());
    }

    static boolean eaten(JSONObject food) {
        return !"0".equals(food.optString("item_tracked", "1"));
    }

    /** The day's total of a FOOD field over the foods eaten. */
    static int eaten(BackendServer.Account a, LocalDate d, String key) {
        int total = 0;
        for (JSONObject f : rows(a.foods, d)) {
            total += eaten(f) ? (int) Math.round(f.optDouble(key, 0)) : 0;
        }
        return total;
    }

    /** Burned calories (or minutes) of a day: the exercise rows' "calories" ("minutes"). */
    static int burned(BackendServer.Account a, LocalDate d, boolean minutes) {
        int total = 0;
        for (JSONObject e : rows(a.exercises, d)) {
            total += e.optInt(minutes ? "minutes" : "calories");
        }
        return total;
    }

    /**
     * The member's nutrient goals ({nutrient, tracking, low, high}): Calories from the calorie goal;
     * the others as saved with a=104 (goals.nutrients, by tracking code), else the usual shares of
     * the calorie goal (carbohydrates 45-65%, fat 20-35%, protein 10-35%, in grams).
     */
    static JSONArray nutrientGoals(BackendServer.Account a) throws JSONException {
        JSONObject g = a.info.getJSONObject("goals");
        JSONObject saved = g.optJSONObject("nutrients");
        int low = g.getInt("calorieLow"), high = g.getInt("calorieHigh");
        int[][] share = {{100, 100, 1}, {45, 65, 4}, {20, 35, 9}, {10, 35, 4}};
        JSONArray list = new JSONArray();
        for (int i = 0; i < NUTRIENTS.length; i++) {
            JSONArray own = i > 0 && saved != null ? saved.optJSONArray(NUTRIENTS[i][1]) : null;
            list.put(new JSONObject().put("nutrient", NUTRIENTS[i][0]).put("tracking", NUTRIENTS[i][1])
                    .put("low", own != null ? own.getInt(0) : low * share[i][0] / 100 / share[i][2])
                    .put("high", own != null ? own.getInt(1) : high * share[i][1] / 100 / share[i][2]));
        }
        return list;
    }

    /** a=86: the day's foods by meal, exercises and water, with the goals and what remains of them. */
    private Object log(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        LocalDate d = day(q.get("dteDateShowing"));
        JSONObject g = a.info.getJSONObject("goals");
        long foodGoal = goalNum(a, FOOD_GOAL);
        JSONArray planned = new JSONArray(), entered = new JSONArray();
        for (JSONObject f : rows(a.foods, d)) {
            if (f.optInt("meal_plan_id", -1) < 0) {
                entered.put(new JSONObject(f.toString()).put("goal_num", String.valueOf(foodGoal)));
            }
        }
        if (a.info.optBoolean("mealPlan")) {
            for (int i = 0; i < mealPlan.length(); i++) {
                JSONObject f = new JSONObject(mealPlan.getJSONObject(i).toString());
                planned.put(f.put("goal_num", String.valueOf(foodGoal)).put("del_id", "0")
                        .put("item_tracked", planTicked(a, d, f.getString("meal_plan_id")) != null ? "1" : "0"));
            }
        }
        JSONArray goals = new JSONArray(), remaining = new JSONArray(), nutrients = nutrientGoals(a);
        for (int i = 0; i < nutrients.length(); i++) {
            JSONObject n = nutrients.getJSONObject(i);
            int total = eaten(a, d, n.getString("nutrient"));
            goals.put(new JSONObject().put("nutrient", n.getString("nutrient"))
                    .put("goal_low", n.getString("low")).put("goal_high", n.getString("high")));
            remaining.put(new JSONObject().put("nutrient", n.getString("nutrient"))
                    .put("remaining_low", Math.max(0, n.getInt("low") - total)).put("remaining_high", Math.max(0, n.getInt("high") - total)));
        }
        JSONArray cardio = new JSONArray(), strength = new JSONArray();
        for (JSONObject e : rows(a.exercises, d)) {
            (e.has("fituserexid") ? cardio : strength).put(e);
        }
        int weekMinutes = 0, weekCalories = 0;
        for (LocalDate w = d.minusDays(d.getDayOfWeek().getValue() % 7), end = w.plusDays(7); w.isBefore(end); w = w.plusDays(1)) {
            weekMinutes += burned(a, w, true);
            weekCalories += burned(a, w, false);
        }
        int dayCalorieGoal = g.getInt("burnCalories"), weekMinuteGoal = g.optInt("weekMinutes");
        JSONObject fitness = new JSONObject()
                .put("cardio_information", new JSONObject().put("cardioList", cardio).put("iMTGoalNum", goalNum(a, FITNESS_GOAL))
                        .put("iDailyMinuteTotal", burned(a, d, true)).put("iDailyMinuteGoal", weekMinuteGoal / 7)
                        .put("iDailyCalorieTotal", burned(a, d, false)).put("iDailyCalorieGoal", dayCalorieGoal)
                        .put("iWeeklyMinuteTotal", weekMinutes).put("iWeeklyMinuteGoal", weekMinuteGoal)
                        .put("iWeeklyCalorieTotal", weekCalories).put("iWeeklyCalorieGoal", g.optInt("weekCalories", dayCalorieGoal * 7)))
                .put("strength_information", new JSONObject().put("strengthList", strength));
        return ok().put("isMetricUser", a.info.optBoolean("metric") ? "YES" : "NO")
                .put("objCalorieGoal", new JSONObject().put("isUsingNewCalorieGoal", g.optBoolean("netCalories") ? "1" : "0")
                        .put("caloriegoallow", g.getInt("calorieLow")).put("caloriegoalhigh", g.getInt("calorieHigh")))
                .put("nutrition_information", new JSONObject().put("meal_plan_foods", planned).put("user_entered_foods", entered)
                        .put("nutrient_goals", goals).put("nutrient_remainings", remaining))
                .put("fitness_information", fitness)
                .put("water_information", waterInfo(a, d));
    }

    /** The day's row of a ticked meal-plan food, or null. */
    private static JSONObject planTicked(BackendServer.Account a, LocalDate d, String mealPlanId) {
        for (JSONObject f : rows(a.foods, d)) {
            if (mealPlanId.equals(f.optString("meal_plan_id"))) {
                return f;
            }
        }
        return null;
    }

    /** a=4: removes the logged food with that delete id (meal-plan foods are ticked, not deleted). */
    private Object deleteFood(Map<String, String> q) {
        BackendServer.Account a = s.acct(q);
        for (List<JSONObject> day : a.foods.values()) {
            for (JSONObject f : day) {
                if (f.optInt("meal_plan_id", -1) < 0 && f.optString("del_id").equals(q.get("del_id"))) {
                    day.remove(f);
                    return "OK";
                }
            }
        }
        return "Error: That food is not in your log.";
    }

    /** a=14: a ticked meal-plan food is logged as eaten that day; unticked, it is taken out again. */
    private Object tickMealPlan(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        LocalDate d = day(q.get("iGoalDate"));
        String id = q.getOrDefault("meal_id", "");
        for (int i = 0; i < mealPlan.length(); i++) {
            if (id.equals(mealPlan.getJSONObject(i).getString("meal_plan_id"))) {
                JSONObject row = planTicked(a, d, id);
                if (row != null) {
                    rows(a.foods, d).remove(row);
                }
                if ("true".equals(q.get("bChecked"))) {
                    rows(a.foods, d).add(new JSONObject(mealPlan.getJSONObject(i).toString()).put("del_id", "0").put("item_tracked", "1")
                            .put("calories", mealPlan.getJSONObject(i).getInt("Calories")));
                }
                return "OK";
            }
        }
        return "Error: That food is not in your meal plan.";
    }

    private static JSONObject waterInfo(BackendServer.Account a, LocalDate d) throws JSONException {
        return new JSONObject().put("watergoalnum", String.valueOf(goalNum(a, WATER_GOAL)))
                .put("watertoday", String.valueOf(a.water.getOrDefault(d, 0)));
    }

    /** a=6: the day's cups; JSON with rformat=json, else the old screens' "cups|goalNum". */
    private Object water(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        LocalDate d = day(q.get("dt"));
        return "json".equals(q.get("rformat")) ? ok().put("watertoday", String.valueOf(a.water.getOrDefault(d, 0)))
                .put("watergoalnum", String.valueOf(goalNum(a, WATER_GOAL))) : a.water.getOrDefault(d, 0) + "|" + goalNum(a, WATER_GOAL);
    }

    /** a=7: sets the day's cups to scoreVal, answered like a=6. */
    private Object saveWater(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        int cups = Integer.parseInt(q.getOrDefault("scoreVal", "").trim());
        if (cups < 0) {
            return ok().put("success", 0).put("msg", "The number of glasses can't be below zero.");
        }
        a.water.put(day(q.get("dt")), cups);
        return water(q);
    }

    /** a=85: the wheel's win, once a day; it adds to the day's SparkPoints. */
    private Object saveWheel(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        LocalDate today = LocalDate.now();
        int points = Integer.parseInt(q.getOrDefault("points", "").trim());
        if (a.wheel.getOrDefault(today, 0) > 0 || points <= 0) {
            return ok().put("success", 0).put("msg", "The wheel was already spun today.");
        }
        a.wheel.put(today, points);
        a.points.merge(today, points, Integer::sum);
        return ok().put("sparkpointswheel", points).put("sparkpointstoday", s.sparkPoints.day(a, today));
    }

    /** export-my-data.asp: the eaten foods, exercises and weigh-ins of every day as one table, oldest first. */
    private Object export(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        TreeMap<LocalDate, Double> weights = WeightCalls.weights(a);
        TreeSet<LocalDate> days = new TreeSet<>(weights.keySet());
        days.addAll(a.foods.keySet());
        days.addAll(a.exercises.keySet());
        StringBuilder page = new StringBuilder("<html><body><h1>Export my data</h1><p>" + ChatCalls.html(a.info.optString("username"))
                + ", <span id=\"email\">" + ChatCalls.html(a.info.optString("email")) + "</span></p>"
                + "<script>function UpdateEmail(e) { document.getElementById('email').textContent = e.toLowerCase(); }</script>"
                + "<table><tr><th>Date</th><th>Type</th><th>Item</th><th>Amount</th><th>Calories</th></tr>");
        for (LocalDate d : days) {
            for (JSONObject f : a.foods.getOrDefault(d, new ArrayList<>())) {
                if (eaten(f)) {
                    cells(page, WeightCalls.mdy(d), "Food", f.optString("description"), f.optString("amount_selected") + " " + f.optString("amt_desc"), f.optInt("calories"));
                }
            }
            for (JSONObject e : a.exercises.getOrDefault(d, new ArrayList<>())) {
                cells(page, WeightCalls.mdy(d), "Exercise", e.optString("exercisedesc", e.optString("exercise_name")), e.optInt("minutes") + " minutes", e.optInt("calories"));
            }
            if (weights.containsKey(d)) {
                cells(page, WeightCalls.mdy(d), "Weight", "", WeightCalls.num(weights.get(d)) + (WeightCalls.metric(a) ? " kg" : " lbs"), "");
            }
        }
        return page.append("</table></body></html>");
    }

    private static void cells(StringBuilder page, Object... values) {
        page.append("<tr>");
        for (Object v : values) {
            page.append("<td>").append(ChatCalls.html(String.valueOf(v))).append("</td>");
        }
        page.append("</tr>");
    }

    /** the-spark-activity-tracker-mobile.asp: the tracker, the day's (dt) exercise from the log, and a link to connect it. */
    private Object activityTracker(Map<String, String> q) {
        BackendServer.Account a = s.acct(q);
        LocalDate d = day(q.get("dt"));
        return "<html><body><h1>The Spark Activity Tracker</h1><p>It counts your steps and active minutes and adds them to your"
                + " exercise log.</p><p>" + ChatCalls.html(a.info.optString("username")) + " logged " + burned(a, d, true) + " minutes ("
                + burned(a, d, false) + " calories) of exercise on " + WeightCalls.mdy(d) + ".</p>"
                + "<p><a href=\"/myspark/connect-your-device.asp\">Connect your tracker</a></p></body></html>";
    }
}
