/*
 * Holds one tracked device's profile: identity, its controller, reporting settings, billing,
 * allowed days and times, SOS recipients, and up to seven circular zones (one home, three care,
 * three no-go). TrackerItem is loaded from a database row by fromCursor, written back with
 * getContentValues, passed between components as a Parcelable, and serialized to JSON through
 * Gson. Zones share one numbering used throughout: 0 is home, 1 to 3 are care zones, and 4 to 6
 * are no-go zones. That numbering links getDisabledZoneIdList, getZoneNameString and
 * getTriggeredGeofenceZoneNamesString. getValidSosPriorityEntitiesOrControllerEntity can replace
 * sosScheme, so calls made after it see the new scheme.
 */
package com.cyvenex.geo_quest.geofamily.trackerlist.tracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cyvenex.geo_quest.geofamily.R;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import crypto.CipherUtils;

import app.util.AppUtils;

/**
 * The field order here matters only for hashCode and Gson. The Parcel constructor and
 * writeToParcel must keep their own order in step with each other.
 */
public class TrackerItem implements Parcelable {
    public String objectId;
    public String trackerName;
    public String trackerUsername;
    public String trackerTelNumber;
    public String trackerPhotoFile;
    public String ctrlUsername;
    public String ctrlTelNumber;
    /**
     * Stored and compared as a plain int. This class never interprets it beyond persistence and
     * equality.
     */
    public int ctrlOs;
    /**
     * Reporting interval in seconds, stored in the "ordi_interval" column.
     */
    public int rptTmIntvlInSec;
    /**
     * Minimum movement in meters before a report, stored in the "ordi_min_movement" column.
     */
    public int rptMinMovInMeter;
    /**
     * Private, and this class has no accessor for it. It only travels through the cursor,
     * ContentValues, Parcel, Gson, equals and hashCode.
     */
    private int capa; // capabilities
    /**
     * Read and written as a long in the "enf_trk_exp_time" column.
     */
    public long enfTrkExpTS;

    /**
     * These three status fields are the ones equalsExceptStatusParameters leaves out.
     */
    public int trackerLocType;
    public int trackerLoginStatus;
    public int trackerBatLv;

    public BillingData billingData;
    public AllowedDayTime allowedDayTime;
    public SosPriorityScheme sosScheme;
    public CircularZone homeZone;
    /**
     * Holds care zones 1 to 3 in slot order. Every constructor here rejects more than three
     * entries, and getContentValues does the same.
     */
    public ArrayList<CircularZone> careZones;
    /**
     * Holds no-go zones 4 to 6 in slot order, with the same three-entry limit as careZones.
     */
    public ArrayList<CircularZone> noGoZones;

