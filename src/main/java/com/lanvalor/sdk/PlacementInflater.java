/*
 * Builds an Android view tree at runtime from an XML layout read with an XmlPullParser, creating
 * each element's view class by reflection. inflate walks the parser and keeps a stack of open view
 * groups to choose each new view's parent. It also records each element's declared id against a
 * freshly generated runtime id in viewIds. createView instantiates and attaches each view after
 * applyLayoutAttributes has turned the layout, padding and gravity attributes into params that
 * suit the parent's type, and YMUIUtils.setViewAttributes applies the rest. References such as
 * layout_below resolve through viewIds, so they only find views declared earlier in the document.
 */
package com.lanvalor.sdk;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanvalor.sdk.util.Logger;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class PlacementInflater {
    /**
     * Density passed to every dimension parse. The Float argument is unboxed, so a null density
     * throws in the constructor.
     */
    private final float density;

    PlacementInflater(Float density) {
        this.density = density;
    }

    /**
     * Static and shared by all inflaters, so ids from different inflaters do not repeat until the
     * counter wraps.
     */
    private final static AtomicInteger idCounter = new AtomicInteger(1);

    public HashMap<String, Integer> viewIds;

    /**
     * Returns the current counter value and advances it with a compare-and-set retry loop, so ids
     * run from 1 to 0xFFFFFF. After 0xFFFFFF is handed out the counter goes back to 1, so 0 is
     * never returned.
     */
    private static int generateViewId() {
        for (; ; ) {
            final int result = idCounter.get();
            // Keep ids within 24 bits.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            // If another thread changed the counter since the read, the swap fails and the loop
            // reads it again.
            if (idCounter.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Keys are matched later with their "android:" prefix, e.g. "android:layout_width", so the
     * parser has to report attribute names in that form.
     */
    private void copyAttributes(XmlPullParser parser, HashMap<String, String> attrs) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
    }

    /**
     * A name without the "com.lanvalor" prefix is looked up in android.widget, e.g. "TextView"
     * becomes android.widget.TextView. The class needs a public (Context) constructor. Layout
     * attributes that get applied are removed from attrs, and the caller sees that change.
     * Failures are logged and rethrown.
     */
    View createView(String name, HashMap<String, String> attrs,
                    HashMap<String, Integer> ids, ViewGroup parent, Context context)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        try {
            String className = name;
            if (!name.startsWith("com.lanvalor")) {
                className = "android.widget." + name;
            }
            Class<?> viewClass = Class.forName(className);
            Constructor<?> viewConstructor = viewClass.getConstructor(Context.class);
            // An exception thrown by the view's constructor arrives wrapped in
            // InvocationTargetException, and the generic catch below logs and rethrows it.
            View view = (View) viewConstructor.newInstance(context);
            // inflate later maps the element's declared id to this runtime id.
            view.setId(generateViewId());

            // Layout attributes are applied before attaching, so addView receives the finished
            // params.
            LayoutParams params = applyLayoutAttributes(view, attrs,
                    ids, parent, context.getApplicationContext());

            // With no parent the view is not attached, and the params are only stored on it.
            if (parent != null) {
                parent.addView(view, params);
            } else {
                view.setLayoutParams(params);
            }
            return view;
        } catch (ClassNotFoundException e) {
            // Each catch only logs, so every exception reaches the caller unchanged.
            Logger.error(YMSdk.TAG, "Invalid view name " + name + ". ex: " + e.toString());
            throw e;
        } catch (NoSuchElementException e) {
            Logger.error(YMSdk.TAG, "Failed to create view object from class: " + e);
            throw e;
        } catch (Exception e) {
            Logger.error(YMSdk.TAG, "Failed to create view: " + e);
            throw e;
        }
    }

    /**
     * Chooses params that match the parent's layout class, with full width and content height as
     * defaults, and a null parent gets RelativeLayout params. A subclass matches its base class,
     * e.g. a ScrollView parent gets FrameLayout params.
     */
    LayoutParams createLayoutParams(ViewGroup parent) {
        MarginLayoutParams params = null;

        if (parent == null) {
            params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        } else if (parent instanceof LinearLayout) {
            params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        } else if (parent instanceof RelativeLayout) {
            params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        } else if (parent instanceof GridLayout) {
            params = new GridLayout.LayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else if (parent instanceof FrameLayout) {
            params = new FrameLayout.LayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else {
            // Outside debug mode nothing is reported and null is returned.
            if (YMSdk.isDebugMode()) {
                YMSdk.assertTrue("Failed to construct layout params for view group", false);
            }
        }

        return params;
    }

    MarginLayoutParams applyLayoutAttributes(View view, HashMap<String, String> attrs,
                                             HashMap<String, Integer> ids, ViewGroup parent,
                                             Context context) throws IllegalAccessException, NoSuchFieldException {
        LayoutParams desiredParams = createLayoutParams(parent);
        // LinearLayout, RelativeLayout, GridLayout and FrameLayout params all extend
        // MarginLayoutParams, so this cast holds for every non-null result.
        MarginLayoutParams desiredMargins = (MarginLayoutParams) desiredParams;

        if (YMSdk.isDebugMode()) {
            YMSdk.assertTrue("Expected non-null layout params", desiredParams != null);
            YMSdk.assertTrue("Expected non-null margins", desiredMargins != null);
        }

        // The padding sides start at 0 and are set together after the loop, so any side that is
        // not given ends up as 0.
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;

        // Looping over a copy lets consumed keys be removed from attrs inside the loop without a
        // ConcurrentModificationException.
        HashMap<String, String> tmpAttrs = new HashMap<String, String>(attrs);
        for (Map.Entry<String, String> entry : tmpAttrs.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            try {
                boolean consumed = true;

                if (key.equals("android:layout_width")) {
                    desiredMargins.width = YMUIUtils.parseLayoutParam(value, density);
                } else if (key.equals("android:layout_height")) {
                    desiredMargins.height = YMUIUtils.parseLayoutParam(value, density);
                } else if (key.equals("android:layout_marginLeft")) {
                    desiredMargins.leftMargin = YMUIUtils.parseLayoutParam(value, density);
                } else if (key.equals("android:layout_marginTop")) {
                    desiredMargins.topMargin = YMUIUtils.parseLayoutParam(value, density);
                } else if (key.equals("android:layout_marginRight")) {
                    desiredMargins.rightMargin = YMUIUtils.parseLayoutParam(value, density);
                } else if (key.equals("android:layout_marginBottom")) {
                    desiredMargins.bottomMargin = YMUIUtils.parseLayoutParam(value, density);
                } else if (key.equals("android:layout_centerVertical")) {
                    // Every RelativeLayout rule below follows this pattern. The assert only runs
                    // in debug mode, and otherwise a parent of another type fails at the cast with
                    // ClassCastException, which is logged and rethrown. A true value adds the rule
                    // as 1, and false passes 0, which leaves the rule off.
                    if (YMSdk.isDebugMode()) {
                        YMSdk.assertTrue("Expected relative layout parent", parent instanceof RelativeLayout);
                    }
                    ((RelativeLayout.LayoutParams) desiredParams).addRule(RelativeLayout.CENTER_VERTICAL,
                            YMUIUtils.parseBoolean(value) ? 1 : 0);
                } else if (key.equals("android:layout_centerHorizontal")) {
                    if (YMSdk.isDebugMode()) {
                        YMSdk.assertTrue("Expected relative layout parent", parent instanceof RelativeLayout);
                    }
                    ((RelativeLayout.LayoutParams) desiredParams).addRule(RelativeLayout.CENTER_HORIZONTAL,
                            YMUIUtils.parseBoolean(value) ? 1 : 0);
                } else if (key.equals("android:layout_alignParentLeft")) {
                    if (YMSdk.isDebugMode()) {
                        YMSdk.assertTrue("Expected RelativeLayout parent", parent instanceof RelativeLayout);
                    }

                    ((RelativeLayout.LayoutParams) desiredParams).addRule(RelativeLayout.ALIGN_PARENT_LEFT,
                            YMUIUtils.parseBoolean(value) ? 1 : 0);
                } else if (key.equals("android:layout_alignParentRight")) {
                    if (YMSdk.isDebugMode()) {
                        YMSdk.assertTrue("Expected RelativeLayout parent", parent instanceof RelativeLayout);
                    }

                    ((RelativeLayout.LayoutParams) desiredParams).addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
                            YMUIUtils.parseBoolean(value) ? 1 : 0);
                } else if (key.equals("android:layout_alignParentTop")) {
                    if (YMSdk.isDebugMode()) {
                        YMSdk.assertTrue("Expected RelativeLayout parent", parent instanceof RelativeLayout);
                    }

                    ((RelativeLayout.LayoutParams) desiredParams).addRule(RelativeLayout.ALIGN_PARENT_TOP,
                            YMUIUtils.parseBoolean(value) ? 1 : 0);
                } else if (key.equals("android:layout_alignParentBottom")) {
                    if (YMSdk.isDebugMode()) {
                        YMSdk.assertTrue("Expected RelativeLayout parent", parent instanceof RelativeLayout);
                    }

                    ((RelativeLayout.LayoutParams) desiredParams).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
                            YMUIUtils.parseBoolean(value) ? 1 : 0);
                } else if (key.equals("android:layout_centerInParent")) {
                    if (YMSdk.isDebugMode()) {
                        YMSdk.assertTrue("Expected RelativeLayout parent", parent instanceof RelativeLayout);
                    }

                    ((RelativeLayout.LayoutParams) desiredParams).addRule(RelativeLayout.CENTER_IN_PARENT,
                            YMUIUtils.parseBoolean(value) ? 1 : 0);
                } else if (key.equals("android:layout_toLeftOf")) {
                    if (YMSdk.isDebugMode()) {
                        YMSdk.assertTrue("Expected RelativeLayout parent", parent instanceof RelativeLayout);
                    }

                    // The reference is normalised the same way inflate stores ids, so
                    // "@+id/ad_title" finds "@id/adtitle". It only resolves if that view was
                    // inflated earlier, and a null result fails when it is unboxed for addRule.
                    Integer relId = ids.get(value.replace("_", "").replace("+", ""));
                    ((RelativeLayout.LayoutParams) desiredParams).addRule(RelativeLayout.LEFT_OF, relId);
                } else if (key.equals("android:layout_toRightOf")) {
                    if (YMSdk.isDebugMode()) {
                        YMSdk.assertTrue("Expected RelativeLayout parent", parent instanceof RelativeLayout);
                    }

                    Integer relId = ids.get(value.replace("_", "").replace("+", ""));
                    ((RelativeLayout.LayoutParams) desiredParams).addRule(RelativeLayout.RIGHT_OF, relId);
                } else if (key.equals("android:layout_below")) {
                    if (YMSdk.isDebugMode()) {
                        YMSdk.assertTrue("Expected RelativeLayout parent", parent instanceof RelativeLayout);
                    }

                    Integer relId = ids.get(value.replace("_", "").replace("+", ""));
                    ((RelativeLayout.LayoutParams) desiredParams).addRule(RelativeLayout.BELOW, relId);
                } else if (key.equals("android:layout_above")) {
                    if (YMSdk.isDebugMode()) {
                        YMSdk.assertTrue("Expected RelativeLayout parent", parent instanceof RelativeLayout);
                    }

                    Integer relId = ids.get(value.replace("_", "").replace("+", ""));
                    ((RelativeLayout.LayoutParams) desiredParams).addRule(RelativeLayout.ABOVE, relId);
                } else if (key.equals("android:layout_x")) {
                    // The params are never AbsoluteLayout's, so the position is kept as the
                    // offset from the parent's left and top edges.
                    desiredMargins.leftMargin = YMUIUtils.parseLayoutParam(value, density);
                } else if (key.equals("android:layout_y")) {
                    desiredMargins.topMargin = YMUIUtils.parseLayoutParam(value, density);
                } else if (key.equals("android:orientation")) {
                    if (YMSdk.isDebugMode()) {
                        YMSdk.assertTrue("Expected LinearLayout view", view instanceof LinearLayout);
                    }
                    // Any value other than exactly "vertical" gives a horizontal layout, so
                    // "Vertical" also ends up horizontal.
                    LinearLayout linearView = (LinearLayout) view;
                    linearView.setOrientation(value.equals("vertical") ?
                            LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                } else if (view instanceof LinearLayout && key.equals("android:layout_gravity")) {
                    /* gravity is set on the view itself, not on its layout params */
                    LinearLayout linearView = (LinearLayout) view;
                    // Each '|' part is upper-cased, looked up as a Gravity constant by reflection
                    // and OR'ed in, so "center_vertical|left" gives Gravity.CENTER_VERTICAL |
                    // Gravity.LEFT. An unknown name throws NoSuchFieldException. On views that are
                    // not LinearLayout, layout_gravity is not consumed here and goes on to
                    // setViewAttributes.
                    int gravity = 0;
                    for (String g : value.split("\\|")) {
                        Field gravityField = Gravity.class.getField(g.trim().toUpperCase(Locale.ROOT));
                        gravity|= gravityField.getInt(null);
                    }
                    linearView.setGravity(gravity);
                } else if (key.equals("android:paddingLeft")) {
                    left = YMUIUtils.parseLayoutParam(value, density);
                } else if (key.equals("android:paddingTop")) {
                    top = YMUIUtils.parseLayoutParam(value, density);
                } else if (key.equals("android:paddingRight")) {
                    right = YMUIUtils.parseLayoutParam(value, density);
                } else if (key.equals("android:paddingBottom")) {
                    bottom = YMUIUtils.parseLayoutParam(value, density);
                } else if (key.equals("android:layout_weight")) {
                    ((LinearLayout.LayoutParams) desiredParams).weight = Float.valueOf(value);
                } else {
                    // Unmatched keys stay in attrs. The layout_weight branch just above needs a
                    // LinearLayout parent for its cast and a number that Float.valueOf accepts,
                    // such as "0.5".
                    consumed = false;
                }

                // Only matched keys are removed, so attrs is left holding just the attributes for
                // setViewAttributes.
                if (consumed) {
                    attrs.remove(key);
                }
            } catch (Exception e) {
                // A failure names the attribute and its value and is then rethrown, so creating
                // the whole view fails.
                Logger.error(YMSdk.TAG, "Failed to parse view attribute: " + key + " = " + value + ". ex: " + e);
                throw e;
            }
        }

        view.setPadding(left,  top, right, bottom);

        // createView passes the application context here.
        YMUIUtils.setViewAttributes(view, attrs, density, context);

        // This is the same object as desiredParams, now filled in.
        return desiredMargins;
    }

    ViewGroup inflate(JSONObject data, XmlPullParser parser, ViewGroup parent, Context context)
            throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchFieldException, NoSuchMethodException, InvocationTargetException, XmlPullParserException {
        ViewGroup rootView = null;
        try {
            // A fresh map on each call, so ids from an earlier inflation are not visible to
            // references in this one.
            viewIds = new HashMap<>();
            Stack<ViewGroup> stack = new Stack<>();

            // next() runs before the first check, so the parser's starting event is skipped and
            // each pass handles the event just reached.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                int eventType = parser.getEventType();
                String currentTag = "";

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentTag = parser.getName();

                        HashMap<String, String> attrMap = new HashMap<String, String>();
                        copyAttributes(parser, attrMap);

                        ViewGroup parentView;
                        // An element outside every open view group, such as the root, is added to
                        // the caller's parent.
                        if (stack.empty()) {
                            parentView = parent;
                        } else {
                            parentView = stack.peek();
                        }
                        View view = createView(currentTag, attrMap, viewIds, parentView, context);

                        // maxWidth is kept in the view's tag as a Float, and the info log marks a
                        // tag that was already set.
                        if (attrMap.containsKey("android:maxWidth")) {
                            Float maxWidth = YMUIUtils.parseDimensionValue(attrMap.get("android:maxWidth"));
                            if (view.getTag() != null) {
                                Logger.info(YMSdk.TAG, "expected null maxWidth tag");
                            }
                            view.setTag(maxWidth);
                        }

                        // Every element needs android:id. Without one, parsing stops, although
                        // createView has already added the view to its parent.
                        String rawId = attrMap.get("android:id");
                        if (rawId == null) {
                            throw new RuntimeException("Aborting parsing - missing id for view " + currentTag);
                        }

                        // Stored with '+' and '_' removed, the same form applyLayoutAttributes
                        // uses to look up references.
                        String serverId = rawId.replace("+", "").replace("_", "");
                        Integer runtimeId = view.getId();
                        viewIds.put(serverId, runtimeId);
                        Logger.info(YMSdk.TAG, "Inflating " + currentTag + " server-id:" + serverId + " . runtimeId:" +  runtimeId);

                        // Only view groups go on the stack, so leaf elements never become parents.
                        if (view instanceof ViewGroup) {
                            // The first view group in document order becomes the result. A plain
                            // color background on it is copied to the caller's parent, which must
                            // be non-null here.
                            if (rootView == null) {
                                // Set the root view
                                rootView = (ViewGroup) view;
                                Drawable bgColorDrawable = rootView.getBackground();

                                if (bgColorDrawable instanceof ColorDrawable) {
                                    int color = ((ColorDrawable)bgColorDrawable).getColor();
                                    parent.setBackgroundColor(color);
                                }
                            }
                            stack.push((ViewGroup) view);
                        }

                        break;

                    case XmlPullParser.END_TAG:
                        currentTag = parser.getName();
                        // End tag names get the same package rule as createView, so they resolve
                        // to the class that was created.
                        if (!currentTag.startsWith("com.lanvalor")) {
                            currentTag = "android.widget." + currentTag;
                        }

                        Class<?> viewClass = Class.forName(currentTag);
                        ViewGroup currentView = stack.empty() ? null : stack.peek();
                        // The top group is closed only when its class exactly equals the tag's
                        // class. A leaf view's end tag never matches a view group, so it leaves
                        // the stack as it is.
                        if (currentView != null && currentView.getClass().equals(viewClass)) {
                            stack.pop();
                        }
                        break;
                }
            }
        } catch (Exception e) {
            Logger.error(YMSdk.TAG, "Failed to inflate placement view: " + e);
            throw e;
        }
        // Null when the document contains no view group.
        return rootView;
    }
}
