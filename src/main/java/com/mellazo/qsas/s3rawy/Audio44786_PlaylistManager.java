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
 * Each LOAD, EXPAND and SAVE intent is handled one at a time on the IntentService worker thread,
 * while CANCEL is acted on at once in onStartCommand on the main thread. The status is kept both
 * in a field and in shared preferences, so the static helpers can read it without a service
 * instance.
 */
public class Audio44786_PlaylistManager extends IntentService {
    /**
     * An used as extra ID within Intent. The value represents the name of
     * the file 
     */
    private static final String EXTRA_FILENAME = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME";
    /**
     * An used as extra ID within Intent. The value represents the ID of the
     * playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * An used as action ID within Intent. The value is used if caller wants to load a playlist.
     * See {@link #EXTRA_FILENAME} and {@link #EXTRA_MAX_AGE_MILLISECS}.
     */
    private static final String ACTION_LOAD = "com.mellazo.qsas.s3rawy.Audio44786.PlaylistManager.action.LOAD";
    /**
     * An used as action ID within Intent. The value is used if caller wants to expand a playlist.
     */
    private static final String ACTION_EXPAND = "com.mellazo.qsas.s3rawy.Audio44786.PlaylistManager.action.EXPAND";
    /**
     * An used as action ID within Intent. The value is used if caller wants to save a playlist.
     */
    private static final String ACTION_SAVE = "com.mellazo.qsas.s3rawy.Audio44786.PlaylistManager.action.SAVE";
    /**
     * An used as extra ID within Intent. The value represents maximum age (in milliseconds) of a file.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * An used as extra ID within Intent. The value tells whether the expanded playlist is saved afterwards.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * An used as extra ID within Intent. The value represents the ID of a string array resource.
     */
    private static final String EXTRA_FILES_ARRAY_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILES_RES_ID";
    /**
     * An used as extra ID within Intent. The value represents the ID of a string array resource.
     */
    private static final String EXTRA_TRACK_TYPES_ARRAY_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * An used as extra ID within Intent. The value represents the ID of a string array resource.
     */
    private static final String EXTRA_TITLES_ARRAY_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * An used as extra ID within Intent. The value represents the ID of a string array resource.
     */
    private static final String EXTRA_DESCRIPTIONS_ARRAY_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * An used as extra ID within Intent. The value represents the status of the object
     */
    private static final String EXTRA_STATUS = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS";
    /**
     * An intent action sent by manager class once the process of loading a playlist finished.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mellazo.qsas.s3rawy.Audio44786.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * An intent action sent by manager class once loading a playlist did not produce a playlist.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mellazo.qsas.s3rawy.Audio44786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * An intent action sent by manager class once the process of saving a playlist successfully saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mellazo.qsas.s3rawy.Audio44786.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * An intent action sent by manager class once the process of expanding a playlist finished.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mellazo.qsas.s3rawy.Audio44786.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * An intent action sent by manager class when an error occurs.
     */
    private static final String BROADCAST_ERROR = "com.mellazo.qsas.s3rawy.Audio44786.PlaylistManager.broadcast.ERROR";
    /**
     * An used as action ID within Intent. The value is used if caller wants to cancel the running work.
     */
    private static final String ACTION_CANCEL = "com.mellazo.qsas.s3rawy.Audio44786.PlaylistManager.action.CANCEL";

    /**
     * The last loaded or expanded playlist.
     */
    private static Playlist currentPlaylist; 

    /**
     * Helper class used for expanding a playlist.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Helper class used for loading/saving a playlist file.
     */
    private volatile Playlist.PlaylistFile loader;

    /** Set once a CANCEL intent arrives. */
    private volatile boolean cancelled;