    /**
     * Builds an item from the current cursor row. getColumnIndexOrThrow throws
     * IllegalArgumentException if any named column is missing. The result always gets three SOS
     * entities, three care zones and three no-go zones, even when their columns are empty. So rows
     * loaded here always satisfy the fixed three-slot assumption of getDisabledZoneIdList and the
     * zone-index lookups.
     */
    public static TrackerItem fromCursor(Cursor cursor) {
        String objectId = cursor.getString(cursor.getColumnIndexOrThrow("object_id"));
        String trackerName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        String trackerUsername = cursor.getString(cursor.getColumnIndexOrThrow("username"));
        String trackerTelNumber = cursor.getString(cursor.getColumnIndexOrThrow("tel_num"));
        String trackerPhotoFile = cursor.getString(cursor.getColumnIndexOrThrow("photo_file"));
        String ctrlUsername = cursor.getString(cursor.getColumnIndexOrThrow("controller_username"));
        String ctrlTelNumber = cursor.getString(cursor.getColumnIndexOrThrow("controller_tel_num"));
        int ctrlOs = cursor.getInt(cursor.getColumnIndexOrThrow("controller_os_id"));
        int rptTmIntvlInSec = cursor.getInt(cursor.getColumnIndexOrThrow("ordi_interval"));
        int rptMinMovInMeter = cursor.getInt(cursor.getColumnIndexOrThrow("ordi_min_movement"));
        int capa = cursor.getInt(cursor.getColumnIndexOrThrow("capability"));
        long enfTrkExpTS = cursor.getLong(cursor.getColumnIndexOrThrow("enf_trk_exp_time"));
        int trackerLocType = cursor.getInt(cursor.getColumnIndexOrThrow("loc_type"));
        int trackerLoginStatus = cursor.getInt(cursor.getColumnIndexOrThrow("login_status"));
        int trackerBatLv = cursor.getInt(cursor.getColumnIndexOrThrow("battery_level"));

        int billStatus = cursor.getInt(cursor.getColumnIndexOrThrow("bill_status"));
        String billOrderNum = cursor.getString(cursor.getColumnIndexOrThrow("bill_order_num"));
        String billExpTime = cursor.getString(cursor.getColumnIndexOrThrow("bill_exp_time"));
        int pairingState = cursor.getInt(cursor.getColumnIndexOrThrow("pairing_state"));
        // Groups the billing columns into one BillingData. The same columns are unpacked again in
        // getContentValues.
        BillingData billingData = new BillingData(billStatus, billOrderNum, billExpTime, pairingState);

        int allowedDaysMask = cursor.getInt(cursor.getColumnIndexOrThrow("allowed_days_msk"));
        long allowedStartTime = cursor.getLong(cursor.getColumnIndexOrThrow("allowed_start_time")); // in millisecond offset of today
        long allowedEndTime = cursor.getLong(cursor.getColumnIndexOrThrow("allowed_end_time")); // in millisecond offset of today
        AllowedDayTime allowedDayTime = new AllowedDayTime(allowedDaysMask, allowedStartTime, allowedEndTime);

        int sosInterval = cursor.getInt(cursor.getColumnIndexOrThrow("sos_interval"));
        int priWaitTime = cursor.getInt(cursor.getColumnIndexOrThrow("pri_wait_time"));
        String sosReci1Name = cursor.getString(cursor.getColumnIndexOrThrow("sos_reci_1_name"));
        String sosReci1TelNum = cursor.getString(cursor.getColumnIndexOrThrow("sos_reci_1_tel_num"));
        int sosReci1NotiMethod = cursor.getInt(cursor.getColumnIndexOrThrow("sos_reci_1_noti_method"));
        // Each recipient is put at an explicit index, so entity 0 always maps to the sos_reci_1
        // columns, entity 1 to sos_reci_2, and entity 2 to sos_reci_3.
        ArrayList<SosPriorityEntity> sosPriorityEntities = new ArrayList<>();
        sosPriorityEntities.add(0, new SosPriorityEntity(sosReci1Name, sosReci1TelNum, sosReci1NotiMethod));
        String sosReci2Name = cursor.getString(cursor.getColumnIndexOrThrow("sos_reci_2_name"));
        String sosReci2TelNum = cursor.getString(cursor.getColumnIndexOrThrow("sos_reci_2_tel_num"));
        int sosReci2NotiMethod = cursor.getInt(cursor.getColumnIndexOrThrow("sos_reci_2_noti_method"));
        sosPriorityEntities.add(1, new SosPriorityEntity(sosReci2Name, sosReci2TelNum, sosReci2NotiMethod));
        String sosReci3Name = cursor.getString(cursor.getColumnIndexOrThrow("sos_reci_3_name"));
        String sosReci3TelNum = cursor.getString(cursor.getColumnIndexOrThrow("sos_reci_3_tel_num"));
        int sosReci3NotiMethod = cursor.getInt(cursor.getColumnIndexOrThrow("sos_reci_3_noti_method"));
        sosPriorityEntities.add(2, new SosPriorityEntity(sosReci3Name, sosReci3TelNum, sosReci3NotiMethod));
        SosPriorityScheme sosScheme = new SosPriorityScheme(sosInterval, priWaitTime, sosPriorityEntities);

        String homeName = cursor.getString(cursor.getColumnIndexOrThrow("home_name"));
        double homeLati = cursor.getDouble(cursor.getColumnIndexOrThrow("home_lati"));
        double homeLongi = cursor.getDouble(cursor.getColumnIndexOrThrow("home_longi"));
        int homeRadius = cursor.getInt(cursor.getColumnIndexOrThrow("home_radius"));
        CircularZone homeZone = new CircularZone(homeName, homeLati, homeLongi, homeRadius);

        String care1Name = cursor.getString(cursor.getColumnIndexOrThrow("care_1_name"));
        double care1Lati = cursor.getDouble(cursor.getColumnIndexOrThrow("care_1_lati"));
        double care1Longi = cursor.getDouble(cursor.getColumnIndexOrThrow("care_1_longi"));
        int care1Radius = cursor.getInt(cursor.getColumnIndexOrThrow("care_1_radius"));
        // Care zones fill list positions 0 to 2, which become zone ids 1 to 3 elsewhere in this
        // class.
        ArrayList<CircularZone> careZones = new ArrayList<>();
        careZones.add(0, new CircularZone(care1Name, care1Lati, care1Longi, care1Radius));
        String care2Name = cursor.getString(cursor.getColumnIndexOrThrow("care_2_name"));
        double care2Lati = cursor.getDouble(cursor.getColumnIndexOrThrow("care_2_lati"));
        double care2Longi = cursor.getDouble(cursor.getColumnIndexOrThrow("care_2_longi"));
        int care2Radius = cursor.getInt(cursor.getColumnIndexOrThrow("care_2_radius"));
        careZones.add(1, new CircularZone(care2Name, care2Lati, care2Longi, care2Radius));
        String care3Name = cursor.getString(cursor.getColumnIndexOrThrow("care_3_name"));
        double care3Lati = cursor.getDouble(cursor.getColumnIndexOrThrow("care_3_lati"));
        double care3Longi = cursor.getDouble(cursor.getColumnIndexOrThrow("care_3_longi"));
        int care3Radius = cursor.getInt(cursor.getColumnIndexOrThrow("care_3_radius"));
        careZones.add(2, new CircularZone(care3Name, care3Lati, care3Longi, care3Radius));

        String nogo1Name = cursor.getString(cursor.getColumnIndexOrThrow("nogo_1_name"));
        double nogo1Lati = cursor.getDouble(cursor.getColumnIndexOrThrow("nogo_1_lati"));
        double nogo1Longi = cursor.getDouble(cursor.getColumnIndexOrThrow("nogo_1_longi"));
        int nogo1Radius = cursor.getInt(cursor.getColumnIndexOrThrow("nogo_1_radius"));
        // No-go zones fill list positions 0 to 2, which become zone ids 4 to 6 elsewhere in this
        // class.
        ArrayList<CircularZone> noGoZones = new ArrayList<>();
        noGoZones.add(0, new CircularZone(nogo1Name, nogo1Lati, nogo1Longi, nogo1Radius));
        String nogo2Name = cursor.getString(cursor.getColumnIndexOrThrow("nogo_2_name"));
        double nogo2Lati = cursor.getDouble(cursor.getColumnIndexOrThrow("nogo_2_lati"));
        double nogo2Longi = cursor.getDouble(cursor.getColumnIndexOrThrow("nogo_2_longi"));
        int nogo2Radius = cursor.getInt(cursor.getColumnIndexOrThrow("nogo_2_radius"));
        noGoZones.add(1, new CircularZone(nogo2Name, nogo2Lati, nogo2Longi, nogo2Radius));
        String nogo3Name = cursor.getString(cursor.getColumnIndexOrThrow("nogo_3_name"));
        double nogo3Lati = cursor.getDouble(cursor.getColumnIndexOrThrow("nogo_3_lati"));
        double nogo3Longi = cursor.getDouble(cursor.getColumnIndexOrThrow("nogo_3_longi"));
        int nogo3Radius = cursor.getInt(cursor.getColumnIndexOrThrow("nogo_3_radius"));
        noGoZones.add(2, new CircularZone(nogo3Name, nogo3Lati, nogo3Longi, nogo3Radius));

        // Goes through the public constructor, which applies the size checks and passes each
        // nested object through its copy constructor.
        return new TrackerItem(objectId, trackerName, trackerUsername, trackerTelNumber, trackerPhotoFile,
                               ctrlUsername, ctrlTelNumber, ctrlOs, rptTmIntvlInSec, rptMinMovInMeter, capa, enfTrkExpTS,
                               trackerLocType, trackerLoginStatus, trackerBatLv,
                               billingData, allowedDayTime, homeZone, careZones, noGoZones, sosScheme);
    }

