package com.cyvenex.geo_quest.geofamily.description.faqitem;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Answer to frequently asked questions.
 */

public class Answer implements Parcelable {
  // List of MiniAnswer detail
  private ArrayList<MiniAnswer> miniAnswers;

  /**
   * Create and initialize data variable from another Answer object.
   *
   * @param anotherAnswer instance of the another Answer object.
   */
  public Answer(Answer anotherAnswer) {
    // A null list stays null instead of becoming empty. Otherwise every MiniAnswer is deep-copied,
    // so later edits to the source list or its items never reach this Answer.
    if (anotherAnswer.miniAnswers == null) {
      this.miniAnswers = null;
    } else {
      this.miniAnswers = new ArrayList<>();
      for (MiniAnswer current : anotherAnswer.miniAnswers) {
        this.miniAnswers.add(new MiniAnswer(current));
      }
    }
  }

  /** Create and initailize data variables to {@code null} */
  public Answer() {}

  /**
   * Constructor to initialize data variable
   *
   * @param miniAnswers list of sub answers.
   */
  public Answer(ArrayList<MiniAnswer> miniAnswers) {
    if (miniAnswers == null) {
      this.miniAnswers = null;
    } else {
      this.miniAnswers = new ArrayList<>();
      for (MiniAnswer current : miniAnswers) {
        this.miniAnswers.add(new MiniAnswer(current));
      }
    }
  }

  /**
   * Reads what writeToParcel wrote. A list written as null comes back as null, so null and empty
   * stay distinct after parceling.
   */
  protected Answer(Parcel in) {
    miniAnswers = in.createTypedArrayList(MiniAnswer.CREATOR);
  }

  public static final Creator<Answer> CREATOR =
      new Creator<Answer>() {
        @Override
        public Answer createFromParcel(Parcel in) {
          return new Answer(in);
        }

        @Override
        public Answer[] newArray(int size) {
          return new Answer[size];
        }
      };

  /**
   * Get list of sub answers.
   *
   * @return list of sub answers.
   */
  public ArrayList<MiniAnswer> getMiniAnswers() {
    // Returns the internal list itself, not a copy, so changes made through it alter this Answer.
    return miniAnswers;
  }

  /**
   * List of sub answers, with details of small and micro answers.
   *
   * @param miniAnswers list of small answers.
   */
  public void setMiniAnswers(ArrayList<MiniAnswer> miniAnswers) {
    if (miniAnswers == null) {
      this.miniAnswers = null;
    } else {
      this.miniAnswers = new ArrayList<>();
      for (MiniAnswer current : miniAnswers) {
        this.miniAnswers.add(new MiniAnswer(current));
      }
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeTypedList(miniAnswers);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null || getClass() != other.getClass()) return false;

    Answer answer = (Answer) other;

    // Equal only when both lists are null, or both hold equal MiniAnswers in the same order.
    return this.miniAnswers != null
        ? this.miniAnswers.equals(answer.miniAnswers)
        : answer.miniAnswers == null;
  }

  @Override
  public int hashCode() {
    return miniAnswers != null ? miniAnswers.hashCode() : 0;
  }
}
