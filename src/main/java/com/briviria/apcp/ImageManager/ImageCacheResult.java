/*
 * Tells an image listener whether a download reached the cache.
 */
package com.briviria.apcp.ImageManager;

public enum ImageCacheResult {
    SUCCESS,
    FAIL
}
