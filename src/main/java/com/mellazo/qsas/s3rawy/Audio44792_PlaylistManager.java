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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * Uses a {@link Playlist.PlaylistFile} to load and save a {@link Playlist} in the background.
 * Uses a {@link Playlist.PlaylistExpander} to expand a {@link Playlist} in the background.
 * Sends {@link Intent} broadcasts on completion or error.
 * Status of operations stored in {@link SharedPreferences} and retrievable using static methods on this class.
 */
public class Audio44792_PlaylistManager extends IntentService {
    /**
     * Every ACTION_ and broadcast action string starts with getActionPrefix(), which is PREFS_NAME
     * plus a dot. The EXTRA_ keys below do not share that prefix.
     */
    private static final String ACTION_LOAD = "com.mellazo.qsas.s3rawy.Audio44792.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mellazo.qsas.s3rawy.Audio44792.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mellazo.qsas.s3rawy.Audio44792.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.mellazo.qsas.s3rawy.Audio44792.PlaylistManager.action.SAVE";

    /**
     * Load and save reject a filename equal to this, the same as null.
     */
    private static final String BAD_FILENAME = "";

    // Successful operation:
    private static final String PLAYLIST_LOADED = "com.mellazo.qsas.s3rawy.Audio44792.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED = "com.mellazo.qsas.s3rawy.Audio44792.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.mellazo.qsas.s3rawy.Audio44792.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // Error during operation:
    private static final String ERROR = "com.mellazo.qsas.s3rawy.Audio44792.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_NOT_LOADED = "com.mellazo.qsas.s3rawy.Audio44792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // EXTRA_FOO is the Intent extra/parameter key name
    // FILES_RES_ID is the int resource ID of a string array of track files.
    private static final String EXTRA_FILES_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILES_RES_ID";
    // TITLES_RES_ID is the int resource ID of a string array of titles.
    private static final String EXTRA_TITLES_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.TITLES_RES_ID";
    // DESCRIPTIONS_RES_ID is the int resource ID of a string array of descriptions.
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // TRACK_TYPES_RES_ID is the int resource ID of a string array of track types.
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Filename is a String
    private static final String EXTRA_FILENAME = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME";
    // Save after expanding is a boolean
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Max age is a long number of milliseconds
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // PLAYLIST_ID is the String id of a {@link Playlist}.
    private static final String EXTRA_PLAYLIST_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.PLAYLIST_ID";
    // NOT_SUCCESSFUL_STATUS is String name of the status of the playlist loading/expansion/saving.
    private static final String EXTRA_NOT_SUCCESSFUL_STATUS = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS";

    // PREFS_NAME is the name of a group of {@link SharedPreferences} to save and read the {@link PlaylistStatus} of
    // LOADING or any of the other statuses.
    private static final String PREFS_NAME = "com.mellazo.qsas.s3rawy.Audio44792.PlaylistManager";
    /**
     * setStatus() stores the enum constant name under this key, and readStatus() parses it back
     * with valueOf().
     */
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. This applies only when a LOAD intent has no max-age
     * extra. createLoadIntent() always sets 0, which disables the age check.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // 24 hours (1 day)

    // Playlist most recently loaded or expanded
    private static Playlist currentPlaylist = null;

