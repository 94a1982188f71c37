/*
 * Turns a server response JSONObject into a list of Offer objects and a Config. Each method
 * creates its result before parsing and copies only fields that are present and not JSON null. On
 * a JSONException it prints the stack trace and returns whatever it had filled so far.
 */
package com.lanrania.sdk.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//JSON parser.

public class SSAParser {
 // response field names
 public static final String STATUS = "status";
 public static final String OK = "ok";
 /**
  * Top-level response keys holding the offers array and the config object.
  */
 public static final String OFFERS = "offers";
 public static final String CONFIG = "config";

    public static List<Offer> parseOffers(JSONObject jsResponseObject) {

        // If the third offer lacks an interstitials object, the exception ends the loop and the
        // first two offers are returned.
        List<Offer> offersList = new ArrayList<Offer>();

        try {
            JSONArray offers = jsResponseObject.getJSONArray(OFFERS);

            for (int i = 0; i < offers.length(); i++) {

                JSONObject offerJsObj = offers.getJSONObject(i);

                Offer newOffer = new Offer();

                // isNull is true for a missing key as well as for JSON null, so the offer keeps
                // its default in either case.
                if (!offerJsObj.isNull("click_url"))
                    newOffer.setClickUrl(offerJsObj.getString("click_url"));

                if (!offerJsObj.isNull("id"))
                    newOffer.setId(offerJsObj.getInt("id"));

                // Unlike the fields above, this object is required: getJSONObject throws when it
                // is absent.
                JSONObject isJsObj = offerJsObj.getJSONObject("interstitials");

                Interstitial is = new Interstitial();

                if (!isJsObj.isNull("count_impression"))
                    is.setCountImpression(isJsObj.getString("count_impression"));

                if (!isJsObj.isNull("height"))
                    is.setHeight(isJsObj.getInt("height"));

                if (!isJsObj.isNull("width"))
                    is.setWidth(isJsObj.getInt("width"));

                if (!isJsObj.isNull("url"))
                    is.setUrl(isJsObj.getString("url"));

                newOffer.setInterstitial(is);

                offersList.add(newOffer);
            }

            return offersList;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return offersList;
    }

    public static Config parseConfig(JSONObject jsResponseObject) {

        // A response without a config object yields this Config with every field at its default.
        Config config = new Config();

        try {
            JSONObject configJsObj = jsResponseObject.getJSONObject(CONFIG);

            if (!configJsObj.isNull("entrance"))
                config.setEntrance(configJsObj.getString("entrance"));

            if (!configJsObj.isNull("orientation"))
                config.setOrientation(configJsObj.getString("orientation"));

            // A value that is not a boolean throws, which skips this key and all later ones while
            // keeping earlier ones. For example, a bad show_timer leaves show_x and the sizes at
            // their defaults.
            if (!configJsObj.isNull(Config.PRE_CACHE))
                config.setPreCache(configJsObj.getBoolean(Config.PRE_CACHE));

            if (!configJsObj.isNull(Config.SHOW_TIMER))
                config.setShowTimer(configJsObj.getBoolean(Config.SHOW_TIMER));

            if (!configJsObj.isNull(Config.SHOW_X))
                config.setShowX(configJsObj.getBoolean(Config.SHOW_X));

            if (!configJsObj.isNull(Config.TIMER_MILISECONDS))
                config.setTimerMilliseconds(configJsObj.getInt(Config.TIMER_MILISECONDS));

            if (!configJsObj.isNull(Config.CLOSE_BUTTON_URL))
                config.setCloseButtonUrl(configJsObj.getString(Config.CLOSE_BUTTON_URL));

            if (!configJsObj.isNull(Config.CLOSE_BUTTON_WIDTH))
                config.setCloseButtonWidth(configJsObj.getInt(Config.CLOSE_BUTTON_WIDTH));

            if (!configJsObj.isNull(Config.CLOSE_BUTTON_HEIGHT))
                config.setCloseButtonHeight(configJsObj.getInt(Config.CLOSE_BUTTON_HEIGHT));

            if(!configJsObj.isNull(Config.REFRESH_IS_MINUTES))
                config.setRefreshIsMinutes(configJsObj.getInt(Config.REFRESH_IS_MINUTES));

        }catch(JSONException e){
            e.printStackTrace();
        }

    return config;
    }
}
