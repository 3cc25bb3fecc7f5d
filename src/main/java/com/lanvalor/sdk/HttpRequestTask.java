/*
 * Sends one HTTP request in the background and hands the response, or the exception it caught, to
 * a delegate on the UI thread. doInBackground runs sendRequest, which builds a fresh client, keeps
 * any failure in error and returns null in that case. onPostExecute then passes the response and
 * the error to deliverResponse. Redirect handling is read when the request is sent, so it has to
 * be set before execute.
 */
package com.lanvalor.sdk;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

class HttpRequestTask extends AsyncTask {

    /**
     * Set false in the constructor and final, so sendRequest always issues a GET.
     */
    private final boolean post;
    private final YMUrlConnectionTaskDelegate delegate;

    /**
     * Written on the background thread in sendRequest and read afterwards in deliverResponse. It
     * stays null when the request succeeds.
     */
    private Exception error;
    private DefaultHttpClient client;
    private boolean followRedirects = true;
    private boolean addToUrl = false;

    public HttpRequestTask(YMUrlConnectionTaskDelegate delegate) {
        this.delegate = delegate;
        this.post = false;
        this.error = null;
    }

    protected HttpResponse sendRequest(String... urls) {
        HttpResponse response = null;

        try {
            client = new DefaultHttpClient();
            HttpRequestBase request = null;

            // Only the first URL is used. A malformed one makes URI.create throw
            // IllegalArgumentException, which the RuntimeException catch below records.
            URI uri = URI.create(urls[0]);

            // With redirects off, a 3xx response goes to the delegate as it is instead of being
            // followed.
            if (!followRedirects) {
                HttpParams params = new BasicHttpParams();
                HttpClientParams.setRedirecting(params, false);

                client.setParams(params);
            }

            if (post) {
                request = new HttpPost(uri);
            } else {
                request = new HttpGet(uri);
            }
            response = client.execute(request);
        } catch (ClientProtocolException e) {
            error = e;
        } catch (IOException e) {
            error = e;
        } catch (RuntimeException e) {
            error = e;
        }

        return response;
    }

    protected void deliverResponse(HttpResponse response) {
        try {
            if (delegate != null) {
                delegate.callCompleted(response, error);
            }
        } finally {
            // The connection manager is shut down only after the delegate returns, so the delegate
            // has to read the response body inside callCompleted.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Whether the caller's data may be added to the URL (an app-install tracker) or not (a call
     * tracker). Nothing is added here: the tracker URL is requested as the ad server gave it.
     */
    public void setAddToUrl(boolean addToUrl) {
        this.addToUrl = addToUrl;
    }

    public void setFollowRedirects(boolean follow) {
        followRedirects = follow;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return sendRequest((String) params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResponse((HttpResponse) result);
    }
}
