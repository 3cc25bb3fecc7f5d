package com.meldavel.androidtracker.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The old app's static helpers (parsing, validation, html clean-up) plus the ones the newer
 * screens added: network check, relative dates, html text and the weight goal checks.
 */
public class Utilities extends com.meldavel.utils.Utilities {

    // date formats the server and the app use for post, comment and notice dates
    private static final String[] DATE_FORMATS = {
            "MM/dd/yyyy h:mm:ss a", "MM/dd/yyyy h:mm a", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "EEE MMM dd HH:mm:ss zzz yyyy", "MM/dd/yyyy"};

    /**
     * True when the device has a connected network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Turns a date string into how far back it is: "Today", "Yesterday", "3 days ago", and the
     * date itself ("Mar 5, 2017") from a week back on. Text in no known format comes back as is.
     */
    public static String formatDaysBack(String strDate) {
        if (strDate == null)
            return "";
        String text = strDate.trim();
        Date date = null;
        for (String format : DATE_FORMATS) {
            ParsePosition pos = new ParsePosition(0);
            date = new SimpleDateFormat(format, Locale.US).parse(text, pos);
            if (date != null && pos.getIndex() == text.length())
                break;
            date = null;
        }
        if (date == null)
            return strDate;

        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar now = Calendar.getInstance();
        // whole calendar days between the two dates (rounded: a daylight-saving day is an hour off)
        long days = Math.round((startOfDay(now) - startOfDay(then)) / (24.0 * 60 * 60 * 1000));

        if (days <= 0)
            return "Today";
        if (days == 1)
            return "Yesterday";
        if (days < 7)
            return days + " days ago";
        return new SimpleDateFormat("MMM d, yyyy", Locale.US).format(date);
    }

    private static long startOfDay(Calendar c) {
        Calendar d = (Calendar) c.clone();
        d.set(Calendar.HOUR_OF_DAY, 0);
        d.set(Calendar.MINUTE, 0);
        d.set(Calendar.SECOND, 0);
        d.set(Calendar.MILLISECOND, 0);
        return d.getTimeInMillis();
    }

    /**
     * Styled text from html (null gives empty text).
     */
    public static Spanned fromHtml(String html) {
        if (html == null)
            html = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }

    /**
     * Checks that losing down to goalWeight keeps a healthy body mass index (18.5 or more) for
     * the height. Height is feet and inches, or 0 and centimetres when metric. Returns "" when the
     * goal is healthy, otherwise the message to show.
     */
    public static String isWeightLossHealthy2(double weight, double goalWeight, boolean isMetric,
                                              int height1, int height2) {
        final double minBMI = 18.5;
        if (goalWeight >= weight)
            return "";

        double minWeight;
        String units;
        if (isMetric) {
            double meters = height2 / 100.0;
            minWeight = minBMI * meters * meters;
            units = "kilograms";
        } else {
            double inches = height1 * 12 + height2;
            minWeight = minBMI * inches * inches / 703.0;
            units = "pounds";
        }

        if (goalWeight < minWeight) {
            return "Your goal weight is below a healthy weight for your height. Please choose a goal weight of at least "
                    + (int) Math.ceil(minWeight) + " " + units + ".";
        }
        return "";
    }

    /**
     * Checks the pace from currentWeight to goalWeight by the target date: at most 2 pounds (or
     * kilograms when metric) a week, lost or gained. Returns "" when realistic, otherwise the
     * message to show.
     */
    public static String isGoalRealistic(Double currentWeight, double goalWeight, boolean isMetric, Date targetDate) {
        double weightDiff = currentWeight - goalWeight;
        // weeks (with fractions) from now to the target date; a date in the past counts as none
        double numWeeks = getTimeInterval(new Date(), targetDate) / 1000.0 / 60.0 / 60.0 / 24.0 / 7.0;
        if (numWeeks < 0)
            numWeeks = 0;
        if (weightDiff == 0)
            return "";

        double rate = Math.abs(weightDiff / numWeeks);
        String units = isMetric ? "kgs" : "lbs";
        if (rate > 2.0) {
            if (weightDiff > 0)
                return "Your weight loss rate is too high. At most, it can be 2 " + units + "/week.";
            return "Your weight gain rate is too high. At most, it can be 2 " + units + "/week.";
        }
        return "";
    }
}
