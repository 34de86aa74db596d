// Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps). A plain map: it draws no
// map of its own, but keeps what the code adds (markers, circles, polylines), the camera and
// padding the code sets, and calls the listeners the code registers. A tap on the map view clicks
// the nearest marker within 24 dp or else the map, a long press long-clicks the map, and a tap on
// an open info window clicks it (a long press long-clicks it); performMapLongClick (stand-in only,
// for tests) long-clicks a given point. There is no location dot or button and no marker drag.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap implements Marker.Owner, Circle.Owner, Polyline.Owner {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final double WORLD_DP = 256.0;
    static final float MIN_ZOOM = 2.0f;
    /**
     * The zoom limits are fixed for every place and map type, unlike the library, whose maximum
     * zoom varies with the map type and the location shown.
     */
    static final float MAX_ZOOM = 21.0f;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final FrameLayout view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private final int[] padding = new int[4];

    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraIdleListener onCameraIdleListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnInfoWindowCloseListener onInfoWindowCloseListener;
    private OnInfoWindowLongClickListener onInfoWindowLongClickListener;
    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerClickListener onMarkerClickListener;

    private Marker infoWindowMarker;
    private View infoWindowView;

    GoogleMap(FrameLayout view) {
        this.view = view;
    }

    // ---- what the code adds ----

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        return circle;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        closeInfoWindow(false);
        markers.clear();
        circles.clear();
        polylines.clear();
    }

    @Override
    public void removeMarker(Marker marker) {
        if (marker == infoWindowMarker) {
            closeInfoWindow(false);
        }
        markers.remove(marker);
    }

    @Override
    public void removeCircle(Circle circle) {
        circles.remove(circle);
    }

    @Override
    public void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
        main.post(this::cameraIdle);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** No animation: the camera is set at once, then the callback finishes and the camera is idle. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        applyCamera(update);
        main.post(() -> {
            if (callback != null) {
                callback.onFinish();
            }
            cameraIdle();
        });
    }

    private void applyCamera(CameraUpdate update) {
        CameraPosition next = update.change.apply(this, camera);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        camera = CameraPosition.fromLatLngZoom(next.target, zoom);
    }

    void cameraIdle() {
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    // ---- settings ----

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The plain map draws no tiles, so the type changes nothing. */
    public void setMapType(int type) {
    }

    /** The plain map draws no location dot or button. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    // ---- listeners ----

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        onInfoWindowCloseListener = listener;
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        onInfoWindowLongClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /** Markers are not dragged on the plain map: the listener is never called. */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
    }

    /** There is no my-location button: the listener is never called. */
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    // ---- snapshot ----

    /** The bitmap of the map view (what the app put on it; the map itself draws nothing). */
    public void snapshot(SnapshotReadyCallback callback) {
        main.post(() -> {
            int w = Math.max(1, view.getWidth());
            int h = Math.max(1, view.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            callback.onSnapshotReady(bitmap);
        });
    }

    // ---- info windows ----

    @Override
    public void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        closeInfoWindow(marker != infoWindowMarker);
        View content = null;
        boolean whole = false;
        if (infoWindowAdapter != null) {
            content = infoWindowAdapter.getInfoWindow(marker);
            whole = content != null;
            if (content == null) {
                content = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (content == null) {
            if (marker.getTitle() == null) {
                return;
            }
            TextView text = new TextView(view.getContext());
            text.setTextColor(Color.BLACK);
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            content = text;
        }
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        if (!whole) {
            // the contents go into the map's own frame: plain white with a little padding
            FrameLayout frame = new FrameLayout(view.getContext());
            frame.setBackgroundColor(Color.WHITE);
            int pad = Math.round(8 * density());
            frame.setPadding(pad, pad, pad, pad);
            frame.addView(content);
            content = frame;
        }
        content.setOnClickListener(v -> {
            if (onInfoWindowClickListener != null) {
                onInfoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        content.setOnLongClickListener(v -> {
            if (onInfoWindowLongClickListener != null) {
                onInfoWindowLongClickListener.onInfoWindowLongClick(marker);
            }
            return true;
        });
        // measured within the map view, then placed above the marker but wholly inside the view
        content.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.AT_MOST));
        int w = content.getMeasuredWidth();
        int h = content.getMeasuredHeight();
        float[] p = toScreen(marker.getPosition());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        lp.leftMargin = Math.max(0, Math.min(view.getWidth() - w, Math.round(p[0] - w / 2f)));
        // The window sits a fixed 40 dp above the marker's point whatever the icon's size, unlike
        // the library, which places it by the marker's info window anchor on its icon.
        lp.topMargin = Math.max(0, Math.min(view.getHeight() - h, Math.round(p[1] - h - 40 * density())));
        // The info window is a live view in the hierarchy, so later changes to it show and its
        // child views can take their own touches, unlike the library, which draws the info window
        // as a static image and reports clicks only on the window as a whole.
        view.addView(content, lp);
        infoWindowMarker = marker;
        infoWindowView = content;
    }

    @Override
    public void hideInfoWindow(Marker marker) {
        if (marker == infoWindowMarker) {
            closeInfoWindow(true);
        }
    }

    @Override
    public boolean isInfoWindowShown(Marker marker) {
        return marker != null && marker == infoWindowMarker;
    }

    private void closeInfoWindow(boolean notify) {
        Marker closed = infoWindowMarker;
        if (closed == null) {
            return;
        }
        if (infoWindowView != null) {
            view.removeView(infoWindowView);
        }
        infoWindowMarker = null;
        infoWindowView = null;
        if (notify && onInfoWindowCloseListener != null) {
            onInfoWindowCloseListener.onInfoWindowClose(closed);
        }
    }

    // ---- projection (Web Mercator, 256 dp world at zoom 0, camera target at the padded centre) ----

    float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private double worldPx() {
        return WORLD_DP * density() * Math.pow(2, camera.zoom);
    }

    private float[] toScreen(LatLng point) {
        double world = worldPx();
        double cx = padding[0] + (view.getWidth() - padding[0] - padding[2]) / 2.0;
        double cy = padding[1] + (view.getHeight() - padding[1] - padding[3]) / 2.0;
        double dx = (point.longitude - camera.target.longitude) / 360.0;
        dx = dx - Math.floor(dx + 0.5);
        double x = cx + dx * world;
        double y = cy + (mercatorY(point.latitude) - mercatorY(camera.target.latitude)) * world;
        return new float[] {(float) x, (float) y};
    }

    private LatLng fromScreen(float x, float y) {
        double world = worldPx();
        double cx = padding[0] + (view.getWidth() - padding[0] - padding[2]) / 2.0;
        double cy = padding[1] + (view.getHeight() - padding[1] - padding[3]) / 2.0;
        double lng = camera.target.longitude + (x - cx) / world * 360.0;
        double my = mercatorY(camera.target.latitude) + (y - cy) / world;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(lat, lng);
    }

    /** A tap on the map view at (x, y) pixels. */
    void tapAt(float x, float y) {
        Marker hit = null;
        // A marker is hit anywhere within a 24 dp circle round its point, whatever its icon,
        // whereas the library tests the tap against the marker's icon.
        double best = 24 * density();
        for (Marker marker : markers) {
            float[] p = toScreen(marker.getPosition());
            double d = Math.hypot(p[0] - x, p[1] - y);
            if (d <= best) {
                best = d;
                hit = marker;
            }
        }
        if (hit != null) {
            performMarkerClick(hit);
        } else {
            performMapClick(fromScreen(x, y));
        }
    }

    /** A long press on the map view at (x, y) pixels. */
    void longPressAt(float x, float y) {
        performMapLongClick(fromScreen(x, y));
    }

    // ---- what the map holds (stand-in only, for tests) and the user's actions ----

    public List<Marker> getStandInMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public List<Circle> getStandInCircles() {
        return Collections.unmodifiableList(new ArrayList<>(circles));
    }

    public List<Polyline> getStandInPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    private void performMapClick(LatLng point) {
        closeInfoWindow(true);
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    /** Stand-in only, for tests: a long press at the point. */
    public void performMapLongClick(LatLng point) {
        if (onMapLongClickListener != null) {
            onMapLongClickListener.onMapLongClick(point);
        }
    }

    /** As the library: unless the listener consumes the click, the camera centres on the marker and its info window opens. */
    private void performMarkerClick(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        marker.showInfoWindow();
    }
}
