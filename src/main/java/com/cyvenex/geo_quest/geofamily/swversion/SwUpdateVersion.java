/*
 * Parcelable pair of a version code and an update state, compared by value. equals and hashCode
 * both use the two fields, so the type works as a map key or in sets. The parcel constructor reads
 * the two ints in the same order that writeToParcel writes them. The state is expected to be one
 * of the three constants, but the setters accept any int.
 */
package com.cyvenex.geo_quest.geofamily.swversion;

import android.os.Parcel;
import android.os.Parcelable;

public class SwUpdateVersion implements Parcelable {
    private int versionCode = 0;
    /**
     * Normally one of the SW_UPDATE_VERSION_STATE_* values; 0 means no state.
     */
    private int verUpdateState = 0;

    public static final int SW_UPDATE_VERSION_STATE_NULL = 0;
    public static final int SW_UPDATE_VERSION_STATE_INTERMEDIATE = 1;
    public static final int SW_UPDATE_VERSION_STATE_UPDATED = 2;

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<SwUpdateVersion> CREATOR = new Parcelable.Creator<SwUpdateVersion>() {
        @Override
        public SwUpdateVersion createFromParcel(Parcel in) {
            return new SwUpdateVersion(in);
        }

        @Override
        public SwUpdateVersion[] newArray(int size) {
            return new SwUpdateVersion[size];
        }
    };

    public SwUpdateVersion(final int vCode, final int vState) {
        super();
        versionCode = vCode;
        verUpdateState = vState;
    }

    /**
     * Reads versionCode before verUpdateState; this must stay in step with writeToParcel.
     */
    protected SwUpdateVersion(Parcel in) {
        versionCode = in.readInt();
        verUpdateState = in.readInt();
    }

    /**
     * Copies both fields from the given object; a null argument throws NullPointerException.
     */
    public SwUpdateVersion(final SwUpdateVersion versionInfo) {
        super();
        versionCode = versionInfo.versionCode;
        verUpdateState = versionInfo.verUpdateState;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are returned.
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        // if self comparison then return true
        if (this == object) {
            return true;
        } else if (object == null || getClass() != object.getClass()) {
            return false;
        } else {
            // type casting of the parameter
            SwUpdateVersion versionObj = (SwUpdateVersion) object;

            if (this.versionCode != versionObj.versionCode) {
                return false;
            } else if (this.verUpdateState != versionObj.verUpdateState) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        // Combines both fields the way equals compares them; e.g. code 3 with state 2 gives 3 * 31
        // + 2 = 95.
        int result = versionCode;
        result = result * 31 + verUpdateState;
        return result;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public int getVersionState() {
        return verUpdateState;
    }

    public void setVersionCode(final int vCode) {
        versionCode = vCode;
    }

    public void setVersionState(final int vState) {
        verUpdateState = vState;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Order of the two writes must match the parcel constructor.
        parcel.writeInt(versionCode);
        parcel.writeInt(verUpdateState);
    }
}
