/*
 * Shows a playlist of audio tracks and plays them through a bound AudioService, while a bound
 * AudioCacheService tracks downloaded copies of tracks. The playlist is either built from resource
 * arrays in onCreate or obtained from the Audio44791_PlaylistManager service, which loads, expands
 * and saves it and answers through local broadcasts to PlaylistManagerReceiver. Both services are
 * bound in onStart and unbound in onStop, and the audio connection reconciles the activity's
 * playlist with the service's before running any pending auto-play. AudioServiceReceiver updates
 * the seek bar, times, title and buttons only while the service plays this playlist.
 */
package com.mellazo.qsas.s3rawy;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio44791 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {

	private static boolean enabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent is reachable under the
	 * "material" key.
	 */
	private static ActivityHelper themeHelper = new ActivityHelper();

	/** Dialog id of the track info dialog. */
	private static final int TrackInfoDialogId = 2;

	/** Dialog id of the progress dialog shown while the track info is fetched. */
	private static final int ProgressDialogId = 3;

	/** Request code used when opening the write settings screen. */
	private static final int WriteSettingsIntentCode = 50;

	/** Resource id of the application title used in share messages. */
	int appTitleResId = -1;

	/** The background color of the music controls, taken from the toolbar swatch. */
	private int toolbarColor;

	/** Title to show when track info is requested */
	String trackInfoTitle;

	/** Album title to show when track info is requested */
	String trackInfoAlbum;

	/** Artist to show when track info is requested */
	String trackInfoArtist;

	/** Year to show when track info is requested */
	String trackInfoYear;

	/** Stream metadata to show when track info is requested */
	String trackInfoShoutcast;

	/** Description to show when track info is requested */
	String trackInfoDescription;

	/** Scroll position of the track info dialog */
	int trackInfoScrollY;

	/** Flag to indicate whether the track info dialog is showing */
	boolean trackInfoShowing;

	/** The last stream url for which no new metadata is fetched. */
	volatile String lastBadHtml;

	/** The item whose track info is being fetched. */
	AudioItem pendingTrackItem;

	/** The task fetching the track info; cancelled when the progress dialog is cancelled. */
	MetadataTask pendingTask;

	/** Text currently shown as the track title. */
	private String statusText;

	/** The toast instance used to provide feedback to the user */
	private Toast toast = null;

	/** The playlist */
	private Playlist playlist;

	/** The color of the music controls */
	private int themeColor = 0xdfffffff;

	/** The color of the inactive mode indicators */
	private int accentColor = 0xdfffffff;

	/** Playlist view. */
	protected RecyclerView recyclerView;

	/** Layout manager. */
	protected LinearLayoutManager layoutManager;

	/** The refresh menu item. */
	private MenuItem refreshMenuItem;

	/** Flag to indicate whether the refresh spinner should be running */
	private boolean refreshSpinning;

	/** Flag to indicate whether the refresh menu item is part of the menu */
	private boolean needRefresh;

	/** Flag to indicate whether the playlist can be expanded */
	private boolean playlistExpandable;

	/** The local broadcast manager. */
	private LocalBroadcastManager localBroadcastManager;

	/** The receiver that listens for local broadcasts from the audio service. */
	private AudioServiceReceiver audioServiceReceiver;

	/** The receiver that listens for local broadcasts from the set ringtone service. */
	private SetRingtoneReceiver setRingtoneReceiver;

	/** The receiver that listens for local broadcasts from the playlist manager service. */
	private PlaylistManagerReceiver playlistReceiver;

	/** The audio service that does the actual playing. */
	private AudioService audioService;

	/**
	 * Connection to the audio service; playback UI and playlist hand-over depend on it, so most
	 * methods check audioService for null before use.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries the service through serviceReference, and the result is
			// null-checked before the playlist work below.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// The UI is refreshed first so the seek bar and title reflect the service's state
			// before any auto-play changes it.
			updatePlaybackUi();
			// A paused session of this playlist restarts the blinking time label, as
			// AudioServiceReceiver does on a Paused broadcast.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service playlist that is null or empty is replaced by the activity's playlist
				// in the else branch; a non-empty one is kept.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When both describe the same playlist the activity adopts the service's
					// object, so both work on one instance and the adapter is repointed to it. For
					// a different playlist nothing is handed over and the service keeps its own.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// startPosition goes back to 0, as on every hand-over of a playlist in
						// this class; auto-resume is also switched off here.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// An explicit track index from the launching intent wins over the generic
				// first-track request, and both are cleared so the auto-play runs once. Example:
				// an AutoPlayTrack extra of 3 plays index 3 and autoPlayTrack returns to -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The icons go through currentShuffleMode and currentRepeatMode, so saved preferences
			// win over the playlist's own modes.
			updateShuffleIcon(currentShuffleMode());
			updateRepeatIcon(currentRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/** Whether the first track should be played once the service is connected. */
	private boolean autoPlayPending;

	/** Index of the track to play once the service is connected, or -1. */
	private int autoPlayTrack = -1;

	/** The request type of a pending ringtone request, or -1. */
	private int pendingRequestType = -1;

	/** The list position of a pending ringtone request, or -1. */
	private int pendingRequestPosition = -1;

	/**
	 * Reset from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The track info layout inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;

	/**
	 * Set when bindService is called, before the connection arrives, so onStart does not bind
	 * twice and onStop still unbinds a binding that is in progress.
	 */
	private boolean serviceBinding = false;

	/**
	 * Gates the ringtone context-menu item and its handling; the next two flags and shareAllowed
	 * gate notification, alarm and share the same way.
	 */
	private boolean ringtoneAllowed = true;

	private boolean notificationAllowed = true;

	private boolean alarmAllowed = true;

	private boolean shareAllowed = true;

	/**
	 * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed.
	 */
	private boolean shareVisible = true;

	/** Current state of blink toggle for the elapsed time indicator */
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted to
	 * it may touch views.
	 */
	private final Handler handler = new Handler();

	/** Blinks the current time while paused. */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick flips the current time label between visible and invisible to give the paused
		// blink; stopTimeBlink leaves it visible.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** The cache service (can be null). */
	private AudioCacheService cacheService;

	/** Flag: are we bound with the cache service? */
	private boolean cacheBound;

	/** The connection used to bind the cache service. */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Once bound, the cache service is pointed at audio_cache.dat, mergeAndDelete is called
		// with this activity's own cache file name, and a CacheRefreshTask brings the item states
		// up to date.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFilename("audio_cache.dat");
			cacheService.mergeAndDelete("Audio44791_cache.dat");
			// The cache states of the playlist's items are brought up to date once the cache is here.
			cacheRefreshTask = new CacheRefreshTask();
			// owner must be set before execute, because doInBackground reads the playlist, both
			// services and the list view through it.
			cacheRefreshTask.owner = Audio44791.this;
			cacheRefreshTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag and pendingCacheLoader are cleared; cacheService keeps its reference.
			cacheBound = false;
			pendingCacheLoader = null;
		}
	};

	private AudioCacheApi pendingCacheLoader;

	/** The view we use to display the seek bar. */
	private SeekBar seekBar;

	/** The text view we use to display the current position within the current track. */
	private TextView currentTimeView;

	/** The text view we use to display the total length of the current track. */
	private TextView totalTimeView;

	/** The play button. */
	private ImageButton playButton;

	/** The pause button. */
	private ImageButton pauseButton;

	/** The text view we use to display the current track title. */
	private TextView titleView;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean restoringInstance;

	/** The cache refresh task. */
	private CacheRefreshTask cacheRefreshTask;

	/** The last known display rotation. */
	private int lastRotation = -1;

	/**
	 * Brings the cache states of the playlist's items up to date with the cached files and the player.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The activity whose fields the task reads; it must be set before execute.
		 */
		Audio44791 owner;

		/**
		 * Nothing is undone on cancel, and a cancelled AsyncTask does not get onPostExecute, so no
		 * list refresh follows.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			// Returns whether any cache state was written, so onPostExecute redraws the list only
			// after a change. With the audio service known it also marks the current item as
			// playing, streaming or paused, stops stale play marks and starts queued downloads on
			// Wi-Fi; without it only pinned and downloaded states are reconciled.
			Playlist ownerPlaylist = owner.playlist;
			boolean changed = false;
			if (ownerPlaylist != null && owner.cacheService != null) {
				// Storage and Wi-Fi are sampled once per run and used for every item.
				boolean present = isStorageMounted();
				boolean wifi = NetworkState.isWifi();
				AudioService ownerService = owner.audioService;
				if (ownerService != null) {
					boolean isPlayingThisPlaylist = ownerPlaylist.isSamePlaylist(ownerService.getPlaylist());
					// When the service plays another playlist the empty item stands in as current,
					// so isCurrent is tested against it rather than against an item of this
					// playlist.
					AudioItem currentItem = isPlayingThisPlaylist ? ownerService.getCurrentItem() : AudioItem.empty();
					int playlistSize = ownerPlaylist.size();
					// The loop tests isCancelled on each step, so the cancel in onStop ends it
					// early.
					for (int playlistIndex = 0; playlistIndex < playlistSize && !isCancelled(); ++playlistIndex) {
						AudioItem item = ownerPlaylist.getItem(playlistIndex);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (owner.cacheService.hasItem(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								// Example: a pinned item whose file was deleted, or any pinned
								// item while storage is unmounted, is unpinned and counted as a
								// change.
								if (cacheItem.pinned) {
									// A cached item is marked uncached when storage is not
									// mounted or its file is gone.
									if (!(present && owner.isCachedFileAvailable(cacheItem.fileName))) {
										owner.cacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (present && owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.cacheService.setPinned(uri, true);
									} else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items begin downloading only on Wi-Fi and only if they
								// are downloadable and not a live stream.
								if (wifi && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.cacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrent)) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and nothing is written while
							// stopped. This runs whether or not the cache already held the item.
							if (isPlayingThisPlaylist && isCurrent) {
								if (ownerService.isPlaying()) {
									if (ownerService.isStreaming()) {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (ownerService.isPaused()) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service each continue skips an item that needs no write,
					// so changed is set only after a setPinned or setStatus call.
					int playlistSize = ownerPlaylist.size();
					for (int playlistIndex = 0; playlistIndex < playlistSize && !isCancelled(); ++playlistIndex) {
						AudioItem item = ownerPlaylist.getItem(playlistIndex);
						if (item != null) {
							String uri = item.uri;
							if (!owner.cacheService.hasItem(uri)) continue;
							CacheItem cacheItem = owner.cacheService.getItem(uri);
							if (cacheItem.pinned) {
								if (present && owner.isCachedFileAvailable(cacheItem.fileName)) continue;
								owner.cacheService.setPinned(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
								if (present && owner.isCachedFileAvailable(cacheItem.fileName)) {
									owner.cacheService.setPinned(uri, true);
								} else {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// Runs on the UI thread; a cancelled task or an unchanged cache leaves the list alone,
			// and the whole list is redrawn because any row may have changed.
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/** Periodically updates the seek bar while playing. */
	private Runnable progressUpdater = new Runnable() {
		// Re-posts itself every 1000 ms only while the service is playing, so it stops on its own
		// once playback pauses or stops; updatePlaybackUi starts it again.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// getPosition returns -1 when there is no position, and the label then shows
					// 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio44791.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text: the title, then album, artist and year in parentheses with empty ones
	 * skipped, then the uri for a remote item. Example: title "Song", empty album, artist "Band"
	 * and year "1999" give "Song (Band, 1999)". Without a title the uri alone is the name, and a
	 * null item gives an empty name; the name always goes through the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String name = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				name = title;
				String album = item.album;
				String artist = item.artist;
				String info = item.year;
				boolean useAlbum = album != null && album.length() > 0;
				boolean useArtist = artist != null && artist.length() > 0;
				boolean useInfo = info != null && info.length() > 0;
				if (useAlbum || useArtist || useInfo) {
					name += " (";
					if (useAlbum) {
						name += album;
						if (useArtist) name += ", " + artist;
						if (useInfo) name += ", " + info;
					} else if (useArtist) {
						name += artist;
						if (useInfo) name += ", " + info;
					} else if (useInfo) name += info;
					name += ")";
				}
				// Only titled items get the uri appended; the untitled branch already uses the uri
				// as the whole name.
				if (item.isRemote()) name = (name.length() > 0 ? name + " " : name) + item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) name = item.uri;
			}
		}
		return getString(R.string.listening_to, name);
	}

	/**
	 * Stores the request in the two pending fields, then sets the sound at once when storage write
	 * permission is held, or asks for it. The request type 1, 2 or 3 doubles as the permission
	 * request code, so onRequestPermissionsResult maps it back to ringtone, notification or alarm
	 * and reads the position from pendingRequestPosition.
	 */
	private void requestRingtoneSet(int requestType, int position) {

		pendingRequestType = requestType;

		pendingRequestPosition = position;

		// If the write permission wasn't granted, request it now and exit.
		int result = ContextCompat.checkSelfPermission(Audio44791.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			// When the system wants a rationale shown, the user first sees an explanation; OK
			// requests the permission, while Cancel or dismissal clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio44791.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// Prompt the user once explanation has been shown.
										ActivityCompat.requestPermissions(Audio44791.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										// Cancelled.
										pendingRequestType = -1;
										pendingRequestPosition = -1;
										break;
									}
									default: {
										pendingRequestType = -1;
										pendingRequestPosition = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingRequestPosition = -1;
							}
						}
				);
			} else ActivityCompat.requestPermissions(Audio44791.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
		} else {
			switch (requestType) {
				case 1:
					setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The request is finished, so the pending values return to -1, the "none" value tested
			// in onActivityResult.
			pendingRequestType = -1;
			pendingRequestPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager to load Audio44791_playlist.json if it is no older than
	 * maxAgeMillis; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter starts an expansion. Callers pass 86400000 ms, which is 24 hours, or 0.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44791.PlaylistManager.action.LOAD", null, Audio44791.this, Audio44791_PlaylistManager.class);
		intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44791_playlist.json");
		intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the track info fields and shows the dialog through handler.post, so the dialog calls
	 * run on the handler's thread whatever thread calls this. The pending task and item are
	 * cleared first, which ends the fetch state that onSaveInstanceState would otherwise save.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(ProgressDialogId);
				String shoutcast;
				// ShoutcastInfo.empty() is compared by identity as the no-metadata value. In that
				// case only the item title is shown.
				if (info == null || info == ShoutcastInfo.empty()) {
					shoutcast = "";
					trackInfoTitle = item.title;
				} else {
					String lineSep = System.getProperty("line.separator");
					// Example: item title "Radio" and song title "Tune" give "Radio", two line
					// separators, then "Tune"; an empty song title leaves just "Radio".
					trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + info.getSongTitle() : item.title;
					// Online status, current and unique listeners, peak, maximum and bitrate each
					// take one line, formatted from string resources.
					shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +  getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +  getString(R.string.metadata_bitrate, info.bitrate);
				}
				trackInfoShoutcast = shoutcast;
				// Artist, album and year are cleared, so onPrepareDialog hides those sections on
				// this path.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				trackInfoShowing = true;
				showDialog(TrackInfoDialogId);
				hasNewHtml(item.uri);
			}
			});
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle drawable in the accent color, SHUFFLE keeps the current
	 * drawable in the theme color, and any other mode falls back to the shuffle drawable in the
	 * accent color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			int newColor;
			switch (mode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					newColor = accentColor;
					break;
				case SHUFFLE:
					newColor = themeColor;
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleView.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
	 * saves the mode name under PLAYLIST_MODE and shows the feedback toast if there is one. The
	 * activity's playlist is shuffled first so the service's copy can be compared with it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist is shuffled only when there is no activity playlist or the
				// two orders differ; when the service holds the very object just shuffled above,
				// the orders match and it is not shuffled a second time.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes before returning, so currentShuffleMode reads the new mode
				// straight afterwards.
				editor.commit();
			}
		}
		if (feedback != null && feedback.length() > 0) showToast(feedback);
	}

	/**
	 * OFF and any unknown mode show the repeat drawable in the accent color; ONE_TRACK shows the
	 * repeat-one drawable and ALL_TRACKS the repeat drawable, both in the theme color applied at
	 * the end.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		int newColor = 0;
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					newColor = accentColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					newColor = themeColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(Audio44791.this, R.attr.colorPrimary));
					newColor = themeColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					newColor = accentColor;
					break;
			}
			repeatView.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Follows setShuffleMode's pattern: service, playlist, icon, then the REPEAT_MODE preference
	 * that currentRepeatMode reads back first.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (feedback != null && feedback.length() > 0) showToast(feedback);
	}

	/**
	 * Both buttons share one listener that tells them apart by which; the cancel listener covers
	 * back presses and outside touches, where neither button fires.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(Audio44791.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button shows only when playing is true and the service is playing this activity's
	 * playlist; otherwise the play button shows. Both buttons are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showing = playing && isPlayingPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showing) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showing) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/** Whether the cached file with the given name exists. */
	private boolean isCachedFileAvailable(String filename) {
		// A null or empty name, or no bound cache service, counts as not available without
		// touching the file system.
		return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getCachedPath(filename)).exists();
	}

	/**
	 * True only for a non-null url different from lastBadHtml. Example: with lastBadHtml equal to
	 * a stream's uri, asking for that stream's info gives false, and onPrepareDialog shows the
	 * dialog without fetching.
	 */
	private boolean hasNewHtml(String newurl) {
		boolean howzat = false;
		if (newurl != null) {
			String oldurl = lastBadHtml;
			if (!newurl.equals(oldurl)) {
				howzat = true;
			}
		}
		return howzat;
	}

	/**
	 * Used when the app may not write system settings. OK opens the system screen for this package
	 * with request code 50 and keeps the pending request for onActivityResult; Cancel or dismissal
	 * clears it.
	 */
	private void requestSettingsWrite(int requestType, int position) {

		pendingRequestType = requestType;

		pendingRequestPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						myIntent.setData(Uri.parse("package:com.mellazo.qsas.s3rawy"));
						startActivityForResult(myIntent, WriteSettingsIntentCode);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						// Cancelled.
						pendingRequestType = -1;
						pendingRequestPosition = -1;
						break;
					}
					default: {
						pendingRequestType = -1;
						pendingRequestPosition = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingRequestPosition = -1;
			}
		}
		);
	}

	/**
	 * Copies the service's current item position into the given playlist and hands it to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service after carrying over the service's current track and
		// player state, so replacing the playlist keeps the playing track selected. If the service
		// holds a different playlist nothing is handed over; if it holds none, newPlaylist is
		// handed over as is.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.verify();
				// The shown callers assign the field playlist to newPlaylist before calling, so
				// this tests whether the service already holds the very new object.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's current index is reused unchanged when it still
					// points at the service's current item; otherwise that item is looked up in
					// newPlaylist, first as an item and then by uri. Example: the service plays a
					// track found at index 4 of newPlaylist, so newPlaylist's current index
					// becomes 4.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves newPlaylist's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one showing instead of
	 * queuing behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means the control color comes from the toolbar theme's text color; any other
	 * value is used directly. Since -1 equals 0xffffffff, opaque white passed in also takes the
	 * theme path. The accent used by the shuffle and repeat indicators is the theme's secondary
	 * color for that control color.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarResId = ThemeUtils.resolveResourceId(Audio44791.this, R.attr.toolbar_theme);
			// Without a toolbar theme attribute themeColor keeps its previous value, initially
			// 0xdfffffff.
			if (toolbarResId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio44791.this, toolbarResId));
			}
		} else themeColor = color;
		accentColor = themeColor;
		{
			int toolbarResId = ThemeUtils.resolveResourceId(Audio44791.this, R.attr.toolbar_theme);
			if (toolbarResId != 0) {
				accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Audio44791.this, toolbarResId), themeColor);
			}
		}
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(themeColor);
		}
		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(themeColor);
		}
	}

	/**
	 * Set the specified item as a sound of the specified type.
	 *
	 * @param position the position of the item to use.
	 * @param type the sound type to use when setting the ringtone.
	 */
	private void setItemAsSound(final int position, final int type) {
		// Checks in order that external storage is mounted, a playlist exists, the position is
		// valid, the item is not a live stream and, for ringtones, that the device has telephony;
		// each failure shows a long toast. SetRingtoneService then does the work and reports
		// through a local broadcast.
		if (!isStorageMounted()) {
			Toast.makeText(Audio44791.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) item = playlist.getItem(position);
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(Audio44791.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(Audio44791.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(Audio44791.this, SetRingtoneService.class);
				intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_TYPE", type);
				Audio44791.this.startService(intent);
			} else Toast.makeText(Audio44791.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else Toast.makeText(Audio44791.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String total) {
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(total);
	}

	/**
	 * Sets the service to play the specified track.
	 *
	 * @param track the index of the track to play.
	 */
	private void playTrack(int track) {
		// Selects the track in the activity's playlist, then, only when the adapter has an item
		// there and the service is known, hands the playlist over and starts the service with the
		// play action and track index. recyclerView must already be set, as onCreate does. If the
		// service is not bound yet the same intent is used to bind, and onServiceConnected
		// refreshes the UI.
		if (playlist != null) playlist.setCurrentIndex(track);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(track) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio44791.this, audioService.getClass());
			intent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", track);
			startService(intent);
			// Cleared so that updatePlaybackUi takes the service's now-playing text and
			// setTrackTitle looks the view up again.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else updatePlaybackUi();
		}
	}

	/**
	 * Display the current seek position.
	 *
	 * @param value the formatted seek position.
	 */
	private void setCurrentTime(String value) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(value);
	}

	/**
	 * @return the activity type in lowercase plus "_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * @param type The type of sound to check.
	 *
	 * @return The name of the sound to display in a toast message
	 */
	private String getSoundTypeName(int type) {
		// Maps the three RingtoneManager types to display names; any other type throws
		// IllegalArgumentException, and the callers here pass only those three.
		int resourceId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resourceId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resourceId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resourceId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resourceId);
	}

	/**
	 * Set the track title.
	 *
	 * @param title the new track title to set.
	 */
	private void setTrackTitle(String title) {
		// statusText is saved with the instance state and compared with the no_track text
		// elsewhere to tell a real title from the idle text.
		statusText = title;
		if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(title);
	}

	private void expandPlaylist() {
		// The playlist skeleton reaches the manager through its static setCurrentPlaylist before the
		// service starts. The current shuffle and repeat modes go with it. PLAYLIST_EXPANDED or an
		// ERROR broadcast later stops the spinner started here.
		Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44791.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio44791_PlaylistManager.class);
		// Built with the same name, modes and owner class as the non-expandable playlist in
		// onCreate.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio44791/playlist_13";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio44791_PlaylistManager.setCurrentPlaylist(expander.build());
		// The manager receives resource array ids rather than arrays, and the file name matches
		// the one loadPlaylistFile and savePlaylistFile use.
		intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44791_track_files);
		intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44791_track_titles);
		intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44791_track_descriptions);
		intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44791_track_types);
		intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44791_playlist.json");
		intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use, passing this activity for its first three arguments, or
	 * repoints the existing one, then restores the scroll position. A pending auto-play starts
	 * only if the service is stopped, or paused on another playlist, so a running session of this
	 * playlist is not interrupted.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(Audio44791.this, Audio44791.this, Audio44791.this, playlist, R.layout.audio_list_row_audio44791));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean fromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !fromPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The explicit index is dropped even when nothing was played, and autoPlayPending
				// is cleared below in both branches; with no playlist or service both stay set for
				// onServiceConnected.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean fromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !fromPlaylist)) {
					playTrack(0);
				}
			} else return;
			autoPlayPending = false;
		}
	}

	/**
	 * Mode preferences live in this named file, while the list position uses the activity's own
	 * getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mellazo.qsas.s3rawy.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * loadSavedRepeatMode falls back to OFF when nothing is saved, so the playlist and service
	 * fallbacks are reached only if getPrefs returns null. A stored name that is not a RepeatMode
	 * constant makes valueOf throw.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) mode = playlist.repeatMode;
			else if (audioService != null) mode = audioService.getRepeatMode();
			else mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same order as currentRepeatMode, with SEQUENTIAL as the default when nothing is saved.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) mode = playlist.shuffleMode;
			else if (audioService != null) mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}
		return mode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}
		return mode;
	}

	/**
	 * Scrolls to the top when no position was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int restoredListPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(restoredListPosition);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example in an empty list, and is stored as 0.
			int savedListPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (savedListPosition == -1) savedListPosition = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", savedListPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * @return true if the audio service is playing this activity's playlist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * If the refresh item does not exist yet because the options menu has not been created,
	 * refreshSpinning stays true and onCreateOptionsMenu starts the spinner later; once the item
	 * is expanded the flag goes false.
	 */
	private void startRefreshSpinner() {
		boolean refreshed = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshed = false;
		}
		refreshSpinning = refreshed;
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Before API 23 there is no runtime check and writing is treated as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
		// phone.
		return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Looks the seek bar up on every call, since onStop clears it. While the service plays this
	 * playlist it enables the bar, sets range, title, position and total time, starts the progress
	 * updater and reinstalls the seek listener; otherwise it resets to the idle state with the
	 * no_track title and redraws the list, which needs recyclerView set.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The seek bar range is the track duration, in the same units as
					// getPosition and seekTo.
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view is not cached, nothing is shown yet
					// or the idle text shows, so a title set by a broadcast, such as an error,
					// survives.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					String currentPositionString;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentPositionString = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentPositionString = "0:00";
					}
					setCurrentTime(currentPositionString);
					int totalDuration = audioService.getDuration();
					String totalDurationString = (totalDuration != -1) ? TimeFormatter.format(totalDuration) : "0:00";
					setTotalTime(totalDurationString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek; setProgress calls from the updater and broadcasts
						// arrive with fromUser false. A drag while another playlist plays only
						// moves the time label.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private void savePlaylistFile() {
		Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44791.PlaylistManager.action.SAVE", null, Audio44791.this, Audio44791_PlaylistManager.class);
		intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44791_playlist.json");
		// The manager saves the playlist it is handed through setCurrentPlaylist, so this is set before
		// the service starts.
		Audio44791_PlaylistManager.setCurrentPlaylist(playlist);
		Audio44791.this.startService(intent);
	}

	private void stopTimeBlink() {
		// Visibility is restored so the label is not left hidden mid-blink; when no label was
		// found, onStop still stops the timer itself.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		// Each item's group id carries the action and its item id the list position, which
		// onContextItemSelected decodes: group 6 is track info, 1 to 3 the sound types and 4
		// share.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with telephony, matching the check in
			// setItemAsSound.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Listens for local broadcasts of playlist manager updates.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist, apply
		 * the saved modes, carry over the service's current track and redraw; only the loaded
		 * branch saves the file again and only the expanded branch stops the spinner.
		 * PLAYLIST_NOT_LOADED starts an expansion, and ERROR stops the spinner only for
		 * ERROR_EXPANDING.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mellazo.qsas.s3rawy.Audio44791.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it tests the old playlist:
				// true when the service has no playlist or was playing this one, in which case the
				// new object is handed over below.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Audio44791_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());
					savePlaylistFile();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// Run after the hand-over so the seek bar and title reflect the service
					// playing the new object.
					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			} else if ("com.mellazo.qsas.s3rawy.Audio44791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mellazo.qsas.s3rawy.Audio44791.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist expandedPlaylist = Audio44791_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.mellazo.qsas.s3rawy.Audio44791.PlaylistManager.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS");
				if (text != null) {
					// valueOf throws for a status string that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Listens for local broadcasts of audio service updates.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service is playing this activity's playlist, so
		 * another playlist's playback never changes these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.STATE");
				intent.getIntExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
				// Preparing shows the new title and the pause button at 0:00; Stopped resets
				// position and buttons and blanks the title unless it shows no_track; Playing runs
				// updatePlaybackUi, which also restarts the progress updater; Paused switches to
				// the play button and starts the blink.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) blinkTimer.start();
						break;
					default:
						break;
				}
				// Redrawn after every state change so row indicators follow the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int value = intent.getIntExtra("com.mellazo.qsas.s3rawy.extra.SEEK_POSITION", 0);
					seekBar.setProgress(value);
					setCurrentTime(TimeFormatter.format(value));
				}
			} else if ("com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					// Missing or empty text becomes the no_track text; real text is blanked when
					// the service has stopped and the title is not the idle text, matching the
					// Stopped case above.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) text = "";
				} else text = getString(R.string.no_track);
				setTrackTitle(text);
			} else if ("com.mellazo.qsas.s3rawy.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Listens for local broadcasts of set ringtone service updates.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mellazo.qsas.s3rawy.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/** Listens for local broadcasts from the cache service. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio44791_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(Audio44791.this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Runs after the system write-settings screen. If writing is now allowed and a request is
	 * pending, it continues into requestRingtoneSet, which still checks storage permission;
	 * otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WriteSettingsIntentCode) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestPosition != -1) requestRingtoneSet(pendingRequestType, pendingRequestPosition);
			} else {
				pendingRequestType = -1;
				pendingRequestPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and starts it at the playlist's current index, or 0
	 * without a playlist. Previous and next drive the service while it plays this playlist;
	 * otherwise they only move the playlist's cursor and redraw the list. Shuffle toggles, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio44791.this, audioService.getClass());
					intent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
					Audio44791.this.startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio44791.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio44791.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio44791.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(Audio44791.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio44791.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(Audio44791.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = currentShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = currentRepeatMode();
				switch (mode) {
					case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
					case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
					case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
					default: break;
				}
			}
		}
	}

	/**
	 * The item id is the list position and the group id the action: 1 to 3 set sounds, 4 shares, 6
	 * fetches track info, 11 and 12 download (11 then plays), 13 cancels a download, 14 and 15
	 * play, 16 and 17 pause or stop the current track, 18 restarts it or sets a cache priority of
	 * 0, and 19 deletes the cached copy. An item id of -1 or an unknown group goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId != -1) {
			int groupId = menuItem.getGroupId();
			// Showing the progress dialog is enough, because onPrepareDialog starts the fetch for
			// pendingTrackItem.
			if (groupId == 6) {
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						pendingTrackItem = item;
						showDialog(ProgressDialogId);
					}
				}
				return true;
			}
			switch (groupId) {
				case 1:
					if (ringtoneAllowed) {
						// Write-settings access is checked first and requestRingtoneSet then
						// checks storage permission, so setting a sound needs both.
						if (canWriteSettings()) {
							requestRingtoneSet(1, itemId);
						} else requestSettingsWrite(1, itemId);
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestRingtoneSet(2, itemId);
						} else requestSettingsWrite(2, itemId);
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestRingtoneSet(3, itemId);
						} else requestSettingsWrite(3, itemId);
					}
					break;
				case 4: {
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(itemId);
							if (item != null) {
								String message = describeTrack(item);
								// Falls back to a listening_to message with the app's name.
								if (message.length() == 0) {
									message = getString(R.string.listening_to, AppInfo.getName(this, appTitleResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else
								Toast.makeText(Audio44791.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else Toast.makeText(Audio44791.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null) {
							Audio44791.this.startActivity(intent);
						}
					}
					break;
				}
				case 11: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// Separate request codes from RequestIds.next keep the two
							// PendingIntents distinct, since PendingIntents whose intents differ
							// only in extras are otherwise treated as the same.
							int requestCode = RequestIds.next();
							Playlist currentPlaylist = playlist;
							String title = item.title;
							Intent intent = new Intent("com.mellazo.qsas.s3rawy.audio.action.PLAY", null, Audio44791.this, AudioService.class);
							intent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", itemId);
							intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_MANAGER_PREFIX", Audio44791_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.mellazo.qsas.s3rawy.extra.TITLE", title);
							}
							// The playlist manager's load intent for the same file travels as a
							// PendingIntent extra of the play intent.
							Intent playlistIntent = Audio44791_PlaylistManager.createLoadIntent(Audio44791.this, "Audio44791_playlist.json");
							intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIds.next(), playlistIntent, 0));
							// The play intent becomes a PendingIntent that is handed to the
							// download as its autoplay intent.
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (autoplayIntent != null) {
								// A bound cache service is called directly; otherwise
								// AudioCacheService is started with the DOWNLOAD action and the
								// same uri and autoplay intent.
								if (cacheService != null) {
									cacheService.download(item.uri, false, true, autoplayIntent);
								} else {
									Intent downloadIntent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else Toast.makeText(Audio44791.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// Same bound-or-start choice as group 11, with AUTOPLAY false and no
							// autoplay intent.
							if (cacheService == null) {
								Intent intent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", item.uri);
								intent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								cacheService.downloadFile(item.uri);
							}
						}
					}
					break;
				}
				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) cacheService.cancelDownload(item.uri);
					}
					break;
				}
				case 14:
				case 15: {
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					if (audioService != null && playlist != null) {
						// Pause applies only when the position is the service's current track of
						// this playlist; other rows do nothing. Group 17 stops under the same
						// rule.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, Audio44791.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null, Audio44791.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 18: {
					if (audioService != null && playlist != null) {
						boolean handled = false;
						// For the current track the service seeks to 0; with a bound cache service
						// the track's priority is set to 0 in either case. The list is redrawn
						// only when one of these happened.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPriority(playlist.getUri(itemId), 0);
							}
							handled = true;
						} else if (cacheService != null) {
							cacheService.setPriority(playlist.getUri(itemId), 0);
							handled = true;
						}
						if (handled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case 19: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							if (cacheService == null) {
								Intent intent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", item.uri);
								startService(intent);
							} else {
								cacheService.deleteCached(item.uri);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * The controls stub is inflated before any control lookup, and recyclerView must exist since
	 * it is used without a null check. Saved state restores the track info dialog, refresh flags
	 * and title. The playlist comes from the manager when it can be expanded, or is built from
	 * resource arrays; while the manager is already loading or expanding, its broadcasts deliver
	 * the result instead.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set up receiver for service status updates.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Set the activity title.
		setToolbarTitle(R.string.Audio44791_activity_title);
		// Set up the music controls and action buttons.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Initialize the play/pause buttons.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// Initialize the previous button.
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		// Initialize the next button.
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		// Initialize the shuffle indicator button.
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		// Initialize the repeat indicator button.
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// Set the playlist layout.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Audio44791.this);
		recyclerView.setLayoutManager(layoutManager);
		if (appTitleResId == -1) appTitleResId = AppInfo.getDefault(this);
		boolean awaitingTrackInfo;
		if (savedInstanceState != null) {
			awaitingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = awaitingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was interrupted, so the activity is treated as
			// awaiting track info.
			if (pendingTrackItem != null) awaitingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			awaitingTrackInfo = false;
		}
		Intent intent = getIntent();
		// The auto-play index is read only on a fresh start, so recreating the activity does not
		// play the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if (!Audio44791_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(Audio44791.this, R.array.Audio44791_track_types, R.array.Audio44791_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 86400000 ms is 24 hours; with the track info dialog showing or awaited, 0 is
				// passed instead.
				loadPlaylistFile(!trackInfoShowing && !awaitingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio44791/playlist_13";
				expander = expander.fromResources(this, R.array.Audio44791_track_files, R.array.Audio44791_track_titles, R.array.Audio44791_track_descriptions, R.array.Audio44791_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = currentRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(Audio44791.this, R.array.Audio44791_track_types, R.array.Audio44791_track_files);
				// Restored state already carries these flags, so they are recomputed only on a
				// fresh start.
				needRefresh = playlistExpandable;
			}
			if (Audio44791_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 derives the control colors from the toolbar theme; onToolbarSwatchReady may apply a
		// chosen color later.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs: showDialog creates each one through this method and onPrepareDialog
	 * refreshes it on every show. The track info dialog clears trackInfoShowing whether closed by
	 * OK or cancelled.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TrackInfoDialogId:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int which) {
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface di) {
								trackInfoShowing = false;
							}
						})
						.create();
				break;
			case ProgressDialogId: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						// Cancelling while a fetch runs stops the task and removes the dialog, so
						// the next show creates a fresh one.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(ProgressDialogId);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With share visible the action is pinned to the toolbar with the share icon; otherwise it
		// is removed.
		if (shareVisible) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mi != null) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else menu.removeItem(R.id.share);
		// The refresh item is kept only for expandable playlists, and a spin requested before the
		// menu existed starts now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) startRefreshSpinner();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDestroy() {
		// A running fetch is cancelled so its result cannot arrive after the activity is gone.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat items count as handled only with a playlist, and unhandled items go to the
	 * superclass. Share builds a message from the service's now-playing text plus the uri of a
	 * remote item, or from describeTrack of the playlist's current item, and falls back to the app
	 * name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean consumed = false;
		switch (itemId) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(Audio44791.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio44791.this, audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;
			case R.id.refresh: {
				// The scroll position is saved before expanding so refreshPlaylistView can restore
				// it when PLAYLIST_EXPANDED arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			}
			case R.id.share: {
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// The idle no_track text is never shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0) message += " ";
						message += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeTrack(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getName(this, appTitleResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				consumed = true;
				break;
			}
			default:
				break;
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause so restoreListPosition finds the position when the list is next
		// shown.
		saveListPosition();
		restoringInstance = false;
	}

	/**
	 * Runs on each showDialog. For track info it fills the title, or a no-title text, and shows
	 * artist, album, year, stream info and description, each with heading and line, only when
	 * non-empty. For the progress dialog it starts the fetch: a live stream only when hasNewHtml
	 * allows, an asset from the app's assets, any other item remotely.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TrackInfoDialogId:
				if (trackInfoShowing && trackInfoView != null) {
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					View h, l;
					TextView t;
					h = trackInfoView.findViewById(R.id.artist_heading);
					l = trackInfoView.findViewById(R.id.artist_line);
					t = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (h != null) h.setVisibility(View.VISIBLE);
						if (l != null) l.setVisibility(View.VISIBLE);
						if (t != null) {
							t.setText(trackInfoArtist);
							t.setVisibility(View.VISIBLE);
						}
					} else {
						if (h != null) h.setVisibility(View.GONE);
						if (l != null) l.setVisibility(View.GONE);
						if (t != null) t.setVisibility(View.GONE);
					}
					h = trackInfoView.findViewById(R.id.album_heading);
					l = trackInfoView.findViewById(R.id.album_line);
					t = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (h != null) h.setVisibility(View.VISIBLE);
						if (l != null) l.setVisibility(View.VISIBLE);
						if (t != null) {
							t.setText(trackInfoAlbum);
							t.setVisibility(View.VISIBLE);
						}
					} else {
						if (h != null) h.setVisibility(View.GONE);
						if (l != null) l.setVisibility(View.GONE);
						if (t != null) t.setVisibility(View.GONE);
					}
					h = trackInfoView.findViewById(R.id.year_heading);
					l = trackInfoView.findViewById(R.id.year_line);
					t = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (h != null) h.setVisibility(View.VISIBLE);
						if (l != null) l.setVisibility(View.VISIBLE);
						if (t != null) {
							t.setText(trackInfoYear);
							t.setVisibility(View.VISIBLE);
						}
					} else {
						if (h != null) h.setVisibility(View.GONE);
						if (l != null) l.setVisibility(View.GONE);
						if (t != null) t.setVisibility(View.GONE);
					}
					h = trackInfoView.findViewById(R.id.shoutcast_heading);
					l = trackInfoView.findViewById(R.id.shoutcast_line);
					t = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (h != null) h.setVisibility(View.VISIBLE);
						if (l != null) l.setVisibility(View.VISIBLE);
						if (t != null) {
							t.setText(trackInfoShoutcast);
							t.setVisibility(View.VISIBLE);
						}
					} else {
						if (h != null) h.setVisibility(View.GONE);
						if (l != null) l.setVisibility(View.GONE);
						if (t != null) t.setVisibility(View.GONE);
					}
					h = trackInfoView.findViewById(R.id.description_heading);
					l = trackInfoView.findViewById(R.id.description_line);
					t = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (h != null) h.setVisibility(View.VISIBLE);
						if (l != null) l.setVisibility(View.VISIBLE);
						if (t != null) {
							t.setText(trackInfoDescription);
							t.setVisibility(View.VISIBLE);
							final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null) {
								// Posted so the scroll is applied after the view has laid out its
								// text.
								scrollview.post(new Runnable() {
									@Override
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (h != null) h.setVisibility(View.GONE);
						if (l != null) l.setVisibility(View.GONE);
						if (t != null) t.setVisibility(View.GONE);
					}
				}
				break;
			case ProgressDialogId: {
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream equal to lastBadHtml skips the fetch and shows the dialog
						// without stream metadata.
						if (hasNewHtml(item.uri)) {
							pendingTrackItem = item;
							// Audio44791StreamInfoListener remembers a failing stream so it is not asked again.
							StreamMetadataTask task = new StreamMetadataTask(new Audio44791StreamInfoListener(this, item));
							pendingTask = task;
							task.execute(item.uri);
						} else {
							// no new metadata to fetch for this stream
							showTrackInfo(item, ShoutcastInfo.empty());
						}
						break;
					}
					pendingTrackItem = item;
					// Audio44791TrackInfoListener shows the artist, album and year tags.
					AudioInfoListener listener = new Audio44791TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						pendingTask = assetTask;
						try {
							String filename = item.uri;
							String path = playlist.folder;
							// Assets sit under the playlist's folder when one is set. Example:
							// folder "music" and uri "a.mp3" open "music/a.mp3".
							if (path != null && !"".equals(path)) filename = path + "/" + filename;
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(afd);
						} catch(IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio44791InfoWithoutTagsRunnable(this, item));
							}
						}
						break;
					}
					RemoteMetadataTask streamTask = new RemoteMetadataTask(listener);
					pendingTask = streamTask;
					streamTask.execute(item.uri);
				} else {
					// No pending item: the dialog is removed and the user told through a post, after
					// the current showDialog call has returned.
					if (handler != null) {
						handler.post(new Audio44791TrackInfoFailedRunnable(this));
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the sub-menu entries matching the saved modes, so the menu reflects changes made
		// through the indicator buttons.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem modeMenuItem = shuffleSubMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeMenuItem != null) modeMenuItem.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = currentRepeatMode();
				int modeItemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						modeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeMenuItem = repeatSubMenu.findItem(modeItemId);
				if (modeMenuItem != null) modeMenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the request types from requestRingtoneSet; an empty grantResults
	 * array means the request was cancelled and nothing is set.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// In all cases, reset pending values.
		pendingRequestType = -1;
		pendingRequestPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists go through the manager: a status of EXPANDED expands again,
		// and SAVED reloads the file if it is under 24 hours old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio44791_PlaylistManager.readStatus(Audio44791.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause clears the flag again.
		restoringInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The keys written here are the ones onCreate reads back, including LastBad7Html and
		// GettingTrackInfo, so both must change together.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				// The scroll position is read from the live view so a recreated dialog scrolls
				// back to it.
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * The audio service is bound only when neither bound nor binding, while the cache service is
	 * bound on every start, matching the unbind onStop always does. Each receiver is registered
	 * once and unregistered in onStop. updatePlaybackUi runs at once, with audioService possibly
	 * still holding the reference from an earlier connection.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mellazo.qsas.s3rawy.audio.action.START", null, Audio44791.this, AudioService.class);
			intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.START", null, Audio44791.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED");
			filter.addAction("com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED");
			filter.addAction("com.mellazo.qsas.s3rawy.broadcast.TRACK_CHANGED");
			filter.addAction("com.mellazo.qsas.s3rawy.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mellazo.qsas.s3rawy.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mellazo.qsas.s3rawy.Audio44791.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mellazo.qsas.s3rawy.Audio44791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mellazo.qsas.s3rawy.Audio44791.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mellazo.qsas.s3rawy.Audio44791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mellazo.qsas.s3rawy.Audio44791.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio44791_PlaylistManager.isSavingOrExpanding(Audio44791.this)) {
			savePlaylistFile();
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		// Unbinding also happens when the connection has not arrived yet, which serviceBinding
		// tracks.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Views cached in fields are cleared so the next start looks them up again.
		titleView = null;
		seekBar = null;
		stopTimeBlink();
		if (blinkTimer != null) blinkTimer.stop();
		stopRefreshSpinner();
	}

	/**
	 * Called when the toolbar colors have been chosen.
	 *
	 * @param oldColor if not -1, the background color for the music controls.
	 * @param chosenColor the color to use for the music controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int oldColor, int chosenColor) {
		// The controls get a background color only when oldColor is not -1; chosenColor always
		// goes to applyThemeColors, where -1 means derive from the toolbar theme.
		if (oldColor != -1) {
			toolbarColor = oldColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(chosenColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
