/*
 * Describes when something is permitted: a seven-bit weekday mask, plus start and end offsets that
 * are added to the start of today. The combined check is true only when today's weekday bit is
 * set, the end offset is non-zero and the current time falls in the half-open range from start to
 * end. The mask is read and edited one day at a time using Calendar's day-of-week numbers, which
 * the switches map to the bit constants. The copy constructor, equals, hashCode and the Parcelable
 * support all cover the same three fields, so any new field must be added to each of them.
 */
package com.cyvenex.geo_quest.geofamily.trackerlist.tracker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

import app.util.AppUtils;

public class AllowedDayTime implements Parcelable
{

    /**
     * Sunday is bit 0 (value 1) and Saturday is bit 6 (value 64). ALLDAYS_DAY_MASK, 127, has all
     * seven bits set. For example, 34 (2 + 32) enables Monday and Friday.
     */
    public static final int NULL_DAY_MASK = 0;
    public static final int SUNDAY_DAY_MASK = 1;
    public static final int MONDAY_DAY_MASK = 2;
    public static final int TUESDAY_DAY_MASK = 4;
    public static final int WEDNESDAY_DAY_MASK = 8;
    public static final int THURSDAY_DAY_MASK = 16;
    public static final int FRIDAY_DAY_MASK = 32;
    public static final int SATURDAY_DAY_MASK = 64;
    public static final int ALLDAYS_DAY_MASK = 127;

    /**
     * These ids equal Calendar.SUNDAY through Calendar.SATURDAY (1 to 7), which is the numbering
     * the per-day methods accept.
     */
    public static final int WEEKDAY_SUNDAY_ID = 1;
    public static final int WEEKDAY_MONDAY_ID = 2;
    public static final int WEEKDAY_TUESDAY_ID = 3;
    public static final int WEEKDAY_WEDNESDAY_ID = 4;
    public static final int WEEKDAY_THURSDAY_ID = 5;
    public static final int WEEKDAY_FRIDAY_ID = 6;
    public static final int WEEKDAY_SATURDAY_ID = 7;

    //--------------------------------

    public int daysMask;
    /**
     * Offsets from the start of today, in the same unit as System.currentTimeMillis(). In the time
     * check startTSO is inclusive and endTSO is exclusive.
     */
    public long startTSO;
    public long endTSO;

    //----------------------------------------------------------------------------------------

    public AllowedDayTime(AllowedDayTime allwdDayTmObj)
    {
        // Copies all three primitive fields, so the copy shares no state with the source.
        daysMask = allwdDayTmObj.daysMask;
        startTSO = allwdDayTmObj.startTSO;
        endTSO = allwdDayTmObj.endTSO;
    }

    //--------------------------------------------------------------------------------------------

    private boolean isNowInPermittedTimeRange()
    {
        boolean isNowInPermittedTimeRange = false;
        // Both bounds are anchored to today, so the window cannot wrap past midnight; if endTSO is
        // not greater than startTSO, no current time passes. Example: start 28,800,000 and end
        // 61,200,000 (eight and seventeen hours in milliseconds) give true twelve hours into the
        // day and false at exactly seventeen hours.
        long startTSOAbs = AppUtils.startOfToday() + getStartTimeStampOffset();
        long endTSOAbs = AppUtils.startOfToday() + getEndTimeStampOffset();
        long currentTime = System.currentTimeMillis();
        // A time equal to the start counts as inside; a time equal to the end counts as outside.
        if (currentTime >= startTSOAbs && currentTime < endTSOAbs)
        {
            isNowInPermittedTimeRange = true;
        }

        return isNowInPermittedTimeRange;
    }

    //--------------------------------------------------------------------------------------------

