// Stand-in for com.google.android.gms.common.GooglePlayServicesRepairableException (Google Play
// services basement).
package com.google.android.gms.common;

import android.content.Intent;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(int connectionStatusCode, String msg, Intent intent) {
        super(msg);
    }
}
