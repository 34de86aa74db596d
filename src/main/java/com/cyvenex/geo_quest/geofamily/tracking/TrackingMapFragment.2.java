package com.cyvenex.geo_quest.geofamily.tracking;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import b.b_2;
import com.cyvenex.geo_quest.geofamily.IntervalDurationSetupDialogFragment;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.account.DocumentDialogFragment;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.volleyconnection.RotateFreeAlertDialogFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.e_2;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util.CustomToast;
import app.util.FileUtils;

/**
 * Map screen for one tracker. It holds that tracker's live and history way points, requests
 * location permission, and shares the track as GPX, KML or a PNG screenshot. It also acts as the
 * listener for the dialogs it opens.
 */
public class TrackingMapFragment extends SupportMapFragment
        implements e_2, androidx.lifecycle.c_2, GoogleMap.g_2, GoogleMap.h_2, GoogleMap.k_2,
        AdapterView.OnItemSelectedListener, View.OnTouchListener, View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, GoogleMap.i_2, GoogleMap.d_2, DateTimeRangeSelectionDialogFragment.OnDateTimeRangeSelectionListener,
        SeekBar.OnSeekBarChangeListener, IntervalDurationSetupDialogFragment.OnIntervalDurationListener, RotateFreeAlertDialogFragment.RotateFreeDialogYesNoListener,
        LocationSmsDialogFragment.OnLocationSmsListener, DatePickerDialog.OnDateSetListener,
        SosReceivedDialogFragment.OnSosReceivedListener, DocumentDialogFragment.OnDocumentDialogFragListener {
    /**
     * Tag used to find an already shown permission dialog in the activity's FragmentManager.
     */
    private static final String LOCATION_PERMISSION_DIALOG_TAG = "lcprmssndlgtnmga";
    private androidx.fragment.app.c_2 locationPermissionDialog = null;
    private TrackerItem trackerItem = null;
    private GoogleMap googleMap;

    private boolean cameraFollowing = false;

    private long lastUpdateTime = 0;

    /**
     * Live points and history points are kept apart but are always exported together.
     */
    private final ArrayList<WayPoint> wayPoints = new ArrayList<>();
    private final ArrayList<WayPoint> historyWayPoints = new ArrayList<>();
    ArrayList<WayPoint> pendingPoints = new ArrayList<>();

    private TrackingHandler handler;
    private ValueAnimator animator;
    private boolean isRefreshing = false;
    private boolean isFollowing = false;
    private List<com.google.android.gms.maps.model.c_2> circles;
    private TextView statusText;
    private LinearLayout controlsLayout;

    /**
     * Registered as a field initializer so the launcher exists before the fragment is created,
     * which registerForActivityResult requires. The result map is keyed by permission name.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new b_2(),
            new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    if (getActivity() == null)
                        return;
                    Boolean permissionGrantedObj = null;

                    //variables for a rationale if permission was denied
                    String permissionDenied = "";

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Boolean fineLocationGranted = result.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false);
                        Boolean coarseLocationGranted = result.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION,false);

                        // Either fine or coarse location is enough to count as granted.
                        if ((fineLocationGranted != null && fineLocationGranted) ||
                                (coarseLocationGranted != null && coarseLocationGranted)) {
                            // Either permission was granted.
                            permissionGrantedObj = true;
                        } else if (fineLocationGranted == null && coarseLocationGranted == null) {
                            // No location access granted.
                        } else {
                            permissionGrantedObj = false;
                            // Fine location is preferred as the name passed to
                            // shouldShowRequestPermissionRationale when both were requested and
                            // denied.
                            if (result.containsKey(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                permissionDenied = Manifest.permission.ACCESS_FINE_LOCATION;
                            } else if (result.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                permissionDenied = Manifest.permission.ACCESS_COARSE_LOCATION;
                            }

                        }
                    } else {

                        // Below API 24 Map.getOrDefault is unavailable, so the entries are
                        // scanned. The first granted location entry wins and stops the loop. A
                        // denied one records its name and keeps looking, so a later granted entry
                        // still overrides it.
                        for (Map.Entry<String, Boolean> permissionStatusEntry : result.entrySet()) {
                            String permissionName = permissionStatusEntry.getKey();
                            Boolean permissionGranted = permissionStatusEntry.getValue();
                            if (permissionName.equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                                    permissionName.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                if (permissionGranted) {
                                    permissionGrantedObj = true;
                                    break;
                                } else {
                                    permissionDenied = permissionName;
                                    permissionGrantedObj = false;
                                }
                            }
                        }
                    }

                    // Null means the result held no location entry, for example an empty map, and
                    // then nothing is changed or shown.
                    if (permissionGrantedObj != null) {
                        if (permissionGrantedObj) {
                            // setMyLocationEnabled throws SecurityException when no location
                            // permission is held. The map may also not be ready yet, in which case
                            // enabling is skipped.
                            try {
                                if (TrackingMapFragment.this.googleMap != null) {
                                    TrackingMapFragment.this.googleMap.setMyLocationEnabled(true);
                                    TrackingMapFragment.this.googleMap.u(TrackingMapFragment.this);
                                }
                            } catch (SecurityException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            if (shouldShowRequestPermissionRationale(permissionDenied)){
                                //show rationale
                                if (fragmentManager.findFragmentByTag(LOCATION_PERMISSION_DIALOG_TAG) == null) {
                                    locationPermissionDialog = showRotateDialog(LOCATION_PERMISSION_DIALOG_TAG, 2,
                                            R.string.Permission_Denied, R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission,
                                            R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                                }
                            } else {
                                if (fragmentManager.findFragmentByTag(LOCATION_PERMISSION_DIALOG_TAG) == null) {
                                    locationPermissionDialog = showRotateDialog(LOCATION_PERMISSION_DIALOG_TAG, 2,
                                            R.string.Permission_Denied, R.string.SENTENCE_If_you_deny_granting_the_BLocationB_permission,
                                            R.string.Button_OPEN_SETTINGS, R.string.Button_CANCEL);
                                }
                            }
                        }
                    }
                }
            }
    );

    /**
     * Exports the current and history way points as a GPX file and offers it through a share
     * chooser. Storage failures end with a toast or silently; no partial share is started.
     */
    private void exportGpx() {
        if (getContext() == null)
            return;


        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            CustomToast.showLong(getContext().getApplicationContext(),
                    getString(R.string.No_external_storage_is_availableD));
            return;
        }

        String filename;
        // From Android 10 scoped storage applies, so the file is written through the Uri from
        // insertMediaFile instead of a path under the external storage root. A null Uri is
        // reported the same way as unmounted storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            filename = buildExportFileName(3);

            Uri filUri = insertMediaFile(filename);
            if (filUri == null) {
                CustomToast.showLong(getContext().getApplicationContext(),
                        getString(R.string.No_external_storage_is_availableD));
                return;
            }


            exportAndShare(getContext(), filUri, 3);
        } else {
            File path = new File(Environment.getExternalStorageDirectory(), getString(R.string.GeoFamily));
            // && binds tighter than ||. The folder is ready if it already exists as a directory or
            // mkdirs creates it. If a plain file has that name, mkdirs fails and the export
            // silently does nothing.
            boolean pathReady = path.exists() && path.isDirectory() || path.mkdirs();
            filename = buildExportFileName(3);
            if (pathReady && !TextUtils.isEmpty(filename)) {
                // save to file
                File file = new File(path, filename);
                FileOutputStream os = null;

                try {
                    os = new FileOutputStream(file);
                    // Live and history way points both go into the one file.
                    buildGpx(os, wayPoints, historyWayPoints);

                    // Send file via implicit intent
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    // trackerItem must be set before exporting, since its name goes into the
                    // subject.
                    sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, trackerItem.trackerName + " - " + getString(R.string.Map_GPX_File));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.Please_find_the_attachment_enclosedD));
                    sendIntent.putExtra(
                            Intent.EXTRA_STREAM,
                            FileUtils.getUriForFile(getContext(), file));
                    // Lets the app chosen from the chooser read the shared Uri.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    // With no app able to handle ACTION_SEND, nothing is shown, but the written
                    // file stays on disk.
                    if(sendIntent.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.GPX_File)));
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    // The stream is closed on every path once it has been opened, including after
                    // FileNotFoundException.
                    if (os != null) {
                        try {
                            os.flush();
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Same flow as exportGpx, using buildKml and kind 2 instead of 3 for both the file name and
     * exportAndShare.
     */
    private void exportKml() {
        if (getContext() == null)
            return;

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            CustomToast.showLong(getContext().getApplicationContext(),
                    getString(R.string.No_external_storage_is_availableD));
            return;
        }

        String filename;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            filename = buildExportFileName(2);

            Uri filUri = insertMediaFile(filename);
            if (filUri == null) {
                CustomToast.showLong(getContext().getApplicationContext(),
                        getString(R.string.No_external_storage_is_availableD));
                return;
            }


            exportAndShare(getContext(), filUri, 2);
        } else {
            File path = new File(Environment.getExternalStorageDirectory(),
                    getString(R.string.GeoFamily));
            boolean pathReady = path.exists() && path.isDirectory() || path.mkdirs();
            filename = buildExportFileName(2);

            if (pathReady && !TextUtils.isEmpty(filename)) {
                // save to file
                File file = new File(path, filename);
                FileOutputStream os = null;

                try {
                    os = new FileOutputStream(file);
                    // Live and history way points both go into the one file.
                    buildKml(os, wayPoints, historyWayPoints);

                    // Send file via implicit intent
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, trackerItem.trackerName + " - " + getString(R.string.Map_KML_File));
                    sendIntent.putExtra(
                            Intent.EXTRA_TEXT,
                            getString(R.string.Please_find_the_attachment_enclosedD));
                    sendIntent.putExtra(
                            Intent.EXTRA_STREAM,
                            FileUtils.getUriForFile(getContext(), file));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    if(sendIntent.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivity(Intent.createChooser(sendIntent, getString(R.string.KML_File)));
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (os != null) {
                        try {
                            os.flush();
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private void showLoading() {
        statusText.setText(R.string.LoadingD);
        statusText.setVisibility(View.VISIBLE);
    }

    //Capture Screenshot
    private void shareScreenshot() {

        // The snapshot arrives asynchronously, possibly after the fragment has left its activity.
        // Every early exit recycles the bitmap so it is not held until garbage collection.
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {

                // Context is needed for strings, toasts and the package manager. Without it the
                // callback does nothing.
                if (getActivity() == null || getContext() == null)
                    return;
                // Writing needs mounted external storage. Otherwise the user is told and the
                // bitmap released.
                if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    CustomToast.showLong(getContext().getApplicationContext(),
                            getString(R.string.No_external_storage_is_availableD));
                    if (bitmap != null)
                        bitmap.recycle();
                    return;
                }

                String filename;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    filename = buildExportFileName(1);

                    Uri filUri = TrackingMapFragment.this.insertMediaFile(filename);
                    if (filUri == null) {
                        CustomToast.showLong(getContext().getApplicationContext(),
                                getString(R.string.No_external_storage_is_availableD));
                        if (bitmap != null){
                            bitmap.recycle();
                        }
                        return;
                    }


                    // The bitmap is handed on here and not recycled in this method.
                    saveAndShareScreenshot(TrackingMapFragment.this.getContext(), filUri, bitmap);
                } else {
                    File path = new File(Environment.getExternalStorageDirectory(),
                            getString(R.string.GeoFamily));
                    boolean pathReady = path.exists() && path.isDirectory() || path.mkdirs();
                    filename = buildExportFileName(1);

                    // An empty file name or a missing folder ends without a toast, only releasing
                    // the bitmap.
                    if (TextUtils.isEmpty(filename) || !pathReady) {
                        if (bitmap != null){
                            bitmap.recycle();
                        }
                        return;
                    }

                    // save screenshot to file
                    File file = new File(path, filename);
                    FileOutputStream os = null;

                    try {
                        os = new FileOutputStream(file);
                        // PNG is lossless, so the quality value 100 has no effect on the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);

                        // Send file via implicit intent
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("image/*");
                        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, trackerItem.trackerName + " - " + getString(R.string.Map_Screenshot));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.Please_find_the_attachment_enclosedD));
                        sendIntent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUriForFile(getContext(), file));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        if(sendIntent.resolveActivity(getContext().getPackageManager()) != null) {
                            startActivity(Intent.createChooser(sendIntent, getString(R.string.Screenshot_File)));
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        // the bitmap is released only once the file stream has been opened
                        if (os != null) {
                            try {
                                os.flush();
                                os.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                // Recycled only after the PNG bytes are flushed and closed, so
                                // compress has finished with it.
                                if (bitmap != null)
                                    bitmap.recycle();
                            }
                        }
                    }
                }
            }
        };

        // Map Ready
        googleMap.snapshot(callback);
    }
}
