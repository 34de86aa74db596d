package com.cyvenex.geo_quest.geofamily.description.faqitem;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Detail information of the question, list of answer details to the question.
 *
 * <p>Constructors with details of the mini answer's title and list of micro answer details
 * associated with the mini answer instance.
 */
public class MiniAnswer implements Parcelable {
  // Title of the whole mini answer details.
  private String miniTitle;
  // List of micro answer details associated with this mini answer.
  private ArrayList<MicroAnswer> microAnswers;

  /**
   * Create and initialize data variable from another MiniAnswer object.
   *
   * @param anotherMiniAnswer instance of the another MiniAnswer object.
   */
  public MiniAnswer(MiniAnswer anotherMiniAnswer) {
    // The title is shared. The list is rebuilt with a copy of each MicroAnswer, and a null list
    // stays null.
    this.miniTitle = anotherMiniAnswer.miniTitle;
    if (anotherMiniAnswer.microAnswers == null) {
      this.microAnswers = null;
    } else {
      this.microAnswers = new ArrayList<>();
      for (MicroAnswer current : anotherMiniAnswer.microAnswers) {
        this.microAnswers.add(new MicroAnswer(current));
      }
    }
  }

  /** Create and initailize data variables to {@code null} */
  public MiniAnswer() {}

  /**
   * Constructor to initialize object data variables.
   *
   * @param miniTitle title of mini answer details.
   * @param microAnswers list containing micro answer details related to the mini answer details.
   */
  public MiniAnswer(String miniTitle, ArrayList<MicroAnswer> microAnswers) {
    this.miniTitle = miniTitle;
    // Same copy rule as the copy constructor, so the caller's list and its items can change
    // afterwards without affecting this object.
    if (microAnswers == null) {
      this.microAnswers = null;
    } else {
      this.microAnswers = new ArrayList<>();
      for (MicroAnswer current : microAnswers) {
        this.microAnswers.add(new MicroAnswer(current));
      }
    }
  }

  /**
   * Reads the title, then the list, matching writeToParcel. A list written as null is read back as
   * null.
   */
  protected MiniAnswer(Parcel in) {
    miniTitle = in.readString();
    microAnswers = in.createTypedArrayList(MicroAnswer.CREATOR);
  }

  public static final Creator<MiniAnswer> CREATOR =
      new Creator<MiniAnswer>() {
        @Override
        public MiniAnswer createFromParcel(Parcel in) {
          return new MiniAnswer(in);
        }

        @Override
        public MiniAnswer[] newArray(int size) {
          return new MiniAnswer[size];
        }
      };

  /**
   * Get details about the micro answers associated with this mini answer.
   *
   * @return list contacting details about the micro answers.
   */
  public ArrayList<MicroAnswer> getMicroAnswers() {
    // Returns the internal list, not a copy. Edits through it change this MiniAnswer.
    return microAnswers;
  }

  /**
   * Get the title if the mni answer to a question.
   *
   * @return string mini answer title.
   */
  public String getMiniTitle() {
    return miniTitle;
  }

  /**
   * Set the list containing details about the micro answers associated with this mini answer.
   *
   * @param microAnswers list of micro answers.
   */
  public void setMicroAnswers(ArrayList<MicroAnswer> microAnswers) {
    // Stores a deep copy. Passing null clears the list to null rather than to an empty list.
    if (microAnswers == null) {
      this.microAnswers = null;
    } else {
      this.microAnswers = new ArrayList<>();
      for (MicroAnswer current : microAnswers) {
        this.microAnswers.add(new MicroAnswer(current));
      }
    }
  }

  /**
   * Set the title of this mini answer.
   *
   * @param miniTitle answser title.
   */
  public void setMiniTitle(String miniTitle) {
    this.miniTitle = miniTitle;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    // Title before list. The Parcel constructor depends on this order.
    parcel.writeString(miniTitle);
    parcel.writeTypedList(microAnswers);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null || getClass() != other.getClass()) return false;

    MiniAnswer that = (MiniAnswer) other;

    if (miniTitle != null ? !miniTitle.equals(that.miniTitle) : that.miniTitle != null)
      return false;
    // List equality is order-sensitive: the same MicroAnswers in another order are not equal.
    return microAnswers != null
        ? microAnswers.equals(that.microAnswers)
        : that.microAnswers == null;
  }

  @Override
  public int hashCode() {
    // Example: null title and a null list hash to 0. A null title with an empty list gives 31*0 +
    // 1 = 1, because an empty list hashes to 1.
    int result = miniTitle != null ? miniTitle.hashCode() : 0;
    result = 31 * result + (microAnswers != null ? microAnswers.hashCode() : 0);
    return result;
  }
}
