/*
 * Declares the three account calls a Parse backend client must offer: sign-in, sign-up, and update
 * of an existing user. Each takes a Context and returns the resulting User, and failures surface
 * as ParseApiException; updateUser may also throw JSONException.
 */
package api;

import android.content.Context;

import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.User;

import org.json.JSONException;

/**
 * The account calls of the Parse REST API (implemented by ParseDotComApi).
 */
public interface ParseApi {

    User login(Context context, String username, String password, String clientSecret) throws ParseApiException;

    User updateUser(Context context, int operationMode, String objectId, String password, String phone,
                    String withdrawnAt, String iccid, String sessionToken) throws JSONException, ParseApiException;

    User signUp(Context context, int operationMode, String username, String email, String password, String phone,
                String withdrawnAt, String dnaStyle, String iccid, String clientSecret) throws Exception;
}
