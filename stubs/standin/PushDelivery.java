/*
 * Stand-in for the phone's push transport (the push service that hands Parse pushes to the Parse
 * SDK, which then broadcasts them to the app). It takes the pushes that the Parse stand-in
 * (ParseServer) keeps for this device's installation and hands each to the app as the Parse SDK
 * does: a com.parse.push.intent.RECEIVE broadcast with the extra com.parse.Data (the push's JSON
 * text) and com.parse.Channel, for this package, addressed to the app's ParseDotComPushReceiver.
 *
 * Use: PushDelivery.deliver(context) after Parse.initialize and the installation save; it asks the
 * server at config.COMMON_STATIC_VALUES.PARSE_SERVER_URL (blocking HTTP on the calling thread),
 * sends the broadcasts, and returns how many it sent. The broadcasts are dispatched by the main
 * looper (under Robolectric: idle the main looper afterwards).
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.parse.ParseInstallation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import config.COMMON_STATIC_VALUES;

public final class PushDelivery {

    static final String ACTION_PUSH_RECEIVE = "com.parse.push.intent.RECEIVE";
    static final String KEY_PUSH_DATA = "com.parse.Data";
    static final String KEY_PUSH_CHANNEL = "com.parse.Channel";
    static final String RECEIVER = "com.cyvenex.geo_quest.geofamily.parsepush.ParseDotComPushReceiver";

    private PushDelivery() {
    }

    /**
     * Hands the pushes kept for this installation to the app; returns the number of broadcasts
     * sent (0 when the installation has no id yet or nothing is waiting).
     */
    public static int deliver(Context ctx) throws IOException {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        String objectId = installation.getObjectId();
        String installationId = installation.getInstallationId();
        if (isEmpty(objectId) && isEmpty(installationId)) return 0;

        String url = COMMON_STATIC_VALUES.PARSE_SERVER_URL + "/standin/pushes?installation="
                + URLEncoder.encode(objectId == null ? "" : objectId, "UTF-8")
                + "&installationId=" + URLEncoder.encode(installationId == null ? "" : installationId, "UTF-8");

        JSONArray results;
        try {
            results = new JSONObject(get(url)).getJSONArray("results");
        } catch (JSONException e) {
            throw new IOException("bad answer from " + url, e);
        }

        int sent = 0;
        String pkg = ctx.getPackageName();
        for (int i = 0; i < results.length(); i++) {
            JSONObject push = results.optJSONObject(i);
            JSONObject data = push == null ? null : push.optJSONObject("data");
            Bundle extras = new Bundle();
            // The channel extra is always null in this stub, unlike the Parse SDK, which passes
            // the channel the push was sent on.
            extras.putString(KEY_PUSH_CHANNEL, null);
            extras.putString(KEY_PUSH_DATA, data == null ? "{}" : data.toString());
            Intent intent = new Intent(ACTION_PUSH_RECEIVE);
            intent.putExtras(extras);
            intent.setPackage(pkg);
            // The broadcast is addressed to this one receiver class, unlike the Parse SDK, which
            // sets only the package, so any receiver in the app that handles this action gets the
            // push.
            intent.setClassName(pkg, RECEIVER);
            ctx.sendBroadcast(intent);
            sent++;
        }
        return sent;
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : readAll(in);
            if (code != 200) throw new IOException("HTTP " + code + " from " + url + ": " + body);
            return body;
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) buffer.write(chunk, 0, n);
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
