/*
 * Fills a Google Maps info window with details of the geofence zone behind a tapped marker: the
 * zone's name, type, radius and center coordinates, plus the tracker's photo when its file can be
 * opened. The map calls getInfoWindow, which returns null, and then getInfoContents. That method
 * maps the marker position to a zone type id and passes the id to the private lookups for name,
 * radius and type. One view inflated in the constructor is reused and rewritten on every call, and
 * the window is shown again once the photo loads so the map redraws it.
 */
package com.cyvenex.geo_quest.geofamily.geofence;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;

import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import app.util.AppUtils;
import app.util.FileUtils;
import app.settings.PrefsHelper;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;

import com.bumptech.glide.Glide;
import res.ThemeColors;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

public class ZoneInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private String                       	logTag = this.getClass().getSimpleName();
    private Context 		                context;
    private View 						    infoView;
	private TrackerItem 				    trackerItem;

    /**
     * The context must be an Activity, because its layout inflater is reached through a cast and
     * any other context throws a ClassCastException. The view is inflated without a parent and is
     * the same object every getInfoContents call fills and returns.
     */
    public ZoneInfoWindowAdapter(Context context, TrackerItem trackerItem) {
        this.context = context;
		this.trackerItem = trackerItem;
		infoView = ((Activity)context).getLayoutInflater().inflate(R.layout.marker_zone_infowindow,null);
    }

	/**
	 * Returning null keeps the map's default window frame and makes the map ask getInfoContents
	 * for the inner content.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
        LatLng latLng = marker.getPosition();
        int zoneTypeId = GeofenceMapFragment.getZoneTypeId(latLng, trackerItem);
        // Base width in dp is 312 in landscape and 268 otherwise, before conversion to pixels.
        int infoWidth = context.getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE ? 312 : 268;

		boolean enableDisplayPhoto =  true;
		// The photo is shown only when a photo path is set and the file can be opened. Otherwise
		// 52 dp for the image slot is dropped, so a portrait window shrinks from 268 to 216 dp
		// before conversion.
		if (!TextUtils.isEmpty(trackerItem.trackerPhotoFile) && FileUtils.isOpenable(context, Uri.parse(trackerItem.trackerPhotoFile))) {
			infoWidth = AppUtils.dpToPx(context, infoWidth);
		} else {
			//no display tracker image
			infoWidth = infoWidth - 52;
			infoWidth = AppUtils.dpToPx(context, infoWidth);
			enableDisplayPhoto = false;
		}

		// The width is fixed in pixels, and the height wraps the content rows.
		infoView.setLayoutParams(new RelativeLayout.LayoutParams(infoWidth, ViewGroup.LayoutParams.WRAP_CONTENT));


        final ImageView imageViewTrackerPhoto	= (ImageView) infoView.findViewById(R.id.IV_IMAGE_TRACKER);

        // With the photo disabled, the image view is hidden so it takes no space in the narrower
        // window.
        if (!enableDisplayPhoto || TextUtils.isEmpty(trackerItem.trackerPhotoFile)) {
            imageViewTrackerPhoto.setImageResource(R.drawable.ic_person_orange300_120dp);
            imageViewTrackerPhoto.setVisibility(View.GONE);
        } else {
            int imageSize = (int)context.getResources().getDimension(R.dimen.wayPointMarkerImageSize);
            imageViewTrackerPhoto.setVisibility(View.VISIBLE);
            // Glide loads the photo without disk caching, crops it to a circle, scales it to the
            // waypoint marker image size and then sets it on the image view.
            Glide.with(context).load(Uri.parse(trackerItem.trackerPhotoFile))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .circleCrop()
                    .override(imageSize, imageSize)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            switch (dataSource) {
                                case LOCAL:
                                    break;
                                case REMOTE:
                                    break;
                                case DATA_DISK_CACHE:
                                    break;
                                case RESOURCE_DISK_CACHE:
                                    break;
                                case MEMORY_CACHE:
                                    break;
                            }
                            // The map shows the window as a picture drawn once, so a photo that comes later has it
                            // drawn again; the photo then comes from the memory cache at once.
                            if (dataSource != DataSource.MEMORY_CACHE)
                                new Handler(Looper.getMainLooper()).post(() -> { if (marker.isInfoWindowShown()) marker.showInfoWindow(); });
                            return false; //let the target be updated
                        }

                        @Override
                        public boolean onLoadFailed(GlideException exceptionM, Object model, Target<Drawable> target, boolean isFirstResource) {
                            if (exceptionM != null)
                                exceptionM.getMessage();

                            return false;
                        }
                    })
                    .into(imageViewTrackerPhoto);
        }


		TextView zone_name = (TextView) infoView.findViewById(R.id.TV_ZONE_NAME_VALUE);
		String zoneName = getZoneName(zoneTypeId);
		// A null or empty name falls back to the not-set string; id 7 gives an empty name and an
		// unmatched id gives null.
		if (!TextUtils.isEmpty(zoneName))
			zone_name.setText(zoneName);
		else
			zone_name.setText(context.getString(R.string.RB_Not_Set_RB));

		// The text color follows the zone group. Ids outside 0 to 6 keep the color left by the
		// previous call, because the view is reused.
		switch (zoneTypeId){
			case 0:
				zone_name.setTextColor(ThemeColors.HOME_ZONE_COLOR);
				break;
			case 1:
			case 2:
			case 3:
				zone_name.setTextColor(ThemeColors.CARE_ZONE_COLOR);
				break;
			case 4:
			case 5:
			case 6:
				zone_name.setTextColor(ThemeColors.NO_GO_ZONE_COLOR);
				break;
		}

		TextView zone_type = (TextView) infoView.findViewById(R.id.TV_ZONE_TYPE_VALUE);
		// The type label is the entry of the type menu array at the id's position, or empty for id
		// 7.
		String zoneType = getZoneType(zoneTypeId);
		if (!TextUtils.isEmpty(zoneType))
			zone_type.setText(zoneType);
		else
			zone_type.setText(context.getString(R.string.RB_Not_Set_RB));


		TextView strZoneRadius = (TextView)infoView.findViewById(R.id.TV_ZONE_RADIUS_VALUE);
		String zoneRadius = getZoneRadius(zoneTypeId);
		if(!TextUtils.isEmpty(zoneRadius))
			strZoneRadius.setText(zoneRadius);
		else
			strZoneRadius.setText(context.getString(R.string.RB_Not_Set_RB));

		TextView centerCoordinate = (TextView) infoView.findViewById(R.id.TV_CENTER_COORDINATES_VALUE);
		// The coordinates come straight from the marker position, latitude first.
		centerCoordinate.setText(String.valueOf(latLng.latitude) + ",  " + String.valueOf(latLng.longitude));

		return infoView;
	}


	/**
	 * Zone type ids work as follows: 0 is the home zone, 1 to 3 are care zones at list positions 0
	 * to 2, 4 to 6 are no-go zones at positions 0 to 2, and 7 gives an empty name. Any other id
	 * returns null.
	 */
	private String getZoneName (int zoneTypeId){
		String zoneName = null;

		switch (zoneTypeId){
			case 0:
				zoneName = trackerItem.homeZone.zoneName;
				break;
			case 1:
				zoneName = trackerItem.careZones.get(0).zoneName;
				break;
			case 2:
				zoneName = trackerItem.careZones.get(1).zoneName;
				break;
			case 3:
				zoneName = trackerItem.careZones.get(2).zoneName;
				break;
			case 4:
				zoneName = trackerItem.noGoZones.get(0).zoneName;
				break;
			case 5:
				zoneName = trackerItem.noGoZones.get(1).zoneName;
				break;
			case 6:
				zoneName = trackerItem.noGoZones.get(2).zoneName;
				break;
			case 7:
				zoneName = "";
				break;
		}

		return zoneName;
	}

	private String getZoneRadius(int zoneTypeId){
		String radius = "";

		int resourceId;
		// -1 stays set for id 7 or an unmatched id, so those ids get the empty string below.
		int radiusValue = -1;
		int[] ZONE_RADIUS_METER_VALUE_MENU = context.getResources().getIntArray(R.array.zoneRadiusMeterValueSet);
		String[] ZONE_RADIUS_MENU;

		switch (zoneTypeId){
			case 0:
				radiusValue = trackerItem.homeZone.radius;
				break;
			case 1:
				radiusValue = trackerItem.careZones.get(0).radius;
				break;
			case 2:
				radiusValue = trackerItem.careZones.get(1).radius;
				break;
			case 3:
				radiusValue = trackerItem.careZones.get(2).radius;
				break;
			case 4:
				radiusValue = trackerItem.noGoZones.get(0).radius;
				break;
			case 5:
				radiusValue = trackerItem.noGoZones.get(1).radius;
				break;
			case 6:
				radiusValue = trackerItem.noGoZones.get(2).radius;
				break;
		}

		if (radiusValue == -1){
			return radius;
		}

		// The stored radius is located in the meter value array, and the label comes from the
		// chosen unit's menu array at the same position. The value array and both menu arrays must
		// therefore keep the same order. For example, a radius found at position 2 of the values
		// uses entry 2 of the meter or feet menu.
		int index = AppUtils.indexOf(ZONE_RADIUS_METER_VALUE_MENU, radiusValue);
		// The unit preference is read with meters as the default when it is unset.
		String unitOfLength = PrefsHelper.getString2(context, context.getString(R.string.TOP_PREF_KEY_COMMON_DISTANCE_UNIT), "m");
		if (unitOfLength.equals("m"))
			resourceId = R.array.zoneRadiusMeterMenuSet;
		else if (unitOfLength.equals("feet"))
			resourceId = R.array.zoneRadiusFeetMenuSet;
		else
			resourceId = 0;
		ZONE_RADIUS_MENU = (context).getResources().getStringArray(resourceId);

		radius = (ZONE_RADIUS_MENU[index]);
		return radius;

	}

	/**
	 * The type label is read from the type menu array using the id itself as the index, so that
	 * array's order must follow the zone id scheme.
	 */
	private String getZoneType(int zoneTypeId){
		String[] ZONE_TYPE_VALUE_MENU = context.getResources().getStringArray(R.array.zoneTypeMenuSet);

		if(zoneTypeId != 7)
			return ZONE_TYPE_VALUE_MENU[zoneTypeId];
		else
			return "";
	}
}
