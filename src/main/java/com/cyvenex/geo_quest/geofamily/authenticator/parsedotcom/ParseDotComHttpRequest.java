/*
 * Sends one Parse REST call over HttpURLConnection and returns its status and body text. request
 * puts the builder's parameters into the URL and keeps the builder's method. putJson and postJson
 * overwrite that method and send a JSON body. All three go through send, which applies the
 * headers, writes any body, reads either the normal or the error stream and disconnects. The call
 * blocks while it waits on the network, so on Android it has to run off the main thread.
 */
package com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import http.HttpRequestBuilder;

/**
 * Plain HTTP calls to the Parse REST API for the account screens (login, sign-up, user update).
 * Each call sends the builder's method, URL and headers and returns the status and the body,
 * or null when nothing was received.
 */
public class ParseDotComHttpRequest {

    /**
     * Applied separately to connecting and to reading, so each of the two can wait this long.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /** Status code and body of a reply; read back by these field names after Gson. */
    public static class ParseDotComHttpRsp {
        public int responseCode;
        public String responseStr;
    }

    /** Sends the request with the parameters as query string (GET /login). */
    public static ParseDotComHttpRsp request(HttpRequestBuilder builder) {
        String url = builder.getBaseUrl();
        String query = builder.getQueryString();
        if (query != null && !query.isEmpty()) {
            // Adds "&" when the base URL already carries a query. For example, base "/login" with
            // query "username=a&password=b" gives "/login?username=a&password=b". An empty query
            // leaves the URL unchanged.
            url += (url.contains("?") ? "&" : "?") + query;
        }
        return send(url, builder, null);
    }

    /** Sends the JSON body with PUT (PUT /users/{id}). */
    public static ParseDotComHttpRsp putJson(HttpRequestBuilder builder, JSONObject body) {
        // Sets the method on the caller's builder, so a reused builder stays PUT afterwards.
        builder.setMethod("PUT");
        return send(builder.getBaseUrl(), builder, body);
    }

    /** Sends the JSON body with POST (POST /users). */
    public static ParseDotComHttpRsp postJson(HttpRequestBuilder builder, JSONObject body) {
        builder.setMethod("POST");
        return send(builder.getBaseUrl(), builder, body);
    }

    private static ParseDotComHttpRsp send(String url, HttpRequestBuilder builder, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(builder.getMethod());
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            for (Map.Entry<String, String> header : builder.getHeaders().entrySet()) {
                // Headers whose value is null are skipped instead of being sent.
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                byte[] bytes = body.toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                // A Content-Type from the builder's headers takes priority. JSON is declared only
                // when no Content-Type was given.
                if (connection.getRequestProperty("Content-Type") == null) {
                    connection.setRequestProperty("Content-Type", "application/json");
                }
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            ParseDotComHttpRsp rsp = new ParseDotComHttpRsp();
            rsp.responseCode = connection.getResponseCode();
            // For codes 400 and up, HttpURLConnection's getInputStream throws, so the body is read
            // from the error stream instead. If there is no error stream, the body becomes "".
            InputStream in = rsp.responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            rsp.responseStr = in != null ? readAll(in) : "";
            return rsp;
        } catch (IOException e) {
            // Any I/O failure, a timeout included, gives null. Callers must tell this "nothing
            // received" case apart from a reply with an error status.
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure. By this point the body has already been fully read.
            if (connection != null) connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            // The bytes are collected first and decoded as UTF-8 only once. This keeps a
            // multi-byte character whole even when it is split across two 4096-byte chunks.
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
