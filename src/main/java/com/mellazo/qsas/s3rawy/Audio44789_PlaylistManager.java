/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome as a local broadcast. It also writes a PlaylistStatus to private SharedPreferences,
 * which other components read through readStatus and the is... helpers. LOAD reads a file into the
 * static lastPlaylist, EXPAND rebuilds lastPlaylist from four string-array resources and may then
 * save it, and SAVE writes lastPlaylist to a file. CANCEL is caught in onStartCommand on the
 * calling thread, so it can reach a loader or expander that onHandleIntent is still running; that
 * is why these fields and the flags are volatile.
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

public class Audio44789_PlaylistManager
extends IntentService
{
	/**
	 * Shared root of every request and broadcast action; getActionPrefix returns it to callers.
	 */
	static private final String ACTION_PREFIX = "com.mellazo.qsas.s3rawy.Audio44789.PlaylistManager.";
	static private final String BROADCAST_ACTION_PREFIX =
						ACTION_PREFIX + "broadcast.";

	static public final String ACTION_LOAD =
							ACTION_PREFIX + "action.LOAD";
	static public final String ACTION_EXPAND =
							ACTION_PREFIX + "action.EXPAND";
	static public final String ACTION_SAVE =
							ACTION_PREFIX + "action.SAVE";
	static public final String ACTION_CANCEL =
							ACTION_PREFIX + "action.CANCEL";

	/**
	 * Every broadcast below is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
	 * receivers in this process get it.
	 */
	static public final String BROADCAST_ACTION_ERROR =
							BROADCAST_ACTION_PREFIX + "ERROR";
	static public final String BROADCAST_ACTION_PLAYLIST_LOADED =
							BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static public final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
							BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static public final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
							BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static public final String BROADCAST_ACTION_PLAYLIST_SAVED =
							BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	// -------------------------------------

	static public final String EXTRA_FILENAME =
							"com.mellazo.qsas.s3rawy." +
												"PlaylistManager.extra.FILENAME";

	static public final String EXTRA_PLAYLIST_ID =
						"com.mellazo.qsas.s3rawy.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Ids of string-array resources read during EXPAND; a missing extra yields 0.
	 */
	static public final String EXTRA_FILES_RES_ID =
							"com.mellazo.qsas.s3rawy." +
									"PlaylistManager.extra.FILES_RES_ID";

	static public final String EXTRA_TITLES_RES_ID =
							"com.mellazo.qsas.s3rawy." +
									"PlaylistManager.extra.TITLES_RES_ID";

	static public final String EXTRA_DESCRIPTIONS_RES_ID =
							"com.mellazo.qsas.s3rawy." +
									"PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static public final String EXTRA_TRACK_TYPES_RES_ID =
							"com.mellazo.qsas.s3rawy." +
									"PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static public final String EXTRA_SAVE_AFTER_EXPANDING =
							"com.mellazo.qsas.s3rawy." +
									"PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * A value of 0 or less accepts a file of any age; if the extra is absent, onHandleIntent uses
	 * one day.
	 */
	static public final String EXTRA_MAX_AGE_MILLISECS =
							"com.mellazo.qsas.s3rawy." +
									"PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Carries status.name(), so receivers can tell which stage produced a failure.
	 */
	static public final String EXTRA_STATUS =
							"com.mellazo.qsas.s3rawy." +
												"PlaylistManager.extra.STATUS";

	// -------------------------------------

	static private final String PREFERENCES_NAME =
									"com.mellazo.qsas.s3rawy.Audio44789.PlaylistManager";
	/**
	 * setStatus stores the enum name under this key, and readStatus parses it back.
	 */
	static private final String STATUS_KEY = "STATUS";

	// -------------------------------------

	static private Playlist lastPlaylist = null;

	/**
	 * Holds the file object for both loading and saving; onDestroy tells them apart through
	 * status.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Set only by onStartCommand and never cleared, so once a CANCEL arrives every later LOAD or
	 * EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the status last passed to setStatus; broadcasts read this field, not the
	 * stored preference.
	 */
	private volatile PlaylistStatus status =
										PlaylistStatus.UNKNOWN;

	/**
	 * Assigned in onCreate, so no broadcast helper may run before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	// =====================================

	public Audio44789_PlaylistManager()
	{
		super("Audio44789_PlaylistManager");
	};

	// =====================================

	static Intent
		createLoadIntent(Context context, String fileName)
	{
		// Explicit intent, so it reaches this service no matter which other components handle the
		// action.
		Intent intent = new Intent(ACTION_LOAD, null, context,
									Audio44789_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, fileName);

		// A max age of 0 turns off the staleness check, so a load started this way accepts the
		// file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	};

	// =====================================

	static PlaylistStatus
		readStatus(ContextWrapper contextWrapper)
	{
		// Returned when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
			contextWrapper.getSharedPreferences(PREFERENCES_NAME,
											   Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(STATUS_KEY))
		{
			// valueOf throws IllegalArgumentException if the stored name matches no constant.
			status = PlaylistStatus.valueOf(
						   prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		};

		return status;
	};

	// =====================================

	@SuppressWarnings("static-method")
	static public String
		getActionPrefix() { return ACTION_PREFIX; };

	// =====================================

	static void
		setCurrentPlaylist(Playlist playlist)
	{
		// Static, so the playlist outlives each service instance and is visible to the whole
		// process.
		lastPlaylist = playlist;
	};

	// =====================================

	static Playlist
		getCurrentPlaylist() { return lastPlaylist; };

	// =====================================

	static boolean
		isExpanding(ContextWrapper cxtWrapper)
	{
		// Reads the stored status rather than an instance field, so callers need no reference to a
		// running service.
		return (readStatus(cxtWrapper) == PlaylistStatus.EXPANDING);
	};

	// =====================================

	static boolean
		isLoadingOrExpanding(ContextWrapper cxtWrapper)
	{
		PlaylistStatus status = readStatus(cxtWrapper);

		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	};

	// =====================================

	static boolean
		isSavingOrExpanding(ContextWrapper cxtWrapper)
	{
		PlaylistStatus status = readStatus(cxtWrapper);

		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	};

	// =====================================

	@Override
	public void
		onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	};

	// =====================================

	@Override
	public void
		onDestroy()
	{
		// A save in progress is allowed to finish; only a pending or running load is marked
		// cancelled.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			(loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		};

		if ((expander != null) &&
			(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		};

		super.onDestroy();
	};

	// =====================================

	private void
		setStatus(PlaylistStatus status)
	{
		// The field is set first, so a broadcast sent right after carries the new status even
		// before the preference is written.
		this.status = status;
		saveStatus(STATUS_KEY, status);
	};

	// =====================================

	private void
		saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
													  Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value before any
				// broadcast that follows.
				editor.commit();
			};
		};
	};

	// =====================================

	private void
		broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	};

	// =====================================

	private Playlist
		loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();

		if (loader != null)
		{
			try
			{
				// The time is taken before the load, so age is measured from when loading started.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled or failed load leaves status as the caller set it (LOADING) and
				// returns null.
				if (!((loader.isCancelled()) ||
					  (loader.hasFailed())))
				{
					// Example: maxAge 86400000 and a timestamp two days old give an age of
					// 172800000, which exceeds maxAge, so the status is STALE and null is
					// returned; a timestamp in the future gives a negative age and is also stale
					// unless maxAge is 0 or less.
					long age = (now - loader.timestamp);

					if ((maxAge <= 0) ||
						((age >= 0) && (age <= maxAge)))
					{
						playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the new playlist before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}

					else
					{
						setStatus(PlaylistStatus.STALE);
					};
				};
			}

			catch (FileNotFoundException e)
			{
				// The caller then broadcasts PLAYLIST_NOT_LOADED carrying NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}

			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			};
		};

		return playlist;
	};

	// =====================================

	private void
		savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING below.
		if ((playlist != null) &&
			(filename != null) &&
			!filename.equals(""))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replacing loader means a CANCEL or onDestroy arriving now acts on this save object.
			loader = new Playlist.PlaylistFile(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);

					// Returning here skips the error report below; an IOException falls through to
					// it.
					return;
				}

				catch (IOException e)
				{
					e.printStackTrace();
				};
			}

			else
			{
				return;
			};
		};

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	};

	// =====================================

	private void
		broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	};

	// =====================================

	@Override
	protected void
		onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so even a bad request briefly
				// shows as loading.
				setStatus(PlaylistStatus.LOADING);

				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);

				// Defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((filename != null) && !filename.equals(""))
				{
					Playlist playlist =
						loadPlaylist(filename, maxAge);

					// Cancellation counts from any of three sources: the service flag, the loader,
					// or a leftover expander.
					if (!cancelled &&
						((loader == null) || !loader.isCancelled()) &&
						((expander == null) || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent newIntent = new Intent();

								newIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// lastPlaylist is updated before the broadcast, so a receiver
								// calling getCurrentPlaylist sees the new playlist.
								lastPlaylist = playlist;

								newIntent.putExtra(EXTRA_FILENAME, filename);

								newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(newIntent);
							};
						}

						else
						{
							Intent newIntent = new Intent();

							newIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The status says why nothing loaded, for example STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING after a failed read.
							newIntent.putExtra(EXTRA_STATUS, status.name());
							newIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(newIntent);
						};
					}

					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					};
				}

				else
				{
					// A null or empty filename is reported as a load error without touching the
					// file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				};
			}

			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever playlist is current, so a LOAD must have set one
				// first.
				Playlist playlist = lastPlaylist;

				if (playlist != null)
				{
					// The id is kept so error broadcasts still name the source after lastPlaylist
					// is replaced.
					final String srcPlaylistId = playlist.id;

					Playlist expandedPlaylist = null;

					int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename =
						intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test when the flag is set; savePlaylist then
					// rejects it with ERROR_SAVING.
					boolean save = !(("").equals(filename)) &&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
														false);

					// A cancel that came in before expansion started returns here without creating
					// an expander.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);

						return;
					}

					else
					{
						if (playlist != null)
						{
							Resources resources = getResources();

							if (resources != null)
							{
								// A fresh expander per request, so a cancel targets only the
								// current expansion.
								expander = new Playlist.PlaylistExpander(
												playlist.id,
												playlist.name);

								if (expander != null)
								{
									String[] files =
										resources.getStringArray(filesResId);

									String[] titles =
										resources.getStringArray(titlesResId);

									String[] descriptions =
										resources.getStringArray(descriptionsResId);

									String[] trackTypes =
										resources.getStringArray(trackTypesResId);

									// The expanded playlist inherits the source's expansion,
									// shuffle and repeat modes.
									expander.expansionMode = playlist.expansionMode;
									expander.shuffleMode = playlist.shuffleMode;
									expander.repeatMode = playlist.repeatMode;

									expandedPlaylist = expander.expand(files, titles, descriptions,
															 trackTypes)
															 .build();
								};
							};
						};
					};

					// Cancellation wins even when expand produced a result, so a cancelled
					// expansion never replaces lastPlaylist.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylistId);
					}

					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the source playlist, while the broadcast below
						// carries the expanded one.
						AudioService.onPlaylistExpanded(playlist);

						// NOTE USING expandedPlaylist HERE
						if (expandedPlaylist != null)
						{
							Intent newIntent = new Intent();

							newIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current, so later SAVE or EXPAND
							// requests use it.
							lastPlaylist = expandedPlaylist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						};

						if (save)
						{
							// savePlaylist sets its own status, so the final stored status is
							// SAVED or ERROR_SAVING rather than EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						};
					}

					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, srcPlaylistId);
					};
				}

				else
				{
					// No current playlist to expand, so neither a filename nor an id is available
					// for the error broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				};
			}

			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again only when its arguments are valid; otherwise it
				// stores ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(lastPlaylist,
							 intent.getStringExtra(EXTRA_FILENAME));
			}

			else if (ACTION_CANCEL.equals(action))
			{
			};
		};
	};

	// =====================================

	@Override
	public int
		onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here on the calling thread because a queued intent would wait until the current
		// onHandleIntent returns.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (loader != null)
			{
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			};

			if (expander != null)
			{
				expander.cancel();
			};

			// onDestroy then runs its own cancellation check on any loader or expander still
			// active.
			stopSelf();
		};

		// The CANCEL intent is still queued, but its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	};
};
