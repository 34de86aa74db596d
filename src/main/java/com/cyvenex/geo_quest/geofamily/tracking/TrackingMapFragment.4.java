package com.cyvenex.geo_quest.geofamily.tracking;

import android.app.DatePickerDialog;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.lifecycle.c_2;
import androidx.loader.app.LoaderManager;

import app.settings.PrefsHelper;
import app.util.AppUtils;
import com.cyvenex.geo_quest.geofamily.IntervalDurationSetupDialogFragment;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.volleyconnection.RotateFreeAlertDialogFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.e_2;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.xmlpull.v1.XmlSerializer;

/**
 * Map fragment for one tracker. The method shown here exports that tracker's waypoints and markers
 * as KML, using trackerItem for names, so trackerItem must be set before the export runs.
 */
public class TrackingMapFragment extends SupportMapFragment
        implements e_2,
        c_2,
        com.google.android.gms.maps.c_2.g_2,
        com.google.android.gms.maps.c_2.h_2,
        com.google.android.gms.maps.c_2.k_2,
        AdapterView.OnItemSelectedListener,
        View.OnTouchListener,
        View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        com.google.android.gms.maps.c_2.i_2,
        com.google.android.gms.maps.c_2.d_2,
        DateTimeRangeSelectionDialogFragment.OnDateTimeRangeSelectionListener,
        SeekBar.OnSeekBarChangeListener,
        IntervalDurationSetupDialogFragment.OnIntervalDurationListener,
        RotateFreeAlertDialogFragment.RotateFreeDialogYesNoListener,
        LocationSmsDialogFragment.OnLocationSmsListener,
        DatePickerDialog.OnDateSetListener,
        SosReceivedDialogFragment.OnSosReceivedListener,
        DocumentDialogFragment.OnDocumentDialogFragListener {
    private TrackingHandler handler;
    private TrackerItem trackerItem = null;
    private boolean isRefreshing = false;
    private boolean isFollowing = false;
    private LinearLayout controlsLayout;
    private List<com.google.android.gms.maps.model.c_2> circles;

    private int pendingCount = 0;
    private TextView statusText;
    private long lastUpdateTime = 0L;

    // Writes the track and the markers as a KML document to the given stream.
    private String buildKml(FileOutputStream fileOutputStream, ArrayList<WayPoint> waypointList, ArrayList<WayPoint> markerList) {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream));

        try {
            // Everything below runs inside one catch-all. If this feature is unsupported, or any
            // later step throws, writing stops with a partial document in the stream, and the
            // method still returns normally.
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            xmlSerializer.setOutput(writer);

            // create xml
            xmlSerializer.startDocument("UTF-8", null);
            xmlSerializer.startTag("", "kml");
            xmlSerializer.attribute("", "xmlns", "http://www.opengis.net/kml/2.2");

            xmlSerializer.startTag("", "Document");

            // Styles
            xmlSerializer.startTag("", "Style");
            xmlSerializer.attribute("", "id", "green_marker");
            xmlSerializer.startTag("", "IconStyle");
            xmlSerializer.startTag("", "Icon");
            xmlSerializer.startTag("", "href");
            xmlSerializer.text("https://maps.google.com/mapfiles/kml/paddle/grn-blank.png");
            xmlSerializer.endTag("", "href");
            xmlSerializer.endTag("", "Icon");
            xmlSerializer.endTag("", "IconStyle");
            xmlSerializer.startTag("", "BalloonStyle");
            xmlSerializer.startTag("", "bgColor");
            xmlSerializer.text("FFCCFF90");
            xmlSerializer.endTag("", "bgColor");
            xmlSerializer.endTag("", "BalloonStyle");
            xmlSerializer.endTag("", "Style");

            xmlSerializer.startTag("", "Style");
            xmlSerializer.attribute("", "id", "green_star_marker");
            xmlSerializer.startTag("", "IconStyle");
            xmlSerializer.startTag("", "Icon");
            xmlSerializer.startTag("", "href");
            xmlSerializer.text("https://maps.google.com/mapfiles/kml/paddle/grn-stars.png");
            xmlSerializer.endTag("", "href");
            xmlSerializer.endTag("", "Icon");
            xmlSerializer.endTag("", "IconStyle");
            xmlSerializer.startTag("", "BalloonStyle");
            xmlSerializer.startTag("", "bgColor");
            xmlSerializer.text("FFCCFF90");
            xmlSerializer.endTag("", "bgColor");
            xmlSerializer.endTag("", "BalloonStyle");
            xmlSerializer.endTag("", "Style");

            xmlSerializer.startTag("", "Style");
            xmlSerializer.attribute("", "id", "blue_marker");
            xmlSerializer.startTag("", "IconStyle");
            xmlSerializer.startTag("", "Icon");
            xmlSerializer.startTag("", "href");
            xmlSerializer.text("https://maps.google.com/mapfiles/kml/paddle/blu-blank.png");
            xmlSerializer.endTag("", "href");
            xmlSerializer.endTag("", "Icon");
            xmlSerializer.endTag("", "IconStyle");
            xmlSerializer.startTag("", "BalloonStyle");
            xmlSerializer.startTag("", "bgColor");
            xmlSerializer.text("FFCCFF90");
            xmlSerializer.endTag("", "bgColor");
            xmlSerializer.endTag("", "BalloonStyle");
            xmlSerializer.endTag("", "Style");

            xmlSerializer.startTag("", "Style");
            xmlSerializer.attribute("", "id", "blue_star_marker");
            xmlSerializer.startTag("", "IconStyle");
            xmlSerializer.startTag("", "Icon");
            xmlSerializer.startTag("", "href");
            xmlSerializer.text("https://maps.google.com/mapfiles/kml/paddle/blu-stars.png");
            xmlSerializer.endTag("", "href");
            xmlSerializer.endTag("", "Icon");
            xmlSerializer.endTag("", "IconStyle");
            xmlSerializer.startTag("", "BalloonStyle");
            xmlSerializer.startTag("", "bgColor");
            xmlSerializer.text("FFCCFF90");
            xmlSerializer.endTag("", "bgColor");
            xmlSerializer.endTag("", "BalloonStyle");
            xmlSerializer.endTag("", "Style");

            xmlSerializer.startTag("", "Style");
            xmlSerializer.attribute("", "id", "red_marker");
            xmlSerializer.startTag("", "IconStyle");
            xmlSerializer.startTag("", "Icon");
            xmlSerializer.startTag("", "href");
            xmlSerializer.text("https://maps.google.com/mapfiles/kml/paddle/pink-blank.png");
            xmlSerializer.endTag("", "href");
            xmlSerializer.endTag("", "Icon");
            xmlSerializer.endTag("", "IconStyle");
            xmlSerializer.startTag("", "BalloonStyle");
            xmlSerializer.startTag("", "bgColor");
            xmlSerializer.text("FFFF1493");
            xmlSerializer.endTag("", "bgColor");
            xmlSerializer.endTag("", "BalloonStyle");
            xmlSerializer.endTag("", "Style");

            xmlSerializer.startTag("", "Style");
            xmlSerializer.attribute("", "id", "pickup_marker");
            xmlSerializer.startTag("", "IconStyle");
            xmlSerializer.startTag("", "Icon");
            xmlSerializer.startTag("", "href");
            xmlSerializer.text("https://maps.google.com/mapfiles/kml/pushpin/pink-pushpin.png");
            xmlSerializer.endTag("", "href");
            xmlSerializer.endTag("", "Icon");
            xmlSerializer.endTag("", "IconStyle");
            xmlSerializer.endTag("", "Style");

            xmlSerializer.startTag("", "Style");
            xmlSerializer.attribute("", "id", "pinkLine");
            xmlSerializer.startTag("", "LineStyle");
            xmlSerializer.startTag("", "color");
            xmlSerializer.text("#FFD462FF");
            xmlSerializer.endTag("", "color");
            xmlSerializer.startTag("", "width");
            xmlSerializer.text("5");
            xmlSerializer.endTag("", "width");
            xmlSerializer.endTag("", "LineStyle");
            xmlSerializer.endTag("", "Style");

            // trackerItem must be non-null here. Otherwise the exception ends the export right
            // after the styles.
            xmlSerializer.startTag("", "name");
            xmlSerializer.text(trackerItem.trackerName + " - " + getString(R.string.Location));
            xmlSerializer.endTag("", "name");

            xmlSerializer.startTag("", "Placemark");
            xmlSerializer.startTag("", "styleUrl");
            xmlSerializer.text("#pinkLine");
            xmlSerializer.endTag("", "styleUrl");
            xmlSerializer.startTag("", "LineString");
            xmlSerializer.startTag("", "coordinates");
            // KML coordinate tuples are longitude,latitude,altitude, separated by whitespace, so
            // each point goes on its own line. An unknown altitude is written as 0 so every tuple
            // in the line stays numeric.
            for (WayPoint wp : waypointList) {

                int alti = wp.alti;
                // calculated altitudes are stored offset by 100000
                if (alti >= 90000) {
                    alti = alti - 100000;
                }
                if (alti != -100000) {
                    xmlSerializer.text(wp.longi + "," + wp.lati + "," + alti + "\n");
                } else {
                    xmlSerializer.text(wp.longi + "," + wp.lati + "," + 0 + "\n");
                }
            }
            xmlSerializer.endTag("", "coordinates");
            xmlSerializer.endTag("", "LineString");
            xmlSerializer.endTag("", "Placemark");

            // write placemarks
            int size = waypointList.size();
            // n is the index of p in waypointList, used to look at the following waypoint.
            int n = 0;
            final float FEET = 3.28084f;
            final float KMPH = (float) 3.6;   // m/s to km/h
            final float MPH = (float) 2.237;  // m/s to mph

            for (WayPoint p : waypointList) {
                xmlSerializer.startTag("", "Placemark");
                xmlSerializer.startTag("", "name");
                xmlSerializer.text(trackerItem.trackerName);
                xmlSerializer.endTag("", "name");

                boolean timeStay = false;
                // A point counts as a stay when the next waypoint records time spent at its
                // previous point, which is this one. The last point never counts as a stay, and
                // the size check keeps get(n + 1) in range.
                if (n < (size - 1) && waypointList.get(n + 1).timeStayedInPrevWp > 0L)
                    timeStay = true;

                xmlSerializer.startTag("", "styleUrl");

                xmlSerializer.text("#" + markerIconName(p.cause, timeStay));

                xmlSerializer.endTag("", "styleUrl");

                xmlSerializer.startTag("", "ExtendedData");
                xmlSerializer.startTag("", "Data");
                if (timeStay) {
                    xmlSerializer.attribute("", "name", getString(R.string.Stay_Time));
                } else {
                    xmlSerializer.attribute("", "name", getString(R.string.Time));
                }
                xmlSerializer.startTag("", "value");
                if (timeStay) {
                    // waypointList.get(n) is p. The range runs from its timestamp to that
                    // timestamp plus the next waypoint's timeStayedInPrevWp.
                    xmlSerializer.text(AppUtils.formatDateTimeRange(J0(),
                            waypointList.get(n).timeStamp, waypointList.get(n).timeStamp + waypointList.get(n + 1).timeStayedInPrevWp));
                } else {
                    xmlSerializer.text(AppUtils.formatDateTimeShort(J0(), p.timeStamp));
                }
                xmlSerializer.endTag("", "value");
                xmlSerializer.endTag("", "Data");

                xmlSerializer.startTag("", "Data");
                xmlSerializer.attribute("", "name", getString(R.string.Speed));
                xmlSerializer.startTag("", "value");

                // Read again for every placemark. The default is "m", and any other value switches
                // speed and altitude to miles and feet.
                String distUnits = PrefsHelper.getString2(J0(),
                        getString(R.string.TOP_PREF_KEY_COMMON_DISTANCE_UNIT), "m");

                if (timeStay) {
                    xmlSerializer.text(getString(R.string.Stayed));
                } else {
                    // speed is taken as m/s. For example, 10 m/s prints "36.0 km/h" in metric or
                    // "22.4 mile/h" otherwise.
                    xmlSerializer.text(distUnits.equals("m")
                            ? String.format(Locale.getDefault(), "%.1f", (KMPH * p.speed)) + " km/h"
                            : String.format(Locale.getDefault(), "%.1f", (MPH * p.speed)) + " mile/h");
                }
                xmlSerializer.endTag("", "value");
                xmlSerializer.endTag("", "Data");

                xmlSerializer.startTag("", "Data");
                xmlSerializer.attribute("", "name", getString(R.string.Altitude));
                xmlSerializer.startTag("", "value");

                // calculated altitude is saved with altitude + 100000
                // unknown altitude is saved with -100000
                boolean calculated = false;
                // altitude keeps the corrected value for the Point coordinates further down, not
                // just for this entry.
                int altitude = p.alti;
                String strAlt;

                if (p.alti >= 90000) {
                    calculated = true;
                    altitude = p.alti - 100000;
                }

                if (altitude != -100000) {
                    if (distUnits.equals("m")) {
                        strAlt = altitude + " m";
                    } else {
                        // Rounded to whole feet. For example, 100 m × 3.28084 = 328.084, which
                        // prints "328 ft".
                        strAlt = String.format(Locale.getDefault(), "%d", Math.round(FEET * altitude)) + " ft";
                    }
                    if (calculated) strAlt += " (" + getString(R.string.Calculated_Value) + ")";
                } else {
                    strAlt = getString(R.string.Unknown);
                }
                xmlSerializer.text(strAlt);

                xmlSerializer.endTag("", "value");
                xmlSerializer.endTag("", "Data");

                xmlSerializer.startTag("", "Data");
                xmlSerializer.attribute("", "name", getString(R.string.Accuracy));
                xmlSerializer.startTag("", "value");
                // Accuracy is printed as the raw number, with no unit attached.
                xmlSerializer.text(timeStay ? getString(R.string.Stayed) : (p.accuracy + ""));
                xmlSerializer.endTag("", "value");
                xmlSerializer.endTag("", "Data");

                xmlSerializer.startTag("", "Data");
                xmlSerializer.attribute("", "name", getString(R.string.Activity));
                xmlSerializer.startTag("", "value");
                if (timeStay) {
                    xmlSerializer.text(getString(R.string.Stayed));
                } else {
                    // probAct indexes the string array directly. A value outside its bounds
                    // throws, and that ends the export.
                    xmlSerializer.text(getResources().getStringArray(R.array.probableActivityStringSet)[p.probAct]);
                }
                xmlSerializer.endTag("", "value");
                xmlSerializer.endTag("", "Data");

                xmlSerializer.startTag("", "Data");
                xmlSerializer.attribute("", "name", getString(R.string.Battery));
                xmlSerializer.startTag("", "value");
                xmlSerializer.text(p.batLevel + "%");
                xmlSerializer.endTag("", "value");
                xmlSerializer.endTag("", "Data");

                xmlSerializer.startTag("", "Data");
                xmlSerializer.attribute("", "name", getString(R.string.Cause));
                xmlSerializer.startTag("", "value");
                xmlSerializer.text(getModeLabel(p.cause));
                xmlSerializer.endTag("", "value");
                xmlSerializer.endTag("", "Data");

                xmlSerializer.startTag("", "Data");
                xmlSerializer.attribute("", "name", getString(R.string.Address));
                xmlSerializer.startTag("", "value");
                xmlSerializer.text(p.address);
                xmlSerializer.endTag("", "value");
                xmlSerializer.endTag("", "Data");

                // SOS messages
                if (p.cause == 5 && !TextUtils.isEmpty(p.causeExtra)) {
                    String sosMsgPremade = "";
                    // Only bits 12 and 13 are tested. 4096 is 0x1000 and 8192 is 0x2000. If both
                    // bits are set (12288) or neither is, the default branch runs and no SOS entry
                    // is written.
                    switch (Integer.parseInt(p.causeExtra) & 0x3000) {
                        case 4096:
                            sosMsgPremade = getString(R.string.UrgentD_Call_me_immediatelyD);
                            break;
                        case 8192:
                            sosMsgPremade = getString(R.string.Help_meE_Contact_the_policeD);
                            break;
                        default:
                            break;
                    }
                    if (!TextUtils.isEmpty(sosMsgPremade)) {
                        xmlSerializer.startTag("", "Data");
                        xmlSerializer.attribute("", "name", getString(R.string.SOS_Message));
                        xmlSerializer.startTag("", "value");
                        xmlSerializer.text(sosMsgPremade);
                        xmlSerializer.endTag("", "value");
                        xmlSerializer.endTag("", "Data");
                    }
                }

                // The Mock Location entry is added only when fakeGpsOn is set. It is omitted
                // otherwise, not written as "false".
                if (p.fakeGpsOn) {
                    xmlSerializer.startTag("", "Data");
                    xmlSerializer.attribute("", "name", getString(R.string.Mock_Location));
                    xmlSerializer.startTag("", "value");
                    xmlSerializer.text("true");
                    xmlSerializer.endTag("", "value");
                    xmlSerializer.endTag("", "Data");
                }

                xmlSerializer.endTag("", "ExtendedData");

                xmlSerializer.startTag("", "Point");
                xmlSerializer.startTag("", "coordinates");

                // Unlike the track above, an unknown altitude here writes the localized Unknown
                // text as the third value, not 0.
                if (altitude != -100000) {
                    xmlSerializer.text(p.longi + "," + p.lati + "," + altitude + "\n");
                } else {
                    xmlSerializer.text(p.longi + "," + p.lati + "," + getString(R.string.Unknown) + "\n");
                }
                xmlSerializer.endTag("", "coordinates");

                xmlSerializer.endTag("", "Point");

                xmlSerializer.endTag("", "Placemark");

                ++n;
            }

            // write markers
            for (WayPoint p : markerList) {
                xmlSerializer.startTag("", "Placemark");
                xmlSerializer.startTag("", "name");
                xmlSerializer.text(trackerItem.trackerName);
                xmlSerializer.endTag("", "name");
                xmlSerializer.startTag("", "styleUrl");
                xmlSerializer.text("#" + markerIconName(p.cause, false));
                xmlSerializer.endTag("", "styleUrl");

                xmlSerializer.startTag("", "ExtendedData");
                xmlSerializer.startTag("", "Data");
                xmlSerializer.attribute("", "name", getString(R.string.Pickup_Time));
                xmlSerializer.startTag("", "value");
                // causeExtra must parse as a long for every marker. A null or non-numeric value
                // throws, and that ends the export with the remaining markers unwritten.
                long pickUpTimeFromServer = Long.valueOf(p.causeExtra);
                xmlSerializer.text(AppUtils.formatDateTimeShort(J0(), pickUpTimeFromServer));
                xmlSerializer.endTag("", "value");
                xmlSerializer.endTag("", "Data");

                xmlSerializer.startTag("", "Data");
                xmlSerializer.attribute("", "name", getString(R.string.Battery));
                xmlSerializer.startTag("", "value");
                xmlSerializer.text(p.batLevel + "%");
                xmlSerializer.endTag("", "value");
                xmlSerializer.endTag("", "Data");

                xmlSerializer.startTag("", "Data");
                xmlSerializer.attribute("", "name", getString(R.string.Cause));
                xmlSerializer.startTag("", "value");
                xmlSerializer.text(getModeLabel(p.cause));
                xmlSerializer.endTag("", "value");
                xmlSerializer.endTag("", "Data");

                xmlSerializer.startTag("", "Data");
                xmlSerializer.attribute("", "name", getString(R.string.Address));
                xmlSerializer.startTag("", "value");
                xmlSerializer.text(p.address);
                xmlSerializer.endTag("", "value");
                xmlSerializer.endTag("", "Data");

                // The Message entry is written only when msg is non-empty.
                if (!TextUtils.isEmpty(p.msg)) {
                    xmlSerializer.startTag("", "Data");
                    xmlSerializer.attribute("", "name", getString(R.string.Message));
                    xmlSerializer.startTag("", "value");
                    xmlSerializer.text(p.msg);
                    xmlSerializer.endTag("", "value");
                    xmlSerializer.endTag("", "Data");
                }
                xmlSerializer.endTag("", "ExtendedData");

                xmlSerializer.startTag("", "Point");
                xmlSerializer.startTag("", "coordinates");
                xmlSerializer.text(p.longi + "," + p.lati + ",0");
                xmlSerializer.endTag("", "coordinates");
                xmlSerializer.endTag("", "Point");

                xmlSerializer.endTag("", "Placemark");
            }

            // Closing Document and kml must follow both loops, so the track line, waypoint
            // placemarks and markers all sit inside one Document.
            xmlSerializer.endTag("", "Document");

            xmlSerializer.endTag("", "kml");
            xmlSerializer.endDocument();
        } catch (Exception e) {
            // Errors are only printed, so the caller cannot tell a complete file from a truncated
            // one.
            e.printStackTrace();
        } finally {
            try {
                // Closing the BufferedWriter flushes buffered text and also closes the wrapped
                // FileOutputStream. Without this the tail of the document would never reach the
                // file. Callers cannot write to the stream after this call.
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return writer.toString();
    }
}
