/*
 * Part of the stand-in for the app's backend (see BackendServer): food search and detail, adding to
 * the log, recent foods, favorites, groups, barcode lookup, quick entry, created foods, copying a
 * meal, nutrition details and the calorie differential (api.md 6-7, 12). The food list and the members'
 * saved recipes ship in foods.json; logged foods are FOOD rows (api.md 6.1) in Account.foods, with a
 * numeric "calories".
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static backend.BackendServer.day;
import static backend.BackendServer.ok;
import static java.nio.charset.StandardCharsets.UTF_8;

final class FoodCalls {
    static final String[] MEALS = {"Breakfast", "Lunch", "Dinner", "Snack"};
    /** The nutrients a FOOD row, the log's goals and nutrition details carry, with their ids and units. */
    static final String[][] MACROS = {{"Calories", "208", ""}, {"Carbohydrates", "205", "g"}, {"Fat", "204", "g"}, {"Protein", "203", "g"}};

    /** What a member keeps beside the log: recent foods and groups, favorites, groups. */
    static final class Pantry {
        final List<String> recent = new ArrayList<>();     // "name|id|isGroup", newest first
        final Set<Long> favorites = new LinkedHashSet<>();
        final List<JSONObject> groups = new ArrayList<>(); // {id, name, items: [{niid, amt, qty}]}
    }

    private final BackendServer s;
    private final List<JSONObject> foods = new ArrayList<>(); // the shipped list, then created foods
    private final List<JSONObject> recipes = new ArrayList<>(); // saved recipes, each of its owner, ids no food has
    private final Map<BackendServer.Account, Pantry> pantries = new HashMap<>();
    private final Map<Long, Map<Long, Boolean>> votes = new HashMap<>(); // food -> member -> says its data is right
    private long nextFood = 500001, nextRow = 1, nextGroup = 1;

    private FoodCalls(BackendServer s) throws IOException, JSONException {
        this.s = s;
        try (InputStream in = FoodCalls.class.getResourceAsStream("foods.json")) {
            JSONObject data = new JSONObject(new String(in.readAllBytes(), UTF_8));
            JSONArray list = data.getJSONArray("foods");
            for (int i = 0; i < list.length(); i++) {
                foods.add(list.getJSONObject(i));
            }
            list = data.getJSONArray("recipes");
            for (int i = 0; i < list.length(); i++) {
                recipes.add(list.getJSONObject(i));
            }
        }
    }

    static void register(BackendServer s) throws IOException, JSONException {
        FoodCalls c = new FoodCalls(s);
        s.actions.put("2", c::search);
        s.actions.put("34", c::nutrition);
        s.actions.put("19", q -> c.pantry(q).favorites.contains(num(q, "foodID")) ? "YES" : "NO");
        s.actions.put("15", q -> "MTGoalNum:" + goalNum(s.acct(q)));
        s.actions.put("3", c::add);
        s.actions.put("99", c::add);
        s.actions.put("48", c::addGroup);
        s.actions.put("79", q -> String.join("~~~", c.pantry(q).recent));
        s.actions.put("12", c::favorites);
        s.actions.put("66", q -> c.pantry(q).favorites.remove(num(q, "del_id")) ? "OK" : "Error: That food is not a favorite.");
        s.actions.put("122", q -> c.pantry(q).groups.removeIf(g -> g.optLong("id") == num(q, "del_id")) ? "OK" : "Error: That group was not found.");
        s.actions.put("60", c::scan);
        s.actions.put("59", q -> c.customMeals(s.acct(q)));
        s.actions.put("106", c::meals);
        s.actions.put("105", c::quickEntry);
        s.actions.put("107", c::quickEntry);
        s.actions.put("33", c::create);
        s.actions.put("83", c::createGroup);
        s.actions.put("47", c::copyMeal);
        s.actions.put("84", c::details);
        s.actions.put("38", c::differential);
        s.paths.put("/myspark/food_voting_record_vote.asp", c::vote);
    }

    /** The member's food-tracking goal number (MTGoalNum). */
    static long goalNum(BackendServer.Account a) {
        return LogCalls.goalNum(a, LogCalls.FOOD_GOAL);
    }

    static long num(Map<String, String> q, String key) {
        return (long) dbl(q, key);
    }

    static double dbl(Map<String, String> q, String key) {
        return parse(q.getOrDefault(key, ""));
    }

    static double parse(String s) {
        try {
            return Double.parseDouble(s.replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static List<JSONObject> rows(BackendServer.Account a, LocalDate d) {
        return LogCalls.rows(a.foods, d);
    }

    Pantry pantry(Map<String, String> q) {
        return pantries.computeIfAbsent(s.acct(q), k -> new Pantry());
    }

    /** A food the member may see: shipped, own, or shared by another member; else a recipe of theirs. */
    JSONObject food(BackendServer.Account a, long id) {
        for (JSONObject f : foods) {
            if (f.optLong("id") == id && visible(a, f)) {
                return f;
            }
        }
        return recipe(a, id);
    }

    /** A recipe the member saved. */
    JSONObject recipe(BackendServer.Account a, long id) {
        for (JSONObject r : recipes) {
            if (r.optLong("id") == id && visible(a, r)) {
                return r;
            }
        }
        return null;
    }

    static boolean visible(BackendServer.Account a, JSONObject f) {
        return !f.has("owner") || f.optLong("owner") == a.number() || f.optBoolean("shared");
    }

    /** a=2: foods whose name holds all (AND) or any (OR, or the old screen's LIKE) of the words; manually = own foods, shared = shared ones. */
    private Object search(Map<String, String> q) {
        BackendServer.Account a = s.acct(q);
        String[] words = q.getOrDefault("strFood", "").trim().toLowerCase(Locale.US).split("\\s+");
        boolean any = "OR".equalsIgnoreCase(q.get("strSearchType")) || "LIKE".equalsIgnoreCase(q.get("strSearchType"));
        List<String> found = new ArrayList<>();
        for (JSONObject f : foods) {
            String name = f.optString("name").toLowerCase(Locale.US);
            int hits = 0;
            for (String w : words) {
                hits += !w.isEmpty() && name.contains(w) ? 1 : 0;
            }
            boolean match = any ? hits > 0 : hits == words.length;
            boolean own = f.optLong("owner") == a.number();
            if (match && visible(a, f) && (!"TRUE".equals(q.get("manually")) || own) && (!"TRUE".equals(q.get("shared")) || f.optBoolean("shared"))
                    && found.size() < Math.max(1, num(q, "NumResults"))) {
                found.add(f.optString("name") + "|" + f.optLong("id"));
            }
        }
        return String.join("~~~", found);
    }

    /** a=34: SERVINGS***NUTRIENTS (isRecipe=1: of a recipe); a nutrient's n-th value is for one of the n-th serving. */
    private Object nutrition(Map<String, String> q) throws JSONException {
        JSONObject f = "1".equals(q.get("isRecipe")) ? recipe(s.acct(q), num(q, "niid")) : food(s.acct(q), num(q, "niid"));
        if (f == null) {
            return "1".equals(q.get("isRecipe")) ? "Error: That recipe was not found." : "Error: That food was not found.";
        }
        JSONArray servings = f.getJSONArray("servings");
        JSONObject n = f.getJSONObject("nutrients");
        List<String> sv = new ArrayList<>(), groups = new ArrayList<>();
        for (int i = 0; i < servings.length(); i++) {
            JSONObject v = servings.getJSONObject(i);
            sv.add(v.getString("desc") + "|" + v.getLong("id") + "|" + fmt(v.getDouble("amount")));
            List<String> values = new ArrayList<>();
            for (java.util.Iterator<String> ids = n.keys(); ids.hasNext(); ) {
                String id = ids.next();
                values.add(id + "|" + fmt(n.getDouble(id) * v.getDouble("size")));
            }
            groups.add(String.join("~~~", values));
        }
        return String.join("~~~", sv) + "***" + String.join("^^^", groups);
    }

    static String fmt(double v) {
        return String.format(Locale.US, "%.2f", v).replaceAll("\\.?0+$", "");
    }

    /** A FOOD row (api.md 6.1) for the day's log. */
    JSONObject row(BackendServer.Account a, String name, long niid, int meal, double qty, String unit, long amtId, double grams,
            double[] macros, boolean quick) throws JSONException {
        JSONObject r = new JSONObject().put("description", name).put("nutrition_info_id", String.valueOf(niid))
                .put("meal_name", meal >= 0 && meal < MEALS.length ? MEALS[meal] : "Meal " + meal)
                .put("meal_number", String.valueOf(meal >= 0 && meal < MEALS.length ? meal + 1 : meal))
                .put("amount_selected", fmt(qty)).put("amt_desc", unit).put("goal_num", String.valueOf(goalNum(a)))
                .put("gram_weight", fmt(grams * qty)).put("amt_id", String.valueOf(amtId)).put("meal_plan_id", "-1")
                .put("del_id", String.valueOf(nextRow++)).put("item_tracked", "1").put("quick_entry", quick ? "1" : "0")
                .put("calories", (int) Math.round(macros[0]));
        for (int i = 0; i < MACROS.length; i++) {
            r.put(MACROS[i][0], i == 0 ? String.valueOf(Math.round(macros[0])) : fmt(macros[i]));
        }
        return r;
    }

    /** The row for qty of a food's serving amtId (its first serving when there is no such serving). */
    JSONObject foodRow(BackendServer.Account a, JSONObject f, long amtId, double qty, int meal) throws JSONException {
        JSONArray servings = f.getJSONArray("servings");
        JSONObject v = servings.getJSONObject(0);
        for (int i = 0; i < servings.length(); i++) {
            v = servings.getJSONObject(i).getLong("id") == amtId ? servings.getJSONObject(i) : v;
        }
        double[] macros = new double[MACROS.length];
        for (int i = 0; i < MACROS.length; i++) {
            macros[i] = f.getJSONObject("nutrients").optDouble(MACROS[i][1], 0) * v.getDouble("size") * qty;
        }
        return row(a, f.getString("name"), f.getLong("id"), meal, qty, v.getString("desc"), v.getLong("id"), v.optDouble("grams", 0), macros, false);
    }

    void used(Pantry p, String name, long id, boolean group) {
        String entry = name + "|" + id + "|" + (group ? 1 : 0);
        p.recent.remove(entry);
        p.recent.add(0, entry);
    }

    /** Puts the row on the day, in place of the row it edits (same delete id) if any. */
    static void log(BackendServer.Account a, LocalDate d, JSONObject row, String editId) throws JSONException {
        for (List<JSONObject> day : a.foods.values()) {
            for (int i = 0; i < day.size(); i++) {
                if (!editId.isEmpty() && editId.equals(day.get(i).optString("del_id"))) {
                    day.remove(i);
                    row.put("del_id", editId);
                    break;
                }
            }
        }
        rows(a, d).add(row);
    }

    /** a=3 (a=99: recipeID, a recipe): logs qty of a serving to a meal (or edits the logged row edit_id); cupboard marks a favorite. */
    private Object add(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        boolean recipe = "99".equals(q.get("a"));
        JSONObject f = recipe ? recipe(a, num(q, "recipeID")) : food(a, num(q, "nut_id"));
        double qty = dbl(q, "qty");
        if (f == null || qty <= 0) {
            return f == null ? (recipe ? "Error: That recipe was not found." : "Error: That food was not found.") : "Error: Please enter an amount.";
        }
        log(a, day(q.get("dteDateShowing")), foodRow(a, f, num(q, "amount"), qty, (int) num(q, "meal")), q.getOrDefault("edit_id", ""));
        Pantry p = pantry(q);
        used(p, f.getString("name"), f.getLong("id"), false);
        if (!q.getOrDefault("cupboard", "").isEmpty()) {
            p.favorites.add(f.getLong("id"));
        }
        return ok();
    }

    JSONObject group(Map<String, String> q, long id) {
        for (JSONObject g : pantry(q).groups) {
            if (g.optLong("id") == id) {
                return g;
            }
        }
        return null;
    }

    /** a=48: logs each food of group mealnum, numServings times its amount. */
    private Object addGroup(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        JSONObject g = group(q, num(q, "mealnum"));
        double times = dbl(q, "numServings");
        if (g == null || times <= 0) {
            return g == null ? "Error: That group was not found." : "Error: Please enter an amount.";
        }
        JSONArray items = g.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i), f = food(a, it.getLong("niid"));
            if (f != null) {
                rows(a, day(q.get("dteDateShowing"))).add(foodRow(a, f, it.getLong("amt"), it.getDouble("qty") * times, (int) num(q, "meal")));
            }
        }
        used(pantry(q), g.getString("name"), g.getLong("id"), true);
        return ok();
    }

    /** a=12: favorites (type 0) and, with show_groupings, groups (type 1), with show_recipes, the member's recipes (type 2). */
    private Object favorites(Map<String, String> q) {
        BackendServer.Account a = s.acct(q);
        Pantry p = pantry(q);
        List<String> out = new ArrayList<>();
        for (long id : p.favorites) {
            JSONObject f = food(a, id);
            if (f != null) {
                out.add(f.optString("name") + "|" + id + "|0");
            }
        }
        for (JSONObject g : "1".equals(q.get("show_groupings")) ? p.groups : new ArrayList<JSONObject>()) {
            out.add(g.optString("name") + "|" + g.optLong("id") + "|1");
        }
        for (JSONObject r : "1".equals(q.get("show_recipes")) ? recipes : new ArrayList<JSONObject>()) {
            if (visible(a, r)) {
                out.add(r.optString("name") + "|" + r.optLong("id") + "|2");
            }
        }
        return String.join("~~~", out);
    }

    /** a=60: the foods with that barcode, each an exact match (rank 2). */
    private Object scan(Map<String, String> q) {
        BackendServer.Account a = s.acct(q);
        List<String> out = new ArrayList<>();
        for (JSONObject f : foods) {
            if (!q.getOrDefault("upc", "").isEmpty() && q.get("upc").equals(f.optString("upc")) && visible(a, f)) {
                out.add(f.optString("name") + "|" + f.optLong("id") + "|2");
            }
        }
        return String.join("~~~", out);
    }

    /** a=59: the member's own meals after the four defaults, "num|caption". */
    private Object customMeals(BackendServer.Account a) throws JSONException {
        JSONArray own = a.info.optJSONArray("customMeals");
        List<String> out = new ArrayList<>();
        for (int i = 0; own != null && i < own.length(); i++) {
            out.add(own.getJSONObject(i).getInt("num") + "|" + own.getJSONObject(i).getString("name"));
        }
        return String.join("~~~", out);
    }

    /** a=106: all meals (the four defaults and the member's own) and the food goal number. */
    private Object meals(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        JSONArray list = new JSONArray();
        for (int i = 0; i < MEALS.length; i++) {
            list.put(new JSONObject().put("mealName", MEALS[i]).put("mealID", String.valueOf(i)));
        }
        JSONArray own = a.info.optJSONArray("customMeals");
        for (int i = 0; own != null && i < own.length(); i++) {
            list.put(new JSONObject().put("mealName", own.getJSONObject(i).getString("name")).put("mealID", String.valueOf(own.getJSONObject(i).getInt("num"))));
        }
        return ok().put("objMealsInfo", new JSONObject().put("mealsArr", list).put("iMTGoalNum", String.valueOf(goalNum(a))));
    }

    /** a=105 (add) / a=107 (edit del_id): a row of the calories, carbohydrates, fat and protein entered. */
    private Object quickEntry(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        double[] macros = new double[MACROS.length];
        for (int i = 0; i < MACROS.length; i++) {
            macros[i] = dbl(q, MACROS[i][1]);
        }
        if (macros[0] <= 0) {
            return "ERROR: Please enter the number of calories.";
        }
        log(a, day(q.get("dteDateShowing")), row(a, "Quick Entry", 0, (int) num(q, "meal"), Math.max(1, dbl(q, "qty")),
                q.getOrDefault("measure", "serving"), 0, 0, macros, true), "107".equals(q.get("a")) ? q.getOrDefault("del_id", "") : "");
        return "OK";
    }

    /** a=33: a new food of the member, one serving of qty measure; found by search, a favorite, its id the reply. */
    private Object create(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        String name = q.getOrDefault("food_name", "").trim().replace("|", "/").replace("~", "-");
        if (name.isEmpty()) {
            return "ERROR: You must provide a name for this food item";
        }
        double qty = dbl(q, "qty") > 0 ? dbl(q, "qty") : 1;
        JSONObject n = new JSONObject();
        for (String id : new String[] {"208", "204", "606", "646", "645", "605", "601", "307", "306", "205", "291", "269", "203"}) {
            n.put(id, dbl(q, id) / qty);
        }
        long id = nextFood++;
        foods.add(new JSONObject().put("id", id).put("name", name).put("upc", q.getOrDefault("upc", "")).put("owner", a.number())
                .put("shared", "TRUE".equals(q.get("bSubmitShared"))).put("nutrients", n)
                .put("servings", new JSONArray().put(new JSONObject().put("desc", q.getOrDefault("measure", "serving").trim())
                        .put("id", 1).put("amount", qty).put("grams", 0).put("size", 1))));
        pantry(q).favorites.add(id);
        return String.valueOf(id);
    }

    /** a=83: a group of the meal's foods sent (iNutritionInfoId, amt_id, qty by 1-based index, with gaps). */
    private Object createGroup(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        String name = q.getOrDefault("txtGroupName", "").trim();
        JSONArray items = new JSONArray();
        for (int i = 1; i <= num(q, "iNumFoods"); i++) {
            if (q.containsKey("iNutritionInfoId" + i) && food(a, num(q, "iNutritionInfoId" + i)) != null) {
                items.put(new JSONObject().put("niid", num(q, "iNutritionInfoId" + i)).put("amt", num(q, "amt_id" + i)).put("qty", dbl(q, "qty" + i)));
            }
        }
        if (name.isEmpty() || items.length() == 0) {
            return name.isEmpty() ? "Error: Group Name Required" : "Error: This meal has no foods to group.";
        }
        pantry(q).groups.add(new JSONObject().put("id", nextGroup++).put("name", name.replace("|", "/").replace("~", "-")).put("items", items));
        return "OK";
    }

    /** a=47: copies the rows of meal on dteCopyFrom to new_meal on dteCopyTo (meals as the app numbers them, 0-3 the defaults). */
    private Object copyMeal(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        int from = (int) num(q, "meal"), to = (int) num(q, "new_meal");
        String number = String.valueOf(from >= 0 && from < MEALS.length ? from + 1 : from);
        LocalDate target = day(q.get("dteCopyTo"));
        int copied = 0;
        for (JSONObject r : new ArrayList<>(rows(a, day(q.get("dteCopyFrom"))))) {
            if (number.equals(r.optString("meal_number")) && !"0".equals(r.optString("item_tracked"))) {
                JSONObject c = new JSONObject(r.toString()).put("meal_name", to >= 0 && to < MEALS.length ? MEALS[to] : "Meal " + to)
                        .put("meal_number", String.valueOf(to >= 0 && to < MEALS.length ? to + 1 : to))
                        .put("meal_plan_id", "-1").put("del_id", String.valueOf(nextRow++));
                rows(a, target).add(c);
                copied++;
            }
        }
        return copied > 0 ? "OK" : "Error: There are no foods in that meal to copy.";
    }

    /** Goal range of a nutrient of MACROS: the member's nutrient goals. */
    static long[] goal(BackendServer.Account a, int i) throws JSONException {
        JSONObject g = LogCalls.nutrientGoals(a).getJSONObject(i);
        return new long[] {g.getLong("low"), g.getLong("high")};
    }

    /** a=84: the day's calories, carbohydrates, fat and protein against the goals; foodRank=1 adds the day's foods. */
    private Object details(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        LocalDate d = day(q.get("dteDateShowing"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < MACROS.length; i++) {
            long[] g = goal(a, i);
            long today = LogCalls.eaten(a, d, MACROS[i][0]);
            long low = Math.max(0, g[0] - today), high = Math.max(0, g[1] - today);
            list.put(new JSONObject().put("nutrient_name", MACROS[i][0]).put("unit", MACROS[i][2])
                    .put("goal_low", String.valueOf(g[0])).put("goal_high", String.valueOf(g[1])).put("goal_range", g[0] + "-" + g[1])
                    .put("today_amount", String.valueOf(today)).put("goalnum", String.valueOf(goalNum(a))).put("tracking_what", MACROS[i][1])
                    .put("remaining_low", String.valueOf(low)).put("remaining_high", String.valueOf(high)).put("remaining_range", low + "-" + high));
        }
        JSONObject r = ok().put("nutrients", list);
        if ("1".equals(q.get("foodRank"))) {
            JSONArray rank = new JSONArray();
            for (JSONObject f : rows(a, d)) {
                rank.put(new JSONObject().put("description", f.optString("description")).put("nutrition_info_id", f.optString("nutrition_info_id"))
                        .put("Calories", f.optString("Calories")).put("Fat", f.optString("Fat"))
                        .put("Carbohydrates", f.optString("Carbohydrates")).put("Protein", f.optString("Protein")));
            }
            r.put("foodRankList", rank);
        }
        return r;
    }

    /**
     * a=38: eaten against burned (resting burn plus exercise). The resting burn is Mifflin-St Jeor from the
     * day's weight (the last weigh-in up to it, else the start weight), the height, age and gender kept at
     * sign-up; without a weight kept, the middle of the calorie goal.
     */
    private Object differential(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        LocalDate d = day(q.get("iGoalDate"));
        double eaten = LogCalls.eaten(a, d, "Calories"), exercise = LogCalls.burned(a, d, false);
        JSONObject info = a.info, g = info.getJSONObject("goals");
        double bmr = (g.getInt("calorieLow") + g.getInt("calorieHigh")) / 2.0;
        String desc = "Your resting burn is taken as the middle of your calorie goal range.";
        java.util.Map.Entry<LocalDate, Double> weighIn = WeightCalls.weights(a).floorEntry(d);
        double w = weighIn != null ? weighIn.getValue() : WeightCalls.startWeight(a);
        if (w > 0) {
            boolean metric = info.optBoolean("metric");
            double h1 = parse(info.optString("iHeight")), h2 = parse(info.optString("iHeight2"));
            double cm = "Meters".equals(info.optString("strHeightMeas")) ? h1 * 100 + h2 : (h1 * 12 + h2) * 2.54;
            int age = 35;
            try {
                age = Period.between(LocalDate.parse(info.optString("birthdate"), java.time.format.DateTimeFormatter.ofPattern("MM/dd/yyyy")), d).getYears();
            } catch (RuntimeException e) {
                // no birth date kept: an adult's middle age
            }
            bmr = 10 * w * (metric ? 1 : 0.4536) + 6.25 * cm - 5 * age + (info.optInt("gender") == 0 ? 5 : -161);
            desc = "Your BMR (Basal Metabolic Rate) is the calories your body burns at rest, from your weight, height, age and gender.";
        }
        double burned = bmr + exercise;
        return ok().put("objReportCalDif", new JSONObject().put("dbCalEaten", fmt(eaten)).put("dbCalBurn", fmt(exercise))
                .put("dbBMR", String.valueOf(Math.round(bmr))).put("dbTotalBurned", String.valueOf(Math.round(burned)))
                .put("dbDifferential", String.valueOf(Math.round(burned - eaten))).put("descBMR", desc));
    }

    /** food_voting_record_vote.asp: the member's vote on a food's data (vote 1 right, 0 wrong), and the tally. */
    private Object vote(Map<String, String> q) throws JSONException {
        BackendServer.Account a = s.acct(q);
        if (food(a, num(q, "nii")) == null) {
            return new JSONObject().put("success", 0).put("message", "That food was not found.");
        }
        Map<Long, Boolean> byMember = votes.computeIfAbsent(num(q, "nii"), k -> new HashMap<>());
        byMember.put(a.number(), num(q, "vote") == 1);
        long right = byMember.values().stream().filter(v -> v).count();
        return ok().put("message", "Thanks! " + right + " of " + byMember.size() + " members who voted say this food's information is right.");
    }
}
