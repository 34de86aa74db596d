/*
 * Receives a broadcast that carries another intent under Intent.EXTRA_INTENT. For its one
 * recognised action, it forwards that inner intent to PushSignalJobIntentService under a fixed job
 * action.
 */
package com.cyvenex.geo_quest.geofamily.parsepush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvenex.geo_quest.geofamily.MyApplication;

public class PushSignalJobIntentReceiver extends BroadcastReceiver {

    private String tag = getClass().getSimpleName();

    // Hands the forwarded intent to PushSignalJobIntentService, since onReceive must return quickly.
    @Override
    public void onReceive(final Context context, Intent intent) {

        // Broadcasts without an action are dropped, since the switch below cannot take null.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String staticBroadcastedActionFormStartIntent = intent.getAction();
        final MyApplication myApplicationContext = ((MyApplication) context.getApplicationContext());
        // Only one action is handled; every other broadcast is ignored.
        switch (staticBroadcastedActionFormStartIntent) {

            case "com.cyvenex.geo_quest.geofamily.action.JACT_NTFXCTENN":
                // The inner intent is passed on as read, which is null when the extra is absent.
                final Intent staticBroadcastedIntentFromReceiver = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                PushSignalJobIntentService.dispatchSignal(context, "com.cyvenex.geo_quest.geofamily.parsepush.action.JBISCTNPSHSGNLHNDL", staticBroadcastedIntentFromReceiver);
                break;
        }


    }


}
