package com.mellazo.qsas.s3rawy;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService.putCache under FILENAME to the file of
 * that name in the app's private files. It replies SAVED, CANCELLED when no map is registered
 * under the name (there is nothing to save), or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public static final String EXTRA_FILENAME = "com.mellazo.qsas.s3rawy.extra.FILENAME";

    public static final String ACTION_SAVED_BROADCAST = "com.mellazo.qsas.s3rawy.AudioCacheSaver.broadcast.SAVED";
    public static final String ACTION_CANCELLED_BROADCAST = "com.mellazo.qsas.s3rawy.AudioCacheSaver.broadcast.CANCELLED";
    public static final String ACTION_ERROR_BROADCAST = "com.mellazo.qsas.s3rawy.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startSavingForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService, which must
     * be answered with startForeground; the notification goes when the service stops.
     */
    static void startSavingForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String reply;

        if (cache == null) {
            reply = ACTION_CANCELLED_BROADCAST;
        } else {
            try {
                cache.save(this, filename);
                reply = ACTION_SAVED_BROADCAST;
            } catch (IOException e) {
                e.printStackTrace();
                reply = ACTION_ERROR_BROADCAST;
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(reply).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
    }
}
