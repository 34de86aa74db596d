/*
 * Mutable value object holding the conditions a unit of background work waits for: network type,
 * charging, idle, battery and storage state, and content URI triggers with their delays. Instances
 * come from the no-arg constructor plus setters, from the copy constructor, or from Builder.build,
 * which reads the builder's package-private fields. equals and hashCode cover every field, so two
 * instances with the same settings compare equal and hash alike.
 */
package app.work.request;

import android.os.Build;

import androidx.work.ContentUriTriggers;
import androidx.work.NetworkType;

public final class Constraints {
    /**
     * Shared instance with all defaults: no network required, every flag false, both delays -1 and
     * an empty trigger set.
     */
    public static final Constraints NONE = new Builder().build();
    private NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;
    private boolean requiresCharging;
    private boolean requiresDeviceIdle;
    private boolean requiresBatteryNotLow;
    private boolean requiresStorageNotLow;
    /**
     * -1 is the default for both delays, and it is the value equals and hashCode see when no delay
     * was set.
     */
    private long triggerMaxContentDelay = -1;
    private long triggerContentUpdateDelay = -1;
    /**
     * Starts empty, so hasContentUriTriggers is false until triggers are set.
     */
    private ContentUriTriggers contentTriggers = new ContentUriTriggers();

    /**
     * The builder has no setters here; its fields are package-private, so only code in this
     * package can change them before build.
     */
    public static final class Builder {
        boolean batteryNotLow = false;
        boolean charging = false;
        NetworkType networkType = NetworkType.NOT_REQUIRED;
        boolean deviceIdle = false;
        boolean storageNotLow = false;
        long triggerContentUpdateDelay = -1L;
        long triggerMaxContentDelay = -1L;
        ContentUriTriggers contentTriggers = new ContentUriTriggers();

        public Builder() {
        }

        public Constraints build() {
            return new Constraints(this);
        }

    }

    public ContentUriTriggers getContentTriggers() {
        return contentTriggers;
    }

    public NetworkType getRequiredNetworkType() {
        return requiredNetworkType;
    }

    public long getTriggerContentUpdateDelay() {
        return triggerContentUpdateDelay;
    }

    public long getTriggerMaxContentDelay() {
        return triggerMaxContentDelay;
    }


    /**
     * True once the trigger set holds at least one entry.
     */
    public boolean hasContentUriTriggers() {
        return (contentTriggers.size() > 0);
    }

    public boolean requiresBatteryNotLow() {
        return requiresBatteryNotLow;
    }


    public boolean requiresCharging() {
        return requiresCharging;
    }

    public boolean requiresDeviceIdle() {
        return requiresDeviceIdle;
    }

    public boolean requiresStorageNotLow() {
        return requiresStorageNotLow;
    }

    public void setContentTriggers(ContentUriTriggers triggers) {
        contentTriggers = triggers;
    }

    public void setRequiredNetworkType(NetworkType networkType) {
        requiredNetworkType = networkType;
    }

    public void setRequiresDeviceIdle(boolean value) {
        requiresDeviceIdle = value;
    }

    public void setRequiresBatteryNotLow(boolean value) {
        requiresBatteryNotLow = value;
    }

    public void setRequiresCharging(boolean value) {
        requiresCharging = value;
    }

    public void setRequiresStorageNotLow(boolean value) {
        requiresStorageNotLow = value;
    }

    public void setTriggerContentUpdateDelay(long delay) {
        triggerContentUpdateDelay = delay;
    }

    public void setTriggerMaxContentDelay(long delay) {
        triggerMaxContentDelay = delay;
    }

    /**
     * Leaves every field at its initializer default, which matches NONE.
     */
    public Constraints() {
    }

