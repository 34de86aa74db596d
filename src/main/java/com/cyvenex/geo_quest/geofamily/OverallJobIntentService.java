/*
 * Runs queued background jobs that read one extras bundle and react by querying the tracker
 * content provider, opening a messaging app with a prefilled SMS, or starting
 * TrackerReportService, PersistentService or GpsPingService. startAction puts the caller's bundle
 * under one shared extra key and enqueues the intent. onHandleWork reads that bundle back and
 * picks a handler only when the action belongs to the application's current mode. Mode one handles
 * four actions and mode two handles four, with the persistent-service action in both. Any other
 * action, or one outside the current mode, finishes the job without doing anything.
 */
package com.cyvenex.geo_quest.geofamily;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.cyvenex.geo_quest.geofamily.database.DatabaseColumns;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.persistentsvc.PersistentService;
import com.cyvenex.geo_quest.geofamily.trackeritself.GpsPingService;
import com.cyvenex.geo_quest.geofamily.trackeritself.TrackerReportService;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import app.util.AppUtils;
import app.util.CustomToast;

import java.util.ArrayList;
import java.util.List;

public class OverallJobIntentService extends JobIntentService {

    public OverallJobIntentService() {
    }

    /**
     * Starts this service to perform the given action with the given extras. If
     * the service is already performing a task this action will be queued.
     */
    public static void startAction(Context context, String action, Bundle extrasBundle) {
        // The intent is built before the switch, so an action string that matches no case enqueues
        // nothing and the intent is discarded.
        Intent intent = new Intent(context, OverallJobIntentService.class);
        switch (action) {
            case "com.cyvenex.geo_quest.geofamily.action.jbisctncntrllrphnnmchgemerns":
                intent.setAction(action);
                intent.putExtra("com.cyvenex.geo_quest.geofamily.bndldtxtraaeld", extrasBundle);
                // Every case uses job id 400. JobIntentService expects one id per service class,
                // so a new case should keep it. The bundle always goes under the same key that
                // onHandleWork reads back.
                enqueueWork(context, OverallJobIntentService.class, 400, intent);
                break;
            case "com.cyvenex.geo_quest.geofamily.action.jbisctntrckrtrssgnlsndssttaj":
                intent.setAction(action);
                intent.putExtra("com.cyvenex.geo_quest.geofamily.bndldtxtraaeld", extrasBundle);
                enqueueWork(context, OverallJobIntentService.class, 400, intent);
                break;
            case "com.cyvenex.geo_quest.geofamily.action.jbisctntrckrphnnmchgemer":
                intent.setAction(action);
                intent.putExtra("com.cyvenex.geo_quest.geofamily.bndldtxtraaeld", extrasBundle);
                enqueueWork(context, OverallJobIntentService.class, 400, intent);
                break;
            case "com.cyvenex.geo_quest.geofamily.action.jbsctnsndsmmssgsdns":
                intent.setAction(action);
                intent.putExtra("com.cyvenex.geo_quest.geofamily.bndldtxtraaeld", extrasBundle);
                enqueueWork(context, OverallJobIntentService.class, 400, intent);
                break;
            case "com.cyvenex.geo_quest.geofamily.action.jbisctntrckrpngsrvcsgnlsndssttaj":
                intent.setAction(action);
                intent.putExtra("com.cyvenex.geo_quest.geofamily.bndldtxtraaeld", extrasBundle);
                enqueueWork(context, OverallJobIntentService.class, 400, intent);
                break;
            case "com.cyvenex.geo_quest.geofamily.action.jbisctnprsstntsrvcsgnlsndssspaj":
                intent.setAction(action);
                intent.putExtra("com.cyvenex.geo_quest.geofamily.bndldtxtraaeld", extrasBundle);
                enqueueWork(context, OverallJobIntentService.class, 400, intent);
                break;
            case "com.cyvenex.geo_quest.geofamily.action.jbsctnstrtstmvngrtegtens":
                intent.setAction(action);
                intent.putExtra("com.cyvenex.geo_quest.geofamily.bndldtxtraaeld", extrasBundle);
                enqueueWork(context, OverallJobIntentService.class, 400, intent);
                break;
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A null action returns before the bundle is read, so such a job completes as a no-op.
        if (intent.getAction() == null) return;
        final String action = intent.getAction();
        // Each handled case reads this bundle without a null check, so a caller of startAction
        // must pass a non-null bundle for any action the current mode handles.
        final Bundle dataBundle = intent.getBundleExtra("com.cyvenex.geo_quest.geofamily.bndldtxtraaeld");

        MyApplication myApp = (MyApplication) getApplicationContext();
        // Mode gates the action set. For example, jbisctntrckrtrssgnlsndssttaj enqueued while
        // isModeOne() is true matches no case here and is dropped. If neither mode is set, every
        // job is dropped.
        if (myApp.isModeOne()) {
            switch (action) {
                case "com.cyvenex.geo_quest.geofamily.action.jbisctncntrllrphnnmchgemerns": {
                    final String ctrlTelNum = dataBundle.getString("NWWNPHNNMBRENWA");
                    final String senderName = dataBundle.getString("SRNMEANRA");


                    loadTrackersByController(ctrlTelNum, senderName);

                    break;
                }
                case "com.cyvenex.geo_quest.geofamily.action.jbsctnsndsmmssgsdns": {
                    // A missing id falls back to 0. The status string and phone number come back
                    // null when absent, and sendSms returns early on an empty number.
                    final int smsMessageId = dataBundle.getInt("SMEGASEMID", 0);
                    final String shortMessageStatus = dataBundle.getString("SMEGASEMTET");
                    final String phoneNumber = dataBundle.getString("SMTEGRTLETMUN");
                    final String senderName = dataBundle.getString("SMRDNSEMAN");

                    sendSms(smsMessageId, shortMessageStatus, phoneNumber, senderName);
                    break;
                }
                case "com.cyvenex.geo_quest.geofamily.action.jbisctnprsstntsrvcsgnlsndssspaj": {
                    // Bundle.getInt without a default yields 0 when the key is absent, so a
                    // missing command is forwarded as 0.
                    final int command = dataBundle.getInt("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY");
                    startPersistentService(command);
                    break;
                }
                case "com.cyvenex.geo_quest.geofamily.action.jbsctnstrtstmvngrtegtens": {
                    final String objid = dataBundle.getString("TRKRITMTCJBIDJMA");
                    final int isreqNum = dataBundle.getInt("TTMVNGRTIDRMTE", 0);

                    break;
                }
            }
        } else if (myApp.isModeTwo()) {
            switch (action) {
                case "com.cyvenex.geo_quest.geofamily.action.jbisctntrckrtrssgnlsndssttaj": {
                    final int mode = dataBundle.getInt("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA");
                    final int reportType = dataBundle.getInt("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY");

                    startTrackerReport(mode, reportType);
                    break;
                }
                case "com.cyvenex.geo_quest.geofamily.action.jbisctntrckrphnnmchgemer": {
                    final String ctrlTelNum = dataBundle.getString("NWWNPHNNMBRENWA");
                    final String senderName = dataBundle.getString("SRNMEANRA");


                    sendControllerPhoneChangeSms(ctrlTelNum, senderName);
                    break;
                }
                case "com.cyvenex.geo_quest.geofamily.action.jbisctntrckrpngsrvcsgnlsndssttaj": {
                    // A missing position is forwarded as 0. Missing texts are forwarded as null.
                    final int listItmpos = dataBundle.getInt("JRGCRNDING");
                    final String contentText = dataBundle.getString("JSVCNTFCTNTTNEG");
                    final String contentLine2Text = dataBundle.getString("JSVCNTFCTNSMRTTYNEG");

                    startGpsPing(listItmpos, contentText, contentLine2Text);
                    break;
                }
                case "com.cyvenex.geo_quest.geofamily.action.jbisctnprsstntsrvcsgnlsndssspaj": {
                    final int command = dataBundle.getInt("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY");
                    startPersistentService(command);
                    break;
                }
            }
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
     * Queries every tracker row whose controller_username equals the second argument and turns
     * each row into a TrackerItem. Each item's ctrlTelNumber is replaced by the number passed in,
     * not the stored value.
     */
    private void loadTrackersByController(String ctrlTelNum, String cntrlUsrName1) {

        String selection = "controller_username=?";

        // String.valueOf turns a null name into the text "null", so a null argument matches only
        // rows whose controller_username is literally "null".
        Cursor cursor = getContentResolver().query(TrackerContentUri.contentUri, DatabaseColumns.trackerColumns, selection, new String[]{String.valueOf(cntrlUsrName1)}, null, null);

        List<TrackerItem> trkrList = new ArrayList<>();

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // moveToFirst must precede the do-while, which reads the current row before
                // advancing. An empty cursor skips the loop and leaves the list empty.
                cursor.moveToFirst();

                // Condition to check if whether
                // cursor has more data or not.

                do {


                    TrackerItem trkrItem = TrackerItem.fromCursor(cursor);

                    trkrItem.ctrlTelNumber = ctrlTelNum;

                    trkrList.add(trkrItem);

                } while (cursor.moveToNext());

            } else {
                trkrList.clear();
            }
            cursor.close();
        }
    }


    /**
     * Looks up the stored controller phone number of the tracker row whose username equals the
     * second argument. If found, it asks the user to notify that controller and opens a messaging
     * app addressed to it, with a fixed body text.
     */
    private void sendControllerPhoneChangeSms(String ctrlTelNum, String cntrlUsrName2) {

        String[] projection = {"controller_tel_num"};

        String selection = "username=?";

        int total = 0;

        Cursor cursor = getContentResolver().query(TrackerContentUri.contentUri, projection, selection, new String[]{String.valueOf(cntrlUsrName2)}, null, null);

        String ctrlTelNumToBe = "";

        if (cursor != null) {
            total = cursor.getCount();

            // Zero matching rows, one row, and several rows are the only cases. Only exactly one
            // row yields a number. Zero or several rows close the cursor and return.
            if (total < 1) {
                cursor.close();
                return;
            }

            if (total == 1) {

                cursor.moveToFirst();

                ctrlTelNumToBe = cursor.getString(cursor.getColumnIndex("controller_tel_num"));


            }

            if (total > 1) {

                // Dont do nothing and close

                cursor.close();
                return;
            }


            cursor.close();
        }


        // A null cursor also ends here, because ctrlTelNumToBe stays empty. A null or empty
        // username returns even when a number was found.
        if (TextUtils.isEmpty(cntrlUsrName2) || TextUtils.isEmpty(ctrlTelNumToBe)) {
            return;
        }

        // The +521 check comes before +52 so an already prefixed number is not rewritten twice.
        // Example: +5491112345678 becomes +541112345678, +5255512345678 becomes +52155512345678,
        // and +52155512345678 is left unchanged. Other prefixes pass through untouched.
        if (ctrlTelNumToBe.startsWith("+549")) {
            ctrlTelNumToBe = ctrlTelNumToBe.replace("+549", "+54");


        } else if (ctrlTelNumToBe.startsWith("+521")) {
            // keep it as far is from a mobile number
        } else if (ctrlTelNumToBe.startsWith("+52")) {
            ctrlTelNumToBe = ctrlTelNumToBe.replace("+52", "+521");
        }

        String smsBody = getString(R.string.SENTENCE_Tracker_Phone_Number_Changed);


        if (!TextUtils.isEmpty(ctrlTelNumToBe)) {

            // The toast is shown before the composer opens, so the user sees why the messaging app
            // appeared.
            CustomToast.showLong(getApplicationContext(), getString(R.string.You_must_notify_the_counterpart_controller_user_of_your_phone_number_changeD));


            String uriStr = "smsto:" + ctrlTelNumToBe;
            Uri uri = Uri.parse(uriStr);

            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);

            smsIntent.putExtra("sms_body", smsBody);

            // A service has no activity task of its own, so starting an activity from here
            // requires FLAG_ACTIVITY_NEW_TASK.
            smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


            try {
                // ACTION_SENDTO with an smsto: URI needs an installed app that handles it. Without
                // one, ActivityNotFoundException is caught and a toast explains that no app
                // supports the feature.
                startActivity(smsIntent);
            } catch (ActivityNotFoundException ex) {



                ex.printStackTrace();

                CustomToast.showLong(getApplicationContext(),getString(R.string.There_are_no_other_apps_that_support_the_featureD));

            }

        }


    }


