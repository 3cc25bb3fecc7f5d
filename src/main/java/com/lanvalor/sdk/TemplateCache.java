/*
 * Persists layout templates in SharedPreferences keyed by URL, with the template text in one store
 * and its download time in a second store. A template counts as fresh for 30 days after it is
 * cached. Every method is synchronized on the class, so reads and writes from concurrent tasks
 * don't interleave, and mode 0 keeps both stores private to the app.
 */
package com.lanvalor.sdk;

import android.content.SharedPreferences;

import com.lanvalor.sdk.util.Logger;

import java.util.concurrent.TimeUnit;

class TemplateCache {

    public synchronized static String getCachedTemplate(String url) {
        Logger.info("", "Got template " + url + " from cache");

        SharedPreferences pref = YMSdk.instance.getAppContext().getSharedPreferences("template_data_store", 0);
        // Returns null when no template is stored for this URL.
        String template = pref.getString(url, null);

        return template;
    }

    public synchronized static void cacheTemplate(String url, String template) {
        Logger.info("", "Put template " + url + " to cache");

        SharedPreferences.Editor dataPref = YMSdk.instance.getAppContext().getSharedPreferences("template_data_store", 0).edit();
        dataPref.putString(url, template);
        // commit writes synchronously, which is acceptable because createParser calls this from a
        // worker thread.
        dataPref.commit();

        SharedPreferences.Editor timePref = YMSdk.instance.getAppContext().getSharedPreferences("template_time_store", 0).edit();
        timePref.putLong(url, System.currentTimeMillis());
        timePref.commit();
    }

    public synchronized static boolean isTemplateFresh(String url) {
        SharedPreferences pref = YMSdk.instance.getAppContext().getSharedPreferences("template_time_store", 0);
        long downloadTime = pref.getLong(url, 0);

        // A URL never cached reads 0 and is stale. One cached 29 days ago is fresh, and one cached
        // 31 days ago is not.
        return (downloadTime != 0) && ((System.currentTimeMillis() - downloadTime) < TimeUnit.DAYS.toMillis(30));
    }
}
