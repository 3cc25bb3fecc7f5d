/*
 * Inflates a small layout template through PlacementInflater under Robolectric and checks that
 * absolute layout_x and layout_y values come out as margins on the child. StartApp.server() runs
 * before each test and StartApp.settle() after it.
 */
package com.lanvalor.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Xml;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.FrameLayout;

import com.meldavel.androidtracker.StartApp;

import java.io.StringReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** The ad SDK's layout templates, built as FetchPlacementsTask hands them to the placement. */
@RunWith(RobolectricTestRunner.class)
public class PlacementInflaterTest {
    @Before
    public void setUp() throws Exception {
        StartApp.server();
    }

    @After
    public void tearDown() throws Exception {
        StartApp.settle();
    }

    @Test
    public void aViewPlacedAtAnXAndYSitsThatFarFromItsParentsEdges() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        XmlPullParser parser = Xml.newPullParser();
        // The template declares no xmlns, so with namespace processing off its attributes keep
        // prefixed names such as android:layout_x.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader("<LinearLayout android:id=\"@+id/ad\">"
                + "<TextView android:id=\"@+id/ad_title\" android:layout_x=\"12dp\" android:layout_y=\"4dp\" /></LinearLayout>"));
        // The inflater is built with a factor of 2, which the margins below reflect.
        ViewGroup ad = new PlacementInflater(2f).inflate(new JSONObject(), parser, new FrameLayout(context), context);
        MarginLayoutParams title = (MarginLayoutParams) ad.getChildAt(0).getLayoutParams();
        // 12dp × 2 gives 24 and 4dp × 2 gives 8, so each value is converted by the factor before
        // becoming a margin.
        assertEquals(24, title.leftMargin);
        assertEquals(8, title.topMargin);
    }
}
