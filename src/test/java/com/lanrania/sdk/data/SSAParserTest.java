/*
 * Checks that SSAParser turns a server answer into Offer and Config objects, and that they keep
 * every field after a Parcel round trip. Other tests show how parsing treats offers without
 * interstitials and config keys that are missing or null.
 */
package com.lanrania.sdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Parcel and org.json belong to the Android framework, so Robolectric provides working versions of
 * them on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class SSAParserTest {

    @Test
    public void offersAndConfigAreParsedAndComeBackWholeFromAParcel() throws Exception {
        // org.json reads this lenient syntax, with unquoted keys and single-quoted strings, so the
        // answer can be written inline.
        JSONObject answer = new JSONObject("{offers: [{click_url: 'http://land/7', id: 7, interstitials: "
                + "{count_impression: 'http://count/7', width: 320, height: 480, url: 'http://img/7.png'}}], "
                + "config: {entrance: 'fade', orientation: 'landscape', pre_cache: true, show_timer: false, show_x: true, "
                + "timer_miliseconds: 5000, close_button_url: 'http://img/x.png', close_button_width: 30, "
                + "close_button_height: 31, refresh_is_minutes: 15}}");

        // Each object is written to a Parcel and read back before the asserts, so one failure can
        // come from the parser or from the Parcelable code.
        Offer offer = throughParcel(SSAParser.parseOffers(answer).get(0), Offer.CREATOR);
        assertEquals("http://land/7", offer.getClickUrl());
        assertEquals(7, offer.getId());
        Interstitial is = offer.getInterstitial();
        assertEquals("http://count/7", is.getCountImpression());
        assertEquals(320, is.getWidth());
        assertEquals(480, is.getHeight());
        assertEquals("http://img/7.png", is.getUrl());

        Config config = throughParcel(SSAParser.parseConfig(answer), Config.CREATOR);
        assertEquals("fade", config.getEntrance());
        assertEquals("landscape", config.getOrientation());
        assertTrue(config.isPreCache());
        assertFalse(config.isShowTimer());
        assertTrue(config.isShowX());
        assertEquals(5000, config.getTimerMilliseconds());
        assertEquals("http://img/x.png", config.getCloseButtonUrl());
        assertEquals(30, config.getCloseButtonWidth());
        assertEquals(31, config.getCloseButtonHeight());
        assertEquals(15, config.getRefreshIsMinutes());
    }

    @Test
    public void anOfferWithoutInterstitialsEndsTheList() throws Exception {
        // Offer 1 is kept, offer 2 has no interstitials and stops the parse, so offer 3 is dropped
        // even though it has interstitials.
        JSONObject answer = new JSONObject("{offers: [{id: 1, interstitials: {}}, {id: 2}, {id: 3, interstitials: {}}]}");

        assertEquals(1, SSAParser.parseOffers(answer).size());
    }

    @Test
    public void absentOrNullConfigKeysKeepTheDefaults() throws Exception {
        // A null value counts as absent, so show_x stays false, while the timer key that is
        // present is still read.
        Config config = SSAParser.parseConfig(new JSONObject("{config: {show_x: null, timer_miliseconds: 900}}"));

        assertFalse(config.isShowX());
        assertNull(config.getCloseButtonUrl());
        assertEquals(900, config.getTimerMilliseconds());
        // With no config key at all, parseConfig still returns a Config, holding the defaults.
        assertEquals(0, SSAParser.parseConfig(new JSONObject("{}")).getTimerMilliseconds());
    }

    private static <T extends Parcelable> T throughParcel(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it must be reset before
        // createFromParcel reads from the start.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }
}
