package com.lanrania.sdk.android.precache;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lanrania.sdk.android.Logger;
import com.lanrania.sdk.android.LanraNiaPublisherAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that takes the parsed init response, reconciles the disk cache with it, downloads
 * global assets and campaign static files, and reports progress to the listener through
 * downloadHandler.
 */
public class DownloadManager {

	private final String TAG = "DownloadManager";
	
	private static final String ERROR_DESCRIPTION_TIME_OUT	= "init BrandConnect failed with timeout";
	private static final int ERROR_CODE_TIME_OUT 			= 10001;
	
	
	private static final String PROTOCOL = "http://";
	private static final String DOMAIN = "/api/v1/mobileSDKLog.php?";
	private static final String BANNER_ID = "bannerid";
	private static final String SHA1 = "s";
	private static final String TYPE = "type";
	private static final String BROKEN_ASSET = "brokenAsset";
	
	private static final String BROKEN_STATIC_ASSET_TYPE = "1";
	private static final String BROKEN_GLOBAL_ASSET_TYPE = "2";
	
	private static final String SSA_MOBILE_SDK_SECRET_KEY = "ssa_mobile_sdk_secret_key";
	
	public static final String UTF8_CHARSET = "UTF-8";
	
	private static final int OPERATION_TIMEOUT = 10000;
	
	public static final int MESSAGE_MALFORMED_URL_EXCEPTION = 1004;
	
	public static final int MESSAGE_HTTP_NOT_FOUND = 1005;
	
	public static final int MESSAGE_HTTP_EMPTY_RESPONSE = 1006;
	
	public static final int MESSAGE_EMPTY_URL = 1007;
	
	public static final int MESSAGE_SOCKET_TIMEOUT_EXCEPTION = 1008;
	
	public static final int MESSAGE_IO_EXCEPTION = 1009;
	
	public static final int MESSAGE_URI_SYNTAX_EXCEPTION = 1010;
		
	public static final int MESSAGE_GENERAL_HTTP_ERROR_CODE = 1011;
	
	public static final int MESSAGE_NUM_OF_BANNERS_TO_INIT_SUCCESS = 1012;
	
	public static final int MESSAGE_NUM_OF_BANNERS_TO_CACHE = 1013;
	
	public static final int MESSAGE_INIT_BC_FAIL = 1014;
	
	public static final int MESSAGE_ZERO_CAMPAIGNS_TO_INIT_SUCCESS = 1015;
	
	/**
	 * Set by a failed download or by stopDownloadingProcess, cleared by validateCampaigns and
	 * resumeDownloadingProcess. It is checked only at the start of downloadCampaignSync, so a
	 * campaign already downloading runs to its end.
	 */
	private boolean stopPreCachingProcess = false;
	
	public static final String CAMPAIGNS = "campaigns";
	
	public static final String GLOBAL_ASSETS = "globalAssets";
	
	public static final String SETTINGS 	 = "settings";
	
	private List<Map<String, Object>> mCampaigns;
	private Map<String, Object> mSettings;
	private List<String> mGlobalAssets;
	private List<Campaign> mCampaignsList;
	private Context mContext;
	private static DownloadManager mDownloadManager;
	private List<Campaign> campaignsToDownload = new ArrayList<Campaign>();
	private long numOfBannersToCache;
	private long numOfBannersToInitSuccess;
	private boolean isPurgeCacheOnInit;
	private long connectionRetries;
	private List<String> globalAssetsToDownload;
	private List<Campaign> mSlidingWindowCampaignsList;
	private ExecutorService campaignThreadPool;
	public static long slidingWindowSize;
	public int nextPlayingCampaignPosition;
	/**
	 * Makes sure at most one of the init-success or zero-campaigns messages is sent per round;
	 * validateCampaigns resets it.
	 */
	private boolean isNumOfBannersToInitSuccessTriggered = false;
	
	private BlockingQueue<String> mBlockingStaticContent;
	private BlockingQueue<Campaign> mBlockingCampaigns ;
	private BlockingQueue<String> mBlockingGlobalAssets;
	
	/**
	 * Non-null while a campaign download is in flight; downloadCampaign starts a new one only
	 * while this is null.
	 */
	private Object campaignDownloadObject;
	
	private CacheManager mCacheManager;
	
	public interface OnPreCacheCompletion {

		/*
		 * Call back only when we have to notify user 
		 * that he can receive callback to
		 * 1) onNumOfBannersToInitSuccess event
		 * 2) onNumOfBannersToCache event
		 * 3) onPreCacheFinished event
		 */
		
		public void onPreCacheComplete();
		
		public void onNumOfBannersToCacheComplete();
		
		public void onNumOfBannersToInitSuccessComplete(int mCampaignsLoaded);
		
		public void onInitBCFail(String errMsg);
	}

	
	private DownloadManager (Context applicationContext){
		mContext  = applicationContext;
	}
	
	/**
	 * The first context passed wins; later arguments are ignored until release clears the
	 * instance.
	 */
	public static synchronized DownloadManager getInstance(Context applicationContext	){
		if ( mDownloadManager == null){
			mDownloadManager = new DownloadManager(applicationContext);
		}
		return mDownloadManager;
	}
	
