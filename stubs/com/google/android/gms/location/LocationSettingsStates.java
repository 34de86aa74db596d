// Stand-in for com.google.android.gms.location.LocationSettingsStates (play-services-location): the
// code only fetches it; the settings count as satisfied.
package com.google.android.gms.location;

public final class LocationSettingsStates {
    LocationSettingsStates() {
    }
}
