/*
 * Holds a purchase record (status, order number, expiry timestamp kept as a string, and pairing
 * state) and carries it between components as a Parcelable. The copy constructor, equals, hashCode
 * and the Parcel write and read all cover the same four fields, so they must change together.
 */
package com.cyvenex.geo_quest.geofamily.trackerlist.tracker;

import android.os.Parcel;
import android.os.Parcelable;

public class BillingData implements Parcelable
{
    /**
     * status holds one of the PURCHASE_STATUS values and pairingState one of the PAIRING_STATE
     * values; neither setter checks the range.
     */
    public static final int PURCHASE_STATUS_FREE_TRIAL = 0;
    public static final int PURCHASE_STATUS_PURCHASED = 1;

	public static final int PAIRING_STATE_IDLE = 0;
	public static final int PAIRING_STATE_IN_PROGRESS = 1;
	public static final int PAIRING_STATE_WITHDRAWN_BY_TRACKER = 2;

	//------------------------------------------------------------------------------------

	public int status;
	public String orderNumber;
	/**
	 * Kept as an unparsed string; nothing here reads its format.
	 */
	public String expTSStr;
	private int pairingState;

    //----------------------------------------------------------------------------------------

    public BillingData(BillingData billingDataObj)
	{
		// Strings are immutable, so sharing the references still gives an independent copy.
		status = billingDataObj.status;
		orderNumber = billingDataObj.orderNumber;
		expTSStr = billingDataObj.expTSStr;
		pairingState = billingDataObj.pairingState;
	}

	//----------------------------------------------------------------------------------------

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		BillingData that = (BillingData) o;

		if (status != that.status)
		{
			return false;
		}
		if (pairingState != that.pairingState)
		{
			return false;
		}
		// Null-safe: two null order numbers, or two null expiry strings, count as equal, while a
		// null against a non-null does not.
		if (orderNumber != null ? !orderNumber.equals(that.orderNumber) : that.orderNumber != null)
		{
			return false;
		}
		return expTSStr != null ? expTSStr.equals(that.expTSStr) : that.expTSStr == null;

	}

	//----------------------------------------------------------------------------------------

	@Override
	public int hashCode()
	{
		int result = status;
		// A null string contributes 0, matching the null handling in equals.
		result = 31 * result + (orderNumber != null ? orderNumber.hashCode() : 0);
		result = 31 * result + (expTSStr != null ? expTSStr.hashCode() : 0);
		result = 31 * result + pairingState;
		return result;
	}

	//----------------------------------------------------------------------------------------

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.status);
        // writeString and readString carry null through, so null order numbers and expiry strings
        // survive the round trip. The field order must match the Parcel constructor.
        dest.writeString(this.orderNumber);
        dest.writeString(this.expTSStr);
        dest.writeInt(this.pairingState);
    }

    public BillingData(int status, String orderNumber, String expTSStr, int pairingState)
    {
        this.status = status;
        this.orderNumber = orderNumber;
        this.expTSStr = expTSStr;
        this.pairingState = pairingState;
    }

    protected BillingData(Parcel in)
    {
        // Reads in the order that writeToParcel writes: int, string, string, int.
        this.status = in.readInt();
        this.orderNumber = in.readString();
        this.expTSStr = in.readString();
        this.pairingState = in.readInt();
    }

    public static final Parcelable.Creator<BillingData> CREATOR = new Parcelable.Creator<BillingData>()
    {
        @Override
        public BillingData createFromParcel(Parcel source)
        {
            return new BillingData(source);
        }

        @Override
        public BillingData[] newArray(int size)
        {
            return new BillingData[size];
        }
    };

    public String getExpiryTimeStampStr()
    {
        return expTSStr;
    }

    public String getOrderNumber()
    {
        return orderNumber;
    }

	public int getPairingState()
	{
		return pairingState;
	}

    public int getStatus()
    {
        return status;
    }

    public void setExpiryTimeStampStr(String expTSStr)
    {
        this.expTSStr = expTSStr;
    }

    public void setOrderNumber(String orderNumber)
    {
        this.orderNumber = orderNumber;
    }

	public void setPairingState(int pairingState)
	{
		this.pairingState = pairingState;
	}

    public void setStatus(int status)
    {
        this.status = status;
    }
}

//====================================================================================================