		/*
	 * Injects the static parsed response to the Download manager
	 */
	public void InitDownloadManager(Map<String, Object> mResultMap){
		// The cache manager must exist before parseResponse, which may purge the cache and then
		// writes the assets map and status list through it.
		mCacheManager = new CacheManager(mContext);
		parseResponse(mResultMap);
	}
	
	
	/*
	 * Validate cached content
	 */
	public void validateCachedData(){
		
		// validateGlobalAssets fills globalAssetsToDownload, which downloadGlobalAssets reads, so
		// validation must finish before downloads start.
		validateCampaigns();
		validateGlobalAssets();
	}
	
	
	/*
	 * Validate campaigns of last response, 
	 * with campaings cached on disk (if exists)
	 */
	private void validateCampaigns(){
		
		// Reset both flags so this round can fire its callbacks once and downloads can restart.
		setIsNumOfBannersToInitSuccessTriggered(false);
		//Re-Start Downloading from disk
		stopPreCachingProcess = false;
		
		// Building Campaigns Map
		Map<String,String> jsonSlidingWindowCampaigns	  = convertListToLongMap(getmSlidingWindowCampaignsList());		
		Map<String, String> campaignsTimeStampMap 		  = mCacheManager.getCampaignsTimeStampMap();		
		Map<String,Integer> cachedCampaigns 			  = mCacheManager.getCampaignsMapFromCache();	
			
		/*
		 * Run through the list of locally cached campaigns
		 * A cached campaign is deleted from cache if it is no longer
		 * in the sliding window, or if its LastUpdateTime has changed
		 */
		
		for( Map.Entry<String, Integer> entry : cachedCampaigns.entrySet()){
			
			boolean exist = jsonSlidingWindowCampaigns.containsKey(entry.getKey());
			
			if (! exist){
				//campaign was removed, delete from cache
				mCacheManager.removeCachedCampaign(entry.getKey());
				mCacheManager.deleteCampaign(entry.getKey());
				
				//update campaign status to "Deleted"
				mCacheManager.updateCampaignStatus(entry.getKey(), CacheManager.CAMPAING_STATUS_DELETED);
				
			}else{
				
				String campaignTimeStamp 		= campaignsTimeStampMap.get(entry.getKey());
				String jsonCampaignTimeStamp 	= jsonSlidingWindowCampaigns.get(entry.getKey());
				
				// A cached campaign with no stored time stamp is left alone: neither deleted nor
				// marked cached.
				if (! TextUtils.isEmpty(campaignTimeStamp)){
					
					//in case campaigns is Expired
					if (! (campaignTimeStamp.equalsIgnoreCase(jsonCampaignTimeStamp)) ){
						
						mCacheManager.removeCachedCampaign(entry.getKey());
						mCacheManager.deleteCampaign(entry.getKey());
						
						//update campaign status to "Deleted"
						mCacheManager.updateCampaignStatus(entry.getKey(), CacheManager.CAMPAING_STATUS_DELETED);	

					}else{
						mCacheManager.updateCampaignStatus(entry.getKey(), CacheManager.CAMPAING_STATUS_CACHED);
					}
				}
			}
		}
	}
	
	/*
	 * Validate global asset
	 */
	private void validateGlobalAssets(){
		
		//Create String Map for comparing json to cache content
		Map<String,String> jsonGlobalAssets 				= convertListToStringMap(getmGlobalAssets());
		// Matching is by encoded file name, the keys of jsonGlobalAssets; two URLs with the same
		// last path segment collapse into one entry.
		List<String> cachedGlobalAssetsFromDisk 			= mCacheManager.getGlobalAssetsListFromCache();
					
		
		//Clear cached global assets, which are no longer in json
		for (String asset : cachedGlobalAssetsFromDisk){
			
			boolean exist = jsonGlobalAssets.containsKey(asset);
			
			if (!exist){
				//we need to delete the asset from cache
				mCacheManager.deleteGlobalAsset(asset);
			}
		}
		
		// Parsing the Global Assets from json response
		globalAssetsToDownload = new ArrayList<String>();
		
		
		/*
		 * For each global asset in json, check if it
		 * already exists in cache. if not:
		 * add it to the list of global assets to download
		 */
		for( Map.Entry<String, String> entry : jsonGlobalAssets.entrySet()){
			
			// A file-name match alone skips the download, even if the rest of the URL changed.
			boolean exist = cachedGlobalAssetsFromDisk.contains(entry.getKey());
			
			if (!exist){
				// The full URL is queued, not the file name.
				globalAssetsToDownload.add(entry.getValue());
			}
		}
	}
	
	/*
	 * Parse advanced response json 
	 */
	
	@SuppressWarnings("unchecked")
	private void parseResponse(Map<String, Object> mResultMap){
		
		// Campaigns holds the entire content of JSon 
		mCampaigns = (List<Map<String, Object>>) mResultMap.get(CAMPAIGNS);
		
		// Settings holds the settings of response
		mSettings = (Map<String, Object>) mResultMap.get(SETTINGS);
		
		// numOfBannersToCache 		= settings of response
		setNumOfBannersToCache			((Long)mSettings.get("numOfBannersToCache"));
		
		// numOfBannersToInitSuccess = settings of response
		setNumOfBannersToInitSuccess	((Long)mSettings.get("numOfBannersToInitSuccess"));
		
		// purgeCacheOnInit 			= settings of response
		setPurgeCacheOnInit			((Boolean)mSettings.get("purgeCacheOnInit"));
		
		// connectionRetries 		= settings of response
		setConnectionRetries			((Long)mSettings.get("connectionRetries"));
		
		// Parsing the Global Assets from json response
		setmGlobalAssets((List<String>) mResultMap.get(GLOBAL_ASSETS));	
		
		//Sliding Window Size
		slidingWindowSize = getNumOfBannersToCache();
		
		// The purge runs before buildCampaigns writes the new assets map and status list.
		if (isPurgeCacheOnInit()){
			// delete all legacy cached content
			mCacheManager.deleteAllCachedData();
		}
		
		// Loop through response and build "live" campaigns
		buildCampaigns(mCampaigns);
	}
	
