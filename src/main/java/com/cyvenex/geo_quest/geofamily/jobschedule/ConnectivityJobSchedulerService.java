/*
 * Finishes each scheduled job almost at once. onStartJob posts the job's parameters to a Handler
 * on the thread that created the service, and that Handler calls jobFinished without asking for a
 * reschedule.
 */
package com.cyvenex.geo_quest.geofamily.jobschedule;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Message;

public class ConnectivityJobSchedulerService extends JobService {

    private String tag = getClass().getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Finishes the job carried in the message without rescheduling it.
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            jobFinished((JobParameters) msg.obj, false);
            return true;

        }
    });

    @Override
    public boolean onStartJob(JobParameters params) {


        // Returning true tells the scheduler the job is still running after this method returns.
        // jobFinished must therefore be called later, and the posted message does that.
        handler.sendMessage(Message.obtain(handler, 1, params));


        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        // Drop pending job messages so they are no longer processed.
        handler.removeMessages(1);
        // false means a job stopped by the system is not rescheduled.
        return false;


    }
}