    /**
     * Opens a messaging app addressed to the given number, with shortMessage as the prefilled
     * body. An empty or null number returns before any intent is built. The id and user name are
     * not used in building the intent.
     */
    private void sendSms(int smsMessageId, String shortMessage, String mobilPhoneNumb, String userName) {
        // opens a messaging app with the message prefilled

        if (TextUtils.isEmpty(mobilPhoneNumb)) {
            return;
        }

        // Applies the same prefix rewrite as sendControllerPhoneChangeSms, in the same order. For
        // example, +5491112345678 is sent to +541112345678 and +5255512345678 to +52155512345678.
        if (mobilPhoneNumb.startsWith("+549")) {
            mobilPhoneNumb = mobilPhoneNumb.replace("+549", "+54");


        } else if (mobilPhoneNumb.startsWith("+521")) {
            // keep it as far is from a mobile number
        } else if (mobilPhoneNumb.startsWith("+52")) {

            mobilPhoneNumb = mobilPhoneNumb.replace("+52", "+521");
        }


        String uriStr = "smsto:" + mobilPhoneNumb;
        Uri uri = Uri.parse(uriStr);

        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);

        smsIntent.putExtra("sms_body", shortMessage);

        smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


        try {
            startActivity(smsIntent);
        } catch (ActivityNotFoundException ex) {

            ex.printStackTrace();

            CustomToast.showLong(getApplicationContext(),getString(R.string.There_are_no_other_apps_that_support_the_featureD));

        }


    }

    /**
     * Hands the command to the report service only while it runs (a fresh start ignores commands
     * until its first tracker load); otherwise the request is dropped.
     */
    private void startTrackerReport(int mode, int action) {

        if (AppUtils.isServiceRunning(OverallJobIntentService.this, TrackerReportService.class)) {
            Intent intent = new Intent(OverallJobIntentService.this, TrackerReportService.class);
            intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGNIDLYA", mode);
            intent.putExtra("com.cyvenex.geo_quest.geofamily.trackeritself.JSGATNIDNGY", action);


            // From API 26 the platform restricts plain background service starts, so
            // startForegroundService is used there. The started service must then promote itself
            // to the foreground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }

        }

    }


    /**
     * Unlike startTrackerReport, this starts PersistentService whether or not it is already
     * running, so each command either creates the service or is delivered to the running instance.
     */
    private void startPersistentService(int command) {

        Intent intent = new Intent(this, PersistentService.class);

        // Forwards command under the same extra key it arrived with.
        intent.putExtra("com.cyvenex.geo_quest.geofamily.JCMDDJMHJDLY", command);

        // The same API 26 split applies here: startForegroundService is used from API 26 on, and
        // startService below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }


    }

    /**
     * Forwards the list position and the two notification texts to GpsPingService under the same
     * extra keys they arrived with in the job bundle. The service is always started, with no
     * running check.
     */
    private void startGpsPing(int lstItmPos, String contentText, String msgText) {

        Intent intent = new Intent(this, GpsPingService.class);

        intent.putExtra("JRGCRNDING", lstItmPos);
        intent.putExtra("JSVCNTFCTNTTNEG", contentText);
        intent.putExtra("JSVCNTFCTNSMRTTYNEG", msgText);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }


    }

}
