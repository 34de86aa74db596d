/*
 * Holds one recorded location point together with device state at that moment (battery, charging,
 * activity, location type), an optional address, message and cause, a sent flag and the owning
 * tracker item's id. fromCursor and getContentValues map it to and from a row of the waypoints
 * table by column name. writeToParcel and the Parcel constructor carry it between Android
 * components in one fixed field order. equals, hashCode and the copy constructor each cover all 20
 * fields, so a new field has to be added to all of these places together.
 */
package com.cyvenex.geo_quest.geofamily.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class WayPoint implements Parcelable{
    public double lati;
    public double longi;
    public long timeStamp;
    public int alti;
    public float speed;
    private float bearing;
    public float accuracy;
    /**
     * elpNanos is stored in the elapsed_time column; like bearing it has no accessor here and
     * moves only through the database, parcel and copy paths.
     */
    private long elpNanos;
    public int probAct;//probable activity
    public int locationType;
    public int batLevel;
    /**
     * stored as 1 or 0 in the charging_on column and as one byte in the parcel; reading back
     * treats any nonzero value as true.
     */
    public boolean chargingOn;//charging on or off
    public String address;//may be null

    public int cause;//cause of the way point
    public String causeExtra;//extra string value for a cause, may be null

    public String msg;//may be null
    public boolean sent;//flag to indicate that the waypoint is sent or not

    public String trItemObjId;//tracker item object id of the way point
    /**
     * saved to the stayTime column, which defaults to 0 for rows inserted without it.
     */
    public long timeStayedInPrevWp;//amount of time stayed in the previous way point

    /**
     * saved to the fakeGpsOn column as 1 for true, 0 for false.
     */
    public boolean fakeGpsOn;//true if fake gps was detected

    /**
     * leaves numbers at 0, booleans false and strings null for the caller to fill in.
     */
    public WayPoint(){
    }

    /**
     * creates a way point from a database's cursor
     * @param cursor database cursor
     * @return way point
     */
    public static WayPoint fromCursor(Cursor cursor){
        // the cursor must already sit on a row. Each column is found by name with
        // getColumnIndexOrThrow, so a projection that leaves out any of these 20 columns throws
        // IllegalArgumentException. _id is not read, so the row id is not kept in the object.
        double lati = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
        double longi = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
        long timeStamp = cursor.getLong(cursor.getColumnIndexOrThrow("datetime"));
        int alti = cursor.getInt(cursor.getColumnIndexOrThrow("altitude"));
        float speed = cursor.getFloat(cursor.getColumnIndexOrThrow("speed"));
        float bearing = cursor.getFloat(cursor.getColumnIndexOrThrow("bearing"));
        float accuracy = cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy"));
        long elpNanos = cursor.getLong(cursor.getColumnIndexOrThrow("elapsed_time"));
        int probAct = cursor.getInt(cursor.getColumnIndexOrThrow("probable_activity"));
        int locType = cursor.getInt(cursor.getColumnIndexOrThrow("loc_type"));
        int batLevel = cursor.getInt(cursor.getColumnIndexOrThrow("battery_level"));
        // SQLite has no boolean type, so 0 means false and any other integer means true.
        boolean chargingOn = cursor.getInt(cursor.getColumnIndexOrThrow("charging_on")) != 0;
        String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
        int cause = cursor.getInt(cursor.getColumnIndexOrThrow("cause"));
        String causeExtra = cursor.getString(cursor.getColumnIndexOrThrow("cause_ext"));
        String msg = cursor.getString(cursor.getColumnIndexOrThrow("msg"));
        boolean sent = cursor.getInt(cursor.getColumnIndexOrThrow("sent")) != 0;
        String trItemObjId = cursor.getString(cursor.getColumnIndexOrThrow("trackeritemobjectid"));
        long timeStayedInPrevWp = cursor.getLong(cursor.getColumnIndexOrThrow("stayTime"));
        boolean fakeGpsOn = cursor.getInt(cursor.getColumnIndexOrThrow("fakeGpsOn")) != 0;

        // arguments must stay in the constructor's parameter order; lati and longi, and speed,
        // bearing and accuracy, share a type, so swapping them would still compile.
        WayPoint returnWp = new WayPoint(lati, longi, timeStamp, alti, speed, bearing, accuracy, elpNanos, probAct, locType,
                batLevel, chargingOn, address, cause, causeExtra, msg, sent, trItemObjId, timeStayedInPrevWp, fakeGpsOn);
        return returnWp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o){
            return true;
        }
        // comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain WayPoint.
        if (o == null || getClass() != o.getClass()){
            return false;
        }

        WayPoint wayPoint = (WayPoint) o;

        // Double.compare and Float.compare, unlike ==, treat NaN as equal to NaN and 0.0 as
        // different from -0.0, which keeps equals consistent with hashCode's use of the raw bits.
        if (Double.compare(wayPoint.lati, lati) != 0){
            return false;
        }
        if (Double.compare(wayPoint.longi, longi) != 0){
            return false;
        }
        if (timeStamp != wayPoint.timeStamp){
            return false;
        }
        if (alti != wayPoint.alti){
            return false;
        }
        if (Float.compare(wayPoint.speed, speed) != 0){
            return false;
        }
        if (Float.compare(wayPoint.bearing, bearing) != 0){
            return false;
        }
        if (Float.compare(wayPoint.accuracy, accuracy) != 0){
            return false;
        }
        if (elpNanos != wayPoint.elpNanos){
            return false;
        }
        if (probAct != wayPoint.probAct){
            return false;
        }
        if (locationType != wayPoint.locationType){
            return false;
        }
        if (batLevel != wayPoint.batLevel){
            return false;
        }
        if (chargingOn != wayPoint.chargingOn){
            return false;
        }
        // null-safe: two null addresses are equal, a null and a non-null one are not.
        if (address != null ? !address.equals(wayPoint.address) : wayPoint.address != null){
            return false;
        }
        if (cause != wayPoint.cause){
            return false;
        }
        if (causeExtra != null ? !causeExtra.equals(wayPoint.causeExtra) : wayPoint.causeExtra != null){
            return false;
        }
        if (msg != null ? !msg.equals(wayPoint.msg) : wayPoint.msg != null){
            return false;
        }
        if (sent != wayPoint.sent){
            return false;
        }
        if (trItemObjId != null ? !trItemObjId.equals(wayPoint.trItemObjId) : wayPoint.trItemObjId != null){
            return false;
        }
        if (timeStayedInPrevWp != wayPoint.timeStayedInPrevWp){
            return false;
        }
        return fakeGpsOn == wayPoint.fakeGpsOn;
    }

    /**
     * gets the content values for this way point
     * @return content values
     */
    public ContentValues getContentValues(){
        // keys are the waypoints column names. _id is not put, so an insert gets a new
        // autoincrement id and an update leaves the id alone.
        ContentValues values = new ContentValues();
        values.put("latitude", lati);
        values.put("longitude", longi);
        values.put("datetime", timeStamp);
        values.put("altitude", alti);
        values.put("speed", speed);
        values.put("bearing", bearing);
        values.put("accuracy", accuracy);
        values.put("elapsed_time", elpNanos);
        values.put("probable_activity", probAct);
        values.put("loc_type", locationType);
        values.put("battery_level", batLevel);
        // booleans become 1 or 0 to match the INTEGER columns that fromCursor reads back.
        values.put("charging_on", chargingOn ? 1 : 0);
        values.put("address", address);
        values.put("cause", cause);
        values.put("cause_ext", causeExtra);
        values.put("msg", msg);
        values.put("sent", sent ? 1 : 0);
        values.put("trackeritemobjectid", trItemObjId);
        values.put("stayTime", timeStayedInPrevWp);
        values.put("fakeGpsOn", fakeGpsOn ? 1 : 0);
        return values;
    }

    @Override
    public int hashCode() {
        // a 31-multiplier hash over the same fields equals compares. Each long is folded to an int
        // by XORing its high half into its low half: timeStamp 0x100000002 gives 0x100000002 ^ 0x1
        // = 0x100000003, whose low 32 bits are 3.
        int result;
        long temp;
        temp = Double.doubleToLongBits(lati);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longi);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (int) (timeStamp ^ (timeStamp >>> 32));
        result = 31 * result + alti;
        // zero floats hash as 0, so 0.0f and -0.0f share a hash while equals tells them apart;
        // that is allowed because unequal objects may collide.
        result = 31 * result + (speed != 0.0f ? Float.floatToIntBits(speed) : 0);
        result = 31 * result + (bearing != 0.0f ? Float.floatToIntBits(bearing) : 0);
        result = 31 * result + (accuracy != 0.0f ? Float.floatToIntBits(accuracy) : 0);
        result = 31 * result + (int) (elpNanos ^ (elpNanos >>> 32));
        result = 31 * result + probAct;
        result = 31 * result + locationType;
        result = 31 * result + batLevel;
        result = 31 * result + (chargingOn ? 1 : 0);
        result = 31 * result + (address != null ? address.hashCode() : 0);
        result = 31 * result + cause;
        result = 31 * result + (causeExtra != null ? causeExtra.hashCode() : 0);
        result = 31 * result + (msg != null ? msg.hashCode() : 0);
        result = 31 * result + (sent ? 1 : 0);
        result = 31 * result + (trItemObjId != null ? trItemObjId.hashCode() : 0);
        result = 31 * result + (int) (timeStayedInPrevWp ^ (timeStayedInPrevWp >>> 32));
        result = 31 * result + (fakeGpsOn ? 1 : 0);
        return result;
    }

    //Parcelable implementation starts from here
    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // this write order is what the Parcel constructor reads back; changing one without the
        // other shifts every later field.
        dest.writeDouble(lati);
        dest.writeDouble(longi);
        dest.writeLong(timeStamp);
        dest.writeInt(alti);
        dest.writeFloat(speed);
        dest.writeFloat(bearing);
        dest.writeFloat(accuracy);
        dest.writeLong(elpNanos);
        dest.writeInt(probAct);
        dest.writeInt(locationType);
        dest.writeInt(batLevel);
        // booleans go as one byte, 1 or 0, and are read back as != 0.
        dest.writeByte(chargingOn ? (byte) 1 : (byte) 0);
        dest.writeString(address);
        dest.writeInt(cause);
        dest.writeString(causeExtra);
        dest.writeString(msg);
        dest.writeByte(sent ? (byte) 1 : (byte) 0);
        dest.writeString(trItemObjId);
        dest.writeLong(timeStayedInPrevWp);
        dest.writeByte(fakeGpsOn ? (byte) 1 : (byte) 0);
    }

    /**
     * Android calls createFromParcel to rebuild a WayPoint on the receiving side, and newArray for
     * arrays of them.
     */
    public static final Parcelable.Creator<WayPoint> CREATOR = new Parcelable.Creator<WayPoint>() {
        @Override
        public WayPoint createFromParcel(Parcel source) {
            return new WayPoint(source);
        }

        @Override
        public WayPoint[] newArray(int size) {
            return new WayPoint[size];
        }
    };

    /**
     * copy constructor
     * NOTE: please update this as more members are added to this class
     * @param src source WayPoint object
     */
    public WayPoint(WayPoint src){
        // strings are shared rather than duplicated, which is enough since String is immutable;
        // every other field is a primitive, so later changes to src do not reach the copy.
        this.lati = src.lati;
        this.longi = src.longi;
        this.timeStamp = src.timeStamp;
        this.alti = src.alti;
        this.speed = src.speed;
        this.bearing = src.bearing;
        this.accuracy = src.accuracy;
        this.elpNanos = src.elpNanos;
        this.probAct = src.probAct;
        this.locationType = src.locationType;
        this.batLevel = src.batLevel;
        this.chargingOn = src.chargingOn;
        this.address = src.address;
        this.cause = src.cause;
        this.causeExtra = src.causeExtra;
        this.msg = src.msg;
        this.sent = src.sent;
        this.trItemObjId = src.trItemObjId;
        this.timeStayedInPrevWp = src.timeStayedInPrevWp;
        this.fakeGpsOn = src.fakeGpsOn;
    }

    /**
     * parameter order matches the argument order of the call in fromCursor and must stay in step
     * with it.
     */
    public WayPoint(double lati, double longi, long timeStamp, int alti, float speed, float bearing,
                    float accuracy, long elpNanos, int probAct, int locationType,
                    int batLevel, boolean chargingOn, String address, int cause, String causeExtra, String msg,
                    boolean sent, String trItemObjId, long timeStayedInPrevWp, boolean fakeGpsOn) {
        this.lati = lati;
        this.longi = longi;
        this.timeStamp = timeStamp;
        this.alti = alti;
        this.speed = speed;
        this.bearing = bearing;
        this.accuracy = accuracy;
        this.elpNanos = elpNanos;
        this.probAct = probAct;
        this.locationType = locationType;
        this.batLevel = batLevel;
        this.chargingOn = chargingOn;
        this.address = address;
        this.cause = cause;
        this.causeExtra = causeExtra;
        this.msg = msg;
        this.sent = sent;
        this.trItemObjId = trItemObjId;
        this.timeStayedInPrevWp = timeStayedInPrevWp;
        this.fakeGpsOn = fakeGpsOn;
    }

    /**
     * reads fields in exactly the order writeToParcel wrote them.
     */
    protected WayPoint(Parcel in) {
        this.lati = in.readDouble();
        this.longi = in.readDouble();
        this.timeStamp = in.readLong();
        this.alti = in.readInt();
        this.speed = in.readFloat();
        this.bearing = in.readFloat();
        this.accuracy = in.readFloat();
        this.elpNanos = in.readLong();
        this.probAct = in.readInt();
        this.locationType = in.readInt();
        this.batLevel = in.readInt();
        this.chargingOn = in.readByte() != 0;
        this.address = in.readString();
        this.cause = in.readInt();
        this.causeExtra = in.readString();
        this.msg = in.readString();
        this.sent = in.readByte() != 0;
        this.trItemObjId = in.readString();
        this.timeStayedInPrevWp = in.readLong();
        this.fakeGpsOn = in.readByte() != 0;
    }


    /**
     * getter function
     * @return latitude and longitude of this way point
     */
    public LatLng getCoordinates() {
        // builds a new LatLng on each call, so later changes to lati or longi do not alter one
        // already returned.
        return new LatLng(lati, longi);
    }
}
