/*
 * Part of the stand-in for the app's backend: the premium calls. Purchase registration (a=110),
 * premium home (a=111), coach e-mails (a=112 send, a=113 list, a=114 read), coach programs (a=115
 * day, a=116 past days, a=117 list, a=118 change), trend report (a=119 setup, a=120 data from the
 * account's diary) and subscription status (a=121). Nothing here makes an account premium: the app
 * decides that from the store's purchases. Kept per account in memory; premium.json ships the
 * programs, the report options and what the shipped account starts with.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static backend.BackendServer.ok;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Each handler first calls member, which builds an account's state on first use from
 * premium.json's members entry for its username (or program 1 from today) and keeps it in the
 * members map. A program's day is never stored as it moves: progress adds the days since an
 * Enrollment became current to its saved day, capped at the program's length, and change freezes
 * the old program's day before switching. Day ids join program and day as programId * 100 + n,
 * which day splits back apart.
 */
final class PremiumCalls {

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    /** The day reached in a program when it last became current (since) or when it was left (since null). */
    static final class Enrollment {
        int day = 1;
        LocalDate since = LocalDate.now();
    }

    /** An account's purchases, e-mails and programs. */
    static final class Member {
        final List<JSONObject> purchases = new ArrayList<>();
        final List<JSONObject> emails = new ArrayList<>(); // oldest first
        final Map<Integer, Enrollment> programs = new LinkedHashMap<>();
        int current;
    }

    final BackendServer server;
    final JSONObject data;
    final Map<BackendServer.Account, Member> members = new HashMap<>();
    int nextEmail = 9001;

