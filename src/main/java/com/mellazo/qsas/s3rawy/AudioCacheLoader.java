package com.mellazo.qsas.s3rawy;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Loads a cache map from its file in the app's private files and registers it with
 * AudioCacheService.putCache under the file's name before it replies LOADED. A missing file
 * replies FILE_NOT_FOUND, an unreadable one ERROR. Replies carry every extra of the request, so
 * FILENAME and MERGE_AND_DELETE come back as they were sent.
 */
public class AudioCacheLoader extends IntentService {
    public static final String EXTRA_FILENAME = "com.mellazo.qsas.s3rawy.extra.FILENAME";

    public static final String ACTION_LOADED_BROADCAST = "com.mellazo.qsas.s3rawy.AudioCacheLoader.broadcast.LOADED";
    public static final String ACTION_FILE_NOT_FOUND_BROADCAST = "com.mellazo.qsas.s3rawy.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String ACTION_ERROR_BROADCAST = "com.mellazo.qsas.s3rawy.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String reply;

        if (filename == null || filename.length() == 0) {
            reply = ACTION_ERROR_BROADCAST;
        } else if (!getFileStreamPath(filename).exists()) {
            reply = ACTION_FILE_NOT_FOUND_BROADCAST;
        } else {
            try {
                AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename, AudioCacheService.getDefaultCacheSize()));
                reply = ACTION_LOADED_BROADCAST;
            } catch (IOException e) {
                e.printStackTrace();
                reply = ACTION_ERROR_BROADCAST;
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(reply).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent.getExtras()));
    }
}
