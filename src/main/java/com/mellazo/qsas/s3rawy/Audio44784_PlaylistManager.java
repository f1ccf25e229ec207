/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome to in-process receivers through LocalBroadcastManager. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * readStatus helpers can report progress to any ContextWrapper. A load reads a PlaylistFile,
 * checks its age and publishes the result into the static sharedPlaylist. An expand builds a new
 * playlist from sharedPlaylist and four string-array resources, replaces sharedPlaylist and can
 * chain into a save. Cancel intents are handled in onStartCommand on the main thread, which sets
 * flags that the worker checks after each step.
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

public class Audio44784_PlaylistManager extends IntentService {

    /**
     * The BROADCAST_ names below are appended to this prefix to form full broadcast actions.
     * getActionPrefix returns the same text, so receivers can build matching filters.
     */
    private static final String ACTION_PREFIX = "com.mellazo.qsas.s3rawy.Audio44784.PlaylistManager.";

    // Intent actions
    private static final String ACTION_LOAD = "com.mellazo.qsas.s3rawy.Audio44784.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mellazo.qsas.s3rawy.Audio44784.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mellazo.qsas.s3rawy.Audio44784.PlaylistManager.action.SAVE";
    /**
     * onStartCommand acts on this action; when it later reaches onHandleIntent, it does nothing
     * there.
     */
    private static final String ACTION_CANCEL = "com.mellazo.qsas.s3rawy.Audio44784.PlaylistManager.action.CANCEL";
    // Intent extras
    private static final String EXTRA_FILES_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mellazo.qsas.s3rawy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mellazo.qsas.s3rawy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME";
    /**
     * When this extra is absent, onHandleIntent falls back to one day. Zero or a negative value
     * turns the age check off, which is how createLoadIntent uses it.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This flag is honoured only when the filename extra is not an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mellazo.qsas.s3rawy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * NOT_LOADED and ERROR broadcasts carry the status name here, so receivers can tell the causes
     * apart.
     */
    private static final String EXTRA_STATUS = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.PLAYLIST_ID";
    // Intent broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED =
            "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "broadcast.ERROR";

    // Shared preference names
    private static final String PREFS_NAME = "com.mellazo.qsas.s3rawy.Audio44784.PlaylistManager";
    /**
     * Holds the enum constant's name as a string; readStatus turns it back into a constant with
     * valueOf.
     */
    private static final String PREFS_STATUS = "STATUS";

    // Instance-level vars
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate; every broadcast this class sends goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand writes it on the main thread and onHandleIntent reads it on
     * the worker thread. The only assignment sets it to true, so every later load or expand
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent file read or write, so that onStartCommand and onDestroy can mark it
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expandTask;

