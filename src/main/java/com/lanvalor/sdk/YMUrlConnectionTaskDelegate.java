package com.lanvalor.sdk;

import org.apache.http.HttpResponse;

/**
 * Told on the main thread when an HttpRequestTask ends: the response, or the exception that
 * stopped it.
 */
interface YMUrlConnectionTaskDelegate {

    void callCompleted(HttpResponse response, Exception exception);
}