    private PremiumCalls(BackendServer server) throws IOException, JSONException {
        this.server = server;
        try (InputStream in = PremiumCalls.class.getResourceAsStream("premium.json")) {
            data = new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
    }

    static PremiumCalls register(BackendServer s) throws IOException, JSONException {
        PremiumCalls p = new PremiumCalls(s);
        s.actions.put("110", p::purchase);
        s.actions.put("111", q -> ok().put("objPremiumHome", p.home(q)));
        s.actions.put("112", p::send);
        s.actions.put("113", p::emails);
        s.actions.put("114", p::email);
        s.actions.put("115", p::day);
        s.actions.put("116", p::pastDays);
        s.actions.put("117", p::programs);
        s.actions.put("118", p::change);
        s.actions.put("119", q -> ok().put("timeframes", p.data.getJSONArray("timeframes")).put("data_options", p.data.getJSONArray("data_options")));
        s.actions.put("120", p::trend);
        s.actions.put("121", p::status);
        return p;
    }

    static JSONObject refuse(String msg) throws JSONException {
        return new JSONObject().put("success", 0).put("msg", msg);
    }

    /** The account's state; on first use, what premium.json ships for it, else the first program from today. */
    synchronized Member member(Map<String, String> q) throws JSONException {
        BackendServer.Account a = server.acct(q);
        Member m = members.get(a);
        if (m == null) {
            m = new Member();
            JSONObject start = data.getJSONObject("members").optJSONObject(a.info.optString("username"));
            start = start != null ? start : new JSONObject().put("program_id", 1);
            m.current = start.getInt("program_id");
            Enrollment e = new Enrollment();
            e.since = e.since.minusDays(start.optInt("startedDaysAgo"));
            m.programs.put(m.current, e);
            JSONArray emails = start.optJSONArray("emails");
            for (int i = 0; emails != null && i < emails.length(); i++) {
                JSONObject in = emails.getJSONObject(i);
                String response = in.optString("response");
                m.emails.add(new JSONObject().put("email_id", nextEmail++).put("subject", in.getString("subject"))
                        .put("question", in.getString("question")).put("response", response)
                        .put("question_date", LocalDate.now().minusDays(in.optInt("daysAgo")).format(DATE))
                        .put("flagClarification", in.optInt("flagClarification"))
                        .put("flagReplied", response.isEmpty() || in.optInt("flagClarification") == 1 ? 0 : 1).put("flagRead", 0));
            }
            members.put(a, m);
        }
        return m;
    }

    JSONObject program(int id) throws JSONException {
        JSONArray list = data.getJSONArray("programs");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("program_id") == id) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** The day reached in a program: one more for each day it has been current, up to its length; 0 if never begun. */
    int progress(Member m, int id) throws JSONException {
        Enrollment e = m.programs.get(id);
        if (e == null) {
            return 0;
        }
        int days = e.day + (e.since != null ? (int) ChronoUnit.DAYS.between(e.since, LocalDate.now()) : 0);
        return Math.min(days, program(id).getJSONArray("days").length());
    }

    /** An e-mail still with the coach: no answer yet and no request for more. */
    static boolean open(JSONObject email) {
        return email.optString("response").isEmpty();
    }

    /** a=110: the purchase the app's store reported, once per token. */
    private Object purchase(Map<String, String> q) throws JSONException {
        Member m = member(q);
        for (JSONObject p : m.purchases) {
            if (p.getString("token").equals(q.getOrDefault("strToken", ""))) {
                return ok();
            }
        }
        m.purchases.add(new JSONObject().put("type", q.getOrDefault("strOrderType", "")).put("order", q.getOrDefault("strOrderId", ""))
                .put("date", q.getOrDefault("strOrderDate", "")).put("sku", q.getOrDefault("strSku", "")).put("token", q.getOrDefault("strToken", "")));
        return ok();
    }

    /** a=111 (and Home's premium card, a=46): today's program day, and whether a new e-mail may go to the coach. */
    JSONObject home(Map<String, String> q) throws JSONException {
        Member m = member(q);
        int n = progress(m, m.current);
        boolean canSend = true;
        for (JSONObject email : m.emails) {
            canSend &= !open(email);
        }
        return new JSONObject()
                .put("coachButtonCopy", "Day " + n + ": " + program(m.current).getJSONArray("days").getJSONObject(n - 1).getString("title"))
                .put("emailButtonCopy", canSend ? "Email a Coach" : "See Your Emails")
                .put("emailCanSend", canSend ? "1" : "0")
                .put("emailLabelCopy", canSend ? "" : "Your coach is answering your question.");
    }

    /** a=112: a new question, or the reply (qid) to a coach's request for more. */
    private Object send(Map<String, String> q) throws JSONException {
        Member m = member(q);
        String subject = q.getOrDefault("strSubject", "").trim(), question = q.getOrDefault("strQuestion", "").trim();
        if (subject.isEmpty() || question.isEmpty()) {
            return refuse("Please enter a subject and your question.");
        }
        JSONObject email = null;
        for (JSONObject e : m.emails) {
            email = String.valueOf(e.getInt("email_id")).equals(q.get("qid")) ? e : email;
            if (q.get("qid") == null && open(e)) {
                return refuse("Your coach is still answering your last question. You can send a new one once it is answered.");
            }
        }
        if (q.get("qid") != null && (email == null || email.optInt("flagClarification") != 1)) {
            return refuse("That e-mail does not need more information.");
        }
        if (email == null) {
            email = new JSONObject().put("email_id", nextEmail++);
            m.emails.add(email);
        }
        email.put("subject", subject).put("question", question).put("question_date", LocalDate.now().format(DATE))
                .put("response", "").put("flagReplied", 0).put("flagClarification", 0).put("flagRead", 0);
        return ok();
    }

    /** a=113: the e-mails, newest first. */
    private Object emails(Map<String, String> q) throws JSONException {
        Member m = member(q);
        JSONArray list = new JSONArray();
        for (int i = m.emails.size() - 1; i >= 0; i--) {
            list.put(m.emails.get(i));
        }
        return ok().put("emailList", list);
    }

    /** a=114: one e-mail with the coach's answer; reading it marks it read. */
    private Object email(Map<String, String> q) throws JSONException {
        for (JSONObject e : member(q).emails) {
            if (String.valueOf(e.getInt("email_id")).equals(q.get("email_id"))) {
                return ok().put("objEmailItem", e.put("flagRead", 1));
            }
        }
        return refuse("That e-mail was not found.");
    }

    JSONObject dayRow(int programId, int n) throws JSONException {
        JSONObject d = program(programId).getJSONArray("days").getJSONObject(n - 1);
        return new JSONObject().put("day_id", programId * 100 + n).put("day_number", String.valueOf(n)).put("title", d.getString("title"));
    }

    /** a=115: a day reached (day_id), else the day reached in the program asked for or the current one. */
    private Object day(Map<String, String> q) throws JSONException {
        Member m = member(q);
        int dayId = (int) FoodCalls.num(q, "day_id"), programId = (int) FoodCalls.num(q, "program_id");
        programId = dayId > 0 ? dayId / 100 : programId > 0 ? programId : m.current;
        int n = dayId > 0 ? dayId % 100 : progress(m, programId);
        if (program(programId) == null || n < 1 || n > progress(m, programId)) {
            return refuse("That program day is not open yet.");
        }
        JSONObject p = program(programId);
        return ok().put("objProgramDay", dayRow(programId, n).put("program_id", String.valueOf(programId))
                .put("program_name", p.getString("name")).put("content", p.getJSONArray("days").getJSONObject(n - 1).getString("content")));
    }

    /** a=116: the days reached in a program (the current one without program_id). */
    private Object pastDays(Map<String, String> q) throws JSONException {
        Member m = member(q);
        int programId = (int) FoodCalls.num(q, "program_id");
        programId = programId > 0 ? programId : m.current;
        if (program(programId) == null) {
            return refuse("That program was not found.");
        }
        JSONArray list = new JSONArray();
        for (int n = progress(m, programId); n >= 1; n--) {
            list.put(dayRow(programId, n));
        }
        return ok().put("objPastDays", new JSONObject().put("program_name", program(programId).getString("name")).put("dayList", list));
    }

    /** a=117: every program with the account's place in it. */
    private Object programs(Map<String, String> q) throws JSONException {
        Member m = member(q);
        JSONArray list = new JSONArray(), programs = data.getJSONArray("programs");
        for (int i = 0; i < programs.length(); i++) {
            JSONObject p = programs.getJSONObject(i);
            int id = p.getInt("program_id");
            boolean current = id == m.current, enrolled = m.programs.containsKey(id);
            list.put(new JSONObject().put("program_id", id).put("name", p.getString("name")).put("description", p.getString("description"))
                    .put("is_current_program", current ? 1 : 0).put("ever_enrolled", enrolled ? 1 : 0).put("progress_day", progress(m, id))
                    .put("past_days_button_title", "Past Days").put("change_restart_button_title", current ? "Restart" : "Change to This Program"));
        }
        return ok().put("objCoachProgram", new JSONObject().put("intro", data.getString("intro")).put("programList", list));
    }

    /** a=118: makes a program current; start_over=1 (or a first time) begins it at day 1, else it goes on where it stopped. */
    private Object change(Map<String, String> q) throws JSONException {
        Member m = member(q);
        int id = (int) FoodCalls.num(q, "program_id");
        if (program(id) == null) {
            return ok().put("objChangeProgram", new JSONObject().put("success", 0).put("new_program_id", m.current));
        }
        Enrollment old = m.programs.get(m.current);
        old.day = progress(m, m.current);
        old.since = null;
        Enrollment e = m.programs.computeIfAbsent(id, k -> new Enrollment());
        e.day = "1".equals(q.get("start_over")) ? 1 : e.day;
        e.since = LocalDate.now();
        m.current = id;
        return ok().put("objChangeProgram", new JSONObject().put("success", 1).put("new_program_id", id));
    }

    /** a=120: the average per day (or per month) of a diary value over the time asked for. */
    private Object trend(Map<String, String> q) throws JSONException {
        BackendServer.Account a = server.acct(q);
        int nutrient = -1;
        for (int i = 0; i < FoodCalls.MACROS.length; i++) {
            nutrient = FoodCalls.MACROS[i][1].equals(q.get("nutrient_id")) ? i : nutrient;
        }
        String type = q.getOrDefault("data_type", "");
        if (nutrient < 0 && !type.equals("calories burned") && !type.equals("fitness minutes")) {
            return refuse("There is no report for that value.");
        }
        String name = nutrient >= 0 ? FoodCalls.MACROS[nutrient][0] : type.equals("fitness minutes") ? "Fitness Minutes" : "Calories Burned";
        String unit = nutrient >= 0 ? (nutrient == 0 ? "kcal" : FoodCalls.MACROS[nutrient][2]) : type.equals("fitness minutes") ? "min" : "kcal";
        boolean months = "months".equals(q.get("time_unit"));
        int count = Math.max(1, (int) FoodCalls.num(q, "time_value"));
        LocalDate today = LocalDate.now();
        JSONArray list = new JSONArray();
        for (int i = count - 1; i >= 0; i--) {
            LocalDate from = months ? today.withDayOfMonth(1).minusMonths(i) : today.minusDays(i);
            LocalDate to = months ? from.plusMonths(1) : from.plusDays(1);
            double total = 0;
            for (LocalDate d = from; d.isBefore(to); d = d.plusDays(1)) {
                total += value(a, d, nutrient, type);
            }
            double y = months ? total / ChronoUnit.DAYS.between(from, to) : total;
            list.put(new JSONObject().put("x", months ? from.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)) : from.format(BackendServer.DAY))
                    .put("y", String.valueOf(Math.round(y))));
        }
        long[] goal = nutrient >= 0 ? FoodCalls.goal(a, nutrient)
                : new long[] {type.equals("fitness minutes") ? 0 : a.info.getJSONObject("goals").getInt("burnCalories"), -1};
        return ok().put("objTrendData", new JSONObject().put("goal_low", String.valueOf(goal[0])).put("goal_high", String.valueOf(goal[1]))
                .put("days_per_data_point", months ? "30" : "1").put("chart_title", name).put("y_label", unit)
                .put("x_label", months ? "Month" : "Day").put("value_type", "average")
                .put("today_value", String.valueOf(Math.round(value(a, today, nutrient, type)))).put("data_list", list));
    }

    static double value(BackendServer.Account a, LocalDate d, int nutrient, String type) {
        double total = 0;
        List<JSONObject> rows = nutrient >= 0 ? a.foods.get(d) : a.exercises.get(d);
        for (JSONObject row : rows != null ? rows : new ArrayList<JSONObject>()) {
            total += nutrient >= 0 ? row.optDouble(FoodCalls.MACROS[nutrient][0], 0) : row.optDouble(type.equals("fitness minutes") ? "minutes" : "calories", 0);
        }
        return total;
    }

    /** a=121: the purchase registered last, if any. */
    private Object status(Map<String, String> q) throws JSONException {
        Member m = member(q);
        if (m.purchases.isEmpty()) {
            return ok().put("objPremiumStatus", new JSONObject().put("statusMsg", "No Premium purchase is registered for this account.")
                    .put("flagMonthlyGoogle", "0"));
        }
        JSONObject p = m.purchases.get(m.purchases.size() - 1);
        boolean monthly = "monthly".equals(p.getString("type"));
        return ok().put("objPremiumStatus", new JSONObject()
                .put("statusMsg", (monthly ? "Monthly Premium membership through Google Play, since " : "One-time Premium purchase on ")
                        + p.getString("date") + " (order " + p.getString("order") + ").")
                .put("flagMonthlyGoogle", monthly ? "1" : "0"));
    }
}
