/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the intent action: a load reads a Playlist.PlaylistFile and checks its age, an expand builds
 * a full playlist from resource string arrays using the current playlist's id, name and modes, and
 * a save writes the static current playlist. Every step goes through setStatus, which keeps the
 * status both in a field and in private shared preferences, so the static readers can query
 * progress from other components. A cancel intent is caught in onStartCommand on the main thread
 * and flags the running storage and expander through volatile fields.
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

public class Audio44787_PlaylistManager extends IntentService
{
	/**
	 * Prefix for the action names and, through BROADCAST_PREFIX, for every broadcast action; the
	 * extras use the separate INTENT_EXTRA_PREFIX.
	 */
	private static final String	ACTION_PREFIX			= "com.mellazo.qsas.s3rawy.Audio44787.PlaylistManager.";
	
	/**
	 * Name of the shared preferences file that holds the persisted status; readStatus and
	 * saveStatus must use the same name.
	 */
	private static final String	PACKAGE_NAME			= "com.mellazo.qsas.s3rawy.Audio44787.PlaylistManager";


	/**
	 * getActionPrefix can be called from these static initializers because ACTION_PREFIX is a
	 * constant variable, so its value is set before any other static field; this one yields the
	 * prefix followed by action.LOAD.
	 */
	static final String			ACTION_LOAD				= getActionPrefix()
																+ "action.LOAD";
	static final String			ACTION_EXPAND			= getActionPrefix()
																+ "action.EXPAND";
	static final String			ACTION_SAVE				= getActionPrefix()
																+ "action.SAVE";
	static final String			ACTION_CANCEL			= getActionPrefix()
																+ "action.CANCEL";

	/**
	 * Key under which setStatus stores the status as its enum constant name.
	 */
	static final String			PREF_STATUS				= "STATUS";

	private static final String	INTENT_EXTRA_PREFIX		= "com.mellazo.qsas.s3rawy.PlaylistManager.";
	static final String			INTENT_EXTRA_FILENAME	= INTENT_EXTRA_PREFIX
																+ "extra.FILENAME";
	static final String			INTENT_EXTRA_FILES_RES_ID= INTENT_EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	static final String			INTENT_EXTRA_TITLES_RES_ID= INTENT_EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	static final String			INTENT_EXTRA_DESCRIPTIONS_RES_ID= INTENT_EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	static final String			INTENT_EXTRA_TRACK_TYPES_RES_ID= INTENT_EXTRA_PREFIX
														+ "extra.TRACK_TYPES_RES_ID";
	static final String			INTENT_EXTRA_SAVE_AFTER_EXPANDING
														= INTENT_EXTRA_PREFIX
															+ "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Read as a long; zero or less accepts a playlist of any age, and an absent extra falls back
	 * to DEFAULT_MAX_AGE_MILLISECS.
	 */
	static final String			INTENT_EXTRA_MAX_AGE_MILLISECS
														= INTENT_EXTRA_PREFIX
															+ "extra.MAX_AGE_MILLISECS";
	static final String			INTENT_EXTRA_PLAYLIST_ID= INTENT_EXTRA_PREFIX
																+ "extra.PLAYLIST_ID";
	static final String			INTENT_EXTRA_PLAYLIST_STATUS= INTENT_EXTRA_PREFIX
																+ "extra.STATUS";

	static final String			BROADCAST_PREFIX		= getActionPrefix()
																+ "broadcast.";
	static final String			BROADCAST_PLAYLIST_LOADED= BROADCAST_PREFIX
																+ "PLAYLIST_LOADED";
	static final String			BROADCAST_PLAYLIST_NOT_LOADED= BROADCAST_PREFIX
																+ "PLAYLIST_NOT_LOADED";
	static final String			BROADCAST_PLAYLIST_EXPANDED= BROADCAST_PREFIX
																+ "PLAYLIST_EXPANDED";
	static final String			BROADCAST_PLAYLIST_SAVED= BROADCAST_PREFIX
																+ "PLAYLIST_SAVED";
	static final String			BROADCAST_ERROR			= BROADCAST_PREFIX
																+ "ERROR";


	private static final long	DEFAULT_MAX_AGE_MILLISECS= 86400000L; // 1 day

	/**
	 * Static, so it outlives each service instance: a later expand or save reads the playlist left
	 * here by a previous load or expansion.
	 */
	private static Playlist		currentPlaylist			= null;
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile. It is never reset, so once set it also affects later intents handled by the
	 * same instance.
	 */
	private volatile boolean	cancelled;
	
