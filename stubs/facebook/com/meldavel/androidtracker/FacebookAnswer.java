/*
 * Stand-in for Facebook's answers (the sign-in service can't be reached here; its served SDK runs):
 * the log-in result that Facebook's activity hands back, for the user id a test gives, and the
 * Graph API's answer to the profile ("me") request, with the id, name and e-mail the test gives.
 * Used by tests with @Config(shadows = FacebookAnswer.class, instrumentedPackages = "com.facebook.GraphRequest").
 * A Robolectric shadow, so it is built with the tests (pom.xml adds stubs/facebook as test source).
 */
package com.meldavel.androidtracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(GraphRequest.class)
public class FacebookAnswer {
    /** What the Graph API answers for the signed-in user. */
    static JSONObject me = new JSONObject();

    @RealObject
    GraphRequest request;

    /** The Graph answer comes back on the main thread, as the SDK delivers it. */
    @Implementation
    protected GraphRequestAsyncTask executeAsync() throws Exception {
        Constructor<GraphResponse> c = GraphResponse.class.getDeclaredConstructor(GraphRequest.class, HttpURLConnection.class, String.class, JSONObject.class);
        c.setAccessible(true);
        GraphResponse response = c.newInstance(request, null, me.toString(), me);
        new Handler(Looper.getMainLooper()).post(() -> request.getCallback().onCompleted(response));
        return null;
    }

    /**
     * Signs in on Facebook as the user (id, name, e-mail): answers the log-in activity the screen
     * started with the user's token.
     */
    static void signIn(Activity screen, String id, String name, String email) throws Exception {
        me = new JSONObject().put("id", id).put("name", name).put("email", email);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).getNextStartedActivity(); // Facebook's own screen, answered here instead
        Parcelable loginRequest = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("token-" + id, "0", id, Arrays.asList("public_profile", "email", "user_birthday"),
                Collections.<String>emptyList(), AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000), new Date(), null);
        Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
        Method tokenResult = result.getDeclaredMethod("createTokenResult", loginRequest.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, loginRequest, token));
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, data);
    }
}