    /**
     * Static, so it outlives one service instance and is shared within the process. This class
     * sets it only after a successful load or expansion.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Per-instance copy of the status. setStatus() also persists every change, so the static isX()
     * methods can read it without a service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand() writes these fields on the main thread while
     * onHandleIntent() reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Convenience method for creating an Intent for the service to load the specified playlist.
     * @param context
     * @param filename Name of file where saved/stored.
     * @return Intent to pass to the service to tell it to load the specified playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio44792_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age means the loaded playlist is never rejected as stale.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Constructor.
     */
    public Audio44792_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio44792_PlaylistManager.class.getSimpleName());
    }

    /**
     * Load a playlist.
     * @param filename Name of playlist file.
     * @param nonStaleMaxAgeInMilliseconds Maximum age, in milliseconds, beyond which if the playlist was originally
     *   last saved to file it is considered too old. If set to zero then the age is not checked, otherwise if the age
     *   is beyond this value it is considered 'stale' and ignored.
     * @return The newly loaded playlist, or null if it was stale, not found, cancelled or could not be read.
     */
    private Playlist loadPlaylist(String filename, long nonStaleMaxAgeInMilliseconds) {
        Playlist result = null;

        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is taken before reading, so the read's own duration does not add to the
                // playlist's age.
                long nowInMilliseconds = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // Only use the result if reading was neither cancelled nor failed
                if (!playlistFile.isCancelled() &&
                        (!playlistFile.hasFailed())) {
                    // If a max age was set then check has playlist expired:
                    if (nonStaleMaxAgeInMilliseconds > 0) {
                        // Example: with a max age of 86,400,000 and a save 90,000,000 ms before
                        // now, the age is 90,000,000, which is stale.
                        long playlistAgeInMilliseconds = nowInMilliseconds - playlistFile.timestamp;

                        // A negative age, where savedTimeMillis is later than now, is also treated
                        // as stale.
                        if (playlistAgeInMilliseconds < 0 || playlistAgeInMilliseconds > nonStaleMaxAgeInMilliseconds) {
                            setStatus(PlaylistStatus.STALE);

                            return result;
                        }
                    }
                    // Not stale, so get the loaded playlist:
                    result = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before onHandleIntent() broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // These statuses are what PLAYLIST_NOT_LOADED reports in its status extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Also null when the read was cancelled or reported failure without throwing; the status
        // is then left unchanged here.
        return result;
    }

    /**
     * Returns UNKNOWN when nothing was ever stored. valueOf() throws IllegalArgumentException if
     * the stored name is not a current PlaylistStatus constant, so renaming constants affects
     * values already persisted.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, 0);

        if (settings != null &&
                settings.contains(PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * @return the package name prefix for all Intent actions given to Intents used to send broadcast messages about
     *   this class.
     */
    public static String getActionPrefix() {
        // The action strings are separate literals, so changing PREFS_NAME without them breaks the
        // match between this prefix and the actions.
        return PREFS_NAME + ".";
    }

    /**
     * A null playlist, or a null or bad filename, ends as ERROR_SAVING with an ERROR broadcast,
     * and nothing is written.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if (currentPlaylist == null ||
                filename == null || BAD_FILENAME.equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        } else {
            // While the status is SAVING, onDestroy() does not cancel this write.
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(currentPlaylist);

            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change is persisted immediately, so other components see it through
     * readStatus().
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        writeStatus(PREFS_STATUS_KEY, status);
    }

    /**
     * Let any listeners listening for {@link Audio44792_PlaylistManager#PLAYLIST_SAVED} know saving finished.
     *
     * @param filename The filename the playlist was saved to.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, status.name());

                // Commit to storage now:
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status as it stands, so setStatus() must be called before broadcastError().
        intent.putExtra(EXTRA_NOT_SUCCESSFUL_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving; an expansion can be followed by a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here rather than in the constructor because the service's Context is only
        // usable from onCreate() on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running read or write, unless a save is in progress
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        // Cancel a pending or running expansion
        if (playlistExpander != null) {
            if (playlistExpander.isPending() ||
                playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time. A CANCEL intent only
        // reaches here after earlier work has finished, which is why cancelling is done in
        // onStartCommand().
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 24 hours; an explicit 0 disables the age check.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                if (filename == null || BAD_FILENAME.equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation is checked after loading and wins even when a playlist was
                    // returned.
                    if (cancelled ||
                            (playlistFile != null &&
                            playlistFile.isCancelled()) ||
                            (playlistExpander != null &&
                            playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // Notify listeners that playlist loading from file was successful
                            if (playlist !=  null) {
                                Intent executeIntent = new Intent();
                                executeIntent.setAction(PLAYLIST_LOADED);
                                executeIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before the broadcast is sent, so a receiver calling
                                // getCurrentPlaylist() gets this playlist.
                                setCurrentPlaylist(playlist);

                                executeIntent.putExtra(EXTRA_FILENAME, filename);
                                executeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(executeIntent);
                            }
                        } else {
                            // Notify listeners that playlist loading from file was NOT successful:
                            Intent executeIntent = new Intent();
                            executeIntent.setAction(PLAYLIST_NOT_LOADED);
                            executeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Reports why the load failed: the status left by loadPlaylist(), such
                            // as STALE, NOT_FOUND or ERROR_LOADING.
                            executeIntent.putExtra(EXTRA_NOT_SUCCESSFUL_STATUS, status.name());

                            executeIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(executeIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                } else {
                    Playlist playlist;
                    // Captured before expansion, so error broadcasts name the playlist that was
                    // being expanded even after currentPlaylist is replaced.
                    String playlistId = currentPlaylist.id;
                    // All four resource ids are required. A missing extra gives 0, and
                    // getStringArray(0) throws Resources.NotFoundException.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a non-empty filename. A null
                    // filename passes this check and is then rejected by savePlaylist() with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Only a cancel that arrived before this point is seen here. One that arrives
                    // during addTracks() shows up through playlistExpander.isCancelled() below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, currentPlaylist.id);

                        playlist = null;
                        return;
                    } else {
                        playlist = null;

                        if (currentPlaylist != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                // Stored in the field so onStartCommand() and onDestroy() can
                                // cancel it while addTracks() runs.
                                playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                                if (playlistExpander != null) {
                                    String [] files = resources.getStringArray(filesResourceId);
                                    String [] titles = resources.getStringArray(titlesResourceId);
                                    String [] descriptions = resources.getStringArray(descriptionsResourceId);
                                    String [] trackTypes = resources.getStringArray(trackTypesResourceId);

                                    // Re-use original values instead of reading resources for them:
                                    playlistExpander.expansionMode = currentPlaylist.expansionMode;
                                    playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
                                    playlistExpander.repeatMode = currentPlaylist.repeatMode;

                                    playlist = playlistExpander.
                                            expand(files, titles, descriptions, trackTypes).
                                            build();
                                }
                            }
                        }
                    }

                    // Checked first, so a cancelled expansion is reported as cancelled even if
                    // build() returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Called before setCurrentPlaylist() below, so it receives the playlist as
                        // it was before expansion.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        // Notify listeners that expanding finished
                        if (playlist != null) {
                            Intent executeIntent = new Intent();
                            executeIntent.setAction(PLAYLIST_EXPANDED);
                            executeIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast, so receivers reading getCurrentPlaylist()
                            // get the expanded playlist.
                            setCurrentPlaylist(playlist);

                            executeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(executeIntent);
                        }

                        if (saveAfterExpanding) {
                            // The status moves on from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                String filename;

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever was last loaded, expanded or set through setCurrentPlaylist();
                // null ends as ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread ahead of the worker queue, so work in progress sees the
                // cancel through the volatile fields.
                cancelled = true;

                // Unlike onDestroy(), this cancels the file operation even during a save.
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued for the worker, and onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
