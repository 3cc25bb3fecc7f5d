/*
 * Intercepts each navigation in a WebView and decides where it goes. Both shouldOverrideUrlLoading
 * overloads turn the request into a Uri and pass it to handleUri. handleUri tests the URL string
 * against an ordered chain of substring checks. A match opens an app screen through a MenuControl,
 * starts an external ACTION_VIEW or ACTION_SEND intent, or reloads the URL in the same view with a
 * b=no query parameter added. Only goo.gl links are left for the WebView to load itself.
 * isMeldaVelHost decides where the SpApplication session ID is appended and which social links
 * leave the app.
 */
package com.meldavel.androidtracker.extensions;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldavel.androidtracker.MainActivity;
import com.meldavel.androidtracker.misc.MenuControl;

import java.net.URISyntaxException;

public class SPWebViewClient extends WebViewClient {
    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = SPWebViewClient.class.getSimpleName();

    @Override
    public void onReceivedHttpAuthRequest(WebView view,
                                           HttpAuthHandler handler, String host,
                                           String realm) {

        // Every HTTP auth challenge gets the same fixed user name and password, whatever the host
        // or realm.
        handler.proceed("YOUR_HTTP_AUTH_USER", "YOUR_HTTP_AUTH_PASSWORD");
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Older API path: the raw string is parsed so both overloads share handleUri, whose true
        // result stops the WebView from loading the URL itself.
        Uri uri = Uri.parse(url);
        return handleUri(view, uri);
    }

