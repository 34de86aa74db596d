package com.cyvenex.geo_quest.geofamily.description.faqitem;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Question with details on a frequently asked question.
 *
 * <p>Constructor with item number, title of question, details of answers, and expanded or
 * collapsed.
 */
public class FaqItem implements Parcelable {
  // Question's serial number
  private int number;
  // actual question
  private String question;
  // answer details
  private Answer answer;
  // show answer or not?
  private boolean collapsed;

  /**
   * Create and initialize data variable from another FaqItem object.
   *
   * @param anotherFaqItem instance of the another FaqItem object.
   */
  public FaqItem(FaqItem anotherFaqItem) {
    // The question string is shared because strings are immutable. The answer is deep-copied, so
    // editing this item's answer leaves the source item unchanged.
    this.number = anotherFaqItem.number;
    this.question = anotherFaqItem.question;
    if (anotherFaqItem.answer == null) {
      this.answer = null;
    } else {
      this.answer = new Answer(anotherFaqItem.answer);
    }
    this.collapsed = anotherFaqItem.collapsed;
  }

  /** Create and initailize data variables to their default values */
  public FaqItem() {}

  /**
   * initialize the data variable
   *
   * @param number question number
   * @param question question "string"
   * @param answer list containing details of all possible answers
   * @param collapsed show/hide answers
   */
  public FaqItem(int number, String question, Answer answer, boolean collapsed) {
    this.number = number;
    this.question = question;
    // Same copy rule as the copy constructor: null stays null, and anything else is stored as a
    // deep copy.
    if (answer == null) {
      this.answer = null;
    } else {
      this.answer = new Answer(answer);
    }
    this.collapsed = collapsed;
  }

  /**
   * Fields must be read in the order writeToParcel writes them: number, question, answer,
   * collapsed byte. Reordering either side makes unparceling read the wrong values.
   */
  protected FaqItem(Parcel in) {
    number = in.readInt();
    question = in.readString();
    // Answer's class loader is needed so the nested Parcelable class can be resolved while
    // unmarshalling.
    answer = in.readParcelable(Answer.class.getClassLoader());
    collapsed = in.readByte() != 0;
  }

  public static final Creator<FaqItem> CREATOR =
      new Creator<FaqItem>() {
        @Override
        public FaqItem createFromParcel(Parcel in) {
          return new FaqItem(in);
        }

        @Override
        public FaqItem[] newArray(int size) {
          return new FaqItem[size];
        }
      };

  /**
   * Get details of all possible answers for the questions.
   *
   * @return the answer object.
   */
  public Answer getAnswer() {
    // Returns the stored Answer itself. Only setAnswer and the constructors copy.
    return answer;
  }

  /**
   * Get the question number.
   *
   * @return the question number.
   */
  public int getNumber() {
    return number;
  }

  /**
   * Get the question string.
   *
   * @return The question "string".
   */
  public String getQuestion() {
    return question;
  }

  /**
   * Is answer shown or hidden?
   *
   * @return {@code true} if the answer is hidden, {@code false} if shown.
   */
  public boolean isCollapsed() {
    return collapsed;
  }

  /**
   * Stores a deep copy, so later changes to the caller's Answer do not show up in this item.
   */
  public void setAnswer(Answer answer) {
    if (answer == null) {
      this.answer = null;
    } else {
      this.answer = new Answer(answer);
    }
  }

  /**
   * Set the question number.
   *
   * @param number question number.
   */
  public void setNumber(int number) {
    this.number = number;
  }

  /**
   * Set the question string.
   *
   * @param question question string.
   */
  public void setQuestion(String question) {
    this.question = question;
  }

  /**
   * Set if show or hide the answer.
   *
   * @param collapsed {@code true} if the answer want to be hidden (not visible, else {@code false}.
   */
  public void setCollapsed(boolean collapsed) {
    this.collapsed = collapsed;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeInt(number);
    parcel.writeString(question);
    parcel.writeParcelable(answer, i);
    // collapsed travels as one byte, 1 or 0. The Parcel constructor treats any non-zero byte as
    // true.
    parcel.writeByte((byte) (collapsed ? 1 : 0));
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    // instanceof lets subclass instances compare equal, unlike the getClass check used by the
    // answer classes.
    if (!(other instanceof FaqItem)) return false;

    FaqItem faqItem = (FaqItem) other;
    if (getNumber() != faqItem.getNumber()) return false;
    if (isCollapsed() != faqItem.isCollapsed()) return false;
    if (getQuestion() != null
    ? !getQuestion().equals(faqItem.getQuestion())
    : faqItem.getQuestion() != null) return false;
    return getAnswer() != null
    ? getAnswer().equals(faqItem.getAnswer())
    : faqItem.getAnswer() == null;
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares. Example: number 2, null question, null
    // answer and collapsed true give 2*31*31*31 + 1 = 59583.
    int result = getNumber();
    result = 31 * result + (getQuestion() != null ? getQuestion().hashCode() : 0);
    result = 31 * result + (getAnswer() != null ? getAnswer().hashCode() : 0);
    result = 31 * result + (isCollapsed() ? 1 : 0);
    return result;
  }
}