	/*
	 * Loop on list of campaigns objects, 
	 * and create active campaigns array  
	 */
	@SuppressWarnings("unchecked")
	private void buildCampaigns(List<Map<String, Object>> campaigns){
		
		Map<String, List<String>> campaignsAssetsMap = new HashMap<String, List<String>>();
		List<Map<String, String>> campaignsStatusList = new ArrayList<Map<String, String>>();
				
		//Re-Create campaigns list
		mCampaignsList = new ArrayList<Campaign>();
		
		mSlidingWindowCampaignsList = new ArrayList<Campaign>();
		// Null or empty campaigns leave both lists empty; the cache manager still receives an
		// empty map and list.
		if(campaigns!= null && campaigns.size() > 0){
			for (Map<String, Object> obj: campaigns){
				
				//Create a campaign
				Campaign newCampaign = new Campaign(obj);
				
				//Add newly created campaign to campaignsList
				mCampaignsList.add(newCampaign);
				
				List<String> list = newCampaign.getStaticContent();
				if (list != null && !list.isEmpty()) {
					// Campaigns without static content get no map entry; the worker then uses an
					// empty list for them.
					campaignsAssetsMap.put(newCampaign.getBannerID(), list);
				}
				
				Map<String, String> map = new HashMap<String, String>();
				map.put(newCampaign.getBannerID(), CacheManager.CAMPAING_STATUS_INIT);
				campaignsStatusList.add(map);
				
				//Construct a Sliding Window Campaign List
				if (mSlidingWindowCampaignsList.size() < numOfBannersToCache){
					mSlidingWindowCampaignsList.add(newCampaign);
				}
			}			
		}
		
		mCacheManager.setCampaignsAssetsMap(campaignsAssetsMap);
		mCacheManager.setCampaignsStatusList(campaignsStatusList);
		setmCampaignsList(mCampaignsList);
	}
	
	public List<Campaign> getmCampaignsList() {
		return mCampaignsList;
	}

	public void setmCampaignsList(List<Campaign> mCampaignsList) {
		this.mCampaignsList = mCampaignsList;
	}
	
	public List<Campaign> getmSlidingWindowCampaignsList() {
		return mSlidingWindowCampaignsList;
	}

	public void setmSlidingWindowCampaignsList(
			List<Campaign> mSlidingWindowCampaignsList) {
		this.mSlidingWindowCampaignsList = mSlidingWindowCampaignsList;
	}
	

	public List<String> getmGlobalAssets() {
		return mGlobalAssets;
	}

	public void setmGlobalAssets(List<String> mGlobalAssets) {
		this.mGlobalAssets = mGlobalAssets;
	}

	public long getNumOfBannersToCache() {
		return numOfBannersToCache;
	}

	public void setNumOfBannersToCache(long numOfBannersToCache) {
		this.numOfBannersToCache = numOfBannersToCache;
	}

	public long getNumOfBannersToInitSuccess() {
		return numOfBannersToInitSuccess;
	}

	public void setNumOfBannersToInitSuccess(long numOfBannersToInitSuccess) {
		this.numOfBannersToInitSuccess = numOfBannersToInitSuccess;
	}

	public boolean isPurgeCacheOnInit() {
		return isPurgeCacheOnInit;
	}

	public void setPurgeCacheOnInit(boolean isPurgeCacheOnInit) {
		this.isPurgeCacheOnInit = isPurgeCacheOnInit;
	}

	public long getConnectionRetries() {
		return connectionRetries;
	}

	public void setConnectionRetries(long connectionRetries) {
		this.connectionRetries = connectionRetries;
	}
	
	
	/*
	 * Loops on the campaign list, filters only non cached campaigns
	 * and starts a campaign download
	 */
	public void downloadCampaigns(){
		
		//Download campaigns only in case they are not cached yet
		campaignsToDownload = getmCampaignsList();
		
		List<Campaign> nonCachedCampaigns = new ArrayList<Campaign>();
		
		for (Campaign campaign:campaignsToDownload)
		{
			// 0 means not cached; any other value counts as cached.
			int cached =  mCacheManager.isCampaignCached(campaign.getBannerID());
			//Add campagins to download list if they have not been already downloaded
			if (cached == 0) {
				nonCachedCampaigns.add(campaign);
			}
		}
		
		//Clear the list of blocking campaings
		if(mBlockingCampaigns != null){
			mBlockingCampaigns.clear();
		}
		//Set the blocking queue
		
		if( nonCachedCampaigns.size() > 0){
			// Capacity equals the list size, so addAll always fits. With nothing to download the
			// old queue stays, already cleared, or null.
			mBlockingCampaigns 	= new ArrayBlockingQueue<Campaign>(nonCachedCampaigns.size());
			mBlockingCampaigns.addAll(nonCachedCampaigns);
		}
		
		// If enough campaigns are already on disk, init success is reported before any download,
		// e.g. numOfBannersToInitSuccess 2 with 3 cached campaigns.
		if (getNumOfBannersToInitSuccess() <= mCacheManager.getCampaignsMapFromCache().size() && ! isNumOfBannersToInitSuccessTriggered()){
			setIsNumOfBannersToInitSuccessTriggered(true);
			downloadHandler.sendEmptyMessage(MESSAGE_NUM_OF_BANNERS_TO_INIT_SUCCESS);
		}
		
		//start a campaign download
		downloadCampaign();
	}
	
