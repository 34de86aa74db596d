/*
 * Calls the app's REST client directly against the Host's server, without any screen. The tests
 * check sign-up, log-in, the fields read back from User, and how refusals surface: a
 * ParseApiException whose message carries the HTTP status, or for a duplicate sign-up a JSON
 * ParseDotComHttpRsp. Each test uses a nanoTime-unique name.
 */
package com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.cyvenex.geo_quest.geofamily.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.ParseApiException;
import client.ParseDotComClient;

/** Sign-up and log-in through the app's REST client, as AsyncHeadlessFragment calls it. */
@RunWith(RobolectricTestRunner.class)
public class ParseDotComApiTest {

    private Context context;

    @Before
    public void setUp() {
        Host.server();
        context = RuntimeEnvironment.getApplication();
    }

    /** Parse keeps its set-up in statics; the next test's MyApplication sets it up again. */
    @After
    public void tearDown() throws Exception {
        java.lang.reflect.Field queue = com.parse.Parse.class.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        java.lang.reflect.Method destroy = com.parse.Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    @Test
    public void signUpThenLogInAndAWrongPasswordIsRefused() throws Exception {
        String name = "api-" + System.nanoTime() + "@example.com";
        // The arguments are read back below: mode 1, the name twice, the password, the phone, "0"
        // as the withdrawn time, the salt (getDnaStyle), and "7" (getIccid).
        User created = ParseDotComClient.userLogin.signUp(context, 1, name, name, "secret-1",
                "+15550001111", "0", "salt-of-twenty-chars", "7", "Full access");
        assertNotNull(created.getSessionToken());

        User user = ParseDotComClient.userLogin.login(context, name, "secret-1", "Full access");
        // The log-in returns the same server object that sign-up created, with a new session
        // token.
        assertEquals(created.getObjectId(), user.getObjectId());
        assertNotNull(user.getSessionToken());
        // What buildLoginIntent stores as user data.
        assertEquals(1, user.getOperationModeInt());
        assertEquals("salt-of-twenty-chars", user.getDnaStyle());
        assertEquals("+15550001111", user.getPhone());
        assertEquals("7", user.getIccid());
        assertEquals("0", user.getTimeStampStringFromIso8601WithdrawnAt());
        // The creation time comes back as a decimal millisecond string and must parse to a
        // positive long.
        assertTrue(Long.parseLong(user.getTimeStampStringFromIso8601CreateAt()) > 0);

        try {
            ParseDotComClient.userLogin.login(context, name, "wrong-pass", "Full access");
            fail("a wrong password was accepted");
        } catch (ParseApiException e) {
            // AccountAuthActivity shows "invalid email or password" for a 404 in the message.
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }
        // Any other refusal is no log-in (an empty password: 400), and a refused update (a stale
        // session) no update.
        try {
            ParseDotComClient.userLogin.login(context, name, "", "Full access");
            fail("a refused log-in was taken as one");
        } catch (ParseApiException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("400"));
        }
        try {
            // A session token the server does not know must give a 400 refusal, not a silent
            // success.
            ParseDotComClient.userLogin.updateUser(context, 1, created.getObjectId(), "secret-2",
                    "+15550001111", "0", "7", "stale-session");
            fail("a refused update was taken as done");
        } catch (ParseApiException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("400"));
        }
    }

    @Test
    public void aSecondSignUpWithTheSameNameFailsWithTheServerAnswer() throws Exception {
        String name = "dup-" + System.nanoTime() + "@example.com";
        ParseDotComClient.userLogin.signUp(context, 2, name, name, "secret-2", "+15550002222", "0", "s", "7", "Full access");
        // The catch takes any Exception, so the message is parsed whatever the exception type. The
        // AssertionError from fail is not an Exception and still fails the test.
        try {
            ParseDotComClient.userLogin.signUp(context, 2, name, name, "secret-2", "+15550002222", "0", "s", "7", "Full access");
            fail("the same account was signed up twice");
        } catch (Exception e) {
            // buildAccountIntent reads the server's answer back from the message as JSON.
            ParseDotComHttpRequest.ParseDotComHttpRsp rsp = new com.google.gson.Gson().fromJson(e.getMessage(),
                    ParseDotComHttpRequest.ParseDotComHttpRsp.class);
            assertEquals(400, rsp.responseCode);
            // The server's status is 400, and its body holds the code 202.
            assertTrue(rsp.responseStr, rsp.responseStr.contains("202"));
        }
    }
}
