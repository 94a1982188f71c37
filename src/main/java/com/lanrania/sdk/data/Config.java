/*
 * Carries display settings that SSAParser.parseConfig reads from a server response, and lets
 * Android pass them between components as a Parcelable. Fields that are never set keep Java
 * defaults: false, 0 or null. writeToParcel and readFromParcel share one fixed field order and an
 * inverted boolean code, so the two methods must be changed together.
 */
package com.lanrania.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Config implements Parcelable {

    /**
     * These keys match the JSON field names that parseConfig reads; entrance and orientation are
     * read there through literals equal to ENTRANCE and ORIENTATION.
     */
    public static final String SHOW_X = "show_x";
    public static final String PRE_CACHE = "pre_cache";
    public static final String ENTRANCE = "entrance";
    public static final String SHOW_TIMER = "show_timer";
    public static final String TIMER_MILISECONDS = "timer_miliseconds";
    public static final String ORIENTATION = "orientation";
    public static final String CLOSE_BUTTON_URL = "close_button_url";
    public static final String CLOSE_BUTTON_WIDTH = "close_button_width";
    public static final String CLOSE_BUTTON_HEIGHT = "close_button_height";
    public static final String REFRESH_IS_MINUTES = "refresh_is_minutes";
    /************************************VARIABLES************************************/
    private boolean preCache;
    private boolean showX;
    private boolean showTimer;
    private String entrance;
    private String orientation;
    private int timerMilliseconds;
    /**
     * Null when the response has no close_button_url.
     */
    private String closeButtonUrl;
    private int closeButtonWidth;
    private int closeButtonHeight;
    private int refreshIsMinutes;

    /**
     * Used by the parser, which then sets only the fields present in the response.
     */
    public Config() {
    }

    public Config(Parcel in) {
        readFromParcel(in);
    }

    public boolean isPreCache() {
        return preCache;
    }

    public void setPreCache(boolean preCache) {
        this.preCache = preCache;
    }

    public boolean isShowX() {
        return showX;
    }

    public void setShowX(boolean showX) {
        this.showX = showX;
    }

    public boolean isShowTimer() {
        return showTimer;
    }

    public void setShowTimer(boolean showTimer) {
        this.showTimer = showTimer;
    }

    public String getEntrance() {
        return entrance;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public int getTimerMilliseconds() {
        return timerMilliseconds;
    }

    public void setTimerMilliseconds(int timerMilliseconds) {
        this.timerMilliseconds = timerMilliseconds;
    }

    public String getCloseButtonUrl() {
        return closeButtonUrl;
    }

    public void setCloseButtonUrl(String closeButtonUrl) {
        this.closeButtonUrl = closeButtonUrl;
    }

    public int getCloseButtonWidth() {
        return closeButtonWidth;
    }

    public void setCloseButtonWidth(int closeButtonWidth) {
        this.closeButtonWidth = closeButtonWidth;
    }

    public int getCloseButtonHeight() {
        return closeButtonHeight;
    }

    public void setCloseButtonHeight(int closeButtonHeight) {
        this.closeButtonHeight = closeButtonHeight;
    }

    @Override
    public int describeContents() {
        // Zero tells Android the parcel holds no file descriptors.
        return 0;
    }

    public int getRefreshIsMinutes() {
        return refreshIsMinutes;
    }

    public void setRefreshIsMinutes(int refreshIsMinutes) {
        this.refreshIsMinutes = refreshIsMinutes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as 0 for true and 1 for false. readFromParcel treats only 0 as
        // true, so changing one side alone flips every flag.
        dest.writeInt(this.preCache ? 0 : 1);
        dest.writeInt(this.showX ? 0 : 1);
        dest.writeInt(this.showTimer ? 0 : 1);
        // Strings are written before the ints. Parcel carries null strings, so an absent entrance,
        // orientation or close button URL comes back as null.
        dest.writeString(this.entrance);
        dest.writeString(this.orientation);
        dest.writeString(this.closeButtonUrl);
        dest.writeInt(this.timerMilliseconds);
        dest.writeInt(this.closeButtonWidth);
        dest.writeInt(this.closeButtonHeight);
        dest.writeInt(this.refreshIsMinutes);
    }

    /**
     * Reads must follow the write order exactly, because Parcel stores no field names; a swap
     * would put, for example, the timer value into closeButtonWidth.
     */
    public void readFromParcel(Parcel in) {
        this.preCache = in.readInt() == 0 ? true : false;
        this.showX = in.readInt() == 0 ? true : false;
        this.showTimer = in.readInt() == 0 ? true : false;
        this.entrance = in.readString();
        this.orientation = in.readString();
        this.closeButtonUrl = in.readString();
        this.timerMilliseconds = in.readInt();
        this.closeButtonWidth = in.readInt();
        this.closeButtonHeight = in.readInt();
        this.refreshIsMinutes = in.readInt();
    }

    /**
     * Android finds this field by name to rebuild Config objects; createFromParcel goes through
     * the Parcel constructor and so through readFromParcel.
     */
    public static final Parcelable.Creator<Config> CREATOR = new Parcelable.Creator<Config>() {
        public Config createFromParcel(Parcel in) {
            return new Config(in);
        }

        public Config[] newArray(int size) {
            return new Config[size];
        }
    };


}
