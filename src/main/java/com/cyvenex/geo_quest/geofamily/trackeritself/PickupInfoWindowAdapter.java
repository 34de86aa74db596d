/*
 * Supplies the contents of a Google Maps info window for one WayPoint, reusing a single view that
 * is inflated once in the constructor. Each call to getInfoContents fills that view with an
 * optional circular photo loaded by Glide, a width chosen from whether a photo is shown, the
 * message length and the orientation, a pickup time, the coordinates, the address and the message.
 * Because getInfoWindow returns null, the map draws its default frame around these contents. When
 * the photo arrives after the window was drawn, the load listener redraws the window so that the
 * photo appears.
 */
package com.cyvenex.geo_quest.geofamily.trackeritself;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.database.WayPoint;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;

import java.util.concurrent.TimeUnit;

import com.bumptech.glide.Glide;
import res.ThemeColors;

import com.bumptech.glide.request.RequestListener;

import app.util.AppUtils;
import app.util.FileUtils;

import com.bumptech.glide.request.target.Target;

public class PickupInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private String tag = this.getClass().getSimpleName();
    private Context context;
    private WayPoint wayPoint;
    private String imageUrl;
    private View infoView;

    public PickupInfoWindowAdapter(Context context, WayPoint wayPoint, String imageUrl) {
        this.context = context;
        this.wayPoint = wayPoint;
        this.imageUrl = imageUrl;

        // The context must be an Activity, or the cast throws ClassCastException; inflating with a
        // null parent leaves the view without layout params until getInfoContents sets them.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        infoView = inflater.inflate(R.layout.marker_pickup_infowindow, null);
    }

    @Override
    public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
        // Keine Verwendung
        return null;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
        LatLng mapPoint = new LatLng(wayPoint.lati, wayPoint.longi);

        int imagePreviewDimen = 0;

        // Image Setzen
        ImageView infowindowTrackerImage = infoView.findViewById(R.id.IV_IMAGE_TRACKER);

        // A URL that FileUtils.isOpenable rejects falls back to the hidden placeholder, which also
        // narrows the window by 52 dp below.
        boolean openable = imageUrl != null && FileUtils.isOpenable(context, Uri.parse(imageUrl));

        if (openable && !TextUtils.isEmpty(imageUrl)) {
            int imageWidth;

            // The square target size comes from a dimension resource, and getDimension already
            // returns it in pixels.
            imageWidth = (int) (context.getResources()
                    .getDimension(R.dimen.wayPointMarkerImageSize));

            infowindowTrackerImage.setVisibility(View.VISIBLE);
            // With disk caching turned off, Glide reads the source again on each load instead of
            // from a disk cache.
            Glide.with(context)
                    .load(Uri.parse(imageUrl))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .circleCrop()
                    .override(imageWidth, imageWidth)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target,
                                          boolean isFirstResource) {
                            if (exception != null) {
                                exception.getMessage();
                            }

                            // Returning false lets Glide go on with its normal failure handling
                            // for the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target,
                                          com.bumptech.glide.load.DataSource dataSource,
                                          boolean isFirstResource) {
                            switch (dataSource) {
                                case LOCAL:
                                case REMOTE:
                                case DATA_DISK_CACHE:
                                case RESOURCE_DISK_CACHE:
                                case MEMORY_CACHE:
                            }
                            // The map shows the window as a picture drawn once, so a photo that comes later has it
                            // drawn again; the photo then comes from the memory cache at once.
                            if (dataSource != com.bumptech.glide.load.DataSource.MEMORY_CACHE)
                                new Handler(Looper.getMainLooper()).post(() -> { if (marker.isInfoWindowShown()) marker.showInfoWindow(); });

                            // Returning false lets Glide put the drawable into the ImageView
                            // itself.
                            return false;
                        }
                    })
                    .into(infowindowTrackerImage);
        }
        else {
            // The placeholder is set but then hidden, so it takes no space; a message over 55
            // characters adds 52 dp to the base width.
            infowindowTrackerImage.setImageResource(R.drawable.ic_person_orange300_120dp);
            infowindowTrackerImage.setVisibility(View.GONE);

            if (wayPoint.msg != null && wayPoint.msg.length() > 55) {
                imagePreviewDimen += 52;
            }
        }

        // Widths are in dp until conversion. For example, a shown photo in portrait gives 268 dp,
        // and no photo with a long message in landscape gives 268 + 52 + 44 - 52 = 312 dp.
        int width = imagePreviewDimen + 268;

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width += 44;
        }

        if (openable) {
            width = AppUtils.dpToPx(context, width);

        }
        else {
            width = AppUtils.dpToPx(context, width - 52);
        }

        infoView.setLayoutParams(new RelativeLayout.LayoutParams
                (width, RelativeLayout.LayoutParams.WRAP_CONTENT));

        TextView textPickupTime = infoView.findViewById(R.id.TV_PICKUP_TIME);
        textPickupTime.setText(context.getString(R.string.Pickup_Time) + ":");

        TextView textPickupTimeValue = infoView.findViewById(R.id.TV_PICKUP_TIME_VALUE);
        // Cause 4 with a non-empty causeExtra is read as epoch milliseconds, and text that is not
        // a number makes Long.valueOf throw NumberFormatException.
        if (wayPoint.cause == 4 && !TextUtils.isEmpty(wayPoint.causeExtra)) {
            long millis = Long.valueOf(wayPoint.causeExtra);

            // Times within one hour either side of now are shown as relative text, and all others
            // as a short date and time.
            if (Math.abs(System.currentTimeMillis() - millis) <
                    TimeUnit.HOURS.toMillis(1)) {
                textPickupTimeValue.setText(AppUtils.formatRelativeTime(context, millis));

            }
            else {
                textPickupTimeValue.setText(AppUtils.formatDateTimeShort(context, millis));
            }
        }
        else {
            // The text is cleared because infoView is reused across calls and may still hold an
            // earlier value.
            textPickupTimeValue.setText("");
        }

        ImageView ivCoordinatesIcon = infoView.findViewById(R.id.IV_COORDINATES_ICON);
        ivCoordinatesIcon.setColorFilter(ThemeColors.iconTintColor);

        TextView textCoordinatesValue = infoView.findViewById(R.id.TV_COORDINATES_VALUE);
        // Both coordinates are shown at Double.toString precision, separated by a comma and two
        // spaces.
        textCoordinatesValue.setText(String.valueOf(mapPoint.latitude) + ",  " +
                String.valueOf(mapPoint.longitude));

        TextView textAddressValue = infoView.findViewById(R.id.TV_ADDRESS_VALUE);
        textAddressValue.setText(wayPoint.address);

        TextView textPickupMessage = infoView.findViewById(R.id.TV_PICKUP_MESSAGE);

        // Mitteilung nur anzeigen, wenn vorhanden
        if (!TextUtils.isEmpty(wayPoint.msg)) {
            textPickupMessage.setText(wayPoint.msg);
            textPickupMessage.setVisibility(View.VISIBLE);
        }
        else {
            textPickupMessage.setText("");
            textPickupMessage.setVisibility(View.GONE);
        }
        return infoView;
    }
}
