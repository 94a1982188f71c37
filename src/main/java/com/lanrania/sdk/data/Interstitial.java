/*
 * Carries an offer's ad image between components as a Parcelable: the url to load, the width and
 * height it is laid out at, and the url that counts its impression. writeToParcel and
 * readFromParcel use one fixed order, and CREATOR rebuilds an instance through the Parcel
 * constructor. Offer nests it in its own parcel.
 */
package com.lanrania.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The ad image of an offer: its url, its size in dp and the url that counts its impression.
 */
public class Interstitial implements Parcelable {

    /************************************VARIABLES************************************/
    private String countImpression;
    /**
     * Width and height are written after the two strings in the parcel, so the parcel order is not
     * the order the fields are declared in.
     */
    private int width;
    private int height;
    private String url;

    public Interstitial() {
    }

    /**
     * Used by CREATOR; the parcel must have been written by writeToParcel, because the fields are
     * read back in that order.
     */
    public Interstitial(Parcel in) {
        readFromParcel(in);
    }

    public String getCountImpression() {
        return countImpression;
    }

    public void setCountImpression(String countImpression) {
        this.countImpression = countImpression;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match readFromParcel: countImpression, url, width, height. Moving
        // one write without its read shifts every later field.
        dest.writeString(this.countImpression);
        dest.writeString(this.url);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
    }

    public void readFromParcel(Parcel in) {
        this.countImpression = in.readString();
        this.url = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
    }

    /**
     * Android calls this to rebuild an Interstitial, including when Offer.readFromParcel reads its
     * nested interstitial.
     */
    public static final Parcelable.Creator<Interstitial> CREATOR = new Parcelable.Creator<Interstitial>() {
        public Interstitial createFromParcel(Parcel in) {
            return new Interstitial(in);
        }

        public Interstitial[] newArray(int size) {
            return new Interstitial[size];
        }
    };
}
