// Stand-in for com.google.android.gms.maps.model.Polyline (play-services-maps): a line the map keeps.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    /** The map that holds the line (the stand-in GoogleMap implements this). */
    public interface Owner {
        void removePolyline(Polyline polyline);
    }

    private final Owner owner;
    /**
     * Unlike the library, the points can't be changed after creation.
     */
    private final List<LatLng> points;

    public Polyline(Owner owner, PolylineOptions options) {
        this.owner = owner;
        this.points = new ArrayList<>(options.points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        owner.removePolyline(this);
    }
}
