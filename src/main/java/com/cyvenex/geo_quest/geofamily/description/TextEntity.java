/*
 * Holds the subject and description strings of one text entry of a help item. It is Parcelable,
 * has a copy constructor, and gives value-based equals and hashCode. HelpItem uses these when it
 * copies, parcels and compares its text lists.
 */
package com.cyvenex.geo_quest.geofamily.description;

import android.os.Parcel;
import android.os.Parcelable;

public class TextEntity implements Parcelable {
    private String subjectText;
    private String descriptionText;

    public TextEntity(String subjectText, String descriptionText) {
        this.subjectText = subjectText;
        this.descriptionText = descriptionText;
    }

    /**
     * Copies both references; strings cannot change, so sharing them keeps the copy independent.
     */
    public TextEntity(TextEntity newTextEntity) {
        this.subjectText = newTextEntity.subjectText;
        this.descriptionText = newTextEntity.descriptionText;
    }

    /**
     * Reads subject then description, the same order writeToParcel writes them.
     */
    protected TextEntity(Parcel in) {
        subjectText = in.readString();
        descriptionText = in.readString();
    }

    public static final Creator<TextEntity> CREATOR = new Creator<TextEntity>() {
        @Override
        public TextEntity createFromParcel(Parcel in) {
            return new TextEntity(in);
        }

        @Override
        public TextEntity[] newArray(int size) {
            return new TextEntity[size];
        }
    };

    public String getDescriptionText() {
        return descriptionText;
    }

    public String getSubjectText() {
        return subjectText;
    }

    public void setDescriptionText(String descriptionText) {
        this.descriptionText = descriptionText;
    }

    public void setSubjectText(String subjectText) {
        this.subjectText = subjectText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(subjectText);
        dest.writeString(descriptionText);
    }

    /**
     * Either field may be null; two nulls count as equal, a null and a non-null do not.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        TextEntity that = (TextEntity) object;
        if (subjectText != null ? !subjectText.equals(that.subjectText) : that.subjectText != null)
            return false;
        return descriptionText != null ? descriptionText.equals(that.descriptionText) : that.descriptionText == null;
    }

    /**
     * Example: with both fields null the result is 0; a null subject and a description with hash h
     * give 31 × 0 + h = h.
     */
    @Override
    public int hashCode() {
        int result = subjectText != null ? subjectText.hashCode() : 0;
        result = 31 * result + (descriptionText != null ? descriptionText.hashCode() : 0);
        return result;
    }
}
