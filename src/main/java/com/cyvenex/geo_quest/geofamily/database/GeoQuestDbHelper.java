/*
 * Opens and versions the app's SQLite database, which holds a waypoints table of recorded location
 * points and a trackers table of per-tracker settings. Callers get the helper through getInstance,
 * which stores it on the MyApplication object so later callers get that same helper back. A new
 * database gets both tables from onCreate, which then runs onUpgrade from version 1 to 3. An
 * existing database at a lower version gets only onUpgrade, which adds missing tracker columns one
 * version step at a time. onUpgrade reads a resource through the context kept by the constructor.
 */
package com.cyvenex.geo_quest.geofamily.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;

public class GeoQuestDbHelper extends SQLiteOpenHelper{

    private final String className = this.getClass().getSimpleName();
    /**
     * application context saved by getInstance; onUpgrade reads the default for ordi_min_movement
     * from its resources.
     */
    private final Context context;
    private GeoQuestDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
        super(context, name, factory, version);
        this.context = context;
    }

    /**
     * creates a singleton database helper instance on first call, kept in the application object
     * @param context context
     * @return geo quest db helper
     */
    public static synchronized GeoQuestDbHelper getInstance(Context context){
        // the cast assumes the application class is MyApplication, otherwise it throws
        // ClassCastException. Because the method is synchronized, two threads calling at once
        // cannot both find null and build two helpers.
        MyApplication theApp = (MyApplication)context.getApplicationContext();
        GeoQuestDbHelper singleDbHelper = theApp.getDatabase();
        if(singleDbHelper == null){
            // only the application context is kept, so the helper, which lives as long as the
            // application object, holds no reference to a short-lived Activity or Service.
            context = context.getApplicationContext();
            // raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
            // oldVersion on the next open; onUpgrade has steps only for versions 1 and 2.
            int dbVersion = 3;
            singleDbHelper = new GeoQuestDbHelper(context, "geoquestmap.db", null, dbVersion);
            theApp.setDatabase(singleDbHelper);
        }
        return singleDbHelper;
    }

    /**
     * only delegates, but since the helper is shared, closing it closes the open database for
     * every holder of the singleton.
     */
    @Override
    public synchronized void close() {
        super.close();
    }

    /**
     * runs when the database file is first created. Every column except _id, stayTime and
     * fakeGpsOn is NOT NULL without a default, so each insert must give them non-null values.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase){
        //create table
        final String SQL_CREATE_WAY_POINT_TABLE = "CREATE TABLE IF NOT EXISTS " +
                "waypoints" + " ("+
                "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "latitude" + " REAL NOT NULL, " +
                "longitude" + " REAL NOT NULL, " +
                "datetime" + " INTEGER NOT NULL, " +
                "altitude" + " INTEGER NOT NULL, " +
                "speed" + " REAL NOT NULL, " +
                "bearing" + " REAL NOT NULL, " +
                "accuracy" + " REAL NOT NULL, " +
                "elapsed_time" + " INTEGER NOT NULL, " +
                "probable_activity" + " INTEGER NOT NULL, " +
                "loc_type" + " INTEGER NOT NULL, " +
                "battery_level" + " INTEGER NOT NULL, " +
                "charging_on" + " INTEGER NOT NULL, " +
                "address" + " TEXT NOT NULL, "+
                "cause" + " INTEGER NOT NULL, " +
                "cause_ext" + " TEXT NOT NULL, " +
                "msg" + " TEXT NOT NULL, " +
                "sent" + " INTEGER NOT NULL, " +
                "trackeritemobjectid" + " TEXT NOT NULL, " +
                "stayTime" + " INTEGER NOT NULL DEFAULT 0, " +
                "fakeGpsOn" + " INTEGER NOT NULL DEFAULT 0 " + ");";
        sqLiteDatabase.execSQL(SQL_CREATE_WAY_POINT_TABLE);

        // identity, controller, interval and billing columns are required, while the home, care
        // and no-go places and the second and third SOS receivers are nullable, so an unused slot
        // stays NULL.
        final String SQL_CREATE_TRACKER_TABLE = "CREATE TABLE IF NOT EXISTS " +
                "trackers" + " (" +
                "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "object_id" + " TEXT NOT NULL, " +
                "name" + " TEXT NOT NULL, " +
                "username" + " TEXT NOT NULL, " +
                "tel_num" + " TEXT NOT NULL, " +
                "photo_file" + " TEXT NOT NULL, " +

                "controller_username" + " TEXT NOT NULL, " +
                "controller_tel_num" + " TEXT NOT NULL, " +
                "controller_os_id" + " INTEGER NOT NULL, " +

                "ordi_interval" + " INTEGER NOT NULL, " +
                "ordi_min_movement" + " INTEGER NOT NULL, " +
                "capability" + " INTEGER NOT NULL DEFAULT 1, " +

                "enf_trk_exp_time" + " INTEGER NOT NULL DEFAULT 0, " +
                "loc_type" + " INTEGER NULL, " +
                "login_status" + " INTEGER NULL, " +
                "battery_level" + " INTEGER NULL, " +

                //these values are used for billing purpose
                "bill_status" + " INTEGER NOT NULL DEFAULT 0, " +
                "bill_order_num" + " TEXT NOT NULL, " +
                "bill_exp_time" + " TEXT NOT NULL, " +

                "pairing_state" + " INTEGER NOT NULL DEFAULT 0, " +

                "allowed_days_msk" + " INTEGER NOT NULL DEFAULT 0, " +
                "allowed_start_time" + " INTEGER NOT NULL DEFAULT 0, " +
                "allowed_end_time" + " INTEGER NOT NULL DEFAULT 0, " +

                //home location
                "home_name" + " TEXT NULL, " +
                "home_lati" + " REAL NULL, " +
                "home_longi" + " REAL NULL, " +
                "home_radius" + " INTEGER NULL, " +

                //three care locations
                "care_1_name" + " TEXT NULL, " +
                "care_1_lati" + " REAL NULL, " +
                "care_1_longi" + " REAL NULL, " +
                "care_1_radius" + " INTEGER NULL, " +
                "care_2_name" + " TEXT NULL, " +
                "care_2_lati" + " REAL NULL, " +
                "care_2_longi" + " REAL NULL, " +
                "care_2_radius" + " INTEGER NULL, " +
                "care_3_name" + " TEXT NULL, " +
                "care_3_lati" + " REAL NULL, " +
                "care_3_longi" + " REAL NULL, " +
                "care_3_radius" + " INTEGER NULL, " +

                //three no-go locations
                "nogo_1_name" + " TEXT NULL, " +
                "nogo_1_lati" + " REAL NULL, " +
                "nogo_1_longi" + " REAL NULL, " +
                "nogo_1_radius" + " INTEGER NULL, " +
                "nogo_2_name" + " TEXT NULL, " +
                "nogo_2_lati" + " REAL NULL, " +
                "nogo_2_longi" + " REAL NULL, " +
                "nogo_2_radius" + " INTEGER NULL, " +
                "nogo_3_name" + " TEXT NULL, " +
                "nogo_3_lati" + " REAL NULL, " +
                "nogo_3_longi" + " REAL NULL, " +
                "nogo_3_radius" + " INTEGER NULL, " +

                "sos_interval" + " INTEGER NOT NULL, " +

                //three receivers for sos message delivery
                "pri_wait_time" + " INTEGER NOT NULL, " +
                "sos_reci_1_name" + " TEXT NOT NULL, " +
                "sos_reci_1_tel_num" + " TEXT NOT NULL, " +
                "sos_reci_1_noti_method" + " INTEGER NOT NULL, " +
                "sos_reci_2_name" + " TEXT NULL, " +
                "sos_reci_2_tel_num" + " TEXT NULL, " +
                "sos_reci_2_noti_method" + " INTEGER NULL, " +
                "sos_reci_3_name" + " TEXT NULL, " +
                "sos_reci_3_tel_num" + " TEXT NULL, " +
                "sos_reci_3_noti_method" + " INTEGER NULL " +
                " );";
        sqLiteDatabase.execSQL(SQL_CREATE_TRACKER_TABLE);

        // the CREATE text above already holds every column the upgrade steps add, so each
        // getColumnIndex check finds it and no ALTER runs; the call changes a new database only if
        // a step adds a column missing from that text.
        this.onUpgrade(sqLiteDatabase, 1, 3);//makes sure that the fields added by onUpgrade() exist
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion){
        if (oldVersion >= newVersion){
            return;
        }

        // each pass applies the step that moves the schema from version to version+1: going from 1
        // to 3 runs case 1 then case 2, going from 2 to 3 runs only case 2, and a version with no
        // case does nothing.
        for (int version = oldVersion; version < newVersion; version++){
            Cursor updateCursor = null;
            try{
                switch (version){
                    case 1:
                        // LIMIT 0 returns no rows but the cursor still carries the table's column
                        // names, which getColumnIndex searches; -1 means the column is absent.
                        updateCursor = database.rawQuery("SELECT * FROM " + "trackers" + " LIMIT 0", null);
                        if (updateCursor != null && updateCursor.getColumnIndex("ordi_min_movement") == -1){
                            // the DEFAULT fills the new column on rows that already exist; its
                            // value is the entry at index 2 of the minMovementMeterValueSet
                            // resource array.
                            database.execSQL("ALTER TABLE " + "trackers" + " ADD COLUMN " + "ordi_min_movement" + " INTEGER NOT NULL DEFAULT " + context.getResources().getIntArray(R.array.minMovementMeterValueSet)[2]);
                        }
                        break;
                    case 2:
                        //adding billing code status related fields
                        updateCursor = database.rawQuery("SELECT * FROM " + "trackers" + " LIMIT 0", null);
                        // each billing and pairing column is checked on its own, so a table that
                        // already has some of them gets only the missing ones.
                        if (updateCursor != null && updateCursor.getColumnIndex("bill_status") == -1){
                            database.execSQL("ALTER TABLE " + "trackers" + " ADD COLUMN " + "bill_status" + " INTEGER NOT NULL DEFAULT 0");
                        }
                        if (updateCursor != null && updateCursor.getColumnIndex("bill_order_num") == -1){
                            database.execSQL("ALTER TABLE " + "trackers" + " ADD COLUMN " + "bill_order_num" + " TEXT NOT NULL ");
                        }
                        if (updateCursor != null && updateCursor.getColumnIndex("bill_exp_time") == -1){
                            database.execSQL("ALTER TABLE " + "trackers" + " ADD COLUMN " + "bill_exp_time" + " TEXT NOT NULL ");
                        }
                        if (updateCursor != null && updateCursor.getColumnIndex("pairing_state") == -1){
                            database.execSQL("ALTER TABLE " + "trackers" + " ADD COLUMN " + "pairing_state" + " INTEGER NOT NULL DEFAULT 0");
                        }
                        break;
                }
            }catch (Exception ex){
                //ignore it and go on with the next version
            }finally {
                // runs after success or failure, so the column-probe cursor is closed for every
                // step. An exception in one ALTER skips the rest of that version's checks, but the
                // loop still goes on to the next version.
                if (updateCursor != null){
                    updateCursor.close();
                }
            }
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }
}