    /**
     * Counts care zones that are enabled. A zone is enabled only when it has a non-empty name and
     * a positive radius. For example, zones named "School" with radius 200, "" with radius 100,
     * and "Park" with radius 0 give a count of 1. A null list counts as 0.
     */
    private int getCareZonesCount() {
        int count = 0;
        if (careZones != null) {
            for (CircularZone careZone : careZones) {
                if (!TextUtils.isEmpty(careZone.zoneName) && careZone.radius > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns 1 or 0 using the same test as the care zones: not null, non-empty name, and radius
     * greater than 0.
     */
    private int getHomeZoneCount() {
        return (homeZone != null && !TextUtils.isEmpty(homeZone.zoneName) && homeZone.radius > 0) ? 1 : 0;
    }

    /**
     * Counts no-go zones by the same rule as getCareZonesCount: non-empty name and positive
     * radius. A null list counts as 0.
     */
    private int getNoGoZonesCount() {
        int count = 0;
        if (noGoZones != null) {
            for (CircularZone noGoZone : noGoZones) {
                if (!TextUtils.isEmpty(noGoZone.zoneName) && noGoZone.radius > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Gson serializes this object's fields, including the private capa, to a string, which is then
     * parsed into an org.json JSONObject. A malformed intermediate string would surface as
     * JSONException.
     */
    public JSONObject convertToJsonObject() throws JSONException {
        Gson gson = new Gson();
        //Convert Object to JSON
        String json = gson.toJson(this);
        return new JSONObject(json);
    }


    /**
     * Compares all fields. Primitives are checked first, then each reference is compared
     * null-safely. The zone lists are compared with ArrayList.equals, which is order-sensitive. So
     * the same zones in a different slot order are unequal, which matches the slot-based zone ids.
     * hashCode uses the same set of fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TrackerItem that = (TrackerItem) o;

        if (ctrlOs != that.ctrlOs) return false;
        if (rptTmIntvlInSec != that.rptTmIntvlInSec) return false;
        if (rptMinMovInMeter != that.rptMinMovInMeter) return false;
        if (capa != that.capa) return false;
        if (enfTrkExpTS != that.enfTrkExpTS) return false;
        if (trackerLocType != that.trackerLocType) return false;
        if (trackerLoginStatus != that.trackerLoginStatus) return false;
        if (trackerBatLv != that.trackerBatLv) return false;
        if (objectId != null ? !objectId.equals(that.objectId) : that.objectId != null) return false;
        if (trackerName != null ? !trackerName.equals(that.trackerName) : that.trackerName != null)
            return false;
        if (trackerUsername != null ? !trackerUsername.equals(that.trackerUsername) : that.trackerUsername != null)
            return false;
        if (trackerTelNumber != null ? !trackerTelNumber.equals(that.trackerTelNumber) : that.trackerTelNumber != null)
            return false;
        if (trackerPhotoFile != null ? !trackerPhotoFile.equals(that.trackerPhotoFile) : that.trackerPhotoFile != null)
            return false;
        if (ctrlUsername != null ? !ctrlUsername.equals(that.ctrlUsername) : that.ctrlUsername != null)
            return false;
        if (ctrlTelNumber != null ? !ctrlTelNumber.equals(that.ctrlTelNumber) : that.ctrlTelNumber != null)
            return false;
        if (billingData != null ? !billingData.equals(that.billingData) : that.billingData != null)
            return false;
        if (allowedDayTime != null ? !allowedDayTime.equals(that.allowedDayTime) : that.allowedDayTime != null)
            return false;
        if (sosScheme != null ? !sosScheme.equals(that.sosScheme) : that.sosScheme != null) return false;
        if (homeZone != null ? !homeZone.equals(that.homeZone) : that.homeZone != null) return false;
        if (careZones != null ? !careZones.equals(that.careZones) : that.careZones != null)
            return false;
        return noGoZones != null ? noGoZones.equals(that.noGoZones) : that.noGoZones == null;

    }

    /**
     * Compares everything equals compares except these: trackerLocType, trackerLoginStatus and
     * trackerBatLv are skipped, and trackerUsername and allowedDayTime are also not checked. So a
     * changed battery level alone still reports true. The type check and null handling match
     * equals.
     */
    public boolean equalsExceptStatusParameters(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TrackerItem that = (TrackerItem) o;

        if (ctrlOs != that.ctrlOs) return false;
        if (rptTmIntvlInSec != that.rptTmIntvlInSec) return false;
        if (rptMinMovInMeter != that.rptMinMovInMeter) return false;
        if (capa != that.capa) return false;
        if (enfTrkExpTS != that.enfTrkExpTS) return false;
        if (objectId != null ? !objectId.equals(that.objectId) : that.objectId != null) return false;
        if (trackerName != null ? !trackerName.equals(that.trackerName) : that.trackerName != null)
            return false;
        if (trackerTelNumber != null ? !trackerTelNumber.equals(that.trackerTelNumber) : that.trackerTelNumber != null)
            return false;
        if (trackerPhotoFile != null ? !trackerPhotoFile.equals(that.trackerPhotoFile) : that.trackerPhotoFile != null)
            return false;
        if (ctrlUsername != null ? !ctrlUsername.equals(that.ctrlUsername) : that.ctrlUsername != null)
            return false;
        if (ctrlTelNumber != null ? !ctrlTelNumber.equals(that.ctrlTelNumber) : that.ctrlTelNumber != null)
            return false;
        if (billingData != null ? !billingData.equals(that.billingData) : that.billingData != null)
            return false;
        if (sosScheme != null ? !sosScheme.equals(that.sosScheme) : that.sosScheme != null) return false;
        if (homeZone != null ? !homeZone.equals(that.homeZone) : that.homeZone != null) return false;
        if (careZones != null ? !careZones.equals(that.careZones) : that.careZones != null)
            return false;
        return noGoZones != null ? noGoZones.equals(that.noGoZones) : that.noGoZones == null;

    }


    /**
     * Maps each field back to the column names read by fromCursor. Nested objects that are null
     * leave their columns out entirely instead of writing nulls.
     */
    public ContentValues getContentValues() {
        ContentValues newTrkValues = new ContentValues();
        newTrkValues.put("object_id", objectId);
        newTrkValues.put("name", trackerName);
        newTrkValues.put("username", trackerUsername);
        newTrkValues.put("tel_num", trackerTelNumber);
        newTrkValues.put("photo_file", trackerPhotoFile);
        newTrkValues.put("controller_username", ctrlUsername);
        newTrkValues.put("controller_tel_num", ctrlTelNumber);
        newTrkValues.put("controller_os_id", ctrlOs);
        newTrkValues.put("ordi_interval", rptTmIntvlInSec);
        newTrkValues.put("ordi_min_movement", rptMinMovInMeter);
        newTrkValues.put("capability", capa);
        newTrkValues.put("enf_trk_exp_time", enfTrkExpTS);
        newTrkValues.put("loc_type", trackerLocType);
        newTrkValues.put("login_status", trackerLoginStatus);
        newTrkValues.put("battery_level", trackerBatLv);
        // When billingData is null, none of the four billing columns are put, so an update built
        // from this leaves those columns untouched.
        if (billingData != null) {
            newTrkValues.put("bill_status", billingData.status);
            newTrkValues.put("bill_order_num", billingData.orderNumber);
            newTrkValues.put("bill_exp_time", billingData.expTSStr);
            newTrkValues.put("pairing_state", billingData.getPairingState());
        }
        if (allowedDayTime != null) {
            newTrkValues.put("allowed_days_msk", allowedDayTime.daysMask);
            newTrkValues.put("allowed_start_time", allowedDayTime.startTSO);
            newTrkValues.put("allowed_end_time", allowedDayTime.endTSO);
        }
        if (sosScheme != null) {
            newTrkValues.put("sos_interval", sosScheme.sosLocRptTmItvlInSec);
            newTrkValues.put("pri_wait_time", sosScheme.sosPriWaitingTime);
            // The cases fall through on purpose: size 3 writes slot 3, then slot 2, then slot 1.
            // For example, a size of 2 writes sos_reci_2 and sos_reci_1 and leaves the sos_reci_3
            // columns absent. Sizes above 3 throw, because the table has only three recipient
            // slots.
            switch(sosScheme.sosPriorityEntities.size()) {
                case 3:
                    newTrkValues.put("sos_reci_3_name", sosScheme.sosPriorityEntities.get(2).recpntName);
                    newTrkValues.put("sos_reci_3_tel_num", sosScheme.sosPriorityEntities.get(2).recpntTelNumber);
                    newTrkValues.put("sos_reci_3_noti_method", sosScheme.sosPriorityEntities.get(2).sosNotiMethod);
                case 2:
                    newTrkValues.put("sos_reci_2_name", sosScheme.sosPriorityEntities.get(1).recpntName);
                    newTrkValues.put("sos_reci_2_tel_num", sosScheme.sosPriorityEntities.get(1).recpntTelNumber);
                    newTrkValues.put("sos_reci_2_noti_method", sosScheme.sosPriorityEntities.get(1).sosNotiMethod);
                case 1:
                    newTrkValues.put("sos_reci_1_name", sosScheme.sosPriorityEntities.get(0).recpntName);
                    newTrkValues.put("sos_reci_1_tel_num", sosScheme.sosPriorityEntities.get(0).recpntTelNumber);
                    newTrkValues.put("sos_reci_1_noti_method", sosScheme.sosPriorityEntities.get(0).sosNotiMethod);
                    break;
                // An empty recipient list writes no recipient columns.
                case 0:
                    break;
                default:
                    throw new UnsupportedOperationException("SPE size is out of range.");
            }
        }
        if (homeZone != null) {
            newTrkValues.put("home_name", homeZone.zoneName);
            newTrkValues.put("home_lati", homeZone.lati);
            newTrkValues.put("home_longi", homeZone.longi);
            newTrkValues.put("home_radius", homeZone.radius);
        }
        if (careZones != null) {
            // Same fall-through layout as the SOS recipients. List position i goes to the
            // care_(i+1) columns, and more than three zones throws.
            switch (careZones.size()) {
                case 3:
                    newTrkValues.put("care_3_name", careZones.get(2).zoneName);
                    newTrkValues.put("care_3_lati", careZones.get(2).lati);
                    newTrkValues.put("care_3_longi", careZones.get(2).longi);
                    newTrkValues.put("care_3_radius", careZones.get(2).radius);
                case 2:
                    newTrkValues.put("care_2_name", careZones.get(1).zoneName);
                    newTrkValues.put("care_2_lati", careZones.get(1).lati);
                    newTrkValues.put("care_2_longi", careZones.get(1).longi);
                    newTrkValues.put("care_2_radius", careZones.get(1).radius);
                case 1:
                    newTrkValues.put("care_1_name", careZones.get(0).zoneName);
                    newTrkValues.put("care_1_lati", careZones.get(0).lati);
                    newTrkValues.put("care_1_longi", careZones.get(0).longi);
                    newTrkValues.put("care_1_radius", careZones.get(0).radius);
                    break;
                case 0:
                    break;
                default:
                    throw new UnsupportedOperationException("CZ size is out of range.");
            }
        }
        if (noGoZones != null) {
            // Same fall-through layout. No-go list position i goes to the nogo_(i+1) columns, and
            // more than three zones throws.
            switch (noGoZones.size()) {
                case 3:
                    newTrkValues.put("nogo_3_name", noGoZones.get(2).zoneName);
                    newTrkValues.put("nogo_3_lati", noGoZones.get(2).lati);
                    newTrkValues.put("nogo_3_longi", noGoZones.get(2).longi);
                    newTrkValues.put("nogo_3_radius", noGoZones.get(2).radius);
                case 2:
                    newTrkValues.put("nogo_2_name", noGoZones.get(1).zoneName);
                    newTrkValues.put("nogo_2_lati", noGoZones.get(1).lati);
                    newTrkValues.put("nogo_2_longi", noGoZones.get(1).longi);
                    newTrkValues.put("nogo_2_radius", noGoZones.get(1).radius);
                case 1:
                    newTrkValues.put("nogo_1_name", noGoZones.get(0).zoneName);
                    newTrkValues.put("nogo_1_lati", noGoZones.get(0).lati);
                    newTrkValues.put("nogo_1_longi", noGoZones.get(0).longi);
                    newTrkValues.put("nogo_1_radius", noGoZones.get(0).radius);
                    break;
                case 0:
                    break;
                default:
                    throw new UnsupportedOperationException("NGZ size is out of range.");
            }
        }
        return newTrkValues;
    }

    /**
     * Returns the ids of zones that are switched off, using 0 for home, 1 to 3 for care and 4 to 6
     * for no-go. A zone is listed when its name is empty or its radius is exactly 0. A null zone
     * or a null list adds nothing. The loops read positions 0 to 2 directly, so each non-null list
     * must hold at least three entries, which fromCursor guarantees.
     */
    public ArrayList<Integer> getDisabledZoneIdList() {
        ArrayList<Integer> disabledZoneIdList = new ArrayList<>();
        // home zone
        if (homeZone != null) {
            // The test here is radius == 0, while the count methods require radius > 0. A negative
            // radius is therefore neither listed as disabled nor counted as enabled.
            if (TextUtils.isEmpty(homeZone.zoneName) || homeZone.radius == 0) {
                disabledZoneIdList.add(0);
            } // otherwise, enabled
        } // otherwise, enabled
        // care zone
        if (careZones != null) {
            for (int i = 0; i < 3; i++) {
                if (TextUtils.isEmpty(careZones.get(i).zoneName) || careZones.get(i).radius == 0) {
                    // Example: careZones.get(1) with radius 0 adds id 2.
                    disabledZoneIdList.add(0 + i + 1); // src index 0 -> tgt index 1
                } // otherwise, enabled
            }
        } // otherwise, enabled
        if (noGoZones != null) {
            for (int i = 0; i < 3; i++) {
                if (TextUtils.isEmpty(noGoZones.get(i).zoneName) || noGoZones.get(i).radius == 0) {
                    // Example: noGoZones.get(0) with an empty name adds id 4.
                    disabledZoneIdList.add(0 + i + 4); // src index 0 -> tgt index 4
                } // otherwise, enabled
            }
        } // otherwise, enabled

        return disabledZoneIdList;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one side without the
     * other shifts every later value. Nested Parcelables use their own class loaders, and the
     * lists are rebuilt through CircularZone.CREATOR.
     */
    protected TrackerItem(Parcel in) {
        objectId = in.readString();
        trackerName = in.readString();
        trackerUsername = in.readString();
        trackerTelNumber = in.readString();
        trackerPhotoFile = in.readString();
        ctrlUsername = in.readString();
        ctrlTelNumber = in.readString();
        ctrlOs = in.readInt();
        rptTmIntvlInSec = in.readInt();
        rptMinMovInMeter = in.readInt();
        capa = in.readInt();
        enfTrkExpTS = in.readLong();
        trackerLocType = in.readInt();
        trackerLoginStatus = in.readInt();
        trackerBatLv = in.readInt();
        billingData = in.readParcelable(BillingData.class.getClassLoader());
        allowedDayTime = in.readParcelable(AllowedDayTime.class.getClassLoader());
        sosScheme = in.readParcelable(SosPriorityScheme.class.getClassLoader());
        homeZone = in.readParcelable(CircularZone.class.getClassLoader());
        careZones = in.createTypedArrayList(CircularZone.CREATOR);
        noGoZones = in.createTypedArrayList(CircularZone.CREATOR);
    }

    /**
     * Used by Parcel to rebuild TrackerItem instances and arrays.
     */
    public static final Creator<TrackerItem> CREATOR = new Creator<TrackerItem>() {
        @Override
        public TrackerItem createFromParcel(Parcel in ) {
            return new TrackerItem(in );
        }

        @Override
        public TrackerItem[] newArray(int size) {
            return new TrackerItem[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Copy constructor. Scalar and String fields are assigned directly, and nested objects go
     * through their copy constructors. The source must have non-null careZones and noGoZones,
     * because calling size() on a null list throws NullPointerException. Lists larger than three
     * throw before anything is copied into this item's lists.
     */
    public TrackerItem(TrackerItem trkItem) {
        objectId = trkItem.objectId;
        trackerName = trkItem.trackerName;
        trackerUsername = trkItem.trackerUsername;
        trackerTelNumber = trkItem.trackerTelNumber;
        trackerPhotoFile = trkItem.trackerPhotoFile;
        ctrlUsername = trkItem.ctrlUsername;
        ctrlTelNumber = trkItem.ctrlTelNumber;
        ctrlOs = trkItem.ctrlOs;
        rptTmIntvlInSec = trkItem.rptTmIntvlInSec;
        rptMinMovInMeter = trkItem.rptMinMovInMeter;
        capa = trkItem.capa;
        enfTrkExpTS = trkItem.enfTrkExpTS;
        trackerLocType = trkItem.trackerLocType;
        trackerLoginStatus = trkItem.trackerLoginStatus;
        trackerBatLv = trkItem.trackerBatLv;
        billingData = new BillingData(trkItem.billingData);
        allowedDayTime = new AllowedDayTime(trkItem.allowedDayTime);
        sosScheme = new SosPriorityScheme(trkItem.sosScheme);
        homeZone = new CircularZone(trkItem.homeZone);
        if (trkItem.careZones.size() > 3) {
            throw new UnsupportedOperationException("CZ size is out of range.");
        }
        // Builds a new ArrayList so later changes to the source's list do not affect this item's
        // list.
        careZones = new ArrayList<>();
        for (CircularZone zone : trkItem.careZones) {
            careZones.add(new CircularZone(zone));
        }
        if (trkItem.noGoZones.size() > 3) {
            throw new UnsupportedOperationException("NGZ size is out of range.");
        }
        noGoZones = new ArrayList<>();
        for (CircularZone zone : trkItem.noGoZones) {
            noGoZones.add(new CircularZone(zone));
        }
    }

    /**
     * Leaves every reference null and every number 0. Methods that dereference billingData,
     * allowedDayTime, sosScheme or the zones will throw until those are set.
     */
    public TrackerItem() {}

    /**
     * Main constructor, also used by fromCursor. Nested objects pass through their copy
     * constructors. Zone lists larger than three throw UnsupportedOperationException, and null
     * zone lists throw NullPointerException at size(). The checks run before the new lists are
     * built.
     */
    public TrackerItem(String trkObjId, String trkName, String trkUsername, String trkTelNum, String trkPhotoFile,
                       String ctrlUsername, String ctrlTelNum, int ctrlOs, int rptTmInSec, int rptMinMovInMeter,
                       int capa, long enfTrkExpTS, int trkLocType, int trkLoginStatus, int trkBatLv,
                       BillingData billingData, AllowedDayTime allowedDayTime, CircularZone homeZone,
                       ArrayList<CircularZone> careZones, ArrayList<CircularZone> noGoZones,
                       SosPriorityScheme sosPriorityScheme) {
        objectId = trkObjId;
        trackerName = trkName;
        trackerUsername = trkUsername;
        trackerTelNumber = trkTelNum;
        trackerPhotoFile = trkPhotoFile;
        this.ctrlUsername = ctrlUsername;
        ctrlTelNumber = ctrlTelNum;
        this.ctrlOs = ctrlOs;
        rptTmIntvlInSec = rptTmInSec;
        this.rptMinMovInMeter = rptMinMovInMeter;
        this.capa = capa;
        this.enfTrkExpTS = enfTrkExpTS;
        trackerLocType = trkLocType;
        trackerLoginStatus = trkLoginStatus;
        trackerBatLv = trkBatLv;
        this.billingData = new BillingData(billingData);
        this.allowedDayTime = new AllowedDayTime(allowedDayTime);
        this.sosScheme = new SosPriorityScheme(sosPriorityScheme);
        this.homeZone = new CircularZone(homeZone);

        if (careZones.size() > 3) {
            throw new UnsupportedOperationException("CZ size is out of range.");
        }
        this.careZones = new ArrayList<>();
        for (CircularZone zone : careZones) {
            this.careZones.add(new CircularZone(zone));
        }
        if (noGoZones.size() > 3) {
            throw new UnsupportedOperationException("NZ size is out of range.");
        }
        this.noGoZones = new ArrayList<>();
        for (CircularZone zone : noGoZones) {
            this.noGoZones.add(new CircularZone(zone));
        }
    }

    /**
     * Returns the number of enabled zones, from 0 to 7. Example: a named home with radius 100, two
     * valid care zones and no valid no-go zones gives 1 + 2 + 0 = 3.
     */
    public int getTotalZonesCount() {
        return getHomeZoneCount() + getCareZonesCount() + getNoGoZonesCount();
    }

    /**
     * Maps a zone id (0 home, 1 to 3 care, 4 to 6 no-go) to that zone's name. Any other index
     * returns "". Ids 1 to 6 read list positions directly, so the matching list must be long
     * enough or get throws IndexOutOfBoundsException.
     */
    public String getZoneNameString(Context context, int index) {
        String zoneName = "";
        switch(index) {
            case 0:
                zoneName = homeZone.zoneName;
                break;
            case 1:
                zoneName = careZones.get(0).zoneName;
                break;
            case 2:
                zoneName = careZones.get(1).zoneName;
                break;
            case 3:
                zoneName = careZones.get(2).zoneName;
                break;
            case 4:
                zoneName = noGoZones.get(0).zoneName;
                break;
            case 5:
                zoneName = noGoZones.get(1).zoneName;
                break;
            case 6:
                zoneName = noGoZones.get(2).zoneName;
                break;
        }
        return zoneName;
    }

    /**
     * Builds a two-part summary: a days line, then a time line on a new line. The time line is
     * added only when at least one day is allowed. An all-days mask and a zero mask get dedicated
     * strings. Any other mask lists day names in Sunday-to-Saturday order, each followed by a
     * space except Saturday.
     */
    public String getPrivacyPermittedDaysNTimeRangeStr(Context context) {
        String permittedSummaryStr = "";
        // 0x7F has the low seven bits set, one per weekday, which selects the every-day wording.
        if (allowedDayTime.getDaysMask() == 0x7F) {
            permittedSummaryStr += context.getString(R.string._7_Days_A_Week);
        }
        else if (allowedDayTime.getDaysMask() == 0) {
            permittedSummaryStr += context.getString(R.string.Not_Permitted_Throughout_The_Week);
        }
        else {
            if (allowedDayTime.isWeekDayMaskEnabled(Calendar.SUNDAY)) {
                permittedSummaryStr += context.getString(R.string.DAY_Sunday) + " ";
            }
            if (allowedDayTime.isWeekDayMaskEnabled(Calendar.MONDAY)) {
                permittedSummaryStr += context.getString(R.string.DAY_Monday) + " ";
            }
            if (allowedDayTime.isWeekDayMaskEnabled(Calendar.TUESDAY)) {
                permittedSummaryStr += context.getString(R.string.DAY_Tuesday) + " ";
            }
            if (allowedDayTime.isWeekDayMaskEnabled(Calendar.WEDNESDAY)) {
                permittedSummaryStr += context.getString(R.string.DAY_Wednesday) + " ";
            }
            if (allowedDayTime.isWeekDayMaskEnabled(Calendar.THURSDAY)) {
                permittedSummaryStr += context.getString(R.string.DAY_Thursday) + " ";
            }
            if (allowedDayTime.isWeekDayMaskEnabled(Calendar.FRIDAY)) {
                permittedSummaryStr += context.getString(R.string.DAY_Friday) + " ";
            }
            if (allowedDayTime.isWeekDayMaskEnabled(Calendar.SATURDAY)) {
                permittedSummaryStr += context.getString(R.string.DAY_Saturday); // last item
            }
        }
        if (allowedDayTime.getDaysMask() != 0) {
            // A start offset of 0 with an end offset of 24 hours (86,400,000 ms) is shown as all
            // day. Any other pair is shown as a clock range.
            if (allowedDayTime.getStartTimeStampOffset() == 0L &&
                    allowedDayTime.getEndTimeStampOffset() == TimeUnit.HOURS.toMillis(24)) {
                permittedSummaryStr += "\n" + context.getString(R.string.TwentyFour_Hours_A_Day);
            } else {
                // The offsets are relative to local midnight. Example: a start of 28,800,000 ms
                // and an end of 64,800,000 ms are added to the start of today and formatted as an
                // 8:00 to 18:00 range.
                long startTimeStamp = allowedDayTime.getStartTimeStampOffset() + AppUtils.startOfToday();
                long endTimeStamp = allowedDayTime.getEndTimeStampOffset() + AppUtils.startOfToday();
                permittedSummaryStr += "\n" + AppUtils.formatDateShort(context, startTimeStamp) + " ~ " + AppUtils.formatDateShort(context, endTimeStamp);
            }
        }

        return permittedSummaryStr;
    }

    /**
     * Replaces billingData with the result of the BillingData copy constructor applied to the
     * argument.
     */
    public void setBillingData(final BillingData billingData) {
        this.billingData = new BillingData(billingData);
    }

    /**
     * The stored expiry string is decrypted with ctrlUsername as the key input, and the plaintext
     * is parsed as epoch milliseconds. Crypto failures propagate as the declared exceptions.
     * Non-numeric plaintext throws NumberFormatException from Long.valueOf.
     */
    public long getServicePeriodExpiryTimeStampValue() throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
                                                                 InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
                                                                 BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String decryptedExpTSStr = CipherUtils.decrypt(ctrlUsername, billingData.getExpiryTimeStampStr());
        return Long.valueOf(decryptedExpTSStr);
    }

    /**
     * An empty expiry string means not expired, and the && short-circuit skips decryption entirely
     * in that case. Otherwise the service is expired once the decrypted time is at or before the
     * current time.
     */
    public boolean isServicePeriodExpired() throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
                                                         InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
                                                         BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return !TextUtils.isEmpty(billingData.getExpiryTimeStampStr())
                && getServicePeriodExpiryTimeStampValue() <= System.currentTimeMillis();
    }

    /**
     * True only when pairing state is 0, status is 1, and the service period has not expired. Any
     * exception from the decrypt-and-parse path is printed and treated as not valid, so it returns
     * false.
     */
    public boolean isPaidUserAndValidServicePeriodUser() {
        if (billingData.getPairingState() == 0 &&
                billingData.getStatus() == 1) {
            try {
                return !isServicePeriodExpired();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * True as soon as any home, care or no-go zone has a positive radius. Unlike the count
     * methods, the zone name is ignored here. Null zones or lists are skipped.
     */
    public boolean isAnyZoneRadiusNonZero() {
        // home zone
        if (homeZone != null) {
            if (homeZone.radius > 0) {
                return true;
            }
        }
        // care zone
        if (careZones != null) {

            for (CircularZone aZone: careZones) {
                if (aZone.radius > 0) {
                    return true;
                }
            }
        }
        // no go zone
        if (noGoZones != null) {
            for (CircularZone aZone: noGoZones) {
                if (aZone.radius > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Turns a comma-separated list of zone ids into their names, joined with ", ". Example: "0,5"
     * gives the home name, a comma and a space, then the second no-go zone's name. Ids outside 0
     * to 6 are skipped. A single match is returned alone, and no matches return "".
     */
    public String getTriggeredGeofenceZoneNamesString(Context context, String geofenceZoneIds) {
        String[] idArray = TextUtils.split(geofenceZoneIds, ",");
        List<String> zoneNameList = new ArrayList<>();
        for (String aId: idArray) {
            // Integer.valueOf throws NumberFormatException for any token that is not a plain
            // integer, including one with spaces, such as " 4" after "0, 4".
            switch(Integer.valueOf(aId)) {
                case 0:
                    zoneNameList.add(homeZone.zoneName);
                    break;
                case 1:
                    zoneNameList.add(careZones.get(0).zoneName);
                    break;
                case 2:
                    zoneNameList.add(careZones.get(1).zoneName);
                    break;
                case 3:
                    zoneNameList.add(careZones.get(2).zoneName);
                    break;
                case 4:
                    zoneNameList.add(noGoZones.get(0).zoneName);
                    break;
                case 5:
                    zoneNameList.add(noGoZones.get(1).zoneName);
                    break;
                case 6:
                    zoneNameList.add(noGoZones.get(2).zoneName);
                    break;
                default:
                    break;
            }
        }
        if (zoneNameList.size() > 1) {
            return TextUtils.join(", ", zoneNameList);
        } else if (zoneNameList.size() == 1) {
            return zoneNameList.get(0);
        } else {
            return "";
        }
    }

    /**
     * True when at least one recipient has a non-zero notification method and a non-empty phone
     * number. If none qualify, a non-empty controller phone number is enough. Unlike the method
     * below, this check reads the whole list and never changes sosScheme.
     */
    public boolean isValidTelephonyDataForSosRequest(Context context) {
        int recpntCount = 0;
        if (sosScheme.sosPriorityEntities.size() > 0) {

            for (SosPriorityEntity sosPriorityEntity: sosScheme.sosPriorityEntities) {

                if (sosPriorityEntity.sosNotiMethod != 0 &&
                        !TextUtils.isEmpty(sosPriorityEntity.recpntTelNumber)) {
                    recpntCount++;
                }
            }
        }
        if (recpntCount == 0) {
            // when the user has not specified a valid SOS recipient, the controller has to be notified
            if (!TextUtils.isEmpty(ctrlTelNumber)) {
                recpntCount++;
            }
        }
        return recpntCount > 0;
    }

    /**
     * Returns the first three recipients that have a non-zero notification method and a phone
     * number, keeping their order. If none qualify and the controller has a phone number,
     * sosScheme itself is replaced by a one-entry scheme for the controller, and that entry is
     * returned. If neither applies, the list is empty.
     */
    public ArrayList<SosPriorityEntity> getValidSosPriorityEntitiesOrControllerEntity(Context context) {
        ArrayList<SosPriorityEntity> validSosPriorityEntities = new ArrayList<>();
        if (sosScheme.sosPriorityEntities.size() > 0) {

            // Reads at most three entries, and never more than the list holds.
            for (int i = 0; i < Math.min(3, sosScheme.sosPriorityEntities.size()); i++) {
                if (sosScheme.sosPriorityEntities.get(i).sosNotiMethod != 0 &&
                        !TextUtils.isEmpty(sosScheme.sosPriorityEntities.get(i).recpntTelNumber)) {
                    validSosPriorityEntities.add(sosScheme.sosPriorityEntities.get(i));
                }
            }
        }
        if (validSosPriorityEntities.size() == 0) {
            // when the user has not specified a valid SOS recipient, the controller will be notified
            if (!TextUtils.isEmpty(ctrlTelNumber)) {
                // Both resource arrays must exist. sosPriWaitingTimeValueSet is read at index 2,
                // so it needs at least three values, and sosTimeIntervalValueSet needs at least
                // one.
                int[] sosTimeIntervalValueSet = context.getResources().getIntArray(R.array.sosTimeIntervalValueSet);
                int[] sosPriWaitingTimeValueSet = context.getResources().getIntArray(R.array.sosPriWaitingTimeValueSet);
                // Specify myself as SOS recipient
                ArrayList<SosPriorityEntity> myselfEntity = new ArrayList<SosPriorityEntity>();
                // The controller's own number becomes the only recipient, with notification method
                // 1.
                myselfEntity.add(0, new SosPriorityEntity(context.getString(R.string.My_Phone_Number), ctrlTelNumber, 1));
                // This replacement persists on the item. Later calls to getContentValues write
                // only the sos_reci_1 columns, because the list size is now 1, and equals sees the
                // new scheme.
                sosScheme = new SosPriorityScheme(sosTimeIntervalValueSet[0], sosPriWaitingTimeValueSet[2], myselfEntity);
                validSosPriorityEntities.add(sosScheme.sosPriorityEntities.get(0));
            }
        }
        return validSosPriorityEntities;
    }

    /**
     * Writes fields in the same order the Parcel constructor reads them. Any added field must go
     * into both at the same position.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(objectId);
        out.writeString(trackerName);
        out.writeString(trackerUsername);
        out.writeString(trackerTelNumber);
        out.writeString(trackerPhotoFile);
        out.writeString(ctrlUsername);
        out.writeString(ctrlTelNumber);
        out.writeInt(ctrlOs);
        out.writeInt(rptTmIntvlInSec);
        out.writeInt(rptMinMovInMeter);
        out.writeInt(capa);
        out.writeLong(enfTrkExpTS);
        out.writeInt(trackerLocType);
        out.writeInt(trackerLoginStatus);
        out.writeInt(trackerBatLv);
        out.writeParcelable(billingData, flags);
        out.writeParcelable(allowedDayTime, flags);
        out.writeParcelable(sosScheme, flags);
        out.writeParcelable(homeZone, flags);
        out.writeTypedList(careZones);
        out.writeTypedList(noGoZones);
    }

    /**
     * Combines the same fields that equals compares, using the usual multiply-by-31 fold. The long
     * enfTrkExpTS is folded by XOR-ing its high and low 32 bits. Equal items therefore hash
     * equally. Items that are equal only under equalsExceptStatusParameters may still hash
     * differently.
     */
    @Override
    public int hashCode() {
        int result = objectId != null ? objectId.hashCode() : 0;
        result = 31 * result + (trackerName != null ? trackerName.hashCode() : 0);
        result = 31 * result + (trackerUsername != null ? trackerUsername.hashCode() : 0);
        result = 31 * result + (trackerTelNumber != null ? trackerTelNumber.hashCode() : 0);
        result = 31 * result + (trackerPhotoFile != null ? trackerPhotoFile.hashCode() : 0);
        result = 31 * result + (ctrlUsername != null ? ctrlUsername.hashCode() : 0);
        result = 31 * result + (ctrlTelNumber != null ? ctrlTelNumber.hashCode() : 0);
        result = 31 * result + ctrlOs;
        result = 31 * result + rptTmIntvlInSec;
        result = 31 * result + rptMinMovInMeter;
        result = 31 * result + capa;
        result = 31 * result + (int) (enfTrkExpTS ^ (enfTrkExpTS >>> 32));
        result = 31 * result + trackerLocType;
        result = 31 * result + trackerLoginStatus;
        result = 31 * result + trackerBatLv;
        result = 31 * result + (billingData != null ? billingData.hashCode() : 0);
        result = 31 * result + (allowedDayTime != null ? allowedDayTime.hashCode() : 0);
        result = 31 * result + (sosScheme != null ? sosScheme.hashCode() : 0);
        result = 31 * result + (homeZone != null ? homeZone.hashCode() : 0);
        result = 31 * result + (careZones != null ? careZones.hashCode() : 0);
        result = 31 * result + (noGoZones != null ? noGoZones.hashCode() : 0);
        return result;
    }
}
