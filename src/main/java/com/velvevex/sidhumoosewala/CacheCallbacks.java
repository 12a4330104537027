/*
 * Declares the single callback the download cache map uses to tell its owner that a url's
 * CacheItem has a new status.
 */
package com.velvevex.sidhumoosewala;

/**
 * Callbacks of the download cache. AudioCacheService implements it; it declares no methods of its
 * own, only the listener the cache map reports status changes to.
 */
public interface CacheCallbacks {
    interface CacheStatusListener {
        /** key is the url of the item whose status changed. */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
