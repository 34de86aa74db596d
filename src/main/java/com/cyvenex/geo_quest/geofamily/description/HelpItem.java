/*
 * Carries one help entry as a Parcelable, so it can be passed between Android components. An entry
 * has a title, a picture resource id, lists of text and image entries, button labels and a
 * collapsed flag. The list constructor, copy constructor and list setters each build fresh lists,
 * copying TextEntity and ImageEntity elements through their copy constructors while sharing the
 * immutable button strings. Later changes to a caller's lists therefore do not reach the item. A
 * null list stays null, and getters hand out the internal lists themselves.
 */
package com.cyvenex.geo_quest.geofamily.description;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class HelpItem implements Parcelable {
    private String title;
    private int pictureResId;
    private ArrayList<TextEntity> textEntities;
    private ArrayList<ImageEntity> imageEntities;
    private ArrayList<String> buttons;

    private boolean collapsed;

    public HelpItem() {
    }

    /**
     * Each non-null list is copied element by element; a null argument leaves the field null
     * rather than empty.
     */
    public HelpItem(String title, int pictureResId, ArrayList<TextEntity> textEntities, ArrayList<ImageEntity> images, ArrayList<String> buttons, boolean collapsed) {
        this.title = title;
        this.pictureResId = pictureResId;

        if (textEntities != null) {
            this.textEntities = new ArrayList<>();

            for (TextEntity textEntity : textEntities) {
                this.textEntities.add(new TextEntity(textEntity));
            }
        }

        if (images != null) {
            this.imageEntities = new ArrayList<>();

            for (ImageEntity imageEntity : images) {
                this.imageEntities.add(new ImageEntity(imageEntity));
            }
        }

        if (buttons != null) {
            this.buttons = new ArrayList<>();

            for (String button : buttons) {
                this.buttons.add(button);
            }
        }

        this.collapsed = collapsed;
    }

    /**
     * Gives the same result as the list constructor applied to newHelpItem's fields; newHelpItem
     * must not be null.
     */
    public HelpItem(HelpItem newHelpItem) {
        this.title = newHelpItem.title;
        this.pictureResId = newHelpItem.pictureResId;

        if (newHelpItem.textEntities != null) {
            this.textEntities = new ArrayList<>();

            for (TextEntity textEntity : newHelpItem.textEntities) {
                this.textEntities.add(new TextEntity(textEntity));
            }
        }

        if (newHelpItem.imageEntities != null) {
            this.imageEntities = new ArrayList<>();

            for (ImageEntity imageEntity : newHelpItem.imageEntities) {
                this.imageEntities.add(new ImageEntity(imageEntity));
            }
        }

        if (newHelpItem.buttons != null) {
            this.buttons = new ArrayList<>();

            for (String button : newHelpItem.buttons) {
                this.buttons.add(button);
            }
        }

        this.collapsed = newHelpItem.collapsed;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    protected HelpItem(Parcel in) {
        title = in.readString();
        pictureResId = in.readInt();
        textEntities = in.createTypedArrayList(TextEntity.CREATOR);
        imageEntities = in.createTypedArrayList(ImageEntity.CREATOR);
        buttons = in.createStringArrayList();
        // collapsed travels as a byte, 1 for true and 0 for false; any non-zero byte reads as
        // true.
        collapsed = in.readByte() != 0;
    }

    public static final Creator<HelpItem> CREATOR = new Creator<HelpItem>() {
        @Override
        public HelpItem createFromParcel(Parcel in) {
            return new HelpItem(in);
        }

        @Override
        public HelpItem[] newArray(int size) {
            return new HelpItem[size];
        }
    };

    /**
     * Returns the stored list itself, so changes made through it alter this item, including its
     * equals and hashCode results.
     */
    public ArrayList<String> getButtons() {
        return buttons;
    }

    public ArrayList<ImageEntity> getImageEntities() {
        return imageEntities;
    }

    public int getPictureResId() {
        return pictureResId;
    }

    public ArrayList<TextEntity> getTextEntities() {
        return textEntities;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public void setPictureResId(int pictureResId) {
        this.pictureResId = pictureResId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Replaces the list with a copy of the argument; passing null sets the field to null.
     */
    public void setTextEntities(ArrayList<TextEntity> textEntities) {
        if (textEntities == null) {
            this.textEntities = null;
        } else {
            this.textEntities = new ArrayList<>();

            for (TextEntity textEntity : textEntities) {
                this.textEntities.add(new TextEntity(textEntity));
            }
        }
    }

    public void setImageEntities(ArrayList<ImageEntity> imageEntities) {
        if (imageEntities == null) {
            this.imageEntities = null;
        } else {
            this.imageEntities = new ArrayList<>();

            for (ImageEntity imageEntity : imageEntities) {
                this.imageEntities.add(new ImageEntity(imageEntity));
            }
        }
    }

    public void setButtons(ArrayList<String> buttons) {
        if (buttons == null) {
            this.buttons = null;
        } else {
            this.buttons = new ArrayList<>();

            for (String button : buttons) {
                this.buttons.add(button);
            }
        }
    }

    /**
     * 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(pictureResId);
        dest.writeTypedList(textEntities);
        dest.writeTypedList(imageEntities);
        dest.writeStringList(buttons);
        dest.writeByte((byte) (collapsed ? 1 : 0));
    }

    /**
     * collapsed takes part, so two items with the same content but a different expand state are
     * not equal. Lists compare element by element through TextEntity and ImageEntity equals.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        HelpItem helpItem = (HelpItem) object;
        if (pictureResId != helpItem.pictureResId) return false;
        if (collapsed != helpItem.collapsed) return false;
        if (title != null ? !title.equals(helpItem.title) : helpItem.title != null) return false;
        if (textEntities != null ? !textEntities.equals(helpItem.textEntities) : helpItem.textEntities != null)
            return false;
        if (imageEntities != null ? !imageEntities.equals(helpItem.imageEntities) : helpItem.imageEntities != null)
            return false;
        return buttons != null ? buttons.equals(helpItem.buttons) : helpItem.buttons == null;
    }

    /**
     * Combines the fields in a fixed order with the usual 31 multiplier. For example, title null,
     * pictureResId 5, all lists null and collapsed true give 0, 5, 155, 4805, 148955, then 31 ×
     * 148955 + 1 = 4617606.
     */
    @Override
    public int hashCode() {
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + pictureResId;
        result = 31 * result + (textEntities != null ? textEntities.hashCode() : 0);
        result = 31 * result + (imageEntities != null ? imageEntities.hashCode() : 0);
        result = 31 * result + (buttons != null ? buttons.hashCode() : 0);
        result = 31 * result + (collapsed ? 1 : 0);
        return result;
    }
}