    /**
     * Returns whether today is enabled in the allowed weekdays. This is a raw weekday check from
     * the weekdays mask and does not take the zero length time window into account.
     * @return true for enabled, false otherwise
     */
    private boolean isTodayPermittedWeekDayFromDaysMask()
    {
        boolean isTodayPermittedWeekDay = false;

        // Bits above 127 are masked off first. With all seven bits set the method returns true
        // without consulting the calendar; with no bits set it skips the switch and returns false.
        if ((daysMask & ALLDAYS_DAY_MASK) != ALLDAYS_DAY_MASK)
        {
            if ((daysMask & ALLDAYS_DAY_MASK) != NULL_DAY_MASK)
            {
                // The default Calendar instance follows the device's default time zone. Example:
                // with daysMask 34 on a Friday, the FRIDAY case tests bit 32 and gives true; on a
                // Tuesday the result is false.
                switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK))
                {
                    case Calendar.SUNDAY:
                    {
                        if ((daysMask & SUNDAY_DAY_MASK) == SUNDAY_DAY_MASK)
                        {
                            isTodayPermittedWeekDay = true;
                        }
                        break;
                    }
                    case Calendar.MONDAY:
                    {
                        if ((daysMask & MONDAY_DAY_MASK) == MONDAY_DAY_MASK)
                        {
                            isTodayPermittedWeekDay = true;
                        }
                        break;
                    }
                    case Calendar.TUESDAY:
                    {
                        if ((daysMask & TUESDAY_DAY_MASK) == TUESDAY_DAY_MASK)
                        {
                            isTodayPermittedWeekDay = true;
                        }
                        break;
                    }
                    case Calendar.WEDNESDAY:
                    {
                        if ((daysMask & WEDNESDAY_DAY_MASK) == WEDNESDAY_DAY_MASK)
                        {
                            isTodayPermittedWeekDay = true;
                        }
                        break;
                    }
                    case Calendar.THURSDAY:
                    {
                        if ((daysMask & THURSDAY_DAY_MASK) == THURSDAY_DAY_MASK)
                        {
                            isTodayPermittedWeekDay = true;
                        }
                        break;
                    }
                    case Calendar.FRIDAY:
                    {
                        if ((daysMask & FRIDAY_DAY_MASK) == FRIDAY_DAY_MASK)
                        {
                            isTodayPermittedWeekDay = true;
                        }
                        break;
                    }
                    case Calendar.SATURDAY:
                    {
                        if ((daysMask & SATURDAY_DAY_MASK) == SATURDAY_DAY_MASK)
                        {
                            isTodayPermittedWeekDay = true;
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
        else
        {
            isTodayPermittedWeekDay = true;
        }

        return isTodayPermittedWeekDay;
    }

    //--------------------------------------------------------------------------------------------

    @Override
    public boolean equals(Object o)
    {
        // Two objects are equal only when the mask and both offsets all match exactly.
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        AllowedDayTime that = (AllowedDayTime) o;

        if (daysMask != that.daysMask)
        {
            return false;
        }
        if (startTSO != that.startTSO)
        {
            return false;
        }
        return endTSO == that.endTSO;

    }

    //--------------------------------------------------------------------------------------------

    @Override
    public int hashCode()
    {
        // Combines the fields with multiplier 31 and folds each long's high and low halves
        // together with XOR, so objects that are equal get equal hashes.
        int result = daysMask;
        result = 31 * result + (int) (startTSO ^ (startTSO >>> 32));
        result = 31 * result + (int) (endTSO ^ (endTSO >>> 32));
        return result;
    }

    //--------------------------------------------------------------------------------------------

    /**
     * Returns whether privacy is permitted by the allowed times configured in this object.
     *
     * @return true for privacy permitted, false otherwise
     */
    public boolean isCurrentlyInPrivacyPermittedWeekDayAndTimeRange()
    {
        // Combines the weekday check, which also requires a non-zero end offset, with the
        // time-of-day check. Both must hold for a true result.
        boolean isNowInPermittedWeekDay = isTodayActuallyPermittedWeekDay();
        boolean isNowInPermittedTimeRange = isNowInPermittedTimeRange();

        return isNowInPermittedWeekDay && isNowInPermittedTimeRange;
    }

    //--------------------------------------------------------------------------------------------

    /**
     * Returns whether a weekday mask is enabled.
     * @param calendarDayOfWeekMask day to check as a regular calendar day of week sun = 1, mon = 2,
     *                     tues = 3, wed = 4, thurs = 5, fri = 6, sat = 7
     * @return true for weekday mask enabled, false otherwise
     */
    public boolean isWeekDayMaskEnabled(int calendarDayOfWeekMask)
    {
        boolean isWeekDayMaskEnabled;

        // Accepts Calendar day numbers 1 to 7, and anything else returns false. Example: 6
        // (Friday) tests bit 32, so with daysMask 34 the result is true, while 3 (Tuesday) tests
        // bit 4 and gives false.
        switch (calendarDayOfWeekMask)
        {
            case Calendar.SUNDAY:
            {
                if ((daysMask & SUNDAY_DAY_MASK) == SUNDAY_DAY_MASK)
                {
                    isWeekDayMaskEnabled = true;
                }
                else
                {
                    isWeekDayMaskEnabled = false;
                }
                break;
            }
            case Calendar.MONDAY:
            {
                if ((daysMask & MONDAY_DAY_MASK) == MONDAY_DAY_MASK)
                {
                    isWeekDayMaskEnabled = true;
                }
                else
                {
                    isWeekDayMaskEnabled = false;
                }
                break;
            }
            case Calendar.TUESDAY:
            {
                if ((daysMask & TUESDAY_DAY_MASK) == TUESDAY_DAY_MASK)
                {
                    isWeekDayMaskEnabled = true;
                }
                else
                {
                    isWeekDayMaskEnabled = false;
                }
                break;
            }
            case Calendar.WEDNESDAY:
            {
                if ((daysMask & WEDNESDAY_DAY_MASK) == WEDNESDAY_DAY_MASK)
                {
                    isWeekDayMaskEnabled = true;
                }
                else
                {
                    isWeekDayMaskEnabled = false;
                }
                break;
            }
            case Calendar.THURSDAY:
            {
                if ((daysMask & THURSDAY_DAY_MASK) == THURSDAY_DAY_MASK)
                {
                    isWeekDayMaskEnabled = true;
                }
                else
                {
                    isWeekDayMaskEnabled = false;
                }
                break;
            }
            case Calendar.FRIDAY:
            {
                if ((daysMask & FRIDAY_DAY_MASK) == FRIDAY_DAY_MASK)
                {
                    isWeekDayMaskEnabled = true;
                }
                else
                {
                    isWeekDayMaskEnabled = false;
                }
                break;
            }
            case Calendar.SATURDAY:
            {
                if ((daysMask & SATURDAY_DAY_MASK) == SATURDAY_DAY_MASK)
                {
                    isWeekDayMaskEnabled = true;
                }
                else
                {
                    isWeekDayMaskEnabled = false;
                }
                break;
            }
            default:
            {
                isWeekDayMaskEnabled = false;
                break;
            }
        }

        return isWeekDayMaskEnabled;
    }

    //--------------------------------------------------------------------------------------------

    /**
     * Sets a weekday enabled / disabled.
     * @param calendarDayOfWeekMask day to set as a regular calendar day of week sun = 1, mon = 2,
     *                     tues = 3, wed = 4, thurs = 5, fri = 6, sat = 7
     * @param enable true for enable, false for disable
     */
    public void setWeekDayMask(int calendarDayOfWeekMask, boolean enable)
    {
        // Enabling ORs in the day's bit and disabling ANDs with its complement, leaving every
        // other bit untouched. A day number outside 1 to 7 changes nothing. Example: daysMask 34
        // with (2, false) becomes 32, and then (1, true) makes it 33.
        switch (calendarDayOfWeekMask)
        {
            case Calendar.SUNDAY:
            {
                if (enable)
                {
                    daysMask = daysMask | SUNDAY_DAY_MASK;
                }
                else
                {
                    daysMask = daysMask & ~SUNDAY_DAY_MASK;
                }
                break;
            }
            case Calendar.MONDAY:
            {
                if (enable)
                {
                    daysMask = daysMask | MONDAY_DAY_MASK;
                }
                else
                {
                    daysMask = daysMask & ~MONDAY_DAY_MASK;
                }
                break;
            }
            case Calendar.TUESDAY:
            {
                if (enable)
                {
                    daysMask = daysMask | TUESDAY_DAY_MASK;
                }
                else
                {
                    daysMask = daysMask & ~TUESDAY_DAY_MASK;
                }
                break;
            }
            case Calendar.WEDNESDAY:
            {
                if (enable)
                {
                    daysMask = daysMask | WEDNESDAY_DAY_MASK;
                }
                else
                {
                    daysMask = daysMask & ~WEDNESDAY_DAY_MASK;
                }
                break;
            }
            case Calendar.THURSDAY:
            {
                if (enable)
                {
                    daysMask = daysMask | THURSDAY_DAY_MASK;
                }
                else
                {
                    daysMask = daysMask & ~THURSDAY_DAY_MASK;
                }
                break;
            }
            case Calendar.FRIDAY:
            {
                if (enable)
                {
                    daysMask = daysMask | FRIDAY_DAY_MASK;
                }
                else
                {
                    daysMask = daysMask & ~FRIDAY_DAY_MASK;
                }
                break;
            }
            case Calendar.SATURDAY:
            {
                if (enable)
                {
                    daysMask = daysMask | SATURDAY_DAY_MASK;
                }
                else
                {
                    daysMask = daysMask & ~SATURDAY_DAY_MASK;
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    //-----------------------------------------------------------------------------------

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The field order here (int, long, long) must match the reads in the Parcel constructor,
        // or values land in the wrong fields.
        dest.writeInt(this.daysMask);
        dest.writeLong(this.startTSO);
        dest.writeLong(this.endTSO);
    }

    public AllowedDayTime(int daysMask, long startTSO, long endTSO)
    {
        this.daysMask = daysMask;
        this.startTSO = startTSO;
        this.endTSO = endTSO;
    }

    //-----------------------------------------------------------------------------------

    protected AllowedDayTime(Parcel in)
    {
        // Reads in the same order that writeToParcel writes.
        this.daysMask = in.readInt();
        this.startTSO = in.readLong();
        this.endTSO = in.readLong();
    }

    /**
     * Required by the Parcelable contract so Android can rebuild single instances and arrays from
     * a Parcel.
     */
    public static final Creator<AllowedDayTime> CREATOR = new Creator<AllowedDayTime>()
    {
        @Override
        public AllowedDayTime createFromParcel(Parcel source)
        {
            return new AllowedDayTime(source);
        }

        @Override
        public AllowedDayTime[] newArray(int size)
        {
            return new AllowedDayTime[size];
        }
    };


    public int getDaysMask()
    {
        return daysMask;
    }

    /**
     * Stores the value as given. Bits above 127 are kept, but the weekday checks ignore them.
     */
    public void setDaysMask(int daysMask)
    {
        this.daysMask = daysMask;
    }


    public long getEndTimeStampOffset()
    {
        return endTSO;
    }

    /**
     * An end offset of 0 makes isTodayActuallyPermittedWeekDay false whatever the mask says.
     */
    public void setEndTimeStampOffset(long endTSO)
    {
        this.endTSO = endTSO;
    }


    public long getStartTimeStampOffset()
    {
        return startTSO;
    }

    public void setStartTimeStampOffset(long startTSO)
    {
        this.startTSO = startTSO;
    }

    //--------------------------------------------------------------------------------------------

    /**
     * Returns whether today is enabled in the allowed weekdays and the end time offset is
     * non-zero.
     *
     * @return true for enabled, false otherwise
     */
    public boolean isTodayActuallyPermittedWeekDay()
    {
        boolean isWeekDayPermittedFromDaysMask = isTodayPermittedWeekDayFromDaysMask();
        boolean isWeekDayPermittedFromNonNullTimeWindow = false;

        // An end offset of 0 is treated as an empty window. A non-zero end with the start at or
        // past it still passes this check, even though the time check can then never succeed.
        if (getEndTimeStampOffset() != 0)
        {
            isWeekDayPermittedFromNonNullTimeWindow = true;
        }

        return isWeekDayPermittedFromDaysMask && isWeekDayPermittedFromNonNullTimeWindow;
    }

}

//====================================================================================================
