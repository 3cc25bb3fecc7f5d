/*
 * Runs one HTTP GET of its URL off the UI thread through HttpRequests.httpGet and yields the
 * response body as the task's String result. The work sits in fetchContent, and doInBackground
 * only delegates to it.
 */
package com.lanvalor.sdk;

import android.os.AsyncTask;

import com.lanvalor.sdk.util.HttpRequests;

class AdUrlFetchTask extends AsyncTask<Void, Void, String> {

    final YMAd ad;
    final String url;

    AdUrlFetchTask(YMAd ad, String url) {
        this.ad = ad;
        this.url = url;
    }

    protected String fetchContent(Void... params) {
        return HttpRequests.httpGet(url);
    }

    @Override
    protected String doInBackground(Void... params) {
        return fetchContent(params);
    }
}
