/*
 * Holds one SOS contact as a name, a phone number and an int notification method, and treats it as
 * a value. The copy constructor copies all three fields, equals and hashCode compare all three
 * with null-safe string checks, and the Parcelable methods write and read the fields in one fixed
 * order so instances can pass between Android components.
 */
package com.cyvenex.geo_quest.geofamily.trackerlist.tracker;

import android.os.Parcel;
import android.os.Parcelable;

//Sos priority contact entity
public class SosPriorityEntity implements Parcelable {
	public String recpntName, recpntTelNumber;
	public int sosNotiMethod;

	public SosPriorityEntity(String recpntName, String recpntTelNumber, int sosNotiMethod) {
		this.recpntName = recpntName;
		this.recpntTelNumber = recpntTelNumber;
		this.sosNotiMethod = sosNotiMethod;
	}

	/**
	 * Copies field by field; the strings are shared references, which is harmless because String
	 * is immutable.
	 */
	public SosPriorityEntity(SosPriorityEntity sosPriorityEntity) {
		this.recpntName = sosPriorityEntity.recpntName;
		this.recpntTelNumber = sosPriorityEntity.recpntTelNumber;
		this.sosNotiMethod = sosPriorityEntity.sosNotiMethod;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SosPriorityEntity that = (SosPriorityEntity) o;

		if (sosNotiMethod != that.sosNotiMethod) return false;

		if (recpntName != null ? !recpntName.equals(that.recpntName) : that.recpntName != null) {
			return false;
		}

		return recpntTelNumber != null ? recpntTelNumber.equals(that.recpntTelNumber) : that.recpntTelNumber == null;
	}

	@Override
	public int hashCode() {
		// Builds the hash in the same field order that equals checks; a null string adds 0, so two
		// entities with null names and equal numbers and methods hash alike.
		int result = recpntName != null ? recpntName.hashCode() : 0;
		result = 31 * result + (recpntTelNumber != null ? recpntTelNumber.hashCode() : 0);
		result = 31 * result + sosNotiMethod;

		return result;
	}

	/**
	 * Reads in exactly the order writeToParcel writes (name, number, method); changing one side
	 * without the other shifts every field.
	 */
	protected SosPriorityEntity(Parcel in) {
		recpntName = in.readString();
		recpntTelNumber = in.readString();
		sosNotiMethod = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(recpntName);
		dest.writeString(recpntTelNumber);
		dest.writeInt(sosNotiMethod);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<SosPriorityEntity> CREATOR = new Creator<SosPriorityEntity>() {
		@Override
		public SosPriorityEntity createFromParcel(Parcel in) {
			return new SosPriorityEntity(in);
		}

		@Override
		public SosPriorityEntity[] newArray(int size) {
			return new SosPriorityEntity[size];
		}
	};
}