	/**
	 * Only one campaign downloads at a time; a call while one is in flight does nothing. The check
	 * and the start are one step, so the main thread and a finishing worker can't both start one.
	 */
	public synchronized void downloadCampaign(){
		if (campaignDownloadObject == null ){
			downloadCampaignSync();
		}
	}
	
	/*
	 * Download one campaign at a time, and then moves on
	 * until all campaigns in the queue are synced down
	 */
	private void downloadCampaignSync(){
		
		//Create the lock
		
		campaignDownloadObject = new Object();
		
		// Offline: the in-flight marker is cleared and no callback is sent.
		if ( Utils.isOnline(mContext) == false ){
			campaignDownloadObject = null;
		}
		else
		{
			
			if ( stopPreCachingProcess ) {
				campaignDownloadObject = null;
				return;
			}
				
				
			//fetch campaign from blocking queue
			if(mBlockingCampaigns != null && mBlockingCampaigns.peek() != null){
			
				Logger.i(TAG, "Num Of Banners To Cache: " +getNumOfBannersToCache()+ " Campaigns Time Stamp Map:"+ mCacheManager.getCampaignsTimeStampMap().size());
				// Downloads stop once numOfBannersToCache campaigns are committed in the time
				// stamp map, e.g. 3 to cache and 3 stored.
				if (getNumOfBannersToCache() > mCacheManager.getCampaignsTimeStampMap().size()){
					for (Campaign campaign : mBlockingCampaigns) {
						// get first non cached campaign
						int cached = mCacheManager.isCampaignCached(campaign.getBannerID());
						if (cached == 0) {
							// Every cached campaign before this one was polled off, so poll
							// returns the campaign just checked.
							Runnable worker = new SingleCampaignWorkerThread(mBlockingCampaigns.poll());
							// The worker runs on its own thread; returning here leaves the marker
							// set so no second campaign starts.
							new Thread(worker).start();
							return;
						}
						else{
							// When every remaining campaign is cached the queue is drained and the
							// loop ends without any callback.
							mBlockingCampaigns.poll(); //unread head
							campaignDownloadObject = null;
						}
					}
				}
				else{
					campaignDownloadObject = null;
				}
			}
			else {
				// Queue empty: report init success if anything is cached, otherwise zero
				// campaigns, once per round.
				campaignDownloadObject = null; // no more campaigns in blocking queue

				
				Map<String,Integer> cachedCampaigns = mCacheManager.getCampaignsMapFromCache();
				
				if (! cachedCampaigns.isEmpty()){ //check Num Of Banner To SDK
					if (! isNumOfBannersToInitSuccessTriggered()){
						setIsNumOfBannersToInitSuccessTriggered(true);
						downloadHandler.sendEmptyMessage(MESSAGE_NUM_OF_BANNERS_TO_INIT_SUCCESS);
					}
				} else {
					//Show to user that there is no campaigns available
					if (! isNumOfBannersToInitSuccessTriggered()){
						setIsNumOfBannersToInitSuccessTriggered(true);
						downloadHandler.sendEmptyMessage(MESSAGE_ZERO_CAMPAIGNS_TO_INIT_SUCCESS);
					}
				}
			}
		}
	}
	
	/*
	 * Once campaign is detected, 
	 * start downloading its static content files
	 * 	Scan entire list of static content urls
	 * 	create unique names for them
	 * 	start cache them on disk
	 */
	public class SingleCampaignWorkerThread implements Runnable {
		
		private Campaign mCampaign;
		private List<String> mStaticContent;
		private boolean downloadCompleted = true;
		private boolean deleteCampaign = false;
		
		public SingleCampaignWorkerThread(Campaign campaign) {
			mCampaign  = campaign;
			
			/*Fetch campaign assets from CAMPAIGNS_ASSETS_MAP*/ 
			if (mCampaign != null){
				Map<String, List<String>> map = mCacheManager.getCampaignsAssetsMap();
				List<String> staticContent = map.get(mCampaign.getBannerID());
				
				if (staticContent == null){
					mStaticContent = new ArrayList<String>();
				}else{
					mStaticContent = staticContent;
				}
		        
		        
				if( mStaticContent.size()>0) {
					// This queue is a field of the outer class and each new worker replaces it.
					mBlockingStaticContent  = new ArrayBlockingQueue<String>(mStaticContent.size());
					mBlockingStaticContent.addAll(mStaticContent);
				}
			}
		}

