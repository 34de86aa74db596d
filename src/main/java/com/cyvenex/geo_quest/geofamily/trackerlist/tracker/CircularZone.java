/*
 * Represents a named circle by latitude, longitude and an integer radius, and carries it between
 * components as a Parcelable. Constructors fill all four fields, only the name and radius, or copy
 * another zone. equals and hashCode cover every field, and the Parcel write and read share one
 * fixed order.
 */
package com.cyvenex.geo_quest.geofamily.trackerlist.tracker;

import android.os.Parcel;
import android.os.Parcelable;

public class CircularZone implements Parcelable
{

    public String zoneName;
    public double lati;
    public double longi;
    public int radius;


    //--------------------------------------------------------------------------------------------

    public CircularZone()
    {
    }

    //--------------------------------------------------------------------------------------------

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        CircularZone that = (CircularZone) o;

        // Unlike ==, Double.compare treats NaN as equal to itself and 0.0 as different from -0.0.
        // doubleToLongBits in hashCode draws the same distinctions, so equal zones hash alike.
        if (Double.compare(that.lati, lati) != 0)
        {
            return false;
        }
        if (Double.compare(that.longi, longi) != 0)
        {
            return false;
        }
        if (radius != that.radius)
        {
            return false;
        }
        // Null-safe on the name: two null names are equal.
        return zoneName != null ? zoneName.equals(that.zoneName) : that.zoneName == null;

    }

    @Override
    public int hashCode()
    {
        int result;
        long temp;
        temp = Double.doubleToLongBits(lati);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longi);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + radius;
        result = 31 * result + (zoneName != null ? zoneName.hashCode() : 0);
        return result;
    }

    //--------------------------------------------------------------------------------------------

    @Override
    public int describeContents()
    {
        return 0;
    }

    //--------------------------------------------------------------------------------------------
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Written as string, double, double, int; the Parcel constructor must read in exactly this
        // order.
        dest.writeString(this.zoneName);
        dest.writeDouble(this.lati);
        dest.writeDouble(this.longi);
        dest.writeInt(this.radius);
    }

    /**
     * Leaves lati and longi at 0.0, so the zone sits at latitude 0, longitude 0 until they are
     * set.
     */
    public CircularZone(String zoneName, int radius)
    {
        this.zoneName = zoneName;
        this.radius = radius;
    }

    public CircularZone(String zoneName, double lati, double longi, int radius)
    {
        this.zoneName = zoneName;
        this.lati = lati;
        this.longi = longi;
        this.radius = radius;
    }

    //--------------------------------------------------------------------------------------------

    protected CircularZone(Parcel in)
    {
        // Reads in the same order that writeToParcel writes.
        this.zoneName = in.readString();
        this.lati = in.readDouble();
        this.longi = in.readDouble();
        this.radius = in.readInt();
    }

    public static final Creator<CircularZone> CREATOR = new Creator<CircularZone>()
    {
        @Override
        public CircularZone createFromParcel(Parcel source)
        {
            return new CircularZone(source);
        }

        @Override
        public CircularZone[] newArray(int size)
        {
            return new CircularZone[size];
        }
    };

    //--------------------------------------------------------------------------------------------

    public CircularZone(CircularZone circularZoneObj)
    {
        // Copies all four fields. The name string is shared, which keeps the copy independent
        // because strings are immutable.
        zoneName = circularZoneObj.zoneName;
        lati = circularZoneObj.lati;
        longi = circularZoneObj.longi;
        radius = circularZoneObj.radius;
    }

    //--------------------------------------------------------------------------------------------
}
