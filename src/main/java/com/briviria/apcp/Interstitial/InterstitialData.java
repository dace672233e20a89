/*
 * Holds one location key's interstitial. It fetches the description from the interstitial URL on a
 * background thread, parses image URLs, action URLs and per-orientation positions, and has
 * ImageManager store the images as local files whose paths the getters hand to the display. Flags
 * track progress: mIsCaching blocks overlapping attempts, mIsDataCached skips a second request
 * once the JSON has parsed, mIsCached records the last outcome, and mCacheCount counts failures
 * since the last success until the third one resets everything. Attempts report through
 * sendToInterstitialCacheCallback, which posts a ready or error event to the APCPromo listener on
 * the UI thread. Closing clears the cache and may start a new attempt.
 */
package com.briviria.apcp.Interstitial;

import android.os.AsyncTask;

import com.briviria.apcp.APCPromo;
import com.briviria.apcp.Analytics.AnalyticsManager;
import com.briviria.apcp.ImageManager.ICacheThreadListener;
import com.briviria.apcp.ImageManager.ImageCacheResult;
import com.briviria.apcp.ImageManager.ImageManager;
import com.briviria.apcp.log.DeviceLog;
import com.briviria.apcp.misc.Utilities;
import com.briviria.apcp.properties.ClientProperties;
import com.briviria.apcp.properties.SdkProperties;
import com.briviria.apcp.requestcontent.InterstitialRequestContent;

