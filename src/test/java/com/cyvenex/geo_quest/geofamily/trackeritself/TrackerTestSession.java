/*
 * Exposes the package-private TrackerSession to tests in other packages. It builds the same paired
 * tracker, gives out the controller's details, the tracker's objectId and the controller's pushes,
 * and ends the session through the static end, which must still run after each test.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

/** TrackerSession for the tests of other packages. */
public class TrackerTestSession {
    private final TrackerSession session;

    public TrackerTestSession() throws Exception {
        session = new TrackerSession();
    }

    public String ctrlUser() {
        return session.ctrlUser;
    }

    public String ctrlPhone() {
        return session.ctrlPhone;
    }

    public String trackerObjectId() {
        return session.item.objectId;
    }

    public org.json.JSONArray controllerPushes() throws Exception {
        return session.controllerPushes();
    }

    public static void end() throws Exception {
        TrackerSession.end();
    }
}
