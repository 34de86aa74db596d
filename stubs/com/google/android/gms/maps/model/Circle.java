// Stand-in for com.google.android.gms.maps.model.Circle (play-services-maps): a circle the map keeps.
package com.google.android.gms.maps.model;

public final class Circle {
    /** The map that holds the circle (the stand-in GoogleMap implements this). */
    public interface Owner {
        void removeCircle(Circle circle);
    }

    private final Owner owner;
    private final LatLng center;
    private final double radius;
    private final int fillColor;
    private final int strokeColor;
    private final float strokeWidth;

    public Circle(Owner owner, CircleOptions options) {
        this.owner = owner;
        this.center = options.center;
        this.radius = options.radius;
        this.fillColor = options.fillColor;
        this.strokeColor = options.strokeColor;
        this.strokeWidth = options.strokeWidth;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void remove() {
        owner.removeCircle(this);
    }
}
