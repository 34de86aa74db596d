/*
 * Carries one SMS recipient, with an id, a display name, a phone number and a selected flag,
 * between components as a Parcelable. writeToParcel and the Parcel constructor use the same field
 * order, and the flag is stored as one byte, 1 for true and 0 for false.
 */
package com.cyvenex.geo_quest.geofamily.tracking;

import android.os.Parcel;
import android.os.Parcelable;

//The SMS recipient entity, that is used to store the SMS recipient list used for the location sharing
public class SmsRecipient implements Parcelable {
	public int id;
	public String name, phoneNumber;

	public boolean selected;

	public SmsRecipient() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.name);
		dest.writeString(this.phoneNumber);
		dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
	}

	protected SmsRecipient(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.phoneNumber = in.readString();
		// Any non-zero byte reads as true.
		this.selected = in.readByte() != 0;
	}

	public static final Parcelable.Creator<SmsRecipient> CREATOR = new Parcelable.Creator<SmsRecipient>() {
		@Override
		public SmsRecipient createFromParcel(Parcel source) {
			return new SmsRecipient(source);
		}

		@Override
		public SmsRecipient[] newArray(int size) {
			return new SmsRecipient[size];
		}
	};
}
