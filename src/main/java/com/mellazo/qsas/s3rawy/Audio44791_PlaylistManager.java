/*
 * Loads, expands and saves playlists on IntentService's background worker thread, keeping one
 * process-wide current playlist in a static field. Each request Intent names an Action and carries
 * extras under Key, and onHandleIntent sends it to loadPlaylist, to a Playlist.PlaylistExpander
 * run over four string-array resources, or to savePlaylist. Every state change goes through
 * setStatus, which keeps it in memory and writes it to SharedPreferences so the static is* helpers
 * can read it from other components. Results go out as local broadcasts. CANCEL is acted on in
 * onStartCommand on the main thread, so it can reach a job already running on the worker thread.
 */
package com.mellazo.qsas.s3rawy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Description:  IntentService to load the current playlist from its file or resource into memory.  The Intent's action indicates
 * which task should be performed.
*/
public class Audio44791_PlaylistManager extends IntentService {
	/**
	 * Request actions matched in onHandleIntent; CANCEL does its work in onStartCommand instead.
	 */
	static abstract class Action {
		static final String LOAD = "com.mellazo.qsas.s3rawy.Audio44791.PlaylistManager.action.LOAD";
		static final String SAVE = "com.mellazo.qsas.s3rawy.Audio44791.PlaylistManager.action.SAVE";
		static final String EXPAND = "com.mellazo.qsas.s3rawy.Audio44791.PlaylistManager.action.EXPAND";
		static final String CANCEL = "com.mellazo.qsas.s3rawy.Audio44791.PlaylistManager.action.CANCEL";	
	}
	
	/**
	 * Actions of the local broadcasts sent by the broadcast* methods, each with CATEGORY_DEFAULT.
	 */
	static abstract class Broadcast {
		static final String ACTION_ERROR = "com.mellazo.qsas.s3rawy.Audio44791.PlaylistManager.broadcast.ERROR";
		static final String ACTION_PLAYLIST_EXPANDED = "com.mellazo.qsas.s3rawy.Audio44791.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		static final String ACTION_PLAYLIST_LOADED = "com.mellazo.qsas.s3rawy.Audio44791.PlaylistManager.broadcast.PLAYLIST_LOADED";
		static final String ACTION_PLAYLIST_NOT_LOADED = "com.mellazo.qsas.s3rawy.Audio44791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		static final String ACTION_PLAYLIST_SAVED = "com.mellazo.qsas.s3rawy.Audio44791.PlaylistManager.broadcast.PLAYLIST_SAVED";
	}
	
	/**
	 * Extra names used both in request intents and in outgoing broadcasts; their prefix lacks the
	 * Audio44791 segment found in Action, Broadcast and getActionPrefix.
	 */
	static abstract class Key { 
		static final String FILENAME = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME";
		static final String MAX_AGE_MILLISECS = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS";
		static final String FILES_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILES_RES_ID";
		static final String TITLES_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		static final String PLAYLIST_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.PLAYLIST_ID";
		static final String SAVE_AFTER_EXPANDING = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		static final String STATUS = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS";
	}
	
	/**
	 * Preferences file and key that hold the name of the last PlaylistStatus set.
	 */
	static abstract class Settings {
		static final String NAME = "com.mellazo.qsas.s3rawy.Audio44791.PlaylistManager";
		static final String STATUS = "STATUS";
	}
	
    public Audio44791_PlaylistManager() {
        super("Audio44791_PlaylistManager");
    }
    
    /**
     * Set in onCreate; every broadcast method uses it, so none may run before onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; EXPAND and SAVE read it back later.
     */
    private static com.mellazo.qsas.s3rawy.Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; once true it stays true for this instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError and broadcastFailed send its name.
     */
    private volatile PlaylistStatus status =
    		PlaylistStatus.UNKNOWN;
    