    Constraints(Builder builder) {
        requiresBatteryNotLow = builder.batteryNotLow;
        // SDK_INT is read once into i and used for the API 24 check below.
        int i = Build.VERSION.SDK_INT;
        requiresCharging = builder.charging;
        requiredNetworkType = builder.networkType;
        requiresDeviceIdle = builder.deviceIdle;
        requiresStorageNotLow = builder.storageNotLow;
        // content triggers and their delays are only taken over from API 24 on
        if (i >= 24) {
            // Below API 24 these three fields keep their initializer values: an empty trigger set
            // and -1 delays.
            contentTriggers = builder.contentTriggers;
            triggerMaxContentDelay = builder.triggerMaxContentDelay;
            triggerContentUpdateDelay = builder.triggerContentUpdateDelay;
        }
    }

    /**
     * Copies the ContentUriTriggers reference, so both instances share the same trigger object.
     */
    public Constraints(Constraints constraints) {
        requiresBatteryNotLow = constraints.requiresBatteryNotLow;
        requiresCharging = constraints.requiresCharging;
        requiredNetworkType = constraints.requiredNetworkType;
        requiresDeviceIdle = constraints.requiresDeviceIdle;
        requiresStorageNotLow = constraints.requiresStorageNotLow;
        contentTriggers = constraints.contentTriggers;
        triggerMaxContentDelay = constraints.triggerMaxContentDelay;
        triggerContentUpdateDelay = constraints.triggerContentUpdateDelay;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || Constraints.class != obj.getClass()) {
            return false;
        }
        // Scalar fields are compared first, and the trigger set, which needs an equals call, is
        // compared last.
        Constraints other_constraints = (Constraints) obj;
        if (requiresBatteryNotLow != other_constraints.requiresBatteryNotLow) {
            return false;
        }
        if (requiresCharging != other_constraints.requiresCharging) {
            return false;
        }
        if (requiresDeviceIdle != other_constraints.requiresDeviceIdle) {
            return false;
        }
        if (requiresStorageNotLow != other_constraints.requiresStorageNotLow) {
            return false;
        }
        if (triggerMaxContentDelay != other_constraints.triggerMaxContentDelay) {
            return false;
        }
        if (triggerContentUpdateDelay != other_constraints.triggerContentUpdateDelay) {
            return false;
        }
        if (requiredNetworkType != other_constraints.requiredNetworkType) {
            return false;
        }
        // Trigger sets are compared with ContentUriTriggers.equals.
        return contentTriggers.equals(other_constraints.contentTriggers);
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier hash over the same fields equals compares, in this order:
        // network type, the four flags as 1 or 0, the two delays, then the triggers. One variable
        // is reused for the running total.
        int _requiredNetworkTypeValue = this.requiredNetworkType.hashCode();
            int _requiresChargingValue = (_requiredNetworkTypeValue * 31) + (this.requiresCharging ? 1 : 0);
            int _requiresDeviceIdleValue = (_requiresChargingValue * 31) + (this.requiresDeviceIdle ? 1 : 0);
            int _requiresBatteryNotLowValue = (_requiresDeviceIdleValue * 31) + (this.requiresBatteryNotLow ? 1 : 0);
            _requiredNetworkTypeValue = (_requiresBatteryNotLowValue * 31) + (this.requiresStorageNotLow ? 1 : 0);
        // Each long delay is folded to an int by XORing its high and low halves. For the default
        // -1 this gives 0xFFFFFFFF00000000, which casts to the int 0.
        _requiredNetworkTypeValue = (_requiredNetworkTypeValue * 31) + ((int) (this.triggerContentUpdateDelay ^ (this.triggerContentUpdateDelay >>> 32)));
        _requiredNetworkTypeValue = (_requiredNetworkTypeValue * 31) + ((int) (this.triggerMaxContentDelay ^ (this.triggerMaxContentDelay >>> 32)));
        _requiredNetworkTypeValue = (_requiredNetworkTypeValue * 31) + this.contentTriggers.hashCode();
        return _requiredNetworkTypeValue;
    }

}