		@Override
		public void run() {
			// The worker requires a non-null campaign: its banner ID is read before any check.
			Logger.i(TAG, "Start of downloading campaign "+ mCampaign.getBannerID());
			
			String campaignID = "Empty campaign ID";
			String campaignFolderDirName = "Empty campaign folder dir name";
			
			if(mCampaign != null){
				campaignID = mCampaign.getBannerID();
				campaignFolderDirName = mCacheManager.createCampaignDirectory(campaignID);
				}
			// With no static content nothing is downloaded, and the campaign is committed as below.
			if (mStaticContent != null) {
					
					mCacheManager.updateCampaignStatus(campaignID, CacheManager.CAMPAING_STATUS_IN_PROGRESS);
					
					//Executor Service start
					campaignThreadPool = Executors.newFixedThreadPool(Math.max(1, mStaticContent.size()));
					CompletionService<List<Object>> pool = new ExecutorCompletionService<List<Object>>(campaignThreadPool); 
					
					for (String link : mStaticContent){
						String fileName = createFileNameFromUrl(link);			
						pool.submit( new FileWorkerThread(link, campaignFolderDirName, fileName, getConnectionRetries(), campaignID) );	
					}
					
					List<Object> failedResult = null;
					
					// Results arrive in completion order; the first non-200 result stops
					// collection and later results are not read.
					for (String link : mStaticContent){
						List<Object> result;
						try {
							result = pool.take().get();
							int code = (Integer) result.get(1);
							if (code == HttpURLConnection.HTTP_OK){
								//File downloaded successfully
							}
							else{
								failedResult = result;
								break;
							}
						} catch (InterruptedException e) {
							// The interrupt flag is set again and the loop moves on to the next
							// result.
							Thread.currentThread().interrupt();
						} catch (ExecutionException e) {
							Thread.currentThread().interrupt();
						}
					}
					
					campaignThreadPool.shutdown();
			        try {
						// Waits with no limit for running downloads; each attempt is bounded only
						// by the connect and read timeouts.
						campaignThreadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
					} catch (InterruptedException e) {
					}
		 
			        // isShutdown is always true after shutdown, so this block always runs.
			        if (campaignThreadPool.isShutdown()) {
					//finished all threads
					if ( failedResult != null ){
						
						String url = (String) failedResult.get(0);
						int code = (Integer) failedResult.get(1);
						
						// The cases fall through: every fatal code ends in the same delete, broken
						// status and report.
						switch ( code ){
							case HttpURLConnection.HTTP_NOT_FOUND:
								//Fatal Error
							case MESSAGE_MALFORMED_URL_EXCEPTION:
								//Fatal Error
							case MESSAGE_HTTP_NOT_FOUND:
								//Fatal Error
								
							case MESSAGE_HTTP_EMPTY_RESPONSE:
								//Fatal Error
								
							case MESSAGE_URI_SYNTAX_EXCEPTION:
								//Fatal Error
								
							case MESSAGE_GENERAL_HTTP_ERROR_CODE:
								//Fatal Error
								mCacheManager.deleteCampaign(mCampaign.getBannerID());
								mCacheManager.removeCachedCampaign(mCampaign.getBannerID());
								mCacheManager.updateCampaignStatus(mCampaign.getBannerID(), CacheManager.CAMPAING_STATUS_BROKEN);
								
								// Keeping this false keeps the time stamp out, so the campaign
								// does not count as cached.
								downloadCompleted = false;
								
								//encrypt secret key
								String secretKey = mCampaign.getBannerID() + SSA_MOBILE_SDK_SECRET_KEY;
								// The key is the banner ID followed by the constant; a null result
								// is sent as an empty s parameter.
								byte[] sha1Array =Utils.encrypt(secretKey);
								final String sha1 = (sha1Array != null)? String.format("%040x", new BigInteger(1, sha1Array)) : "";
								
								//Fire Log Broken Asset Request 
								Runnable task = new Runnable() {
								    @Override 
								    public void run() { 
								    	brokenAssetRequest(LanraNiaPublisherAgent.SERVICE_HOST_NAME + DOMAIN, mCampaign.getBannerID(), sha1, BROKEN_STATIC_ASSET_TYPE, url );
								    } 
								};
								
								// The report goes on its own thread so the worker does not wait
								// for it.
								new Thread(task).start();
								campaignThreadPool.shutdownNow();
								break;
								
							case MESSAGE_IO_EXCEPTION:
								//Ephemeral File failure - Stop pre caching process
							case MESSAGE_SOCKET_TIMEOUT_EXCEPTION:
								//Ephemeral File failure - Stop pre caching process								
								
								//Don't download the rest of the files
								if(! isNumOfBannersToInitSuccessTriggered()){
									downloadHandler.sendEmptyMessage(MESSAGE_INIT_BC_FAIL);
								}
								
								//turn on "DELETE CAMPAIGNS" flag for this campaign so eventually 
								//this code will write it as "deleted" in DB
								deleteCampaign = true;
								
								//Delete all files of this campaign in memory
								mCacheManager.deleteCampaignSync(mCampaign.getBannerID());
								
								// The next downloadCampaignSync returns without starting a
								// campaign, until resume or a new validation.
								stopPreCachingProcess = true;
							
								downloadCompleted = false;
								
								//Stop the threads from running inside this pool
								campaignThreadPool.shutdownNow();
								break;
							// Any other non-200 code, e.g. 1007 for an empty URL, leaves
							// downloadCompleted true and the campaign is committed.
							default:
								
						}
					}
					
					Logger.i(TAG, "End of downloading campaign "+ mCampaign.getBannerID());
						//If no failure occurred for all files
						if(downloadCompleted){
							//Commit to Disk the campaignID
							mCacheManager.setCampaignsTimeStampMap(mCampaign.getBannerID(),mCampaign.getLastUpdateTime());
							
							//update campaign status to "Cached"
							mCacheManager.updateCampaignStatus(mCampaign.getBannerID(), CacheManager.CAMPAING_STATUS_CACHED);				
						}
				
						//In case "Delete Campaign was determined, delete campaign files
						if(deleteCampaign){
							mCacheManager.deleteCampaignSync(mCampaign.getBannerID());
						}
						
						//Notify user that cache Num Of Banner To Init Success has been reached
						if (getNumOfBannersToInitSuccess() <= mCacheManager.getCampaignsTimeStampMap().size() && ! isNumOfBannersToInitSuccessTriggered()){
							setIsNumOfBannersToInitSuccessTriggered(true);
							downloadHandler.sendEmptyMessage(MESSAGE_NUM_OF_BANNERS_TO_INIT_SUCCESS);
						}
						
						//Notify user that cache Num Of Banner To Cache has been reached
						campaignDownloadObject = null;
						Logger.i(TAG, "Num Of Banners To Cache: " +getNumOfBannersToCache()+ " Campaigns Time Stamp Map:"+ mCacheManager.getCampaignsTimeStampMap().size());
						// Keep chaining until numOfBannersToCache campaigns are committed, then
						// report cache complete. This also runs after a failure.
						if (getNumOfBannersToCache()> mCacheManager.getCampaignsTimeStampMap().size()){
							downloadCampaign();
						}
						else{
							downloadHandler.sendEmptyMessage(MESSAGE_NUM_OF_BANNERS_TO_CACHE);
						}
				}
			}
		}
	}
	
