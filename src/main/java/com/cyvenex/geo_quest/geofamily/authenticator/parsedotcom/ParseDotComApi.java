/*
 * Wraps three user-account calls to a Parse-style REST server: login, profile update and sign-up.
 * Each call builds an HttpRequestBuilder in the same way. It takes the server URL from
 * COMMON_STATIC_VALUES, gets the app id and REST key headers from buildHeaders, and adds its own
 * headers and parameters. The builder then goes to ParseDotComHttpRequest. A response with an
 * unexpected status code becomes an exception, and a good one is parsed by Gson into a User. When
 * ParseDotComHttpRequest returns no response at all, the method returns null, so callers must
 * handle null as well as exceptions.
 */
package com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom;

import android.content.Context;

import com.cyvenex.geo_quest.geofamily.R;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import api.ParseApiException;

import api.ParseApi;

import org.json.JSONException;
import org.json.JSONObject;

import http.HttpRequestBuilder;

import config.COMMON_STATIC_VALUES;

import app.util.AppUtils;

public class ParseDotComApi implements ParseApi {
    private String className = getClass().getSimpleName();

    /**
     * Chooses the dev or the production credential pair from string resources according to
     * isDevBuild(). A new HashMap is built on each call, and callers add request-specific headers
     * to it after setHeaders.
     */
    public static Map<String, String> buildHeaders(Context activity) {
        Map<String, String> headers = new HashMap<>();

        if (COMMON_STATIC_VALUES.isDevBuild()) {
            headers.put("X-Parse-Application-Id", activity.getString(R.string.dev_parse_app_id));
            headers.put("X-Parse-REST-API-Key", activity.getString(R.string.dev_parse_rest_api_key));
        } else {
            headers.put("X-Parse-Application-Id", activity.getString(R.string.parse_app_id));
            headers.put("X-Parse-REST-API-Key", activity.getString(R.string.parse_rest_api_key));
        }
        return headers;
    }

    /**
     * Sends username and password as request parameters to /login. Only status 200 counts as
     * success. Any other code is thrown as a ParseApiException whose message is the code, a comma
     * and the raw response body.
     */
    @Override
    public User login(Context activity, String username, String password,String clientSecret)
            throws ParseApiException {


        HttpRequestBuilder requestBuilder = new HttpRequestBuilder();
        requestBuilder.setBaseUrl(
                COMMON_STATIC_VALUES.PARSE_SERVER_URL + "/login");
        requestBuilder.setMethod("GET");
        requestBuilder.setHeaders(buildHeaders(activity));
        requestBuilder.addParam("username", username);
        requestBuilder.addParam("password", password);

        ParseDotComHttpRequest.ParseDotComHttpRsp response = ParseDotComHttpRequest.request(requestBuilder);
        if (response != null) {
            if (response.responseCode != 200) {
                throw new ParseApiException(response.responseCode + ", " + response.responseStr);
            }
            return new Gson().fromJson(response.responseStr, User.class);
        }
        return null;
    }

    /**
     * Sends a PUT to /users/<objectId>, authorised by the X-Parse-Session-Token header.
     * operationMode 1 is sent as "C" and 2 as "T". Any other value returns null before a request
     * is made, so null does not always mean a network failure.
     */
    @Override
    public User updateUser(
            Context activity,
            int operationMode, 
            String objectId,
            String password,
            String phone,
            String withdrawnAt,
            String iccid,
            String sessionToken) throws JSONException, ParseApiException {

        HttpRequestBuilder requestBuilder = new HttpRequestBuilder();
        requestBuilder.setBaseUrl(
                COMMON_STATIC_VALUES.PARSE_SERVER_URL +
                        "/users/" + objectId
        );
        requestBuilder.setMethod("PUT");
        requestBuilder.setHeaders(buildHeaders(activity));
        requestBuilder.addHeader("X-Parse-Session-Token", sessionToken);
        requestBuilder.addHeader("Content-Type", "application/json");

        JSONObject body = new JSONObject();
        body.put("password", password);
        if (operationMode == 1) {
        	body.put("operationMode", "C");
        } else if (operationMode == 2) {
        	body.put("operationMode", "T");
        } else {
        	
        	return null;
        }
        body.put("phone", phone);
        // withdrawnAt must be a decimal long string. A null or non-numeric value makes
        // Long.valueOf throw NumberFormatException before the request is sent.
        body.put("withdrawnAt", AppUtils.toIsoUtcString(Long.valueOf(withdrawnAt)));
        body.put("iccid", iccid);
        
        ParseDotComHttpRequest.ParseDotComHttpRsp response = ParseDotComHttpRequest.putJson(requestBuilder, body);
        
        if (response != null) {
            if (response.responseCode != 200) {
                throw new ParseApiException(response.responseCode + ", " + response.responseStr);
            }
            return new Gson().fromJson(response.responseStr, User.class);
        }
        return null;
    }
    
    /**
     * Sends a POST to /users with the same operationMode mapping as updateUser. Here success is
     * status 201, not 200. A failure throws a plain Exception whose message is the whole response
     * object serialised to JSON by Gson, not a ParseApiException.
     */
    @Override
    public User signUp(
            Context activity,
            int operationMode,
            String username,
            String email,
            String password,
            String phone,
            String withdrawnAt,
            String dnaStyle,
            String iccid,
            String clientSecret) throws Exception {

        HttpRequestBuilder requestBuilder = new HttpRequestBuilder();
        requestBuilder.setBaseUrl(
            COMMON_STATIC_VALUES.PARSE_SERVER_URL +
                "/users"
        );
        requestBuilder.setMethod("POST");
        requestBuilder.setHeaders(buildHeaders(activity));
        // A value of "1" asks the server to issue a revocable session token for the newly created
        // user.
        requestBuilder.addHeader("X-Parse-Revocable-Session", "1");
        requestBuilder.addHeader("Content-Type", "application/json");
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("email", email);
        body.put("password", password);
        if (operationMode == 1) {
        	body.put("operationMode", "C");
        } else if (operationMode == 2) {
        	body.put("operationMode", "T");
        } else {
        	
        	return null;
        }
        
        // Stores the device's time zone ID at sign-up, for example "Europe/Paris".
        body.put("timeZone",  TimeZone.getDefault().getID());
        body.put("phone", phone);
        body.put("withdrawnAt", AppUtils.toIsoUtcString(Long.valueOf(withdrawnAt)));
        body.put("dnaStyle", dnaStyle);
        body.put("iccid", iccid);

        // Builds an ACL whose only entry is the public key "*" with an empty permission object, so
        // the new user record grants no public read or write access.
        JSONObject acl = new JSONObject();
        acl.put("*", new JSONObject());
        body.put("ACL", acl);
        
        
        ParseDotComHttpRequest.ParseDotComHttpRsp response = ParseDotComHttpRequest.postJson(requestBuilder, body);
        if (response != null) {
            if (response.responseCode != 201) {
                String jsonError = new Gson().toJson(response);
                throw new Exception(jsonError);
            }
            return new Gson().fromJson(response.responseStr, User.class);
        }
        return null;
    }
}
