/*
 * Holds one elevation sample (an elevation, a LatLng location and a resolution) and makes it
 * Parcelable so it can be passed in Bundles and Intents. The Parcel constructor reads the fields
 * back in the order writeToParcel writes them: elevation, location, resolution.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself.googlemapselevation;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class GoogleMapsElevationResult implements Parcelable {
    public double elevation;
    private LatLng locationLatLng;
    private double resolution;

    public GoogleMapsElevationResult() {
    }

    public static final Creator<GoogleMapsElevationResult> CREATOR = new Creator<GoogleMapsElevationResult>() {
        @Override
        public GoogleMapsElevationResult createFromParcel(Parcel in) {
            return new GoogleMapsElevationResult(in);
        }

        @Override
        public GoogleMapsElevationResult[] newArray(int size) {
            return new GoogleMapsElevationResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeDouble(this.elevation);
        parcel.writeParcelable(this.locationLatLng, i);
        parcel.writeDouble(this.resolution);
    }

    /**
     * The read order must match writeToParcel exactly; swapping steps would put the resolution
     * into elevation or misread the LatLng data.
     */
    protected GoogleMapsElevationResult(Parcel in) {
        elevation = in.readDouble();
        locationLatLng = in.readParcelable(LatLng.class.getClassLoader());
        resolution = in.readDouble();
    }
}
