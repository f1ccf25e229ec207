package com.mellazo.qsas.s3rawy;

/**
 * One entry of the download cache, keyed by the track's URL.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** True while the downloaded file is kept in the cache. */
    public boolean pinned;
    /** Path of the cached file, "" when there is none. */
    public String fileName = "";
    /** Set through AudioCacheApi.setPriority; kept with the entry when the cache is saved. */
    public int priority;

    /**
     * Stands in for a key the cache does not know. Shared, so it must not be changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
