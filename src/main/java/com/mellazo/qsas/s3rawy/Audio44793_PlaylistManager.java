/*
 * An IntentService that loads, expands and saves playlists on its worker thread, handling one
 * queued intent at a time and reporting each outcome through local broadcasts. onHandleIntent
 * dispatches on the action. LOAD reads a file through a PlaylistFile and checks its age, EXPAND
 * builds a full playlist from four string-array resources and may save it, and SAVE writes the
 * static current playlist. Every status change goes through setStatus, which keeps it in a field
 * and commits it to private shared preferences so the static helpers can read it without an
 * instance. CANCEL is caught in onStartCommand on the main thread; it sets a flag and cancels the
 * live loader or expander, which onHandleIntent checks after each long step.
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

public class Audio44793_PlaylistManager extends IntentService {
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns loader and expander while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL and never reset here, so once set, later LOAD and EXPAND intents handled
	 * by this instance report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it is shared by all instances. LOAD and EXPAND replace it, and SAVE and EXPAND
	 * read it.
	 */
	private static Playlist currentPlaylist;

	public Audio44793_PlaylistManager() {
		super("Audio44793_PlaylistManager");
	}

	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.action.LOAD", null, ctx, Audio44793_PlaylistManager.class);
		intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent falls back to 86400000 ms.
		intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancellation, loader failure, staleness or an IOException. Status becomes
	 * FRESH only on success; cancel and failure leave it at LOADING for onHandleIntent to sort
	 * out.
	 */
	private Playlist loadPlaylist(String filename, long max_age_milliseconds) {
		Playlist result = null;
		PlaylistStatus errorStatus = null;

		loader = new Playlist.PlaylistFile();

		if (loader != null) {
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// load.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Do not update status.
				} else {
					boolean dataFile_isStale = false;
					// Example with max age 60000: now 1000000 and timestamp 930000 give age 70000,
					// which is stale. A timestamp of 1010000 gives age -10000, also stale. With
					// max age 0, no playlist is ever stale.
					long playlistAgeMillis = nowMillis-loader.timestamp;
					// A positive max age rejects playlists that are too old or dated in the future.
					if (max_age_milliseconds > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > max_age_milliseconds)) {
							dataFile_isStale = true;
					}
	                if (dataFile_isStale) {
						errorStatus = PlaylistStatus.STALE;
					}
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// This runs on the worker thread before onHandleIntent sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
		    } catch (FileNotFoundException e) {
		    	errorStatus = PlaylistStatus.NOT_FOUND;
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	errorStatus = PlaylistStatus.ERROR_LOADING;
			} 

		    if (errorStatus != null) {
				setStatus(errorStatus);
			}

		}

		return result;
	}

    /**
     * commit() writes synchronously, so a readStatus called after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatusPref("STATUS", status);
	}

    private void saveStatusPref(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = null;
		prefs = getSharedPreferences("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(prefName, status.name());
				edit.commit();
			}
		}
	}

    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = null;
    	prefs = ctx.getSharedPreferences("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if
			// the stored string is not a constant name.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

    public static String getActionPrefix() {
        return "com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
	}

    private void broadcastError(String filename, String playlistIdString) {
    	Intent intent = new Intent();
    	intent.setAction("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", filename);
		}
        if (playlistIdString != null) {
            intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.PLAYLIST_ID", playlistIdString);
		}
        broadcastManager.sendBroadcast(intent);
	}

    /**
     * EXPANDING counts as loading here and as saving in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	boolean result = false;

    	// Reads the persisted status rather than the field, so any context can ask without a
    	// service instance.
    	PlaylistStatus status = Audio44793_PlaylistManager.readStatus(ctx);
    	if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
    		result = true;
		}

    	return result;
	}

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	boolean result = false;

    	PlaylistStatus status = Audio44793_PlaylistManager.readStatus(ctx);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}

    	return result;
	}

    static boolean isExpanding(ContextWrapper ctx) {
    	boolean result = false;

    	PlaylistStatus status = Audio44793_PlaylistManager.readStatus(ctx);
    	if (status == PlaylistStatus.EXPANDING) {
    		result = true;
		}

    	return result;
	}

    @Override
    public void onCreate() {
    	super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// A loader that is saving is left alone. Otherwise a running or pending load is marked
		// CANCELLED through its state field, and a live expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ((loader.isRunning() || loader.isPending()) ) {
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if ((expander.isPending() || expander.isRunning()) ) {
				expander.cancel();
			}
		}
		super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME");
				final long max_age_milliseconds =
						intent.getLongExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				// A null or empty filename skips loading and yields ERROR_LOADING. A null filename
				// is simply left out of the error broadcast.
				if (filename != null && ! "".equals(filename)) {
					playlist = loadPlaylist(filename, max_age_milliseconds);
					// This is checked before the result, so a cancelled load sends ERROR with
					// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
		                if (playlist!= null) {
		                	Intent broadcastIntent = new Intent();
		                	broadcastIntent.setAction("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    	// The playlist is replaced before sending, so receivers that call
	                    	// getCurrentPlaylist see the new playlist.
	                    	currentPlaylist = playlist;
		                	broadcastIntent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", filename);
		                	broadcastIntent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		                	broadcastManager.sendBroadcast(broadcastIntent);
		                }
					} else {
	                	Intent broadcastIntent = new Intent();
	                	broadcastIntent.setAction("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	// The status tells why: STALE, NOT_FOUND or ERROR_LOADING, or still
	                	// LOADING when the loader reported failure without throwing.
	                	broadcastIntent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS", status.name());
	                	broadcastIntent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", filename);
	                	broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever LOAD last stored. With none, it reports ERROR_EXPANDING
				// with no filename or id.
				Playlist compressedPlaylist = currentPlaylist;
				if (compressedPlaylist != null) {
					final String playlistIdString = compressedPlaylist.id;
                    Playlist expandedPlaylist = null;
                    PlaylistStatus errorStatus = null;

					// Each of these four extras must name a string-array resource; the default 0
					// names none.
					final int filesResId = intent.getIntExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResId = intent.getIntExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME");
					Resources res;
					boolean saveFile = false;
					// "".equals(null) is false, so a null filename still reads the flag.
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					if (! "".equals(filename)) {
						saveFile = intent.getBooleanExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdString);
						return;
					} else if (compressedPlaylist != null
							&& (res = getResources()) != null) {
						expander = new Playlist.PlaylistExpander(compressedPlaylist.id, compressedPlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descs = res.getStringArray(descsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expander takes the id, name and three modes from the compressed
							// playlist, so the expanded one keeps its identity.
							expander.expansionMode = compressedPlaylist.expansionMode;
							expander.shuffleMode = compressedPlaylist.shuffleMode;
							expander.repeatMode = compressedPlaylist.repeatMode;
							expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
						}
					}

					// expand() may be cancelled from onStartCommand on the main thread while it
					// runs. This check discards any result built in that case.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdString);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service receives the compressed playlist here, before
						// currentPlaylist is replaced with the expanded one.
						AudioService.onPlaylistExpanded(compressedPlaylist);
						if (expandedPlaylist != null) {
		                	Intent broadcastIntent = new Intent();
		                	broadcastIntent.setAction("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    	currentPlaylist = expandedPlaylist;
		                	broadcastIntent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		                	broadcastManager.sendBroadcast(broadcastIntent);
		                }
						// Save the expanded playlist to a file.
						if (saveFile) {
							// This happens after the EXPANDED broadcast, so status moves on to
							// SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						errorStatus = PlaylistStatus.ERROR_EXPANDING;
				    	setStatus(errorStatus);
				    	broadcastError(null, playlistIdString);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
				}
			} else if ("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			} else if ("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.action.CANCEL".equals(action)) {
				// CANCEL is handled in onStartCommand before intents are queued.
			}
		}
	}

	// Saves the playlist to the given file.
	private void savePlaylist(Playlist playlist, String filename) {
		// fileSaved stays false for a null playlist, a null filename or an empty filename, so
		// those cases fall into the error branch. It is set true before the attempt and cleared on
		// an IOException.
		boolean fileSaved = false;
		PlaylistStatus errorStatus = null;

        if (playlist != null && filename != null && ! "".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	fileSaved = true;

			// The saver is stored in loader, so CANCEL reaches it too. onDestroy skips it while
			// status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				// SAVED and the saved broadcast happen only if save() returns without throwing.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				}
			catch (IOException e) {
				e.printStackTrace();
				fileSaved = false;
			}
		}

		if (! fileSaved) {
			errorStatus = PlaylistStatus.ERROR_SAVING;
			setStatus(errorStatus);
			broadcastError(filename, null);
		}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel right away, before any intents are serviced from the queue.
    	if (intent != null) {
    		final String action = intent.getAction();
    		// This runs on the main thread before super queues the intent, so it can interrupt
    		// work already running on the worker. The CANCEL intent is still queued and reaches
    		// onHandleIntent, where it does nothing.
    		if ("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.action.CANCEL".equals(action)) {
    		    cancelled = true;
                if (loader != null) {
                	loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                	expander.cancel();
                }
    			// stopSelf() with no id stops the service, which leads to onDestroy and its own
    			// cancellation pass.
    			stopSelf();
    		}
    	}
		return super.onStartCommand(intent, flags, startId);
	}

}
