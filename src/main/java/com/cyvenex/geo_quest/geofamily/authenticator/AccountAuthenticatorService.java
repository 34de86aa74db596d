/*
 * Creates one AccountAuthenticator when the service starts and returns its binder on every bind,
 * so all account-manager calls reach that single instance.
 */
package com.cyvenex.geo_quest.geofamily.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Hands the system the app's account authenticator (declared with @xml/authenticator). */
public class AccountAuthenticatorService extends Service {

    private AccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        // The service lifecycle runs onCreate before onBind, so authenticator is already set when
        // onBind reads it.
        authenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
