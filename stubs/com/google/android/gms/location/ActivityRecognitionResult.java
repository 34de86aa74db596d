// Stand-in for com.google.android.gms.location.ActivityRecognitionResult (play-services-location):
// the detected activities, most probable first, carried in the intent of an activity update.
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult implements Parcelable {
    static final String EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private final List<DetectedActivity> probableActivities;
    private final long time;
    private final long elapsedRealtimeMillis;

    /**
     * Unlike the library, which rejects times that are not positive, time and
     * elapsedRealtimeMillis are not checked here and have no getters.
     */
    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time, long elapsedRealtimeMillis) {
        if (probableActivities == null || probableActivities.isEmpty()) {
            throw new IllegalArgumentException("Must have at least 1 detected activity");
        }
        this.probableActivities = new ArrayList<>(probableActivities);
        this.time = time;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_RESULT);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getParcelableExtra(EXTRA_ACTIVITY_RESULT) : null;
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }

    public DetectedActivity getMostProbableActivity() {
        return probableActivities.get(0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(probableActivities);
        out.writeLong(time);
        out.writeLong(elapsedRealtimeMillis);
    }

    public static final Parcelable.Creator<ActivityRecognitionResult> CREATOR =
            new Parcelable.Creator<ActivityRecognitionResult>() {
                @Override
                public ActivityRecognitionResult createFromParcel(Parcel in) {
                    ArrayList<DetectedActivity> list = in.createTypedArrayList(DetectedActivity.CREATOR);
                    long time = in.readLong();
                    return new ActivityRecognitionResult(list, time, in.readLong());
                }

                @Override
                public ActivityRecognitionResult[] newArray(int size) {
                    return new ActivityRecognitionResult[size];
                }
            };
}
