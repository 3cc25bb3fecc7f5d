/*
 * Performs blocking HTTP GET and POST requests and returns each response body as one string, or
 * null when the request fails. httpGet uses HttpURLConnection and reads the body with readStream;
 * httpPost builds a new Apache HttpClient per call and reads the body with readResponse. Failures
 * are logged through Logger instead of thrown, and elapsed time is logged at debug level.
 */
package com.lanvalor.sdk.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpRequests {

    /**
     * Reads as UTF-8 line by line and joins the lines with no separator, because readLine drops
     * line terminators, so a body of "a\nb" comes back as "ab".
     */
    private static String readStream(InputStream stream) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"), 1000);

        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            sb.append(line);
        }
        stream.close();

        return sb.toString();
    }


    public static String httpGet(String url) {

        long start = System.currentTimeMillis();

        HttpURLConnection connection = null;
        InputStream inputStream = null;
        String result = null;

        try {

            // Errors at any step, including an HTTP status of 400 or above that makes
            // getInputStream throw, fall to the catch blocks and leave result null.
            connection = (HttpURLConnection) new URL(url).openConnection();

            connection.setReadTimeout(5000 /* milliseconds */);
            connection.setConnectTimeout(3000 /* milliseconds */);
            connection.setRequestMethod("GET");

            connection.setDoInput(true);

            connection.connect();
            inputStream = connection.getInputStream();

            result = readStream(inputStream);

        } catch (IOException e) {
            Logger.error("", e + "");//ignoring
        } catch (IllegalArgumentException e) {
            Logger.error("", e + ""); //ignoring
        } catch (Exception e) {
            Logger.error("", e + ""); //ignoring
        } finally {
            try {
                // On success readStream has already closed the stream; this close covers a read
                // that threw partway.
                if (inputStream != null) {
                    inputStream.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e) {
                Logger.error("", e + "");//ignoring
            }
        }


        long end = System.currentTimeMillis();

        // Logged whether or not the request succeeded, and covers connect, request and full body
        // read.
        Logger.debug("", "url = " + url + " Response time: " + (end - start) + " ms.");

        return result;
    }


    public static String httpPost(String url, List<NameValuePair> nameValuePairs, String postJsonBody) {
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpPost httppost = new HttpPost(url);

            // Form pairs win over JSON: when nameValuePairs is non-null postJsonBody is ignored,
            // and when both are null the request still says application/json but carries no
            // entity.
            if (nameValuePairs != null) {
                httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            } else {
                httppost.setHeader("Content-Type", "application/json");
            }

            httppost.setHeader("User-Agent", "android-sdk");

            if (nameValuePairs != null) {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            } else if (postJsonBody != null) {
                httppost.setEntity(new StringEntity(postJsonBody, "UTF-8"));
            }

            long start = System.currentTimeMillis();
            HttpResponse response = httpClient.execute(httppost);
            long end = System.currentTimeMillis();
            Logger.debug("", "url = " + url + " Response time: " + (end - start) + " ms.");

            return readResponse(response);

        } catch (UnsupportedEncodingException e) {
            Logger.error("", e + ""); //ignoring
        } catch (IOException e) {
            Logger.error("", e + ""); //ignoring
        } finally {
            // Runs after the return too, so every call creates and shuts down its own client and
            // connections; nothing is reused between posts.
            httpClient.getConnectionManager().shutdown();
        }

        return null;
    }

    /**
     * Returns the body whatever the HTTP status, since the status line is never checked, so an
     * error page comes back as text; an IOException yields null after closing the stream.
     */
    private static String readResponse(HttpResponse response) {
        HttpEntity entity = null;
        InputStream inputStream = null;
        try {
            entity = response.getEntity();
            if (entity != null) {
                inputStream = entity.getContent();
                StringBuilder stringBuilder = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                inputStream.close();
                entity.consumeContent();

                return stringBuilder.toString();

            } else {
                // Not caught by the IOException handler below, so it propagates out of httpPost.
                throw new RuntimeException("Empty response entity");
            }
        } catch (IOException e) {
            Logger.error("", e + "");//ignoring
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                    //ignoring
                }
            }
        }

        return null;
    }


}
