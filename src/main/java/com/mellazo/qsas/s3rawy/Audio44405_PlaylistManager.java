/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast. A load reads a playlist file, checks its age and
 * publishes it through the static shared playlist. An expand builds a new playlist from that
 * shared one plus four string-array resources and may then save it; a save writes the shared
 * playlist to a file. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so other components can poll progress through the static read helpers. A cancel
 * intent is caught in onStartCommand, before it is queued, and flags the running loader or
 * expander.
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

public class Audio44405_PlaylistManager extends IntentService {

    /**
     * Set in onCreate and used by every broadcast, so results are delivered only inside this app's
     * process.
     */
    private LocalBroadcastManager broadcaster;


    // Action keys here.
    private static final String ACTION_LOAD = "com.mellazo.qsas.s3rawy.Audio44405.PlaylistManager.action.LOAD";
    /**
     * Like ACTION_LOAD above, these action strings start with the string returned by
     * getActionPrefix(); onHandleIntent and onStartCommand match incoming intents against them.
     */
    private static final String ACTION_SAVE = "com.mellazo.qsas.s3rawy.Audio44405.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mellazo.qsas.s3rawy.Audio44405.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mellazo.qsas.s3rawy.Audio44405.PlaylistManager.action.CANCEL";


    // Broadcast constants
    public static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * BROADCAST_EXTRA_FILENAME has the same value as EXTRA_FILENAME, so a file name is read under
     * one key in both requests and results.
     */
    public static final String BROADCAST_EXTRA_FILENAME = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME";
    public static final String BROADCAST_EXTRA_STATUS = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS";

    /**
     * Each broadcast also carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
     * category to match these actions.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mellazo.qsas.s3rawy.Audio44405.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mellazo.qsas.s3rawy.Audio44405.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mellazo.qsas.s3rawy.Audio44405.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mellazo.qsas.s3rawy.Audio44405.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLISTSERVICE_ERROR = "com.mellazo.qsas.s3rawy.Audio44405.PlaylistManager.broadcast.ERROR";


    // Expected Intent Extra keys
    private static final String EXTRA_FILENAME = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME";
    /**
     * Resource ids of the four string arrays read during an expand; each defaults to 0 when
     * absent, so an expand intent must supply all four.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A long value; 0 or less turns the staleness check off, and a load intent without this extra
     * gets a one-day limit.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Preferences
    private static final String PREFS_LOCATION = "com.mellazo.qsas.s3rawy.Audio44405.PlaylistManager";

    // Preferences keys
    private static final String PREF_STATUS = "STATUS";

    /**
     * Returns the preferences name plus a dot, which is the exact start of every ACTION_ and
     * BROADCAST_ACTION_ string in this class.
     */
    public static String getActionPrefix() {
        return PREFS_LOCATION + ".";
    }


