/*
 * Groups up to three SOS contacts with two int settings, a location report interval in seconds and
 * a priority waiting time, into one Parcelable value. Both building constructors copy each
 * SosPriorityEntity, so later edits to the caller's list or entities do not reach the scheme. The
 * no-argument constructor leaves the list null, which equals and hashCode tolerate. Parceling
 * writes the two ints and then the typed list, and reads them back in that order.
 */
package com.cyvenex.geo_quest.geofamily.trackerlist.tracker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SosPriorityScheme implements Parcelable {
	public int sosLocRptTmItvlInSec, sosPriWaitingTime;
	public ArrayList<SosPriorityEntity> sosPriorityEntities;

	public SosPriorityScheme(int sosLocRptTmItvlInSec, int sosPriWaitingTime, ArrayList<SosPriorityEntity> sosPriorityEntities) {
		this.sosLocRptTmItvlInSec = sosLocRptTmItvlInSec;
		this.sosPriWaitingTime = sosPriWaitingTime;
		this.sosPriorityEntities = new ArrayList<>();
		// The size check runs before any copying, so a list of four or more entries throws
		// UnsupportedOperationException and no scheme is built; a null list throws
		// NullPointerException at this call.
		if (sosPriorityEntities.size() > 3) {//Maximum number up to 3!!!
			throw new UnsupportedOperationException("sosPriorityEntities size is not supported in " + this.getClass().getSimpleName());
		}
		for (SosPriorityEntity sosPriorityEntity : sosPriorityEntities) {
			this.sosPriorityEntities.add(new SosPriorityEntity(sosPriorityEntity));
		}
	}

	public SosPriorityScheme(SosPriorityScheme sosPriorityScheme) {
		this.sosLocRptTmItvlInSec = sosPriorityScheme.sosLocRptTmItvlInSec;
		this.sosPriWaitingTime = sosPriorityScheme.sosPriWaitingTime;
		this.sosPriorityEntities = new ArrayList<>();
		for (SosPriorityEntity sosPriorityEntity : sosPriorityScheme.sosPriorityEntities) {
			this.sosPriorityEntities.add(new SosPriorityEntity(sosPriorityEntity));
		}
	}

	public SosPriorityScheme() {
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SosPriorityScheme that = (SosPriorityScheme) o;

		if (sosLocRptTmItvlInSec != that.sosLocRptTmItvlInSec) return false;
		if (sosPriWaitingTime != that.sosPriWaitingTime) return false;
		// ArrayList.equals compares entries pairwise in order through SosPriorityEntity.equals, so
		// the same contacts in a different order make two schemes unequal.
		return sosPriorityEntities != null ? sosPriorityEntities.equals(that.sosPriorityEntities) : that.sosPriorityEntities == null;
	}

	@Override
	public int hashCode() {
		int result = sosLocRptTmItvlInSec;
		result = 31 * result + sosPriWaitingTime;
		result = 31 * result + (sosPriorityEntities != null ? sosPriorityEntities.hashCode() : 0);
		return result;
	}

	protected SosPriorityScheme(Parcel in) {
		sosLocRptTmItvlInSec = in.readInt();
		sosPriWaitingTime = in.readInt();
		// Rebuilds the list through SosPriorityEntity.CREATOR, matching the writeTypedList call in
		// writeToParcel.
		sosPriorityEntities = in.createTypedArrayList(SosPriorityEntity.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(sosLocRptTmItvlInSec);
		dest.writeInt(sosPriWaitingTime);
		dest.writeTypedList(sosPriorityEntities);
	}

	public static final Creator<SosPriorityScheme> CREATOR = new Creator<SosPriorityScheme>() {
		@Override
		public SosPriorityScheme createFromParcel(Parcel in) {
			return new SosPriorityScheme(in);
		}

		@Override
		public SosPriorityScheme[] newArray(int size) {
			return new SosPriorityScheme[size];
		}
	};
}
