package com.cyvenex.geo_quest.geofamily;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.cyvenex.geo_quest.geofamily.authenticator.parsedotcom.ParseDotComApi2;
import com.cyvenex.geo_quest.geofamily.database.DatabaseColumns;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.database.WaypointContentUri;
import events.SystemEvent;
import app.settings.PrefsHelper;
import com.cyvenex.geo_quest.geofamily.trackeritself.TrackerReportService;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import app.util.AppUtils;
import app.util.CustomToast;
import config.COMMON_STATIC_VALUES;
import com.parse.ParseInstallation;
import com.parse.ParseObject;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Background worker that runs one sync pass per enqueued intent. It checks the Parse installation,
 * trims duplicate tracker rows, refreshes login state and uploads unsent way points.
 */
public class MyAppJobIntentService extends JobIntentService {
    public MyAppJobIntentService() {
    }

    /**
     * Starts this service to perform action JBISCNCTVTYCHGYNSL. If
     * the service is already performing a task this action will be queued.
     */
    public static void startAction(Context context, String action) {
        // Only the one known action is enqueued, and any other action string returns without
        // queuing work. Job id 100 must stay the same for every enqueue of this class, because
        // JobIntentService expects one id per service class.
        Intent intent = new Intent(context, MyAppJobIntentService.class);
        switch (action) {
            case "com.cyvenex.geo_quest.geofamily.action.JBISCNCTVTYCHGYNSL":
                intent.setAction("com.cyvenex.geo_quest.geofamily.action.JBISCNCTVTYCHGYNSL");
                enqueueWork(context, MyAppJobIntentService.class, 100, intent);
                break;
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Intents without an action, or with an unknown one, are ignored.
        if (intent.getAction() == null) return;
        final String action = intent.getAction();
        switch (action) {
            case "com.cyvenex.geo_quest.geofamily.action.JBISCNCTVTYCHGYNSL":
                syncTrackerData(intent);
                break;
        }
    }

    @Override
    public boolean onStopCurrentWork() {
        return super.onStopCurrentWork();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Runs on the JobIntentService worker thread, so the blocking content-resolver queries below
     * stay off the main thread.
     */
    private void syncTrackerData(Intent workIntent)
    {


        MyApplication myApp = (MyApplication) getApplicationContext();


        if (myApp.isModeOne()) {   // {if a CONTROLLER}

            // Installation checks stop once installFailCount reaches 100.
            if (myApp.retryAttempts < 100) {     // {if didn't reach the max count of failed tries}

                ParseObject parseInstall = ParseInstallation.getCurrentInstallation();

                // An installation counts as missing if either the object id or the device token is
                // empty.
                if (TextUtils.isEmpty(parseInstall.getObjectId()) || TextUtils.isEmpty((String) parseInstall.get("deviceToken"))) {      // {if does not exists a Parse Installation for this device}

                    if (!AppUtils.isNetworkAvailable(MyAppJobIntentService.this)) {    // {if does not exists a connected network}

                        // Resetting the count to 50 means the notice below reappears only if the
                        // count climbs back to 90 or more.
                        if (myApp.retryAttempts >= 90) {

                            myApp.retryAttempts = 50;

                            // A visible app gets an EventBus event; otherwise a message is shown
                            // instead.
                            if (myApp.isActivityForeground()){
                                EventBus.getDefault().post(new SystemEvent(24, 0, 0));
                            }
                            else  {
                                CustomToast.showLong(getApplicationContext(), getString(R.string.Please_exit_and_run_the_app_again_in_good_network_connection_situationD));
                            }

                        }

                        // A retry is scheduled whether or not a network is connected; only the
                        // notice depends on the network.
                        myApp.scheduleRetry(COMMON_STATIC_VALUES.INSTALL_RETRY_DELAY);

                    } else {

                        myApp.scheduleRetry(COMMON_STATIC_VALUES.INSTALL_RETRY_DELAY);

                    }

                } else {  // {if exists a Parse Installation for this device}

                    String deviceToken = (String) parseInstall.get("deviceToken");
                    String gcmSenderId = (String) parseInstall.get("GCMSenderId");

                    myApp.retryInstallAssociation();


                }


            }

        } else {    // {if a TRACKER}


            // Runs only while registrationStep and installFailCount are both 0. Setting
            // installFailCount to 50 in the branches below keeps this block from running on later
            // passes while that value holds.
            if (myApp.installationState == 0 && myApp.retryAttempts == 0)   // {if this is the First Time this Tracker App is running & there hasn't been failed attempts to create a remote Parse Installation}
            {

                // retrieve the saved Parse Installation Id.
                String savedInstallationId = PrefsHelper.getString2(getApplicationContext(), "PRS_INSTL_OBJ_ID", "");

                ParseObject parseInstall = ParseInstallation.getCurrentInstallation();

                String instlobjectId = parseInstall.getObjectId();

                if (TextUtils.isEmpty(instlobjectId) || TextUtils.isEmpty((String) parseInstall.get("deviceToken"))) {     // first check if does not exists a local Parse Installation Object for this device

                    myApp.setInstallRetryActive(true);
                    myApp.retryAttempts = 50;

                    myApp.scheduleRetry(COMMON_STATIC_VALUES.INSTALL_RETRY_DELAY);


                } else {     // does exists a local Parse Installation Object for this device


                    // The saved id must equal the current installation's id; a missing or
                    // different saved id is handled like a missing installation.
                    if (TextUtils.isEmpty(savedInstallationId) || !savedInstallationId.equals(instlobjectId)) {      // {if does not exists a Saved Parse Installation Object Id matching an the local Installation Object Id}

                        String installationDvcTkn = (String) parseInstall.get("deviceToken");
                        String gcmSenderId = (String) parseInstall.get("GCMSenderId");

                        myApp.setInstallRetryActive(true);
                        myApp.retryAttempts = 50;

                        myApp.scheduleRetry(COMMON_STATIC_VALUES.INSTALL_RETRY_DELAY);


                    } else {  // {if exists a Saved Parse Installation Object Id matching an the local Installation Object Id}

                        // registrationStep becomes 4 only when both an access token and a username
                        // exist. Otherwise it stays 0 and this block runs again on the next pass.
                        if (!TextUtils.isEmpty(myApp.getAuthToken()) && !TextUtils.isEmpty(myApp.getUsername()))
                        {

                            myApp.installationState = 4;

                        }


                    }


                }

            }


        }


        if (myApp.isModeTwo()) {   // {if a TRACKER}

            // {check if the tracker service period expired}

            TrackerItem myTracker = null;

            // Stays false when no tracker row is read. In that case the upload below is still
            // skipped, because myTracker stays null.
            boolean svcperexpGap = false;

            String selection = "username=?";

            // String.valueOf turns a null username into the literal "null".
            Cursor cursor = getContentResolver().query(TrackerContentUri.contentUri, DatabaseColumns.trackerColumns, selection, new String[]{String.valueOf(myApp.getUsername())}, null, null);


            if (cursor != null) {

                try {

                    int total = cursor.getCount();

                    if (total == 1) {

                        cursor.moveToFirst();
                        myTracker = TrackerItem.fromCursor(cursor);

                        svcperexpGap = myTracker.isServicePeriodExpired();

                    } else if (total > 1) {

                        // {if more than one Tracker matches to this logged-in User Id, delete all except for the first row}

                        cursor.moveToLast();
                        // Walks from the last row back to the first. Every row is deleted except
                        // the first in cursor order, which is kept and whose expiry is read.
                        // Example: with 3 rows, i reaches 2 = total - 1 on row 1, so rows 3 and 2
                        // are deleted. No sort order is given, so "first" is whatever order the
                        // provider returns.
                        int i = 0;

                        // Condition to check if whether
                        // cursor has more data or not.
                        do {

                            myTracker = TrackerItem.fromCursor(cursor);

                            int trackerId = (int) (cursor.getLong(cursor.getColumnIndex("_id")));

                            if (i == (total - 1)) {   // {if this is the last Tracker in the selection loop}

                                svcperexpGap = myTracker.isServicePeriodExpired();

                                break;

                            } else {


                                String whereClauseDel = "_id=" + trackerId;

                                // The calls below clear the per-tracker data of the deleted
                                // duplicate. Image and notification are keyed by row id; the rest
                                // are keyed by objectId.
                                getContentResolver().delete(TrackerContentUri.contentUri, whereClauseDel, null);

                                // remove all data related to this tracker

                                myApp.removePrivacyPermission(trackerId);

                                myApp.removePrangstsEntry(myTracker.objectId);

                                myApp.putSwUpdateVersion(myTracker.objectId, null);

                                myApp.putRegistrationStatus(trackerId, null);
                                myApp.removeTrackerStatus(myTracker.objectId);
                                myApp.removeSsstTime(myTracker.objectId);
                                myApp.removeSscadEntry(myTracker.objectId);



                            }


                            i++;
                        } while (cursor.moveToPrevious());


                    }


                } catch (Exception e) {

                    // A failure is only logged, and finally still closes the cursor. Whatever
                    // myTracker and svcperexpGap hold at that point is used below.
                    e.printStackTrace();


                } finally {

                    cursor.close();
                }

            }


            ParseDotComApi2 parseApiClient = new ParseDotComApi2();

            // {update the login state and log in again if needed}

            if (myApp.getLoginStatus() == 3) {

                // At startup, login state 3 is resolved from the stored credentials: 1 with an
                // access token, 2 with only a username, 0 with neither.
                if (myApp.loginOnStartup) {

                    if (!TextUtils.isEmpty(myApp.getAuthToken())) {
                        myApp.setLoginStatus(1);
                    } else if (!TextUtils.isEmpty(myApp.getUsername())) {
                        myApp.setLoginStatus(2);
                    } else {
                        myApp.setLoginStatus(0);
                    }

                    // A login request is sent only when the service period has not expired.
                    if (myApp.getLoginStatus() == 1 && !svcperexpGap) {
                        parseApiClient.updatePairingStatus(MyAppJobIntentService.this, myApp.getAuthToken(), myApp.getUsername(), 0);
                    }

                    // Cleared so later passes take the non-startup branch and don't log in again.
                    myApp.loginOnStartup = false;

                } else {

                    // Outside startup, state 3 only flags that a login is needed; the state moves
                    // to 1 if a token exists.
                    myApp.loginRequired = true;

                    if (!TextUtils.isEmpty(myApp.getAuthToken())) {
                        myApp.setLoginStatus(1);
                    }

                }

            } else if (myApp.getLoginStatus() == 1) {

                if (myApp.loginOnStartup) {

                    if (myApp.getLoginStatus() == 1 && !svcperexpGap) {
                        parseApiClient.updatePairingStatus(MyAppJobIntentService.this, myApp.getAuthToken(), myApp.getUsername(), 0);
                    }

                    myApp.loginOnStartup = false;

                } else if (!myApp.loggedIn) {
                    // Outside startup, loginRequired is the inverse of loggedIn.
                    myApp.loginRequired = true;
                } else {
                    myApp.loginRequired = false;
                }

            }


            // {check if there are pending WayPoints to be SENT Registered in the WAYPNTTBLE and send them in batches}

            if (myTracker != null && svcperexpGap == false) {   // {if a valid Tracker Item}


                // Only this tracker's unsent rows, ordered by datetime, so the list runs oldest to
                // newest.
                String whereClause = "trackeritemobjectid=? AND sent=0";

                List<WayPoint> waypnttbleContentList = new ArrayList<>();


                Cursor cursor2 = getContentResolver().query(WaypointContentUri.contentUri, DatabaseColumns.locationColumns, whereClause, new String[]{String.valueOf(myTracker.objectId)}, "datetime", null);

                if (cursor2 != null) {
                    if (cursor2.getCount() > 0) {

                        cursor2.moveToFirst();

                        // Condition to check if whether
                        // cursor has more data or not.

                        do {


                            WayPoint wayPoint = WayPoint.fromCursor(cursor2);

                            // The flag is set on the in-memory copies handed to sendWayPoints;
                            // this method writes nothing back to the table.
                            wayPoint.sent = true;

                            waypnttbleContentList.add(wayPoint);

                        } while (cursor2.moveToNext());

                    } else {
                        waypnttbleContentList.clear();
                    }
                    cursor2.close();
                }

                // here we have a list of pending to be sent way points

                int listItemsTotal = waypnttbleContentList.size();


                if (listItemsTotal > 0) {


                    // find the latest way point whose cause is not 4 and report it to the Tracker Report Service

                    int ly = listItemsTotal - 1;


                    // Scans newest to oldest and reports only the newest way point whose cause is
                    // not 4. The scan stops there even when the report service is not running to
                    // take it.
                    while (ly >= 0) {


                        WayPoint wayPoint = waypnttbleContentList.get(ly);

                        if (wayPoint.cause != 4) {


                            int mode = 20;
                            int command = 25;


                            if (AppUtils.isServiceRunning(MyAppJobIntentService.this, TrackerReportService.class)) {


                                Intent intent = new Intent(MyAppJobIntentService.this, TrackerReportService.class);
                                intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", mode);
                                intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", command);
                                Bundle dataBundle = new Bundle();
                                WayPoint primarywaypnt = waypnttbleContentList.get(ly);
                                dataBundle.putParcelable("BNDLKLSTWPNT", primarywaypnt);


                                intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNDTBNDLEANGYA", dataBundle);

                                // From Android O, startForegroundService is required, and the
                                // started service has to call startForeground shortly after.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(intent);
                                } else {
                                    startService(intent);
                                }

                            }

                            // once found stop the loop
                            break;

                        }


                        ly--;
                    }


                    // send all pending way points in batches of 3 or 8

                    int objectIdCounter = 0;
                    int totalWays = listItemsTotal;
                    int groupLot = 8;
                    // Batch size is 3 when ctrlOs is 101 and 8 otherwise.
                    if (myTracker.ctrlOs == 101) {
                        groupLot = 3;
                    }

                    List<WayPoint> batchWaypntList = null;

                    // Example with 10 points in batches of 8: items 0-7 go with 2 reported
                    // remaining, then items 8-9 with 0 remaining. A count equal to groupLot goes
                    // as one batch. Each batch is a subList view of waypnttbleContentList.
                    while (totalWays > 0) {

                        if (totalWays > groupLot) {
                            batchWaypntList = waypnttbleContentList.subList(objectIdCounter, objectIdCounter + groupLot);
                            objectIdCounter += groupLot;
                            totalWays -= groupLot;
                        } else {
                            batchWaypntList = waypnttbleContentList.subList(objectIdCounter, objectIdCounter + totalWays);
                            objectIdCounter += totalWays;
                            totalWays -= totalWays;
                        }


                        parseApiClient.sendLocationPush(MyAppJobIntentService.this, myApp.getAuthToken(), myTracker, batchWaypntList, totalWays, 2);

                    }


                }


            }



        }

        // Posted at the end of every pass, in both controller and tracker mode.
        SystemEvent backgrndTaskCompltdEv = new SystemEvent(34, 0, 0);

        EventBus.getDefault().post(backgrndTaskCompltdEv);


    }



}
