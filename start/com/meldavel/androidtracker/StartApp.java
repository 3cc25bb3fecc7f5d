package com.meldavel.androidtracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/**
 * The start: runs the launcher activity MeldaVel in Robolectric (the app's host here) with the
 * replacement backend running, follows the screens it opens and prints them and what the last one
 * shows. With -Duser=.. -Dpassword=.. it then logs in on the Start screen the way a user would.
 * The tests drive the app with the same helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static BackendServer server;

    /** Starts the replacement backend once and points the app's requests at it. */
    public static BackendServer server() throws Exception {
        if (server == null) {
            server = BackendServer.start();
        }
        System.setProperty("tracker.server", server.url());
        // the ad SDK's ad server (its stand-in answers on the same server)
        System.setProperty("ymsdk.server", server.url());
        // the app's fixed links to other hosts (images, pages) reach this machine only
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.port()));
        }
        return server;
    }

    /**
     * Runs the main looper until for 300 ms it had nothing to run and no request was answered, so
     * that what the screens still had running ends within the test: a reply handled later would
     * lay out the old screens while the next test sets up.
     */
    public static void settle() throws Exception {
        long lastWork = System.currentTimeMillis();
        for (long end = lastWork + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                lastWork = System.currentTimeMillis();
            } else if (server.answering.get() == 0 && System.currentTimeMillis() - Math.max(lastWork, server.lastAnswer) > 300) {
                break;
            }
        }
    }

    /** Creates, starts and resumes the activity for the intent, as the system would. */
    public static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Runs the main looper and opens each screen that the current one starts, until the current
     * screen satisfies {@code until} or quietMs pass without a new screen; returns the last screen.
     */
    public static Activity follow(Activity current, Predicate<Activity> until, long quietMs) throws Exception {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < quietMs) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                System.out.println("-> " + next.getComponent().getClassName().replaceAll(".*\\.", ""));
                current = launch(next);
                quietSince = System.currentTimeMillis();
            } else if (until.test(current)) {
                break;
            } else {
                Thread.sleep(20);
            }
        }
        return current;
    }

    /** The texts that the screen shows, in layout order. */
    public static String shows(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (view instanceof EditText && text.length() == 0 && ((EditText) view).getHint() != null) {
            text = "[" + ((EditText) view).getHint() + "]";
        }
        if (text != null && text.length() > 0) {
            out.append("  ").append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void start() throws Exception {
        System.out.println("Backend stand-in at " + server().url() + "; shipped account demo / tracker55"
                + " (add -Duser=demo -Dpassword=tracker55 to log in with it)");
        System.out.println("-> MeldaVel");
        Activity last = follow(launch(new Intent(Intent.ACTION_MAIN).setClassName(
                "com.meldavel.androidtracker", MeldaVel.class.getName())), a -> false, 3000);
        String user = System.getProperty("user");
        if (user != null && last instanceof Start) {
            System.out.println("Logging in as " + user);
            ((EditText) last.findViewById(R.id.login_username)).setText(user);
            ((EditText) last.findViewById(R.id.login_password)).setText(System.getProperty("password", ""));
            last.findViewById(R.id.btnLogIn).performClick();
            last = follow(last, a -> false, 3000);
        }
        System.out.println("Last screen: " + last.getClass().getSimpleName() + ", showing:\n" + shows(last));
    }
}
