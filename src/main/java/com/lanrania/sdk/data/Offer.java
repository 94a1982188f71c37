/*
 * Holds one server offer (click url, id and nested Interstitial) as a Parcelable, so it can be put
 * in an Intent extra. The interstitial is written inside the offer's parcel and read back through
 * its own CREATOR, found with Interstitial's class loader.
 */
package com.lanrania.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An offer from the ad server: where a tap leads, its id and its interstitial.
 */
public class Offer implements Parcelable {

    /************************************VARIABLES************************************/
    private String clickUrl;
    private int id;
    private Interstitial interstitial;

    public Offer() {
    }

    public Offer(Parcel in) {
        readFromParcel(in);
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Interstitial getInterstitial() {
        return interstitial;
    }

    public void setInterstitial(Interstitial interstitial) {
        this.interstitial = interstitial;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The interstitial travels inside the offer's parcel.
        dest.writeString(this.clickUrl);
        // Written in this order, clickUrl, id, interstitial, and readFromParcel reads them back in
        // the same order.
        dest.writeInt(this.id);
        // writeParcelable records the class before its contents, and it also accepts a null
        // interstitial.
        dest.writeParcelable(this.interstitial, flags);
    }

    public void readFromParcel(Parcel in) {
        this.clickUrl = in.readString();
        this.id = in.readInt();
        // The class loader lets Android find Interstitial.CREATOR when it rebuilds the nested
        // object.
        this.interstitial = in.readParcelable(Interstitial.class.getClassLoader());
    }

    public static final Parcelable.Creator<Offer> CREATOR = new Parcelable.Creator<Offer>() {
        // Used when the offer comes back out of an Intent extra, for example PARCEL_OFFER.
        public Offer createFromParcel(Parcel in) {
            return new Offer(in);
        }

        public Offer[] newArray(int size) {
            return new Offer[size];
        }
    };
}
