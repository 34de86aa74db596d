/*
 * Holds one image of a help entry as a resource id, a tint value and a description, and is
 * Parcelable so that lists of them can travel inside HelpItem. HelpItem duplicates entries through
 * the copy constructor and compares its image lists through equals and hashCode, which work by
 * value.
 */
package com.cyvenex.geo_quest.geofamily.description;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageEntity implements Parcelable {
    private int imageResId;

    private int imageTintColor;

    private String imageDescription;

    public ImageEntity(int imageResId, int imageTintColor, String imageDescription) {
        this.imageResId = imageResId;
        this.imageTintColor = imageTintColor;
        this.imageDescription = imageDescription;
    }

    /**
     * Copies all three fields; the description string is shared, which is harmless since strings
     * cannot change.
     */
    public ImageEntity(ImageEntity newImageEntity) {
        this.imageResId = newImageEntity.imageResId;
        this.imageTintColor = newImageEntity.imageTintColor;
        this.imageDescription = newImageEntity.imageDescription;
    }

    /**
     * Read order has to match writeToParcel: resource id, tint, then description.
     */
    protected ImageEntity(Parcel in) {
        imageResId = in.readInt();
        imageTintColor = in.readInt();
        imageDescription = in.readString();
    }

    public static final Creator<ImageEntity> CREATOR = new Creator<ImageEntity>() {
        @Override
        public ImageEntity createFromParcel(Parcel in) {
            return new ImageEntity(in);
        }

        @Override
        public ImageEntity[] newArray(int size) {
            return new ImageEntity[size];
        }
    };

    public String getImageDescription() {
        return imageDescription;
    }

    public int getImageResId() {
        return imageResId;
    }

    public int getImageTintColor() {
        return imageTintColor;
    }

    public void setImageDescription(String imageDescription) {
        this.imageDescription = imageDescription;
    }

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }

    public void setImageTintColor(int imageTintColor) {
        this.imageTintColor = imageTintColor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(imageResId);
        dest.writeInt(imageTintColor);
        dest.writeString(imageDescription);
    }

    /**
     * The description may be null; two nulls count as equal, a null and a non-null do not.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        ImageEntity that = (ImageEntity) object;
        if (imageResId != that.imageResId) return false;
        if (imageTintColor != that.imageTintColor) return false;
        return imageDescription != null ? imageDescription.equals(that.imageDescription) : that.imageDescription == null;
    }

    /**
     * Example: imageResId 2, imageTintColor 3 and a null description give 2, then 31 × 2 + 3 = 65,
     * then 31 × 65 + 0 = 2015.
     */
    @Override
    public int hashCode() {
        int result = imageResId;
        result = 31 * result + imageTintColor;
        result = 31 * result + (imageDescription != null ? imageDescription.hashCode() : 0);
        return result;
    }
}
