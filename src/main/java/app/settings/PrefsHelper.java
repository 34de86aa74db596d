/*
 * Wraps the app's default SharedPreferences in static typed getters and setters, each of which
 * fetches the store through getPrefs and commits writes with apply(). Getters check contains()
 * first and return the caller's fallback, or null, for a missing key, so the default given to the
 * underlying SharedPreferences call is never used. Doubles are kept as their raw 64-bit long
 * pattern, maps and SwUpdateVersion objects as Gson JSON strings, and a null Float as the
 * Float.MAX_VALUE sentinel. clearAll and resetDefaults fill the store again from the preferences
 * XML resource.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.swversion.SwUpdateVersion;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.reflect.TypeToken;

public final class PrefsHelper
{
    /**
     * Writes latitude and longitude under two keys in long-bit form through putDouble, and
     * getLastLocation reads the same two keys back. Each value goes through its own editor and
     * apply(), so these are two separate writes.
     */
    public static void saveLastLocation(final Context context,
                                        final LatLng lastLocation_) {
        PrefsHelper.putDouble(context.getApplicationContext(),
                "LAST_LATI",
                lastLocation_.latitude);

        PrefsHelper.putDouble(context.getApplicationContext(),
                "LAST_LONGI",
                lastLocation_.longitude);
    }

    public static boolean getBoolean2(Context context, String key, boolean defVal) {
        if (!PrefsHelper.getPrefs(context).contains(key)) {
            return defVal;
        }

        // A key held as a different type makes the SharedPreferences getter throw
        // ClassCastException; the same holds for every typed getter here.
        return PrefsHelper.getPrefs(context).getBoolean(key, false);
    }

    private static double getDouble(Context context, String key, double defVal) {
        if (!PrefsHelper.getPrefs(context).contains(key)) {
            return defVal;
        }

        // Reverses putDouble: the long holds the exact bits from doubleToRawLongBits, so a value
        // such as 48.8566 comes back bit-for-bit equal.
        return Double.longBitsToDouble(PrefsHelper.getPrefs(context).getLong(key, 0L));
    }

    /**
     * Returns null both for a missing key and for a stored Float.MAX_VALUE, which is what putFloat
     * writes for null, so a real Float.MAX_VALUE cannot be read back.
     */
    public static Float getFloat2(Context context, String key) {
        if (!PrefsHelper.getPrefs(context).contains(key)) {
            return null;
        }

        float value = PrefsHelper.getPrefs(context).getFloat(key, Float.MAX_VALUE);
        if( value == Float.MAX_VALUE ) return null;

        return value;
    }

    public static int getInt2(Context context, String key, int defVal) {
        if (!PrefsHelper.getPrefs(context).contains(key)) {
            return defVal;
        }

        return PrefsHelper.getPrefs(context).getInt(key, 0);

    }

    public static long getLong2(Context context, String key, long defVal) {
        if (!PrefsHelper.getPrefs(context).contains(key)) {
            return defVal;
        }

        return PrefsHelper.getPrefs(context).getLong(key, 0L);

    }

    /**
     * Returns the caller's map unchanged when the key is absent, which is also the state
     * putBooleanMap leaves for a null or empty map. Otherwise the stored JSON is parsed into a new
     * HashMap, and the map passed in is neither read nor filled.
     */
    public static Map<Integer, Boolean> getBooleanMap(Context context, String key,
                                                      Map<Integer, Boolean> booleanMap_) {
        if (!PrefsHelper.getPrefs(context).contains(key)) {
            return booleanMap_;
        }

        String serializedString = PrefsHelper.getPrefs(context).getString(key,
                null);

        // The anonymous TypeToken subclass keeps the generic arguments at run time, so Gson builds
        // Integer keys and Boolean values rather than its untyped defaults.
        Type type = new TypeToken<HashMap<Integer, Boolean>>() {}.getType();

        Map<Integer, Boolean> map = new Gson().fromJson(
                serializedString, type);

        return map;
    }

    /**
     * Same contract as getBooleanMap with Integer values; for example, the JSON {"3":7} becomes a
     * map of 3 to 7.
     */
    public static Map<Integer, Integer> getIntMap(Context context, String key,
                                                  Map<Integer, Integer> intMap_) {
        if (!PrefsHelper.getPrefs(context).contains(key)) {
            return intMap_;
        }

        String serializedString = PrefsHelper.getPrefs(context).getString(key,
                null);

        Type type = new TypeToken<HashMap<Integer, Integer>>() {}.getType();

        Map<Integer, Integer> map = new Gson().fromJson(
                serializedString, type);

        return map;
    }

    /**
     * Unlike the other map getters, this one takes no fallback argument: a missing key yields
     * null.
     */
    public static Map<String, Integer> getStringIntMap(Context context, String key) {
        if (!PrefsHelper.getPrefs(context).contains(key)) {
            return null;
        }

        String serializedString = PrefsHelper.getPrefs(context).getString(key,
                null);

        Type type = new TypeToken<HashMap<String, Integer>>() {}.getType();

        Map<String, Integer> map = new Gson().fromJson(
                serializedString, type);

        return map;
    }

    public static Map<String, Long> getStringLongMap(Context context, String key,
                                                     Map<String, Long> stringLongMap_) {
        if (!PrefsHelper.getPrefs(context).contains(key)) {
            return stringLongMap_;
        }

        String serializedString = PrefsHelper.getPrefs(context).getString(key,
                null);

        Type type = new TypeToken<HashMap<String, Long>>() {}.getType();

        Map<String, Long> map = new Gson().fromJson(
                serializedString, type);

        return map;
    }

    /**
     * Only SwUpdateVersion is supported. Any other class, or a missing key, gives null, which
     * matches putObject writing nothing for other types. Callers must cast the result.
     */
    public static Object getObject(Context context, String key, Class<?> cls_) {
        if (!PrefsHelper.getPrefs(context).contains(key)) {
            return null;
        }

        Gson gson = new Gson();
        String json = PrefsHelper.getPrefs(context).getString(key, "");

        if( cls_ == SwUpdateVersion.class ) {
            SwUpdateVersion obj = gson.fromJson(json, SwUpdateVersion.class);

            return obj;
        }else{
            return null;
        }
    }

    public static String getString2(Context context, String key, String defVal) {
        if (!PrefsHelper.getPrefs(context).contains(key)) {
            return defVal;
        }

        return PrefsHelper.getPrefs(context).getString(key, null);
    }

    public static LatLng getLastLocation(Context context) {
        // 1000.0 marks a coordinate that was never stored.
        double lastLatitude = PrefsHelper.getDouble(context.getApplicationContext(),
                "LAST_LATI",
                1000.0);

        double lastLongitude = PrefsHelper.getDouble(context.getApplicationContext(),
                "LAST_LONGI",
                1000.0);

        // Both keys must hold a stored value. If either is missing, its getDouble returns 1000.0,
        // which lies outside the latitude range of -90 to 90 and the longitude range of -180 to
        // 180, and the result is null.
        return (lastLatitude != 1000.0 && lastLongitude != 1000.0) ?
                new LatLng(lastLatitude, lastLongitude) : null;
    }

    public static void clearAll(Context context) {
        SharedPreferences.Editor editor = PrefsHelper.getPrefs(context).edit();

        editor.clear();

        // The cleared state is already visible in memory when setDefaultValues runs. Passing true
        // for readAgain makes it parse the XML even if defaults were applied before, and because
        // it does not overwrite existing values, the emptied store is what lets every default
        // land.
        editor.apply();

        // Reload the default values from the preferences XML.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, true);
    }

    /**
     * The Boolean is auto-unboxed, so a null value throws NullPointerException; putLong behaves
     * the same way.
     */
    public static void putBoolean(Context context, String key, Boolean value) {
        SharedPreferences.Editor editor = PrefsHelper.getPrefs(context).edit();

        editor.putBoolean(key, value);

        editor.apply();
    }

    private static void putDouble(Context context, String key, Double value) {
        SharedPreferences.Editor editor = PrefsHelper.getPrefs(context).edit();

        editor.putLong(key, Double.doubleToRawLongBits(value));

        editor.apply();
    }

    public static void putFloat(Context context, String key, Float value) {
        SharedPreferences.Editor editor = PrefsHelper.getPrefs(context).edit();

        if( value == null )
            editor.putFloat(key, Float.MAX_VALUE);
        else
            editor.putFloat(key, value);

        editor.apply();
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = PrefsHelper.getPrefs(context).edit();

        editor.putInt(key, value);

        editor.apply();
    }

    public static void putLong(Context context, String key, Long value) {
        SharedPreferences.Editor editor = PrefsHelper.getPrefs(context).edit();

        editor.putLong(key, value);

        editor.apply();
    }

    public static void putBooleanMap(Context context, String key, Map<Integer, Boolean> booleanMap_) {
        Gson gson = new Gson();

        // A null or empty map becomes a null string, and putString with null removes the key, so
        // getBooleanMap later returns the caller's fallback rather than an empty map.
        String json = ((booleanMap_ != null) && (booleanMap_.size() != 0)) ?
                gson.toJson(booleanMap_) : null;

        SharedPreferences.Editor editor = PrefsHelper.getPrefs(context).edit();

        editor.putString(key, json);

        editor.apply();
    }

    public static void putIntMap(Context context, String key, Map<Integer, Integer> intMap_) {
        Gson gson = new Gson();

        // Same rule as putBooleanMap: a null or empty map leaves no key in the store.
        String json = ((intMap_ != null) && (intMap_.size() != 0)) ?
                gson.toJson(intMap_) : null;

        SharedPreferences.Editor editor = PrefsHelper.getPrefs(context).edit();

        editor.putString(key, json);

        editor.apply();
    }

    public static void putStringIntMap(Context context, String key, Map<String, Integer> stringIntMap_) {
        Gson gson = new Gson();
        // There is no empty check here: an empty map is stored as {} and reads back as an empty
        // map, not as a missing key.
        String json = gson.toJson(stringIntMap_);

        SharedPreferences.Editor editor = PrefsHelper.getPrefs(context).edit();

        editor.putString(key, json);

        editor.apply();
    }

    public static void putStringLongMap(Context context, String key, Map<String, Long> stringLongMap_) {
        Gson gson = new Gson();
        String json = gson.toJson(stringLongMap_);

        SharedPreferences.Editor editor = PrefsHelper.getPrefs(context).edit();

        editor.putString(key, json);

        editor.apply();
    }

    public static void putObject(Context context, String key, Object obj_) {
        // Any object that is not a SwUpdateVersion, including null, is ignored, and the stored
        // value stays as it was.
        if (!(obj_ instanceof SwUpdateVersion)) {
            return;
        }

        SharedPreferences.Editor editor = PrefsHelper.getPrefs(context).edit();

        Gson gson = new Gson();
        String json = gson.toJson(obj_);

        editor.putString(key, json);

        editor.apply();
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = PrefsHelper.getPrefs(context).edit();

        editor.putString(key, value);

        editor.apply();
    }

    /**
     * All helpers here share this store with SettingsFragment, which obtains its
     * defaultSharedPrefs through the same PreferenceManager.getDefaultSharedPreferences call.
     */
    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * With readAgain false, the XML defaults are applied only if they have not been applied
     * before, and existing values are never overwritten.
     */
    public static void resetDefaults(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
    }

}