    /**
     * Kept in a field, as is the expander below, so onStartCommand and onDestroy can cancel the
     * job in progress from the main thread.
     */
    private volatile com.mellazo.qsas.s3rawy.Playlist.PlaylistFile playlistFile;
    private volatile com.mellazo.qsas.s3rawy.Playlist.PlaylistExpander expander;

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; without this extra
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Action.LOAD, null, context, Audio44791_PlaylistManager.class);
		intent.putExtra(Key.FILENAME, filename);
		intent.putExtra(Key.MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the load starts, so the file's age is measured from the moment the
				// request began.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				
				// Returns without setting a status, so it stays LOADING; onHandleIntent then
				// broadcasts either a cancellation error or NOT_LOADED.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// Loading was cancelled or failed.
					return null;
				}
				
				long age = now - playlistFile.timestamp;
				// Example: maxAge 86400000 and a timestamp 1000 ms before now gives age 1000,
				// accepted; a timestamp after now gives a negative age, stale; maxAge 0 or below
				// accepts any age.
				if ((maxAgeMillisecs <= 0L) || ((age >= 0) && (age <= maxAgeMillisecs))) {
					// either no max age or file is within max age allowed
					
					playlist = playlistFile.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told before the caller stores the result in currentPlaylist.
					com.mellazo.qsas.s3rawy.AudioService.onPlaylistLoaded(playlist);
				} else {
					// else leave playlist null and return
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// The playlist stays null, so the caller broadcasts NOT_LOADED carrying status
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    /**
     * Returns UNKNOWN when the key is absent; a stored value that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences preferences = contextWrapper.getSharedPreferences(Settings.NAME, Context.MODE_PRIVATE);
    	if (preferences != null) {
    		if (preferences.contains(Settings.STATUS)) {
    			status = PlaylistStatus.valueOf(preferences.getString(Settings.STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	
    	return status;
    }
    
    public static String getActionPrefix() {
    	return "com.mellazo.qsas.s3rawy.Audio44791.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
    
    /**
     * A pending or running file job is cancelled unless a save is under way, so saves are left to
     * finish; a pending or running expansion is cancelled in every case.
     */
    @Override
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING) {
	    	if (playlistFile != null) {
	    		if (playlistFile.isPending() || playlistFile.isRunning()) {
	    			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
	    		}
	    	}
    	}
    	
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
		
    	super.onDestroy();
	}
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Action.LOAD.equals(action)) {
            	// LOADING is recorded before the filename is checked, so even a rejected request
            	// passes through LOADING to ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra(Key.FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(Key.MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || filename.equals("")) {
                	
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	// broadcastError leaves out a null filename but includes an empty one.
                	broadcastError(filename, null);
                	
                	return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                
                // A cancellation outranks the result: even a playlist already returned by
                // loadPlaylist is discarded and an error is broadcast instead.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
            	} else {
            		if (playlist != null) {
            			currentPlaylist = playlist;
	            		broadcastLoaded(filename, playlist.id);
            		} else {
            			// Reached when the file was stale, missing, unreadable or failed to load.
            			broadcastFailed(filename);
            		}
            	}
            } else if (Action.EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// EXPAND works only on a playlist already made current by an earlier LOAD or by
            	// setCurrentPlaylist.
            	Playlist playlistFrom = com.mellazo.qsas.s3rawy.Audio44791_PlaylistManager.getCurrentPlaylist();
            	String playlistId = null;
            	
            	if (playlistFrom != null) {
            		playlistId = playlistFrom.id;
            		
	                // Each of the four ids must be supplied; the default 0 is not a valid resource
	                // id, so getStringArray would throw Resources.NotFoundException.
	                final int filesArrayResId = intent.getIntExtra(Key.FILES_RES_ID, 0);
	                final int titlesArrayResId = intent.getIntExtra(Key.TITLES_RES_ID, 0);
	                final int descriptionsArrayResId = intent.getIntExtra(Key.DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesArrayResId = intent.getIntExtra(Key.TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(Key.FILENAME);
	                // A null filename passes this test; if saving was requested, savePlaylist then
	                // rejects it and ends with ERROR_SAVING.
	                final boolean save = !"".equals(filename) && intent.getBooleanExtra(Key.SAVE_AFTER_EXPANDING, false);
	                
	                Playlist expandedPlaylist = null;
	                	
	                // Checked before any expansion work, so a CANCEL arriving in time skips it.
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistFrom.id);
	                	return;
	                } else if (playlistFrom != null) {
	                	Resources resources = getResources();  
		                if (resources != null) {
		        			// Stored in the field before expand runs, so a CANCEL handled on the
		        			// main thread can stop it midway.
		        			expander = new Playlist.PlaylistExpander(playlistFrom.id, playlistFrom.name);
		        			if (expander != null) {
		        				String[] files = resources.getStringArray(filesArrayResId);
		        				String[] titles = resources.getStringArray(titlesArrayResId);
		        				String[] descriptions = resources.getStringArray(descriptionsArrayResId);
		        				String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
		        				
		        				// Copies the original playlist's modes so the expanded playlist
		        				// keeps them.
		        				expander.expansionMode = playlistFrom.expansionMode;
		        				expander.shuffleMode = playlistFrom.shuffleMode;
		        				expander.repeatMode = playlistFrom.repeatMode;
		        				
		        				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		        			}
		                }
	            	}
	                
	                // As with loading, a cancelled expansion outranks any result it produced.
	                if (expander != null && expander.isCancelled()) {
	                	// Expansion has been cancelled.
	                	
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                	return;
	                } else if (expandedPlaylist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		
                		// AudioService gets the original playlist, before currentPlaylist is
                		// replaced by the expanded one.
                		com.mellazo.qsas.s3rawy.AudioService.onPlaylistExpanded(playlistFrom);
                		
                		currentPlaylist = expandedPlaylist;
                		broadcastExpanded(expandedPlaylist.id);
	                	
                		// Runs after the EXPANDED broadcast, so listeners see it before the SAVED
                		// or error broadcast.
                		if (save) {
                			savePlaylist(expandedPlaylist, filename);
                		}
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (Action.SAVE.equals(action)) {
            	// savePlaylist sets SAVING again once its inputs pass the checks.
            	setStatus(PlaylistStatus.SAVING);
            	
            	String filename = intent.getStringExtra(Key.FILENAME);
				savePlaylist(com.mellazo.qsas.s3rawy.Audio44791_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (Action.CANCEL.equals(action)) {
            	// If this was sent to the service, it was already handled at startup but saved for here.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {        
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	if (Action.CANCEL.equals(action)) {
        		cancelled = true;
        		
        		// stop current actions
    			if (playlistFile != null) {
    				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
    			}
    			
    			if (expander != null) {
    				expander.cancel();
    			}
				
	    		// Asks the service to stop, which leads to onDestroy and its cancellation of
	    		// pending jobs.
	    		stopSelf();
	    	}
    	}
    	
        return super.onStartCommand(intent, flags, startId);
    }

	private void broadcastExpanded(String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Broadcast.ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Key.PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastLoaded(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Broadcast.ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Key.FILENAME, filename);
		intent.putExtra(Key.PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Always carries the current status name; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Broadcast.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Key.STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Key.FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Key.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastFailed(String filename) {
		Intent intent = new Intent();
		intent.setAction(Broadcast.ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Key.STATUS, status.name());
		// The filename is put even when null, unlike broadcastError.
		intent.putExtra(Key.FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Broadcast.ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Key.FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so any component can call them without a running
	 * service; they report whatever status was last written.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the field so onStartCommand can cancel the save; onDestroy leaves it alone
			// while the status is SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastSaved(filename);
				
				// Returning here skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(Settings.NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is visible to readStatus once
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Every status change goes through here, keeping the in-memory and persisted values the same.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(Settings.STATUS, this.status);
	}
}
