package com.mellazo.qsas.s3rawy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache that is not AudioCacheService's current one: the map
 * registered under AUDIO_CACHE_FILENAME (read from its file, or a new one, when none is) gets KEY
 * as DOWNLOADED and pinned with its file at PATH, and is saved. It replies SAVED or ERROR with
 * every extra of the request, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT come back.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.mellazo.qsas.s3rawy.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mellazo.qsas.s3rawy.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.mellazo.qsas.s3rawy.extra.KEY";
    public static final String EXTRA_PATH = "com.mellazo.qsas.s3rawy.extra.PATH";

    public static final String ACTION_SAVED_BROADCAST = "com.mellazo.qsas.s3rawy.AudioCacheUpdater.broadcast.SAVED";
    public static final String ACTION_ERROR_BROADCAST = "com.mellazo.qsas.s3rawy.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startSavingForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String reply;

        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = getFileStreamPath(filename).exists()
                        ? AudioCacheMap.load(this, filename, AudioCacheService.getDefaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                AudioCacheService.putCache(filename, cache);
            }
            cache.setFilePath(key, path);
            cache.setPinned(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(this, filename);
            reply = ACTION_SAVED_BROADCAST;
        } catch (IOException e) {
            e.printStackTrace();
            reply = ACTION_ERROR_BROADCAST;
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(reply).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent.getExtras()));
    }
}
