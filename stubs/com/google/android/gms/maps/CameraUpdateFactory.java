// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (play-services-maps). A bounds
// update picks the largest zoom at which the bounds fit the given size less the padding, with the
// Web Mercator projection the map uses (256 dp world width at zoom 0).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((map, cur) -> CameraPosition.fromLatLngZoom(latLng, cur.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((map, cur) -> CameraPosition.fromLatLngZoom(latLng, zoom));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((map, cur) -> CameraPosition.fromLatLngZoom(cur.target, zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate((map, cur) -> fit(map, bounds, width, height, padding));
    }

    private static CameraPosition fit(GoogleMap map, LatLngBounds bounds, int width, int height, int padding) {
        double worldPx = GoogleMap.WORLD_DP * map.density();
        double east = bounds.northeast.longitude;
        double west = bounds.southwest.longitude;
        double lngSpan = west <= east ? east - west : east + 360.0 - west;
        double dx = lngSpan / 360.0 * worldPx;
        double dy = Math.abs(GoogleMap.mercatorY(bounds.southwest.latitude) - GoogleMap.mercatorY(bounds.northeast.latitude)) * worldPx;
        double availW = Math.max(1, width - 2 * padding);
        double availH = Math.max(1, height - 2 * padding);
        double zoom = GoogleMap.MAX_ZOOM;
        if (dx > 0) {
            zoom = Math.min(zoom, Math.log(availW / dx) / Math.log(2));
        }
        if (dy > 0) {
            zoom = Math.min(zoom, Math.log(availH / dy) / Math.log(2));
        }
        return CameraPosition.fromLatLngZoom(bounds.getCenter(), (float) zoom);
    }
}
