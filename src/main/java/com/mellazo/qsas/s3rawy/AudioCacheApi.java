package com.mellazo.qsas.s3rawy;

import android.app.PendingIntent;

/**
 * What clients of AudioCacheService use of the download cache. Keys are the tracks' URLs.
 */
public interface AudioCacheApi
{
    /**
     * Told of every status change of an entry in the current cache.
     */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setPriority(String key, int priority);

    void setPriorityWithStatus(String key, int priority, CacheItem.CacheState status);

    void setStatus(String key, CacheItem.CacheState status);

    void setPinned(String key, boolean pinned);

    /**
     * Queues key for download, or reports it as already in the cache. With autoplay set,
     * autoplayIntent is sent once the file is in the cache.
     */
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    /**
     * Makes the cache saved under filename (in the app's private files) the current one.
     */
    void setCurrentFilename(String filename);

    boolean downloadFile(String key);

    void cancelDownload(String key);

    boolean deleteCached(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isInCache(String key);

    /**
     * Path of the cached file of key; the stored path or file name of an entry is accepted too.
     */
    String getCachedPath(String key);

    String getPartialPath(String key);
}
