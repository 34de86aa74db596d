/*
 * Exposes the trackers table of GeoQuestDbHelper's database through the Android ContentProvider
 * interface. A static UriMatcher maps the table URI to code 100 and a URI ending in a numeric row
 * id to code 200. Every operation switches on that code and adds an _id restriction for 200.
 * Writes that change rows fire content-resolver notifications, and queries register their cursor
 * for them, so observers refresh. SQLiteExceptions are caught and printed, so callers get null or
 * 0 instead of an exception.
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

public class TrackersContentProvider extends ContentProvider {

    private final String className = getClass().getSimpleName();

    static private UriMatcher uriMatcher =
            new UriMatcher(UriMatcher.NO_MATCH);

    // 100: all trackers, 200: a single tracker by id
    static {
        uriMatcher.addURI("com.cyvenex.geo_quest.geofamily.database", "trackers", 100);
        // The "#" wildcard matches only a numeric path segment, so a URI such as trackers/abc gets
        // no match and falls through to each method's default case.
        uriMatcher.addURI("com.cyvenex.geo_quest.geofamily.database", "trackers/#", 200);
    }

    /**
     * Assigned in onCreate. Every operation dereferences it and assumes onCreate has already run.
     */
    private GeoQuestDbHelper dbHelper;

    @Override
    public boolean onCreate() {

        Context context = getContext();
        if (context == null) {
            throw new SQLException("Problem : context is null in onCreate() of TCP.");
        }

        dbHelper  = GeoQuestDbHelper.getInstance(context);
        return true;
    }

    /**
     * Returns a directory MIME type for the table URI and an item MIME type for a single-row URI.
     * Any other URI throws UnsupportedOperationException instead of returning null.
     */
    @Override
    public String getType(Uri uri) {

        String ret = null;
        int match = uriMatcher.match(uri);
        switch (match) {

            case 100:
                ret = "vnd.android.cursor.dir/vnd.com.geo_quest.tracker";
                break;

            case 200:
                ret = "vnd.android.cursor.item/vnd.com.geo_quest.tracker";
                break;

            default:
                throw new UnsupportedOperationException("URI " + uri + " is not supported in getType().");
        }

        return ret;
    }

    /**
     * Only the table URI is accepted. A new row id of 7 returns trackers/7. Because db.insert
     * reports failure as -1, that case is turned into android.database.SQLException. SQLException
     * is the parent of SQLiteException, not a subclass, so the catch below does not absorb it.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        Uri ret = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            switch (uriMatcher.match(uri)) {
                case 100:
                    long _id = db.insert("trackers", null, values);
                    if (_id == -1) {
                        throw new android.database.SQLException("Problem while inserting into uri : " + uri);
                    }
                    ret = ContentUris.withAppendedId(uri, _id);
                    break;

                default:
                    throw new UnsupportedOperationException("Unsupported URI in insert : " + uri);
            }

            // Notifies with the new row's URI, not with the table URI that was passed in.
            if (getContext() != null) {
                getContext().getContentResolver().notifyChange(ret, null);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * For a single-row URI the id becomes the first condition and any caller selection is ANDed in
     * parentheses. For example, trackers/5 with "x=?" becomes "_id=5 AND (x=?)". selectionArgs
     * still bind only the caller's own placeholders.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int ret = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            switch (uriMatcher.match(uri)) {
                case 100:
                    ret = db.update("trackers", values, selection, selectionArgs);
                    break;

                case 200:
                    String _id = "_id=" + ContentUris.parseId(uri);
                    if (!TextUtils.isEmpty(selection)) {
                        _id += " AND (" + selection + ")";
                    }
                    ret = db.update("trackers", values, _id, selectionArgs);
                    break;

                default:
                    throw new UnsupportedOperationException("Unsupported URI in update : " + uri);
            }

            // Notifies only when at least one row changed, so an update that matches nothing stays
            // silent.
            if (ret > 0 && getContext() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Builds the where clause the same way as update. On the table URI, a null selection is passed
     * straight to SQLiteDatabase.delete, which then removes every row and returns the count.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int ret = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            switch (uriMatcher.match(uri)) {
                case 100:
                    ret = db.delete("trackers", selection, selectionArgs);
                    break;

                case 200:
                    String _id = "_id=" + ContentUris.parseId(uri);
                    if (!TextUtils.isEmpty(selection)) {
                        _id += " AND (" + selection + ")";
                    }
                    ret = db.delete("trackers", _id, selectionArgs);
                    break;

                default:
                    throw new UnsupportedOperationException("Unsupported URI in delete : " + uri);
            }

            if (ret > 0 && getContext() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Unlike the other operations, an unmatched URI returns null here rather than throwing. For a
     * single-row URI, appendWhere adds "_id=<id>", which SQLiteQueryBuilder combines with the
     * caller's selection using AND.
     */
    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {

        Cursor ret = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
            int match = uriMatcher.match(uri);
            switch (match) {
                case 100:
                    sqb.setTables("trackers");
                    break;

                case 200:
                    long _id = ContentUris.parseId(uri);
                    sqb.setTables("trackers");
                    sqb.appendWhere("_id=" + _id);
                    break;

                default:
                    return null;
            }

            ret = sqb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            // Registers the cursor on this URI, so the notifyChange calls in insert, update and
            // delete cause observers of the cursor to re-query.
            if (ret != null && getContext() != null) {
                ret.setNotificationUri(getContext().getContentResolver(), uri);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return ret;
    }

}