    /** 
     * Local broadcast manager class. See {@link #onCreate()}.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Read by the error and NOT_LOADED broadcasts of this instance. Always change it through
	 * setStatus so the stored copy stays the same.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Constructor
     */
    public Audio44786_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio44786_PlaylistManager");
    }

    /** 
     * Static helper function used to initiate a LOAD action on the service. 
     * 
     * @param context
     *						Context that will be used to initiate a LOAD task
     * @param fileToCheck
     *						Name of the playlist that will be loaded.
     * @return 
     *						An {@link Intent} that the Activity can start.
     */
    static Intent createLoadIntent(Context context, final String fileToCheck) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio44786_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileToCheck);
        // Zero turns off the age check in loadPlaylist, so intents made here load the file
        // whatever its age. The 24-hour default applies only when this extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    
    /**
     * Loads a playlist file.
     * @param fileToCheck
     *						File to load
     * @param maxAgeInMillisecs
     *						Maximum age (in milliseconds) of the file. Zero or less disables the age check.
     * @return
     * 						Loaded playlist object, or null if it is stale or an error occurred.
     */
    private Playlist loadPlaylist(String fileToCheck, long maxAgeInMillisecs) {
        Playlist playlist = null;
        
        // This is stored in the field before open so that onStartCommand and onDestroy can cancel
        // it while it reads.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Time at which the check starts
                final long checkTime = System.currentTimeMillis();

                loader.load(this, fileToCheck);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The time difference between now and the time stored for the playlist file
                    long timeDelta = checkTime - loader.timestamp;

                    // For example, with a max age of 86400000 and a file time 90000000 ms before
                    // checkTime, the file is stale. A file time later than checkTime gives a
                    // negative delta and is stale too.
                    if ((maxAgeInMillisecs > 0) && ((timeDelta < 0) || (timeDelta > maxAgeInMillisecs))) {
                        // The playlist file is older than the allowed age
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch returns a playlist. The stale, failed, cancelled and
                        // exception paths all return null.
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // This runs before onHandleIntent checks for cancellation, so it also
                        // happens when the load then ends as CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException catch, because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the stored status, not the service field, so it works from any context and still
     * reports the last status after the service is gone. Returns UNKNOWN when nothing has been
     * stored. The stored text must be a PlaylistStatus constant name, or valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
    	PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    	
    	// The preferences file name and the "STATUS" key must match those written by saveStatus
    	// through setStatus.
    	final SharedPreferences prefs = activity.getSharedPreferences("com.mellazo.qsas.s3rawy.Audio44786.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		final String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		currentStatus = PlaylistStatus.valueOf(status);
   		}

    	return currentStatus;
    }

    /**
     * @return The prefix shared by the names used by this service.
     */
    public static String getActionPrefix() {
        return "com.mellazo.qsas.s3rawy.Audio44786.PlaylistManager.";
    }
    
    /**
     * Set the current playlist to the parameter. It is the playlist saved by {@link #savePlaylist(Playlist, String)}
     * on a SAVE action.
     * @param playlist
     * 		The playlist object that becomes the current one.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // This field is static and shared with the service. A later successful LOAD or EXPAND
        // replaces it.
        Audio44786_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the playlist and reports the result by broadcast. A null playlist or a null or empty
     * name gives ERROR_SAVING and an error broadcast without touching any file. Otherwise the
     * status goes to SAVING, then to SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String saveFilename) {
        boolean errorHappened = true;
        
        if (playlist != null && saveFilename != null) {
            if (!"".equals(saveFilename)) {
                errorHappened = false;
            }
        }
        
        if (errorHappened) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(saveFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        
        // Stored in the field so onStartCommand can reach it. onDestroy leaves it running while
        // the status is SAVING.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, saveFilename);
        } catch (IOException e) {
            e.printStackTrace();
            errorHappened = true;
        }
        
        if (errorHappened) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(saveFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(saveFilename);
        }
    }
	
	/**
	 * The field serves the broadcasts of this instance, and the stored copy serves the static
	 * status queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

    private void sendSavedBroadcast(String filename) {
        // Use an Intent to broadcast the broadcast.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // LocalBroadcastManager delivers only to receivers in this process.
        broadcaster.sendBroadcast(intent);
	}

    private void saveStatus(String name, PlaylistStatus value) {
    	final SharedPreferences preferences = getSharedPreferences("com.mellazo.qsas.s3rawy.Audio44786.PlaylistManager", Context.MODE_PRIVATE);
    	if (preferences != null) {
    		final SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {	
    			editor.putString(name, value.name());
    			// commit() writes synchronously, so readStatus already sees the new value once
    			// setStatus returns.
    			editor.commit();
    		}
    	}
    }
	

	/**
	 * The status extra carries the current field, so callers set the status before calling this.
	 * The filename and the playlist id are added only when they are not null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		// Use an Intent to broadcast the broadcast.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());

	    if (filename != null) {
	        intent.putExtra(EXTRA_FILENAME, filename);
	    }
	    
	    if (playlistId != null) {
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }

	    broadcaster.sendBroadcast(intent);
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper activity) {
        return readStatus(activity) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus currentStatus = readStatus(activity);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus currentStatus = readStatus(activity);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

	/* 
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get the local broadcast manager once and use it for all broadcasts.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
    /* 
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
		// The file operation is not cancelled while saving.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
	    // The expander is cancelled only while it is running or pending.
	    if (expander != null && (expander.isRunning() || expander.isPending())) {
	        expander.cancel();
	    }
		super.onDestroy();
	}
	
    /**
     * Handles the LOAD, EXPAND and SAVE actions and reports the result by local broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String fileToCheck = intent.getStringExtra(EXTRA_FILENAME);
                // By default files older than 24 hours are stale.
                long minLengthInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A missing or empty filename ends with ERROR_LOADING and an error broadcast, and
                // loadPlaylist is not called.
                if (fileToCheck != null && !"".equals(fileToCheck)) {                     
                    playlist = loadPlaylist(fileToCheck, minLengthInMilliSecs); 
                } else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileToCheck, null);
                    return;
                }
                // The cancelled flag is set from the main thread. A CANCEL that arrives during the
                // load turns the result into CANCELLED_LOADING even when a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled())|| (this.expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fileToCheck, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent playerIntent = new Intent();
                        playerIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Remember the loaded playlist.
                        currentPlaylist = playlist;
                        playerIntent.putExtra(EXTRA_FILENAME, fileToCheck);
                        playerIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(playerIntent);
                    }
                } else {
                    Intent playerIntent = new Intent();
                    playerIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers the reason: STALE, NOT_FOUND or ERROR_LOADING. It
                    // stays LOADING when open reported a failure without throwing.
                    playerIntent.putExtra(EXTRA_STATUS, status.name());
                    // Send the filename so we inform player about failure on loading.
                    playerIntent.putExtra(EXTRA_FILENAME, fileToCheck);
                    broadcaster.sendBroadcast(playerIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
                // This local copy shadows the static field and keeps the playlist as it was before
                // expansion. Its id is the one reported on cancel or error.
                Playlist currentPlaylist = Audio44786_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                String id = currentPlaylist.id;
                // All four resource ID extras must be set. A missing one reads as 0, which
                // getStringArray cannot resolve.
                int filesArrayId = intent.getIntExtra(EXTRA_FILES_ARRAY_RES_ID, 0);
                int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_ARRAY_RES_ID, 0);
                int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_RES_ID, 0);
                int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_RES_ID, 0);
                String fileToSave = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveFile = false;
                // Save afterwards only if requested and the filename is not empty
                if (!"".equals(fileToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveFile = true;
                }
                Playlist playlist = null;

                // A CANCEL received before this point skips the expansion.
                if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylist.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {

                        // 1. Create the object
                        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                        if (expander != null) {

                            // 2. Initialize the object with the track data
                            final String[] commaSeparatedFileNames = resources.getStringArray(filesArrayId);
                            final String[] commaSeparatedTitles = resources.getStringArray(titlesArrayId);
                            final String[] commaSeparatdDescriptions = resources.getStringArray(descriptionsArrayId);
                            final String[] commaSeparatedTrackTypes = resources.getStringArray(trackTypesArrayId);

                            expander.expansionMode = currentPlaylist.expansionMode;
                            expander.shuffleMode = currentPlaylist.shuffleMode;
                            expander.repeatMode = currentPlaylist.repeatMode;

                            // 3. Expand the playlist.
                            playlist = expander.expand(commaSeparatedFileNames, commaSeparatedTitles, commaSeparatdDescriptions, commaSeparatedTrackTypes).build();
                        }
                    } 
                } 
                
                // 4. Validate the result. 
                if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, id);
                    return;
                } else if (playlist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
                    // 5.1. Notify the audio service.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    
                    if (playlist != null) {
                        // 5.2. Create the intent.
                        Intent playerIntent = new Intent();
                        
                        // 6. Configure the result broadcast 
                        playerIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Remember the expanded playlist.
                        Audio44786_PlaylistManager.currentPlaylist = playlist;
                        playerIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // 7. Send the broadcast.
                        broadcaster.sendBroadcast(playerIntent);
                    }

                    // The save runs only after the EXPANDED broadcast. It moves the status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveFile) {
                        savePlaylist(playlist, fileToSave);
                    }
                    
                } else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves the static current playlist, that is, the last one loaded, expanded
                // or set through setCurrentPlaylist.
                savePlaylist(Audio44786_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Called whenever a new service request is issued. A CANCEL request is handled
     * here at once, before the queued intents run: the running work is cancelled
     * and the service stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread, so a LOAD or EXPAND running on the worker sees the
                // cancel without it waiting in the queue. Nothing on this instance ever resets the
                // flag.
                cancelled = true;

                // If there are loader or expander initialized
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Once the service is destroyed, onDestroy cancels any loader or expander that is
                // still active, except a save in progress.
                stopSelf();
            }
        }

        // The super call still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
