// Stand-in for com.google.android.gms.maps.model.Circle (play-services-maps): a circle the map keeps.
package com.google.android.gms.maps.model;

public final class Circle {
    /** The map that holds the circle (the stand-in GoogleMap implements this). */
    public interface Owner {
        void removeCircle(Circle circle);
    }

    private final Owner owner;
    private final LatLng center;
    /**
     * These are fixed at creation, with no setCenter or setRadius, unlike the library.
     */
    private final double radius;

    public Circle(Owner owner, CircleOptions options) {
        this.owner = owner;
        this.center = options.center;
        this.radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void remove() {
        owner.removeCircle(this);
    }
}
