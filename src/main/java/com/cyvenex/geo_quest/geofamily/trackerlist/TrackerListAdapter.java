/*
 * Binds each row of a cursor-backed RecyclerView list of trackers. onCreateViewHolder inflates a
 * row, and TrackerViewHolder looks up its views once. bindView then turns the cursor into a
 * TrackerItem and fills the row with photo, name, service-expiry status, report intervals, SOS
 * recipients, status icons, zone counts, and allowed weekdays and hours. Two facts drive much of
 * the row: whether the tracker has a username together with pairing state 2, and whether the
 * item's service period has expired; these hide or grey the GPS, pairing, battery and extend
 * controls. Every click handler first checks app.isIccidMatching() and shows a dialog on a
 * mismatch instead of calling the RowActionListener.
 */
package com.cyvenex.geo_quest.geofamily.trackerlist;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.settings.PrefsHelper;
import app.util.AppUtils;
import app.util.FileUtils;

import com.cyvenex.geo_quest.geofamily.MyApplication;
import com.cyvenex.geo_quest.geofamily.R;
import com.cyvenex.geo_quest.geofamily.trackerlist.tracker.TrackerItem;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import crypto.CipherUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import res.ThemeColors;

/**
 * The superclass receives the context and the cursor; this class supplies view holder creation and
 * the per-row binding that fills each holder from one TrackerItem.
 */
public class TrackerListAdapter extends CursorRecyclerAdapter<TrackerListAdapter.TrackerViewHolder>
{
    private final String tagName = getClass().getSimpleName();

    /**
     * Context given to the constructor; bindView uses it for resources, preferences, Glide,
     * dialogs and, through getApplicationContext(), to reach MyApplication for the ICCID check.
     */
    private final Context context2;

    /**
     * Receiver of row actions; it may be null, in which case every click handler set in bindView
     * does nothing.
     */
    private final RowActionListener listener;

    /**
     * Callbacks for the four row actions; each receives the list position and the TrackerItem
     * captured by the bind that set the handler. onEditTracker is called both by the edit icon and
     * by the go-to-pairing icon.
     */
    public interface RowActionListener
    {
        void onTrackerClick(int listPosition, TrackerItem item);
        void onEditTracker(int listPosition, TrackerItem item);
        void onDeleteTracker(int listPosition, TrackerItem item);
        void onExtendService(int listPosition, TrackerItem item);
    }

    //======================================================================================================================================================

    static final class TrackerViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Holds every row view, found once per inflated row so bindView can rebind a recycled row
         * without repeated findViewById calls; root is the inflated row itself and carries the row
         * click handler.
         */
        final View root;

        /**
         * Header icons; bindView switches deleteIcon and purchasedIcon against each other
         * depending on the service state of the tracker.
         */
        final ImageButton deleteIcon;
        final ImageButton purchasedIcon;
        final ImageButton editIcon;
        final ImageView trackerImage;
        final TextView trackerName;
        final TextView trackerTelNumber;

        /**
         * Expiry area; unpairedStatus and goToPairingIcon are shown only for an unexpired service
         * whose pairing state is 1.
         */
        final TextView expiryDate;
        final TextView expiryStatus;
        final TextView unpairedStatus;
        final ImageButton goToPairingIcon;

        final Button extendButton;

        final TextView usualReportInterval;
        final TextView sosReportInterval;

        /**
         * Three fixed SOS recipient slots; bindView fills a slot only when the recipient list is
         * long enough to reach its index, and greys the icons of slots past the end of the list.
         */
        final TextView priNumOneName;
        final TextView priNumOneTel;
        final ImageView priNumOneSms;
        final ImageView priNumOneCall;
        final TextView priNumTwoName;
        final TextView priNumTwoTel;
        final ImageView priNumTwoSms;
        final ImageView priNumTwoCall;
        final TextView priNumThreeName;
        final TextView priNumThreeTel;
        final ImageView priNumThreeSms;
        final ImageView priNumThreeCall;

        /**
         * Status icons and battery text, hidden, greyed or replaced by a placeholder when the
         * tracker is in the username-with-pairing-state-2 case or its service has expired.
         */
        final ImageView gpsStatus;
        final ImageView pairingStatus;
        final TextView batteryValue;

        final TextView homeZoneCount;
        final TextView careZoneCount;
        final TextView noGoZoneCount;

        /**
         * Weekday labels used as toggles through setSelected. Two Sunday labels exist so Sunday
         * can appear at either end of the week, and exactly one of them is visible in each holder.
         */
        final TextView sundayLabel;
        final TextView mondayLabel;
        final TextView tuesdayLabel;
        final TextView wednesdayLabel;
        final TextView thursdayLabel;
        final TextView fridayLabel;
        final TextView saturdayLabel;
        final TextView sundayAltLabel;

        /**
         * Allowed time range text, plus a bracketed 24-hour copy that bindView shows only when the
         * device uses 12-hour format.
         */
        final TextView permittedTimeRange;
        final TextView permittedTimeRange24h;