    /**
     * Static so it outlives the service instance: loadingFinished and expandingFinished publish
     * into it, and the expand and save actions read it as their input.
     */
    private static Playlist sharedPlaylist;
    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }
    /**
     * A value set here is what the next expand or save request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }


    /**
     * Volatile because the worker thread assigns them while onStartCommand and onDestroy, on the
     * main thread, read them to cancel; playlistLoader is also reused for saving.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared, so once true, every later load or expand
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;



    /**
     * Creates an intent for this service that loads the given playlist file
     * without any age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio44405_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 makes loadPlaylist skip the age check, which runs only when maxAgeMillis > 0; without
        // this extra, onHandleIntent would apply the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist or null; on null the reason is in status (STALE, NOT_FOUND,
     * ERROR_LOADING), except when the loader was cancelled or failed, which leaves status
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.playlistLoader = new Playlist.PlaylistFile();
        if (this.playlistLoader == null) {
            return null;
        }

        Playlist playlist = null;
        try {

            // The clock is read before loading, so the time spent loading does not count toward
            // staleness.
            long time = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);

            // A cancel or failure during load gives null with no status change; onHandleIntent
            // then separates the cancel case using its own checks.
            if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                return null;
            }

            // Determine if we have a fresh, up-to-date playlist, and report if not
            long stalenessMs = time - this.playlistLoader.timestamp;
            // Example: with a max age of 86,400,000 ms, a file stamped 1,000,000 and a current
            // time of 1,500,000 give 500,000 ms, which is fresh. A stamp later than now gives a
            // negative age and counts as stale, as does any age above the limit.
            if ((maxAgeMillis > 0) && ((stalenessMs < 0) || (stalenessMs > maxAgeMillis))) {
                // Report stale
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = this.playlistLoader.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);

            // AudioService is told before the LOADED broadcast, which loadingFinished sends
            // afterwards from onHandleIntent.
            AudioService.onPlaylistLoaded(playlist);
        }
        // Report error
        catch (FileNotFoundException e) {
            // Report not found
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            // Report error
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSavingOrExpanding, because an expand may end with a
     * save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored text comes from saveStatus via
     * name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_LOCATION, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field feeds the status extra of broadcasts and the onDestroy check; the preference
        // lets other components read progress through readStatus.
        saveStatus(PREF_STATUS, this.status);
    }

    private void saveStatus(String pref, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_LOCATION, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit() writes synchronously, so readStatus sees the new status as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }


    public Audio44405_PlaylistManager() {
        super("Audio44405_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running or pending loader is cancelled only if status is not SAVING, so a save in progress
     * is left to finish; a running or pending expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel the loader if it's still loading stuff
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null)
                && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
            this.playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // Cancel the expander if it's still expanding
        if ((this.playlistExpander != null) && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time; each branch sets an
     * in-progress status first, then a final status before broadcasting the result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();


            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));

                Playlist playlist = null;

                // A null or empty name fails at once with ERROR_LOADING; when the name is null,
                // the error broadcast carries no file name extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loading, so a cancel that arrived mid-load reports
                // CANCELLED_LOADING instead of a result, even if a playlist was built.
                if (cancelled || ((this.playlistLoader != null) && this.playlistLoader.isCancelled())
                        || ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }


                // Report end of loading to anyone that cares using a Broadcast Intent
                if (playlist != null) {
                    loadingFinished(playlist, filename);
                }
                else {
                    // Reached when loadPlaylist returned null without a cancel; the status extra
                    // carries the reason left there, such as STALE or NOT_FOUND.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // While the status is EXPANDING, both isLoadingOrExpanding and isSavingOrExpanding
                // return true, including during a following save until that save sets SAVING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;

                if (sourcePlaylist != null) {

                    // Kept so the error broadcasts below can name the source playlist.
                    String sourcePlaylistId = sourcePlaylist.id;

                    // Get data from Intent
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off; a null name does not, so with the save flag
                    // set, savePlaylist later rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));


                    // A cancel received before expansion starts ends here, before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            // The expander gets the source's id and name here, and its expansion,
                            // shuffle and repeat modes below.
                            this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                            if( this.playlistExpander != null) {
                                // All four arrays are read before expanding; an id that names no
                                // resource makes getStringArray throw Resources.NotFoundException.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] tracktypes = resources.getStringArray(tracktypesResId);

                                this.playlistExpander.expansionMode = sourcePlaylist.expansionMode;
                                this.playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
                                this.playlistExpander.repeatMode = sourcePlaylist.repeatMode;

                                expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, tracktypes)
                                        .build();
                            }
                        }
                    }

                    // Check if we've been cancelled
                    if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    }

                    // Report end of expanding to anyone that cares via a Broadcast Intent
                    if (expandedPlaylist != null) {
                        // EXPANDED is stored before the broadcast; a save that follows moves it on
                        // to SAVING, then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, while expandingFinished
                        // shares the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        expandingFinished(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
                else {
                    // No shared playlist, so there is no ID to report
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                // Every path through the expand branch ends here or returns earlier.
                return;
            }
            else if (ACTION_SAVE.equals(action)) {
                // Save uses whatever playlist is currently shared, so it relies on an earlier
                // load, expand or setCurrentPlaylist call.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Shared by the save action and by save-after-expand; it reuses the playlistLoader field, so
     * onDestroy sees SAVING and does not cancel the save.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, a null name or an empty name gives ERROR_SAVING and an error broadcast
        // before any file work.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again here because save-after-expand enters with status EXPANDED.
        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Report end of saving to anyone that cares via a Broadcast Intent
            savingFinished(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
     * loader or expander that the worker is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag covers a cancel that lands between steps, before a loader or expander
                // exists.
                cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which runs its own cancel checks.
                stopSelf();
            }
        }
        // super queues every intent, cancel included, for onHandleIntent, where the cancel branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    /* Shares the loaded playlist and broadcasts that loading has finished.
     */
    private void loadingFinished(Playlist playlist, String filename) {
        if (playlist != null) {
            // Broadcast the finished playlist
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is shared before the broadcast is sent, so receivers can fetch it with
            // getCurrentPlaylist.
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /* Shares the expanded playlist and broadcasts that expanding has finished.
     */
    private void expandingFinished(Playlist expandedPlaylist) {
        // The shared playlist is replaced by the expanded one before broadcasting, so receivers
        // get the expanded playlist from getCurrentPlaylist.
        if (expandedPlaylist != null) {
            // Broadcast the finished and expanded playlist
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(expandedPlaylist);
            broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /* Broadcasts that saving has finished.
     */
    private void savingFinished(String filename) {
        // Broadcast the filename of the saved playlist
        Intent broadcastIntent = new Intent();
        // Carries only the file name; the saved playlist is the one getCurrentPlaylist returns.
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /* Broadcasts an error together with the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLISTSERVICE_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Status is always present and holds the failure each caller set just before; the file
        // name and id are added only when non-null.
        broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

}
