package com.cyvenex.geo_quest.geofamily.description.faqitem;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Most detailed information, expected answer to a question.
 *
 * <p>Constructors with expected answer title and the breif answer details.
 */
public class MicroAnswer implements Parcelable {
  // Answer's title, or may be say heading to the details.
  private String microTile;
  // The breif details of the answer.
  private String microDescription;

  /**
   * Create and initialize data variable from another MicroAnswer object.
   *
   * @param anotherMicroAnswer instance of the another MicroAnswer object.
   */
  public MicroAnswer(MicroAnswer anotherMicroAnswer) {
    // Both fields are immutable strings, so copying the references yields an independent copy.
    this.microTile = anotherMicroAnswer.microTile;
    this.microDescription = anotherMicroAnswer.microDescription;
  }

  /** Create and initailize data variables to {@code null} */
  public MicroAnswer() {}

  /**
   * Constructor to initialize object data variables.
   *
   * @param microTile The answer title.
   * @param microDescription The answer details.
   */
  public MicroAnswer(String microTile, String microDescription) {
    this.microTile = microTile;
    this.microDescription = microDescription;
  }

  /**
   * Read order must match writeToParcel: title first, then description.
   */
  protected MicroAnswer(Parcel in) {
    microTile = in.readString();
    microDescription = in.readString();
  }

  public static final Creator<MicroAnswer> CREATOR =
      new Creator<MicroAnswer>() {
        @Override
        public MicroAnswer createFromParcel(Parcel in) {
          return new MicroAnswer(in);
        }

        @Override
        public MicroAnswer[] newArray(int size) {
          return new MicroAnswer[size];
        }
      };

  /**
   * Get answer details.
   *
   * @return Answer details string.
   */
  public String getMicroDescription() {
    return microDescription;
  }

  /**
   * Get answer title.
   *
   * @return answer title string.
   */
  public String getMicroTile() {
    return microTile;
  }

  /**
   * Set answer details.
   *
   * @param microDescription answer details string.
   */
  public void setMicroDescription(String microDescription) {
    this.microDescription = microDescription;
  }

  /**
   * Set the answer title.
   *
   * @param microTile answer title string.
   */
  public void setMicroTile(String microTile) {
    this.microTile = microTile;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    // This order is the contract with the Parcel constructor. Changing one side without the other
    // swaps title and description.
    parcel.writeString(microTile);
    parcel.writeString(microDescription);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null || getClass() != other.getClass()) return false;

    MicroAnswer that = (MicroAnswer) other;

    // Null-safe comparison: two null titles count as equal, but null never equals a non-null
    // title.
    if (microTile != null ? !microTile.equals(that.microTile) : that.microTile != null)
      return false;
    return microDescription != null
    ? microDescription.equals(that.microDescription)
    : that.microDescription == null;
  }

  @Override
  public int hashCode() {
    // Null fields hash as 0. Example: null title and description "a" give 31*0 + 97 = 97.
    int result = microTile != null ? microTile.hashCode() : 0;
    result = 31 * result + (microDescription != null ? microDescription.hashCode() : 0);
    return result;
  }
}
