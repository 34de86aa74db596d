// Stand-in for com.google.android.gms.maps.SupportMapFragment (play-services-maps): a fragment with
// a plain view; getMapAsync hands its callback the GoogleMap once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PlainMapView view = new PlainMapView(inflater.getContext());
        map = new GoogleMap(view);
        view.map = map;
        // The first camera position settles once the map is shown.
        main.post(map::cameraIdle);
        for (OnMapReadyCallback callback : pending) {
            post(callback);
        }
        pending.clear();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) {
            post(callback);
        } else {
            pending.add(callback);
        }
    }

    private void post(OnMapReadyCallback callback) {
        final GoogleMap ready = map;
        main.post(() -> callback.onMapReady(ready));
    }

    /** The map's view: draws nothing of its own; taps and long presses go to the map. */
    static final class PlainMapView extends FrameLayout {
        GoogleMap map;
        private final GestureDetector gestures;

        PlainMapView(android.content.Context context) {
            super(context);
            // Only single taps and long presses are handled, with no panning, pinch zoom or
            // double-tap zoom as the library's map has, so the camera moves only when the code or
            // a marker click moves it.
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    map.tapAt(e.getX(), e.getY());
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    map.longPressAt(e.getX(), e.getY());
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return gestures.onTouchEvent(event) || super.onTouchEvent(event);
        }
    }
}
