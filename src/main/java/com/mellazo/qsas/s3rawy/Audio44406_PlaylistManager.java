/*
 * An IntentService that loads, expands and saves playlists on its worker thread, keeping one
 * static playlist that callers read and replace through getCurrentPlaylist and setCurrentPlaylist.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * other components can poll progress with readStatus and the isX helpers. Results go out as local
 * broadcasts carrying the status, file name or playlist id. Cancel requests are seen in
 * onStartCommand on the main thread, which sets a flag and cancels the live loader or expander;
 * onHandleIntent checks these after the work returns.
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

/**
 * An {@link IntentService} subclass for handling asynchronous tasks with
 * playlists in the service on a separate handler thread.
 */
public class Audio44406_PlaylistManager extends IntentService {

    /**
     * Replaced for every load and every save; onStartCommand and onDestroy read it from the main
     * thread while the worker uses it, hence volatile.
     */
    private volatile Playlist.PlaylistFile loader;       // loads and saves playlist files
    private volatile Playlist.PlaylistExpander expander;  // saves cancellation state for expanding files
    /**
     * Set only in onStartCommand; the load and expand branches check it.
     */
    private volatile boolean cancelled;         // set when a cancel request arrives
    /**
     * In-memory copy of the last status; the error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance; EXPAND reads its source from here and SAVE
     * writes it out.
     */
    private static Playlist sharedPlaylist;         // playlist loaded from or expanded into
    private static final String PM_PREFIX = "com.mellazo.qsas.s3rawy.Audio44406.PlaylistManager.";
    private static final String PREF_NAME = "com.mellazo.qsas.s3rawy.Audio44406.PlaylistManager";
    private static final String STATUS = "STATUS";

    //  Helper:
    private static final String BROADCAST_PREFIX = PM_PREFIX + "broadcast.";

    //  Intent action names:
    private static final String ACTION_LOAD = PM_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PM_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PM_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PM_PREFIX + "action.CANCEL";

    //  Extras for intent params (their prefix differs from the action prefix):
    private static final String EXTRA_PREFIX = "com.mellazo.qsas.s3rawy.PlaylistManager.";
    /**
     * Extra keys use EXTRA_PREFIX, so they do not match the prefix returned by getActionPrefix.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    //  Action name prefix:
    public static String getActionPrefix() {
        // Every action and broadcast name starts with this prefix, so a receiver can tell them
        // apart by it.
        return PM_PREFIX;
    }

    //  Broadcast action names:
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public Audio44406_PlaylistManager() {
        super("Audio44406_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        sharedPlaylist = newPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, because that test needs
     * maxAgeMillis > 0; any saved file is accepted whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio44406_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or the loader was cancelled or
     * failed; the status records which.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before load, so the time spent reading the file does not add to the file's
                // age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load that throws nothing leaves the status as it was and
                // returns null; the caller checks loader.isCancelled to tell cancellation apart.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: maxAge 86400000 and a timestamp 90000000 ms old give elapsed >
                    // maxAge, so STALE; a timestamp in the future gives elapsed < 0 and is also
                    // STALE; in both cases null is returned.
                    long elapsed = nowMillis - loader.timestamp;
                    if (maxAgeMillis > 0L && (elapsed < 0L || elapsed > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        //  Notify AudioService of the loaded playlist:
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fne) {
                // Caught before IOException because FileNotFoundException is a subclass of it;
                // otherwise a missing file would count as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Updates the field for this instance's broadcasts and the preference that readStatus sees
     * from other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(STATUS, newStatus);
    }

    /**
     * Reads the persisted value, so the last outcome stays readable after the service is
     * destroyed; UNKNOWN if nothing was ever stored. Enum valueOf throws if the stored string is
     * not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
            loadedStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return loadedStatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus loadStatus = readStatus(context);
        return loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus loadStatus = readStatus(context);
        return loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING;
    }

    private void persistStatus(String aspect, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(aspect, newStatus.name());
                // commit writes synchronously on the worker thread, so the status is on disk
                // before the broadcast that follows it.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone while the status is SAVING; otherwise a pending or running
        // load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // An expansion still in progress when the service is destroyed is cancelled as well.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is one day (24 * 60 * 60 * 1000 ms); createLoadIntent
                // always passes 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a load that was cancelled never broadcasts
                    // PLAYLIST_LOADED even if it returned a playlist. A cancelled flag left on the
                    // expander by an earlier expansion also counts here.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                    else if (loadedPlaylist != null) {
                        broadcastPlaylistLoaded(loadedPlaylist, filename);
                        return;
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                        return;
                    }
                } else
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // Reached after a cancelled load or for a null or empty file name; the broadcast
                // carries CANCELLED_LOADING or ERROR_LOADING.
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // Kept in a local so a setCurrentPlaylist call from another thread cannot swap the
                // source partway through expansion.
                final Playlist sourcePlaylist = sharedPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String sourcePlaylistId = sourcePlaylist.id;
                // Missing ids default to 0, and getStringArray(0) throws
                // Resources.NotFoundException, so callers must pass all four arrays.
                final int audioFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int audioTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int audioDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty name turns saving off; a null name with the flag set still reaches
                // savePlaylist, which then reports ERROR_SAVING after the EXPANDED broadcast.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before the work started ends here, before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            String[] audioFiles = resources.getStringArray(audioFilesResId);
                            String[] audioTitles = resources.getStringArray(audioTitlesResId);
                            String[] audioDescriptions = resources.getStringArray(audioDescriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist takes its expansion, shuffle and repeat modes
                            // from the source.
                            expander.expansionMode = sourcePlaylist.expansionMode;
                            expander.shuffleMode = sourcePlaylist.shuffleMode;
                            expander.repeatMode = sourcePlaylist.repeatMode;
                            expanded = expander
                                    .expand(audioFiles, audioTitles, audioDescriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Cancellation during expand takes precedence over any result, as in the load
                // branch.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    //  Notify AudioService of the expanded source playlist:
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    // This replaces the shared playlist with the expanded one, so the save below
                    // and any later SAVE intent write the expanded version. AudioService, by
                    // contrast, was given the source.
                    broadcastPlaylistExpanded(expanded);
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the shared playlist holds now; null or an empty name ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //  Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work that is
        // already running on the worker thread instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued by the superclass; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Any of the three invalid inputs gives ERROR_SAVING and an error broadcast carrying the
        // name, if there is one.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            //  Write the playlist to the given file:
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The status always goes in; the file name and playlist id are added only when non-null, so
     * receivers must allow for either being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {
        if (loadedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist() get this playlist.
            setCurrentPlaylist(loadedPlaylist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced before sending, for the same reason as in
            // broadcastPlaylistLoaded.
            setCurrentPlaylist(expandedPlaylist);
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or
        // the unchanged LOADING after a silent failure.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
