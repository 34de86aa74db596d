/*
 * Holds one geofence zone (type id, name, centre and radius) and passes it between Android
 * components as a Parcelable. Type ids 0 to 6 map through getZoneTypeIdMask to single-bit masks,
 * so several types can be OR-ed into one int, and isNogoZoneTypeId picks out ids 4 to 6. The
 * equals and hashCode methods use the same four fields. writeToParcel and the Parcel constructor
 * must read and write fields in the same order.
 */
package com.cyvenex.geo_quest.geofamily.geofence;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class ZoneData implements Parcelable {
    /**
     * Has the same value as ZONE_TYPE_HOME_ZONE, but as a mask, zero means no bit is set.
     */
    public static final int ZONE_TYPE_MASK_NULL = 0;
    public static final int ZONE_TYPE_HOME_ZONE = 0;
    public static final int ZONE_TYPE_CARE_ZONE_1 = 1;
    public static final int ZONE_TYPE_CARE_ZONE_2 = 2;
    public static final int ZONE_TYPE_CARE_ZONE_3 = 3;
    public static final int ZONE_TYPE_NOGO_ZONE_1 = 4;
    public static final int ZONE_TYPE_NOGO_ZONE_2 = 5;
    public static final int ZONE_TYPE_NOGO_ZONE_3 = 6;
    /**
     * Equals one more than the highest real type id, 6.
     */
    public static final int ZONE_TYPE_NUM_AND_NULL = 7;

    /**
     * Each mask is 1 shifted left by its type id, so NOGO_ZONE_2 (id 5) gives 32, and all seven
     * masks together fill bits 0 to 6, a value of 127.
     */
    private static final int ZONE_TYPE_MASK_HOME_ZONE = 1 << ZONE_TYPE_HOME_ZONE;
    private static final int ZONE_TYPE_MASK_CARE_ZONE_1 = 1 << ZONE_TYPE_CARE_ZONE_1;
    private static final int ZONE_TYPE_MASK_CARE_ZONE_2 = 1 << ZONE_TYPE_CARE_ZONE_2;
    private static final int ZONE_TYPE_MASK_CARE_ZONE_3 = 1 << ZONE_TYPE_CARE_ZONE_3;
    private static final int ZONE_TYPE_MASK_NOGO_ZONE_1 = 1 << ZONE_TYPE_NOGO_ZONE_1;
    private static final int ZONE_TYPE_MASK_NOGO_ZONE_2 = 1 << ZONE_TYPE_NOGO_ZONE_2;
    private static final int ZONE_TYPE_MASK_NOGO_ZONE_3 = 1 << ZONE_TYPE_NOGO_ZONE_3;





    public int zoneTypeId;
    public String zoneName;
    public LatLng latLng;
    public int radiusInMeter;

    public ZoneData()
    {
    }

    public ZoneData(
            int zoneTypeId,
            String zoneName,
            LatLng latLng,
            int radiusInMeter)
    {
        this.zoneTypeId = zoneTypeId;
        this.zoneName = zoneName;
        this.latLng = latLng;
        this.radiusInMeter = radiusInMeter;
    }

    /**
     * Creates a new LatLng instead of sharing the source's. It throws NullPointerException if the
     * source's latLng is null. The name String is shared.
     */
    public ZoneData(ZoneData zoneData)
    {
        this.zoneTypeId = zoneData.zoneTypeId;
        this.zoneName = zoneData.zoneName;
        this.latLng = new LatLng(zoneData.latLng.latitude, zoneData.latLng.longitude);
        this.radiusInMeter = zoneData.radiusInMeter;
    }

    /**
     * Ids outside 0 to 6 match no case and return 0. For example, id 3 returns 8 and id 9 returns
     * 0.
     */
    public static int getZoneTypeIdMask(int zoneTypeId) {
        int mask = 0;

        switch (zoneTypeId) {
            case ZONE_TYPE_HOME_ZONE:
                mask = ZONE_TYPE_MASK_HOME_ZONE;
                break;
            case ZONE_TYPE_CARE_ZONE_1:
                mask = ZONE_TYPE_MASK_CARE_ZONE_1;
                break;
            case ZONE_TYPE_CARE_ZONE_2:
                mask = ZONE_TYPE_MASK_CARE_ZONE_2;
                break;
            case ZONE_TYPE_CARE_ZONE_3:
                mask = ZONE_TYPE_MASK_CARE_ZONE_3;
                break;
            case ZONE_TYPE_NOGO_ZONE_1:
                mask = ZONE_TYPE_MASK_NOGO_ZONE_1;
                break;
            case ZONE_TYPE_NOGO_ZONE_2:
                mask = ZONE_TYPE_MASK_NOGO_ZONE_2;
                break;
            case ZONE_TYPE_NOGO_ZONE_3:
                mask = ZONE_TYPE_MASK_NOGO_ZONE_3;
                break;
        }

        return mask;
    }

    /**
     * True only for ids 4, 5 and 6; home and care zones and unknown ids give false.
     */
    public static boolean isNogoZoneTypeId(int zoneTypeId) {
        return (
                zoneTypeId == ZoneData.ZONE_TYPE_NOGO_ZONE_1 ||
                        zoneTypeId == ZoneData.ZONE_TYPE_NOGO_ZONE_2 ||
                        zoneTypeId == ZoneData.ZONE_TYPE_NOGO_ZONE_3);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ZoneData zoneData = (ZoneData) o;

        if (zoneTypeId != zoneData.zoneTypeId) return false;
        if (radiusInMeter != zoneData.radiusInMeter) return false;
        // Null-safe comparison: two null names count as equal, but a null and a non-null name do
        // not.
        if (zoneName != null ? !zoneName.equals(zoneData.zoneName) : zoneData.zoneName != null)
            return false;
        return !(latLng != null ? !latLng.equals(zoneData.latLng) : zoneData.latLng != null);

    }

    /**
     * Uses exactly the fields equals compares, so equal zones produce equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = zoneTypeId;
        result = 31 * result + (zoneName != null ? zoneName.hashCode() : 0);
        result = 31 * result + (latLng != null ? latLng.hashCode() : 0);
        result = 31 * result + radiusInMeter;
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor, otherwise values are read into the
     * wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.zoneTypeId);
        dest.writeString(this.zoneName);
        dest.writeParcelable(this.latLng, 0);
        dest.writeInt(this.radiusInMeter);
    }

    protected ZoneData(Parcel in) {
        this.zoneTypeId = in.readInt();
        this.zoneName = in.readString();
        // Passing LatLng's class loader lets the parcel rebuild a LatLng object.
        this.latLng = in.readParcelable(LatLng.class.getClassLoader());
        this.radiusInMeter = in.readInt();
    }

    /**
     * Android calls this to rebuild ZoneData objects and arrays from a Parcel.
     */
    public static final Creator<ZoneData> CREATOR = new Creator<ZoneData>() {
        @Override
        public ZoneData createFromParcel(Parcel source) {
            return new ZoneData(source);
        }

        @Override
        public ZoneData[] newArray(int size) {
            return new ZoneData[size];
        }
    };
}
