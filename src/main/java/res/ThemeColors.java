/*
 * Holds colour and value constants shared by the screens. The colours are ARGB ints whose top byte
 * is alpha: 0xFF is opaque, while lower values such as 0xB3 or 0xCC let what lies behind show
 * through. The int and long fields are compile-time constants, so Java copies their values into
 * the classes that use them, and a change here needs those classes recompiled. DEFAULT_LAT_LNG is
 * an object and is read at run time; it takes latitude first, then longitude, in degrees.
 * ONE_MINUTE is 60,000 ms, SSSTT_AGE_LIMIT 86,400,000 ms (one day) and serverTimeoutMillis 10,000
 * ms.
 */
package res;

import com.google.android.gms.maps.model.LatLng;

/**
 * The app's colours (ARGB ints for setColorFilter, setTextColor, setBackgroundColor, map
 * polylines and scale bars, progress tints) and a few fixed values of the screens.
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    // Map buttons (map type, street view, directions): normal and pressed tint.
    public static final int COLOR_NORMAL = 0xFF616161;
    /**
     * Has the same value as PRESSED_COLOR and PROGRESS_COLOR but is a separate field, so changing
     * one leaves the others unchanged.
     */
    public static final int COLOR_PRESSED = 0xFF00ACC1;

    // Tracker home-screen buttons (icons and texts).
    public static final int NORMAL_COLOR = 0xFF424242;
    public static final int PRESSED_COLOR = 0xFF00ACC1;
    public static final int DISABLED_COLOR = 0xFFBDBDBD;

    // Map scale colour over the normal map and over satellite / hybrid.
    public static final int SCALE_COLOR_FOR_MAP = 0xFF424242;
    public static final int SCALE_COLOR_FOR_SATELLITE = 0xFFFFFFFF;

    // GPS-accuracy label.
    public static final int COLOR_LIGHT_TEXT = 0xFFFFFFFF;
    /**
     * Its alpha byte 0xB3 is below 0xFF, so the label background is partly see-through while the
     * COLOR_LIGHT_TEXT text stays opaque.
     */
    public static final int COLOR_DARK_BACKGROUND = 0xB3212121;

    // Route line.
    public static final int COLOR_ROUTE = 0xFF1E88E5;

    // Progress-spinner tint.
    public static final int PROGRESS_COLOR = 0xFF00ACC1;

    // Tracking-map status panel; the icon tint is also the way point info window's (white), so a mid tone.
    public static final int STATUS_ICON_TINT = 0xFF90A4AE;
    /**
     * Both panel backgrounds use alpha 0xCC, so only the colour changes when the panel switches to
     * SOS_BACKGROUND.
     */
    public static final int STATUS_BACKGROUND = 0xCC37474F;
    public static final int SOS_BACKGROUND = 0xCCD32F2F;

    // Waypoint player buttons.
    public static final int playerIconColor = 0xFF616161;
    public static final int playerIconActiveColor = 0xFF00ACC1;
    public static final int playerIconPressedColor = 0xFF006064;

    // Editable / not editable time fields.
    public static final int enabledTextColor = 0xFF212121;
    public static final int disabledTextColor = 0xFF9E9E9E;
    /**
     * Together with disabledTextColor, marks a time field that cannot be edited.
     */
    public static final int disabledBackgroundColor = 0xFFEEEEEE;

    // Active / inactive (tracker form, tracker list).
    public static final int activeColor = 0xFF00897B;
    public static final int inactiveColor = 0xFF9E9E9E;

    // Toolbar spinner rows.
    public static final int activeIconColor = 0xFF00ACC1;
    public static final int inactiveIconColor = 0xFF9E9E9E;
    public static final int activeTextColor = 0xFF212121;
    public static final int inactiveTextColor = 0xFF9E9E9E;

    // Tracker status icons (tracker home screen).
    public static final int ACTIVE_ICON_COLOR = 0xFF43A047;
    public static final int WARNING_ICON_COLOR = 0xFFFB8C00;

    // Backgrounds of the SOS / Track Me buttons, per button layout.
    public static final int SOS_BG_MATRIX = 0xFFFFFFFF;
    /**
     * The Track Me background has the same value in both layouts; only the SOS background differs
     * between the matrix and stack layouts.
     */
    public static final int TRACK_ME_BG_MATRIX = 0xFFE0F7FA;
    public static final int SOS_BG_STACK = 0xFFFAFAFA;
    public static final int TRACK_ME_BG_STACK = 0xFFE0F7FA;

    // Blinking text.
    public static final int BLINK_COLOR = 0xFFE53935;

    // Permission icons (granted / not).
    public static final int ICON_ACTIVE = 0xFF43A047;
    /**
     * Same value as DISABLED_COLOR but kept separate for the permission icons.
     */
    public static final int ICON_INACTIVE = 0xFFBDBDBD;

    // Tracker list rows and SMS recipients.
    public static final int warningColor = 0xFFE53935;
    public static final int activeServiceColor = 0xFF1E88E5;
    public static final int activeStatusColor = 0xFF43A047;
    public static final int smsEnabledColor = 0xFF00897B;
    public static final int smsDisabledColor = 0xFFBDBDBD;

    // Service period text.
    public static final int EXPIRED_TEXT_COLOR = 0xFFE53935;
    public static final int ON_SERVICE_TEXT_COLOR = 0xFF1E88E5;

    // Help legend.
    public static final int positiveColor = 0xFF43A047;
    public static final int negativeColor = 0xFFE53935;
    public static final int trackingModeColor = 0xFF8E24AA;
    public static final int privacyColor = 0xFF3949AB;
    public static final int serviceValidColor = 0xFF1E88E5;
    public static final int serviceExpiredColor = 0xFFE53935;
    public static final int infoIconColor = 0xFF616161;
    public static final int mockLocationColor = 0xFFFB8C00;
    public static final int sosColor = 0xFFD32F2F;
    // Transparent: the coloured marker drawables keep their own colours under setColorFilter.
    public static final int markerColor = 0x00000000;
    /**
     * Same value as inactiveColor, so past pickups look like inactive rows.
     */
    public static final int pastPickupColor = 0xFF9E9E9E;

    // Waypoint info window.
    public static final int STATUS_COLOR = 0xFF616161;
    public static final int SOS_TYPE_COLOR = 0xFFD32F2F;
    public static final int ALTITUDE_FLAGGED_COLOR = 0xFFFB8C00;
    public static final int FAKE_GPS_COLOR = 0xFFE53935;
    public static final int LOCATION_OFF_COLOR = 0xFF9E9E9E;
    public static final int LOW_BATTERY_COLOR = 0xFFE53935;

    // Zone types.
    public static final int HOME_ZONE_COLOR = 0xFF43A047;
    public static final int CARE_ZONE_COLOR = 0xFF1E88E5;
    /**
     * The zone colours share their values with ACTIVE_ICON_COLOR, activeServiceColor and
     * warningColor but change independently of them.
     */
    public static final int NO_GO_ZONE_COLOR = 0xFFE53935;

    // Document dialog.
    public static final int colorText = 0xFF424242;
    public static final int colorError = 0xFFE53935;
    public static final int colorLink = 0xFF1E88E5;
    public static final int colorIcon = 0xFF00ACC1;

    // Pickup dialog fields and info window.
    public static final int focusedTextColor = 0xFF00ACC1;
    public static final int defaultTextColor = 0xFF212121;
    public static final int iconTintColor = 0xFF00ACC1;

    // Logo animation.
    public static final int logoStartColor = 0xFFFFFFFF;
    public static final int logoEndColor = 0xFF00ACC1;

    // Installation-problem status colour.
    public static final int alertColor = 0xFFE53935;

    /** Camera position when there is no fix and no saved location. */
    public static final LatLng DEFAULT_LAT_LNG = new LatLng(37.5665, 126.9780);

    /** Window in which a second request is refused ("Try again in one minute"). */
    public static final long ONE_MINUTE = 60L * 1000L;

    /** Age after which an entry of the SOS start-time map is dropped. */
    public static final long SSSTT_AGE_LIMIT = 24L * 60L * 60L * 1000L;

    /** Delay of the "server preparing" check of the main screen. */
    public static final long serverTimeoutMillis = 10L * 1000L;
}
