/*
 * Holds the column-name lists for two tables: one row per recorded location fix and one row per
 * tracker with its settings. Each list is a public static array of plain strings, and the class
 * keeps no state beyond these two constants.
 */
package com.cyvenex.geo_quest.geofamily.database;

/**
 * The list of columns in database.
 *
 */

public final class DatabaseColumns {

    /**
     * Column names for a location record, with "_id" first. If the array is passed as a query
     * projection, cursor column indexes follow this order: for example, index 1 is "latitude" and
     * index 2 is "longitude". Reordering the entries would shift every index after the change.
     */
    public static final String locationColumns[] = {
            "_id",
            "latitude",
            "longitude",
            "datetime",
            "altitude",
            "speed",
            "bearing",
            "accuracy",
            "elapsed_time",
            "probable_activity",
            "loc_type",
            "battery_level",
            "charging_on",
            "address",
            "cause",
            "cause_ext",
            "msg",
            "sent",
            "trackeritemobjectid",
            "stayTime",
            "fakeGpsOn"
    };

    /**
     * Column names for a tracker record, with "_id" first. The zone columns come in groups of four
     * (name, lati, longi, radius): one group for home, then three "care" and three "nogo" groups.
     * Each of the three "sos_reci" recipients has three columns: name, tel_num and noti_method.
     */
    public static final String trackerColumns[] = {
            "_id",
            "object_id",
            "name",
            "username",
            "tel_num",
            "photo_file",
            "controller_username",
            "controller_tel_num",
            "controller_os_id",
            "ordi_interval",
            "ordi_min_movement",
            "capability",
            "enf_trk_exp_time",
            "loc_type",
            "login_status",
            "battery_level",
            "bill_status",
            "bill_order_num",
            "bill_exp_time",
            "pairing_state",
            "allowed_days_msk",
            "allowed_start_time",
            "allowed_end_time",
            "home_name",
            "home_lati",
            "home_longi",
            "home_radius",
            "care_1_name",
            "care_1_lati",
            "care_1_longi",
            "care_1_radius",
            "care_2_name",
            "care_2_lati",
            "care_2_longi",
            "care_2_radius",
            "care_3_name",
            "care_3_lati",
            "care_3_longi",
            "care_3_radius",
            "nogo_1_name",
            "nogo_1_lati",
            "nogo_1_longi",
            "nogo_1_radius",
            "nogo_2_name",
            "nogo_2_lati",
            "nogo_2_longi",
            "nogo_2_radius",
            "nogo_3_name",
            "nogo_3_lati",
            "nogo_3_longi",
            "nogo_3_radius",
            "sos_interval",
            "pri_wait_time",
            "sos_reci_1_name",
            "sos_reci_1_tel_num",
            "sos_reci_1_noti_method",
            "sos_reci_2_name",
            "sos_reci_2_tel_num",
            "sos_reci_2_noti_method",
            "sos_reci_3_name",
            "sos_reci_3_tel_num",
            "sos_reci_3_noti_method"
    };

}
