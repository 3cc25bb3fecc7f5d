/*
 * Drives the Start screen's two Facebook buttons and its forgot-password link under Robolectric.
 * FacebookAnswer is registered as a shadow, and FacebookAnswer.signIn answers each Facebook login
 * with an id, a name and an e-mail. Every test runs against StartApp's server. After each test,
 * tearDown settles pending work and signs the SDK out, so no Facebook user carries into the next
 * test. Screens are reached with launcher() and follow(). The forgot test also fetches the page's
 * address itself to check the server's answers.
 */
package com.meldavel.androidtracker;

import static com.meldavel.androidtracker.AppStartTest.DIALOG;
import static com.meldavel.androidtracker.AppStartTest.launcher;
import static com.meldavel.androidtracker.BlogWebTest.fetch;
import static com.meldavel.androidtracker.SignUpTest.goalSetup;
import static com.meldavel.androidtracker.SignUpTest.pages;
import static com.meldavel.androidtracker.SignUpTest.type;
import static com.meldavel.androidtracker.StartApp.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.meldavel.app.Registration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Start's Facebook buttons (with Facebook's answers stood in) and its forgot-password link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookAnswer.class, instrumentedPackages = "com.facebook.GraphRequest")
public class FacebookForgotTest {
    @Before
    public void setUp() throws Exception {
        // Runs before every test, ahead of any screen that asks the server for data.
        StartApp.server();
    }

    /** The SDK keeps its signed-in user across tests: sign out as the app's log out does. */
    @After
    public void tearDown() throws Exception {
        // settle() runs before logOut(), so the sign-out comes after whatever the test left
        // pending.
        StartApp.settle();
        LoginManager.getInstance().logOut();
    }

    /**
     * Reads a view's current text by id. The view must exist and be a TextView, or the cast or the
     * call fails.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void facebookSignUpRegistersAndThenLogsInByTheFacebookId() throws Exception {
        Activity start = launcher();
        start.findViewById(R.id.btnFacebookLogin).performClick();
        // The click starts the SDK's login, and signIn answers it with this id, name and e-mail as
        // if the member had accepted.
        FacebookAnswer.signIn(start, "7100200300", "Jo Runner", "jo.runner@example.com");
        // no account has this id: Registration opens with the Facebook e-mail and a suggested name
        Activity reg = follow(start, a -> a instanceof Registration, 20000);
        pages(reg);
        assertEquals("jo.runner@example.com", text(reg, R.id.reg_emailedittext));
        assertEquals("jorunner", text(reg, R.id.reg_usernameedittext));
        type(reg, R.id.reg_passwordedittext, "runjo12");
        reg.findViewById(R.id.reg_createaccountbtn).performClick();
        // RegistrationComplete sends the id with the e-mail choices (a=65), which links it
        goalSetup(reg);

        // Signing out of the SDK and clearing USERINFO undoes only the local log-in, so the next
        // launcher() shows Start. The link made on the server above stays.
        LoginManager.getInstance().logOut();
        reg.getSharedPreferences("USERINFO", 0).edit().clear().commit();
        start = launcher();
        assertTrue(start instanceof Start);
        // The second Facebook button, with the same id, now finds the linked account and logs
        // straight in without Registration.
        start.findViewById(R.id.btnFacebookLogin2).performClick();
        FacebookAnswer.signIn(start, "7100200300", "Jo Runner", "jo.runner@example.com");
        follow(start, a -> a instanceof Splash, 20000);
        // The stored USERNAME shows the log-in was as the account registered above.
        assertEquals("jorunner", start.getSharedPreferences("USERINFO", 0).getString("USERNAME", ""));
    }

    @Test
    public void facebookIdNotLinkedWithAWrongTypedPasswordShowsTheCodesMessage() throws Exception {
        Activity start = launcher();
        // a name and password in the form that are no account's, with a Facebook id linked to none
        ((EditText) start.findViewById(R.id.login_username)).setText("demo");
        ((EditText) start.findViewById(R.id.login_password)).setText("notmine1");
        start.findViewById(R.id.btnFacebookLogin).performClick();
        FacebookAnswer.signIn(start, "7100200399", "Dee Mo", "dee.mo@example.com");
        // Waits on AppStartTest's DIALOG condition. The latest dialog's message is read after
        // that.
        follow(start, DIALOG, 20000);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .startsWith("Your Facebook Account is not connected."));
        // Start is not finishing, so the failed link leaves the member on the log-in form.
        assertFalse(start.isFinishing());
    }

    @Test
    public void forgotLinkLoadsTheServersPageWhichFindsTheAccountByEmail() throws Exception {
        Activity start = launcher();
        start.findViewById(R.id.btnForgot).performClick();
        Activity forgot = follow(start, a -> a instanceof ForgotActivity, 5000);
        WebView view = forgot.findViewById(R.id.wvSpark);
        // This is the address ForgotActivity gave the web view. The whole query string is
        // compared, so an added or reordered parameter fails the test.
        String url = shadowOf(view).getLastLoadedUrl();
        assertEquals(StartApp.server().url() + "/forgotpass.asp?showHeader=0&did=android&ver=4_55&app_type=f"
                + "&app_name=tracker&session_key=&session_id=&b=no&bApp=true&amazon_build=0", url);
        // fetch reads the page again over HTTP. Without an e-mail the page is the form.
        assertTrue(fetch(url).contains("<input name=\"email\""));
        // %40 is the URL-encoded @. A known address gets the account's user name back.
        assertTrue(fetch(url + "&email=demo%40example.com").contains("We sent the username demo"));
        assertTrue(fetch(url + "&email=nobody%40example.com").contains("No account uses nobody@example.com."));
        // the page's links open in the same web view (its client leaves them to it)
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, StartApp.server().url() + "/forgotpass.asp"));
    }
}
