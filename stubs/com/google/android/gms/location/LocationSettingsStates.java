// Stand-in for com.google.android.gms.location.LocationSettingsStates (play-services-location): the
// code only fetches it from a satisfied check.
package com.google.android.gms.location;

public final class LocationSettingsStates {
    LocationSettingsStates() {
    }
}
