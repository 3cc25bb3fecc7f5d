/*
 * Stand-in for the backend's exercise calls (part of the BackendServer stand-in): the exercise list
 * shipped in exercises.json, each member's exercise log, favorites and own exercises, and the pictures
 * of the demos (a=57) and workouts (a=132), served from images/.
 * Logged exercises live in Account.exercises by day, in the shapes of a=86's lists: a cardio row
 * (cardioList: "fituserexid", "exercisedesc", ...) or a strength row (strengthList: "exercise_number",
 * "id", ...), each with numeric "calories" and "minutes".
 */
package backend;

import backend.BackendServer.Account;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

/** The exercise calls (a=21 ... a=132), answered from the list, the log and what the request carries. */
final class ExerciseCalls {

    /** What only these calls keep per member. */
    static final class Mine {
        final List<JSONObject> cardioFavorites = new ArrayList<>();   // {id, favId}
        final List<JSONObject> strengthFavorites = new ArrayList<>(); // {id, name, demoId}; demoId 0 = own exercise
        final List<JSONObject> ownCardio = new ArrayList<>();         // as the list's cardio entries
    }

    private final BackendServer s;
    private final JSONObject list;
    private final Map<Account, Mine> mine = new HashMap<>();
    private long nextId = 5001;

    private ExerciseCalls(BackendServer s) throws IOException, JSONException {
        this.s = s;
        try (InputStream in = ExerciseCalls.class.getResourceAsStream("exercises.json")) {
            list = new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
    }

    static void register(BackendServer s) throws IOException, JSONException {
        ExerciseCalls c = new ExerciseCalls(s);
        s.actions.put("50", c::search);
        s.actions.put("58", c::favorites);
        s.actions.put("123", c::unfavorite);
        s.actions.put("30", c::isFavorite);
        s.actions.put("21", c::logCardio);
        s.actions.put("22", c::editCardio);
        s.actions.put("23", c::deleteCardio);
        s.actions.put("26", c::createCardio);
        s.actions.put("51", c::logStrength);
        s.actions.put("54", c::editStrength);
        s.actions.put("55", c::deleteStrength);
        s.actions.put("57", c::demo);
        s.actions.put("98", c::copy);
        s.actions.put("132", c::workouts);
        // the demo animation of each listed strength exercise (a=57) and the picture of each workout (a=132)
        for (JSONObject e : c.shipped("strength")) {
            s.paths.put("/images/exercises/" + e.getLong("id") + ".gif", q -> BackendServer.image("exercise.gif"));
        }
        for (JSONObject w : c.workoutList()) {
            s.paths.put("/images/workouts/" + w.getLong("workoutId") + ".png", q -> BackendServer.image("workout.png"));
        }
    }

    private Mine mine(Account a) {
        return mine.computeIfAbsent(a, k -> new Mine());
    }

    /** A number the app sent (raw text, maybe with commas); 0 when there is none. */
    static double num(Map<String, String> q, String key) {
        try {
            return Double.parseDouble(q.getOrDefault(key, "").replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The list's entries under the key ("cardio", "strength"). */
    private List<JSONObject> shipped(String key) throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        JSONArray entries = list.getJSONArray(key);
        for (int i = 0; i < entries.length(); i++) {
            all.add(entries.getJSONObject(i));
        }
        return all;
    }

    private List<JSONObject> cardio(Account a) throws JSONException {
        List<JSONObject> all = shipped("cardio");
        all.addAll(mine(a).ownCardio);
        return all;
    }

    private static JSONObject byId(List<JSONObject> entries, double id) {
        for (JSONObject e : entries) {
            if (e.optLong("id") == (long) id) {
                return e;
            }
        }
        throw new IllegalArgumentException("That exercise was not found.");
    }

    /** a=50: CARDIO****STRENGTH, records by ~~~, cardio id|name|category|equation, strength id|name|category. */
    private Object search(Map<String, String> q) throws JSONException {
        List<String> cardio = new ArrayList<>(), strength = new ArrayList<>();
        for (JSONObject e : cardio(s.acct(q))) {
            cardio.add(e.getLong("id") + "|" + e.getString("name") + "|" + e.getInt("category") + "|" + e.getString("equation"));
        }
        for (JSONObject e : shipped("strength")) {
            strength.add(e.getLong("id") + "|" + e.getString("name") + "|" + e.getInt("category"));
        }
        return String.join("~~~", cardio) + "****" + String.join("~~~", strength);
    }

    /** a=58: CARDIO*****STRENGTH, cardio id|name|equation|favId, strength id|name|demoId. */
    private Object favorites(Map<String, String> q) throws JSONException {
        Account a = s.acct(q);
        List<String> cardio = new ArrayList<>(), strength = new ArrayList<>();
        for (JSONObject f : mine(a).cardioFavorites) {
            JSONObject e = byId(cardio(a), f.getLong("id"));
            cardio.add(e.getLong("id") + "|" + e.getString("name") + "|" + e.getString("equation") + "|" + f.getLong("favId"));
        }
        for (JSONObject f : mine(a).strengthFavorites) {
            strength.add(f.getLong("id") + "|" + f.getString("name") + "|" + f.getLong("demoId"));
        }
        return String.join("~~~", cardio) + "*****" + String.join("~~~", strength);
    }

    /** a=123: etype 1 drops the cardio favorite with that favId, 2 the strength favorite with that id. */
    private Object unfavorite(Map<String, String> q) {
        Mine m = mine(s.acct(q));
        String key = "1".equals(q.get("etype")) ? "favId" : "id";
        List<JSONObject> favs = "1".equals(q.get("etype")) ? m.cardioFavorites : m.strengthFavorites;
        favs.removeIf(f -> f.optString(key).equals(q.get("del_id")));
        return "OK";
    }

    /** a=30: YES when the cardio exercise is among the favorites. */
    private Object isFavorite(Map<String, String> q) {
        for (JSONObject f : mine(s.acct(q)).cardioFavorites) {
            if (f.optString("id").equals(q.get("exerciseID"))) {
                return "YES";
            }
        }
        return "NO";
    }

    /** With cbFavorites=yes, the cardio exercise becomes a favorite (once). */
    private void favoriteCardio(Account a, Map<String, String> q, long id) throws JSONException {
        List<JSONObject> favs = mine(a).cardioFavorites;
        for (JSONObject f : favs) {
            if (f.getLong("id") == id) {
                return;
            }
        }
        if ("yes".equals(q.get("cbFavorites"))) {
            favs.add(new JSONObject().put("id", id).put("favId", nextId++));
        }
    }

    private void log(Account a, String date, JSONObject row) {
        a.exercises.computeIfAbsent(BackendServer.day(date), d -> new ArrayList<>()).add(row);
    }

    /** The logged row whose key holds the id the app sent. */
    private static JSONObject row(Account a, String key, String id) {
        for (List<JSONObject> rows : a.exercises.values()) {
            for (JSONObject row : rows) {
                if (row.has(key) && row.optString(key).equals(id)) {
                    return row;
                }
            }
        }
        throw new IllegalArgumentException("That exercise is no longer in your log.");
    }

    private static void unlog(Account a, JSONObject row) {
        for (List<JSONObject> rows : a.exercises.values()) {
            rows.remove(row);
        }
    }

    private static void cardioAmounts(JSONObject row, Map<String, String> q) throws JSONException {
        long minutes = Math.round(num(q, "txtMinutes")), calories = Math.round(num(q, "txtCalories"));
        row.put("amountselected", minutes).put("minutes", minutes).put("caloriesburned", calories).put("calories", calories);
    }

    private JSONObject cardioRow(Map<String, String> q, JSONObject e, String type) throws JSONException {
        JSONObject row = new JSONObject().put("goalnumber", q.getOrDefault("iGoalNum", "")).put("fituserexid", nextId++)
                .put("exercisetype", type).put("exercisedesc", e.getString("name")).put("caloriesequation", e.getString("equation"))
                .put("exerciseinfoid", e.getLong("id")).put("exerciseapitype", 0).put("exerciseapiname", "").put("exerciseeditable", "1");
        cardioAmounts(row, q);
        return row;
    }

    /** a=21: logs minutes of a listed (or own) cardio exercise with the calories the app computed. */
    private Object logCardio(Map<String, String> q) throws JSONException {
        Account a = s.acct(q);
        JSONObject e = byId(cardio(a), num(q, "selExerciseList"));
        log(a, q.get("selDayAdded"), cardioRow(q, e, ""));
        favoriteCardio(a, q, e.getLong("id"));
        return "OK";
    }

    /** a=22: new minutes and calories for a logged cardio row; an own one (extype manual) also takes the name. */
    private Object editCardio(Map<String, String> q) throws JSONException {
        Account a = s.acct(q);
        JSONObject row = row(a, "fituserexid", q.get("iExEditID"));
        cardioAmounts(row, q);
        if ("manual".equals(q.get("extype"))) {
            row.put("exercisedesc", q.getOrDefault("txtUserDescription", row.getString("exercisedesc")));
        }
        favoriteCardio(a, q, row.getLong("exerciseinfoid"));
        return "OK";
    }

    /** a=23 */
    private Object deleteCardio(Map<String, String> q) {
        Account a = s.acct(q);
        unlog(a, row(a, "fituserexid", q.get("iDeleteID")));
        return "OK";
    }

    /**
     * a=26: the member's own cardio exercise (made once per name, its equation the calories per
     * minute sent), logged and, with cbFavorites=yes, made a favorite. Search lists it from then on.
     */
    private Object createCardio(Map<String, String> q) throws JSONException {
        Account a = s.acct(q);
        String name = q.getOrDefault("txtUserDescription", "");
        JSONObject e = null;
        for (JSONObject own : mine(a).ownCardio) {
            e = own.getString("name").equalsIgnoreCase(name) ? own : e;
        }
        if (e == null) {
            double minutes = num(q, "txtMinutes");
            double perMinute = minutes > 0 ? Math.round(num(q, "txtCalories") * 100 / minutes) / 100.0 : 0;
            e = new JSONObject().put("id", nextId++).put("name", name).put("category", 4).put("equation", "x0*w+" + perMinute);
            mine(a).ownCardio.add(e);
        }
        log(a, q.get("selDayAdded"), cardioRow(q, e, "manual"));
        favoriteCardio(a, q, e.getLong("id"));
        return "OK";
    }

    private static void strengthAmounts(JSONObject row, Map<String, String> q, String sets, String reps, String weight,
                                        String minutes, long calories) throws JSONException {
        row.put("sets", Math.round(num(q, sets))).put("reps", Math.round(num(q, reps))).put("weight", Math.round(num(q, weight)))
                .put("minutes", Math.round(num(q, minutes))).put("calories", calories);
    }

    /**
     * a=51: type 1 logs a listed strength exercise (calories from its calPerMin and the minutes),
     * type 2 the member's own (strNewExercise, with the calories sent, exercise_number -1).
     */
    private Object logStrength(Map<String, String> q) throws JSONException {
        Account a = s.acct(q);
        boolean own = "2".equals(q.get("type"));
        JSONObject row = new JSONObject().put("id", nextId++).put("isEditable", "1");
        if (own) {
            row.put("exercise_number", -1).put("exercise_name", q.getOrDefault("strNewExercise", "")).put("demo_id", 0);
            strengthAmounts(row, q, "intNewExerciseSets", "intNewExerciseReps", "intNewExerciseWeight", "intNewExerciseMinutes",
                    Math.round(num(q, "intNewExerciseCalories")));
        } else {
            JSONObject e = byId(shipped("strength"), num(q, "selSPExercises"));
            row.put("exercise_number", e.getLong("id")).put("exercise_name", e.getString("name")).put("demo_id", e.getLong("id"));
            strengthAmounts(row, q, "intSPSets", "intSPReps", "intSPWeight", "intSPMinutes",
                    Math.round(num(q, "intSPMinutes") * e.getDouble("calPerMin")));
        }
        log(a, q.get("DateShowing"), row);
        if ("true".equals(q.get("cbAddToFavorites"))) {
            List<JSONObject> favs = mine(a).strengthFavorites;
            boolean known = false;
            for (JSONObject f : favs) {
                known |= f.getString("name").equalsIgnoreCase(row.getString("exercise_name"));
            }
            if (!known) {
                favs.add(new JSONObject().put("id", own ? nextId++ : row.getLong("exercise_number"))
                        .put("name", row.getString("exercise_name")).put("demoId", row.getLong("demo_id")));
            }
        }
        return "OK";
    }

    /** a=54: new amounts for a logged strength row; calories as sent, else from the listed exercise's rate. */
    private Object editStrength(Map<String, String> q) throws JSONException {
        JSONObject row = row(s.acct(q), "id", q.get("exercise_id"));
        long number = row.getLong("exercise_number");
        long calories = q.containsKey("calories") ? Math.round(num(q, "calories")) : number < 0 ? row.getLong("calories")
                : Math.round(num(q, "minutes") * byId(shipped("strength"), number).getDouble("calPerMin"));
        strengthAmounts(row, q, "sets", "reps", "weight", "minutes", calories);
        return "OK";
    }

    /** a=55 */
    private Object deleteStrength(Map<String, String> q) {
        Account a = s.acct(q);
        unlog(a, row(a, "id", q.get("delete_item")));
        return "OK";
    }

    /** a=57: id|vertical|image|starting position|action|special instructions|animation path|muscles worked of a listed strength exercise. */
    private Object demo(Map<String, String> q) throws JSONException {
        s.acct(q);
        JSONObject e = byId(shipped("strength"), num(q, "exnum"));
        return e.getLong("id") + "|vertical||" + e.getString("start") + "|" + e.getString("action") + "|" + e.getString("special")
                + "|/images/exercises/" + e.getLong("id") + ".gif|" + e.getString("muscles");
    }

    /** The workouts of the list's groups. */
    private List<JSONObject> workoutList() throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        JSONArray groups = list.getJSONArray("workoutGroups");
        for (int g = 0; g < groups.length(); g++) {
            for (int i = 0; i < groups.getJSONObject(g).getJSONArray("workoutList").length(); i++) {
                all.add(groups.getJSONObject(g).getJSONArray("workoutList").getJSONObject(i));
            }
        }
        return all;
    }

    /** a=132: the workout groups of the list, each workout with its picture on this server. */
    private Object workouts(Map<String, String> q) throws JSONException {
        s.acct(q);
        for (JSONObject w : workoutList()) {
            w.put("workoutImage", s.url() + "/images/workouts/" + w.getLong("workoutId") + ".png");
        }
        return BackendServer.ok().put("groupList", list.getJSONArray("workoutGroups"));
    }

    /** a=98: every exercise logged on dteCopyFrom logged again, as new rows, on dteCopyTo. */
    private Object copy(Map<String, String> q) throws JSONException {
        Account a = s.acct(q);
        for (JSONObject row : new ArrayList<>(a.exercises.getOrDefault(BackendServer.day(q.get("dteCopyFrom")), new ArrayList<>()))) {
            log(a, q.get("dteCopyTo"), new JSONObject(row.toString()).put(row.has("fituserexid") ? "fituserexid" : "id", nextId++));
        }
        return "OK";
    }
}
