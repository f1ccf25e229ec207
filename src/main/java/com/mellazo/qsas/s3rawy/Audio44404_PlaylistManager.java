/*
 * Runs playlist loading, expanding and saving as queued background work, and reports each result
 * to the rest of the app through local broadcasts. Each operation records its progress as a status
 * held in memory and also written to shared preferences, so the static query methods can report it
 * without a service instance. A successful load or expand replaces the static current playlist. An
 * expand reads that playlist, and a save writes it out. A CANCEL intent is caught in
 * onStartCommand and sets flags that the worker checks between steps.
 */
package com.mellazo.qsas.s3rawy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Service that handles loading, saving or expanding playlists.

public class Audio44404_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by all service instances in the process and by the static accessors.
     * Only a successful load, a successful expand or setCurrentPlaylist replaces it.
     */
    private static Playlist currentPlaylist = null;     // last loaded/expanded playlist, or null if no playlist is currently in memory
    /**
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast copy this field's name into their
     * STATUS extra, so setStatus must run before either of them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;      // used to load a playlist from a file or save one to a file
    private volatile Playlist.PlaylistExpander expander;      // used to generate an expanded playlist from an input playlist
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;                 // whether the load/save/expand operation has been cancelled
    private LocalBroadcastManager broadcastManager;

    public Audio44404_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio44404_PlaylistManager");
    }

    /**
     * The MAX_AGE extra is set to 0 here, so loads started from this intent never come back STALE.
     * An intent without the extra gets a 24-hour limit in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Create an intent to load a playlist from the specified file; this does
        // NOT start the intent, the caller has to start the service with it.
        Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.action.LOAD", null, context, Audio44404_PlaylistManager.class);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // zero disables the age check
        return intent;
    }

    /**
     * Returns the playlist, or null when the file is stale, missing or unreadable, or when the
     * loader reports it was cancelled or failed. In that last case no status is set here, so it
     * stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Create a helper object to do the loading.
        loader = new Playlist.PlaylistFile();
        if (loader == null)
            return playlist;

        // Load the playlist from the specified file unless a maximum age is
        // given and the file is older than that (or dated in the future).
        try {
            // The time is taken before loading, so the time spent reading the file does not count
            // toward its age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // check if playlist file is not fresh
                long age = now - loader.timestamp;
                // For example, with maxAge 86,400,000 (24 h) and a file written 25 h ago, age is
                // 90,000,000, which is over the limit, so the file is stale. A future timestamp
                // gives a negative age and is also stale. A maxAge of 0 disables the check.
                boolean stale = (maxAge > 0) && ((age < 0) || (age > maxAge));
                if (stale) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // playlist file is fresh - read it into memory
                playlist = loader.getPlaylist(this);
                // The status is set to FRESH before the audio service is told, so status queries
                // made from that callback already see FRESH.
                setStatus(PlaylistStatus.FRESH);
                // hand the loaded playlist to the audio service
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException ex) {
            // This catch must stay ahead of the IOException one, because FileNotFoundException is
            // its subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. It reads the same preference file and
     * key that setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.";
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING, with an error broadcast that carries only the status.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Create a helper object to do the saving.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null)
                return;

            // Save the playlist to the specified file.
            try {
                loader.save(this, filename);
                // On success the method returns here, after the SAVED broadcast, so the error path
                // below runs only after an IOException or a failed guard.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Something went wrong.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is kept both in memory for this instance and in preferences for readStatus and
     * the is* checks.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename) {
        // Broadcast a local intent to the rest of this
        // application announcing that the playlist has
        // been saved successfully.
        Intent intent = new Intent();
        intent.setAction("com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current status field. FILENAME and PLAYLIST_ID are added
     * only when they are not null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast a local intent to the rest of this
        // application announcing that a load, save or
        // expand operation failed or was cancelled.
        Intent intent = new Intent();
        intent.setAction("com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.EXPANDING));
    }

    /**
     * These checks read the persisted status, so they stay true until the next setStatus call
     * stores a different value.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before it hands any intent to onHandleIntent, so every
        // broadcast method finds the manager already set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is in the middle of saving is not marked as cancelled. A pending or
        // running load is.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.action.LOAD".equals(action)) {
                // Load an existing unexpanded playlist from a file.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME");
                // An intent without the MAX_AGE extra defaults to 24 × 60 × 60 × 1000 = 86,400,000
                // ms.
                long maxAge = intent.getLongExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);

                Playlist playlist = null;
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation can show up in three ways: the service flag, the loader's
                    // state, or an expander left from an earlier EXPAND. Any of them reports
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (cancelled
                            || ((this.loader != null) && this.loader.isCancelled())
                            || ((this.expander != null) && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent successIntent = new Intent();
                        successIntent.setAction("com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only when a load succeeds and was not
                        // cancelled.
                        currentPlaylist = playlist;
                        successIntent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", filename);
                        successIntent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(successIntent);
                    } else {
                        Intent failureIntent = new Intent();
                        failureIntent.setAction("com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The STATUS extra explains the failure. It is STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing
                        // an exception.
                        failureIntent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS", this.status.name());
                        failureIntent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(failureIntent);
                    }
                }
            } else if ("com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand the current playlist.
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever playlist is current. If there is none, it reports
                // ERROR_EXPANDING with no filename or playlist id.
                Playlist inPlaylist = currentPlaylist;
                Playlist outPlaylist = null;
                String playlistId = null;
                if (inPlaylist != null) {
                    playlistId = inPlaylist.id;
                    int filesResId = intent.getIntExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFile = intent.getStringExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME");
                    // An empty filename forces saving off. A null filename leaves the
                    // SAVE_AFTER_EXPANDING extra in charge, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveFlag = "".equals(saveFile) ? false : intent.getBooleanExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // This checks for a cancel that arrived before the expander was created. The
                    // expander's own cancel flag is checked after the expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylist.id);
                        return;
                    } else if (inPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander takes its expansion, shuffle and repeat modes from
                                // the input playlist.
                                expander.expansionMode = inPlaylist.expansionMode;
                                expander.shuffleMode = inPlaylist.shuffleMode;
                                expander.repeatMode = inPlaylist.repeatMode;
                                outPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expansion is reported as
                    // CANCELLED_EXPANDING even if it produced a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (outPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(inPlaylist);
                        if (outPlaylist != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction("com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current, and its id is broadcast.
                            currentPlaylist = outPlaylist;
                            successIntent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.PLAYLIST_ID", outPlaylist.id);
                            this.broadcastManager.sendBroadcast(successIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the stored status moves
                        // on to SAVED or ERROR_SAVING.
                        if (saveFlag)
                            savePlaylist(outPlaylist, saveFile);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.action.SAVE".equals(action)) {
                // Save the current playlist.
                setStatus(PlaylistStatus.SAVING);
                // This saves the current playlist. If none is loaded, savePlaylist reports
                // ERROR_SAVING.
                String filename = intent.getStringExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, before it is
        // queued. That lets CANCEL take effect while the worker is still busy with an earlier
        // intent. The CANCEL intent is still passed to super and later reaches onHandleIntent,
        // which does nothing with it.
        if ((intent != null) && "com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // This asks the service to stop, and onDestroy then also cancels a loader or expander
            // that is still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
