/*
 * Loads a playlist file, expands the current playlist from string-array resources, and saves the
 * current playlist, handling one queued intent at a time on the IntentService worker thread. Each
 * step records its progress as a PlaylistStatus, both in a field and in private SharedPreferences,
 * so other components can query it through readStatus and the is* helpers. Outcomes are reported
 * as local broadcasts. Load and expand store their result in a static field, which expand then
 * reads as its template and save writes to disk. Cancel intents are acted on in onStartCommand on
 * the main thread, by setting flags that the worker checks once its current step returns.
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

import static com.mellazo.qsas.s3rawy.PlaylistStatus.*;

public class Audio44797_PlaylistManager extends IntentService {
    /**
     * Shared by every action and broadcast name. The SharedPreferences file name is this string
     * with its final character removed.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mellazo.qsas.s3rawy.Audio44797.PlaylistManager.";
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
    /**
     * Extra keys use a different prefix from the actions, so senders and receivers must use these
     * exact constants.
     */
    private static final String EXTRA_FILENAME = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS";
    /**
     * Key under which the status enum name is stored in the preferences file.
     */
    private static final String SP = "STATUS";
    private static final String PLAYLIST_LOADED_BROADCAST = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
    /**
     * An empty or null filename makes load and save fail, and it turns off saving after an expand.
     */
    private static final String DEFAULT_FILENAME = "";
    private static final int DEFAULT_FILES_RES_ID = 0;
    private static final int DEFAULT_TITLES_RES_ID = 0;
    private static final int DEFAULT_DESCRIPTIONS_RES_ID = 0;
    private static final int DEFAULT_TRACK_TYPES_RES_ID = 0;
    /**
     * Used only when a load intent has no max-age extra. It is compared with differences of
     * System.currentTimeMillis values, so it is in milliseconds.
     */
    private static final long DEFAULT_MAX_AGE = 86400000;
    /**
     * Static, so the playlist is shared by all instances and outlives any single intent.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read or write these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;

    public Audio44797_PlaylistManager() {
        super("Audio44797_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio44797_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        final long loadAlways = 0; // a max age of 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE, loadAlways);
        return intent;
    }

    /**
     * Returns null unless the file loads, is neither cancelled nor failed, and is fresh enough.
     * For example, with maxAge 1000 and a timestamp 1500 ms before now, age is 1500, which exceeds
     * 1000, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before the load so that time spent reading the file does not count toward
                // the age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // If the file reports cancelled or failed, the status is left at what the caller
                // set, and null is returned.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) { // not cancelled or failed
                    long age = now - playlistFile.timestamp;
                    // a negative age (timestamp in the future) counts as stale
                    if (maxAge <= 0 // any age is tolerated
                            || age >= 0 && age <= maxAge) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been written yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;
        // The preferences name is the action prefix without its trailing dot,
        // "com.mellazo.qsas.s3rawy.Audio44797.PlaylistManager". It must match the name used in
        // writeStatus.
        SharedPreferences sp = contextWrapper.getSharedPreferences(
                PLAYLIST_MANAGER_ACTION_PREFIX
                .substring(0, PLAYLIST_MANAGER_ACTION_PREFIX.length() - 1),
                Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(SP)) {
                String sv = sp.getString(SP, UNKNOWN.name());
                status = PlaylistStatus.valueOf(sv);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    /**
     * Static and unsynchronized. It is replaced after a successful load or expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or an empty filename is rejected with ERROR_SAVING and an error broadcast
     * before any file object is built.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean playlistNotValid = playlist == null;
        boolean emptyFilename = filename == null || DEFAULT_FILENAME.equals(filename);
        if (playlistNotValid || emptyFilename) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(SAVED);
                    broadcastSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the persisted copy that readStatus
     * returns stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(SP, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status can be read by other components as soon as
     * this returns.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
                PLAYLIST_MANAGER_ACTION_PREFIX
                .substring(0, PLAYLIST_MANAGER_ACTION_PREFIX.length() - 1),
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure happened. Filename and
     * playlist id are added only when non-null, so receivers must handle missing extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they need only a context,
     * not a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A playlist file that is being written during a save is left alone. Only other reads or
        // writes are marked as cancelled.
        if (status != SAVING && playlistFile != null) {
            // Only the state flag is changed here. Whatever is reading the file has to notice it.
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                // marked as cancelled
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // Stops an expansion that is still in progress when the service is destroyed.
                expander.cancel();
                // still running, so cancel it
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Runs on the worker thread, one intent at a time, in the order the intents arrived.
        if (workIntent != null) {
            final String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(LOADING);
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                if (filename == null || DEFAULT_FILENAME.equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first, so a playlist that finished loading just as a
                    // cancel arrived is reported as cancelled and never stored.
                    if (cancelled
                            || playlistFile != null && playlistFile.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intent = new Intent();
                            intent.setAction(PLAYLIST_LOADED_BROADCAST);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(playlist);
                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                    } else {
                        // At this point the status is NOT_FOUND, STALE or ERROR_LOADING, or still
                        // LOADING if the file reported failure. That value is sent in
                        // EXTRA_STATUS.
                        Intent intent = new Intent();
                        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Expansion works on whatever playlist was last loaded or expanded. Without one,
                // the request ends with ERROR_EXPANDING.
                Playlist template = getCurrentPlaylist();
                String templateId = null;
                Playlist expandedList = null;
                if (template != null) {
                    templateId = template.id;
                    // All four resource ids must be supplied, because the default 0 is not a valid
                    // resource id.
                    int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, DEFAULT_FILES_RES_ID);
                    int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, DEFAULT_TITLES_RES_ID);
                    int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, DEFAULT_DESCRIPTIONS_RES_ID);
                    int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, DEFAULT_TRACK_TYPES_RES_ID);
                    String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag is set and the filename is not empty. A null
                    // filename passes this check, and savePlaylist later rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !DEFAULT_FILENAME.equals(filename)
                            && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point skips reading resources entirely.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else if (template != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding, so onStartCommand or onDestroy
                            // can cancel it mid-run.
                            expander = new Playlist.PlaylistExpander(template.id, template.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded list keeps the template's expansion, shuffle and
                                // repeat modes.
                                expander.expansionMode = template.expansionMode;
                                expander.shuffleMode = template.shuffleMode;
                                expander.repeatMode = template.repeatMode;
                                expandedList = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation takes precedence even if a list was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, templateId);
                    } else if (expandedList != null) {
                        setStatus(EXPANDED);
                        // Receives the template playlist, while the static field below is replaced
                        // with the expanded list.
                        AudioService.onPlaylistExpanded(template);
                        if (expandedList != null) {
                            Intent intent = new Intent();
                            intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedList);
                            intent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                        // Runs after the expanded broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedList, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, templateId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, templateId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again for valid input, or ERROR_SAVING otherwise.
                setStatus(SAVING);
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // Saves the current static playlist. If none exists, it fails with ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread for every start request, before the intent is queued for
        // onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // signal cancel to the running load or expand, if any
                cancelled = true;

                // cancel file load, if any
                if (playlistFile != null) {
                    // The state flag is written directly from the main thread while the worker may
                    // still be using the object.
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                    // marked as cancelled
                }

                // cancel expanding, if any
                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service without a start id, so intents still queued behind the current
                // one are not waited for.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