        /**
         * Looks up all row views and applies the visibility choices that stay the same for every
         * bind: the tel number and the SOS scheme container are hidden, and the visible Sunday
         * label is picked from the locale.
         */
        TrackerViewHolder(final View view)
        {
            super(view);

            root = view;

            deleteIcon = root.findViewById(R.id.IB_DELETE_ICON);
            purchasedIcon = root.findViewById(R.id.IB_PURCHASED_ICON);
            editIcon = root.findViewById(R.id.IB_EDIT_ICON);
            trackerImage = root.findViewById(R.id.IV_IMAGE_TRACKER);
            trackerName = root.findViewById(R.id.TV_TRACKER_NAME);
            trackerTelNumber = root.findViewById(R.id.TV_TRACKER_TEL_NUMBER);
            // Hidden for every row, although bindView still writes text into it on each bind.
            trackerTelNumber.setVisibility(View.GONE);

            expiryDate = root.findViewById(R.id.TV_EXPIRY_DATE);
            expiryStatus = root.findViewById(R.id.TV_EXPIRY_STATUS);
            unpairedStatus = root.findViewById(R.id.TV_UNPAIRED_STATUS_ON_SERVICE);
            goToPairingIcon = root.findViewById(R.id.IB_GO_TO_PAIRING_ICON);

            extendButton = root.findViewById(R.id.BUTTON_EXTEND);

            usualReportInterval = root.findViewById(R.id.TV_USUAL_REPORT_TIME_INTERVAL_VALUE);
            sosReportInterval = root.findViewById(R.id.TV_SOS_REPORT_TIME_INTERVAL_VALUE);

            // The container with id RL_BOTTOM_LEFT_AREA is hidden here and not kept as a field, so
            // no later bind can show it again.
            final RelativeLayout sosSchemeContainer = root.findViewById(R.id.RL_BOTTOM_LEFT_AREA);
            sosSchemeContainer.setVisibility(View.GONE);

            priNumOneName = root.findViewById(R.id.TV_PRI_NUM_ONE_NAME);
            priNumOneTel = root.findViewById(R.id.TV_PRI_NUM_ONE_TEL_NUMBER);
            priNumOneSms = root.findViewById(R.id.IMAGE_PRI_NUM_ONE_SMS);
            priNumOneCall = root.findViewById(R.id.IMAGE_PRI_NUM_ONE_CALL);
            priNumTwoName = root.findViewById(R.id.TV_PRI_NUM_TWO_NAME);
            priNumTwoTel = root.findViewById(R.id.TV_PRI_NUM_TWO_TEL_NUMBER);
            priNumTwoSms = root.findViewById(R.id.IMAGE_PRI_NUM_TWO_SMS);
            priNumTwoCall = root.findViewById(R.id.IMAGE_PRI_NUM_TWO_CALL);
            priNumThreeName = root.findViewById(R.id.TV_PRI_NUM_THREE_NAME);
            priNumThreeTel = root.findViewById(R.id.TV_PRI_NUM_THREE_TEL_NUMBER);
            priNumThreeSms = root.findViewById(R.id.IMAGE_PRI_NUM_THREE_SMS);
            priNumThreeCall = root.findViewById(R.id.IMAGE_PRI_NUM_THREE_CALL);

            gpsStatus = root.findViewById(R.id.IMAGE_GPS_STATUS);
            pairingStatus = root.findViewById(R.id.IMAGE_PAIRING_STATUS);
            batteryValue = root.findViewById(R.id.TV_BATTERY_STATUS_VALUE);

            homeZoneCount = root.findViewById(R.id.TV_HOME_ZONE_COUNT);
            careZoneCount = root.findViewById(R.id.TV_CARE_ZONE_COUNT);
            noGoZoneCount = root.findViewById(R.id.TV_NOGO_ZONE_COUNT);

            sundayLabel = root.findViewById(R.id.TV_SUNDAY);
            mondayLabel = root.findViewById(R.id.TV_MONDAY);
            tuesdayLabel = root.findViewById(R.id.TV_TUESDAY);
            wednesdayLabel = root.findViewById(R.id.TV_WEDNESDAY);
            thursdayLabel = root.findViewById(R.id.TV_THURSDAY);
            fridayLabel = root.findViewById(R.id.TV_FRIDAY);
            saturdayLabel = root.findViewById(R.id.TV_SATURDAY);
            sundayAltLabel = root.findViewById(R.id.TV_SUNDAY_ALTERNATIVE);

            // Locales whose week starts on Sunday get the leading Sunday label; all others get the
            // alternative label. bindView later reads this visibility to decide which label to
            // select, so the choice has to be made here, before any bind.
            final Calendar calendar = Calendar.getInstance(Locale.getDefault());
            if (calendar.getFirstDayOfWeek() == Calendar.SUNDAY)
            {
                sundayLabel.setVisibility(View.VISIBLE);
                sundayAltLabel.setVisibility(View.GONE);
            }
            else
            {
                sundayLabel.setVisibility(View.GONE);
                sundayAltLabel.setVisibility(View.VISIBLE);
            }

            permittedTimeRange = root.findViewById(R.id.TV_PERMITTED_TIME_RANGE_VALUE);
            permittedTimeRange24h = root.findViewById(R.id.TV_PERMITTED_TIME_RANGE_24H_VALUE);
        }
    } // End of static class ViewHolder.

    //======================================================================================================================================================

    public TrackerListAdapter(final Context context, final Cursor c, RowActionListener clickListener)
    {
        // The context is also kept in context2, because bindView and its click handlers need it
        // for resources, dialogs and the application object.
        super(context, c);
        context2 = context;
        listener = clickListener;
    }

    /**
     * Fills one row, in this order: photo, name and tel, expiry status, usual and SOS report
     * intervals, SOS recipient slots, GPS, pairing and battery status, zone counts, allowed
     * weekdays and hours, then the click handlers and the edit and extend visibility. Each handler
     * captures item and listPosition from this call, so a click reports the values of that row's
     * most recent bind.
     */
    @Override
    public void bindView(final TrackerViewHolder holder, final Cursor cursor, final int listPosition)
    {
        // Every value shown below is read from this one item; app is captured by the click
        // handlers for the ICCID check.
        final TrackerItem item = TrackerItem.fromCursor(cursor);
        final MyApplication app = (MyApplication) context2.getApplicationContext();

        // The photo is loaded only when FileUtils.isOpenable accepts the parsed URI. Otherwise the
        // default person icon is set, which also replaces any image a recycled view still holds.
        if (FileUtils.isOpenable(context2, Uri.parse(item.trackerPhotoFile)))
        {
            // Dimension converted to pixels and truncated to int. It is used for both width and
            // height, so Glide sizes a square image to the row before cropping it to a circle.
            final int widthHeightPx = (int) context2.getResources().getDimension(R.dimen.listItemImageSize);

            // Load the tracker photo scaled to the list item size.
            Glide.with(context2)
                    .load(Uri.parse(item.trackerPhotoFile))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .circleCrop()
                    .override(widthHeightPx, widthHeightPx)
                    .into(holder.trackerImage);
        }
        else
        {
            holder.trackerImage.setImageResource(R.drawable.ic_person_orange300_120dp);
        }

        // A null or empty name shows the Not_Set text; TextUtils.isEmpty treats both the same, and
        // the tel number below follows the same rule.
        if (!TextUtils.isEmpty(item.trackerName))
        {
            holder.trackerName.setText(item.trackerName);
        }
        else
        {
            holder.trackerName.setText(context2.getString(R.string.RB_Not_Set_RB));
        }

        if (!TextUtils.isEmpty(item.trackerTelNumber))
        {
            holder.trackerTelNumber.setText(item.trackerTelNumber);
        }
        else
        {
            holder.trackerTelNumber.setText(context2.getString(R.string.RB_Not_Set_RB));
        }

        // Set "expirationTimeStamp" and "unpaired_status".
        try
        {
            // The expiry timestamp is stored encrypted. It is decrypted with item.ctrlUsername and
            // parsed as epoch milliseconds. A decryption or parse failure, such as Long.valueOf
            // throwing NumberFormatException, jumps to the catch below, and the expiry views keep
            // the state this bind found them in.
            final String expiryTimeStampStr = item.billingData.getExpiryTimeStampStr();
            if (!TextUtils.isEmpty(expiryTimeStampStr))
            {
                final String expiryTimeStampCtrlTrackerStr = CipherUtils.decrypt(item.ctrlUsername, expiryTimeStampStr);
                final long expiryTimeStampCtrlTracker = Long.valueOf(expiryTimeStampCtrlTrackerStr);

                // The date is prefixed with "~ " before being shown; the formatting itself is done
                // by AppUtils.formatDate.
                String dateFormatted = "~ " + AppUtils.formatDate(context2, expiryTimeStampCtrlTracker);
                holder.expiryDate.setText(dateFormatted);

                // Branch order matters: the username-with-pairing-state-2 case is tested first, so
                // it wins even when objectId also equals the id tested next.
                if (!TextUtils.isEmpty(item.trackerUsername) && item.billingData.getPairingState() == 2)
                {
                    holder.deleteIcon.setVisibility(View.VISIBLE);
                    holder.purchasedIcon.setVisibility(View.GONE);
                    // Withdrawn_Account in the warning color; the unpaired text and the pairing
                    // icon are hidden because this case takes precedence over the expiry
                    // comparison.
                    holder.expiryStatus.setText(R.string.Withdrawn_Account);
                    holder.expiryStatus.setTextColor(ThemeColors.warningColor);
                    holder.expiryStatus.setVisibility(View.VISIBLE);
                    holder.unpairedStatus.setVisibility(View.GONE);
                    holder.goToPairingIcon.setVisibility(View.GONE);
                }
                else if (item.objectId.equals("DLTPNDBJCTIDETEL"))
                {
                    // For this object id the row shows Pending_Delete and hides both the delete
                    // icon and the purchased icon.
                    holder.deleteIcon.setVisibility(View.GONE);
                    holder.purchasedIcon.setVisibility(View.GONE);
                    holder.expiryStatus.setText(R.string.Pending_Delete);
                    holder.expiryStatus.setTextColor(ThemeColors.warningColor);
                    holder.expiryStatus.setVisibility(View.VISIBLE);
                    holder.unpairedStatus.setVisibility(View.GONE);
                    holder.goToPairingIcon.setVisibility(View.GONE);
                }
                else
                {
                    // Default icon state before the expiry comparison; the on-service branch below
                    // swaps the delete icon for the purchased icon.
                    holder.deleteIcon.setVisibility(View.VISIBLE);
                    holder.purchasedIcon.setVisibility(View.GONE);

                    // Example: a decrypted timestamp one hour in the past is less than
                    // System.currentTimeMillis(), so the row shows an expired text. Billing status
                    // 0 selects Free_Trial_Expired, and any other status selects Expired.
                    if (expiryTimeStampCtrlTracker < System.currentTimeMillis())
                    {
                        if (item.billingData.getStatus() == 0)
                        {
                            holder.expiryStatus.setText(context2.getString(R.string.Free_Trial_Expired));
                        }
                        else
                        {
                            holder.expiryStatus.setText(context2.getString(R.string.Expired));
                        }

                        // Expired rows never show the unpaired text or the go-to-pairing icon,
                        // whatever their pairing state.
                        holder.expiryStatus.setTextColor(ThemeColors.warningColor);
                        holder.expiryStatus.setVisibility(View.VISIBLE);
                        holder.unpairedStatus.setVisibility(View.GONE);
                        holder.goToPairingIcon.setVisibility(View.GONE);
                    }
                    else
                    {
                        // Unexpired service: billing status 0 shows Free_Trial and keeps the
                        // delete icon; any other status shows On_Service and replaces the delete
                        // icon with the purchased icon.
                        holder.expiryStatus.setTextColor(ThemeColors.activeServiceColor);

                        if (item.billingData.getStatus() == 0)
                        {
                            holder.expiryStatus.setText(R.string.Free_Trial);
                            holder.expiryStatus.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            holder.expiryStatus.setText(R.string.On_Service);
                            holder.expiryStatus.setVisibility(View.VISIBLE);
                            holder.deleteIcon.setVisibility(View.GONE);
                            holder.purchasedIcon.setVisibility(View.VISIBLE);
                        }

                        // The tracker is still on service. Check pairing status of the tracker.
                        if (item.billingData.getPairingState() == 1)
                        {
                            // Pairing state 1 is the only value that reveals the unpaired text and
                            // the go-to-pairing icon; any other state hides both.
                            holder.unpairedStatus.setVisibility(View.VISIBLE);
                            holder.goToPairingIcon.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            holder.unpairedStatus.setVisibility(View.GONE);
                            holder.goToPairingIcon.setVisibility(View.GONE);
                        }
                    }
                }

                // This handler is set only when an expiry timestamp is present. It runs the same
                // ICCID check as the other handlers and then calls onEditTracker.
                holder.goToPairingIcon.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (listener != null)
                        {
                            // On an ICCID mismatch, the message depends on the stored ICCID. A
                            // non-empty value of at least 18 characters gives the OS-updated
                            // notice, while an empty or shorter value gives the SIM-changed
                            // notice.
                            if (!app.isIccidMatching())
                            {
                                String iccidStr = app.getIccid();
                                if (!TextUtils.isEmpty(iccidStr) && iccidStr.length() >= 18)
                                {
                                    AppUtils.showOkDialog(
                                            context2,
                                            context2.getString(R.string.Important_Notice),
                                            context2.getString(R.string.Not_Allowed) + "." + "\n" +
                                                    context2.getString(R.string.Android_OS_has_been_newly_updatedD) + "\n" +
                                                    context2.getString(R.string.SENTENCE_FirstC_go_to_the_BAccount_SettingsB_menu));
                                }
                                else
                                {
                                    AppUtils.showOkDialog(
                                            context2,
                                            context2.getString(R.string.Important_Notice),
                                            context2.getString(R.string.Not_Allowed) + "." + "\n" +
                                                    context2.getString(R.string.Your_SIM_card_has_been_changed_since_the_last_save_of_accountD) + "\n" +
                                                    context2.getString(R.string.You_need_to_update_your_account_in_the_Account_Settings_menuD));
                                }

                                // Returns after the dialog, so the listener is never called while
                                // the ICCID check fails.
                                return;
                            }

                            listener.onEditTracker(listPosition, item);
                        }
                    }
                });
            }
            else
            {
                // No stored expiry: the date reads Not_Set and the status text is hidden.
                holder.expiryDate.setText(context2.getString(R.string.RB_Not_Set_RB));
                holder.expiryStatus.setVisibility(View.GONE);
            }
        }
        catch (Exception e) {e.printStackTrace();}

        // Set "rptTmIntvl".
        final String[] normalTimeIntervalEntries = context2.getResources().getStringArray(R.array.normalTimeIntervalMenuSet_Standard);
        // Finds the position of the stored interval in normalTimeIntervalValueSet. The label in
        // normalTimeIntervalMenuSet_Standard is read at that same position, so both arrays must
        // keep the same order and length.
        final int normalTimeIntervalValuesIndex = AppUtils.indexOf(context2.getResources().getIntArray(R.array.normalTimeIntervalValueSet), item.rptTmIntvlInSec);

        String reportTimeIntervalStr;
        // Not_Set is shown only when the interval is absent from the value set and is neither
        // 10800 nor 43200. Example: 10800 missing from the set still reaches the else branch and
        // is labelled Menu_3_Hours.
        if (normalTimeIntervalValuesIndex == -1
                && item.rptTmIntvlInSec != 10800 // 3 hours.
                && item.rptTmIntvlInSec != 43200) // 12 hours.
        {
            reportTimeIntervalStr = context2.getResources().getString(R.string.RB_Not_Set_RB);
        }
        else
        {
            // The distance unit preference defaults to "m"; "m" picks the meter label array and
            // "feet" picks the feet label array.
            final String deviceMeterUnitStr = PrefsHelper.getString2(
                    context2, context2.getString(R.string.TOP_PREF_KEY_COMMON_DISTANCE_UNIT), "m");
            int deviceMenuEntriesID = 0;

            if (deviceMeterUnitStr.equals("m"))
            {
                deviceMenuEntriesID = R.array.minMovementMeterMenuSet_Standard;
            }
            else if (deviceMeterUnitStr.equals("feet"))
            {
                deviceMenuEntriesID = R.array.minMovementFeetMenuSet_Standard;
            }

            // Both label arrays are indexed by the position of rptMinMovInMeter in
            // minMovementMeterValueSet, so the stored value is always in meters and only the label
            // changes with the unit.
            final int movementValuesArrayIndex = AppUtils.indexOf(context2.getResources().getIntArray(R.array.minMovementMeterValueSet),
                    item.rptMinMovInMeter);

            // Stays empty when the movement value is not found in the set, and the interval text
            // then ends with ", " and no distance.
            String minDistanceStr = "";
            if (movementValuesArrayIndex != -1)
            {
                minDistanceStr = context2.getResources().getStringArray(deviceMenuEntriesID)[movementValuesArrayIndex];
            }

            // The 3-hour and 12-hour intervals use their own strings. Other positive intervals use
            // the looked-up label plus the distance, and a non-positive interval found in the set
            // shows its label alone.
            if (item.rptTmIntvlInSec == 10800)
            {
                reportTimeIntervalStr = context2.getString(R.string.Menu_3_Hours) + ", " + minDistanceStr;
            }
            else if (item.rptTmIntvlInSec == 43200)
            {
                reportTimeIntervalStr = context2.getString(R.string.Menu_12_Hours) + ", " + minDistanceStr;
            }
            else if (item.rptTmIntvlInSec > 0)
            {
                reportTimeIntervalStr = normalTimeIntervalEntries[normalTimeIntervalValuesIndex] + ", " + minDistanceStr;
            }
            else
            {
                reportTimeIntervalStr = normalTimeIntervalEntries[normalTimeIntervalValuesIndex];
            }
        }

        holder.usualReportInterval.setText(reportTimeIntervalStr);

        // Set "sosLocRptTmItvl".
        final String[] sosTimeIntervalEntries = context2.getResources().getStringArray(R.array.sosTimeIntervalMenuSet_Standard);
        // The SOS interval label is chosen the same way, by position in sosTimeIntervalValueSet; a
        // value absent from the set shows Not_Set.
        final int sosTimeIntervalValuesIndex = AppUtils.indexOf(
                context2.getResources().getIntArray(R.array.sosTimeIntervalValueSet), item.sosScheme.sosLocRptTmItvlInSec);

        final String sosReportTimeIntervalStr;
        if (sosTimeIntervalValuesIndex != -1)
        {
            sosReportTimeIntervalStr = sosTimeIntervalEntries[sosTimeIntervalValuesIndex];
        }
        else
        {
            sosReportTimeIntervalStr = context2.getResources().getString(R.string.RB_Not_Set_RB);
        }

        holder.sosReportInterval.setText(sosReportTimeIntervalStr);

        // Set the SOS priority recipients.
        int priEntitiesNum = item.sosScheme.sosPriorityEntities.size();

        // Grey out the icons of the recipient slots that are not in use.
        switch (priEntitiesNum)
        {
            // The cases fall through on purpose: size 0 greys all three slots, size 1 greys slots
            // two and three, size 2 greys only slot three, and size 3 greys none.
            case 0:
                holder.priNumOneSms.setColorFilter(ThemeColors.inactiveColor);
                holder.priNumOneCall.setColorFilter(ThemeColors.inactiveColor);
                // fall through
            case 1:
                holder.priNumTwoSms.setColorFilter(ThemeColors.inactiveColor);
                holder.priNumTwoCall.setColorFilter(ThemeColors.inactiveColor);
                // fall through
            case 2:
                holder.priNumThreeSms.setColorFilter(ThemeColors.inactiveColor);
                holder.priNumThreeCall.setColorFilter(ThemeColors.inactiveColor);
                break;
            case 3:
                break;
            // Sizes above 3 reach this case and throw UnsupportedOperationException, which ends
            // bindView before the rest of the row is set.
            default:
                if (priEntitiesNum < 3)
                {
                    throw new UnsupportedOperationException("SPEM is under the fix.");
                }
                throw new UnsupportedOperationException("SPEM is over the fix.");
        }

        // Per slot: if both name and tel are set, the name is shown. An empty tel shows Not_Set
        // and hides the SMS icon. A tel without a name shows the tel in the name view.
        boolean recipNameOrTelVoid;
        // Slot one is filled only when at least one recipient exists; slots two and three below
        // repeat the same steps for indices 1 and 2.
        if (priEntitiesNum > 0)
        {
            // Reset for each slot, so an empty tel in one slot does not hide the SMS icon of the
            // next slot.
            recipNameOrTelVoid = false;

            if (!TextUtils.isEmpty(item.sosScheme.sosPriorityEntities.get(0).recpntName) &&
                    !TextUtils.isEmpty(item.sosScheme.sosPriorityEntities.get(0).recpntTelNumber))
            {
                holder.priNumOneName.setText(item.sosScheme.sosPriorityEntities.get(0).recpntName);
            }
            else if (TextUtils.isEmpty(item.sosScheme.sosPriorityEntities.get(0).recpntTelNumber))
            {
                holder.priNumOneName.setText(context2.getString(R.string.RB_Not_Set_RB));
                recipNameOrTelVoid = true;
            }
            else
            {
                holder.priNumOneName.setText(item.sosScheme.sosPriorityEntities.get(0).recpntTelNumber);
            }

            if (!recipNameOrTelVoid)
            {
                // sosNotiMethod 1 colors the SMS icon with smsEnabledColor, and any other value
                // greys it. The call icon is greyed in both cases.
                if (item.sosScheme.sosPriorityEntities.get(0).sosNotiMethod == 1)
                {
                    holder.priNumOneSms.setVisibility(View.VISIBLE);
                    holder.priNumOneSms.setColorFilter(ThemeColors.smsEnabledColor);
                    holder.priNumOneCall.setColorFilter(ThemeColors.inactiveColor);
                }
                else
                {
                    holder.priNumOneSms.setVisibility(View.VISIBLE);
                    holder.priNumOneSms.setColorFilter(ThemeColors.inactiveColor);
                    holder.priNumOneCall.setColorFilter(ThemeColors.inactiveColor);
                }
            }
            else
            {
                // GONE rather than greyed, so a slot without a tel shows no SMS icon at all.
                holder.priNumOneSms.setVisibility(View.GONE);
            }
        }

        // Second slot, filled with the same rules as the first, for index 1.
        if (priEntitiesNum > 1)
        {
            recipNameOrTelVoid = false;

            if (!TextUtils.isEmpty(item.sosScheme.sosPriorityEntities.get(1).recpntName) && !TextUtils.isEmpty(
                    item.sosScheme.sosPriorityEntities.get(1).recpntTelNumber))
            {
                holder.priNumTwoName.setText(item.sosScheme.sosPriorityEntities.get(1).recpntName);
            }
            else if (TextUtils.isEmpty(item.sosScheme.sosPriorityEntities.get(1).recpntTelNumber))
            {
                holder.priNumTwoName.setText(context2.getString(R.string.RB_Not_Set_RB));
                recipNameOrTelVoid = true;
            }
            else
            {
                holder.priNumTwoName.setText(item.sosScheme.sosPriorityEntities.get(1).recpntTelNumber);
            }

            if (!recipNameOrTelVoid)
            {
                if (item.sosScheme.sosPriorityEntities.get(1).sosNotiMethod == 1)
                {
                    holder.priNumTwoSms.setVisibility(View.VISIBLE);
                    holder.priNumTwoSms.setColorFilter(ThemeColors.smsEnabledColor);
                    holder.priNumTwoCall.setColorFilter(ThemeColors.inactiveColor);
                }
                else
                {
                    holder.priNumTwoSms.setVisibility(View.VISIBLE);
                    holder.priNumTwoSms.setColorFilter(ThemeColors.inactiveColor);
                    holder.priNumTwoCall.setColorFilter(ThemeColors.inactiveColor);
                }
            }
            else
            {
                holder.priNumTwoSms.setVisibility(View.GONE);
            }
        }

        // Third slot, filled with the same rules, for index 2.
        if (priEntitiesNum > 2)
        {
            recipNameOrTelVoid = false;

            if (!TextUtils.isEmpty(item.sosScheme.sosPriorityEntities.get(2).recpntName) &&
                    !TextUtils.isEmpty(item.sosScheme.sosPriorityEntities.get(2).recpntTelNumber))
            {
                holder.priNumThreeName.setText(item.sosScheme.sosPriorityEntities.get(2).recpntName);
            }
            else if (TextUtils.isEmpty(item.sosScheme.sosPriorityEntities.get(2).recpntTelNumber))
            {
                holder.priNumThreeName.setText(context2.getString(R.string.RB_Not_Set_RB));
                recipNameOrTelVoid = true;
            }
            else
            {
                holder.priNumThreeName.setText(item.sosScheme.sosPriorityEntities.get(2).recpntTelNumber);
            }

            if (!recipNameOrTelVoid)
            {
                if (item.sosScheme.sosPriorityEntities.get(2).sosNotiMethod == 1)
                {
                    holder.priNumThreeSms.setVisibility(View.VISIBLE);
                    holder.priNumThreeSms.setColorFilter(ThemeColors.smsEnabledColor);
                    holder.priNumThreeCall.setColorFilter(ThemeColors.inactiveColor);
                }
                else
                {
                    holder.priNumThreeSms.setVisibility(View.VISIBLE);
                    holder.priNumThreeSms.setColorFilter(ThemeColors.inactiveColor);
                    holder.priNumThreeCall.setColorFilter(ThemeColors.inactiveColor);
                }
            }
            else
            {
                holder.priNumThreeSms.setVisibility(View.GONE);
            }
        }

        // Set "expirationChecked" and "trackerLocType" and "trackerLoginStatus" and "trackerBatLv"
        boolean expirationChecked = false;
        // If isServicePeriodExpired throws, the error is printed and expirationChecked stays
        // false, so the status views below are drawn as for an active service.
        try
        {
            expirationChecked = item.isServicePeriodExpired();
        }
        catch (Exception e) {e.printStackTrace();}

        // The username-with-pairing-state-2 case, or an expired service, hides the GPS icon with
        // INVISIBLE, which keeps its space in the layout.
        if ( (!TextUtils.isEmpty(item.trackerUsername) && item.billingData.getPairingState() == 2) || expirationChecked)
        {
            holder.gpsStatus.setVisibility(View.INVISIBLE);
        }
        else
        {
            // Location types 0 to 5 each set an icon: 0 uses the inactive color and 1 to 5 use the
            // active status color. Any other value keeps the previous icon and filter but still
            // makes the icon visible.
            switch (item.trackerLocType)
            {
                case 0:
                    holder.gpsStatus.setColorFilter(ThemeColors.inactiveColor);
                    holder.gpsStatus.setImageResource(R.drawable.ic_location_off_24dp);
                    break;
                case 1:
                    holder.gpsStatus.setColorFilter(ThemeColors.activeStatusColor);
                    holder.gpsStatus.setImageResource(R.drawable.ic_location_wifi_24dp);
                    break;
                case 2:
                    holder.gpsStatus.setColorFilter(ThemeColors.activeStatusColor);
                    holder.gpsStatus.setImageResource(R.drawable.ic_portable_wifi_off_24dp);
                    break;
                case 3:
                    holder.gpsStatus.setColorFilter(ThemeColors.activeStatusColor);
                    holder.gpsStatus.setImageResource(R.drawable.ic_location_gps_24dp);
                    break;
                case 4:
                    holder.gpsStatus.setColorFilter(ThemeColors.activeStatusColor);
                    holder.gpsStatus.setImageResource(R.drawable.ic_gps_fixed_24dp);
                    break;
                case 5:
                    holder.gpsStatus.setColorFilter(ThemeColors.activeStatusColor);
                    holder.gpsStatus.setImageResource(R.drawable.ic_gps_off_24dp);
                    break;
                default:
                    break;
            }
            holder.gpsStatus.setVisibility(View.VISIBLE);
        }

        // Pairing icon: a cross for the username-with-pairing-state-2 case, a greyed verified-user
        // icon when expired, and otherwise an icon chosen by trackerLoginStatus.
        if ((!TextUtils.isEmpty(item.trackerUsername) && item.billingData.getPairingState() == 2))
        {
            holder.pairingStatus.setImageResource(R.drawable.ic_clear_24dp);
            holder.pairingStatus.setColorFilter(ThemeColors.inactiveColor);
        }
        else
        {
            if (expirationChecked) // On-service 상태 검사. 서비스 만료 상태.
            {
                holder.pairingStatus.setImageResource(R.drawable.ic_verified_user_24dp);
                holder.pairingStatus.setColorFilter(ThemeColors.inactiveColor);
            }
            else
            {
                switch (item.trackerLoginStatus)
                {
                    case 0:
                        holder.pairingStatus.setImageResource(R.drawable.ic_link_24dp);
                        holder.pairingStatus.setColorFilter(ThemeColors.inactiveColor);
                        break;
                    case 1:
                        // Login status 1 gets the active color only when the tracker has a
                        // username and pairing state 0; otherwise the same link icon is greyed.
                        if (!TextUtils.isEmpty(item.trackerUsername) && item.billingData.getPairingState() == 0)
                        {
                            holder.pairingStatus.setImageResource(R.drawable.ic_link_24dp);
                            holder.pairingStatus.setColorFilter(ThemeColors.activeStatusColor);
                        }
                        else
                        {
                            holder.pairingStatus.setImageResource(R.drawable.ic_link_24dp);
                            holder.pairingStatus.setColorFilter(ThemeColors.inactiveColor);
                        }
                        break;
                    case 2:
                        holder.pairingStatus.setImageResource(R.drawable.ic_account_box_24dp);
                        holder.pairingStatus.setColorFilter(ThemeColors.inactiveColor);
                        break;
                    case 3:
                        holder.pairingStatus.setImageResource(R.drawable.ic_power_settings_new_24dp);
                        holder.pairingStatus.setColorFilter(ThemeColors.inactiveColor);
                        break;
                    // Login status values outside 0 to 3 leave the icon and filter as they were.
                    default:
                        break;
                }
            }
        }

        String batteryStatusStr;
        // Same condition as the GPS icon. Otherwise the level is shown with a percent sign, so 80
        // becomes "80%".
        if ( (!TextUtils.isEmpty(item.trackerUsername) && item.billingData.getPairingState() == 2) || expirationChecked)
        {
            batteryStatusStr = "- - -";
        }
        else
        {
            batteryStatusStr = item.trackerBatLv + "%";
        }

        holder.batteryValue.setText(batteryStatusStr);

        // Set "homeZoneCount" and "careZoneCount" and "noGoZoneCount".
        if (!TextUtils.isEmpty(item.homeZone.zoneName))
        {
            // The home zone counts as one when its name is non-empty; an empty or null name counts
            // as zero.
            holder.homeZoneCount.setText("1");
        }
        else
        {
            holder.homeZoneCount.setText("0");
        }

        // Counts only zones with a non-empty name; for names "A", "" and "B" the count is 2.
        int careZoneCount = 0;
        for (int i = 0; i < item.careZones.size(); i++)
        {
            if (!TextUtils.isEmpty(item.careZones.get(i).zoneName))
            {
                careZoneCount++;
            }
        }

        holder.careZoneCount.setText(String.valueOf(careZoneCount));

        // No-go zones are counted with the same rule.
        int noGoZoneCount = 0;
        for (int i = 0; i < item.noGoZones.size(); i++)
        {
            if (!TextUtils.isEmpty(item.noGoZones.get(i).zoneName))
            {
                noGoZoneCount++;
            }
        }

        holder.noGoZoneCount.setText(String.valueOf(noGoZoneCount));

        // Set "allowedPeriod".
        if (item.allowedDayTime.isWeekDayMaskEnabled(Calendar.SUNDAY))
        {
            // Selects whichever Sunday label the view holder made visible, relying on the
            // visibility fixed in its constructor.
            if (holder.sundayLabel.getVisibility() == View.VISIBLE)
            {
                holder.sundayLabel.setSelected(true);
            }
            else
            {
                holder.sundayAltLabel.setSelected(true);
            }
        }
        else
        {
            if (holder.sundayLabel.getVisibility() == View.VISIBLE)
            {
                holder.sundayLabel.setSelected(false);
            }
            else
            {
                holder.sundayAltLabel.setSelected(false);
            }
        }

        // The remaining days map one to one onto their labels. setSelected(false) on the else side
        // keeps a recycled row from carrying over another tracker's selection.
        if (item.allowedDayTime.isWeekDayMaskEnabled(Calendar.MONDAY))
        {
            holder.mondayLabel.setSelected(true);
        }
        else
        {
            holder.mondayLabel.setSelected(false);
        }

        if (item.allowedDayTime.isWeekDayMaskEnabled(Calendar.TUESDAY))
        {
            holder.tuesdayLabel.setSelected(true);
        }
        else
        {
            holder.tuesdayLabel.setSelected(false);
        }

        if (item.allowedDayTime.isWeekDayMaskEnabled(Calendar.WEDNESDAY))
        {
            holder.wednesdayLabel.setSelected(true);
        }
        else
        {
            holder.wednesdayLabel.setSelected(false);
        }

        if (item.allowedDayTime.isWeekDayMaskEnabled(Calendar.THURSDAY))
        {
            holder.thursdayLabel.setSelected(true);
        }
        else
        {
            holder.thursdayLabel.setSelected(false);
        }

        if (item.allowedDayTime.isWeekDayMaskEnabled(Calendar.FRIDAY))
        {
            holder.fridayLabel.setSelected(true);
        }
        else
        {
            holder.fridayLabel.setSelected(false);
        }

        if (item.allowedDayTime.isWeekDayMaskEnabled(Calendar.SATURDAY))
        {
            holder.saturdayLabel.setSelected(true);
        }
        else
        {
            holder.saturdayLabel.setSelected(false);
        }

        // Start and end are millisecond offsets from midnight. Adding them to
        // AppUtils.startOfToday() gives timestamps that formatDateShort renders in the device's
        // time format.
        final long startTimeStamp = item.allowedDayTime.getStartTimeStampOffset(); // [Milliseconds]
        String allowedStartTimeStr = AppUtils.formatDateShort(context2, AppUtils.startOfToday() + startTimeStamp);
        final long endTimeStamp = item.allowedDayTime.getEndTimeStampOffset(); // [Milliseconds]
        String allowedEndTimeStr = AppUtils.formatDateShort(context2, AppUtils.startOfToday() + endTimeStamp);

        // Show midnight at the end of the range as 24:00.
        if (DateFormat.is24HourFormat(context2) && (allowedEndTimeStr.equals("00:00") || allowedEndTimeStr.equals("0:00")))
        {
            // Example: an end offset of 24 hours lands on the next midnight and formats as "00:00"
            // or "0:00", which would read as the start of the day, so it becomes "24:00". In
            // 12-hour format the text is left as formatted.
            allowedEndTimeStr = "24:00";
        }

        // A range of exactly 0 to 24 hours shows the TwentyFour_Hours_A_Day text instead of start
        // and end times.
        if (startTimeStamp == 0L && endTimeStamp == TimeUnit.HOURS.toMillis(24L))
        {
            holder.permittedTimeRange.setText(context2.getString(R.string.TwentyFour_Hours_A_Day));
        }
        else
        {
            final String timeRangeStr = allowedStartTimeStr + " ~ " + allowedEndTimeStr;
            holder.permittedTimeRange.setText(timeRangeStr);
        }

        // Show the range in 24-hour form as well.
        String startTimeOfDay = null;
        // Both stay null if formatting throws ParseException, and the bracketed text is then not
        // updated by this bind.
        String endTimeOfDay = null;
        try
        {
            // Format code 5 is passed to AppUtils.formatTimestamp for both ends, and a midnight
            // end gets the same "24:00" replacement as the main range.
            startTimeOfDay = AppUtils.formatTimestamp(AppUtils.startOfToday() + startTimeStamp, 5);
            endTimeOfDay = AppUtils.formatTimestamp(AppUtils.startOfToday() + endTimeStamp, 5);
            if (endTimeOfDay != null)
            {
                if (endTimeOfDay.equals("00:00") || endTimeOfDay.equals("0:00"))
                {
                    endTimeOfDay = "24:00";
                }
            }

            if (!TextUtils.isEmpty(startTimeOfDay) && !TextUtils.isEmpty(endTimeOfDay))
            {
                final String timeRangeStr = "(" + startTimeOfDay + " ~ " + endTimeOfDay + ")";
                holder.permittedTimeRange24h.setText(timeRangeStr);
            }
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        // The bracketed copy is hidden in 24-hour mode because the main range already uses that
        // format.
        if (DateFormat.is24HourFormat(context2))
        {
            holder.permittedTimeRange24h.setVisibility(View.GONE);
        }
        else
        {
            holder.permittedTimeRange24h.setVisibility(View.VISIBLE);
        }

        // Row click: same ICCID check and dialogs as the other handlers, then onTrackerClick.
        holder.root.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (listener != null)
                {
                    if (!app.isIccidMatching())
                    {
                        String iccidStr = app.getIccid();
                        if (!TextUtils.isEmpty(iccidStr) && iccidStr.length() >= 18)
                        {
                            AppUtils.showOkDialog(
                                    context2,
                                    context2.getString(R.string.Important_Notice),
                                    context2.getString(R.string.Not_Allowed) + "." + "\n" +
                                            context2.getString(R.string.Android_OS_has_been_newly_updatedD) + "\n" +
                                            context2.getString(R.string.SENTENCE_FirstC_go_to_the_BAccount_SettingsB_menu));
                        }
                        else
                        {
                            AppUtils.showOkDialog(
                                    context2,
                                    context2.getString(R.string.Important_Notice),
                                    context2.getString(R.string.Not_Allowed) + "." + "\n" +
                                            context2.getString(R.string.Your_SIM_card_has_been_changed_since_the_last_save_of_accountD) + "\n" +
                                            context2.getString(R.string.You_need_to_update_your_account_in_the_Account_Settings_menuD));
                        }

                        return;
                    }

                    listener.onTrackerClick(listPosition, item);
                }
            }
        });

        // setOnClickListener marks the view clickable, so this call, made afterwards, leaves the
        // root not clickable.
        holder.root.setClickable(false);

        // Delete handler; whether the icon is visible was decided in the expiry section above.
        holder.deleteIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (listener != null)
                {
                    if (!app.isIccidMatching())
                    {
                        String iccidStr = app.getIccid();
                        if (!TextUtils.isEmpty(iccidStr) && iccidStr.length() >= 18)
                        {
                            AppUtils.showOkDialog(
                                    context2,
                                    context2.getString(R.string.Important_Notice),
                                    context2.getString(R.string.Not_Allowed) + "." + "\n" +
                                            context2.getString(R.string.Android_OS_has_been_newly_updatedD) + "\n" +
                                            context2.getString(R.string.SENTENCE_FirstC_go_to_the_BAccount_SettingsB_menu));
                        }
                        else
                        {
                            AppUtils.showOkDialog(
                                    context2,
                                    context2.getString(R.string.Important_Notice),
                                    context2.getString(R.string.Not_Allowed) + "." + "\n" +
                                            context2.getString(R.string.Your_SIM_card_has_been_changed_since_the_last_save_of_accountD) + "\n" +
                                            context2.getString(R.string.You_need_to_update_your_account_in_the_Account_Settings_menuD));
                        }

                        return;
                    }

                    listener.onDeleteTracker(listPosition, item);
                }
            }
        });

        // The edit icon is hidden for the same object id that gets the Pending_Delete status. For
        // every other id it is made visible again, which matters when a recycled row last showed
        // that id.
        if (item.objectId.equals("DLTPNDBJCTIDETEL"))
        {
            holder.editIcon.setVisibility(View.GONE);
        }
        else
        {
            holder.editIcon.setVisibility(View.VISIBLE);
        }

        // Edit handler; after the ICCID check it calls the same onEditTracker callback as the
        // go-to-pairing icon.
        holder.editIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (listener != null)
                {
                    if (!app.isIccidMatching())
                    {
                        String iccidStr = app.getIccid();
                        if (!TextUtils.isEmpty(iccidStr) && iccidStr.length() >= 18)
                        {
                            AppUtils.showOkDialog(
                                    context2,
                                    context2.getString(R.string.Important_Notice),
                                    context2.getString(R.string.Not_Allowed) + "." + "\n" +
                                            context2.getString(R.string.Android_OS_has_been_newly_updatedD) + "\n" +
                                            context2.getString(R.string.SENTENCE_FirstC_go_to_the_BAccount_SettingsB_menu));
                        }
                        else
                        {
                            AppUtils.showOkDialog(
                                    context2,
                                    context2.getString(R.string.Important_Notice),
                                    context2.getString(R.string.Not_Allowed) + "." + "\n" +
                                            context2.getString(R.string.Your_SIM_card_has_been_changed_since_the_last_save_of_accountD) + "\n" +
                                            context2.getString(R.string.You_need_to_update_your_account_in_the_Account_Settings_menuD));
                        }

                        return;
                    }

                    listener.onEditTracker(listPosition, item);
                }
            }
        });

        // The extend button is hidden for the username-with-pairing-state-2 case and for either of
        // two object ids, one of them the Pending_Delete id; every other row shows it.
        if (!TextUtils.isEmpty(item.trackerUsername) && item.billingData.getPairingState() == 2)
        {
            holder.extendButton.setVisibility(View.GONE);
        }
        else
        {
            if (item.objectId.equals("DDPNDNGBJCTIDDDA") || item.objectId.equals("DLTPNDBJCTIDETEL"))
            {
                holder.extendButton.setVisibility(View.GONE);
            }
            else
            {
                holder.extendButton.setVisibility(View.VISIBLE);
            }
        }

        // Extend handler; runs the ICCID check before calling onExtendService.
        holder.extendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (listener != null)
                {
                    if (!app.isIccidMatching())
                    {
                        String iccidStr = app.getIccid();
                        if (!TextUtils.isEmpty(iccidStr) && iccidStr.length() >= 18)
                        {
                            AppUtils.showOkDialog(
                                    context2,
                                    context2.getString(R.string.Important_Notice),
                                    context2.getString(R.string.Not_Allowed) + "." + "\n" +
                                            context2.getString(R.string.Android_OS_has_been_newly_updatedD) + "\n" +
                                            context2.getString(R.string.SENTENCE_FirstC_go_to_the_BAccount_SettingsB_menu));
                        }
                        else
                        {
                            AppUtils.showOkDialog(
                                    context2,
                                    context2.getString(R.string.Important_Notice),
                                    context2.getString(R.string.Not_Allowed) + "." + "\n" +
                                            context2.getString(R.string.Your_SIM_card_has_been_changed_since_the_last_save_of_accountD) + "\n" +
                                            context2.getString(R.string.You_need_to_update_your_account_in_the_Account_Settings_menuD));
                        }

                        return;
                    }

                    listener.onExtendService(listPosition, item);
                }
            }
        });
    }

    /**
     * Inflates the row layout using the parent for layout parameters but with attachToRoot false,
     * because RecyclerView adds the view itself. The holder then does all view lookups once for
     * this row.
     */
    @Override
    public TrackerViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final View root = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_tracker_list_row, parent, false);

        return new TrackerViewHolder(root);
    }
}
