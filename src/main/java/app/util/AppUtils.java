/*
 * Groups unrelated static helpers that share no mutable state except one SecureRandom. Each method
 * takes the Context it needs and reads system services, settings or the trackers content provider
 * when called. Tracker lookups go through two private query helpers that read only the first
 * matching row. Notification helpers combine a tracker's row _id with a type into one id, so
 * posting and cancelling address the same notification. Only the dialog helper switches to the
 * main looper; everything else runs on the calling thread, including provider queries.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.TransparentActivity;
import com.cyvenex.geo_quest.geofamily.database.DatabaseColumns;
import com.cyvenex.geo_quest.geofamily.database.TrackerContentUri;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;
import com.cyvenex.geo_quest.geofamily.utility.OkDialogFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseInstallation;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the whole app: dialogs and keyboard, views, dates, network and device
 * state, phone numbers, tracker rows of the trackers table and their notifications.
 */
public final class AppUtils {

    /**
     * Log tag for the service start helpers.
     */
    private static final String TAG = "AppUtils";

    /**
     * Not instantiable; every member is static.
     */
    private AppUtils() {}

    // ---------------------------------------------------------------- dialogs and keyboard

    /**
     * Dialog with a title, a message and one OK button. Callable from any thread: it is shown on
     * the main looper. A FragmentActivity gets an OkDialogFragment, another Activity an
     * AlertDialog; a context without a window gets the text as a toast.
     */
    public static void showOkDialog(final Context context, final String title, final String message) {
        // A null context is ignored rather than posting a task that would fail later.
        if (context == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked inside the posted task because the activity may start finishing between
                // posting and running.
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    if (activity.isFinishing()) return;
                    // Committing a fragment after the activity's state was saved throws
                    // IllegalStateException, so such an activity falls back to a plain
                    // AlertDialog.
                    if (activity instanceof FragmentActivity
                            && !((FragmentActivity) activity).getSupportFragmentManager().isStateSaved()) {
                        OkDialogFragment.newInstance(title, message)
                                .show(((FragmentActivity) activity).getSupportFragmentManager(), "OKDLGFRGTG");
                    } else {
                        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                                .setPositiveButton(R.string.Button_OK, null).show();
                    }
                } else {
                    // Toasts need only the application context; an empty title leaves just the
                    // message, otherwise title and message go on separate lines.
                    CustomToast.showLong(context.getApplicationContext(),
                            TextUtils.isEmpty(title) ? message : title + "\n" + message);
                }
            }
        });
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view's window token still identifies the window whose
        // keyboard should close.
        if (view == null) view = activity.getWindow().getDecorView();
        hideKeyboardForView(activity, view);
    }

    public static void hideKeyboardForView(Context context, View view) {
        if (context == null || view == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard however it was opened.
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity, View view) {
        if (activity == null || view == null) return;
        // The view must hold focus for the input method to attach to it.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    // ---------------------------------------------------------------- screen, views and text

    public static int dpToPx(Context context, float dp) {
        // Rounded to the nearest pixel: 10 dp at density 2.625 is 26.25 px, returned as 26.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int getScreenWidthDp(Context context) {
        android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Pixels divided by density and rounded: 1080 px at density 2.625 gives 411 dp.
        return Math.round(dm.widthPixels / dm.density);
    }

    public static int getScreenHeightDp(Context context) {
        android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.round(dm.heightPixels / dm.density);
    }

    /** Makes the view visible with a fade; a view already visible is left as it is. */
    public static void fadeIn(View view) {
        if (view == null || view.getVisibility() == View.VISIBLE) return;
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        // Both fade helpers animate for 300 ms.
        animation.setDuration(300L);
        // Made visible before the animation starts so the view is drawn while it runs.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    /** Hides the view (GONE at once) and lets it fade out. */
    public static void fadeOut(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(300L);
        view.startAnimation(animation);
        view.setVisibility(View.GONE);
    }

    /** Decodes the drawable resource, sampled down and scaled to width x height. */
    public static Bitmap decodeSampledBitmap(Resources res, int resId, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        int sample = 1;
        // Doubles the sample while the halved image still covers the target in both axes: a
        // 1000x800 image for 200x200 stops at 4, decoding 250x200 before the final scale.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
        // decodeResource returns null when the resource cannot be decoded as a bitmap.
        if (bitmap == null) {
            // Vector and other non-bitmap drawables are drawn at the requested size.
            Drawable drawable = res.getDrawable(resId, null);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            return bitmap;
        }
        // The final scale ignores aspect ratio and stretches to exactly width x height, with
        // filtering.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Text whose paragraphs hang after their leading marker ("1. ", "- ", "* "): wrapped lines
     * start under the text after the marker.
     */
    public static SpannableString createIndentedText(String text) {
        // Null is treated as empty, giving an empty spannable.
        if (text == null) text = "";
        SpannableString spannable = new SpannableString(text);
        TextPaint paint = new TextPaint();
        // The marker width is measured at 16 sp with the system display metrics, so the indent
        // matches text shown at that size.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f,
                Resources.getSystem().getDisplayMetrics()));
        int start = 0;
        while (start < text.length()) {
            // Each paragraph runs to the next newline or to the end of the text.
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            String paragraph = text.substring(start, end);
            int space = paragraph.indexOf(' ');
            // Only a first space at index 1 to 4 counts as a marker: "1. Go" has it at 2 and is
            // indented, while a paragraph starting with a space or without one is left as it is.
            if (space > 0 && space <= 4) {
                // Measures the marker with its space, rounded up to whole pixels; the first line
                // keeps margin 0 and later lines move right by that width.
                int indent = (int) Math.ceil(paint.measureText(paragraph, 0, space + 1));
                spannable.setSpan(new LeadingMarginSpan.Standard(0, indent), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Steps past the newline; after the last paragraph this reaches or passes the length
            // and ends the loop.
            start = end + 1;
        }
        return spannable;
    }

    /** Text with characters start..end in bold; null when there is no text. */
    public static SpannableString toSpannable(String text, int start, int end) {
        // Also null when start is at or past the end; start is raised to 0 and end lowered to the
        // text length before setSpan.
        if (TextUtils.isEmpty(text) || start >= text.length()) return null;
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), Math.max(0, start), Math.min(end, text.length()),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /** The display language type, as getLanguageCode(): 1 (Korean) shows the plain text. */
    public static int getDisplayType() {
        return getLanguageCode();
    }

    // ---------------------------------------------------------------- dates and times

    /** Local midnight of today, in ms. */
    public static long startOfToday() {
        return startOfDay(System.currentTimeMillis());
    }

    /** Local midnight of the day that contains millis. */
    public static long startOfDay(long millis) {
        // Uses the default time zone, so the result is local midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Last millisecond of today. */
    public static long endOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startOfToday());
        // Adds a calendar day rather than 24 hours, so a day with a clock shift still ends 1 ms
        // before the next local midnight.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis() - 1L;
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** Parses local "yyyy-MM-dd HH:mm:ss"; 0 when the text does not parse. */
    public static long parseDateTimeToMillis(String dateTime) {
        try {
            // A new formatter is made on each call, and it parses in the device time zone.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dateTime);
            return date != null ? date.getTime() : 0L;
        } catch (ParseException | NullPointerException e) {
            // Null input also lands here, because parse(null) throws NullPointerException, and
            // gives 0 like text that does not parse.
            e.printStackTrace();
            return 0L;
        }
    }

    /** ISO-8601 UTC text, as Parse writes dates ("2020-01-31T12:00:00.000Z"). */
    public static String toIsoUtcString(Long millis) {
        // Fixed UTC zone with a literal Z and milliseconds: 0 formats as 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Style 1: "yyyy-MM-dd HH:mm"; 3: "yyyyMMdd-HHmm" (file names); 5: "HH:mm" (24 hours);
     * otherwise "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatTimestamp(long millis, int style) throws ParseException {
        String pattern;
        // Any other style, 2 and 4 included, uses the full pattern with seconds.
        switch (style) {
            case 1:
                pattern = "yyyy-MM-dd HH:mm";
                break;
            case 3:
                pattern = "yyyyMMdd-HHmm";
                break;
            case 5:
                pattern = "HH:mm";
                break;
            default:
                pattern = "yyyy-MM-dd HH:mm:ss";
                break;
        }
        // Formatted in the device time zone, with Locale.US so the digits are always ASCII.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /** Clock time of the timestamp in the device's short time format (12 or 24 hours). */
    public static String formatDateShort(Context context, long millis) {
        // Follows the user's 12/24-hour setting, unlike formatTimestamp style 5, which is always
        // 24-hour.
        return android.text.format.DateFormat.getTimeFormat(context).format(new Date(millis));
    }

    public static String formatDateTime(Context context, long millis) {
        // DateUtils formats in the device locale and zone; these flags add the year and the time
        // to the date.
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    public static String formatDateTimeShort(Context context, long millis) {
        // Numeric date, without the year flag, followed by the time.
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    public static String formatDateLong(Context context, long millis) {
        // Weekday, date and year, without the time.
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
    }

    public static String formatDate(Context context, long millis) {
        // Date only, in the user's short date format.
        return android.text.format.DateFormat.getDateFormat(context).format(new Date(millis));
    }

    /** Date text in the java.text.DateFormat style given (0 FULL, 1 LONG, 2 MEDIUM, 3 SHORT). */
    public static String formatDate(Context context, long millis, int style) throws ParseException {
        // The Context is not used; a style outside the DateFormat constants makes getDateInstance
        // throw IllegalArgumentException.
        return DateFormat.getDateInstance(style, Locale.getDefault()).format(new Date(millis));
    }

    public static String formatRelativeTime(Context context, long millis) {
        // Minute resolution; a time more than a week away is shown as an absolute date, and the
        // time of day is added.
        return DateUtils.getRelativeDateTimeString(context, millis, DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS, 0).toString();
    }

    public static String formatDateTimeRange(Context context, long from, long to) {
        return DateUtils.formatDateRange(context, from, to,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
    }

    // ---------------------------------------------------------------- network, device and region

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only a connected network counts, not one that is still connecting; a missing service
        // gives false.
        return info != null && info.isConnected();
    }

    public static boolean isOnMobileNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only TYPE_MOBILE counts; Wi-Fi and other transports give false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isRoaming(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.isNetworkRoaming();
    }

    public static boolean isAirplaneModeOn(Context context) {
        // Any non-zero value means on; a missing setting reads as 0.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    private static Intent getBatteryStatus(Context context) {
        // Registering a null receiver for the sticky battery intent returns its last broadcast
        // without keeping a registration, or null when there is none.
        return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public static boolean isCharging(Context context) {
        Intent status = getBatteryStatus(context);
        if (status == null) return false;
        int state = status.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Charging or full status counts, and so does any plugged-in power source whatever the
        // status says.
        return state == BatteryManager.BATTERY_STATUS_CHARGING || state == BatteryManager.BATTERY_STATUS_FULL
                || status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /** Battery level in percent (0-100), -1 when unknown. */
    public static float getBatteryLevel(Context context) {
        Intent status = getBatteryStatus(context);
        if (status == null) return -1f;
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Missing extras or a non-positive scale give -1; otherwise, for example, level 45 of
        // scale 50 gives 90.0.
        if (level < 0 || scale <= 0) return -1f;
        return level * 100f / scale;
    }

    public static boolean isPowerSaveOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isPowerSaveMode();
    }

    /** True while the app is not exempt from battery optimisation (API 23+). */
    public static boolean isBatteryOptimizationEnabled(Context context) {
        // Battery optimisation exemptions exist only from API 23, so older devices report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && !pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static boolean isAutoTimeEnabled(Context context) {
        // Only the value 1 counts; a missing setting reads as 0 and gives false.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    /**
     * Location method state, as the trackers table keeps it: 0 location off, 1 network with
     * Wi-Fi, 2 network without Wi-Fi, 3 GPS only, 4 GPS and network with Wi-Fi, 5 GPS and network
     * without Wi-Fi.
     */
    public static int getLocationType(Context context) {
        LocationManager lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return 0;
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Decided from provider states in this order: neither on, GPS alone, then network with or
        // without GPS, refined by Wi-Fi.
        if (!gps && !network) return 0;
        if (gps && !network) return 3;
        WifiManager wim = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi scanning that stays available while Wi-Fi is off also counts as on.
        boolean wifiOn = wim != null && (wim.isWifiEnabled() || wim.isScanAlwaysAvailable());
        // Example: GPS and network on, Wi-Fi off and no always-available scanning gives 5.
        if (gps) return wifiOn ? 4 : 5;
        return wifiOn ? 1 : 2;
    }

    public static boolean isSimReady(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * The SIM's identifier: its ICCID where the platform still gives it (below API 29), from API
     * 29 on the default subscription id. "" when none can be read.
     */
    public static String getSimSubscriptionId(Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String iccid = tm != null ? tm.getSimSerialNumber() : null;
                return iccid != null ? iccid : "";
            }
            int subscriptionId = SubscriptionManager.getDefaultSubscriptionId();
            return subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID ? String.valueOf(subscriptionId) : "";
        } catch (SecurityException e) {
            // Without the phone permission the call throws SecurityException, which becomes an
            // empty result.
            e.printStackTrace();
            return "";
        }
    }

    /** Line-1 number of the SIM, "" when it cannot be read. */
    public static String getOwnPhoneNumber(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm != null ? tm.getLine1Number() : null;
            return number != null ? number : "";
        } catch (SecurityException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String getSimCountryIso(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm != null ? tm.getSimCountryIso() : null;
        // Lower-cased to match the lower-case codes in CALLING_CODES and in the region switch.
        return iso != null ? iso.toLowerCase(Locale.ROOT) : "";
    }

    /** ISO country and calling code pairs. */
    private static final String CALLING_CODES =
            "us1,ca1,ru7,kz7,eg20,za27,gr30,nl31,be32,fr33,es34,hu36,it39,ro40,ch41,at43,gb44,dk45,se46,"
            + "no47,pl48,de49,pe51,mx52,cu53,ar54,br55,cl56,co57,ve58,my60,au61,id62,ph63,nz64,sg65,th66,"
            + "jp81,kr82,vn84,cn86,tr90,in91,pk92,af93,lk94,mm95,ir98,ma212,dz213,tn216,ly218,ng234,"
            + "gh233,ke254,tz255,ug256,et251,pt351,lu352,ie353,is354,fi358,bg359,lt370,lv371,ee372,"
            + "ua380,rs381,hr385,si386,ba387,cz420,sk421,gt502,sv503,hn504,ni505,cr506,pa507,bo591,"
            + "ec593,py595,uy598,do1,pr1,hk852,mo853,kh855,la856,tw886,bd880,mv960,jo962,sy963,iq964,"
            + "kw965,sa966,ye967,om968,ae971,il972,bh973,qa974,mn976,np977,uz998,ge995,am374,by375";

    /** Country calling code of the SIM ("82" for a Korean SIM), "" when unknown. */
    public static String getCountryCode(Context context) {
        String iso = getSimCountryIso(context);
        if (TextUtils.isEmpty(iso)) return "";
        // Scans the entries in table order and returns the first match: for a "jp" SIM the entry
        // "jp81" matches and "81" is returned.
        for (String pair : CALLING_CODES.split(",")) {
            // The length test guards charAt(2), and the digit test makes sure the two letters are
            // followed directly by the calling code.
            if (pair.startsWith(iso) && pair.length() > 2 && Character.isDigit(pair.charAt(2))) {
                return pair.substring(2);
            }
        }
        return "";
    }

    /** Region of the SIM (the device locale without one): 1 Korea, 3 Mexico, 4 Argentina, else 2. */
    public static int getRegionCode(Context context) {
        String iso = getSimCountryIso(context);
        // A SIM without a country falls back to the locale's country; when that is empty too, the
        // result is 2.
        if (TextUtils.isEmpty(iso)) iso = Locale.getDefault().getCountry().toLowerCase(Locale.ROOT);
        switch (iso) {
            case "kr":
                return 1;
            case "mx":
                return 3;
            case "ar":
                return 4;
            default:
                return 2;
        }
    }

    /** Language of the device: 1 Korean, 3 Spanish, 2 anything else (English). */
    public static int getLanguageCode() {
        String language = Locale.getDefault().getLanguage();
        // Compares only the language, so a Korean or Spanish locale of any country maps here.
        if ("ko".equals(language)) return 1;
        if ("es".equals(language)) return 3;
        return 2;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 ask for basic info only; a missing package throws NameNotFoundException,
            // which becomes false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the system screen that uninstalls the package. */
    public static void uninstallPackage(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        // Starting an activity from a context that is not an activity needs a new task.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Deletes this device's Parse installation. */
    public static void deleteParseInstallation(Context context) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // Deletion runs in the background, and the method returns before it completes.
        if (installation != null) installation.deleteInBackground();
    }

    /** False once the installation retries have reached the point where a restart is asked for. */
    public static boolean canRetryInstallation(Context context) {
        MyApplication application = (MyApplication) context.getApplicationContext();
        return application.retryAttempts < 90;
    }

    /** The live view is reset at midnight only while the screen is on. */
    public static boolean canShowLiveView(Context context) {
        return isScreenOn(context);
    }

    // ---------------------------------------------------------------- phone numbers, contacts, text, files

    /** E.164 form of the number for the ISO country; "" when it is not a valid number. */
    public static String formatPhoneE164(Context context, String number, String iso) {
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(iso)) return "";
        // The country code is upper-cased for PhoneNumberUtils, which returns null for a number it
        // cannot format.
        String e164 = PhoneNumberUtils.formatNumberToE164(number, iso.toUpperCase(Locale.ROOT));
        return e164 != null ? e164 : "";
    }

    /**
     * Argentine number (+54) in the form that receives SMS: the trunk 0 and the "15" mobile prefix
     * after the area code are dropped, so "+54 11 15 2345 6789" becomes "+541123456789".
     */
    public static String normalizeArgentinaNumber(String number) {
        if (number == null || !number.startsWith("+54")) return number;
        // Drops the +54 and every non-digit, so spaces and dashes disappear.
        String national = number.substring(3).replaceAll("[^0-9]", "");
        // Removes a trunk 0 written after the country code.
        if (national.startsWith("0")) national = national.substring(1);
        // Only 12-digit national forms are changed, that is, a 10-digit number with 15 inserted.
        if (national.length() == 12) {
            // Tries area codes of 2, 3 and 4 digits in that order and removes 15 after the first
            // one that has it: "111523456789" matches at 2 and becomes "1123456789".
            for (int areaLength = 2; areaLength <= 4; areaLength++) {
                if (national.startsWith("15", areaLength)) {
                    national = national.substring(0, areaLength) + national.substring(areaLength + 2);
                    break;
                }
            }
        }
        return "+54" + national;
    }

    public static boolean isValidEmail(String email) {
        // Null or empty is invalid without running the platform email pattern.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Display name of the contact with this number, "" if none (or no contacts permission). */
    public static String findContactNameByPhone(Context context, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) return "";
        // The number is encoded as a path segment so characters such as + and spaces reach the
        // lookup unchanged.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String name = "";
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String found = cursor.getString(0);
                if (found != null) name = found;
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // Missing contacts permission or a rejected uri leaves the empty name.
            e.printStackTrace();
        }
        return name;
    }

    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * One generator shared by randomString and randomInt.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Random letters and digits. */
    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 letters and digits; length 0 gives an
            // empty string.
            builder.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return builder.toString();
    }

    /** Random number from min to max, both included. */
    public static int randomInt(int min, int max) {
        // Example: randomInt(1, 6) draws 0 to 5 and adds 1; max below min gives nextInt a
        // non-positive bound, which throws IllegalArgumentException.
        return min + RANDOM.nextInt(max - min + 1);
    }

    /** Writes (or appends) the text to the app's private file. */
    public static void writeTextToFile(Context context, String text, String fileName, boolean append) {
        // MODE_PRIVATE replaces the file's contents and MODE_APPEND adds to the end; either one
        // creates a missing file.
        try (FileOutputStream out = context.openFileOutput(fileName,
                append ? Context.MODE_APPEND : Context.MODE_PRIVATE)) {
            // Written as UTF-8; I/O failures are only logged.
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The tracker photo (a content or file uri), or null. */
    public static Bitmap loadPhotoBitmap(Context context, String photoFile) {
        if (TextUtils.isEmpty(photoFile)) return null;
        return FileUtils.getBitmapFromUri(context, Uri.parse(photoFile));
    }

    // ---------------------------------------------------------------- geometry and arrays

    /** Rounds to 6 decimals (about 0.1 m). */
    public static LatLng roundLatLng(LatLng latLng) {
        // Multiply, round, divide: latitude 37.1234567 becomes 37.123457.
        return new LatLng(Math.round(latLng.latitude * 1e6) / 1e6, Math.round(latLng.longitude * 1e6) / 1e6);
    }

    /** Point at distanceKm along the great circle with the bearing in degrees. */
    public static LatLng getDestinationPoint(LatLng start, double distanceKm, double bearingDeg) {
        // The distance becomes an angle in radians on a sphere of radius 6371 km.
        double angular = distanceKm / 6371.0;
        double bearing = Math.toRadians(bearingDeg);
        double lat1 = Math.toRadians(start.latitude);
        double lng1 = Math.toRadians(start.longitude);
        // Spherical forward formula: the new latitude follows from the start latitude, the angle
        // and the bearing, and the new longitude from atan2 of the east and north components.
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angular)
                + Math.cos(lat1) * Math.sin(angular) * Math.cos(bearing));
        double lng2 = lng1 + Math.atan2(Math.sin(bearing) * Math.sin(angular) * Math.cos(lat1),
                Math.cos(angular) - Math.sin(lat1) * Math.sin(lat2));
        // Longitude is wrapped into [-180, 180): 190 degrees gives (190 + 540) % 360 - 180 = -170.
        return new LatLng(Math.toDegrees(lat2), (Math.toDegrees(lng2) + 540.0) % 360.0 - 180.0);
    }

    public static int indexOf(int[] array, int value) {
        if (array == null) return -1;
        for (int i = 0; i < array.length; i++) {
            // The first occurrence wins.
            if (array[i] == value) return i;
        }
        return -1;
    }

    public static int[] parseIntArray(String[] strings) {
        int[] values = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            // Each entry is trimmed before parsing; an entry that is not a number throws
            // NumberFormatException.
            values[i] = Integer.parseInt(strings[i].trim());
        }
        return values;
    }

    // ---------------------------------------------------------------- services

    @SuppressWarnings("deprecation")
    private static ActivityManager.RunningServiceInfo findRunningService(Context context, String serviceClassName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return null;
        // Integer.MAX_VALUE asks for every running service the platform reports; from API 26 it
        // reports only this app's own services.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null) return null;
        for (ActivityManager.RunningServiceInfo info : services) {
            // Matches on the fully qualified class name only.
            if (info.service != null && serviceClassName.equals(info.service.getClassName())) return info;
        }
        return null;
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        return findRunningService(context, serviceClass.getName()) != null;
    }

    public static boolean isServiceRunningForeground(Context context, Class<?> serviceClass) {
        ActivityManager.RunningServiceInfo info = findRunningService(context, serviceClass.getName());
        // True only for a running service that is in the foreground state.
        return info != null && info.foreground;
    }

    /** startForegroundService from API 26, startService below; the tag only labels the log. */
    public static void startForegroundServiceCompat(Context context, Intent intent, String logTag) {
        Log.d(TAG, "startForegroundServiceCompat " + logTag);
        // From API 26 a background app may not start a plain service, so a foreground start is
        // used, and the service must then call startForeground soon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Delivers the intent to its service: startService while the service runs, otherwise it is
     * started as in startForegroundServiceCompat.
     */
    public static void startServiceCompat(Context context, Intent intent, String logTag) {
        Log.d(TAG, "startServiceCompat " + logTag);
        // A running service can take the intent through startService, so only a service that is
        // not running and is named by an explicit component gets a foreground start; without a
        // component this check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && intent.getComponent() != null
                && findRunningService(context, intent.getComponent().getClassName()) == null) {
            context.startForegroundService(intent);
            return;
        }
        context.startService(intent);
    }

    // ---------------------------------------------------------------- tracker rows (trackers table)

    private static TrackerItem queryTrackerItem(Context context, String selection, String arg) {
        // A null argument returns null without a query.
        if (arg == null) return null;
        TrackerItem item = null;
        Cursor cursor = context.getContentResolver().query(TrackerContentUri.contentUri,
                DatabaseColumns.trackerColumns, selection, new String[]{arg}, null);
        if (cursor != null) {
            // Only the first matching row is read.
            if (cursor.moveToFirst()) item = TrackerItem.fromCursor(cursor);
            cursor.close();
        }
        return item;
    }

    private static long findLong(Context context, String column, String selection, String[] args) {
        for (String arg : args) {
            // Any null argument returns 0 without a query, the same value as no matching row.
            if (arg == null) return 0L;
        }
        long value = 0L;
        Cursor cursor = context.getContentResolver().query(TrackerContentUri.contentUri,
                new String[]{column}, selection, args, null);
        if (cursor != null) {
            // The first row's first column is read, so a stored 0 and a missing row both give 0.
            if (cursor.moveToFirst()) value = cursor.getLong(0);
            cursor.close();
        }
        return value;
    }

    public static TrackerItem findTrackerItemByObjectId(Context context, String objectId) {
        return queryTrackerItem(context, "object_id=?", objectId);
    }

    public static TrackerItem findTrackerItemById(Context context, int rowId) {
        // The row id is passed as text for the selection argument.
        return queryTrackerItem(context, "_id=?", String.valueOf(rowId));
    }

    public static TrackerItem findTrackerItemByUsername(Context context, String username) {
        return queryTrackerItem(context, "username=?", username);
    }

    /** Row _id of the tracker, 0 when none. */
    public static long findIdByObjectId(Context context, String objectId) {
        return findLong(context, "_id", "object_id=?", new String[]{objectId});
    }

    /** Row _id of the tracker with that name, 0 when none. */
    public static long getNotificationKeyByName(Context context, String trackerName) {
        return findLong(context, "_id", "name=?", new String[]{trackerName});
    }

    /**
     * Notification key for a phone number: the _id of the row with that tracker or controller
     * number, else a number made of its last six digits.
     */
    public static int getNotificationIdBase(Context context, String phone) {
        if (TextUtils.isEmpty(phone)) return 0;
        // The same number is matched against both the tracker and the controller number columns.
        long rowId = findLong(context, "_id", "tel_num=? OR controller_tel_num=?", new String[]{phone, phone});
        if (rowId != 0L) return (int) rowId;
        String digits = phone.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return 0;
        // Keeps the last six digits: +82 10-1234-5678 becomes 821012345678, then 345678.
        if (digits.length() > 6) digits = digits.substring(digits.length() - 6);
        // At most six digits, so the parse cannot overflow an int.
        return Integer.parseInt(digits);
    }

    /** The tracker's type (its capability value), 0 when the row is unknown. */
    public static int getTrackerType(Context context, String objectId) {
        // The long column value is narrowed to int.
        return (int) findLong(context, "capability", "object_id=?", new String[]{objectId});
    }

    // ---------------------------------------------------------------- notifications (id = key x 1000 + type)

    private static int trackerKey(Context context, TrackerItem item) {
        // The key is the tracker's row _id; a null item or an unknown object id gives 0.
        return item != null ? (int) findIdByObjectId(context, item.objectId) : 0;
    }

    private static void postNotification(Context context, int notificationId, String photoFile,
                                         String title, String text, String summary, Intent intent) {
        // A null photo is turned into an empty string before either helper gets it.
        if (photoFile == null) photoFile = "";
        // From API 26 the notification goes through the application's preference helper, below
        // that through NotificationHelper; both get the same arguments, with 2 and 0L always
        // passed as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MyApplication application = (MyApplication) context.getApplicationContext();
            application.getPreferenceHelper().showNotification(notificationId, 2, photoFile, title, text, summary, 0L, intent);
        } else {
            notify.NotificationHelper.show(context, notificationId, 2, photoFile, title, text, summary, 0L, intent);
        }
    }

    /** Posts notification type for the tracker (for no tracker when item is null); a tap opens the app. */
    public static void showTrackerNotification(Context context, String title, String text, String summary,
                                               int type, TrackerItem item) {
        // Example: tracker row 7 and type 3 give id 7003, while a null item gives key 0, so the id
        // equals the type.
        int notificationId = trackerKey(context, item) * 1000 + type;
        Intent intent = new Intent(context, TransparentActivity.class);
        // The notification starts the activity from outside any task, so it needs a new task; MAIN
        // with LAUNCHER makes the start match the one from the launcher.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        Bundle extras = new Bundle();
        // The id travels in a nested bundle under the extras key, so the opened activity can read
        // which notification was tapped.
        extras.putInt("com.cyvenex.geo_quest.geofamily.parsepush.action.NTFITIDNPI", notificationId);
        intent.putExtra("com.cyvenex.geo_quest.geofamily.parsepush.BDJMHHPLDDTJEXT", extras);
        // The tracker's photo is shown with the notification, or none for a null item.
        postNotification(context, notificationId, item != null ? item.trackerPhotoFile : "", title, text, summary, intent);
    }

    /** As showTrackerNotification, with the given content intent. */
    public static void showNotificationWithIntent(Context context, String title, String text, String summary,
                                                  int type, TrackerItem item, Intent intent) {
        int notificationId = trackerKey(context, item) * 1000 + type;
        postNotification(context, notificationId, item != null ? item.trackerPhotoFile : "", title, text, summary, intent);
    }

    /** Cancels notification id key x 1000 + type. */
    public static void cancelNotification(Context context, int type, int key) {
        // Uses the same formula as the show methods, so it cancels the id they posted.
        int notificationId = key * 1000 + type;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelled on the system manager first, then on the helper that posts for the running API
        // level.
        if (manager != null) manager.cancel(notificationId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MyApplication application = (MyApplication) context.getApplicationContext();
            application.getPreferenceHelper().clearBadge(notificationId);
        } else {
            notify.NotificationHelper.cancelNotification(context, notificationId);
        }
    }

    /** Cancels notification type of the tracker (of no tracker when item is null). */
    public static void cancelTrackerNotification(Context context, int type, TrackerItem item) {
        cancelNotification(context, type, trackerKey(context, item));
    }

    /** Cancels notification type of the tracker with that name. */
    public static void cancelTrackerNotification(Context context, int type, String trackerName) {
        // The name lookup gives 0 for an unknown name, which cancels the id used for no tracker.
        cancelNotification(context, type, (int) getNotificationKeyByName(context, trackerName));
    }

    /** One-line status: location on or off, battery level and login state. */
    public static String getStatusSummary(Context context, int locType, int batteryLevel, int loginStatus) {
        // Location shows OFF only for type 0; login status 1 shows logged in, any other value
        // logged out.
        return context.getString(R.string.Location) + ": " + (locType == 0 ? "OFF" : "ON")
                + ", " + context.getString(R.string.Battery) + ": " + batteryLevel + "%"
                + ", " + context.getString(loginStatus == 1 ? R.string.Login : R.string.Logged_Out);
    }

    /**
     * Text for a tracker status cause: 2 location off, 3-7 location method, 8 login, 9 logout,
     * 12 service period extended, 14 privacy settings, 15 withdrawal, 16 SOS end, 18 phone number
     * changed; the rest says that the tracker's state has changed.
     */
    public static String getCauseMessage(Context context, int causeId) {
        // Causes such as 1, 10, 11, 13 and 17, and any other value not listed, fall to the default
        // message.
        switch (causeId) {
            case 2:
                return context.getString(R.string.Location_is_turned_OFFD);
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return context.getString(R.string.Location_Settings) + ": " + context.getString(R.string.ChangedD);
            case 8:
                return context.getString(R.string.Login);
            case 9:
                return context.getString(R.string.Logged_Out);
            case 12:
                return context.getString(R.string.Service_Period_Extended);
            case 14:
                return context.getString(R.string.Privacy_Settings_Change);
            case 15:
                return context.getString(R.string.Withdrawn_accountD);
            case 16:
                return context.getString(R.string.SOS_Termination);
            case 18:
                return context.getString(R.string.SENTENCE_My_phone_number_has_been_changedD_To_keep_connection_with_the_controller_user);
            default:
                return context.getString(R.string.The_state_of_the_tracker_has_changedD);
        }
    }

    /**
     * Whether a screen of the app (MainActivity or TransparentActivity) is in front.
     */
    public static boolean isAppInForeground(Context context) {
        // Reads state that MyApplication keeps; the activity manager is not queried.
        return ((MyApplication) context.getApplicationContext()).isActivityForeground();
    }
}
