/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. Each job reports its
 * outcome by local broadcast and records its progress as a status name in shared preferences,
 * which other components read through readStatus and the is... helpers. Load reads a file, checks
 * its age and keeps the result as the static current playlist. Expand builds a new playlist from
 * four string-array resources, using the current playlist's id, name and modes, and can then save
 * it. Save writes the current playlist to a file. Cancel is handled in onStartCommand, which sets
 * a flag and marks the active loader and expander cancelled.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio44790_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names all begin with the string getActionPrefix() returns, so change both
     * together. The extras use a shorter prefix without "Audio44790.", which getActionPrefix() does not
     * match.
     */
    private static final String ACTION_LOAD = "com.mellazo.qsas.s3rawy.Audio44790.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mellazo.qsas.s3rawy.Audio44790.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mellazo.qsas.s3rawy.Audio44790.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mellazo.qsas.s3rawy.Audio44790.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast below goes only through LocalBroadcastManager and carries CATEGORY_DEFAULT,
     * so a receiver's filter needs that category as well as the action.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mellazo.qsas.s3rawy.Audio44790.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mellazo.qsas.s3rawy.Audio44790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mellazo.qsas.s3rawy.Audio44790.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mellazo.qsas.s3rawy.Audio44790.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mellazo.qsas.s3rawy.Audio44790.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_STATUS carries a PlaylistStatus name and EXTRA_PLAYLIST_ID a playlist's id; the rest
     * are inputs read from incoming intents.
     */
    static final String EXTRA_FILENAME = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the preferences file in which setStatus stores the status as an enum name under
     * SP_KEY_STATUS; readStatus turns it back with valueOf.
     */
    private static final String SHARED_PREFS_KEY = "com.mellazo.qsas.s3rawy.Audio44790.PlaylistManager";
    private static final String SP_KEY_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread for each load, save or expand.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives this service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the persisted status; broadcasts read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel intent and never cleared here, so every later load or expand handled by this
     * instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Audio44790_PlaylistManager() {
        super("Audio44790_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file, whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio44790_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist. An intent without this extra
        // gets one day instead, the default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file loads and is fresh; otherwise it returns null with
     * the reason left in status. If the loader reports cancelled or failed without throwing,
     * status stays at whatever the caller set.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist pl = null;

        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so the time spent reading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Cancelled or error
                } else {
                    long age = now - playlistLoader.timestamp;
                    // With a max age of 86400000 and a file stamped two days ago, age is
                    // 172800000, which is over the limit, so the file is STALE. A timestamp in the
                    // future gives a negative age and is also treated as stale.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        // Stale
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        // Did it
                        pl = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException e) {
                // No such file
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = c.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SP_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the prefix shared by this service's actions and broadcasts.
     */
    public static String getActionPrefix() {
        return "com.mellazo.qsas.s3rawy.Audio44790.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Both a null or empty filename and an IOException end in ERROR_SAVING plus an error
     * broadcast. Success sets SAVED, broadcasts and returns before reaching those lines.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistFile(pl);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is written to the field and to preferences, so readStatus from other components
     * sees each step.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        writeStatus(SP_KEY_STATUS, s);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status field, so callers call setStatus first. Filename
     * and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playListId) {
        // Error
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playListId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playListId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work without a reference to the running
     * service.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);

        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);

        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must be set before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, so a running save is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            // Cancel loading
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            // Cancel expanding
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                // Stop expanding
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load playlist
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default max age is one day; createLoadIntent always
                // sends 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    // Error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);
                    // Success needs the service flag and both workers to be uncancelled. An
                    // expander still flagged from an earlier cancelled expand also sends this load
                    // to CANCELLED_LOADING.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (pl != null) {
                            // Did it
                            if (pl != null) {
                                // Broadcast
                                Intent intent2 = new Intent();
                                intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = pl;
                                intent2.putExtra(EXTRA_FILENAME, filename);
                                intent2.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcaster.sendBroadcast(intent2);
                            }

                        } else {
                            // Staled or no such file
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                            // when the loader failed without throwing.
                            intent2.putExtra(EXTRA_STATUS, status.name());
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(intent2);
                        }

                    } else {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expand current playlist, using the passed in resources
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist pl = currentPlaylist;
                if (pl == null) {
                    // Error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {
                    final String playListId = pl.id;

                    // Each id defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so senders must supply all four arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving after expansion. A null filename does
                    // not, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPl = null;

                    if (cancelled) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);

                    } else {
                        Resources r = getResources();
                        if (r != null) {
                            playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (playlistExpander != null) {
                                String files[] = r.getStringArray(filesResId);
                                String titles[] = r.getStringArray(titlesResId);
                                String descriptions[] = r.getStringArray(descriptionsResId);
                                String types[] = r.getStringArray(trackTypesResId);

                                // The constructor takes only id and name, so the remaining
                                // modes are copied across here.
                                playlistExpander.expansionMode = pl.expansionMode;
                                playlistExpander.shuffleMode = pl.shuffleMode;
                                playlistExpander.repeatMode = pl.repeatMode;

                                expandedPl = playlistExpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel found before expanding has already been reported, so this check
                    // stops a second error broadcast.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playListId);

                    } else if (expandedPl != null) {
                        // Did it
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while
                        // currentPlaylist is replaced with the expanded one below.
                        AudioService.onPlaylistExpanded(pl);

                        if (expandedPl != null) {
                            // Broadcast
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPl;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                            broadcaster.sendBroadcast(intent2);

                        }
                        // savePlaylist moves the status through SAVING to SAVED or ERROR_SAVING,
                        // so EXPANDED does not remain the final stored status.
                        if (saveAfter) {
                            // Save after expanding
                            savePlaylist(expandedPl, filename);
                        }

                    } else {
                        // Error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playListId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist to the passed in filename.
                setStatus(PlaylistStatus.SAVING);

                // If no playlist has been loaded or set, savePlaylist receives null and reports
                // ERROR_SAVING.
                final Playlist pl = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(pl, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Not used -- the onStartCommand will handle cancelling
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is handled here on the main thread because onHandleIntent runs queued intents
            // in turn, so a cancel handled there would wait until the running job finished.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                // Cancel any load or expand operations going on
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it when its
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }
}
