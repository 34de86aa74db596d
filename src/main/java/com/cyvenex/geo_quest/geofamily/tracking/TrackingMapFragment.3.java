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

import com.cyvenex.geo_quest.geofamily.IntervalDurationSetupDialogFragment;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.volleyconnection.RotateFreeAlertDialogFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.e_2;

import app.settings.PrefsHelper;
import app.util.AppUtils;
import app.util.CustomToast;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.xmlpull.v1.XmlSerializer;

/**
 * Map fragment that shows a tracker's waypoints and pickup history and exports them, and serves as
 * the listener for its map, views, loader and dialogs.
 */
public class TrackingMapFragment extends SupportMapFragment implements
        e_2,
        c_2,
        com.google.android.gms.maps.c_2.g_2,
        com.google.android.gms.maps.c_2.h_2,
        com.google.android.gms.maps.c_2.k_2,
        AdapterView.OnItemSelectedListener, View.OnTouchListener, View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        com.google.android.gms.maps.c_2.i_2, com.google.android.gms.maps.c_2.d_2,
        DateTimeRangeSelectionDialogFragment.OnDateTimeRangeSelectionListener,
        SeekBar.OnSeekBarChangeListener,
        IntervalDurationSetupDialogFragment.OnIntervalDurationListener,
        RotateFreeAlertDialogFragment.RotateFreeDialogYesNoListener,
        LocationSmsDialogFragment.OnLocationSmsListener,
        DatePickerDialog.OnDateSetListener,
        SosReceivedDialogFragment.OnSosReceivedListener,
        DocumentDialogFragment.OnDocumentDialogFragListener {

    private List<com.google.android.gms.maps.model.c_2> circles;
    private TextView statusText;
    private TrackingHandler handler;
    /**
     * MapView Controls Container View
     */
    private LinearLayout controlsLayout;
    private TrackerItem trackerItem = null;
    private final ArrayList<WayPoint> wayPoints = new ArrayList<>();
    private final ArrayList<WayPoint> historyWayPoints = new ArrayList<>();
    private boolean isRefreshing = false;
    private boolean isFollowing = false;
    private int numOfWPs = 0;
    private long lastUpdateTime = 0L;

    /**
     * Writes a GPX 1.1 document to the stream: every waypoint, then every history point, as wpt
     * elements, followed by one track built only from the waypoints. GPX requires wpt elements
     * before trk, so this order must stay. Any exception is printed and ends the output at that
     * point, and the stream is always closed on return.
     */
    private String buildGpx(FileOutputStream outputStream, final ArrayList<WayPoint> wayPoints, final ArrayList<WayPoint> historyWayPoints) {

        XmlSerializer serializer = Xml.newSerializer();
        final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));
        String contents;
        try {
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", null);
            {
                serializer.startTag("", "gpx");

                serializer.attribute("", "version", "1.1");
                serializer.attribute("", "creator", getString(R.string.GeoFamily));
                serializer.attribute("", "xmlns", "http://www.topografix.com/GPX/1/1");
                serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
                serializer.attribute("", "xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
                {
                    // WayPoints
                    int cnt = wayPoints.size();
                    // Any stored unit other than "m" switches altitudes to feet and speeds to
                    // miles per hour.
                    String distanceUnit = PrefsHelper.getString2(J0(), getString(R.string.TOP_PREF_KEY_COMMON_DISTANCE_UNIT), "m");

                    for (int i = 0; i < cnt; i++) {
                        WayPoint wayPoint = wayPoints.get(i);

                        // Altitudes of 90000 and more carry a 100000 offset and mark a calculated value; -100000 means unknown
                        int fixedAlti = wayPoint.alti;
                        boolean isCalculatedAlti = false;
                        // For example, 100250 becomes 250 marked as calculated, and -100000 is
                        // below the threshold and stays as the unknown marker.
                        if (fixedAlti >= 90000) {
                            isCalculatedAlti = true;
                            fixedAlti -= 100000;
                        }

                        serializer.startTag("", "wpt");
                        {
                            serializer.attribute("", "lat", String.valueOf(wayPoint.lati));
                            serializer.attribute("", "lon", String.valueOf(wayPoint.longi));

                            serializer.startTag("", "ele");
                            // GPX needs a number here, so an unknown altitude is written as 0,
                            // while the description shows it as unknown.
                            if (fixedAlti != -100000) {
                                serializer.text(String.valueOf(fixedAlti));
                            } else {
                                serializer.text(String.valueOf(0));
                            }
                            serializer.endTag("", "ele");

                            serializer.startTag("", "name");
                            serializer.text(trackerItem.trackerName);
                            serializer.endTag("", "name");

                            // The next point's stay time belongs to this point, so this point is
                            // shown as a stay. The last point never is.
                            boolean hasNext = i < cnt - 1 && wayPoints.get(i + 1).timeStayedInPrevWp > 0;
                            serializer.startTag("", "sym");
                            serializer.text(markerIconUrl(wayPoint.cause, hasNext));
                            serializer.endTag("", "sym");

                            String formatted;

                            String fAlti;
                            if (fixedAlti != -100000) {
                                fAlti = String.valueOf(fixedAlti) + " m";
                                if (!distanceUnit.equals("m")) {
                                    // 3.28084 feet per metre, so 250 m is shown as 820 ft.
                                    fAlti = String.format(Locale.getDefault(), "%d", Math.round(fixedAlti * 3.28084f));
                                    fAlti = fAlti + " ft";
                                }
                                if (isCalculatedAlti) {
                                    fAlti = fAlti + " (" + getString(R.string.Calculated_Value) + ")";
                                }
                            } else {
                                fAlti = getString(R.string.Unknown);
                            }

                            String maxValue = "";
                            // The mock-location line is added only when fakeGpsOn is set.
                            if (wayPoint.fakeGpsOn) {
                                maxValue = "true";
                            }

                            if (hasNext) {
                                // The stay runs from this point's timestamp to that timestamp plus
                                // the next point's stay time. For example, 1000 and 600 give 1000
                                // to 1600 in the stored units.
                                formatted = getString(R.string.Stay_Time) + ": " + AppUtils.formatDateRange(J0(), wayPoints.get(i).timeStamp, wayPoints.get(i).timeStamp + wayPoints.get(i + 1).timeStayedInPrevWp) + "<br />"
                                        + getString(R.string.Speed) + ": " + getString(R.string.Stayed) + "<br />"
                                        + getString(R.string.Altitude) + ": " + fAlti + "<br />"
                                        + getString(R.string.Accuracy) + ": " + getString(R.string.Stayed) + "<br />"
                                        + getString(R.string.Activity) + ": " + getString(R.string.Stayed) + "<br />"
                                        + getString(R.string.Battery) + ": " + wayPoint.batLevel + "%<br />"
                                        + getString(R.string.Cause) + ": " + getModeLabel(wayPoint.cause) + "<br />"
                                        + getString(R.string.Address) + ": " + wayPoint.address + "<br />"
                                ;
                            } else {
                                String unit = "km/h";
                                // The speed is multiplied by 3.6 for km/h or 2.237 for mph, so a
                                // speed of 10 gives "36.0 km/h" or "22.4 mile/h".
                                float divisor = 3.6f;
                                if (!distanceUnit.equals("m")) {
                                    unit = "mile/h";
                                    divisor = 2.237f;
                                }
                                String tmp = String.format(Locale.getDefault(), "%.1f", wayPoint.speed * divisor);
                                tmp += " " + unit;

                                // probAct is used directly as an index, so it must lie within the
                                // bounds of the string array.
                                String act = getResources().getStringArray(R.array.probableActivityStringSet)[wayPoint.probAct];
                                formatted = getString(R.string.Time) + ": " + AppUtils.formatDateTimeShort(J0(), wayPoint.timeStamp) + "<br />"
                                        + getString(R.string.Speed) + ": " + tmp + "<br />"
                                        + getString(R.string.Altitude) + ": " + fAlti + "<br />"
                                        + getString(R.string.Accuracy) + ": " + wayPoint.accuracy + "<br />"
                                        + getString(R.string.Activity) + ": " + act + "<br />"
                                        + getString(R.string.Battery) + ": " + wayPoint.batLevel + "%<br />"
                                        + getString(R.string.Cause) + ": " + getModeLabel(wayPoint.cause) + "<br />"
                                        + getString(R.string.Address) + ": " + wayPoint.address + "<br />"
                                ;
                            }

                            if (!TextUtils.isEmpty(maxValue)) {
                                formatted = formatted + getString(R.string.Mock_Location) + ": " + maxValue + "<br />";
                            }
                            if (wayPoint.cause == 5) {
                                if (!TextUtils.isEmpty(wayPoint.causeExtra)) {
                                    String sos_feedback = null;
                                    // causeExtra must hold a decimal integer here. Otherwise
                                    // parseInt throws, and the outer catch ends the document.
                                    int extraFlags = Integer.parseInt(wayPoint.causeExtra);
                                    // Only exactly one of the two bits gives a message. When both
                                    // or neither are set, no SOS line is added.
                                    switch (extraFlags & 0x3000) {
                                        case 0x1000:
                                            // Urgent
                                            sos_feedback = getString(R.string.UrgentD_Call_me_immediatelyD);
                                            break;
                                        case 0x2000:
                                            // SOS
                                            sos_feedback = getString(R.string.Help_meE_Contact_the_policeD);
                                            break;
                                    }

                                    if (!TextUtils.isEmpty(sos_feedback)) {
                                        formatted = formatted + getString(R.string.SOS_Message) + ": " + sos_feedback + "<br />";
                                    }
                                }
                            }

                            serializer.startTag("", "desc");
                            // text() escapes markup, so the "<br />" separators are stored as
                            // escaped text inside desc.
                            serializer.text(formatted);
                            serializer.endTag("", "desc");
                        }
                        serializer.endTag("", "wpt");
                    }

                    // HistoryWayPoints
                    for (WayPoint wayPoint : historyWayPoints) {
                        // History points carry no ele element and are not part of the track below.
                        serializer.startTag("", "wpt");
                        {
                            serializer.attribute("", "lat", String.valueOf(wayPoint.lati));
                            serializer.attribute("", "lon", String.valueOf(wayPoint.longi));

                            serializer.startTag("", "name");
                            serializer.text(trackerItem.trackerName);
                            serializer.endTag("", "name");

                            serializer.startTag("", "sym");
                            serializer.text(markerIconUrl(wayPoint.cause, false));
                            serializer.endTag("", "sym");

                            // For history points, causeExtra holds the pickup time as a long. A
                            // non-numeric value throws and ends the document.
                            long pIn = Long.valueOf(wayPoint.causeExtra);

                            String formatted = getString(R.string.Pickup_Time) + ": " + AppUtils.formatDateTimeShort(J0(), pIn) + "<br />"
                                    + getString(R.string.Battery) + ": " + wayPoint.batLevel + "%<br />"
                                    + getString(R.string.Cause) + ": " + getModeLabel(wayPoint.cause) + "<br />"
                                    + getString(R.string.Address) + ": " + wayPoint.address + "<br />";

                            if (!TextUtils.isEmpty(wayPoint.msg)) {
                                formatted = formatted + getString(R.string.Message) + ": " + wayPoint.msg + "<br />";
                            }

                            serializer.startTag("", "desc");
                            serializer.text(formatted);
                            serializer.endTag("", "desc");

                        }
                        serializer.endTag("", "wpt");
                    }

                    // Route
                    serializer.startTag("", "trk");
                    {
                        serializer.startTag("", "trkseg");
                        {
                            for (WayPoint wayPoint : wayPoints) {
                                int fixedAlti = wayPoint.alti;
                                // Only the offset is removed here, because the calculated flag has
                                // no place in a trkpt.
                                if (fixedAlti >= 90000) {
                                    fixedAlti -= 100000;
                                }

                                serializer.startTag("", "trkpt");
                                {
                                    serializer.attribute("", "lat", String.valueOf(wayPoint.lati));
                                    serializer.attribute("", "lon", String.valueOf(wayPoint.longi));

                                    serializer.startTag("", "ele");
                                    if (fixedAlti != -100000) {
                                        serializer.text(String.valueOf(fixedAlti));
                                    } else {
                                        serializer.text(String.valueOf(0));
                                    }
                                    serializer.endTag("", "ele");
                                }
                                serializer.endTag("", "trkpt");
                            }
                        }
                        serializer.endTag("", "trkseg");
                    }
                    serializer.endTag("", "trk");
                }
                serializer.endTag("", "gpx");
            }
            serializer.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the BufferedWriter also closes the OutputStreamWriter and the
                // FileOutputStream beneath it.
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        contents = writer.toString();
        return contents;
    }

    /**
     * which selects the extension: 1 is png, 2 is kml, 3 is gpx. Any other value, or a fragment
     * with no context, gives null.
     */
    private String buildExportFileName(int which) {
        if (J0() == null) {
            return null;
        }

        String fn;
        String ext;
        switch (which) {
            case 1:
                ext = ".png";
                break;
            case 2:
                ext = ".kml";
                break;
            case 3:
                ext = ".gpx";
                break;
            default:
                return null;
        }

        // Waypoints take precedence over history. The name spans the timestamps of the first and
        // last entries in the list.
        if (wayPoints.size() > 0) {
            fn = trackerItem.trackerName + " WP " + AppUtils.formatTimestamp(wayPoints.get(0).timeStamp, 3) + " ~ " +
                    AppUtils.formatTimestamp(wayPoints.get(wayPoints.size() - 1).timeStamp, 3) + ext;
        } else if (historyWayPoints.size() > 0) {
            fn = trackerItem.trackerName + " PU " + AppUtils.formatTimestamp(historyWayPoints.get(0).timeStamp, 3) + " ~ " +
                    AppUtils.formatTimestamp(historyWayPoints.get(historyWayPoints.size() - 1).timeStamp, 3) + ext;
        } else {
            // An empty string, unlike null, means the format was valid but nothing is available to
            // export, and the user has been told by a toast.
            fn = "";
            CustomToast.showLong(J0().getApplicationContext(), getString(R.string.No_waypoint_is_availableD));
        }
        return fn;
    }
}
