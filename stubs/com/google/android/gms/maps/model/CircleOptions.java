// Stand-in for com.google.android.gms.maps.model.CircleOptions (play-services-maps). The plain map
// draws nothing, so the colours and the stroke width change nothing.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;

    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        if (center == null) {
            throw new NullPointerException("center must not be null.");
        }
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }
}