	/**
	 * The file being loaded or saved; replaced on each load and save, and marked cancelled from
	 * onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistFile storage;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Mirrors the last value passed to setStatus; the broadcasts report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio44787_PlaylistManager()
	{
		super("Audio44787_PlaylistManager");
	}


	private android.support.v4.content.LocalBroadcastManager	broadcastManager;


	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}


	/**
	 * The max age is set to 0L, which loadPlaylist treats as no limit, so loads started from here
	 * never end STALE; the one-day default applies only to load intents lacking the extra.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		
		Intent loadIntent = new Intent(ACTION_LOAD, null, 
				context,
				Audio44787_PlaylistManager.class);
		
		loadIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		loadIntent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS,
				0L);

		return loadIntent;
	}


	/**
	 * Returns the playlist only when the file loaded without cancellation or failure and is young
	 * enough, and then also sets FRESH and notifies AudioService. Otherwise it returns null: STALE
	 * for an old file, NOT_FOUND or ERROR_LOADING for the exceptions, and no status change when
	 * storage reports cancelled or failed, which leaves the caller's LOADING in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		storage = new Playlist.PlaylistFile();
	
		boolean allocated = (storage != null);
		if (allocated)
		{
			try
			{
			
				// Taken before load, so the age counts from the start of the request. Example: now
				// 1000 and timestamp 400 give age 600, within a max of 86400000, so FRESH; a
				// timestamp of 1500 gives age -500 and STALE unless the max is 0 or less.
				long now = System.currentTimeMillis();
	
				storage.load(this, filename);
		
				if (!storage.isCancelled() && !storage.hasFailed())
				{
					long age = now - storage.timestamp;
					// A non-positive maximum age accepts a playlist of any age
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
					{
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
				
						AudioService.onPlaylistLoaded(playlist);
					} else
					{

						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
	
			} catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Returns UNKNOWN when the preferences lack the key; otherwise it parses the stored constant
	 * name with valueOf, which throws IllegalArgumentException for a name no PlaylistStatus
	 * constant has.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains(PREF_STATUS))
		{
			status = PlaylistStatus
					.valueOf(sharedPreferences.getString(PREF_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}


	/**
	 * These checks read the persisted value rather than the instance field, so they work without a
	 * running service; that value changes only through setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}


	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	
	static void setCurrentPlaylist(Playlist value)
	{
		currentPlaylist = value;
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename sets ERROR_SAVING and sends an error broadcast.
	 * Otherwise the status goes SAVING then SAVED with a saved broadcast, or ERROR_SAVING with an
	 * error broadcast when save throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null)
				|| ((filename == null) || "".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		} else
		{
			setStatus(PlaylistStatus.SAVING);
						
			storage = new Playlist.PlaylistFile(playlist);
			
			if (storage == null)
				return;
			
			try
			{
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastSaved(filename);
			} catch (IOException ex)
			{
				ex.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_SAVING);

				broadcastError(filename, null);
			}
		}
	}
	
	
	@Override
	public void onDestroy()
	{
		// A running or pending load is marked cancelled, but not while the status is SAVING, so a
		// save in progress is not interrupted here.
		if ((status != PlaylistStatus.SAVING)
				&& (storage != null)
				&& (storage.isRunning() || storage.isPending()))
			storage.state = Playlist.PlaylistFile.FileState.CANCELLED;

		// Cancel any ongoing playlist expansion
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	
	/**
	 * Every status change goes through here so the field and the persisted copy agree; commit
	 * writes synchronously on the calling thread.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		saveStatus(PREF_STATUS, value);
	}
	
	
	private void saveStatus(String name, PlaylistStatus value)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(PACKAGE_NAME,
				MODE_PRIVATE);	
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor preferencesEditor = sharedPreferences
					.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString(name, value.name());
				preferencesEditor.commit();
			}
		}
	}


	/**
	 * Runs on the IntentService worker thread; intents are handled one at a time in arrival order,
	 * so an expand or save queued after a load sees the playlist that load stored in
	 * currentPlaylist. ACTION_CANCEL also reaches here through super.onStartCommand but matches no
	 * branch.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before the filename check, so isLoadingOrExpanding reports
				// true while the load runs.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						INTENT_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				Playlist playlist = null;

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else
				{
					playlist = loadPlaylist(filename, maxAgeMillis);

					// If the operation was cancelled, send the error broadcast:
					//
					if ((cancelled)
							|| ((storage != null) && storage.isCancelled())
							|| ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The loaded playlist becomes the shared current playlist before
								// the broadcast, so receivers calling getCurrentPlaylist get it.
								currentPlaylist = playlist;
	
								broadcastIntent.putExtra(INTENT_EXTRA_FILENAME,
										filename);
								broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID,
										playlist.id);
	
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else
						{
							// Send a broadcast to inform the UI that loading is completed,
							// but that no playlist was loaded:
							//
							// Create and send broadcast intent
							Intent broadcastIntent = new Intent();
							// Receivers learn why nothing loaded from the status extra: STALE,
							// NOT_FOUND, ERROR_LOADING, or still LOADING when storage reported a
							// failure without throwing.
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
	
							broadcastIntent.putExtra(
									INTENT_EXTRA_PLAYLIST_STATUS, status.name());
	
							broadcastIntent.putExtra(INTENT_EXTRA_FILENAME,
									filename);
	
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from whatever playlist the last load or expansion stored; with
				// none it ends in ERROR_EXPANDING and an error broadcast carrying no filename or
				// id.
				Playlist emptyPlaylist = currentPlaylist;
				if (emptyPlaylist != null)
				{
					Playlist expandedPlaylist = null;

					String emptyPlaylistId = emptyPlaylist.id;

					// All four resource ids must be supplied: the default 0 names no resource, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent
							.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent
							.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent
							.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(INTENT_EXTRA_FILENAME);
					// A null filename passes this test: with the flag true, savePlaylist later
					// rejects it with ERROR_SAVING.
					boolean saveAfterExpanding          = !"".equals(filename) && intent
							.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING,
									false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, emptyPlaylist.id);
						return;
					} else
					{
						if (emptyPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								expander = 
										new Playlist.PlaylistExpander(
												emptyPlaylist.id, emptyPlaylist.name);
											
								if (expander != null)
								{
									String[] audioFiles = resources
											.getStringArray(filesResId);
	
									String[] titles = resources
											.getStringArray(titlesResId);
	
									String[] descriptions = resources
											.getStringArray(descriptionsResId);
									String[] trackTypes = resources
											.getStringArray(trackTypesResId);
	
									
									// The constructor takes only id and name, so the modes
									// are copied from the source playlist.
									expander.expansionMode = emptyPlaylist.expansionMode;
									expander.shuffleMode = emptyPlaylist.shuffleMode;
									expander.repeatMode = emptyPlaylist.repeatMode;
									
									
									// build yields the expanded playlist; if cancel runs
									// meanwhile, the isCancelled check below turns the outcome
									// into CANCELLED_EXPANDING.
									expandedPlaylist = expander.
											expand(audioFiles, 
											titles,
											descriptions,
											trackTypes)
											.build();
								}
							}
						}
					}
					
					// If the operation was cancelled, send the error broadcast:
					//
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, emptyPlaylistId);
						return;
					}

					if (expandedPlaylist != null)
					{
						// EXPANDED is set before the optional save, which then moves the status on
						// to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(emptyPlaylist);

						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the current one, so a later
							// ACTION_SAVE writes the expanded form.
							currentPlaylist = expandedPlaylist;

							broadcastIntent.putExtra(
									INTENT_EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);


							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, emptyPlaylistId);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself when its arguments are valid; this call
				// marks the save as started even when ERROR_SAVING follows for a missing playlist
				// or filename.
				setStatus(PlaylistStatus.SAVING);
					
				savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
			}
		}
	}


	
	/**
	 * One error action serves every failure; receivers tell the cases apart by the status extra,
	 * and the filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
    {
	    // Create and send broadcast intent
        Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    
	    broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_STATUS, status.name());
	    if (filename != null)
	    	broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);

	    if (playlistId != null)
	    	broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
	    
	    broadcastManager.sendBroadcast(broadcastIntent);
    }


	/**
	 * Sent only after storage.save returns without throwing.
	 */
	private void broadcastSaved(String filename)
    {
	    // Create and send broadcast intent
        Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    
	    broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
	    
	    broadcastManager.sendBroadcast(broadcastIntent);
    }
	
	
	/**
	 * Runs on the main thread as the intent arrives, so a cancel takes effect while the worker is
	 * busy in onHandleIntent. It flags the storage and expander, calls stopSelf, and still passes
	 * the cancel intent to super, which queues it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (storage != null)
				storage.state = Playlist.PlaylistFile.FileState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
		    
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