    // Class-level vars
    private static Playlist sharedPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio44784_PlaylistManager() {
        super("Audio44784_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mellazo.qsas.s3rawy.Audio44784.PlaylistManager.";
    }

    /**
     * The max age is 0, so a load started by this intent skips the age check and never reports
     * STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio44784_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Seeds the shared playlist, so an expand or save can run without a prior load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Returns null for a stale, missing, failed or cancelled file. Status is set to STALE,
     * NOT_FOUND or ERROR_LOADING where the cause is known, and stays LOADING for a cancelled or
     * failed read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Time is taken before the read, so the file's age is measured from when the load
                // began.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // The check applies only when maxAgeMs > 0; a timestamp in the future counts
                    // as stale. For example, with maxAgeMs 86,400,000 and a file saved 90,000,000
                    // ms before now, age exceeds the limit, giving STALE and null.
                    if ((maxAgeMs > 0) && (age < 0 || age > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException e) {
                // onHandleIntent then sends PLAYLIST_NOT_LOADED with the NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast naming the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While status is SAVING, onDestroy leaves the file operation running. That is why this
        // must be set before the write starts, including when the save follows an expand.
        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }

        // Only an IOException from save counts as failure; any other outcome is reported as SAVED.
        boolean success = true;
        try {
            playlistFile.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }

        if (success) {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Read and return the status of the playlist service
     * from the <code>SharedPreferences</code>
     *
     * @return The status of the playlist service.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // UNKNOWN is returned when no status has ever been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (pref != null && pref.contains(PREFS_STATUS)) {
            // The stored string must match a PlaylistStatus constant name, as written by
            // writeStatusPref.
            status = PlaylistStatus.valueOf(pref.getString(PREFS_STATUS, status.name()));
        }

        return status;
    }

    /**
     * Store the specified playlist status in the <code>SharedPreferences</code>
     *
     * @param status The playlist status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is used in broadcast extras and in onDestroy. The preference makes the same
        // value visible to readStatus callers outside this instance.
        this.status = status;
        writeStatusPref(PREFS_STATUS, status);
    }

    /**
     * Write a status value to the preferences
     *
     * @param key   The preference key
     * @param value The status to store
     */
    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed;
        if (pref != null) {
            ed = pref.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the worker moves
                // on to its next step.
                ed.commit();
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
        // Cancel a running file operation unless it is a save
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            // Only an operation still pending or running is marked; a finished one keeps its
            // state.
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        // The expansion is cancelled whatever the status, unlike the file operation above.
        if (expandTask != null &&
                (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService lifecycle method
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so an invalid request passes
                // through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default works out as 24*60*60*1000 = 86,400,000 ms, used only when the extra
                // is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Report a cancellation of the service, the file read or the expansion
                if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (expandTask != null && expandTask.isCancelled())) {
                    // Cancellation outranks the result: a playlist that did load is discarded, and
                    // sharedPlaylist keeps its old value.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // This branch covers STALE, NOT_FOUND and ERROR_LOADING, plus a failed read
                    // that left the status at LOADING; EXTRA_STATUS tells the receiver which one.
                    Intent broadcastedIntent = new Intent();
                    broadcastedIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastedIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastedIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastedIntent = new Intent();
                        broadcastedIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
                        broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before broadcasting, so receivers that
                        // call getCurrentPlaylist get the new one.
                        sharedPlaylist = playlist;
                        broadcastedIntent.putExtra(EXTRA_FILENAME, filename);
                        // Receivers get the filename and the playlist id; the playlist itself is
                        // read through getCurrentPlaylist.
                        broadcastedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Status stays EXPANDING until one of the outcomes below, so isLoadingOrExpanding
                // and isSavingOrExpanding both report true meanwhile.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever an earlier load, expand or setCurrentPlaylist left in
                // sharedPlaylist.
                final Playlist plist = sharedPlaylist;
                if (plist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // All four ids must name string-array resources; 0 is only the fallback used when
                // an extra is absent.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, and the later save then fails with
                // ERROR_SAVING. An empty filename turns saving off whatever the boolean extra
                // says.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;

                // A cancel that arrived earlier stops the expansion before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plist.id);
                    return;
                } else if (plist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander takes the source playlist's id and name, and below it
                        // copies the expansion, shuffle and repeat modes.
                        expandTask = new Playlist.PlaylistExpander(
                                plist.id, plist.name);
                        if (expandTask != null) {
                            String[] filesStr = res.getStringArray(filesId);
                            String[] titlesStr = res.getStringArray(titlesId);
                            String[] descsStr = res.getStringArray(descsId);
                            String[] typesStr = res.getStringArray(typesId);

                            expandTask.expansionMode = plist.expansionMode;
                            expandTask.shuffleMode = plist.shuffleMode;
                            expandTask.repeatMode = plist.repeatMode;

                            // expand uses the four parallel arrays, and build returns a new
                            // playlist. onStartCommand can cancel the task on the main thread
                            // while this runs.
                            expanded = expandTask.expand(filesStr, titlesStr, descsStr, typesStr)
                                    .build();

                        }
                    }
                }
                // As with loading, cancellation outranks a finished build: the result is dropped,
                // and sharedPlaylist stays as it was.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plist.id);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the source playlist, before sharedPlaylist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(plist);
                    // Announce the expanded playlist
                    if (expanded != null) {
                        Intent broadcastedIntent = new Intent();
                        broadcastedIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
                        broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The replacement happens before sending, so receivers that call
                        // getCurrentPlaylist see the expanded playlist.
                        sharedPlaylist = expanded;
                        broadcastedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcastedIntent);
                    }

                    // Status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING,
                    // and the save broadcast follows the EXPANDED one.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plist.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and changes it to ERROR_SAVING if sharedPlaylist
                // is still null.
                setStatus(PlaylistStatus.SAVING);
                final Playlist plist = sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(plist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Reads the stored status, so the answer reflects the last setStatus call, even after the
     * service instance is gone.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and in isSavingOrExpanding as well, because an expansion can be
     * followed by a save.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus s = readStatus(cw);
        return (s == PlaylistStatus.LOADING) ||
                (s == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here because an expand whose intent carries a filename and the save flag
     * ends with a save.
     */
    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus s = readStatus(cw);
        return (s == PlaylistStatus.SAVING) ||
                (s == PlaylistStatus.EXPANDING);
    }

    /**
     * Static, so it is shared by every instance in the process. It is null until a load, an expand
     * or setCurrentPlaylist assigns it.
     */
    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
     * still busy with an earlier intent. The cancel intent is still passed to super, which queues
     * it for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (playlistFile != null) {
                    // The file's state field is set directly; playlistFile.isCancelled is what
                    // onHandleIntent later checks.
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // stopSelf without an id asks the service to stop, even with intents still queued;
                // onDestroy then cancels whatever is still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastSaved(final String filename) {
        Intent broadcastedIntent = new Intent();
        broadcastedIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED);
        broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastedIntent);
    }

    /**
     * The status name is always included, so setStatus must run before this is called. The
     * filename and the playlist id are added only when they are not null.
     */
    private void broadcastError(final String filename, final String expandId) {
        Intent broadcastedIntent = new Intent();
        broadcastedIntent.setAction(ACTION_PREFIX + BROADCAST_ERROR);
        broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastedIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (expandId != null) {
            broadcastedIntent.putExtra(EXTRA_PLAYLIST_ID, expandId);
        }
        broadcastManager.sendBroadcast(broadcastedIntent);
    }

}
