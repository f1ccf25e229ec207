package com.mellazo.qsas.s3rawy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist, handling one intent at a time
 * on its worker thread. The status is stored both in a field and in shared preferences, so other
 * components can read it through readStatus.
 */
public class Audio44408_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts use this prefix. The extra keys below use a different prefix, so
     * changing PREFIX leaves them unchanged.
     */
    private static final String PREFIX =
            "com.mellazo.qsas.s3rawy.Audio44408.PlaylistManager.";
    private static final String EXTRA_FILENAME =
            "com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mellazo.qsas.s3rawy.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mellazo.qsas.s3rawy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mellazo.qsas.s3rawy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mellazo.qsas.s3rawy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mellazo.qsas.s3rawy.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS";
    private static final String KEY_STATUS =
            "STATUS";
    private static final String ACTION_LOAD =
            PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            PREFIX + "action.CANCEL";

    /**
     * Broadcasts constant declarations
     */

    // Playlist broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // Error broadcast
    private static final String BROADCAST_ERROR =
            PREFIX + "broadcast.ERROR";

    // The media player playlist
    private static Playlist currentPlaylist;

    // The broadcast manager
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    // The current status of the play list manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Flag indicating that any ongoing tasks should be terminated
    private volatile boolean cancelled;

    /*
     * Constructor
     */
    public Audio44408_PlaylistManager() {
        super("Audio44408_PlaylistManager");
    }

    /**
     * Convenience method for creating an intent to request that the playlist be loaded.
     *
     * @param context  The context that is starting this service
     * @param filename The name of the playlist file
     * @return An Intent ready to start the service with an action of ACTION_LOAD
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio44408_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero disables the age check of the playlist file
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the requested playlist file and returns the playlist after ensuring it can be
     * successfully loaded from disk. If the load fails, the specific error condition IO Exception
     * thrown is determined and the appropriate status set and returned.
     *
     * @param filename    The name of the playlist file
     * @param maxAgeMSecs If the file was saved longer than this age then the file is not loaded
     *                    -and NULL is returned.
     * @return The playlist loaded from disk or null if an error occurred
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMSecs) {
        Playlist playlist = null;

        // Create the playlist file
        playlistFile = new Playlist.PlaylistFile();

        if (null != playlistFile) {

            // If load returns without throwing but reports cancelled or failed, the status stays
            // as the caller set it and null is returned.
            try {
                // Get the current date/time to check the age of the playlist
                final long now = System.currentTimeMillis();

                // Load the playlist file
                playlistFile.load(this, filename);

                // Ensure the file is fully loaded and complete
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // now is taken before load, so load time does not count toward the age.
                    // Example: saved 25 h ago with maxAgeMSecs 86,400,000 (24 h) gives STALE.
                    final long age = now - playlistFile.timestamp;

                    // Zero or a negative maxAgeMSecs skips the check. A negative age means the
                    // timestamp is in the future, and that is also treated as stale.
                    if (maxAgeMSecs > 0 && (age < 0 || age > maxAgeMSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        // Get the playlist from the playlist file
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e1) {
                // Must come before the IOException catch because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null for stale, not found, load error, cancelled or failed loads.
        return playlist;
    }

    /**
     * Reads the persisted status, so any ContextWrapper can query it. Returns UNKNOWN if nothing
     * was ever stored.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.mellazo.qsas.s3rawy.Audio44408.PlaylistManager", MODE_PRIVATE);

        if (null != prefs && prefs.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant, so renaming a constant breaks values already saved.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * currentPlaylist is static, so it is shared with getCurrentPlaylist and the service's own handlers.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist provided to disk
     *
     * @param playlist The playlist to save
     * @param filename The name of the file containing the playlist
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING
        // plus an error broadcast. Only a completed save broadcasts PLAYLIST_SAVED.
        boolean success = false;

        if (null != playlist && null != filename && !"".equals(filename)) {
            // Set here as well because the expand path reaches this method while the status is
            // still EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (null != playlistFile) {
                try {
                    playlistFile.save(this, filename);

                    // Save was successful
                    success = true;

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError reads the status field, so setStatus must run first.
            broadcastError(filename, null);
        }
    }

    /**
     * Set the application's status to the new status provided. Set the status in both an instance
     * variable and in the application's shared preferences.
     *
     * @param newStatus The new status of the application
     */
    private void setStatus(final PlaylistStatus newStatus) {

        // Update the instance variable
        status = newStatus;

        // Now update the shared preferences version so the other activities can access it
        savePreference(KEY_STATUS, newStatus);
    }

    /**
     * Broadcasts the playlist saved intent
     *
     * @param filename The name of the file that was saved
     */
    private void broadcastPlaylistSaved(final String filename) {

        // Broadcast playlist saved
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save a key value pair label and a status value.
     *
     * @param key   The label for the item to store
     * @param value The new value for the item
     */
    private void savePreference(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                "com.mellazo.qsas.s3rawy.Audio44408.PlaylistManager", MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString(key, value.name());
                // commit writes synchronously; this runs on the worker thread, not the main
                // thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the playlist error intent
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so callers set the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    // Getters and Setters

    /**
     * Returns the current playlist
     *
     * @return The playlist or null if it's not loaded yet
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status. If the process dies mid-operation, the stored
     * LOADING, SAVING or EXPANDING value remains.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Save a reference to the broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the file state is left alone here. A load or save in any
        // other status is marked cancelled.
        if (status != PlaylistStatus.SAVING && null != playlistFile && (playlistFile.isPending() || playlistFile
                .isRunning())) {

            // Mark the file state as cancelled
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        // Cancel all expander processes
        if (null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handle the different intent requests to the play list manager service
     *
     * @param intent The intent used to start this intent service
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        // Check that we were passed an intent to handle
        if (null != intent) {

            // ACTION_CANCEL is acted on in onStartCommand. By the time it arrives here it is a
            // no-op.
            final String action = intent.getAction();

            /*
             * Check for a request to load the playlist
             */
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86,400,000 ms (24 h) default applies only when the extra is absent.
                // createLoadIntent always sends 0.
                final long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMSecs);
                    // cancelled is only ever set to true. Once a cancel arrives, every later load
                    // or expand in this instance is reported as cancelled.
                    if (cancelled || (null != playlistFile && playlistFile.isCancelled())
                            || (null != playlistExpander && playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        // Let the rest of the application know that the playlist could not be loaded
                        if (null == playlist) {
                            // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING.
                            final Intent requestIntent = new Intent();
                            requestIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            requestIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            requestIntent.putExtra(EXTRA_STATUS, status.name());
                            requestIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(requestIntent);
                        } else {

                            if (null != playlist) {
                                Intent requestIntent = new Intent();
                                requestIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                requestIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before the broadcast so receivers calling getCurrentPlaylist()
                                // get the new playlist.
                                currentPlaylist = playlist;
                                requestIntent.putExtra(EXTRA_FILENAME, filename);
                                requestIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(requestIntent);
                            }
                        }
                    }
                }
            }

            /*
             * Check for a request to expand the playlist
             */
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Local copy keeps one base playlist for the whole expansion, even if
                // currentPlaylist is reassigned.
                final Playlist basePlaylist = currentPlaylist;
                Playlist playlist = null;

                if (null != basePlaylist) {
                    playlistId = basePlaylist.id;

                    // All four ids must be valid array resources. 0 is not a valid resource id,
                    // and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes the empty-string test, so it still requests a save.
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (null != basePlaylist) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander takes the base playlist's id and name and, below, its
                            // expansion, shuffle and repeat modes.
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id,
                                    basePlaylist.name);

                            if (null != playlistExpander) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] tracktypes = res.getStringArray(trackTypesResId);

                                // Set the expansion mode
                                playlistExpander.expansionMode = basePlaylist.expansionMode;

                                // Set the shuffle mode
                                playlistExpander.shuffleMode = basePlaylist.shuffleMode;

                                // Set the repeat mode
                                playlistExpander.repeatMode = basePlaylist.repeatMode;

                                // Create the playlist from the string resource values
                                playlist = playlistExpander.expand(files, titles, descriptions, tracktypes)
                                        .build();
                            }
                        }
                    }

                    // If the expanding has been cancelled don't go on to notify others that we
                    // are finished expanding
                    if (null != playlistExpander && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // If the expansion process was successful send a broadcast to notify the
                        // rest of the application that we're ready to go
                        if (null != playlist) {
                            // The audio service receives the base playlist, while currentPlaylist
                            // and the broadcast get the expanded one.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Hand the base playlist to the audio service
                            AudioService.onPlaylistExpanded(basePlaylist);

                            // Broadcast playlist expanded

                            if (playlist != null) {
                                Intent requestIntent = new Intent();
                                requestIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                requestIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast. A later ACTION_SAVE writes this
                                // expanded playlist.
                                currentPlaylist = playlist;
                                requestIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(requestIntent);
                            }

                            // If required, save the expanded playlist to disk
                            if (saveAfterExpanding) {
                                // Runs after the expanded broadcast. savePlaylist then moves the
                                // status on to SAVED or ERROR_SAVING, replacing EXPANDED.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Expanding requires a loaded playlist. Without one, the error broadcast
                    // carries a null playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            /*
             * Check for a request to save the playlist
             */
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            /*
             * Check for a request to cancel the process
             */
            else if (ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles a cancel request as soon as it arrives, before it is queued, then passes the intent
     * on to the superclass.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // Check if this is a request to cancel the expanding of the playlist
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread while the worker may still be busy with an earlier intent.
            // The volatile flag makes the change visible there.
            cancelled = true;

            // Cancel any further processing
            if (null != playlistFile) {
                // Setting the state directly lets the worker's isCancelled checks see the cancel.
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }

            if (null != playlistExpander) {
                playlistExpander.cancel();
            }

            // stopSelf() without a start id asks to stop the service regardless of other pending
            // starts.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
