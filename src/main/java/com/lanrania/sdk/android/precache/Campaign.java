/*
 * Holds one campaign's banner ID, title, credits, last update time and static content list. The
 * constructor reads them from a JSON-derived map, and toJSONString writes them back out. Both
 * sides use the same key constants, so the JSON text can be parsed into a map and passed to the
 * constructor again.
 */
package com.lanrania.sdk.android.precache;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;

/**
 * Its JSON form holds the keys that the constructor reads, so a stored campaign can be rebuilt.
 */
public class Campaign implements JSONAware {

	private static final String BANNER_ID = "bannerID";
    private static final String TITLE = "title";
    private static final String CREDITS = "credits";
    private static final String LAST_UPDATE_TIME = "lastUpdateTime";
    private static final String STATIC_CONTENT = "staticContent";
	/************************************VARIABLES************************************/
    private long _bannerID;
    private String _title;
    private long _credits;
    private String _lastUpdateTime;
    private List<String> _staticContent;
    
    /************************************CONSTRUCTORS************************************/
    
    public Campaign(Map<String, Object> jsonObjMap){
        // The map must hold Long values under bannerID and credits: an absent key unboxes null and
        // throws NullPointerException, and an Integer value throws ClassCastException.
        setBannerID((Long)jsonObjMap.get(BANNER_ID));
        setTitle((String)jsonObjMap.get(TITLE));
        setCredit((Long)jsonObjMap.get(CREDITS));
        setLastUpdateTime((String)jsonObjMap.get(LAST_UPDATE_TIME));
        // The list is kept by reference, not copied.
        setStaticContent((List<String>)jsonObjMap.get(STATIC_CONTENT));
    }
    
	/**
	 * The ID is stored as a long, but callers get its decimal text; for example, 1042 gives
	 * "1042".
	 */
	public String getBannerID() {
		return String.valueOf(this._bannerID);
	}

	public void setBannerID(long _bannerID) {
		this._bannerID = _bannerID;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String _title) {
		this._title = _title;
	}

	public long getCredit() {
		return _credits;
	}

	public void setCredit(long _credits) {
		this._credits = _credits;
	}

	public String getLastUpdateTime() {
		return _lastUpdateTime;
	}

	public void setLastUpdateTime(String _lastUpdateTime) {
		this._lastUpdateTime = _lastUpdateTime;
	}

	public List<String> getStaticContent() {
		return _staticContent;
	}

	public void setStaticContent(List<String> _staticContent) {
		this._staticContent = _staticContent;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String toJSONString() {
		JSONObject jsonObj = new JSONObject();
		// The longs are boxed here, and json-simple parses integers back as Long, so the
		// constructor's casts hold on a round trip.
		jsonObj.put(BANNER_ID, _bannerID);
		jsonObj.put(TITLE, _title);
		jsonObj.put(CREDITS, _credits);
		jsonObj.put(LAST_UPDATE_TIME, _lastUpdateTime);
		jsonObj.put(STATIC_CONTENT, _staticContent);
		return jsonObj.toJSONString();
	}
    
    
}