	/*
	 * Execute a GET request to download an
	 * Asset from a host, and creates its file on disk
	 */
	public List<Object> downloadContent(String url, String dir, String fileName, String folderName, int tryNumber) {	
		
		Logger.i("File Download", "Folder: "+folderName +", Try: "+ tryNumber + ", File: " + fileName  );
		/*
		 * By default, 
		 * GZIP compression is enabled for all HttpURLConnection requests.
		 */
		List<Object> results = new ArrayList<Object>();
		File outputFile = null;
		FileOutputStream fos = null;
		InputStream is = null;
		HttpURLConnection connection = null;
		
		int responseCode = 0;
		
		if (TextUtils.isEmpty(url)){
			results.add(url);
			responseCode = MESSAGE_EMPTY_URL;
			results.add(responseCode);
			return results;
		}
		
		try {
			URL mUrl = new URL( url );
			// Only checks URI syntax; a failure becomes 1010.
			mUrl.toURI();
			connection = (HttpURLConnection) mUrl.openConnection();
			connection.setRequestMethod("GET");
            connection.setConnectTimeout(OPERATION_TIMEOUT);
            connection.setReadTimeout(OPERATION_TIMEOUT);
            connection.connect();
            // The status is read before the body, and the file is created below whatever the
            // status is.
            responseCode = connection.getResponseCode();
				
			//Create root directory for all applications (if not already exists)
			mCacheManager.createRootDirectory();
			//Create sub "campaign" directory (if not already exists) 
			if (!TextUtils.isEmpty(folderName)){
				mCacheManager.createCampaignDirectory(folderName);
			}
			
			//Create the output file in the given directory
			outputFile = new File(dir + File.separator + fileName);
			// The file is created or truncated before the body is requested, so it exists even
			// when reading fails.
			fos = new FileOutputStream( outputFile );
			is = connection.getInputStream();
			
			byte[] buffer = new byte[100*1024]; // Read 100kb everytime
            int len = 0;// The length of data that's read
            
            int totalBytes = 0;
            
            //read line from input stream
            while ((len = is.read(buffer)) != -1) {
            	fos.write(buffer, 0, len);
            	
            	totalBytes += len ;
            }
            // A 200 with an empty body becomes 1006, which callers treat as fatal.
            if (totalBytes == 0 ){
    			responseCode = MESSAGE_HTTP_EMPTY_RESPONSE;
    		}
         
		} catch (MalformedURLException e) {
			responseCode = MESSAGE_MALFORMED_URL_EXCEPTION;
		}
		catch (URISyntaxException e) {
			responseCode = MESSAGE_URI_SYNTAX_EXCEPTION;
		}
		catch (SocketTimeoutException e){
			responseCode = MESSAGE_SOCKET_TIMEOUT_EXCEPTION;
		}
		catch( FileNotFoundException e ){
			//response code is kept as received
		} 
		catch (IOException e) {
			responseCode = MESSAGE_IO_EXCEPTION;
		} finally{
			try {
				if (fos != null){
					fos.close();
				}
				if(is != null){
					is.close();
				}
			} catch (IOException e) {
			}
			
			//A non-logical response code (none, or an HTTP status outside 200-399) is rewritten; our own codes from 1004 up stay
			if( responseCode < HttpURLConnection.HTTP_OK || responseCode > 399 && responseCode < MESSAGE_MALFORMED_URL_EXCEPTION ){ 
				responseCode =  MESSAGE_GENERAL_HTTP_ERROR_CODE;
			}
			
			if (responseCode != HttpURLConnection.HTTP_OK){
				Logger.i(TAG, "Response Code: " + responseCode + " For URL: " + url );
			}
			
			if (connection != null){
				connection.disconnect();
			}
			
			//add params to return list
			results.add(url);
			results.add(responseCode);
		}
		return results;
	}
	
	/**
	 * Built with no Looper argument, so it binds to the looper of the thread that constructs the
	 * DownloadManager, and callbacks run there; that thread must have a looper.
	 */
	private Handler downloadHandler = new Handler() {
		
		@Override
	    public void handleMessage(Message msg) {
			
			switch (msg.what) {
				case MESSAGE_NUM_OF_BANNERS_TO_INIT_SUCCESS:
					if (mListener != null) {
						// -1 marks the init-success event; 0 below marks zero campaigns.
						mListener.onNumOfBannersToInitSuccessComplete(-1);
					}
					break;
					
				case MESSAGE_NUM_OF_BANNERS_TO_CACHE:
					if (mListener != null) {
						mListener.onNumOfBannersToCacheComplete();
					}
					break;
					
				case MESSAGE_INIT_BC_FAIL:
					if (mListener != null) {
						mListener.onInitBCFail(ERROR_DESCRIPTION_TIME_OUT);
					}
					break;
					
				case MESSAGE_ZERO_CAMPAIGNS_TO_INIT_SUCCESS:
					if (mListener != null) {
						mListener.onNumOfBannersToInitSuccessComplete(0);
					}
					break;
			}
	    }
	};
	
