/*
 * Keeps an on-disk cache of ad campaign folders and shared asset files under a "BC" directory in
 * the app's external cache, along with bookkeeping in two private preference files. Each campaign
 * occupies a subdirectory named by its id, while global assets are plain files directly under BC.
 * Maps and lists are stored as JSON strings through json-simple, and each collection setter
 * rewrites the whole value, so callers read a collection, change it and write it back; a
 * ParseException on read yields an empty collection. The status list drives getNextCampaignToPlay,
 * which records the chosen id and position for later reads, and deleteCampaignSync ties the disk,
 * timestamp and status records together when a campaign is dropped.
 */
package com.lanrania.sdk.android.precache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.lanrania.sdk.android.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CacheManager {

    private static final String TAG = "CacheManager";
    /**
     * Name of the preferences file holding campaign timestamps, asset lists, the status list, the
     * current played campaign, the user id, the application key and the blocking campaigns;
     * clearing it drops all of these at once.
     */
    private final String SHARED_PREFERENCES_CAMPAIGNS = "shared_preferences_campaigns";
    /**
     * Name of the second preferences file, which holds only the global asset name-to-path map
     * under GLOBAL_ASSETS_MAP.
     */
    private final String SHARED_PREFERENCES_GLOBAL_ASSETS = "shared_preferences_global_assets";
    private final String CAMPAIGNS_MAP = "campaigns_map";
    private final String GLOBAL_ASSETS_MAP = "global_assets_map";
    private final String CAMPAIGNS_ASSETS_MAP = "campaigns_assets_map";
    /**
     * The value stored under this key is a JSON array of single-entry objects, each mapping one
     * campaign id to one of the CAMPAING_STATUS_ values.
     */
    private final String CAMPAIGNS_STATUS_MAP = "campaigns_status_map";
    private final String CURRENT_PLAYED_CAMPAIGN_ID = "current_played_campaign_id";
    private final String CURRENT_PLAYED_CAMPAIGN_POSITION = "current_played_campaign_position";
    private final String USER_ID = "user_id";
    private final String APPLICATION_KEY = "application_key";
    private final String BLOCKING_CAMPAIGNS = "blocking_campaigns";
    /**
     * Read again at each instance availability check, so later mount changes are seen.
     */
    private String state = Environment.getExternalStorageState();
    /**
     * Set only by createRootDirectory when external storage is available; otherwise it stays null.
     */
    private String rootDirectoryPath;
    private Context mContext;
    /**
     * Reassigned on every preference access, so it only holds whichever file was opened last and
     * carries no state between calls.
     */
    private SharedPreferences mSharedPreferences;
    private static final String INDEX_HTML = "index.html";
    public static final String IS_DIRECTORY_NAME = "IS";
    /**
     * Status values stored in the status list; getNextCampaignToPlay picks only entries matching
     * CAMPAING_STATUS_CACHED, ignoring case, and deleteCampaignSync writes
     * CAMPAING_STATUS_DELETED.
     */
    public static final String CAMPAING_STATUS_INIT = "CAMPAING_STATUS_INIT";
    public static final String CAMPAING_STATUS_CACHED = "CAMPAING_STATUS_CACHED";
    public static final String CAMPAING_STATUS_IN_PROGRESS = "CAMPAING_STATUS_IN_PROGRESS";
    public static final String CAMPAING_STATUS_BROKEN = "CAMPAING_STATUS_BROKEN";
    public static final String CAMPAING_STATUS_DELETED = "CAMPAING_STATUS_DELETED";
    public static final String BC_DIRECTORY_NAME = "BC";

    /**
     * Rewritten by every call to the instance isExternalStorageAvailable so they mirror the latest
     * storage state.
     */
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;



    /**
     * Creating an instance tries to create the BC root at once, so getRootDirectoryPath is ready
     * for createCampaignDirectory as long as storage was available at construction.
     */
    public CacheManager(Context c) {
        mContext = c;
        createRootDirectory();
    }

    public void createRootDirectory() {

        if (isExternalStorageAvailable()) {
            File rootDirectory = getDiskCacheDir(mContext,
                    BC_DIRECTORY_NAME);
            if (!rootDirectory.exists()) {
                // mkdir creates only this last level, so the external cache directory must already
                // exist; the path is recorded whether or not mkdir succeeds.
                rootDirectory.mkdir();
            }
            setRootDirectoryPath(rootDirectory.getPath());
        }

    }
    /**
     * Returns null when external storage is not mounted, so callers guard against null; uniqueName
     * may contain separators, as with BC/<id>.
     */
    private File getDiskCacheDir(Context context, String uniqueName) {
        File file = null;

        if (isExternalStorageAvailable()) {
            String cachePath = getExternalCacheDir(context).getPath();
            file = new File(cachePath + File.separator + uniqueName);
        }

        return file;
    }

    private static File getExternalCacheDir(Context context) {

        return context.getExternalCacheDir();
    }

    /**
     * Creates one directory level under the root and returns its path whether it was just created
     * or already existed; createRootDirectory must have set the root path first.
     */
    public String createCampaignDirectory(String folderName){
        File campaignDirectory = new File(getRootDirectoryPath(), folderName);

        if (!campaignDirectory.exists()) {
            campaignDirectory.mkdir();
        }

        return campaignDirectory.getPath();
    }

    public String getRootDirectoryPath() {
        return rootDirectoryPath;
    }

    public void setRootDirectoryPath(String rootDirectoryPath) {
        this.rootDirectoryPath = rootDirectoryPath;
    }

    /**
     * Reads the current state. A read-only mount counts as available but not writeable.
     */
    public boolean isExternalStorageAvailable() {
        state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageWriteable = mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageWriteable = mExternalStorageAvailable = false;
        }
        return mExternalStorageAvailable;
    }

    /**
     * Same mount check as the instance method but uses only locals, so it leaves the instance
     * fields untouched and needs no CacheManager.
     */
    public static boolean isExternalStorageAvailable(Context context) {

        boolean externalStorageAvailable = false;
        boolean externalStorageWriteable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageWriteable = externalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            externalStorageAvailable = true;
            externalStorageWriteable = false;
        } else {
            externalStorageWriteable = externalStorageAvailable = false;
        }
        return externalStorageAvailable;
    }

    /**
     * Read-modify-write of the whole global assets map: an existing key is overwritten with the
     * new path, and the full map is committed again as JSON.
     */
    public void setCachedGlobalAsset(String key, String path) {


        Map<String, String> map = getCachedGlobalAssets();
        map.put(key, path);
        setCachedGlobalAssets(map);


    }



    private void setCachedGlobalAssets(Map<String, String> map) {
        String json = JSONValue.toJSONString(map);
        mSharedPreferences = mContext.getSharedPreferences(
                SHARED_PREFERENCES_GLOBAL_ASSETS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(GLOBAL_ASSETS_MAP, json);
        // commit writes synchronously; its boolean result is not checked.
        editor.commit();

    }

    /**
     * Returns an empty HashMap when nothing was stored or the stored JSON fails to parse; a parsed
     * value is json-simple's JSONObject, itself a mutable HashMap, so callers may change it and
     * pass it back.
     */
    public Map<String, String> getCachedGlobalAssets() {
        String globalAssets = null;

        mSharedPreferences = mContext.getSharedPreferences(
                SHARED_PREFERENCES_GLOBAL_ASSETS,
                Context.MODE_PRIVATE);
        globalAssets = mSharedPreferences.getString(GLOBAL_ASSETS_MAP, null);
        Map<String, String> globalAssetsMap = new HashMap<String, String>();
        JSONParser jsonParser = new JSONParser();
        if (globalAssets != null) {

            try {
                globalAssetsMap = (Map<String, String>) jsonParser.parse(globalAssets);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return globalAssetsMap;
    }

    /**
     * Deletes the entry directly under BC with this name; File.delete removes a file or an empty
     * directory only, and the preference entry is left for removeCachedGlobalAsset.
     */
    public void deleteGlobalAsset(String globalAssetName) {
        File rootDirectory = getDiskCacheDir(mContext,
                BC_DIRECTORY_NAME+File.separator+globalAssetName);

        if (rootDirectory != null && rootDirectory.exists()) {

            rootDirectory.delete();

        }

    }

    public void removeCachedGlobalAsset(String globalAssetName) {

        Map<String, String> map = getCachedGlobalAssets();
        map.remove(globalAssetName);
        setCachedGlobalAssets(map);
    }

    /**
     * Lists only plain files directly under BC, which is where global assets live; campaign
     * subdirectories are skipped, and the list is empty when storage is unavailable or the
     * directory is missing or empty.
     */
    public List<String> getGlobalAssetsListFromCache() {
        List<String> assetsList = new ArrayList<String>();
        File rootDirectory = getDiskCacheDir(mContext,
                BC_DIRECTORY_NAME);
        if (rootDirectory != null) {
            File[] files = rootDirectory.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {

                    if (!f.isDirectory()) {
                        String assetName = f.getName();
                        assetsList.add(assetName);
                    }
                }


            }
        }

        return assetsList;
    }

    /**
     * Synchronized on this instance; returns false when storage is unavailable or no folder exists
     * for the id, otherwise the result of the recursive delete.
     */
    public synchronized boolean deleteCampaign(String bannerID) {

        File rootDirectory = getDiskCacheDir(mContext,
                BC_DIRECTORY_NAME+File.separator+bannerID);

        if (rootDirectory != null && rootDirectory.exists()) {

            return deleteDirectory(rootDirectory);

        }

        return false;
    }

    private void clearCachedGlobalAssets() {
        mSharedPreferences = mContext.getSharedPreferences(
                SHARED_PREFERENCES_GLOBAL_ASSETS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Both preference files are cleared only when the BC directory exists, and they are cleared
     * even if the recursive delete stopped partway; clearing the campaigns file also drops the
     * user id, application key and played-campaign records.
     */
    public void deleteAllCachedData() {
        File rootDirectory = getDiskCacheDir(mContext,
                BC_DIRECTORY_NAME);


        if (rootDirectory != null && rootDirectory.exists()) {

            deleteDirectory(rootDirectory);
            clearCachedCampaigns();
            clearCachedGlobalAssets();
            Logger.i(TAG,"Delete all cache data");

        }

    }

    /**
     * Depth-first: children are deleted before their parent, because File.delete fails on a
     * non-empty directory. The first failing child stops the walk and returns false, so entries
     * already deleted stay gone and the rest remain.
     */
    private static boolean deleteDirectory(File dir) {

        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDirectory(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        Logger.i(TAG, "deleteDirectory("+dir.getName()+")");

        return dir.delete();
    }

    /**
     * Overwrites any existing file and uses the platform default charset. Any exception yields
     * false, and the writer is closed in every case.
     */
    public boolean writeFileToSDCard(String htmlPage, String filePathToWrite) {
        // The path is used as given; if its parent directory does not exist, FileOutputStream
        // throws and the method returns false.
        File f = new File(filePathToWrite);
        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(f))) {
            out.write(htmlPage);
            out.flush();

            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The id goes through String.valueOf, so a null id becomes the key "null"; the whole timestamp
     * map is then rewritten.
     */
    public void setCampaignsTimeStampMap(String bannerID, String timeStamp) {

        Map<String, String> map = getCampaignsTimeStampMap();
        map.put(String.valueOf(bannerID), timeStamp);
        setCachedCampaigns(map);
    }


    /**
     * Same empty-on-missing and empty-on-parse-failure behavior as getCachedGlobalAssets, read
     * from the campaigns preferences file under CAMPAIGNS_MAP.
     */
    public Map<String, String> getCampaignsTimeStampMap() {
        String campaigns = null;
        // The application context and the plain context open the same named preferences file, so
        // methods using either one share the same data.
        mSharedPreferences = mContext.getApplicationContext().getSharedPreferences(
                SHARED_PREFERENCES_CAMPAIGNS,
                Context.MODE_PRIVATE);
        campaigns = mSharedPreferences.getString(CAMPAIGNS_MAP, null);
        Map<String, String> campaignsMap = new HashMap<String, String>();
        JSONParser jsonParser = new JSONParser();
        if (campaigns != null) {

            try {
                campaignsMap = (Map<String, String>) jsonParser.parse(campaigns);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return campaignsMap;
    }

    private void setCachedCampaigns(Map<String, String> map) {
        String json = JSONValue.toJSONString(map);
        mSharedPreferences = mContext.getApplicationContext().getSharedPreferences(
                SHARED_PREFERENCES_CAMPAIGNS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(CAMPAIGNS_MAP, json);
        editor.commit();

    }

    /**
     * Replaces the whole campaign-to-asset-list map; nothing is merged with what was stored
     * before.
     */
    public void setCampaignsAssetsMap(Map<String, List<String>> jsonObject) {
        String json = JSONValue.toJSONString(jsonObject);

        mSharedPreferences = mContext.getApplicationContext().getSharedPreferences(
                SHARED_PREFERENCES_CAMPAIGNS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(CAMPAIGNS_ASSETS_MAP, json);
        editor.commit();

    }

    /**
     * Inner lists come back as json-simple JSONArray objects, which are ArrayLists.
     */
    public Map<String, List<String>> getCampaignsAssetsMap() {
        String campaignsAssets = null;
        mSharedPreferences = mContext.getApplicationContext().getSharedPreferences(
                SHARED_PREFERENCES_CAMPAIGNS,
                Context.MODE_PRIVATE);
        campaignsAssets = mSharedPreferences.getString(CAMPAIGNS_ASSETS_MAP, null);
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        JSONParser jsonParser = new JSONParser();
        if (campaignsAssets != null) {

            try {
                map = (Map<String, List<String>>) jsonParser.parse(campaignsAssets);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return map;
    }


    /**
     * Replaces the whole status list; its order is kept, and that order is what
     * getNextCampaignToPlay scans and what the stored position counts.
     */
    public void setCampaignsStatusList(List<Map<String, String>> jsonObject) {

        String json = JSONValue.toJSONString(jsonObject);

        mSharedPreferences = mContext.getApplicationContext().getSharedPreferences(
                SHARED_PREFERENCES_CAMPAIGNS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(CAMPAIGNS_STATUS_MAP, json);
        editor.commit();

    }

    public List<Map<String, String>> getCampaignsStatusList() {
        String campaignsStatus = null;
        mSharedPreferences = mContext.getApplicationContext().getSharedPreferences(
                SHARED_PREFERENCES_CAMPAIGNS,
                Context.MODE_PRIVATE);
        campaignsStatus = mSharedPreferences.getString(CAMPAIGNS_STATUS_MAP, null);
        List<Map<String, String>> listMap = new ArrayList<Map<String, String>>();
        JSONParser jsonParser = new JSONParser();
        if (campaignsStatus != null) {

            try {
                listMap = (List<Map<String, String>>) jsonParser.parse(campaignsStatus);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return listMap;
    }

    /**
     * Only the first entry holding the id is changed. If no entry holds it, nothing is added and
     * the list is written back unchanged, so a campaign must already be in the list for its status
     * to be set.
     */
    public void updateCampaignStatus(String bannerID, String status) {
        List<Map<String, String>> listMap = getCampaignsStatusList();

        for(Map<String, String> map : listMap){
            if(map.containsKey(bannerID))
            {
                map.put(bannerID,status);
                break;
            }
        }

        setCampaignsStatusList(listMap);
    }

    /**
     * Returns the status from the first entry holding the id, or null when the id is absent or the
     * list is empty or unparsable.
     */
    public String getCampaignStatus(String bannerID){

        String status = null;
        List<Map<String, String>> listMap = getCampaignsStatusList();

        for(Map<String, String> map : listMap){
            if(map.containsKey(bannerID))
            {
                status = map.get(bannerID);
                break;
            }
        }


        return status;

    }

    /**
     * Clears every key in the campaigns preferences file, not just CAMPAIGNS_MAP.
     */
    private void clearCachedCampaigns() {
        mSharedPreferences = mContext.getSharedPreferences(
                SHARED_PREFERENCES_CAMPAIGNS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.clear();
        editor.commit();

    }

    /**
     * Removes only the timestamp entry; the folder on disk and the status entry are left as they
     * are.
     */
    public void removeCachedCampaign(String bannerID) {
        Map<String, String> map = getCampaignsTimeStampMap();
        map.remove(bannerID);
        setCachedCampaigns(map);
    }

    /**
     * Returns 1 when BC/<id> exists as a directory and 0 otherwise, including when storage is
     * unavailable; an empty folder still counts as 1.
     */
    public int isCampaignCached(String bannerID){

        File rootDirectory = getDiskCacheDir(mContext,
                BC_DIRECTORY_NAME+File.separator+bannerID);

        if(rootDirectory != null){
            return rootDirectory.exists() && rootDirectory.isDirectory() ? 1 : 0;
        }

        return 0;
    }

    /**
     * Maps each campaign folder name under BC to the number of entries directly inside it, so a
     * folder with index.html and two images yields 3; plain files under BC are skipped.
     */
    public Map<String, Integer> getCampaignsMapFromCache() {
        Map<String, Integer> campaignsMap = new HashMap<String,Integer>();

        File rootDirectory = getDiskCacheDir(mContext,
                BC_DIRECTORY_NAME);
        if (rootDirectory != null) {
            File[] files = rootDirectory.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {

                    if (f.isDirectory()) {
                        String folderName = f.getName();
                        campaignsMap.put(folderName,f.listFiles().length);
                    }
                }

            }
        }

        return campaignsMap;
    }

    /**
     * Looks only at the top level of the campaign folder and matches the name ignoring case, so
     * Index.HTML qualifies; returns null when storage, the folder or the file is missing.
     */
    public File getCampaignIndexHtmlFileFromCache(String campaignID) {


        File rootDirectory = getDiskCacheDir(mContext,
                BC_DIRECTORY_NAME+File.separator+campaignID);
        if (rootDirectory != null && rootDirectory.exists() && rootDirectory.isDirectory()) {
            File[] files = rootDirectory.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {

                        String fileName = f.getName();
                        if(INDEX_HTML.equalsIgnoreCase(fileName))
                            return f;
                }

            }
        }

        return null;
    }



    public void setCurrentPlayedCampaignID(String id) {

        mSharedPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_CAMPAIGNS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(CURRENT_PLAYED_CAMPAIGN_ID, id);
        editor.commit();

    }

    public String getCurrentPlayedCampaignID(){

        mSharedPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_CAMPAIGNS,
                Context.MODE_PRIVATE);
        String id = mSharedPreferences.getString(CURRENT_PLAYED_CAMPAIGN_ID,null);

        return id;
    }

    /**
     * The stored position is an index into the status list as ordered by setCampaignsStatusList.
     */
    public void setCurrentPlayedCampaignPosition(int position) {

        mSharedPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_CAMPAIGNS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(CURRENT_PLAYED_CAMPAIGN_POSITION, position);
        editor.commit();

    }

    public int getCurrentPlayedCampaignPosition(){

        mSharedPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_CAMPAIGNS,
                Context.MODE_PRIVATE);
        // Defaults to 0 when no position was ever stored, the same value as a real pick of the
        // first entry.
        int position = mSharedPreferences.getInt(CURRENT_PLAYED_CAMPAIGN_POSITION,0);

        return position;
    }

    /**
     * Walks the status list in order and stops at the first entry whose status equals
     * CAMPAING_STATUS_CACHED ignoring case, storing its index and id before returning the id. For
     * [{a: INIT}, {b: CACHED}, {c: CACHED}] it returns b and stores position 1. If nothing
     * qualifies it returns null and leaves the stored id and position as they were.
     */
    public String getNextCampaignToPlay(){

        List<Map<String, String>> listMap = getCampaignsStatusList();
        String campaignID = null;

        if(listMap != null && !listMap.isEmpty()){
            int position = 0;
            for(Map<String, String> map : listMap){

                // each status entry holds a single campaign id -> status pair
                String campaign = map.keySet().iterator().next();
                String status = map.get(campaign);
                if(CAMPAING_STATUS_CACHED.equalsIgnoreCase(status))
                {
                    campaignID = campaign;
                    setCurrentPlayedCampaignPosition(position);
                    setCurrentPlayedCampaignID(campaignID);
                    break;
                }
                // Counts every entry passed over, not just cached ones, so the position is the
                // index in the full list.
                position ++;
            }

        }

        return campaignID;
    }

    /**
     * Kept in the campaigns preferences file, so deleteAllCachedData erases it along with campaign
     * data.
     */
    public void setUserID(String value) {
        mSharedPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_CAMPAIGNS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(USER_ID, value);
        editor.commit();
    }

    public String getUserID() {
        mSharedPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_CAMPAIGNS,
                Context.MODE_PRIVATE);
        String userID = mSharedPreferences.getString(USER_ID,null);

        return userID;
    }

    public void setApplicationKey(String value) {
        mSharedPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_CAMPAIGNS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(APPLICATION_KEY, value);
        editor.commit();
    }

    public String getApplicationKey() {
        mSharedPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_CAMPAIGNS,
                Context.MODE_PRIVATE);
        String applicationKey = mSharedPreferences.getString(APPLICATION_KEY,null);

        return applicationKey;
    }

    /**
     * Replaces the stored blocking campaigns with the queue's current contents in iteration order.
     */
    public void setBlockingCampaignsArray(BlockingQueue<Campaign> list) {
        // A queue is no List to json-simple, so it is copied into one to be written as a JSON array.
        String json = JSONValue.toJSONString(new ArrayList<Campaign>(list));
        mSharedPreferences = mContext.getApplicationContext().getSharedPreferences(
                SHARED_PREFERENCES_CAMPAIGNS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(BLOCKING_CAMPAIGNS, json);
        editor.commit();
    }

    /**
     * Returns an empty list when nothing was stored or the stored text fails to parse.
     */
    public List<Campaign> getBlockingCampaignsArray() {
        String campaigns = null;
        mSharedPreferences = mContext.getApplicationContext().getSharedPreferences(
                SHARED_PREFERENCES_CAMPAIGNS,
                Context.MODE_PRIVATE);
        campaigns = mSharedPreferences.getString(BLOCKING_CAMPAIGNS, null);
        List<Campaign> campaignsList = new ArrayList<Campaign>();
        JSONParser jsonParser = new JSONParser();
        if (campaigns != null) {

            try {
                // Each stored JSON object is rebuilt into a Campaign.
                for (Map<String, Object> campaign : (List<Map<String, Object>>) jsonParser.parse(campaigns)) {
                    campaignsList.add(new Campaign(campaign));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return campaignsList;
    }

    /**
     * Removes a campaign in three steps: its folder, its timestamp entry, then its status set to
     * DELETED. The status entry is kept rather than removed, so getCampaignStatus still reports it
     * while getNextCampaignToPlay passes over it. The folder delete's result is ignored, so the
     * bookkeeping changes even if files remain.
     */
    public void deleteCampaignSync(String campaignIdToRemove) {
        deleteCampaign(campaignIdToRemove);
        removeCachedCampaign(campaignIdToRemove);
        updateCampaignStatus(campaignIdToRemove,CAMPAING_STATUS_DELETED);
    }
}
