/*
 * Part of the stand-in for the app's backend (see BackendServer): weight and goals. Nutrition goals
 * (a=108, a=104 with the meal plan switch) are kept in the member's Account.info "goals".
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import static backend.BackendServer.ok;

final class WeightCalls {
    private final BackendServer s;

    private WeightCalls(BackendServer s) {
        this.s = s;
    }

    static void register(BackendServer s) {
        WeightCalls c = new WeightCalls(s);
        s.actions.put("108", c::nutritionGoals);
        s.actions.put("104", c::saveNutritionGoals);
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