import java.io.File;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialData {

    /**Interstitial Attributes**/
    public String interstitialId;

    /**Images URLs**/
    public String closeBtnImgUrl;

    public String frameImgUrlP; //Portrait URL
    public String frameImgUrlL; //Landscape URL
    public String contentImgUrlP; //Portrait URL
    public String contentImgUrlL; //Landscape URL;
    /**
     * Maps an image id (the location key plus one of the suffixes below) to its local file path.
     * An empty string marks an image whose download has started but not finished.
     */
    private Hashtable<String, String> mCachedImages;

    /**Action URLs**/
    public String actionBtnUrl;
    public String actionBtnAlternativeUrl;

    public InterstitialPositionData landscapePosition;
    public InterstitialPositionData portraitPosition;

    private boolean mIsCaching; // Current Cache process

    private boolean mIsCached; // Cache result

    private boolean mIsDataCached; // Request Json object cache result

    /**
     * Reset to 0 on success; reaching 3 triggers cleanUpCache.
     */
    private int mCacheCount; // The Count of Trying to Cache.

    public String mLocationKey;

    public String mActionLocationKey;

    /**
     * Suffixes appended to mLocationKey to build the image ids used both with ImageManager and as
     * mCachedImages keys, so the path getters must build the same strings.
     */
    private static String InterstitialImgCloseId = "_Close";

    private static String InterstitialImgFramePId = "_FrameP";

    private static String InterstitialImgFrameLId = "_FrameL";

    private static String InterstitialImgContentLId = "_ContentL";

    private static String InterstitialImgContentPId = "_ContentP";

    public boolean isInterstitialCached(){
        return mIsCached;
    }

    /**
     * All flags start reset; nothing is fetched until cacheInterstitial is called.
     */
    public InterstitialData(String locationKey){
        mLocationKey = locationKey;
        mActionLocationKey = locationKey;
        mCachedImages = new Hashtable<>();
        cleanUpCache();
    }

    /**
     * Returns at once if an attempt is already running. The background task performs the next
     * missing step: request and parse the JSON when none is held, otherwise fetch the images when
     * they are not all cached, otherwise report success again with no network work.
     */
    public void cacheInterstitial(){
        if(mIsCaching) return;
        mIsCaching = true;

        //Request and cache off the calling thread
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if(!mIsDataCached) {
                    try {
                        InterstitialRequestContent content = new InterstitialRequestContent(SdkProperties.getInterstitialUrl(), mLocationKey);
                        content.makeRequest();
                        // A request error comes back as a message rather than an exception and is
                        // reported as a failure carrying that message.
                        if (content.getErrorMessage() == null) {
                            setInterstitialData(content.getData());
                        } else {
                            sendToInterstitialCacheCallback(false, content.getErrorMessage());
                        }
                    } catch (Exception ex) {
                        sendToInterstitialCacheCallback(false, ex.getMessage());
                    }
                } else if(!mIsCached){
                    cacheImages();
                } else{
                    sendToInterstitialCacheCallback(true, null);
                }
            }
        });
    }

    /**
     * Parse Request Response to InterstitialData
     */
    private void setInterstitialData(JSONObject jsonObject){
        // id, closeBtnImgUrl and both position entries are required: getString throws when one is
        // absent, and the catch reports a failure with mIsDataCached still false, so the next
        // attempt requests again. The other URLs are optional and stay null; image caching then
        // fails for any orientation the client supports whose URL is null.
        try {
            interstitialId = jsonObject.getString("id");
            closeBtnImgUrl = jsonObject.getString("closeBtnImgUrl");
            if(jsonObject.has("frameImgUrlP"))
                frameImgUrlP = jsonObject.getString("frameImgUrlP");
            if(jsonObject.has("frameImgUrlL"))
                frameImgUrlL = jsonObject.getString("frameImgUrlL");
            if(jsonObject.has("contentImgUrlP"))
                contentImgUrlP = jsonObject.getString("contentImgUrlP");
            if(jsonObject.has("contentImgUrlL"))
                contentImgUrlL = jsonObject.getString("contentImgUrlL");

            if(jsonObject.has("actionBtnUrl"))
                actionBtnUrl = jsonObject.getString("actionBtnUrl");
            if(jsonObject.has("actionBtnAlternativeUrl"))
                actionBtnAlternativeUrl = jsonObject.getString("actionBtnAlternativeUrl");
            // Positions are read with getString and parsed again, so each entry may be a nested
            // object or a string holding JSON.
            landscapePosition = InterstitialPositionData.initWithJSonObject(new JSONObject(jsonObject.getString("landscapePosition")));
            portraitPosition = InterstitialPositionData.initWithJSonObject(new JSONObject(jsonObject.getString("portraitPosition")));

            // Set before the images are fetched, so after an image failure the next call retries
            // only the images.
            mIsDataCached = true;
            cacheImages();
        } catch (Exception ex) {
            sendToInterstitialCacheCallback(false, ex.getMessage());
        }
    }

    /*
    Reset the Cache Flags
     */
    public void cleanUpCache(){
        mIsCaching = false;
        mIsDataCached = false;
        mIsCached = false;
        mCacheCount = 0;
        mCachedImages.clear();
    }

    /**
     * Check all the images actually exist
     */
    public boolean checkIsAllImageExists(){
        // An empty map means nothing is cached yet. Otherwise every entry must hold a path rather
        // than the pending marker, and that file must still exist, so a file removed after caching
        // counts as not cached.
        if(mCachedImages.size() == 0) return false;

        for(String key : mCachedImages.keySet()){
            if (mCachedImages.get(key) == "") return false;
            if(new File(mCachedImages.get(key)).exists() == false ) return false;
        }
        return true;
    }

    /**
     * Handle The Overall Interstitial Click
     */
    public void clickOnInterstitial(){
        // The click is logged before anything opens; the alternative URL is tried only when
        // opening actionBtnUrl reports failure.
        AnalyticsManager.sendInterstitialClickEvent(ClientProperties.getGameId(),
                interstitialId,mActionLocationKey);
        if(!Utilities.openUrl(actionBtnUrl)){
            Utilities.openUrl(actionBtnAlternativeUrl);
        }
    }

    /**
     * Handle The Close button Click
     */
    public void closeInterstitial(){
        // The listener hears of the close first, then the manager is told. After that the cache is
        // reset, so this interstitial is no longer reported as cached, and with auto-caching on a
        // fresh fetch starts at once.
        if(APCPromo.getListener() != null) {
            APCPromo.getListener().onInterstitialClosed(mActionLocationKey);
        }

        InterstitialManager.getInstance().setInterstitialClosed();
        cleanUpCache();
        if(ClientProperties.isAutoCacheInterstitial()){
            cacheInterstitial();
        }
    }

    /**
     * Requests images in a fixed order (portrait frame and content, landscape frame and content,
     * then close) and stops at the first failure, which has already been reported. Images already
     * in the map are skipped, so a retry asks only for the missing ones. The final check reports
     * success when every image was found without waiting for a download.
     */
    private void cacheImages(){
        if(ClientProperties.isSupportPortrait()){
            if(!cacheImageFromImageManager(mLocationKey + InterstitialImgFramePId,frameImgUrlP, getFrameImgPName())) return;
            if(!cacheImageFromImageManager(mLocationKey + InterstitialImgContentPId,contentImgUrlP, getContentImgPName())) return;
        }
        if(ClientProperties.isSupportLandscape()){
            if(!cacheImageFromImageManager(mLocationKey + InterstitialImgFrameLId,frameImgUrlL, getFrameImgLName())) return;
            if(!cacheImageFromImageManager(mLocationKey + InterstitialImgContentLId,contentImgUrlL, getContentImgLName())) return;
        }

        if(!cacheImageFromImageManager(mLocationKey + InterstitialImgCloseId, closeBtnImgUrl, getCloseBtnImgName())) return;

        checkImageCachedDataDone();
    }

    /**
     * Returns true when the image is already recorded or its download was started, and false after
     * reporting a failure. A null file name means the URL was missing or had no usable last
     * segment; the failure message is then the URL itself.
     */
    private boolean cacheImageFromImageManager(String imgId, String url, String fileName){
        if(mCachedImages.containsKey(imgId)){
            return true;
        }
        if( null == fileName){
            DeviceLog.debug("cacheImageFromImageManager Name Null for ImageId: " + imgId + ", source Url: " + url);
            sendToInterstitialCacheCallback(false, url);
            return false;
        }
        ICacheThreadListener threadListener = new ICacheThreadListener()
        {
            @Override
            public void onImageDone (String imageId, ImageCacheResult success, String message)
            {
                // On success the path replaces the pending marker and the completion check runs;
                // on failure the entry is removed so that a later attempt requests it again.
                if (success == ImageCacheResult.SUCCESS) {
                    mCachedImages.put(imageId, message);
                    checkImageCachedDataDone();
                }
                else {
                    DeviceLog.debug("onImageDone Fail for ImageId: " + imageId);
                    mCachedImages.remove(imageId);
                    sendToInterstitialCacheCallback(false, message);
                }
            }
        };
        try {
            String cachedImageResult = ImageManager.getInstance().findImageOperation(
                    imgId,
                    url,
                    fileName,
                    threadListener);
            // A null result is stored as the pending marker for the listener to replace; a
            // non-null result is kept as the image's file path.
            if (null == cachedImageResult) {
                mCachedImages.put(imgId, "");
            } else {
                mCachedImages.put(imgId, cachedImageResult);
            }
            return true;
        }catch (JSONException ex) {
            DeviceLog.exception("cacheImageFromImageManager::" + imgId, ex);
            sendToInterstitialCacheCallback(false, imgId + "=> Exception: " + ex.getMessage());
            return false;
        }catch (Exception ex) {
            DeviceLog.exception("cacheImageFromImageManager::" + imgId, ex);
            sendToInterstitialCacheCallback(false, imgId + "=> Exception: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Ignored once the attempt has ended (mIsCaching false), so an image callback arriving after a
     * failure, or after success was sent, produces no second event.
     */
    private void checkImageCachedDataDone(){
        if (mIsCaching == false)
            return;

        if (checkIsAllImageExists() == true) {
            sendToInterstitialCacheCallback(true, null);
        }
    }

    /**
     * Ends an attempt. Success zeroes the failure count; a failure increments it, and the third
     * failure in a row calls cleanUpCache, which also drops the parsed JSON so the next attempt
     * starts with a new request. For example, fail, fail, fail gives counts 1, 2, then 3, followed
     * by a full reset to 0. The listener is called on the UI thread and skipped when none is set.
     */
    private void sendToInterstitialCacheCallback(boolean success, final String error){
        mIsCaching = false;
        mIsCached = success;

        if(mIsCached){
            mCacheCount = 0;
        } else if(++mCacheCount == 3){
            // try cache 3 times, if all fail, then clean up for next call
            cleanUpCache();
        }

        DeviceLog.debug("sendToInterstitialCacheCallback, Result: " + success + ", error: " + error);

        if(APCPromo.getListener() == null) return;
        Utilities.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            if(success == true) {
                 APCPromo.getListener().onInterstitialCachedReady(mLocationKey);
            }
            else{
                  APCPromo.getListener().onInterstitialCachedError(mLocationKey, error);
            }
            }
        });
    }

    /**
     * Returns the part after the last '/', e.g. a/b/close.png gives close.png. split drops
     * trailing empty parts, so a/b/ gives b, and a URL of only slashes yields an empty array whose
     * index -1 throws, returning null. The four getters below apply the same rule to their URL.
     */
    private String getCloseBtnImgName(){
        if(null == closeBtnImgUrl) return null;
        try {
            String[] tokens = closeBtnImgUrl.split("/");
            return tokens[(tokens.length - 1)];
        } catch (Exception ex){
            DeviceLog.exception("getCloseBtnImgName Error", ex);
            return null;
        }
    }

    private String getFrameImgPName(){
        if(null == frameImgUrlP) return null;
        try {
            String[] tokens = frameImgUrlP.split("/");
            return tokens[(tokens.length - 1)];
        } catch (Exception ex){
            DeviceLog.exception("getFrameImgPName Error", ex);
            return null;
        }
    }

    private String getFrameImgLName(){
        if(null == frameImgUrlL) return null;
        try {
            String[] tokens = frameImgUrlL.split("/");
            return tokens[(tokens.length - 1)];
        } catch (Exception ex){
            DeviceLog.exception("getFrameImgLName Error", ex);
            return null;
        }
    }

    private String getContentImgPName(){
        if(null == contentImgUrlP) return null;
        try {
            String[] tokens = contentImgUrlP.split("/");
            return tokens[(tokens.length - 1)];
        } catch (Exception ex){
            DeviceLog.exception("getContentImgPName Error", ex);
            return null;
        }
    }

    private String getContentImgLName(){
        if(null == contentImgUrlL) return null;
        try {
            String[] tokens = contentImgUrlL.split("/");
            return tokens[(tokens.length - 1)];
        } catch (Exception ex){
            DeviceLog.exception("getContentImgLName Error", ex);
            return null;
        }
    }

    /**
     * Each path getter returns null when the image was never recorded, the empty pending marker
     * while its download runs, and the cached path otherwise. Their keys must match those built in
     * cacheImages.
     */
    public String getClosePath()
    {
        if(mCachedImages.containsKey(mLocationKey + InterstitialImgCloseId)) {
            return mCachedImages.get(mLocationKey + InterstitialImgCloseId);
        }
        return null;
    }

    public String getFramePPath(){
        if(mCachedImages.containsKey(mLocationKey + InterstitialImgFramePId)) {
            return mCachedImages.get(mLocationKey + InterstitialImgFramePId);
        }
        return null;
    }

    public String getFrameLPath(){
        if(mCachedImages.containsKey( mLocationKey + InterstitialImgFrameLId))
            return mCachedImages.get(mLocationKey + InterstitialImgFrameLId);
        return null;
    }

    public String getContentPPath() {
        if (mCachedImages.containsKey(mLocationKey + InterstitialImgContentPId))
            return mCachedImages.get(mLocationKey + InterstitialImgContentPId);
        return null;
    }

    public String getContentLPath() {
        if (mCachedImages.containsKey(mLocationKey + InterstitialImgContentLId))
            return mCachedImages.get(mLocationKey + InterstitialImgContentLId);
        return null;
    }
}
