package com.briviria.apcp.ImageManager;

/**
 * ImageManager calls this on the UI thread once a download ends.
 */
public interface ICacheThreadListener {
    /**
     * @param message the cached file's path on SUCCESS, the error on FAIL
     */
    void onImageDone(String imageId, ImageCacheResult success, String message);
}
