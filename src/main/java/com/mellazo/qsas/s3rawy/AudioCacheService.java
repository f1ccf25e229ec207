/*
 * Keeps one in-memory audio cache map as the current one and drives the helper services that load,
 * save, download into and update cache files, talking to them only through intents and local
 * broadcasts. Commands arrive as onStartCommand actions or as bound AudioCacheApi calls. Each
 * command hands its work to another service, and the four inner receivers apply the replies to
 * currentCache, to the static filename-to-map registry and to the bookkeeping fields.
 * savingFilename and loadingFilename suppress a second request for a file already in flight.
 * lastChangeTime against lastSaveTime decides whether a save is due, and pendingDownloads with
 * foregroundCount decide when the download notification goes away. onCreate must run before any
 * command, because it creates the broadcast manager, the channel and the receivers.
 */
package com.mellazo.qsas.s3rawy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A started and bound service: callers either send action intents or bind and call the
 * AudioCacheApi methods directly. Both paths work on the same currentCache, so their effects mix.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * A registry shared by every instance and reachable from other classes through the public
     * putCache and getCache, so a map can be passed between services by filename. putCache creates
     * it lazily, so it is null until the first put. Being a ConcurrentHashMap, it rejects null
     * keys and values, which is why putCache guards the filename and turns a null cache into a
     * removal.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Null until onCreate. Every broadcast helper and the status listener dereference it, so none
     * of them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager = null;
    /**
     * The empty string means no cache file has been chosen yet. setCurrentFilename then merges the
     * current map into the first named one instead of saving it.
     */
    private String currentFilename = "";
    /**
     * Filename of the save in flight, or "" when none. Receivers ignore save replies for any other
     * name, and startSaver refuses to start a second save for the same name.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight, or "" when none. startLoader skips a request for this name,
     * and only the loader receiver clears it.
     */
    private String loadingFilename;
    /**
     * When non-empty, the saver receiver starts a load for this name once the running save has
     * finished, been cancelled or failed. startLoader clears it when it starts that same file
     * directly.
     */
    private String pendingFilename = "";
    /**
     * Set from saveStartTime, not from the moment the reply arrives. For example, a save that
     * starts at 1000, a status change at 1500 and a SAVED reply at 2000 leave lastSaveTime 1000
     * below lastChangeTime 1500, so the change made during the save is still saved later.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Updated by statusListener on every status change, and by the loader receiver after a load or
     * merge. Both time fields start at 0, so a fresh service has no unsaved changes.
     */
    private long lastChangeTime;
    /**
     * Keys handed to FileDownloader or reported as DOWNLOADING. Every removal sets the set back to
     * null once it is empty, so readers must check for null, as isDownloading does.
     */
    private Set<String> pendingDownloads = null;
    /**
     * Fetched in onCreate and used only to repost the foreground notification with download
     * progress.
     */
    private NotificationManager notificationManager = null;
    private NotificationCompat.Builder notificationBuilder = null;
    /**
     * Each receiver is null until onCreate registers it and null again after onDestroy. The null
     * checks in onCreate keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    /**
     * Raised once per showForeground call and lowered by each download reply handled below, or by
     * download itself when it starts no download. The notification is removed when the count falls
     * to 0.
     */
    private int foregroundCount;
    /**
     * Attached to every map that becomes current. It turns the map's delete results into a DELETED
     * broadcast or a localized error broadcast that names the path.
     */
    private AudioCacheMap.EntryListener mapListener = new AudioCacheMap.EntryListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean result)
        {
            if( result )
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * A usable map exists even before onCreate. onCreate keeps it unless it is null or the shared
     * EMPTY_MAP, and it attaches statusListener there, since this initializer does not.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), mapListener);
    /**
     * Receives every status change of the current map. It marks the cache as changed, sends
     * STATUS_CHANGE with the enum name and the key, and then forwards the change to the optional
     * in-process listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();  // remember that status changed, so it's only saved when changed

            // broadcastManager is null until onCreate. onCreate attaches this listener only after
            // setting it.
            AudioCacheService.this.broadcastManager.sendBroadcast(
                    new Intent()
                            .setAction("com.mellazo.qsas.s3rawy.AudioCache.broadcast.STATUS_CHANGE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.mellazo.qsas.s3rawy.extra.STATUS", state.name())
                            .putExtra("com.mellazo.qsas.s3rawy.extra.FILE", key)
            );
            // The optional listener receives the same key and state after the local broadcast has
            // been sent.
            if( listener != null )
                listener.onStatusChanged(key, state);
        }
    };
    /**
     * May be null, and it is checked before each use.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * The capacity argument passed to every AudioCacheMap the service creates. It is static and
     * package-private, so other classes in the package can create maps of the same size.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Each call raises foregroundCount by one. The matching decrement comes either from the end of
     * download, when nothing was started, or from a downloader or updater reply. startForeground
     * always uses the same id, so repeated calls replace the notification instead of adding new
     * ones.
     */
    private void showForeground(Notification notification)
    {
        foregroundCount++;
        // the progress notification can only be updated after startForeground was called
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty filename is ignored. A null cache removes the entry, and any other cache
     * replaces the entry for that filename.
     */
    public static void putCache(String filename, AudioCacheMap cache)
    {
        if( filename != null && filename.length() > 0 )
        {
            if( AudioCacheService.caches == null )
                AudioCacheService.caches = new ConcurrentHashMap<>();
            if( AudioCacheService.caches != null )
            {
                if( cache != null )
                    AudioCacheService.caches.put(filename, cache);
                else
                    AudioCacheService.caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before the registry exists, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap ret = null;

        if( filename != null && filename.length() > 0 )
        {
            if( AudioCacheService.caches != null )
                ret = AudioCacheService.caches.get(filename);
        }

        return ret;
    }

    /**
     * Persists a flag named "notfound_" plus the filename in private preferences. apply writes it
     * asynchronously. isMarkedNotFound reads the same preference file and prefix, so the two pairs
     * of constants must stay equal.
     */
    private static void markNotFound(Context ctx, String filename)
    {
        if( filename != null && filename.length() > 0 )
        {
            final String PREFERENCES = "AudioCacheService";
            final String NOTFOUND = "notfound_";
            SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            if( preferences != null )
            {
                SharedPreferences.Editor editor = preferences.edit();
                if( editor != null )
                {
                    editor.putBoolean(NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for one filename. It does nothing for an empty name, a null map, or a
     * file whose save is already running. It records saveStartTime, which the SAVED reply copies
     * into lastSaveTime. ContextCompat uses startForegroundService on API 26 and later and
     * startService below that.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        if( filename != null && filename.length() > 0 )
        {
            if( cache != null )
            {
                if( !filename.equals(this.savingFilename) )
                {
                    Intent intent = new Intent(this, AudioCacheSaver.class);

                    // The intent carries only the filename. The map itself is reachable through
                    // getCache under that name, so it is registered first.
                    AudioCacheService.putCache(filename, cache);
                    intent.putExtra("com.mellazo.qsas.s3rawy.extra.FILENAME", filename);
                    this.savingFilename = filename;
                    this.saveStartTime = System.currentTimeMillis();

                    android.support.v4.content.ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Makes the map registered for filename current. If none is registered, a new empty map is
     * registered, made current and filled by starting the loader, and its LOADED reply comes back
     * here with mergePrevious true. If a map is found, the listeners are moved onto it and, when
     * requested, the previous map's entries are merged into it first.
     */
    private void switchCurrent(String filename, boolean mergePrevious)
    {
        AudioCacheMap loadedCache = AudioCacheService.getCache(filename);
        if( loadedCache == null )
        {
            // A placeholder for the duration of the load. Items touched while the loader runs land
            // here and are merged when LOADED calls switchCurrent again, provided the registry
            // then holds a different map for this name.
            this.currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), mapListener);
            this.currentCache.statusListener = this.statusListener;
            AudioCacheService.putCache(filename, this.currentCache);
            this.startLoader(filename);
        }
        else
        {
            loadedCache.listener = mapListener;
            loadedCache.statusListener = this.statusListener;

            // The identity check stops a map from being merged into itself, which happens when the
            // registry still holds the placeholder created above.
            if( mergePrevious && this.currentCache != null && loadedCache != this.currentCache )
                loadedCache.mergeFrom(this.currentCache);

            this.currentCache = loadedCache;
        }

        // Set last. The loader receiver accepts a LOADED reply only when its filename equals
        // currentFilename, so this must match the name just passed to startLoader.
        this.currentFilename = filename;
    }

    /**
     * False for a null or empty filename, or when the flag was never written.
     */
    private static boolean isMarkedNotFound(Context ctx, String filename)
    {
        boolean ret = false;

        if( filename != null && filename.length() > 0 )
        {
            final String PREFERENCES = "AudioCacheService";
            final String NOTFOUND = "notfound_";
            SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            if( preferences != null )
                ret = preferences.getBoolean(NOTFOUND + filename, false);
        }

        return ret;
    }

    /**
     * Saves only when some change is newer than the last completed save. It is called when the
     * download count reaches zero and from onDestroy.
     */
    private void saveIfChanged()
    {
        if( this.hasUnsavedChanges() )
            this.startSaver(this.currentFilename, this.currentCache);
    }

    /**
     * Reports that download skipped the network because a file for the key already exists, and
     * passes that file's path.
     */
    private void broadcastAlreadyInCache(String key, String path)
    {
        this.broadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.mellazo.qsas.s3rawy.AudioCache.broadcast.ALREADY_IN_CACHE")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", key)
                        .putExtra("com.mellazo.qsas.s3rawy.extra.TO_PATH", path)
        );
    }

    /**
     * Re-registers the current map under its filename before saving. This happens even when
     * startSaver then skips because a save of that file is already running. setCurrentFilename
     * calls it before switching away.
     */
    private void saveCurrent()
    {
        AudioCacheService.putCache(currentFilename, this.currentCache);
        this.saveCache(this.currentFilename);
    }

    /**
     * A strict comparison, so equal timestamps count as saved.
     */
    private boolean hasUnsavedChanges()
    {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused, so each build takes whatever text and progress were set on it last.
     * The channel id "audio_cache" must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if( this.notificationBuilder == null )
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return this.notificationBuilder;
    }

    /**
     * The map saved is always currentCache, whatever filename is passed. SAVE_CACHE with another
     * name writes the current map under that name.
     */
    private void saveCache(String filename)
    {
        this.startSaver(filename, this.currentCache);
    }

    /**
     * The set is created lazily. Adding a key that is already present changes nothing, so the
     * DOWNLOADING reply after download() does not duplicate the entry.
     */
    private void trackPending(String key)
    {
        if( this.pendingDownloads == null )
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        this.pendingDownloads.add(key);
    }

    /**
     * Starts AudioCacheLoader for filename unless it is empty or already loading. Clearing a
     * matching pendingFilename stops the saver receiver from starting the same load a second time.
     */
    final void startLoader(String filename)
    {
        if( filename != null && filename.length() > 0 )
        {
            if( !filename.equals(this.loadingFilename) )
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.mellazo.qsas.s3rawy.extra.FILENAME", filename);
                this.loadingFilename = filename;

                this.startService(intent);

                if( filename.equals(this.pendingFilename) )
                    this.pendingFilename = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder wrapping this instance, through which clients reach the
        // AudioCacheApi methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must come first, because statusListener and all broadcast helpers use it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on. Below that, NotificationCompat ignores
        // the channel id given in getNotificationBuilder.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Low importance, hidden on the lock screen, and no badge, lights or vibration. The
            // notification only shows that downloads are running.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Replaces the field-initialized map only when it is missing or is the shared EMPTY_MAP,
        // and then attaches statusListener. Only from this point are status changes broadcast.
        if( this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY_MAP )
            this.currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), mapListener);
        this.currentCache.statusListener = this.statusListener;

        if( this.downloaderReceiver == null )
        {
            // One receiver handles all five FileDownloader outcomes. The DEFAULT category matches
            // the category the other services' intents are expected to carry.
            IntentFilter filter = new IntentFilter("com.mellazo.qsas.s3rawy.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mellazo.qsas.s3rawy.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mellazo.qsas.s3rawy.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mellazo.qsas.s3rawy.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mellazo.qsas.s3rawy.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if( this.downloaderReceiver != null )
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }
        if( this.saverReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.mellazo.qsas.s3rawy.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mellazo.qsas.s3rawy.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mellazo.qsas.s3rawy.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if( this.saverReceiver != null )
            {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // With the receiver just registered, no save reply can be pending for this
                // instance, so no save counts as in flight.
                this.savingFilename = "";
            }
        }
        if( this.loaderReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.mellazo.qsas.s3rawy.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mellazo.qsas.s3rawy.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mellazo.qsas.s3rawy.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mellazo.qsas.s3rawy.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if( this.loaderReceiver != null )
            {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Likewise, no load counts as in flight once the loader receiver has just been
                // registered.
                this.loadingFilename = "";
            }
        }
        if( this.updaterReceiver == null )
        {
            // Replies from AudioCacheUpdater, which the downloader receiver starts for downloads
            // that finished for a cache other than the current one.
            IntentFilter filter = new IntentFilter("com.mellazo.qsas.s3rawy.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mellazo.qsas.s3rawy.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mellazo.qsas.s3rawy.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if( this.updaterReceiver != null )
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so no reply changes state while the service is being torn
        // down.
        if( this.downloaderReceiver != null )
        {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if( this.saverReceiver != null )
        {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if( this.loaderReceiver != null )
        {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if( this.updaterReceiver != null )
        {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Runs after savingFilename was cleared above, so startSaver cannot skip the final save as
        // a duplicate. It must run before currentCache is set to null.
        this.saveIfChanged();

        if( this.currentCache != null )
        {
            // The map can stay in the static registry after this service is gone. Detaching the
            // listeners keeps its changes from calling back into the destroyed instance.
            this.currentCache.statusListener = null;
            this.currentCache.listener = null;
        }
        this.currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        // Only defers to Service. No cache memory is released here.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // getAction is dereferenced directly, so each start intent must carry an action. The START
        // and SET_ITEM branches only start the service and do nothing else.
        String action = intent.getAction();

        if( action.equals("com.mellazo.qsas.s3rawy.AudioCache.action.START") )
        {
        }
        else if( action.equals("com.mellazo.qsas.s3rawy.AudioCache.action.SAVE_CACHE") )
        {
            // An empty or missing FILENAME falls back to currentFilename. If both are empty,
            // saveCache gets nothing usable and startSaver does nothing.
            String filename = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.FILENAME");
            if( (filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0 )
                filename = this.currentFilename;

            // With ONLY_IF_CHANGED true, the save is skipped unless hasUnsavedChanges reports a
            // change newer than the last completed save. Without the extra, the default false
            // forces the save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mellazo.qsas.s3rawy.extra.ONLY_IF_CHANGED", false);
            if( !onlyIfChanged || this.hasUnsavedChanges() )
                this.saveCache(filename);
        }
        else if( action.equals("com.mellazo.qsas.s3rawy.AudioCache.action.LOAD_CACHE") )
        {
            // The same fallback as SAVE_CACHE. startLoader then skips the request if that file is
            // already loading.
            String filename = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.FILENAME");
            if( (filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0 )
                filename = this.currentFilename;

            this.startLoader(filename);
        }
        else if( action.equals("com.mellazo.qsas.s3rawy.AudioCache.action.SET_ITEM") )
        {
        }
        else if( action.equals("com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD") )
        {
            // Missing boolean extras default to false. A missing FROM_URI gives a null key, which
            // download treats as nothing to fetch.
            String key = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mellazo.qsas.s3rawy.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY_INTENT");
            this.download(key, overwrite, autoplay, autoplayIntent);
        }
        else if( action.equals("com.mellazo.qsas.s3rawy.AudioCache.action.DELETE") )
        {
            String key = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI");
            this.deleteCached(key);
        }

        // The service is not restarted with a null intent after being killed. That matters,
        // because the action is read from the intent unchecked.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override // AudioCacheApi
    public final void setPriority(String key, int priority)
    {
        // Each of these AudioCacheApi setters forwards to the current map and does nothing after
        // onDestroy has cleared currentCache.
        if( this.currentCache != null )
            this.currentCache.setPriority(key, priority);
    }

    @Override // AudioCacheApi
    public final void setPriorityWithStatus(String key, int priority, CacheItem.CacheState status)
    {
        if( this.currentCache != null )
            this.currentCache.setPriorityWithStatus(key, priority, status);
    }

    @Override // AudioCacheApi
    public final void setStatus(String key, CacheItem.CacheState status)
    {
        if( this.currentCache != null )
            this.currentCache.setStatus(key, status);
    }

    /**
     * Announces a finished download with the source key and the local path, for both downloader
     * and updater replies.
     */
    final void broadcastDownloaded(String key, String path)
    {
        this.broadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.mellazo.qsas.s3rawy.AudioCache.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", key)
                        .putExtra("com.mellazo.qsas.s3rawy.extra.TO_PATH", path)
        );
    }

    @Override // AudioCacheApi
    public final void setPinned(String key, boolean pinned)
    {
        if( this.currentCache != null )
            this.currentCache.setPinned(key, pinned);
    }

    /**
     * Returns true when the key is already downloading, already cached with its file on disk, or
     * handed to FileDownloader. Otherwise it returns false: no map, an empty key, or a needed
     * download with no connection. The notification is raised first and lowered again at the end
     * if no downloader reply will arrive to lower it.
     */
    @Override // AudioCacheApi
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean ret = false;

        // A second request for a running download neither raises foregroundCount nor starts
        // another download, so each started download is matched by exactly one decrement.
        if( this.isDownloading(key) )
            ret = true;
        else
        {
            // The flag is always true, so the notification appears before it is known whether a
            // download is needed at all.
            boolean useForeground = true;
            if( useForeground )
            {
                Notification notification = this.getNotificationBuilder()
                        .setContentText("")
                        .build();
                this.showForeground(notification);  // show right away, and not just when progress arrives
            }

            if( this.currentCache != null && key != null && key.length() > 0 )
            {
                boolean doDownload = true;
                String toPath = "";
                // A cache hit needs both a map entry and an existing file. An entry whose file is
                // gone falls through and is downloaded again. Setting overwrite skips this check
                // entirely.
                if( !overwrite && this.currentCache.isInCache(key) )
                {
                    String existingPath = this.currentCache.getFilePath(key);
                    File existingFile = new File(existingPath);
                    if( existingFile.exists() )
                    {
                        doDownload = false;
                        // The status changes to READY, not DOWNLOADED. The DOWNLOADED status,
                        // together with pinning, is set only by a downloader reply.
                        this.currentCache.setStatus(key, CacheItem.CacheState.READY);

                        this.broadcastAlreadyInCache(key, existingPath);
                        ret = true;
                    }
                }

                // Without a connection nothing is queued and the status stays as it was. The
                // method then returns false unless the cache-hit branch above already set ret.
                if( doDownload && NetworkState.isConnected() )
                {
                    // Marked QUEUED before the service starts. cancelDownload acts only on QUEUED
                    // or DOWNLOADING, so a download can be cancelled even before its first
                    // progress reply.
                    this.currentCache.setStatus(key, CacheItem.CacheState.QUEUED);
                    File dir = new File(this.currentCache.getDirectory());
                    // Ensures the cache directory exists before a path inside it is allocated. The
                    // mkdirs result is not checked.
                    dir.mkdirs();
                    // The allocated path is stored in the map and then read back for TO_PATH, so
                    // the downloader writes exactly where the map points.
                    toPath = this.currentCache.allocatePath(key);
                    this.currentCache.setFilePath(key, toPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", key);
                    intent.putExtra("com.mellazo.qsas.s3rawy.extra.TO_PATH", this.currentCache.getFilePath(key));
                    intent.putExtra("com.mellazo.qsas.s3rawy.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", autoplay);
                    // The downloader echoes this name back. FileDownloaderReceiver uses it to tell
                    // whether a reply belongs to the map that is current now, or to a cache that
                    // was switched away from meanwhile.
                    intent.putExtra("com.mellazo.qsas.s3rawy.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    intent.putExtra("com.mellazo.qsas.s3rawy.extra.TIMESTAMP", System.currentTimeMillis());
                    if( autoplayIntent != null )
                        intent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // The downloader always receives OVERWRITE false. The overwrite argument here
                    // only decides whether the cache check above is skipped.
                    intent.putExtra("com.mellazo.qsas.s3rawy.extra.OVERWRITE", false);
                    ArrayList<String> errorMimeTypes = new ArrayList<>();
                    errorMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mellazo.qsas.s3rawy.extra.UNACCEPTABLE_MIME_TYPES", errorMimeTypes);

                    this.startService(intent);
                    ret = true;

                    // Tracking the key makes isDownloading true below, so the end block keeps the
                    // notification until the downloader replies.
                    this.trackPending(key);
                }
            }

            // Nothing went to the downloader (a cache hit, no connection or no key), so no reply
            // will lower the count raised above.
            if( !this.isDownloading(key) && --this.foregroundCount <= 0 )
            {
                // For example, with no other download running, a cached key raises the count from
                // 0 to 1, starts nothing, and drops it back to 0, which removes the notification.
                // With one download already running, the count goes from 1 to 2 and back to 1, and
                // the notification stays.
                this.foregroundCount = 0;
                this.stopForeground(true);  // true removes the notification
            }
        }

        return ret;
    }

    /**
     * Returns "" when no map is current, and otherwise the map's own directory, which download
     * also creates.
     */
    @Override // AudioCacheApi
    public final String getCacheDirectory()
    {
        String dir = "";
        if( this.currentCache != null )
            dir = this.currentCache.getDirectory();
        return dir;
    }

    /**
     * Sent both for deletions requested through deleteCached and for deletions the map reports
     * through mapListener.
     */
    final void broadcastDeleted(String key, String path)
    {
        this.broadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.mellazo.qsas.s3rawy.AudioCache.broadcast.DELETED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", key)
                        .putExtra("com.mellazo.qsas.s3rawy.extra.TO_PATH", path)
        );
    }

    /**
     * A generic error with an empty FILE extra and no message. Listeners cannot tell from it which
     * file or key failed.
     */
    final void broadcastError()
    {
        this.broadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.mellazo.qsas.s3rawy.AudioCache.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.mellazo.qsas.s3rawy.extra.FILE", "")
        );
    }

    /**
     * Asks the loader to read another cache file in merge-and-delete mode. filename must not be
     * null, because length() is called on it. Files flagged as not found and the current file are
     * skipped. The loader receiver then merges the current map into the loaded one, keeps the
     * result under the current name, and deletes the other file.
     */
    public final void mergeAndDelete(String filename)
    {
        if( filename.length() > 0 && !AudioCacheService.isMarkedNotFound(AudioCacheService.this, filename) && !filename.equals(this.currentFilename) )
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.mellazo.qsas.s3rawy.extra.FILENAME", filename);
            intent.putExtra("com.mellazo.qsas.s3rawy.extra.MERGE_AND_DELETE", true);

            this.startService(intent);
        }
    }

    /**
     * Like broadcastError, but it carries a human-readable message and the key or file the error
     * concerns.
     */
    final void broadcastErrorMessage(String key, String message)
    {
        this.broadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.mellazo.qsas.s3rawy.AudioCache.broadcast.ERROR")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.mellazo.qsas.s3rawy.extra.ERROR_MESSAGE", message)
                        .putExtra("com.mellazo.qsas.s3rawy.extra.FILE", key)
        );
    }

    /**
     * filename must not be null. For the same name, nothing happens. Coming from no name, the
     * current map is merged into the new name's map without a save. Otherwise the current map is
     * saved under its old name first and then replaced. With currentCache null, the method only
     * switches.
     */
    @Override
    public final void setCurrentFilename(String filename)
    {
        if( filename.length() > 0 )
        {
            if( this.currentCache != null )
            {
                // do not reload cache, if it is the same "filename"
                if( filename.equals(this.currentFilename) )
                    return;
                // without a previous filename, the current cache is merged instead of saved
                if( this.currentFilename == null || this.currentFilename.length() <= 0 )
                {
                    this.switchCurrent(filename, true);
                    return;
                }
                this.saveCurrent();
            }

            this.switchCurrent(filename, false);
        }
    }

    /**
     * False for a null key or when no download is tracked, because the set is null whenever it
     * would be empty.
     */
    final boolean isDownloading(String key)
    {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * A plain download with no overwrite and no autoplay. The return value is that of download.
     */
    @Override // AudioCacheApi
    public final boolean downloadFile(String key)
    {
        return this.download(key, false, false, null);
    }

    @Override
    public final void cancelDownload(String key)
    {
        // Only a QUEUED or DOWNLOADING status leads to a cancel request. The status, the pending
        // set and the notification count change only when FileDownloader answers with CANCELLED.
        if( this.currentCache != null && key != null && key.length() > 0 )
        {
            CacheItem.CacheState state = this.currentCache.getStatus(key);
            if( state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING )
            {
                // ask the FileDownloader to cancel the download
                Intent intent = new Intent(
                        "com.mellazo.qsas.s3rawy.FileDownloader.action.CANCEL",
                        null,
                        this.getApplicationContext(),
                        FileDownloader.class
                );
                intent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", key);
                intent.putExtra("com.mellazo.qsas.s3rawy.extra.TIMESTAMP", System.currentTimeMillis());
                // The cache filename goes along, so the CANCELLED reply is matched against the
                // current map in the same way as other downloader replies.
                intent.putExtra("com.mellazo.qsas.s3rawy.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                this.startService(intent);
            }
        }
    }

    @Override // AudioCacheApi
    public final boolean deleteCached(String key)
    {
        // Returns true whenever the key is in the current map while connected, even when its path
        // is empty. It also returns true before an asynchronous deletion has reported its result.
        boolean ret = false;
        if( this.currentCache != null && key != null && key.length() > 0 )
        {
            // Deletion is attempted only while a connection is reported. Offline, the method
            // returns false without touching the map.
            if( NetworkState.isConnected() )
            {
                if( this.currentCache.isInCache(key) )
                {
                    final String path = this.currentCache.getFilePath(key);
                    if( path != null && path.length() > 0 )
                    {
                        File file = new File(path);
                        if( file.exists() )
                        {
                            // The FileDeleter result arrives later in onResult. On success the key
                            // is unpinned and set to READY and DELETED is broadcast. On failure
                            // only an error message goes out.
                            new FileDeleter(new FileDeleter.DeleteListener()
                            {
                                @Override
                                public final void onResult(boolean result)
                                {
                                    if( result )
                                    {
                                        AudioCacheService.this.currentCache.setPinned(key, false);
                                        AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheState.READY);

                                        AudioCacheService.this.broadcastDeleted(key, path);
                                    }
                                    else
                                        AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }).execute(path);
                        }
                        else
                        {
                            // The file is already gone, so the entry is reset right away and no
                            // DELETED broadcast is sent.
                            this.currentCache.setPinned(key, false);
                            this.currentCache.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }

                    ret = true;
                }
            }
        }

        return ret;
    }

    @Override
    public final CacheItem getItem(String key)
    {
        // Without a current map, callers get CacheItem.empty() instead of null.
        return this.currentCache != null ? this.currentCache.lookup(key) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key)
    {
        return this.currentCache != null ? this.currentCache.hasItem(key) : false;
    }

    @Override
    public final boolean isInCache(String key)
    {
        return this.currentCache != null ? this.currentCache.isInCache(key) : false;
    }

    @Override
    public final String getCachedPath(String key)
    {
        // The path getters return "" instead of null when no map is current.
        return this.currentCache != null ? this.currentCache.getFilePath(key) : "";
    }

    @Override
    public final String getPartialPath(String key)
    {
        return this.currentCache != null ? this.currentCache.getPartialPath(key) : "";
    }

    /**
     * Sent after a normal load of the current file and after a merge-and-delete, carrying the
     * filename that was read.
     */
    final void broadcastLoaded(String filename)
    {
        this.broadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.mellazo.qsas.s3rawy.AudioCache.broadcast.LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.mellazo.qsas.s3rawy.extra.FILENAME", filename)
        );
    }

    /**
     * Used for both cancelled saves and cancelled loads, so the filename is the only thing that
     * tells them apart.
     */
    final void broadcastCancelled(String filename)
    {
        this.broadcastManager.sendBroadcast(
                new Intent()
                        .setAction("com.mellazo.qsas.s3rawy.AudioCache.broadcast.CANCELLED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.mellazo.qsas.s3rawy.extra.FILENAME", filename)
        );
    }

    /**
     * Handles AudioCacheSaver replies only for the filename in savingFilename, so a late reply
     * from an earlier save is ignored. Each of the three outcomes clears savingFilename and then
     * starts any load waiting in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if( "com.mellazo.qsas.s3rawy.AudioCacheSaver.broadcast.SAVED".equals(action) )
            {
                String filename = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.FILENAME");

                if( filename != null && filename.equals(AudioCacheService.this.savingFilename) )
                {
                    // Only a successful save advances lastSaveTime. It takes the save's start
                    // time, so changes made while the save ran still count as unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    AudioCacheService.this.broadcastManager.sendBroadcast(
                            new Intent()
                                    .setAction("com.mellazo.qsas.s3rawy.AudioCache.broadcast.SAVED")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.mellazo.qsas.s3rawy.extra.FILENAME", filename)
                    );

                    AudioCacheService.this.savingFilename = "";

                    // A load requested while the save ran starts only now, after the file has been
                    // written.
                    if( AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0 )
                    {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
            else if( "com.mellazo.qsas.s3rawy.AudioCacheSaver.broadcast.CANCELLED".equals(action) )
            {
                String filename = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.FILENAME");

                if( filename != null && filename.equals(AudioCacheService.this.savingFilename) )
                {
                    // lastSaveTime is left as it was, so the changes stay unsaved and a later
                    // saveIfChanged tries again.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";

                    if( AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0 )
                    {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
            else if( "com.mellazo.qsas.s3rawy.AudioCacheSaver.broadcast.ERROR".equals(action) )
            {
                String filename = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.FILENAME");
                if( filename != null && filename.equals(AudioCacheService.this.savingFilename) )
                {
                    // As with a cancel, lastSaveTime does not move. The error broadcast carries no
                    // filename.
                    AudioCacheService.this.broadcastError();

                    AudioCacheService.this.savingFilename = "";

                    if( AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0 )
                    {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. Merge-and-delete replies for other files and normal loads
     * of the current file take separate paths. Plain load replies count only when they match the
     * current or loading filename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if( "com.mellazo.qsas.s3rawy.AudioCacheLoader.broadcast.LOADED".equals(action) )
            {
                String filename = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.FILENAME");
                if( filename != null && filename.length() > 0 )
                {
                    // The merge-and-delete path, started by mergeAndDelete.
                    if( intent.getBooleanExtra("com.mellazo.qsas.s3rawy.extra.MERGE_AND_DELETE", false) )
                    {
                        boolean doDelete = false;

                        // The current file is never merged into itself or deleted, even if such a
                        // reply arrives.
                        if( filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename) )
                        {
                            // The loaded map must have been registered under its filename. Without
                            // it nothing is merged, deleted or broadcast.
                            AudioCacheMap loadedCache = AudioCacheService.getCache(filename);
                            if( loadedCache != null )
                            {
                                doDelete = true;
                                loadedCache.listener = mapListener;
                                loadedCache.statusListener = statusListener;

                                // The current map's entries are merged into the loaded map, and
                                // the loaded map then replaces currentCache. Nothing merges in the
                                // other direction.
                                if( loadedCache != AudioCacheService.this.currentCache && AudioCacheService.this.currentCache != null )
                                    loadedCache.mergeFrom(AudioCacheService.this.currentCache);

                                AudioCacheService.this.currentCache = loadedCache;
                                // The merged map is registered under the current filename, so the
                                // next save writes it under that name. The old file's entry is
                                // removed further below.
                                AudioCacheService.putCache(AudioCacheService.this.currentFilename, AudioCacheService.this.currentCache);

                                // The merged file is located in the app's private files directory
                                // by its filename, as getFileStreamPath resolves it.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if( file.exists() )
                                {
                                    new FileDeleter(new FileDeleter.DeleteListener()
                                    {
                                        @Override
                                        public final void onResult(boolean result)
                                        {
                                            // the result of deleting the merged cache file is ignored
                                        }
                                    }).execute(path);
                                }

                                // The flag makes mergeAndDelete skip this filename from now on,
                                // even if deleting the file failed.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                if( filename.length() > 0 && AudioCacheService.caches != null )
                                    AudioCacheService.caches.remove(filename);
                            }
                        }

                        if( doDelete )
                        {
                            // Marks the merged map as changed so that saveIfChanged writes it, and
                            // broadcasts LOADED with the filename that was merged away.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    }
                    else if( filename.equals(AudioCacheService.this.currentFilename) )
                    {
                        // The reply for the file being loaded. Any items added to the placeholder
                        // map during the load are merged into the loaded map, if the registry now
                        // holds a different map under this name. A LOADED reply for any other
                        // filename changes nothing.
                        AudioCacheService.this.switchCurrent(filename, true);

                        if( filename.equals(AudioCacheService.this.pendingFilename) )
                            AudioCacheService.this.pendingFilename = "";
                        // The map just loaded counts as changed, so merged placeholder items reach
                        // the file on the next saveIfChanged.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                        AudioCacheService.this.broadcastLoaded(filename);

                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
            else if( "com.mellazo.qsas.s3rawy.AudioCacheLoader.broadcast.CANCELLED".equals(action) )
            {
                // Only the load currently in flight is reported as cancelled.
                String filename = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.FILENAME");
                if( filename != null && filename.equals(AudioCacheService.this.loadingFilename) )
                {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            else if( "com.mellazo.qsas.s3rawy.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) )
            {
                // For merge-and-delete, a missing file is flagged so it is not requested again.
                // For a normal load, only a miss of the file in flight is reported, as a generic
                // error.
                String filename = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.FILENAME");
                if( intent.getBooleanExtra("com.mellazo.qsas.s3rawy.extra.MERGE_AND_DELETE", false) )
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                else if( filename != null && filename.equals(AudioCacheService.this.loadingFilename) )
                {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
            else if( "com.mellazo.qsas.s3rawy.AudioCacheLoader.broadcast.ERROR".equals(action) )
            {
                // Errors during merge-and-delete are dropped without flagging the file, so a later
                // mergeAndDelete asks for it again.
                String filename = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.FILENAME");
                if( !intent.getBooleanExtra("com.mellazo.qsas.s3rawy.extra.MERGE_AND_DELETE", false) )
                {
                    if( filename != null && filename.equals(AudioCacheService.this.loadingFilename) )
                    {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that were stored into a cache other than the
     * current one. For a key still in pendingDownloads, each outcome removes the key and counts
     * the notification down. Only SAVED announces the download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if( "com.mellazo.qsas.s3rawy.AudioCacheUpdater.broadcast.SAVED".equals(action) )
            {
                String key = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.KEY");
                if( key != null && key.length() > 0 )
                {
                    String path = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.PATH");

                    // Autoplay uses the AUTOPLAY flags copied from the downloader's reply when the
                    // updater was started.
                    if( intent.getBooleanExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", false) )
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY_INTENT");
                        if( autoplayIntent != null )
                        {
                            try
                            {
                                // send() throws CanceledException if the PendingIntent was
                                // cancelled in the meantime. That is caught, so playback is simply
                                // skipped.
                                autoplayIntent.send();
                            }
                            catch( PendingIntent.CanceledException e )
                            {
                                // nothing to play if the autoplay intent was cancelled
                            }
                        }
                    }

                    // Only a key still pending lowers foregroundCount. A key already removed by
                    // the downloader receiver was counted there, so counting it again would drop
                    // the count early.
                    if( AudioCacheService.this.isDownloading(key) )
                    {
                        if( AudioCacheService.this.pendingDownloads != null )
                        {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if( AudioCacheService.this.pendingDownloads.isEmpty() )
                                AudioCacheService.this.pendingDownloads = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);

                        // leave the foreground state once no download is running anymore
                        AudioCacheService.this.foregroundCount--;
                        if( AudioCacheService.this.foregroundCount <= 0 )
                        {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);  // true removes the notification
                        }
                    }
                    else
                        AudioCacheService.this.broadcastDownloaded(key, path);
                }
            }
            else if( "com.mellazo.qsas.s3rawy.AudioCacheUpdater.broadcast.CANCELLED".equals(action) )
            {
                // A cancelled update sends no broadcast of its own. It only releases the key and
                // the notification count.
                String key = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.KEY");
                if( key != null && key.length() > 0 )
                {
                    if( AudioCacheService.this.isDownloading(key) )
                    {
                        if( AudioCacheService.this.pendingDownloads != null )
                        {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if( AudioCacheService.this.pendingDownloads.isEmpty() )
                                AudioCacheService.this.pendingDownloads = null;
                        }

                        // leave the foreground state once no download is running anymore
                        AudioCacheService.this.foregroundCount--;
                        if( AudioCacheService.this.foregroundCount <= 0 )
                        {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);  // true removes the notification
                        }
                    }
                }
            }
            else if( "com.mellazo.qsas.s3rawy.AudioCacheUpdater.broadcast.ERROR".equals(action) )
            {
                // An updater error likewise only releases the key and the count. No error
                // broadcast is sent from here.
                String key = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.KEY");
                if( key != null && key.length() > 0 )
                {
                    if( AudioCacheService.this.isDownloading(key) )
                    {
                        if( AudioCacheService.this.pendingDownloads != null )
                        {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if( AudioCacheService.this.pendingDownloads.isEmpty() )
                                AudioCacheService.this.pendingDownloads = null;
                        }

                        // leave the foreground state once no download is running anymore
                        AudioCacheService.this.foregroundCount--;
                        if( AudioCacheService.this.foregroundCount <= 0 )
                        {
                            AudioCacheService.this.foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);  // true removes the notification
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. The echoed cache filename decides whether the reply belongs
     * to the current map. A reply also counts for the current map when that map happens to hold
     * the key. A finished download for another cache is additionally passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // This is the name download or cancelDownload put into the request. After a cache
            // switch it no longer equals currentFilename.
            String filename = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.AUDIO_CACHE_FILENAME");
            boolean useCurrentCache;

            if( filename != null && filename.equals(AudioCacheService.this.currentFilename) )
                useCurrentCache = true; // the download was started from the current cache
            else
                useCurrentCache = false; // the download was started from another cache

            if( "com.mellazo.qsas.s3rawy.FileDownloader.broadcast.DOWNLOADING".equals(action) )
            {
                String key = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI");
                if( key != null && key.length() > 0 )
                {
                    // only update the current cache if the item belongs to it
                    if( useCurrentCache || AudioCacheService.this.currentCache.hasItem(key) )
                    {
                        // The key is tracked again here. A download started by an earlier map, but
                        // holding an item in this one, then also counts as pending.
                        String path = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.TO_PATH");

                        AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        AudioCacheService.this.trackPending(key);

                        AudioCacheService.this.broadcastManager.sendBroadcast(
                                new Intent()
                                        .setAction("com.mellazo.qsas.s3rawy.AudioCache.broadcast.DOWNLOADING")
                                        .addCategory(Intent.CATEGORY_DEFAULT)
                                        .putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", key)
                                        .putExtra("com.mellazo.qsas.s3rawy.extra.TO_PATH", path)
                        );
                    }
                }
            }
            if( "com.mellazo.qsas.s3rawy.FileDownloader.broadcast.DOWNLOADED".equals(action) )
            {
                String key = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI");
                if( key != null && key.length() > 0 )
                {
                    // only update the current cache if the item belongs to it
                    if( useCurrentCache || AudioCacheService.this.currentCache.hasItem(key) )
                    {
                        // The downloaded key is pinned and marked DOWNLOADED in the current map
                        // before listeners hear of it.
                        String path = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.TO_PATH");

                        AudioCacheService.this.currentCache.setPinned(key, true);
                        AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay fires only when the request asked for it and carried a
                        // PendingIntent. A cancelled PendingIntent is ignored.
                        if( intent.getBooleanExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", false) )
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY_INTENT");
                            if( autoplayIntent != null )
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch( PendingIntent.CanceledException e )
                                {
                                    // nothing to play if the autoplay intent was cancelled
                                }
                            }
                        }

                        // Computed before the key is removed below, because the removal would make
                        // isDownloading false. For example, a reply from another cache for a key
                        // that is pending here still counts down once.
                        boolean updateForeground = useCurrentCache || AudioCacheService.this.isDownloading(key);

                        // The key is removed even when updateForeground is false, so a later
                        // updater reply for it finds nothing pending and does not count down
                        // again.
                        if( AudioCacheService.this.pendingDownloads != null )
                        {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if( AudioCacheService.this.pendingDownloads.isEmpty() )
                                AudioCacheService.this.pendingDownloads = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);

                        if( updateForeground )
                        {
                            // leave the foreground state once no download is running anymore
                            AudioCacheService.this.foregroundCount--;
                            if( AudioCacheService.this.foregroundCount <= 0 )
                            {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);  // true removes the notification
                            }
                        }
                    }

                    // A download finished for another cache is always handed to the updater, even
                    // if the current map was also updated above because it holds the key.
                    if( !useCurrentCache )
                    {
                        // let the updater store the download in the cache it was started from
                        String path = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.TO_PATH");
                        // The updater is started only when the cache filename, the key and the
                        // target path are all present.
                        if( filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty() )
                        {
                            Intent updIntent = new Intent("com.mellazo.qsas.s3rawy.AudioCacheUpdater.action.SET_DOWNLOADED");
                            updIntent.setClass(AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied first. The explicit filename, KEY and PATH then override any
                            // extras of the same name.
                            if( intent != null )
                                updIntent.putExtras(intent.getExtras());
                            updIntent.putExtra("com.mellazo.qsas.s3rawy.extra.AUDIO_CACHE_FILENAME", filename);
                            updIntent.putExtra("com.mellazo.qsas.s3rawy.extra.KEY", key);
                            updIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PATH", path);
                            // ContextCompat uses startForegroundService on API 26 and later, the
                            // same way startSaver starts the saver.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updIntent);
                        }
                    }
                }
            }
            else if( "com.mellazo.qsas.s3rawy.FileDownloader.broadcast.PROGRESS".equals(action) )
            {
                String key = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI");
                if( key != null && key.length() > 0 )
                {
                    if( useCurrentCache || AudioCacheService.this.currentCache.hasItem(key) )
                    {
                        // Missing byte counts default to 0. A total of 0 gives a progress bar with
                        // a maximum of 0.
                        long progress = intent.getLongExtra("com.mellazo.qsas.s3rawy.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mellazo.qsas.s3rawy.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.TO_PATH");

                        // show only the file name of the target path
                        String fileName = "";
                        if( path != null )
                        {
                            // Takes the part after the last separator, checking '/' first and '\'
                            // only when there is no '/'. For example, "/cache/a.mp3" gives
                            // "a.mp3", and a path with no separator is shown whole.
                            int pos = path.lastIndexOf('/');
                            if( pos < 0 )
                                pos = path.lastIndexOf('\\');
                            fileName = pos < 0 ? path : path.substring(pos + 1);
                        }
                        // The (int) casts keep the low 32 bits, so byte counts above 2147483647
                        // wrap. The shared builder keeps this text and progress for later builds.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // The id is the one passed to startForeground, so this replaces the
                        // foreground notification instead of adding a second one.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if( "com.mellazo.qsas.s3rawy.FileDownloader.broadcast.CANCELLED".equals(action) )
            {
                String key = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI");
                if( key != null && key.length() > 0 )
                {
                    if( useCurrentCache || AudioCacheService.this.currentCache.hasItem(key) )
                    {
                        // The CANCELLED status is set whenever the reply concerns the current map.
                        // The count goes down only if the reply is for the current cache or the
                        // key is still pending.
                        AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);

                        if( useCurrentCache || AudioCacheService.this.isDownloading(key) )
                        {
                            if( AudioCacheService.this.pendingDownloads != null )
                            {
                                AudioCacheService.this.pendingDownloads.remove(key);
                                if( AudioCacheService.this.pendingDownloads.isEmpty() )
                                    AudioCacheService.this.pendingDownloads = null;
                            }

                            // leave the foreground state once no download is running anymore
                            AudioCacheService.this.foregroundCount--;
                            if( AudioCacheService.this.foregroundCount <= 0 )
                            {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);  // true removes the notification
                            }
                        }
                    }
                }
            }
            else if( "com.mellazo.qsas.s3rawy.FileDownloader.broadcast.ERROR".equals(action) )
            {
                String key = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI");
                if( key != null && key.length() > 0 )
                {
                    if( useCurrentCache || AudioCacheService.this.currentCache.hasItem(key) )
                    {
                        // A reply without a message falls back to the generic error with an empty
                        // FILE extra. With a message, both the message and the key go out.
                        AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheState.ERROR);

                        String message = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.ERROR_MESSAGE");
                        if( message != null && message.length() > 0 )
                            AudioCacheService.this.broadcastManager.sendBroadcast(
                                    new Intent()
                                            .setAction("com.mellazo.qsas.s3rawy.AudioCache.broadcast.ERROR")
                                            .addCategory(Intent.CATEGORY_DEFAULT)
                                            .putExtra("com.mellazo.qsas.s3rawy.extra.ERROR_MESSAGE", message).putExtra("com.mellazo.qsas.s3rawy.extra.FILE", key)
                            );
                        else
                            AudioCacheService.this.broadcastError();

                        // Uses the same rule as the CANCELLED branch for releasing the key and
                        // counting the notification down. Reaching zero saves any changes and
                        // removes the notification.
                        if( useCurrentCache || AudioCacheService.this.isDownloading(key) )
                        {
                            if( AudioCacheService.this.pendingDownloads != null )
                            {
                                AudioCacheService.this.pendingDownloads.remove(key);
                                if( AudioCacheService.this.pendingDownloads.isEmpty() )
                                    AudioCacheService.this.pendingDownloads = null;
                            }

                            // leave the foreground state once no download is running anymore
                            AudioCacheService.this.foregroundCount--;
                            if( AudioCacheService.this.foregroundCount <= 0 )
                            {
                                AudioCacheService.this.foregroundCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);  // true removes the notification
                            }
                        }
                    }
                }
            }
        }
    }
}
