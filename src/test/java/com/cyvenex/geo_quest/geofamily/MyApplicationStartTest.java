/*
 * Exercises MyApplication.retryInstallAssociation against the server given by Host.server(). After
 * a user is restored with restoreInto, a retry is run through the Host; the current Parse
 * installation must then be saved, its objectId kept under PRS_INSTL_OBJ_ID, and its user pointer
 * set on the server. The second test shows that a rejected session token leaves the retry active
 * with nothing stored, until a valid token, cancelRetry and a new retry succeed. Parse's static
 * set-up is undone before the class and after each test.
 */
package com.cyvenex.geo_quest.geofamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyvenex.geo_quest.geofamily.host.Host;
import com.parse.ParseInstallation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.PrefsHelper;

/** MyApplication's start: Parse set up against the stand-in, the installation linked to the user. */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationStartTest {

    @org.junit.BeforeClass
    public static void fresh() throws Exception {
        SignedIn.afterOthers();
    }

    @After
    public void tearDown() throws Exception {
        SignedIn.endRun();
    }

    @Test
    public void installationIsSavedAndLinkedToTheSignedInUser() throws Exception {
        Host.server();
        Host host = new Host();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The application must already report itself activated before any user is restored.
        assertTrue(app.isActivated());
        SignedIn user = SignedIn.signUp("C");
        user.restoreInto(app, 1);

        app.retryInstallAssociation();
        host.run(3000);

        String installation = ParseInstallation.getCurrentInstallation().getObjectId();
        assertNotNull(installation);
        assertEquals(installation, PrefsHelper.getString2(app, "PRS_INSTL_OBJ_ID", ""));
        assertFalse(app.isInstallRetryActive());
        // Reads the installation back over REST with the user's session, confirming that the
        // server stored the user link and a non-empty device token.
        JSONObject stored = user.call("GET", "/installations/" + installation, null);
        assertEquals(user.objectId, stored.getJSONObject("user").getString("objectId"));
        assertTrue(stored.getString("deviceToken").length() > 0);
    }

    @Test
    public void rejectedLinkKeepsTheRetryArmedUntilALinkSucceeds() throws Exception {
        Host.server();
        Host host = new Host();
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        SignedIn user = SignedIn.signUp("T");
        user.restoreInto(app, 2);
        // A session token the server does not know, so the link request is refused.
        app.setAuthToken("r:no-such-session");

        app.retryInstallAssociation();
        host.run(3000);
        // After a failed link the retry stays armed and no installation objectId is stored.
        assertTrue(app.isInstallRetryActive());
        assertEquals("", PrefsHelper.getString2(app, "PRS_INSTL_OBJ_ID", ""));

        app.setAuthToken(user.token);
        // The armed retry is cancelled before a new attempt is started with the user's valid
        // token.
        app.cancelRetry();
        app.retryInstallAssociation();
        host.run(3000);
        assertFalse(app.isInstallRetryActive());
        assertEquals(ParseInstallation.getCurrentInstallation().getObjectId(), PrefsHelper.getString2(app, "PRS_INSTL_OBJ_ID", ""));
    }
}