	/*
	 * Start global assets download
	 * 1) check globalAssetsToDownload list is not already null and not empty
	 * 	  populate blocking global assets queue with global assets to download
	 * 2) start global assets download by creating thread pool 
	 * 	 with globalAssetsToDownload.size()
	 */
	public void downloadGlobalAssets(){
		
		// A null or empty list does nothing and sends no callback.
		if (globalAssetsToDownload != null && ! globalAssetsToDownload.isEmpty()){
			// String - is the entire URL for the resource
			mBlockingGlobalAssets 	= new ArrayBlockingQueue<String>(globalAssetsToDownload.size());
			mBlockingGlobalAssets.addAll( globalAssetsToDownload );
			
			// Global assets go in the root directory; the empty folder name keeps downloadContent
			// from creating a campaign folder.
			String rootDirectoryName = mCacheManager.getRootDirectoryPath();
			
			ExecutorService threadPool = Executors.newFixedThreadPool(globalAssetsToDownload.size());
			CompletionService<List<Object>> pool = new ExecutorCompletionService<List<Object>>(threadPool); 
			
			Logger.i(TAG, "Start of downloading global assets");
			
			for (String link : globalAssetsToDownload){
				String fileName = createFileNameFromUrl(link);			
				pool.submit( new FileWorkerThread(link, rootDirectoryName, fileName, getConnectionRetries(), "") );	
			}
			
			List<Object> failedResult = null;
			
			// Same collection rule as for campaigns: the first non-200 result stops collection.
			for (String link : globalAssetsToDownload){
				List<Object> result;
				try {
					result = pool.take().get();
					int code = (Integer) result.get(1);
					if (code == HttpURLConnection.HTTP_OK){
					}
					else{
						failedResult = result;
						break;
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} catch (ExecutionException e) {
					Thread.currentThread().interrupt();
				}
			}
			
			threadPool.shutdown();
	        try {
	        	threadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
			} catch (InterruptedException e) {}
 
	        if (threadPool.isShutdown()) {
			if(failedResult != null){
				
				String url = (String) failedResult.get(0);
				int code = (Integer) failedResult.get(1);
				
				switch ( code ){
					case HttpURLConnection.HTTP_NOT_FOUND:
						//Fatal Error
					case MESSAGE_MALFORMED_URL_EXCEPTION:
						//Fatal Error
					case MESSAGE_HTTP_NOT_FOUND:
						//Fatal Error
					case MESSAGE_HTTP_EMPTY_RESPONSE:
						//Fatal Error
					case MESSAGE_URI_SYNTAX_EXCEPTION:
						//Fatal Error
					case MESSAGE_GENERAL_HTTP_ERROR_CODE:
						//Fatal Error
						//Stop pre-caching process
						threadPool.shutdownNow();
						stopPreCachingProcess = true;
						//Delete stored content
						mCacheManager.deleteAllCachedData();
						
						//encrypt secret key
						String secretKey = SSA_MOBILE_SDK_SECRET_KEY;
						byte[] sha1Array =Utils.encrypt(secretKey);
						final String sha1 = (sha1Array != null)? String.format("%040x", new BigInteger(1, sha1Array)) : "";
						
						//Fire Log Broken Asset Request 
						Runnable task = new Runnable() {
						    @Override 
						    public void run() { 
						    	brokenAssetRequest(LanraNiaPublisherAgent.SERVICE_HOST_NAME + DOMAIN, "", sha1, BROKEN_GLOBAL_ASSET_TYPE, url );
						    } 
						};
				        
						new Thread(task).start();
						break;
						
					case MESSAGE_IO_EXCEPTION:
						//Ephemeral File failure 
					case MESSAGE_SOCKET_TIMEOUT_EXCEPTION:
						//Ephemeral File failure
						
						//Don't download the rest of the files, instead empty existing campaigns
						if(! isNumOfBannersToInitSuccessTriggered()){
							downloadHandler.sendEmptyMessage(MESSAGE_INIT_BC_FAIL);
						}
						//Shut down all running threads and empty campaigns
						threadPool.shutdownNow();
						stopPreCachingProcess = true;
						//Delete stored content
						mCacheManager.deleteAllCachedData();
						break;
						
					default :
						break;
				}
			}
						
			Logger.i(TAG, "End of downloading global assets");
	        }
		}
	}

	/*
	 * Create file name, from given url string
	 * (the URL-encoded last path segment)
	 */
	private String createFileNameFromUrl(String url){
		
		String[] assetSplit = url.split(File.separator);
		
		//Get original file name
		String fileName = assetSplit[assetSplit.length-1]; 
		
		String encodedFileName  = null;
		
		try {
			encodedFileName = URLEncoder.encode(fileName, UTF8_CHARSET);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return encodedFileName;
	}
	
	/*
	 * Listener notified of pre-cache events
	 */
	private OnPreCacheCompletion mListener;
	
	public void setOnPreCacheCompletion(OnPreCacheCompletion listener) {
		mListener = listener;
	}

	
	/*
	 * Method of converting String list to map in order
	 * to simplify the stored asset mapping
	 */
	public Map<String,String> convertListToStringMap(List<String> list){
		
		String fileName ;
		Map<String, String> map = new HashMap<String, String>();
		
		if (list != null && ! list.isEmpty()){
			for (String str : list) {
				fileName = createFileNameFromUrl(str);
				// Duplicate file names keep the last URL.
				map.put(fileName, str);
			}
		}
		
		return map;
	}
	
	/*
	 * Method of converting campaign object list to map in order
	 * to simplify the stored time stamp mapping map
	 */
	public Map<String,String> convertListToLongMap(List<Campaign> list){
	
		Map<String,String> map 		= new HashMap<String, String>();
			
			if (list != null && ! list.isEmpty()){
				for (Campaign campaign : list){
					// Duplicate banner IDs keep the last time stamp.
					map.put(campaign.getBannerID(), campaign.getLastUpdateTime());
				}
			}
		
		return map;
	}
	
	/*
	 * Logging in case of asset broken (FAILURE)
	 * the SDK will send back the valid URL and the broken static Content
	 */
	private void brokenAssetRequest(String domain, String bannerID, String sha1, String type, String brokenAssetUrl) {
		
		Logger.i(TAG, "Broken Asset Request URL: " + brokenAssetUrl);
		InputStream is = null;
		HttpURLConnection connection = null;
		
		int responseCode = 0;
		 URL mUrl;
	        try {
	            String url = buildBrokenAssetRequestParameters(domain, bannerID, sha1, type, brokenAssetUrl);
	            mUrl = new URL(url);
	            connection = (HttpURLConnection)  mUrl.openConnection();
	            connection.setConnectTimeout(OPERATION_TIMEOUT);
	            connection.setReadTimeout(OPERATION_TIMEOUT);
	            connection.setRequestMethod("GET");
	            connection.connect();
	            responseCode = connection.getResponseCode();
	
	            //Get Response
	            int totalBytes = connection.getContentLength();
	            byte[] buffer;
	            StringBuilder response = new StringBuilder();
	
	
	            //Read the response body if it has content
	            if( totalBytes > 0){
	                is = connection.getInputStream();
	                int len = 0;
	                buffer = new byte[100*1024]; // Read 100kb everytime
	                if(totalBytes > 0){
	                    while ((len = is.read(buffer)) != -1) {
	                        response.append(buffer);
	                    }
	                }
	
	                is.close();
	            }
	        } catch (MalformedURLException e) {
	            e.printStackTrace();
	        } catch (SocketTimeoutException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            // Releases the connection and its stream, also when reading throws.
	            if (connection != null) {
	                connection.disconnect();
	            }
	        }
	}
	    
	private String buildBrokenAssetRequestParameters(String domain, String bannerID, String sha1, String type, String brokenAssetUrl){
		
		StringBuilder url = new StringBuilder(PROTOCOL);
		try {
			url.append(domain)
			.append(BANNER_ID)
			.append("=")
			.append( URLEncoder.encode(bannerID, UTF8_CHARSET) )
			.append("&")
			.append(SHA1)
			.append("=")
			.append( URLEncoder.encode(sha1, UTF8_CHARSET) )
			.append("&")
			.append(TYPE)
			.append("=")
			.append( URLEncoder.encode(type, UTF8_CHARSET) )
			.append("&")
			.append(BROKEN_ASSET)
			.append("=")
			.append( URLEncoder.encode(brokenAssetUrl, UTF8_CHARSET) );

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return url.toString();
	}
	
	/**
	 * Takes effect at the next downloadCampaignSync; running downloads continue.
	 */
	public void stopDownloadingProcess(){
		stopPreCachingProcess = true;
	}
	
	/**
	 * Restarts only if stopped, picking up the next campaign left in the queue.
	 */
	public void resumeDownloadingProcess(){
		if (stopPreCachingProcess == true){
			stopPreCachingProcess = false;
			downloadCampaign();
		}
	}
	
	/*
	 * Start point of the download process
	 * 1) validate cached data against the last response
	 * 2) download global assets in a separate thread
	 * 3) download campaigns
	 */
	
	public void startDownloadProcess(){
		// Without external storage nothing happens and no callback is sent.
		if ( mCacheManager.isExternalStorageAvailable() ){
			mDownloadManager.validateCachedData();
			
			new Thread(new Runnable(){
				@Override
				public void run() {
					mDownloadManager.downloadGlobalAssets();
				}
			}).start();
			
			// Runs on the caller's thread; the campaign itself downloads on a worker thread.
			mDownloadManager.downloadCampaigns();
		}
	}
	
	public void release(){
		// The next getInstance builds a new instance; this instance's state is not touched.
		mDownloadManager = null;
	}

	public void setIsNumOfBannersToInitSuccessTriggered(
			boolean isNumOfBannersToInitSuccessTriggered) {
		this.isNumOfBannersToInitSuccessTriggered = isNumOfBannersToInitSuccessTriggered;
	}

	public boolean isNumOfBannersToInitSuccessTriggered() {
		return isNumOfBannersToInitSuccessTriggered;
	}
	
	public class FileWorkerThread  implements Callable<List<Object>> {

		private String mLink;
		private String mDirectory;
		private String mFile;
		private long mConnectionRetries;
		private String mFolderName;

		public FileWorkerThread(String link, String directory, String file, long connectionRetries, String folderName) {
			mLink = link;
			mDirectory = directory;
			mFile = file;
			mConnectionRetries = connectionRetries;
			mFolderName = folderName;
		}

		@Override
		public List<Object> call() {
			List<Object> results = null;
			// Retries only on socket timeout, up to connectionRetries attempts, e.g. 3 allows
			// three tries. Zero or fewer still makes one attempt.
			for (int tryNumber = 0; tryNumber < Math.max(1, mConnectionRetries); tryNumber++) {

				results = downloadContent(mLink, mDirectory, mFile, mFolderName, tryNumber);
				int responseCode = (Integer) results.get(1);

				//retry only on socket timeout
				if (responseCode != MESSAGE_SOCKET_TIMEOUT_EXCEPTION) {
					break;
				}
			}
			return results;
		}

	}

}
