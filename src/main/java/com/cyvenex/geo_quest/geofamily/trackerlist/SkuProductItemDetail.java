/*
 * Holds one product's SKU, currency code, name, display price, original price and discount comment
 * as strings, all fixed at construction. The class is Parcelable so a list of these can be carried
 * in a Bundle, as the dialog's arguments do. equals and hashCode compare all six fields, treating
 * two nulls as equal.
 */
package com.cyvenex.geo_quest.geofamily.trackerlist;

import android.os.Parcel;
import android.os.Parcelable;

public class SkuProductItemDetail implements Parcelable {
    private String sku;
    private String priceCurrencyCode;
    private String name;
    private String price;
    private String originalPrice;
    private String discountComment;

    /**
     * Any argument may be null. The getters return the values as given, and the dialog shows the
     * price strings unformatted.
     */
    public SkuProductItemDetail(String sku, String priceCurrencyCode, String name, String price, String originalPrice, String discountComment) {
        this.sku = sku;
        this.priceCurrencyCode = priceCurrencyCode;
        this.name = name;
        this.price = price;
        this.originalPrice = originalPrice;
        this.discountComment = discountComment;
    }

    public String getSku() {
        return sku;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public String getDiscountComment() {
        return discountComment;
    }

    // This method must be implemented.
    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors, which holds because only strings are
        // written.
        return 0;
    }
    // Flatten this object in to a Parcel
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor. Swapping two
        // lines on one side swaps those fields after unparceling.
        dest.writeString(sku);
        dest.writeString(priceCurrencyCode);
        dest.writeString(name);
        dest.writeString(price);
        dest.writeString(originalPrice);
        dest.writeString(discountComment);
    }

    // Use CREATOR to create the object. This is a must too.
    public static final Parcelable.Creator<SkuProductItemDetail> CREATOR =
            new Parcelable.Creator<SkuProductItemDetail>() {

                // Parcel finds this public static field by the name CREATOR when it rebuilds list
                // elements, such as getParcelableArrayList in the dialog.
                @Override
                public SkuProductItemDetail createFromParcel(Parcel source) {
                    return new SkuProductItemDetail(source);
                }

                @Override
                public SkuProductItemDetail[] newArray(int size) {
                    return new SkuProductItemDetail[size];
                }
            };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SkuProductItemDetail that = (SkuProductItemDetail) o;

        // Each comparison is null-safe: two nulls count as equal, and null against a value counts
        // as different.
        if (sku != null ? !sku.equals(that.sku) : that.sku != null) return false;
        if (priceCurrencyCode != null ? !priceCurrencyCode.equals(that.priceCurrencyCode) : that.priceCurrencyCode != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (price != null ? !price.equals(that.price) : that.price != null) return false;
        if (originalPrice != null ? !originalPrice.equals(that.originalPrice) : that.originalPrice != null)
            return false;
        return discountComment != null ? discountComment.equals(that.discountComment) : that.discountComment == null;
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 31 and adds the next field's hash, with a null field adding 0.
        // An object with all fields null therefore hashes to 0. The same six fields as equals are
        // used, so equal objects hash alike.
        int result = sku != null ? sku.hashCode() : 0;
        result = 31 * result + (priceCurrencyCode != null ? priceCurrencyCode.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (price != null ? price.hashCode() : 0);
        result = 31 * result + (originalPrice != null ? originalPrice.hashCode() : 0);
        result = 31 * result + (discountComment != null ? discountComment.hashCode() : 0);
        return result;
    }

    // constructor to create a SkuProductItemDetail instance from a parcel
    protected SkuProductItemDetail(Parcel parcel) {
        // Fields are read in the same order writeToParcel writes them.
        this.sku = parcel.readString();
        this.priceCurrencyCode = parcel.readString();
        this.name = parcel.readString();
        this.price = parcel.readString();
        this.originalPrice = parcel.readString();
        this.discountComment = parcel.readString();
    }
}
