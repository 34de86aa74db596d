// Stand-in for com.google.android.gms.maps.model.CameraPosition (play-services-maps): where the
// camera looks.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    /**
     * There is no bearing or tilt, unlike the library's CameraPosition.
     */
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        if (target == null) {
            throw new NullPointerException("camera target must not be null.");
        }
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
