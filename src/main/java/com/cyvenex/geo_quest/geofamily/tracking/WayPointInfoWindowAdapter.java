/*
 * Fills one shared info-window view with details of a single waypoint when the map asks for marker
 * contents. The constructor inflates the layout once, and each getInfoContents call rewrites every
 * widget in that same view: an optional round photo, stay or time, SOS type, accuracy, speed,
 * altitude, coordinates, address, activity, location source and battery. Distances and speeds
 * follow the stored unit preference. The view width is then set from orientation, which rows are
 * visible and whether a photo is shown. When a photo arrives after the window is first drawn, a
 * Glide listener asks the marker to redraw it.
 */
package com.cyvenex.geo_quest.geofamily.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;

import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import app.util.AppUtils;
import app.util.FileUtils;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.bumptech.glide.Glide;
import res.ThemeColors;

import com.bumptech.glide.request.RequestListener;

import app.settings.PrefsHelper;

import com.bumptech.glide.request.target.Target;

public class WayPointInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
{    
	private String tag = this.getClass().getSimpleName();
	private Context context;
	private WayPoint wayPoint, prevWayPoint;
	private String photoUrl;
	/**
	 * Inflated once in the constructor and reused by every getInfoContents call, so each branch
	 * below must set every icon, tint and visibility it depends on, or values left over from an
	 * earlier call stay on screen.
	 */
	private View infoView;
	
   // Constructor
   public WayPointInfoWindowAdapter(Context context, WayPoint pWayPoint, WayPoint pPrevWayPoint, String pPhotoUri)
   {
      // The context is cast to Activity to get its layout inflater, so passing a non-Activity
      // context throws ClassCastException. The layout is inflated with no parent, so it carries no
      // layout params until getInfoContents sets them.
      this.context = context;
      this.wayPoint = pWayPoint;
      this.prevWayPoint = pPrevWayPoint;
      this.photoUrl = pPhotoUri;
      
      // Setup the info window view layout      
      infoView = ((Activity) context).getLayoutInflater().inflate(R.layout.marker_waypoint_infowindow, null);
   }
   
