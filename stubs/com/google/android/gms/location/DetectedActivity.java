// Stand-in for com.google.android.gms.location.DetectedActivity (play-services-location): an
// activity type with its confidence (0-100).
package com.google.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

public class DetectedActivity implements Parcelable {
    /**
     * Only three of the library's activity types are defined here; others such as STILL and
     * IN_VEHICLE are missing.
     */
    public static final int ON_FOOT = 2;
    public static final int WALKING = 7;
    public static final int RUNNING = 8;

    private final int type;
    private final int confidence;

    public DetectedActivity(int activityType, int confidence) {
        this.type = activityType;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
        out.writeInt(confidence);
    }

    public static final Parcelable.Creator<DetectedActivity> CREATOR = new Parcelable.Creator<DetectedActivity>() {
        @Override
        public DetectedActivity createFromParcel(Parcel in) {
            int type = in.readInt();
            return new DetectedActivity(type, in.readInt());
        }

        @Override
        public DetectedActivity[] newArray(int size) {
            return new DetectedActivity[size];
        }
    };
}
