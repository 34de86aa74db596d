// Stand-in for com.google.android.gms.common.GooglePlayServicesRepairableException (Google Play
// services basement).
package com.google.android.gms.common;

/**
 * Unlike the library class, this extends Exception directly and has no connection status code or
 * repair intent.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
