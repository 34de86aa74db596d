package com.cyvenex.geo_quest.geofamily.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A location record survives its database row: what getContentValues writes, fromCursor reads. */
@RunWith(RobolectricTestRunner.class)
public class WayPointTest
{
    private static WayPoint readBack(ContentValues values)
    {
        String[] columns = values.keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++)
        {
            row[i] = values.get(columns[i]);
        }
        cursor.addRow(row);
        cursor.moveToFirst();
        return WayPoint.fromCursor(cursor);
    }

    @Test
    public void rowRoundTripKeepsEveryField()
    {
        WayPoint wp = new WayPoint(37.5665, 126.978, 1700000000000L, 38, 1.5f, 90f, 12f, 123456789L, 3, 4,
                87, true, "Seoul", 8, "zone", "I'm fine", true, "trk1", 60000L, true);
        WayPoint back = readBack(wp.getContentValues());
        assertEquals(wp, back);
        assertEquals(37.5665, back.getCoordinates().latitude, 0);

        WayPoint bare = new WayPoint();
        WayPoint bareBack = readBack(bare.getContentValues());
        assertEquals(bare, bareBack);
        assertNull(bareBack.address);
    }
}