   // Override the method for making custom info window for markers
   @Override
   public View getInfoWindow(Marker marker)
   {
      // Not necessary to implement this method
      return  null;
   }
   
   
   // Override the method to define custom info window contents for markers
   @Override
   public View getInfoContents(Marker marker)
   {
      // Prepare custom markers
      // ----------------------
      
      // GeoLocation      
      String geoStr;
		
      // Initial geo location string
      LatLng latLng = new LatLng(wayPoint.lati, wayPoint.longi);      
     
      // Picture view
      ImageView placeholderIV;

      // if photoUri is empty, the picture view is hidden
      placeholderIV = infoView.findViewById(R.id.IV_IMAGE_TRACKER);
			
      // Set Image Size
      // --------------
      boolean urlOpenFlag = !TextUtils.isEmpty(photoUrl) && FileUtils.isOpenable(context, Uri.parse(photoUrl)); 
			  
		// The photo is loaded only when the URL is non-empty and FileUtils reports it openable.
		// Otherwise the image view is hidden, and the width step at the end takes 52 dp off the
		// popup.
		if (urlOpenFlag && !TextUtils.isEmpty(photoUrl))
	   {
	      // The dimension is converted to whole pixels so Glide decodes a square bitmap of exactly
	      // that size.
	      int imgSizeInPx = (int) context.getResources().getDimension(R.dimen.wayPointMarkerImageSize);
	      
			placeholderIV.setVisibility(View.VISIBLE);     
					  
			// Disk caching is off, so each new load reads the source again. A later redraw of the
			// window can still be served from Glide's memory cache.
			Glide.with(context).load(Uri.parse(photoUrl))              // Load URL having path of selected image
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.circleCrop()
				.override(imgSizeInPx, imgSizeInPx)                         // Set the image size
				.listener(new RequestListener<Drawable>()
				{
					@Override
					public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
					{
						if(e != null)
							e.getMessage();
						// Returning false leaves the failure unhandled, so Glide still passes it
						// on to the ImageView target as usual.
						return false;
					}

					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
					{
						dataSource.ordinal();
						// The map shows the window as a picture drawn once, so a photo that comes later has it
						// drawn again; the photo then comes from the memory cache at once.
						if (dataSource != DataSource.MEMORY_CACHE)
							new Handler(Looper.getMainLooper()).post(() -> { if (marker.isInfoWindowShown()) marker.showInfoWindow(); });
						return false;
					}

				})     
				.into(placeholderIV);
					 
	   }
		else
		{
			// The default person icon is set before the view is hidden, so the reused view keeps
			// no photo from an earlier waypoint.
			placeholderIV.setImageResource(R.drawable.ic_person_orange300_120dp);
			placeholderIV.setVisibility(View.GONE);	
		}
	  
      // Stay Time
      // ---------
      ImageView staytimeTypeIcon =  infoView.findViewById(R.id.IV_STAY_TIME_ICON);
      staytimeTypeIcon.setColorFilter(ThemeColors.STATUS_ICON_TINT);
      TextView staytime =  infoView.findViewById(R.id.TV_STAY_TIME_VALUE);

      // Set to 1 only when a stay longer than one minute is shown as a time range. The speed row
      // later checks it and is hidden in that case.
      int intervalFlag = 0;
      if ((prevWayPoint != null) && (prevWayPoint.timeStayedInPrevWp != 0))
      {
			// Stays of up to one minute fall through to the single-timestamp display, the same as
			// having no stay at all.
			if (prevWayPoint.timeStayedInPrevWp > TimeUnit.MINUTES.toMillis(1))
			{
				staytimeTypeIcon.setImageResource(R.drawable.ic_timelapse_16dp);
				intervalFlag = 1;
				
				long end;
				long start = wayPoint.timeStamp;
				
				// The end of the range is capped at prevWayPoint's timestamp. Example: start 10:00
				// with a 30-minute stay and prevWayPoint at 10:20 gives the range 10:00–10:20;
				// with prevWayPoint at 10:45 the range is 10:00–10:30.
				if ((start + prevWayPoint.timeStayedInPrevWp) > prevWayPoint.timeStamp)
					end = prevWayPoint.timeStamp;
				else
					end =  start + prevWayPoint.timeStayedInPrevWp;

				staytime.setText(AppUtils.formatDateTimeRange(context, start, end));
			} else
			{
				staytimeTypeIcon.setImageResource(R.drawable.ic_access_time_16dp);
				intervalFlag = 0;

				long start = wayPoint.timeStamp;
				// A waypoint less than an hour old shows a relative time; older ones show a short
				// date and time.
				if (System.currentTimeMillis() - start < TimeUnit.HOURS.toMillis(1))
					staytime.setText(AppUtils.formatRelativeTime(context, start));
				else
					staytime.setText(AppUtils.formatDateTimeShort(context, start));
			}
      } else
      {
			staytimeTypeIcon.setImageResource(R.drawable.ic_access_time_16dp);
			
			long start = wayPoint.timeStamp;
			if((System.currentTimeMillis() - start) < TimeUnit.HOURS.toMillis(1))
				staytime.setText(AppUtils.formatRelativeTime(context, start));
			else    	  
				staytime.setText(AppUtils.formatDateTimeShort(context, start));
		}
	
      // SOS Type (Only when present)
      // ----------------------------
      ImageView sosTypeImage = infoView.findViewById(R.id.IV_SOS_MSG_TYPE); 
      // An SOS type is shown only for cause 5 with a non-empty causeExtra. A non-numeric
      // causeExtra makes Integer.valueOf throw NumberFormatException.
      if (wayPoint.cause == 5)
      {
         if(!TextUtils.isEmpty(wayPoint.causeExtra))
         {
            int msgType = Integer.valueOf(wayPoint.causeExtra);  // Get the SOS Request id
            // Keeps only bits 12 and 13, so 0x1000 (4096) selects the call-me icon and 0x2000
            // (8192) the police icon. Example: 0x1005 masks to 4096. Masked values 0 and 0x3000
            // match no case, so the view keeps its previous image but is still made visible.
            msgType &= 0x3000;
	
            switch (msgType)
            {
               case 4096:
                  sosTypeImage.setImageResource(R.drawable.ic_call_me_16dp);
						sosTypeImage.setContentDescription(context.getString(R.string.UrgentD_Call_me_immediatelyD));
                  break;
					
					case 8192:
						sosTypeImage.setImageResource(R.drawable.ic_police_report_16dp);
						sosTypeImage.setContentDescription(context.getString(R.string.Help_meE_Contact_the_policeD));
						break;
            }
			
				sosTypeImage.setColorFilter(ThemeColors.SOS_TYPE_COLOR);
            sosTypeImage.setVisibility(View.VISIBLE);
         }
         else
            sosTypeImage.setVisibility(View.GONE);         
      }
      else
			sosTypeImage.setVisibility(View.GONE);
		
      // Distance and Altitude Unit
      // --------------------------
      String prefDistUnitStr = PrefsHelper.getString2(context, context.getString(R.string.TOP_PREF_KEY_COMMON_DISTANCE_UNIT), "m");
      
		// Each string stays empty if the stored unit is neither "m" nor "feet".
		String distStr = "", speedStr = "", altStr = "";      
		int iDistInMeters = Math.round(wayPoint.accuracy);
      // Altitudes of 90000 or more are stored with an offset of 100000, which is removed here.
      // Example: 100250 gives 250. The same values are tinted with the flagged colour further
      // down.
      int iAltiInMeters = (wayPoint.alti >= 90000) ? wayPoint.alti - 100000 : wayPoint.alti  ;
      
		// In metres, accuracy and altitude up to 1000 are shown as whole metres; above that they
		// are shown in km with three decimals (1500 gives "1.500 km"). The default Locale may
		// print a comma as the decimal separator.
		if (prefDistUnitStr.equals("m"))
		{
			// If distance is less than 1000 meters, we show the data in meters, else we show distance in Kilometers
			distStr = (iDistInMeters <= 1000) ? String.valueOf(iDistInMeters) + " m" : String.format(Locale.getDefault(), "%.3f", (float) iDistInMeters / 1000) + " km";

			// The speed field is in metres per second, so multiplying by 3.6 gives km/h. Example:
			// 2.5 m/s gives "9.00 km/h".
			float fSpeedinKmph = wayPoint.speed * 3.6F;      // Speed in Km . per hour
			speedStr = String.format(Locale.getDefault(), "%.2f", fSpeedinKmph) + " km/h";
			// Any speed from -0.1 to 0.1 m/s is shown as exactly 0, so small GPS noise does not
			// appear as motion.
			if (isWithinTolerance(wayPoint.speed, (float) 0.1))
				speedStr = "0 km/h";
						
			// ---------------- For altitude show by (check) ----------------
			altStr = (iAltiInMeters <= 1000) ? String.valueOf(iAltiInMeters) + " m" : String.format(Locale.getDefault(), "%.3f", (float) iAltiInMeters / 1000) + " km";
		}
      else if (prefDistUnitStr.equals("feet"))
		{
			// Given GPS accuracy (distInMeters) in meters - need to convert it into feet?
			// 1 foot = 0.3048 meters & 1 mile = 1609 meters = 5280 feet
			   
			distStr = (iDistInMeters <= 1609) ? String.format(Locale.getDefault(), "%d", Math.round((float) iDistInMeters * (float) 3.28084)) + " ft" : String.format(Locale.getDefault(), "%.3f", (float) iDistInMeters / 1609) + " mile";
	
			// The factor 2.237 turns m/s into miles per hour. Example: 10 m/s gives "22.37
			// mile/h". Distances up to 1609 m are shown in feet (100 m gives 328 ft); above that
			// they are divided by 1609 to give miles.
			float fSpeedinMph = wayPoint.speed * 2.237F;      // Speed in Mile . per hour
			speedStr = String.format(Locale.getDefault(), "%.2f", fSpeedinMph) + " mile/h";
			
			if (isWithinTolerance(wayPoint.speed, (float) 0.1))
				speedStr = "0 mile/h";
			
			// ---------------- For altitude show by (check) ----------------
			altStr = (iAltiInMeters <= 1609) ? String.format(Locale.getDefault(), "%d", Math.round((float) iAltiInMeters * (float) 3.28084)) + " ft" : String.format(Locale.getDefault(), "%.3f", (float) iAltiInMeters / 1609) + " mile";
		}
            
      // Set accuracy (Inaccuracy) value
      // -------------------------------
      ImageView accuracyIcon = infoView.findViewById(R.id.IV_ACCURACY_ICON);
      accuracyIcon.setColorFilter(ThemeColors.STATUS_ICON_TINT);
      TextView accuracyValue = infoView.findViewById(R.id.TV_ACCURACY_VALUE);
      accuracyValue.setText(distStr);
      
      // Set speed value
      // ---------------      
      ImageView speedIcon = infoView.findViewById(R.id.IV_SPEED_ICON);
      speedIcon.setColorFilter(ThemeColors.STATUS_ICON_TINT);
      TextView speedValue = infoView.findViewById(R.id.TV_SPEED_VALUE);
      speedValue.setText(speedStr);
      // The speed row appears only when no stay range is shown and the speed lies outside ±0.1
      // m/s.
      if ((intervalFlag == 0) && !isWithinTolerance(wayPoint.speed, (float) 0.1))
      {
			speedIcon.setVisibility(View.VISIBLE);
			speedValue.setVisibility(View.VISIBLE);
      }
      else
      {
			speedIcon.setVisibility(View.GONE);
			speedValue.setVisibility(View.GONE);
      }
      
      // Set Altitude value
      // ------------------
      ImageView altitudeIcon = infoView.findViewById(R.id.IV_ALTITUDE_ICON);
      TextView altitudeValue = infoView.findViewById(R.id.TV_ALTITUDE_VALUE); 
      altitudeValue.setText(altStr);
      // -100000 hides the altitude row. Because it is below 90000, the offset step leaves it
      // unchanged, and the text set just above is never seen.
      if(wayPoint.alti == -100000)
      {
			altitudeIcon.setColorFilter(ThemeColors.STATUS_ICON_TINT);
			altitudeIcon.setVisibility(View.GONE);
			altitudeValue.setVisibility(View.GONE);
      }
      else if (wayPoint.alti >= 90000)
      {
			altitudeIcon.setColorFilter(ThemeColors.ALTITUDE_FLAGGED_COLOR);
      	altitudeIcon.setVisibility(View.VISIBLE);
			altitudeValue.setVisibility(View.VISIBLE );
      }
      else
      {
			altitudeIcon.setColorFilter(ThemeColors.STATUS_ICON_TINT);
			altitudeIcon.setVisibility(View.VISIBLE );
			altitudeValue.setVisibility(View.VISIBLE );
		}
      
      // Update the Geo location
      // ------------------------
      ImageView geoLocIcon =  infoView.findViewById(R.id.IV_COORDINATES_ICON);
      geoLocIcon.setColorFilter(ThemeColors.STATUS_ICON_TINT);
      TextView geoLocValue =  infoView.findViewById(R.id.TV_COORDINATES_VALUE);
		geoStr = String.valueOf(latLng.latitude) + ",  " + String.valueOf(latLng.longitude);       
      geoLocValue.setText(geoStr);
          
      // Update the Address text
      // -----------------------
      TextView addressValue =  infoView.findViewById(R.id.TV_ADDRESS_VALUE);
      addressValue.setText(wayPoint.address);
         
      // Show Activity Type
      // ------------------
      ImageView activityStatusImage =  infoView.findViewById(R.id.IV_ACTIVITY_STATUS);

      // Create the TypedArray for the icons corresponding to various types of activity
      TypedArray actMapIconDrawableSet = context.getResources().obtainTypedArray(R.array.probableActivityIconDrawableSet);
	
      // Finally get the ressource ID of just the appropriate one. Get it from wayPoint.probAct
      int drawableResourceId = actMapIconDrawableSet.getResourceId(wayPoint.probAct, -1);

      // The drawable comes from the typed array entry at index probAct. getResourceId returns -1
      // when that entry is not a resource.
      activityStatusImage.setColorFilter(ThemeColors.STATUS_ICON_TINT);
      activityStatusImage.setImageResource(drawableResourceId);

      // A TypedArray must be recycled once read so its storage can be reused. It is released here,
      // after its only use.
      actMapIconDrawableSet.recycle();
      
      // Show GPS Status
      // ---------------
      ImageView gpsStatusImage = infoView.findViewById(R.id.IV_GPS_STATUS);      
      
      // Fake GPS is in use
      if (wayPoint.fakeGpsOn)
      {
			gpsStatusImage.setImageResource(R.drawable.ic_blur_on_16dp);
			gpsStatusImage.setColorFilter(ThemeColors.FAKE_GPS_COLOR);    	       
      }
      else    // Fake GPS Off
      {
			// Applies only when fake GPS is off. Types 0 to 5 each set both a tint and an icon;
			// any other value matches no case, so the reused view keeps whatever the previous call
			// set.
			switch(wayPoint.locationType)
			{
				case 0:
					gpsStatusImage.setColorFilter(ThemeColors.LOCATION_OFF_COLOR);

					// GPS Status unknown
					gpsStatusImage.setImageResource(R.drawable.ic_location_off_16dp);
					break;

				// Type 1: Wifi
				case 1:
					gpsStatusImage.setColorFilter(ThemeColors.STATUS_COLOR);
					gpsStatusImage.setImageResource(R.drawable.ic_location_wifi_16dp);
					break;

				// Type 2: Cellular network
				case 2:
					gpsStatusImage.setColorFilter(ThemeColors.STATUS_COLOR);
					gpsStatusImage.setImageResource(R.drawable.ic_portable_wifi_off_16dp);
					break;

				// GPS Status On
				case 3:
					gpsStatusImage.setColorFilter(ThemeColors.STATUS_COLOR);
					gpsStatusImage.setImageResource(R.drawable.ic_location_gps_16dp);
					break;

				// GPS Status On
				case 4:
					gpsStatusImage.setColorFilter(ThemeColors.STATUS_COLOR);
					gpsStatusImage.setImageResource(R.drawable.ic_gps_fixed_16dp);
					break;

				// GPS Status Off
				case 5:
					gpsStatusImage.setColorFilter(ThemeColors.STATUS_COLOR);
					gpsStatusImage.setImageResource(R.drawable.ic_gps_off_16dp);
					break;
			}
		}
      
      
      // Show Battery Status
      // ----------------
      ImageView batStatusImage =  infoView.findViewById(R.id.IV_BAT_LEVEL_STATUS);      
      // The normal tint is set first on every call, so a low-battery tint from an earlier waypoint
      // does not carry over. Only levels of 5 or less replace it.
      batStatusImage.setColorFilter(ThemeColors.STATUS_COLOR);
      
      int iconIndx = R.drawable.ic_battery_full_16dp;
      // Each band uses its upper bound inclusively, and the charging flag picks the charging
      // variant. Example: level 45, not charging, falls in the ≤50 band and shows ic_battery_50;
      // level 95 shows the full icon.
      if (wayPoint.batLevel <= 5)
	   {
      	batStatusImage.setColorFilter(ThemeColors.LOW_BATTERY_COLOR);
			  
		  	if(!wayPoint.chargingOn)
		  		iconIndx = R.drawable.ic_battery_alert_16dp;
		  	else
		  		iconIndx = R.drawable.ic_battery_charging_full_16dp;
	   }
	   else if(wayPoint.batLevel <= 20) 
	   {
		  	if(!wayPoint.chargingOn)
		  		iconIndx = R.drawable.ic_battery_20_16dp;
		  	else
		  		iconIndx = R.drawable.ic_battery_charging_20_16dp;
	   }
      else if(wayPoint.batLevel <= 30)
	   {
			if(!wayPoint.chargingOn)
		  		iconIndx = R.drawable.ic_battery_30_16dp;
		  	else
		  		iconIndx = R.drawable.ic_battery_charging_30_16dp;
	   }
	   else if(wayPoint.batLevel <= 50)
	   {		  	
	   	if(!wayPoint.chargingOn)
		  		iconIndx = R.drawable.ic_battery_50_16dp;
		  	else
		  		iconIndx = R.drawable.ic_battery_charging_50_16dp;
	   }
	   else if(wayPoint.batLevel <= 60)
	   {		  	
	   	if(!wayPoint.chargingOn)
		  		iconIndx = R.drawable.ic_battery_60_16dp;
		  	else
		  		iconIndx = R.drawable.ic_battery_charging_60_16dp;
	   }
	   else if(wayPoint.batLevel <= 80)
	   {		  	
	   	if(!wayPoint.chargingOn)
		  		iconIndx = R.drawable.ic_battery_80_16dp;
		  	else
		  		iconIndx = R.drawable.ic_battery_charging_80_16dp;
	   }
	   else if(wayPoint.batLevel <= 90)
	   {		  	
	   	if(!wayPoint.chargingOn)
		  		iconIndx = R.drawable.ic_battery_90_16dp;
		  	else
		  		iconIndx = R.drawable.ic_battery_charging_90_16dp;
	   }
	   else
      {
      	if(!wayPoint.chargingOn)
		  		iconIndx = R.drawable.ic_battery_full_16dp;
		  	else
		  		iconIndx = R.drawable.ic_battery_charging_full_16dp;
	   }
		
      batStatusImage.setImageResource(iconIndx);
      
      TextView batLevelValue =  infoView.findViewById(R.id.TV_BAT_LEVEL_VALUE);
      batLevelValue.setText(String.valueOf(wayPoint.batLevel) + "%");
   	
   	// set the layout parameters based on the orientation
		int popupWidth = 268;
		
		// Widths are in dp. Portrait uses 304 only when both the speed and altitude rows are
		// visible, otherwise 268; landscape always uses 312, and any other orientation keeps 268.
		if(this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		   popupWidth = ((speedIcon.getVisibility() == View.VISIBLE) && (altitudeIcon.getVisibility() == View.VISIBLE)) ? 304 : 268;
		else if(this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		   popupWidth = 312;
		
		// Without a photo, 52 dp is taken off before converting to pixels. Example: portrait with
		// both rows visible gives 304 with a photo and 252 without.
		if(urlOpenFlag)
			popupWidth = AppUtils.dpToPx(context, popupWidth);
		else
			popupWidth = AppUtils.dpToPx(context, popupWidth - 52);
		
		// Set layout parameters according to above measure
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(popupWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
      // These explicit params are the only width the view gets, since it was inflated without a
      // parent.
      infoView.setLayoutParams(layoutParams);

      return infoView;
   }
   
   /**
    * Returns true when value lies within the closed range from -tolerance to tolerance, so with
    * tolerance 0.1 both 0.1 and -0.05 count as within. A negative tolerance always gives false.
    */
   private boolean isWithinTolerance(float value, float tolerance)
   {
		if(tolerance < 0)
			return false;
		
		return ((value >= -tolerance) && (value <= tolerance));
	}
}
