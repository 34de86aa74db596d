/*
 * Fills each row of a tracker cursor into a view that shows the name, a login-status icon, a
 * location-type icon, a battery icon and a percentage. newView and newDropDownView inflate through
 * the superclass and store the looked-up child views as the view's tag in a ViewHolder; bindView
 * reads that tag back, so it depends on views made by those two methods. bindView first decrypts
 * the expiry time into milliseconds. It then chooses the text colour, the icons, the colour
 * filters and the visibility from the expiry, pairing_state, login_status, loc_type and
 * battery_level.
 */
package com.cyvenex.geo_quest.geofamily;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import crypto.CipherUtils;
import res.ThemeColors;

public class TrackerCursorAdapter extends ResourceCursorAdapter {

    private String logTag = getClass().getSimpleName();

    /**
     * Caches the child views so that bindView does not call findViewById each time; every layout
     * used must contain all five IDs, or the matching field is null when bindView uses it.
     */
    private class ViewHolder{
        TextView nameView;
        ImageView logStatusIcon;
        ImageView gpsStatusIcon;
        ImageView batteryStatusIcon;
        TextView batteryValueText;

    }

    /**
     * The superclass constructor with a single layout uses layoutResId for both normal and
     * drop-down rows.
     */
    TrackerCursorAdapter(Context context, int layoutResId, Cursor c, int flags) {
        super(context, layoutResId, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.nameView = view.findViewById(R.id.TOOLBAR_SPINNER_TRACKER_NAME);
        viewHolder.logStatusIcon = view.findViewById(R.id.IV_LOG_STATUS_ICON);
        viewHolder.gpsStatusIcon = view.findViewById(R.id.IV_GPS_STATUS_ICON);
        viewHolder.batteryStatusIcon = view.findViewById(R.id.IV_BAT_STATUS_ICON);
        viewHolder.batteryValueText = view.findViewById(R.id.TV_BATTERY_STATUS_VALUE);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        // Builds the same holder as newView, so bindView works unchanged for drop-down rows.
        View view = super.newDropDownView(context, cursor, parent);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.nameView = view.findViewById(R.id.TOOLBAR_SPINNER_TRACKER_NAME);
        viewHolder.logStatusIcon = view.findViewById(R.id.IV_LOG_STATUS_ICON);
        viewHolder.gpsStatusIcon = view.findViewById(R.id.IV_GPS_STATUS_ICON);
        viewHolder.batteryStatusIcon = view.findViewById(R.id.IV_BAT_STATUS_ICON);
        viewHolder.batteryValueText = view.findViewById(R.id.TV_BATTERY_STATUS_VALUE);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder)view.getTag();
        long expire;
        // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so the
        // cursor must supply these columns and controller_username.
        String ddpId     = cursor.getString(cursor.getColumnIndexOrThrow("object_id"));
        String name      = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        String email     = cursor.getString(cursor.getColumnIndexOrThrow("username"));
        int locType      = cursor.getInt(cursor.getColumnIndexOrThrow("loc_type"));
        int logState     = cursor.getInt(cursor.getColumnIndexOrThrow("login_status"));
        int batteryLevel = cursor.getInt(cursor.getColumnIndexOrThrow("battery_level"));
        String expiration = cursor.getString(cursor.getColumnIndexOrThrow("bill_exp_time"));
        int type = cursor.getInt(cursor.getColumnIndexOrThrow("pairing_state"));

        MyApplication myApplication = (MyApplication) context.getApplicationContext();

        try {
            // Passes the controller_username value and the bill_exp_time string to
            // CipherUtils.decrypt and parses the result as a long; any exception, such as a failed
            // decrypt or a non-numeric result, sets expire to 0.
            expire = Long.valueOf(CipherUtils.decrypt(cursor.getString(cursor.getColumnIndexOrThrow("controller_username")), expiration));
        }catch (Exception e ){
            e.printStackTrace();
            expire = 0;
        }
        // An expire of 0 is always at or before the current time, so a row whose decryption fails
        // counts as expired.
        boolean expired = expire <= System.currentTimeMillis();
        // A null or empty name shows the R.string.RB_Not_Set_RB text instead.
        if (!TextUtils.isEmpty(name)){
            viewHolder.nameView.setText(name);
        }else {
            viewHolder.nameView.setText(context.getString(R.string.RB_Not_Set_RB));
        }
        // The name is greyed when the row is expired or when pairing_state is 2; otherwise it uses
        // the active colour.
        if (expire <= System.currentTimeMillis() || type == 2){
            viewHolder.nameView.setTextColor(ThemeColors.inactiveTextColor);
        }else {
            viewHolder.nameView.setTextColor(ThemeColors.activeTextColor);
        }

        // The checks run in order: pairing_state 2 first, then expiry, then login_status. For
        // example, a row with pairing_state 2 that is also expired shows the clear icon, not the
        // verified-user one.
        if (type == 2){
            viewHolder.logStatusIcon.setColorFilter(ThemeColors.inactiveIconColor);
            viewHolder.logStatusIcon.setImageResource(R.drawable.ic_clear_16dp);
        }else if (expired){
            viewHolder.logStatusIcon.setColorFilter(ThemeColors.inactiveIconColor);
            viewHolder.logStatusIcon.setImageResource(R.drawable.ic_verified_user_16dp);
        }else {
            // login_status 0, or an object_id equal to either listed value, shows a greyed link
            // icon ahead of the other login_status checks.
            if (logState == 0
                    || ddpId.equals("DDPNDNGBJCTIDDDA")
                        || ddpId.equals("DLTPNDBJCTIDETEL")){
                viewHolder.logStatusIcon.setColorFilter(ThemeColors.inactiveIconColor);
                viewHolder.logStatusIcon.setImageResource(R.drawable.ic_link_16dp);
            }else if (logState == 1){
                // With login_status 1, a non-empty username shows the active link icon; an empty
                // one shows the active account-box icon.
                if (!TextUtils.isEmpty(email)){
                    viewHolder.logStatusIcon.setColorFilter(ThemeColors.activeIconColor);
                    viewHolder.logStatusIcon.setImageResource(R.drawable.ic_link_16dp);
                }else {
                    viewHolder.logStatusIcon.setColorFilter(ThemeColors.activeIconColor);
                    viewHolder.logStatusIcon.setImageResource(R.drawable.ic_account_box_16dp);
                }
            }else if (logState == 2){
                viewHolder.logStatusIcon.setColorFilter(ThemeColors.inactiveIconColor);
                viewHolder.logStatusIcon.setImageResource(R.drawable.ic_account_box_16dp);
            }else if (logState == 3){
                viewHolder.logStatusIcon.setColorFilter(ThemeColors.inactiveIconColor);
                viewHolder.logStatusIcon.setImageResource(R.drawable.ic_power_settings_new_16dp);
            }
        }
        // loc_type 0 gives a greyed location-off icon; values 1 to 5 each give their own icon with
        // the active colour.
        switch (locType){
            case 0:
                viewHolder.gpsStatusIcon.setColorFilter(ThemeColors.inactiveIconColor);
                viewHolder.gpsStatusIcon.setImageResource(R.drawable.ic_location_off_16dp);
                break;
            case 1:
                viewHolder.gpsStatusIcon.setColorFilter(ThemeColors.activeIconColor);
                viewHolder.gpsStatusIcon.setImageResource(R.drawable.ic_location_wifi_16dp);
                break;
            case 2:
                viewHolder.gpsStatusIcon.setColorFilter(ThemeColors.activeIconColor);
                viewHolder.gpsStatusIcon.setImageResource(R.drawable.ic_portable_wifi_off_16dp);
                break;
            case 3:
                viewHolder.gpsStatusIcon.setColorFilter(ThemeColors.activeIconColor);
                viewHolder.gpsStatusIcon.setImageResource(R.drawable.ic_location_gps_16dp);
                break;
            case 4:
                viewHolder.gpsStatusIcon.setColorFilter(ThemeColors.activeIconColor);
                viewHolder.gpsStatusIcon.setImageResource(R.drawable.ic_gps_fixed_16dp);
                break;
            case 5:
                viewHolder.gpsStatusIcon.setColorFilter(ThemeColors.activeIconColor);
                viewHolder.gpsStatusIcon.setImageResource(R.drawable.ic_gps_off_16dp);
                break;
        }
        // The active filter is set on every bind, so a recycled view that was last greyed is
        // reset; only levels of 5 or below switch it back to inactive.
        viewHolder.batteryStatusIcon.setColorFilter(ThemeColors.activeIconColor);
        int imgRes;
        // Each bound is an inclusive upper limit: 5 gives the alert icon, 25 gives the 30 icon, 90
        // gives the 90 icon and 91 gives the full icon.
        if (batteryLevel <= 5){
            viewHolder.batteryStatusIcon.setColorFilter(ThemeColors.inactiveIconColor);
            imgRes = R.drawable.ic_battery_alert_16dp;
        }else if (batteryLevel <= 20){
            imgRes = R.drawable.ic_battery_20_16dp;
        }else if (batteryLevel <= 30){
            imgRes = R.drawable.ic_battery_30_16dp;
        }else if (batteryLevel <= 50){
            imgRes = R.drawable.ic_battery_50_16dp;
        }else if (batteryLevel <= 60){
            imgRes = R.drawable.ic_battery_60_16dp;
        }else if (batteryLevel <= 80){
            imgRes = R.drawable.ic_battery_80_16dp;
        }else if (batteryLevel <= 90){
            imgRes = R.drawable.ic_battery_90_16dp;
        }else {
            imgRes = R.drawable.ic_battery_full_16dp;
        }
        viewHolder.batteryStatusIcon.setImageResource(imgRes);
        // Shows the raw level, for example 25 as "25%", with no clamping.
        String batteryText = batteryLevel+"%";
        viewHolder.batteryValueText.setText(batteryText);
        // The location and battery views are shown only for login_status 1 on a row that has not
        // expired; their icons and text are still set above even when they end up hidden.
        if (logState == 1 && !expired){
            viewHolder.gpsStatusIcon.setVisibility(View.VISIBLE);
            viewHolder.batteryStatusIcon.setVisibility(View.VISIBLE);
            viewHolder.batteryValueText.setVisibility(View.VISIBLE);
        }else {
            viewHolder.gpsStatusIcon.setVisibility(View.GONE);
            viewHolder.batteryStatusIcon.setVisibility(View.GONE);
            viewHolder.batteryValueText.setVisibility(View.GONE);
        }
    }

}