    @TargetApi(24)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // From API 24 the request already carries a parsed Uri.
        Uri uri = request.getUrl();
        return handleUri(view, uri);
    }

    // Routes page links to app screens, external apps or back into this web view.
    private boolean handleUri(WebView view, Uri uri){
        // Reuses the activity's MenuControl when the view lives in MainActivity; otherwise it
        // builds one from the view's context with a null second argument.
        MenuControl menuControl = null;
        if(view.getContext() instanceof MainActivity){
            menuControl = ((MainActivity)view.getContext()).menuControl;
        }else {
            menuControl = new MenuControl(view.getContext(), null);
        }


        String url = uri.toString();
        // Page layout callbacks need no handling.
        if (url.contains("js-frame:iOSAction_finishedLoading")) {

        } else if(url.contains("js-frame:iOSAction_resizeWebview")){

        } else if(url.contains("js-frame:iOSAction_changeViewHeight")){

        } else if (url.contains("iOSAction_openTopStories") ||
                url.contains("sparkpeopletracker://articles")) {
            // The js-frame action and the custom-scheme link both reach screen 19; gotoSreen takes
            // a screen number, an optional Bundle of extras and an optional string.
            menuControl.gotoSreen(19,null, null);

        } else if (url.contains("iOSAction_openFriendFeed") ||
                url.contains("sparkpeopletracker://friendfeed")){
            menuControl.gotoSreen(25,null, null);

        } else if (url.contains("iOSAction_openFood")) {
            menuControl.gotoSreen(1,null, null);

        } else if (url.contains("iOSAction_openFitness")) {
            // Fitness and water also open screen 1, but with a scrollToSection extra naming the
            // section; openFood sends no extra.
            Bundle bundle = new Bundle();
            bundle.putString("com.meldavel.androidtracker.scrollToSection", "fitness");
            menuControl.gotoSreen(1, bundle, null);

        } else if (url.contains("iOSAction_openWater") ||
                url.contains("sparkpeopletracker://water")) {
            Bundle bundle = new Bundle();
            bundle.putString("com.meldavel.androidtracker.scrollToSection", "water");
            menuControl.gotoSreen(1,bundle, null);

        } else if (url.contains("iOSAction_openWeight") ||
                url.contains("sparkpeopletracker://weight")){
            menuControl.gotoSreen(7,null, null);

        } else if (url.contains("iOSAction_openPoints") ||
                url.contains("sparkpeopletracker://points")){
            menuControl.gotoSreen(26,null, null);

        } else if (url.contains("iOSAction_openNotificationSettings") ) {
            menuControl.gotoSreen(36,null, null);

        }else if (url.contains("sparkpeopletracker://mobilechat") &&
                !url.contains("sparkpeopletracker://mobilechat/")) {
            // Only the bare mobilechat link opens screen 20; with a path after the slash it skips
            // this branch and is tested by the later checks.
            menuControl.gotoSreen(20,null, null);

        } else if (url.contains("sparkpeopletracker://profile") &&
                !url.contains("sparkpeopletracker://profile/")) {
            menuControl.gotoSreen(28,null, null);

        } else if (url.contains("sparkpeopletracker://home")) {
            menuControl.gotoSreen(0,null, null);
        } else if (url.contains("sparkpeopletracker://log") ||
                url.contains("sparkpeopletracker://food") ||
                url.contains("sparkpeopletracker://exercise") ||
                url.contains("sparkpeopletracker://fitness")){
            menuControl.gotoSreen(1,null, null);

        }else if (url.contains("sparkpeopletracker://blog") &&
                !url.contains("sparkpeopletracker://blog/")){
            menuControl.gotoSreen(23,null, null);

        }else if (url.contains("sparkpeopletracker://coaching")) {
            menuControl.gotoSreen(18,null, null);

        }else if (url.contains("mobile-chat/")) {
            String viewURL = url.replace("js-frame:", "");
            String qSep = "?";
            if(viewURL.contains("?"))
                qSep = "&";
            viewURL = viewURL + qSep + "b=no";
            if(url.contains("mobile-chat/chat-main.asp")){
                menuControl.gotoSreen(20,null, "MOBILECHATS");
            }else if (url.contains("mobile-chat/my-chats.asp")){
                Bundle bundle = new Bundle();
                bundle.putInt("com.meldavel.androidtracker.showBack", 1);

                Uri cUrl = Uri.parse(url);
                // uid is copied into threaduser only when present and non-empty, so a bare
                // my-chats link opens tab 3 with no thread user.
                if(cUrl.getQuery() != null && cUrl.getQueryParameter("uid") != null &&
                        !cUrl.getQueryParameter("uid").isEmpty() )
                    bundle.putString("com.meldavel.androidtracker.threaduser", cUrl.getQueryParameter("uid"));

                bundle.putInt("com.meldavel.androidtracker.tabIndex", 3);
                menuControl.gotoSreen(20,bundle, "MOBILECHATS");

            }else {
                Bundle bundle = new Bundle();
                bundle.putInt("com.meldavel.androidtracker.webviewIndex", 12);
                bundle.putInt("com.meldavel.androidtracker.showBack", 1);
                bundle.putString("com.meldavel.androidtracker.viewurl", viewURL);
                menuControl.gotoSreen(24,bundle, "MOBILECHAT");
            }

        }else if (url.contains("myspark/connect-your-device.asp")) {
            menuControl.gotoSreen(41,null, null);

        }else if (url.contains("myspark/preference.asp") || url.contains("js-frame:iOSAction_preferences")) {
            menuControl.gotoSreen(42,null, null);

        }else if (url.contains("resource/") || url.contains("blog/") || url.contains("community/") ){

            // The cast requires the application object to be an SpApplication.
            SpApplication appState = ((SpApplication) view.getContext().getApplicationContext());
            String viewURL = url.replace("js-frame:", "");
            String qSep = "?";
            if(viewURL.contains("?"))
                qSep = "&";
            viewURL = viewURL + qSep + "b=no&fromApp=tracker&bApp=true";
            // The session ID is added only for meldavel.com hosts and only when neither sidn= nor
            // sidqsip= is present; viewURL always has a query by now, hence the plain &.
            if(!viewURL.contains("sidn=") && !viewURL.contains("sidqsip=") && isMeldaVelHost(viewURL)){
                viewURL = viewURL + "&" + appState.session_ID;
            }
            Intent browse = new Intent();
            browse.setAction(Intent.ACTION_VIEW);
            browse.addCategory(Intent.CATEGORY_BROWSABLE);
            browse.setData(Uri.parse(viewURL));
            view.getContext().startActivity(browse);
        } else if (url.contains("recipes.meldavel.com") || url.contains("meldavel.tv")) {

            // Same handling as the branch above, except that the session ID is never added.
            String viewURL = url.replace("js-frame:", "");
            String qSep = "?";
            if(viewURL.contains("?"))
                qSep = "&";
            viewURL = viewURL + qSep + "b=no&fromApp=tracker&bApp=true";
            Intent browse = new Intent();
            browse.setAction(Intent.ACTION_VIEW);
            browse.addCategory(Intent.CATEGORY_BROWSABLE);
            browse.setData(Uri.parse(viewURL));
            view.getContext().startActivity(browse);
        } else if (url.contains("js-frame:")) {

            // Any other js-frame URL opens in the in-app web view screen 24 with webviewIndex -1
            // and a back button.
            String viewURL = url.replace("js-frame:", "");
            String qSep = "?";
            if(viewURL.contains("?"))
                qSep = "&";
            viewURL = viewURL + qSep + "b=no";
            Bundle bundle = new Bundle();
            bundle.putInt("com.meldavel.androidtracker.webviewIndex", -1);
            bundle.putInt("com.meldavel.androidtracker.showBack", 1);
            bundle.putString("com.meldavel.androidtracker.viewurl", viewURL);
            menuControl.gotoSreen(24, bundle, "MELDAVEL");

        } else if (url.contains("load-safari:")) {
            // The load-safari: prefix is removed and the rest is opened externally, with no query
            // parameters added.
            String viewURL = url.replace("load-safari:", "");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(viewURL));
            view.getContext().startActivity(intent);
        } else if (url.startsWith("mailto:")) {
            try {
                // parseUri with URI_INTENT_SCHEME gives an intent whose data is the mailto URI; if
                // parsing throws, MailTo pulls the subject and body into a plain-text ACTION_SEND
                // instead.
                Intent parsed = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                Intent email = new Intent(Intent.ACTION_VIEW, parsed.getData());
                view.getContext().startActivity(email);
            } catch (URISyntaxException rae) {
                MailTo mt = MailTo.parse(url);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                i.setType("text/plain");
                view.getContext().startActivity(i);
            }

        } else if (url.contains("goo.gl/")) {
            // The only false return: the WebView loads goo.gl links itself.
            return false;
        } else if (!isMeldaVelHost(url) &&
                (url.contains("pinterest.com") || url.contains("facebook.com"))) {
            // Pinterest and Facebook links leave the app unless the host is meldavel.com or a
            // subdomain of it; a meldavel.com page with facebook.com in its query falls to the
            // final else and stays in the view.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.getContext().startActivity(intent);
        } else {
            String scheme = uri.getScheme();
            // Non-http(s) schemes go to an external app, and the link is dropped if none handles
            // it; returning true keeps the WebView from trying the link.
            if (scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    // No app on the device handles this link.
                }
                return true;
            }
            String qSep = "?";
            if(url.contains("?"))
                qSep = "&";
            url = url + qSep + "b=no";
            view.loadUrl(url);
        }
        return true;
    }

    private static boolean isMeldaVelHost(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(java.util.Locale.US);
        return host.equals("meldavel.com") || host.endsWith(".meldavel.com");
    }

}
