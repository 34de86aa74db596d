/*
 * Exposes the waypoints table to other components as a ContentProvider under the
 * com.cyvenex.geo_quest.geofamily.database_waypoint authority. A static UriMatcher sorts URIs into
 * code 100 for the whole table and 200 for one row whose _id is the last path segment. query,
 * insert, update and delete branch on that code and work through the GeoQuestDbHelper singleton
 * obtained in onCreate. After a change they notify the content resolver, and query registers its
 * cursor for those notifications. A caught SQLiteException is printed, and callers then get null
 * or 0.
 */
package com.cyvenex.geo_quest.geofamily.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class WayPointsContentProvider extends ContentProvider {
    private final String tag = this.getClass().getSimpleName();
    private GeoQuestDbHelper dbHelper;
    /**
     * # matches only a numeric segment, so .../waypoints/abc matches neither pattern and falls to
     * the default branch.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static{
        // 100 : all way points, 200 : a single way point by id
        uriMatcher.addURI("com.cyvenex.geo_quest.geofamily.database_waypoint", "waypoints", 100);
        uriMatcher.addURI("com.cyvenex.geo_quest.geofamily.database_waypoint", "waypoints/#", 200);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int numRowsDeleted = 0;
        try {
            final SQLiteDatabase database = dbHelper.getWritableDatabase();

            String id;

            //this is used to match up the id of content provider
            int match = uriMatcher.match(uri);
            // for code 100 a null selection makes SQLiteDatabase.delete remove every row.
            switch (match){
                case 100:
                    numRowsDeleted = database.delete("waypoints", selection, selectionArgs);
                    break;
                case 200:
                    id = String.valueOf(ContentUris.parseId(uri));
                    // the caller's selection is put in parentheses after the id test so an OR
                    // inside it cannot reach other rows: .../waypoints/5 with selection sent=1
                    // becomes _id=5 AND (sent=1).
                    String idSelection = "_id=" + id;
                    if(!TextUtils.isEmpty(selection)){
                        idSelection += " AND (" + selection + ")";
                    }
                    numRowsDeleted = database.delete("waypoints", idSelection, selectionArgs);
                    break;
                default:
                    // only SQLiteException is caught below, so this UnsupportedOperationException
                    // reaches the caller.
                    throw new UnsupportedOperationException("Unsupported URI : " + uri);
            }
            // observers are told only when rows were actually removed.
            if(numRowsDeleted > 0 && getContext() != null){
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }catch (SQLiteException se){
            se.printStackTrace();
        }
        return numRowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        int match = uriMatcher.match(uri);
        switch(match){
            case 100:
                // the dir type marks a set of rows and the item type a single row, following
                // Android's cursor MIME convention.
                return "vnd.android.cursor.dir/vnd.com.geo_quest.waypoint";
            case 200:
                return "vnd.android.cursor.item/vnd.com.geo_quest.waypoint";
            default:
                throw new UnsupportedOperationException("URI " + uri + " is not supported in getType().");
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri returnUri = null;
        try {
            final SQLiteDatabase database = dbHelper.getWritableDatabase();

            long id;

            int match = uriMatcher.match(uri);
            switch (match){
                case 100:
                    id = database.insert("waypoints", null, values);
                    // insert returns -1 on failure. The SQLException thrown here is
                    // android.database.SQLException, a parent of SQLiteException, so the catch
                    // below does not take it and it reaches the caller.
                    if ( id != -1L){
                        // e.g. row id 42 inserted through .../waypoints returns .../waypoints/42.
                        returnUri = ContentUris.withAppendedId(uri, id);
                    } else {
                        throw new SQLException("Problem while inserting into uri : " + uri);
                    }
                    break;
                default:
                    throw new UnsupportedOperationException("URI: " + uri + " not supported in insert().");
            }
            // notifies with the new row's URI rather than the table URI.
            if(getContext() != null){
                getContext().getContentResolver().notifyChange(returnUri, null);
            }
        }catch (SQLiteException se){
            se.printStackTrace();
        }
        return returnUri;
    }

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        // without a context no helper can be built, so the provider refuses to start.
        if(context == null){
            throw new SQLException("Problem : context is null in onCreate() of WPCP.");
        }
        // only obtains the helper; the database file opens later, on the first getReadableDatabase
        // or getWritableDatabase call.
        dbHelper = GeoQuestDbHelper.getInstance(context);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursorRet = null;
        try{
            final SQLiteDatabase database = dbHelper.getReadableDatabase();
            final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            switch (uriMatcher.match(uri)){
                case 100:
                    queryBuilder.setTables("waypoints");
                    break;
                case 200:
                    //write the where to get the row by id.
                    final long id =  ContentUris.parseId(uri);
                    queryBuilder.setTables("waypoints");
                    // appendWhere puts _id=id in the WHERE clause and the query builder ANDs the
                    // caller's selection onto it, so the selection can only narrow the single-row
                    // result.
                    queryBuilder.appendWhere("_id=" + id);
                    break;
                default:
                    // unlike the other operations, an unknown URI gives a null cursor here instead
                    // of an exception.
                    return cursorRet;
            }
            cursorRet = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
            if(cursorRet != null && getContext() != null){
                // ties the cursor to this URI so the notifyChange calls in insert, update and
                // delete can tell its observers to reload.
                cursorRet.setNotificationUri(getContext().getContentResolver(), uri);
            }
        }catch (SQLiteException se){
            se.printStackTrace();
        }
        return cursorRet;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int numRowsUpdated = 0;
        try {
            final SQLiteDatabase database = dbHelper.getWritableDatabase();

            String id;

            int match = uriMatcher.match(uri);
            switch (match){
                case 100:
                    // a null selection updates every row in waypoints.
                    numRowsUpdated = database.update("waypoints", values, selection, selectionArgs);
                    break;
                case 200:
                    id =  String.valueOf(ContentUris.parseId(uri));
                    // same id plus parenthesized selection combination as in delete.
                    String idSelection = "_id=" + id;
                    if (!TextUtils.isEmpty(selection)){
                        idSelection += " AND (" + selection + ")";
                    }
                    numRowsUpdated = database.update("waypoints", values, idSelection, selectionArgs);
                    break;
                default:
                    throw new UnsupportedOperationException("URI: " + uri + " not supported in update().");
            }
            if(numRowsUpdated > 0 && getContext() != null){
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }catch (SQLiteException se){
            se.printStackTrace();
        }
        return numRowsUpdated;
    }
}
