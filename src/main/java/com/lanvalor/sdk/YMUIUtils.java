package com.lanvalor.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads template attribute values: sizes ("12dp", "12sp", "12px", "match_parent") and the view
 * attributes that the layout pass leaves over.
 */
class YMUIUtils {

    /** A size in pixels, or MATCH_PARENT / WRAP_CONTENT; dp and sp count by density. */
    static int parseLayoutParam(String value, float density) {
        if (value.equals("match_parent") || value.equals("fill_parent"))
            return LayoutParams.MATCH_PARENT;
        if (value.equals("wrap_content"))
            return LayoutParams.WRAP_CONTENT;
        float number = parseDimensionValue(value);
        return value.endsWith("px") ? (int) number : Math.round(number * density);
    }

    static boolean parseBoolean(String value) {
        return Boolean.parseBoolean(value.trim());
    }

    /** The number of a size without its unit: "320dp" is 320. */
    static Float parseDimensionValue(String value) {
        return Float.valueOf(value.trim().replaceAll("[a-z]+$", ""));
    }

    /**
     * Sets the text, text size, colour and style, background colour and gravity a template or
     * customization gives; other attributes are left as they are.
     */
    static void setViewAttributes(View view, HashMap<String, String> attrs, float density, Context context)
            throws IllegalAccessException, NoSuchFieldException {
        for (Map.Entry<String, String> entry : attrs.entrySet()) {
            String key = entry.getKey().replaceFirst("^(android|ym):", "");
            String value = entry.getValue();
            if (key.equals("background")) {
                view.setBackgroundColor(Color.parseColor(value));
            } else if (view instanceof TextView && key.equals("text")) {
                ((TextView) view).setText(value);
            } else if (view instanceof TextView && key.equals("textColor")) {
                ((TextView) view).setTextColor(Color.parseColor(value));
            } else if (view instanceof TextView && key.equals("textSize")) {
                int unit = value.trim().endsWith("px") ? TypedValue.COMPLEX_UNIT_PX
                        : value.trim().endsWith("sp") ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_DIP;
                ((TextView) view).setTextSize(unit, parseDimensionValue(value));
            } else if (view instanceof TextView && key.equals("textStyle")) {
                ((TextView) view).setTypeface(null, value.equals("bold") ? Typeface.BOLD : Typeface.NORMAL);
            } else if (key.equals("gravity") && (view instanceof TextView || view instanceof LinearLayout)) {
                int gravity = 0;
                for (String g : value.split("\\|")) {
                    gravity |= Gravity.class.getField(g.trim().toUpperCase(Locale.ROOT)).getInt(null);
                }
                if (view instanceof TextView)
                    ((TextView) view).setGravity(gravity);
                else
                    ((LinearLayout) view).setGravity(gravity);
            }
        }
    }
}
