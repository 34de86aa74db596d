/*
 * Collects a request's URL, method, headers and parameters in mutable state for
 * ParseDotComHttpRequest to read. getQueryString encodes the parameters anew on each call.
 */
package http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the parts of an HTTP request or of a link: base URL, method, headers and query
 * parameters. getQueryString gives the URL-encoded "k=v&k=v" without a leading "?".
 */
public class HttpRequestBuilder {

    private String baseUrl = "";
    private String method = "GET";
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * LinkedHashMap keeps first-insertion order, so parameters and headers come out in the order
     * they were added. Adding an existing key replaces its value but keeps its place.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public String getQueryString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            // Form encoding: ("username","a b") followed by ("password","x&y") gives
            // "username=a+b&password=x%26y". A null key or value becomes "", giving "k=". No
            // parameters gives "".
            sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return sb.toString();
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers.clear();
        // Replaces all headers with the given map's entries; a null map just clears them.
        if (headers != null) this.headers.putAll(headers);
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    /** The headers set so far (sent by ParseDotComHttpRequest). */
    public Map<String, String> getHeaders() {
        // Returns the live map, so changing it changes the builder.
        return headers;
    }

    private static String encode(String text) {
        if (text == null) return "";
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
