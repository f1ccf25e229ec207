/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a saved playlist file and checks
 * its age. An expand builds a full playlist from the current one plus four string-array resources.
 * A save writes a playlist back to a file. The static current playlist is the hand-off point: load
 * and expand replace it before broadcasting, expand and save read it, and receivers fetch results
 * through getCurrentPlaylist. Each status change goes both to a volatile field and to shared
 * preferences, so other components can poll it through the static helpers.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio44785_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate; every broadcast goes through it, so broadcasts can only be sent after
     * onCreate has run.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * Volatile because the worker thread assigns these in loadPlaylist, savePlaylist and the
     * expand branch, while onStartCommand and onDestroy read them on the main thread to cancel the
     * work in progress.
     */
    private volatile Playlist.PlaylistFile playlistFile = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Static, so it outlives any single service instance; callers share it through
     * getCurrentPlaylist and setCurrentPlaylist, and the expand and save actions operate on it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only in onStartCommand; a new service instance starts with it false.
     */
    private volatile boolean cancelled = false;

    /**
     * Mirrors the value persisted under the "STATUS" key. broadcastError and the not-loaded
     * broadcast copy its name into EXTRA_STATUS, and onDestroy reads it to decide whether to spare
     * a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Name of the private preferences file that holds the persisted status.
     */
    private static final String PREFS_NAME = "com.mellazo.qsas.s3rawy.Audio44785.PlaylistManager";

    public Audio44785_PlaylistManager() {
        super("Audio44785_PlaylistManager");
    }

    /**
     * Matches the start of the ACTION_ and BROADCAST_ constants, while the EXTRA_ keys use a
     * shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.mellazo.qsas.s3rawy.Audio44785.PlaylistManager.";
    }

    static final String ACTION_LOAD = "com.mellazo.qsas.s3rawy.Audio44785.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mellazo.qsas.s3rawy.Audio44785.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mellazo.qsas.s3rawy.Audio44785.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mellazo.qsas.s3rawy.Audio44785.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = "com.mellazo.qsas.s3rawy.Audio44785.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mellazo.qsas.s3rawy.Audio44785.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED = "com.mellazo.qsas.s3rawy.Audio44785.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mellazo.qsas.s3rawy.Audio44785.PlaylistManager.broadcast.ERROR";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mellazo.qsas.s3rawy.Audio44785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String EXTRA_FILENAME = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // string-array resources the PlaylistExpander builds the tracks from
    static final String EXTRA_FILES_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // threshold for when a saved playlist is too old
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_STATUS = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Reads the persisted value rather than the instance field, so any ContextWrapper can ask even
     * when no service instance exists. It falls back to UNKNOWN when the key is absent, and
     * valueOf throws IllegalArgumentException if the stored text names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != sharedPrefs) {
            if (sharedPrefs.contains("STATUS")) {
                String prefVal = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                retval = PlaylistStatus.valueOf(prefVal);
            }
        }

        return retval;
    }

    /**
     * Passing 0 as the max age switches off the staleness check in loadPlaylist, which only runs
     * when the age limit is above 0.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(Audio44785_PlaylistManager.ACTION_LOAD, null, context,
                Audio44785_PlaylistManager.class);
        loadIntent.putExtra(Audio44785_PlaylistManager.EXTRA_FILENAME, fileName);
        loadIntent.putExtra(Audio44785_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == readStatus(context));
    }

    /**
     * Each of these helpers reads the preferences once per call, so the answer reflects the last
     * status written by setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers hand a playlist to the service before an expand or save request, since those
     * actions take no playlist in the intent.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * The field serves code inside this instance and the preference serves readStatus callers;
     * commit() blocks the worker thread until the write is done.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatusPref("STATUS", newStatus);
    }

    /**
     * value must be non-null, because name() is called on it; every caller passes a constant.
     */
    private void putStatusPref(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (null != sharedPrefs) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

            if (null != sharedPrefsEditor) {
                sharedPrefsEditor.putString(key, value.name());
                sharedPrefsEditor.commit();
            }
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if in the process of saving, allow it to finish
        if (PlaylistStatus.SAVING != status) {
            // Unless a save is under way, a pending or running file read is flagged cancelled so
            // the save can finish. The expander is cancelled in either case.
            if ((null != playlistFile) && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if ((null != playlistExpander) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        // The base class then quits its worker looper, which drops any intents still queued.
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // try to read the playlist from internal storage, by default it is stale after 24 hours
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit is 1000 × 60 × 60 × 24 = 86,400,000 ms;
                // createLoadIntent always supplies 0 instead, which disables the check.
                final long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000L * 60L * 60L * 24L));

                // A null or empty file name skips the read and ends in ERROR_LOADING with an error
                // broadcast.
                if ((null != filename) && (!("".equals(filename))))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Checked after loadPlaylist returns, so a cancel that arrived during the read
                    // wins over its result and the status becomes CANCELLED_LOADING even if the
                    // file was read.
                    if (cancelled
                            || ((null != playlistFile) && (playlistFile.isCancelled()))
                            || ((null != playlistExpander) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (null != playlist) {
                        if (null != playlist) {
                            // the receiver picks the playlist up through getCurrentPlaylist()
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Assigned before sending, so the playlist is already in place when a
                            // receiver reacts to the broadcast.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            localBroadcast.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent notLoadedBroadcastIntent = new Intent();
                        notLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the read failed.
                        notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcast.sendBroadcast(notLoadedBroadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a setCurrentPlaylist call during expansion does
                // not change what is expanded.
                final Playlist playlistToExpand = currentPlaylist;
                String playlistID = null;

                if (null != playlistToExpand) {
                    Playlist playlistExpanded = null;
                    playlistID = playlistToExpand.id;

                    // A missing extra yields 0, which names no resource, so the getStringArray
                    // calls below would throw Resources.NotFoundException.
                    final int audioFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int audioTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int audioDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int audioTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean doSave = false;
                    // A null filename passes this test, so doSave can still be true and
                    // savePlaylist then rejects the name with ERROR_SAVING. Only an empty name
                    // turns saving off.
                    if (!("".equals(filename))) {
                        doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Only a cancel that came before this point is seen here; one that arrives
                    // during expand() is caught by the isCancelled check afterward.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (null != playlistToExpand) {
                        final Resources res = getResources();

                        if (null != res) {
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (null != playlistExpander) {
                                // All four arrays are read in full before expansion; how their
                                // entries pair up is left to expand().
                                String[] audioFiles = res.getStringArray(audioFilesResId);
                                String[] audioTitles = res.getStringArray(audioTitlesResId);
                                String[] audioDescriptions = res.getStringArray(audioDescriptionsResId);
                                String[] audioTrackTypes = res.getStringArray(audioTrackTypesResId);

                                // Carries the expansion, shuffle and repeat modes over to the expanded
                                // playlist.
                                playlistExpander.expansionMode  = playlistToExpand.expansionMode;
                                playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
                                playlistExpander.repeatMode  = playlistToExpand.repeatMode;

                                playlistExpanded = playlistExpander.expand(audioFiles,
                                        audioTitles,
                                        audioDescriptions,
                                        audioTrackTypes
                                ).build();
                            }
                        }
                    }

                    // Checked before the null test, so a cancel during expand() reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING, whatever expand() returned.
                    if ((null != playlistExpander) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    if (null != playlistExpanded) {
                        // AudioService is notified with the playlist as it was before expansion;
                        // only then is the static replaced and listeners told.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistToExpand);

                        if (null != playlistExpanded) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlistExpanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);

                            localBroadcast.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs on this same worker thread after the expanded broadcast, so
                        // the status goes EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (doSave) {
                            savePlaylist(playlistExpanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING before savePlaylist runs means onDestroy leaves the file alone
                // from this point on.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever the static holds; if nothing was loaded or set, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // onHandleIntent runs on the worker thread, so a cancel has to be handled here
                cancelled = true;
                // The flag is set first, so the load and expand checks see it even when no file or
                // expander exists yet.
                if (null != playlistFile) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, whose base class quits the worker
                // looper, so intents queued behind the current one are dropped.
                stopSelf();
            }
        }

        // Every intent, including a cancel, is passed on to IntentService, which queues it for
        // onHandleIntent; there the cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable. Status is set
     * only for the last three.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        // Stored in the field before reading, so onStartCommand and onDestroy can cancel this
        // read.
        playlistFile = new Playlist.PlaylistFile();

        if (null != playlistFile) {
            try {
                // Taken before load(), so the age is measured from the moment the read started.
                long currentTime = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // Returns without touching the status, so it stays LOADING, and the not-loaded
                // broadcast reports that value.
                if ((playlistFile.isCancelled()) ||
                    (playlistFile.hasFailed())) {
                    return null;
                }

                // Example: with a 86,400,000 ms limit and a file timestamp 25 hours back, the age
                // is 90,000,000 ms, so the file is STALE. A timestamp in the future gives a
                // negative age and is also treated as stale.
                long elapsedTimeMilliSecs = currentTime - playlistFile.timestamp;
                if (0 < maxAgeMilliSecs) {
                    if ((0 > elapsedTimeMilliSecs) ||
                        (elapsedTimeMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                playlist = playlistFile.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is notified only for a playlist that was read and passed the age
                // check.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // On a null playlist or a null or empty name, the status becomes ERROR_SAVING and an error
        // is broadcast with whatever filename was given.
        if ((null == playlist) || (null == filename) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the field means onDestroy now sees this file; while the status is SAVING, it
        // is not cancelled.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (null != playlistFile) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Callers set the status first, since the broadcast carries the status as it stands at this
     * moment. Filename and id are added only when non-null, so receivers must treat both as
     * optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only after save() returned without throwing and the status is already SAVED.
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(broadcastIntent);
    }
}
