/*
 * Shows a playlist of audio tracks in a list with player controls, and drives a bound AudioService
 * for playback and a bound AudioCacheService for downloads. The playlist is either built directly
 * from resource arrays in onCreate, or loaded or expanded by the playlist manager service, whose
 * local broadcasts replace the activity's playlist and hand it to the audio service. AudioService
 * broadcasts, together with a one-second progress runnable, keep the seek bar, times, title and
 * play/pause buttons current. Shuffle and repeat modes are stored in shared preferences, and those
 * stored values win over the playlist's and the service's own. onStart binds both services and
 * registers the receivers; onStop saves the playlist, cancels the cache sync task, unbinds and
 * unregisters.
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

/**
 * Listens to its own control buttons and to the playlist adapter's row clicks and row context
 * menus, so the adapter is built with this activity as both listeners.
 */
public class Audio44788 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {
	private static boolean defaultEnabled = true;
	/**
	 * Static, so every instance shares one helper; only isParentReachable uses it, to check the
	 * "material" theme.
	 */
	private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

	/**
	 * -1 until onCreate resolves the default through AppInfo; share actions use it for the
	 * app-name fallback text.
	 */
	int appTitleResId = -1;
	/**
	 * Pending ringtone request code: 1 ringtone, 2 notification sound, 3 alarm sound, -1 when
	 * nothing is pending. It must survive the permission dialog and the system settings screen, so
	 * it is stored here rather than passed along.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Despite its name this holds the playlist index of the track to set, not a RingtoneManager
	 * type; -1 means none. Cleared together with permissionRequestCode on every deny, cancel or
	 * finish.
	 */
	private int ringtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is kept and reused, so a new message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Accent and tint are replaced by applyThemeColors, which onCreate and onToolbarSwatchReady
	 * call; active shuffle/repeat icons use the accent, inactive ones the tint.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	private int toolbarColor;
	/**
	 * serviceBound becomes true in onServiceConnected; serviceBinding is raised before bindService
	 * so onStart does not bind twice while a connection is still pending. onStop unbinds when
	 * either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which context menu and options menu items are offered and whether their
	 * actions run.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * True when the track list can be expanded by the playlist manager; then the playlist is
	 * loaded or expanded through the service, saved in onStop and reloaded in onRestart. Kept
	 * across recreation in the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no specific track is pending, the service connection or refreshAdapter starts
	 * track 0; onCreate resets it to false.
	 */
	private boolean restorePending;
	private int lastRotation = -1;
	private boolean retainingConfig;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private Playlist playlist;
	private AudioCacheApi cacheStateListener;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	/**
	 * Text shown in the track info dialog, filled by showTrackInfo or the info listeners and saved
	 * in the instance state so the dialog can be rebuilt after recreation. trackInfoScrollY keeps
	 * the dialog's scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track info dialog is on screen; the dialog's OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Ids passed to showDialog/removeDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	static final int DIALOG_TRACK_INFO_ID = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS_ID = 3;
	/**
	 * The track whose info is being fetched and the running fetch task. pendingTrack is saved as a
	 * parcelable, so after recreation the progress dialog starts the fetch again; pendingTask is
	 * cancelled when the progress dialog is cancelled or the activity is destroyed.
	 */
	AudioItem pendingTrack;
	MetadataTask pendingTask;
	/**
	 * A stream URL equal to this value is not queried again by the progress dialog. volatile makes
	 * a write from any thread visible to reads on the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * These views are looked up lazily on first use and cached; onStop clears trackTitleView and
	 * seekBar so the next start looks them up again.
	 */
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Flipped on every blink tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean textBlinkState = false;
	/**
	 * Created with the activity, so it posts to the thread that built the activity; dialog work
	 * from fetch callbacks is posted through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set by onCreateOptionsMenu only when the refresh action is kept; null otherwise, in which
	 * case show/hide of the refresh action only change progressActive.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh animation was requested before the menu item existed, so
	 * onCreateOptionsMenu can replay it; saved across recreation.
	 */
	private boolean progressActive;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
	 * once, by refreshAdapter or the service connection, and then reset to -1.
	 */
	private int pendingAutoPlayTrack = -1;
	/**
	 * Mirrors the text last given to setTrackTitle, even when the view is missing, so it can be
	 * saved and compared with the "no track" string.
	 */
	private String statusText;

	/**
	 * SHUFFLE only recolors the button with the accent and keeps whatever drawable it already
	 * shows; every other mode resets the drawable and uses the tint color. A missing button is
	 * skipped.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end in the accent
	 * color, while OFF and any other value use the tint color.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatStateIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatStateIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatStateIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatStateIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatStateIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatStateIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatStateIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatStateIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatStateIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatStateIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatStateIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The pause button shows only when playback is reported and the service holds this activity's
	 * playlist; otherwise the play button shows. For example, isPlaying true while the service
	 * plays another playlist still shows play. The buttons are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean hideStreamingAlert = false;

		if (isPlaying) {
			if (isPlayingThisPlaylist()) {
				hideStreamingAlert = true;
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (hideStreamingAlert) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (hideStreamingAlert) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null URL other than the one remembered as failing; a null URL is never
	 * treated as new.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * The stored preference comes first. readShufflePref returns null only when no preferences
	 * object is available, since a missing key yields SEQUENTIAL; only then does the playlist,
	 * then the service, then SEQUENTIAL decide.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode;

		shuffleMode = readShufflePref();

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist and persists it.
	 * When the service holds the same instance (onServiceConnected can make them one object), the
	 * first shuffle already gives it the same order, so it is not shuffled twice. A separate
	 * service copy is shuffled unless its order already matches.
	 */
	private void setShuffleMode(
		final Playlist.ShuffleMode shuffleMode,
		final String msg
	) {
		Playlist tempPlaylist = null;

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			tempPlaylist = audioService.getPlaylist();
		}

		if (tempPlaylist != null) {
			tempPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!tempPlaylist.hasSameOrder(playlist)) {
						tempPlaylist.shuffle();
					}
				} else {
					tempPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// commit writes synchronously, so a getShuffleMode call right after sees the new value.
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Menu selections pass null and get no toast; the on-screen buttons pass a message.
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Same precedence as getShuffleMode: the stored preference, defaulting to OFF, is used
	 * whenever preferences exist.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode;

		repeatMode = readRepeatPref();

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * The service is updated through its setter and the activity's playlist directly; when both
	 * hold one instance the mode is simply written twice.
	 */
	private void setRepeatMode(
		final Playlist.RepeatMode repeatMode,
		final String msg
	) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode readShufflePref() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode readRepeatPref() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Settings.System.canWrite exists from API 23; on older versions the app is treated as allowed
	 * to write settings.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Stores the pending request, then asks the user to confirm. OK opens the system screen for
	 * granting WRITE_SETTINGS to this package with request code 50; onActivityResult then
	 * continues with requestStoragePermission. Cancel, the back key or any other button drop the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(int permissionRequestCode, int playlistIndex) {
		this.permissionRequestCode = permissionRequestCode;
		ringtoneType = playlistIndex;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case Dialog.BUTTON_POSITIVE: {
							// Android M (API level 23)
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mellazo.qsas.s3rawy"));
							startActivityForResult(intent, 50);
							break;
						}

						case Dialog.BUTTON_NEGATIVE: {
							Audio44788.this.permissionRequestCode = -1;
							ringtoneType = -1;
							break;
						}

						default: {
							Audio44788.this.permissionRequestCode = -1;
							ringtoneType = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Audio44788.this.permissionRequestCode = -1;
					ringtoneType = -1;
				}
			}
		);
	}

	/**
	 * The same listener is attached to both buttons, so callers tell them apart by the button id
	 * passed to onClick.
	 */
	private void showConfirmDialog(
		final String message,
		final DialogInterface.OnClickListener buttonHandler,
		final DialogInterface.OnCancelListener cancelHandler
	) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonHandler)
			.setNegativeButton(android.R.string.cancel, buttonHandler)
			.setOnCancelListener(cancelHandler)
			;
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Request codes 1 to 3 are the ones requestStoragePermission passes to requestPermissions,
	 * each mapped to its ringtone type. The pending request is cleared afterwards in every case,
	 * including codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		permissionRequestCode = -1;
		ringtoneType = -1;
	}

	/**
	 * If storage access is already granted, the ringtone is set at once and the pending request
	 * cleared. Otherwise the system permission request is made, after an explanation dialog when
	 * Android asks for one, and onRequestPermissionsResult finishes the work using the stored code
	 * and index.
	 */
	private void requestStoragePermission(int permissionRequestCode, int playlistIndex) {
		this.permissionRequestCode = permissionRequestCode;
		ringtoneType = playlistIndex;

		int code = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (code != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* — don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case Dialog.BUTTON_NEGATIVE: {
									Audio44788.this.permissionRequestCode = -1;
									ringtoneType = -1;
									break;
								}

								case Dialog.BUTTON_POSITIVE: {
									ActivityCompat.requestPermissions(
										Audio44788.this,
										new String[]{
											android.Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										Audio44788.this.permissionRequestCode
									);
									break;
								}

								default: {
									Audio44788.this.permissionRequestCode = -1;
									ringtoneType = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Audio44788.this.permissionRequestCode = -1;
							ringtoneType = -1;
						}
					}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
					this,
					new String[]{
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE
					},
					permissionRequestCode
				);
			}
		} else {
			// Permission has already been granted

			switch (permissionRequestCode) {
				case 1: {
					setRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {
					setRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {
					setRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			this.permissionRequestCode = -1;
			ringtoneType = -1;
		}
	}

	/**
	 * Reports telephony unless the TelephonyManager says the phone type is NONE; when the manager
	 * is unavailable the device is treated as having telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	/**
	 * Throws for any value other than the three RingtoneManager types; setRingtone passes only
	 * those.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int actionResId = 0;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				actionResId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				actionResId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				actionResId = R.string.alarm_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			}
		}
		return getString(actionResId);
	}

	/**
	 * Builds the share text. With a title, non-empty album, artist and year follow in parentheses
	 * in that order: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
	 * Remote tracks add a space and the URI. Without a title the URI alone is used. The result is
	 * then wrapped in the listening_to format string.
	 */
	private String describeTrack(AudioItem track) {
		String trackDesc = "";

		if (track != null) {
			String title = track.title;

			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				trackDesc = title;

				if (hasAlbum || hasArtist || hasYear) {
					trackDesc += " (";

					if (hasAlbum) {
						trackDesc += album;

						if (hasArtist) {
							trackDesc += ", " + artist;
						}

						if (hasYear) {
							trackDesc += ", " + year;
						}
					} else if (hasArtist) {
						trackDesc += artist;

						if (hasYear) {
							trackDesc += ", " + year;
						}
					} else if (hasYear) {
						trackDesc += year;
					}
					trackDesc += ")";
				}

				if (track.isRemote()) {
					if (trackDesc.length() > 0) {
						trackDesc += " ";
					}
					trackDesc += track.uri;
				}
			} else {
				String url = track.uri;

				if (url != null && url.length() > 0) {
					trackDesc = track.uri;
				}
			}
		}

		trackDesc = getString(R.string.listening_to, trackDesc);

		return trackDesc;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and telephony when the type is a ringtone; each failure shows its own toast. The
	 * copying and setting is done by SetRingtoneService from the track, the playlist folder and
	 * the type.
	 */
	private void setRingtone(int playlistIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = null;

				if (playlist.isValidIndex(playlistIndex)) {
					track = playlist.getItem(playlistIndex);
				}

				if (track != null) {
					if (!track.type.isLiveStream()) {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(Audio44788.this, SetRingtoneService.class);
							intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(Audio44788.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(Audio44788.this, msg, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio44788.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio44788.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(Audio44788.this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The playlist travels through setCurrentPlaylist rather than the intent. It must be set
	 * before startService.
	 */
	private void savePlaylist() {
		// Save the playlist to a file
		Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44788.PlaylistManager.action.SAVE", null, this, Audio44788_PlaylistManager.class);
		// The same file name is used by loadPlaylist and expandPlaylist, so a saved playlist is
		// the one the next load reads.
		intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44788_playlist.json");
		Audio44788_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Looks the seek bar up again on every call. When the service holds this playlist and has a
	 * track, max becomes the duration, progress and times follow the position (0:00 for -1), and
	 * progressUpdater is scheduled one second later if playing. Otherwise the controls are reset
	 * to "no track" and the list is redrawn.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when none is shown yet or it still
					// reads "no track", so a more specific title already set by a broadcast is
					// kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getPosition();

					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Replaced on every call. Only drags by the user seek, and only when the service
				// holds this playlist; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							if (fromUser) {
								if (audioService != null) {
									if (isPlayingThisPlaylist()) {
										audioService.seekTo(progress);
									}

									setCurrentTime(TimeFormatter.format(progress));
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					}
				);

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTextBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The manager service answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 * onCreate passes 0 when a track info dialog is being restored and one day otherwise;
	 * onRestart passes one day.
	 */
	private void loadPlaylist(long maxAgeMs) {
		Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44788.PlaylistManager.action.LOAD", null, Audio44788.this, Audio44788_PlaylistManager.class);
		intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44788_playlist.json");
		intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	/**
	 * Marks the index as current in the activity's playlist, reads the same index from the
	 * adapter, hands the playlist to the service from position 0 without auto-resume, then starts
	 * the service's play action with the index. Nothing is played while the service is not
	 * connected.
	 */
	private void playTrack(int playlistIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(playlistIndex);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem track = null;

		if (adapter != null) {
			track = (AudioItem) ((PlaylistAdapter) adapter).getItem(playlistIndex);
		}

		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, Audio44788.this, audioService.getClass());
				intent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", playlistIndex);
				startService(intent);

				// Dropping the cached title view makes the next setTrackTitle look it up again.
				trackTitleView = null;

				// Binding here covers a connection lost after onStart; with a live connection the
				// seek bar is refreshed at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * With real Shoutcast info the dialog title gets the stream's song title after a blank line,
	 * plus a block of status, listener counts, peak, maximum and bitrate lines. The comparison
	 * with ShoutcastInfo.empty() is by reference, so only that exact instance counts as no info.
	 */
	private void showTrackInfo(AudioItem track, ShoutcastInfo info) {
		String shoutcastInfo;

		if (info != null && info != ShoutcastInfo.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = track.title;

			if (info.getSongTitle().length() > 0) {
				trackInfoTitle += newline + newline + info.getSongTitle();
			}
			shoutcastInfo = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcastInfo += newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			shoutcastInfo += newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
			shoutcastInfo += newline + getString(R.string.metadata_max_listeners, info.maxListeners);
			shoutcastInfo += newline + getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = track.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Streams have no tags, so artist, album and year are always emptied here.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Clears the pending fetch first, so cancelling the progress dialog afterwards has nothing to
	 * cancel. The dialog swap is posted through the handler, so it runs on the activity's thread
	 * even when this is called from a task callback.
	 */
	void describeAndShow(AudioItem track, final ShoutcastInfo shoutcastInfo) {
		pendingTask = null;
		pendingTrack = null;

		if (handler != null) {
			final AudioItem finalTrack = track;

			handler.post(
				new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
						showTrackInfo(finalTrack, shoutcastInfo);

						// A fresh dialog starts scrolled to the top.
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO_ID);
						hasNewHtml(finalTrack.uri);
					}
				}
			);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the saved instance state still holds
	 * the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * Static, so CacheSyncTask can call it from its background thread.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file exists at the
	 * path the service reports.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachedPath(fileName)).exists();
	}

	// Hands the given playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist already matches the activity's, the new playlist is handed
		// over as it is. Otherwise a different playlist makes this return without handing anything
		// over; for the same playlist the service's current track is located in the new list,
		// first by item, then by URI. For example, a track current at index 3 that moved to index
		// 5 becomes current at 5.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.verify();

				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();

						if (currentTrack != null) {
							index = newPlaylist.indexOf(currentTrack);

							if (index == -1) {
								index = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist inherits the service's playback state before it replaces the
				// service's copy.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// audioService can be null here, so everything below checks it before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Audio44788.this.serviceBound = true;
			updateSeekBar();

			if (audioService != null) {
				// A paused track of this playlist blinks its time, as the Paused broadcast would
				// do had it arrived while unbound.
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			// If the service already holds this playlist, the activity and adapter switch to the
			// service's instance, so index and mode changes reach both. If the service has no
			// playlist or an empty one, it receives the activity's. A different non-empty service
			// playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist tempPlaylist = audioService.getPlaylist();

				if (tempPlaylist != null && tempPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(tempPlaylist)) {
						// The service already holds this playlist; use its instance
						playlist = tempPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(tempPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// A track requested by the launching intent wins over restoring track 0; both
				// flags are cleared once acted on.
				if (pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					restorePending = false;
				} else if (restorePending) {
					playTrack(0);
					restorePending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio44788.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The shared cache file is made current, and entries from this activity's own cache
			// file are merged into it through mergeAndDelete.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFilename("audio_cache.dat");
			cacheService.mergeAndDelete("Audio44788_cache.dat");

			// The cache states of the playlist's tracks are brought up to date once the cache is here.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio44788.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStateListener = null;
		}
	};

	/**
	 * True whenever the service holds this activity's playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null)
			&& (playlist != null)
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Each tick toggles the current-time view, making it blink; it is started when playback is
	 * paused and stopped by stopTextBlink and onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable() {
			@Override
			public void run() {
				if (Audio44788.this.timeCurrentView != null) {
					Audio44788.this.timeCurrentView.setVisibility(Audio44788.this.textBlinkState ? View.VISIBLE : View.INVISIBLE);
					Audio44788.this.textBlinkState = !Audio44788.this.textBlinkState;
				}
			}
		}
	);

	/**
	 * Stopping also forces the time view back to visible; if the time view has not been looked up
	 * yet the timer is left as it is.
	 */
	private void stopTextBlink() {
		if (blinkTimer != null) {
			if (timeCurrentView != null) {
				blinkTimer.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so a pause or stop
	 * ends the chain after one more update.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();

					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this activity's playlist. valueOf throws
	 * if the STATE extra is missing or not a PlaybackState name.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.STATE");
					intent.getIntExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);

					switch (AudioService.PlaybackState.valueOf(stateName)) {
						// Preparing already shows the pause button and resets the position, so the
						// controls respond before the track actually starts.
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopTextBlink();

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						}

						// Playing refreshes duration and position and restarts the progress
						// updates through updateSeekBar.
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopTextBlink();
							break;
						}

						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							stopTextBlink();

							// A stopped player blanks its title, but the "no track" text is left
							// in place.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}

						// Paused keeps the position and blinks the current time.
						case Paused: {
							updatePlayPauseButtons(false);

							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						}
					}

					// The list is redrawn so row state indicators follow the new playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int pos = intent.getIntExtra("com.mellazo.qsas.s3rawy.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
				} else if ("com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes "no track". While the player is stopped and a title
					// other than "no track" is shown, incoming text is replaced by an empty title.
					String text = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.NOW_PLAYING_TEXT");

					if (text != null && text.length() != 0) {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				} else if ("com.mellazo.qsas.s3rawy.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mellazo.qsas.s3rawy.broadcast.ERROR".equals(action)) {
					String errorMsg = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.ERROR_MESSAGE");

					if (errorMsg != null) {
						setTrackTitle(errorMsg);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mellazo.qsas.s3rawy.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with what is on disk and what the
	 * player is doing. The activity field must be set before execute; the Boolean result says
	 * whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio44788 activity;

		@Override
		protected final void onPostExecute(Object resultObj) {
			// onPostExecute runs on the UI thread, so the adapter is notified there; a cancelled
			// task skips it.
			boolean needDataSetChange = (Boolean) resultObj;

			if (!isCancelled()) {
				if (needDataSetChange) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Uses the associated activity's state; the parameters are unused.
			boolean needDataSetChange = false;
			Playlist playlist = activity.playlist;
			AudioService player = activity.audioService;

			// Nothing is done without a playlist and a bound cache service. Downloads of queued
			// tracks start only on Wi-Fi.
			if (playlist != null && activity.cacheService != null) {
				boolean downloadCache = isExternalStorageMounted();
				boolean downloadEnabled = NetworkState.isWifi();
				AudioItem currentTrack;
				boolean currentPlaylist;

				if (player != null) {
					currentPlaylist = playlist.isSamePlaylist(player.getPlaylist());
					// Outside the service's playlist no track counts as current; isCurrentTrack is
					// always used together with currentPlaylist.
					currentTrack = currentPlaylist ? player.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();

					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem track = playlist.getItem(i);

						if (track != null) {
							String fromUrl = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentTrack);

							if (activity.cacheService.hasItem(fromUrl)) {
								CacheItem item = activity.cacheService.getItem(fromUrl);

								// A pinned entry stays pinned only while storage is mounted and
								// its file exists; otherwise it is unpinned.
								if (item.pinned) {
									boolean pin = downloadCache;

									if (pin) {
										pin = activity.isCachedFileAvailable(item.fileName);
									}

									if (!pin) {
										// Manually pinned files are only saved if
										// storage is mounted and the file is available
										activity.cacheService.setPinned(fromUrl, false);
										needDataSetChange = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean pin = downloadCache;

									if (pin) {
										pin = activity.isCachedFileAvailable(item.fileName);
									}

									if (pin) {
										activity.cacheService.setPinned(fromUrl, true);
									} else {
										activity.cacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
									}
									needDataSetChange = true;
								}

								CacheItem.CacheState status = item.state;

								// Queued items start downloading only for downloadable tracks that
								// are not live streams.
								if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable()) {
										if (!track.type.isLiveStream()) {
											activity.cacheService.downloadFile(track.uri);
										}
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									boolean markStopped = true;

									if (currentPlaylist && isCurrentTrack) {
										markStopped = false;
									}

									if (markStopped) {
										activity.cacheService.setStatus(fromUrl, CacheItem.CacheState.STOPPED);
										needDataSetChange = true;
									}
								}
							}

							// The current track's state is taken from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused. In any other state the
							// loop moves on without flagging a redraw.
							if (currentPlaylist && isCurrentTrack) {
								if (player.isPlaying()) {
									activity.cacheService.setStatus(
										fromUrl,
										player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING
									);
								} else if (player.isPaused()) {
									activity.cacheService.setStatus(
										fromUrl,
										CacheItem.CacheState.PAUSED
									);
								} else {
									continue;
								}
								needDataSetChange = true;
							} // (currentPlaylist && isCurrentTrack)
						} // (track != null)
					} // (track : playlist)
				} else { // (activity.audioService != null)
					// Without a connected player only the pin and downloaded checks run; playback
					// states are left untouched.
					int trackCount = playlist.size();

					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem track = playlist.getItem(i);

						if (track != null) {
							String fromUrl = track.uri;

							if (activity.cacheService.hasItem(fromUrl)) {
								CacheItem item = activity.cacheService.getItem(fromUrl);

								if (item.pinned) {
									boolean pin = downloadCache;

									if (pin) {
										pin = activity.isCachedFileAvailable(item.fileName);
									}

									if (!pin) {
										// Manually pinned files are only saved if
										// storage is mounted and the file is available
										activity.cacheService.setPinned(fromUrl, false);
										needDataSetChange = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean pin = downloadCache;

									if (pin) {
										pin = activity.isCachedFileAvailable(item.fileName);
									}

									if (pin) {
										activity.cacheService.setPinned(fromUrl, true);
									} else {
										activity.cacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
									}
									needDataSetChange = true;
								} // (item.pinned)
							} // (activity.cacheService.hasItem(fromUrl))
						} // (track != null)
					} // (track : playlist)
				} // (activity.audioService != null)
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return needDataSetChange;
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist, apply the activity's modes,
	 * hand it to the service and refresh the list and icons; LOADED also saves it and refreshes
	 * the player controls. NOT_LOADED falls back to expanding the playlist. EXPANDED and an
	 * ERROR_EXPANDING status hide the refresh action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playlistsSame;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist tempPlaylist;

			if ("com.mellazo.qsas.s3rawy.Audio44788.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Compared against the playlist held before replacement. It is true when the
				// service has no playlist and false without a service, so the later audioService
				// dereference only runs with a connected service.
				if (audioService != null) {
					if (audioService.getPlaylist() != null) {
						playlistsSame = audioService.getPlaylist().isSamePlaylist(playlist);
					} else {
						playlistsSame = true;
					}
				} else {
					playlistsSame = false;
				}

				// Read before the playlist is replaced, so the stored preferences, not the loaded
				// file, decide the modes.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				tempPlaylist = Audio44788_PlaylistManager.getCurrentPlaylist();

				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is written back at once through the manager service.
					savePlaylist();

					if (playlistsSame) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();

					// Restarts the blinking time display when the adopted playlist is paused in
					// the service.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mellazo.qsas.s3rawy.Audio44788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mellazo.qsas.s3rawy.Audio44788.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					if (audioService.getPlaylist() != null) {
						playlistsSame = audioService.getPlaylist().isSamePlaylist(playlist);
					} else {
						playlistsSame = true;
					}
				} else {
					playlistsSame = false;
				}

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				tempPlaylist = Audio44788_PlaylistManager.getCurrentPlaylist();

				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playlistsSame) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.mellazo.qsas.s3rawy.Audio44788.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mellazo.qsas.s3rawy.Audio44788.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS");

				if (status != null) {
					// valueOf throws if the status extra is not a PlaylistStatus name; statuses
					// other than ERROR_EXPANDING are ignored.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}

						default: {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public final void onItemClick(int playlistIndex) {
		// Negative indices, which come with no position, are ignored.
		if (playlistIndex < 0) {
			return;
		}
		playTrack(playlistIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Offers info (group 6), ringtone (1), notification sound (2), alarm sound (3) and share (4)
	 * for a valid index. The ringtone item also needs telephony. A null track still gets the menu
	 * under a generic header, just without the info item.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int playlistIndex) {
		if (playlist != null && playlist.isValidIndex(playlistIndex)) {
			AudioItem track = playlist.getItem(playlistIndex);

			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Context items carry the action in the group id and the track's playlist index in the item
	 * id, as added by onCreateTrackMenu. So here playlistIndex holds the action code and menuId
	 * holds the playlist index. An item id of -1 is passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int menuId = item.getItemId();

		if (menuId != -1) {
			final int playlistIndex = item.getGroupId();

			switch (playlistIndex) {
				// The progress dialog does the work: onPrepareDialog starts the fetch for
				// pendingTrack and later swaps in the info dialog.
				case 6: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(menuId);

						if (track != null) {
							pendingTrack = track;
							showDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
						}
					}
					break;
				}

				// Cases 1 to 3 share one chain: WRITE_SETTINGS first through the system settings
				// screen, then storage access, and finally setRingtone with the type tied to the
				// code.
				case 1: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, menuId);
						} else {
							requestWriteSettingsPermission(1, menuId);
						}
					}
					break;
				}

				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, menuId);
						} else {
							requestWriteSettingsPermission(2, menuId);
						}
					}
					break;
				}

				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, menuId);
						} else {
							requestWriteSettingsPermission(3, menuId);
						}
					}
					break;
				}

				// Shares a text built from the track through ACTION_SEND; the app name is the
				// fallback text.
				case 4: {
					if (shareEnabled) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem track = playlist.getItem(menuId);

							if (track != null) {
								String trackDesc = describeTrack(track);

								if (trackDesc.length() == 0) {
									trackDesc = getString(
										R.string.listening_to,
										AppInfo.getName(this, appTitleResId)
									);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDesc);
							} else {
								Toast.makeText(Audio44788.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio44788.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}

				// Downloads the track and plays it once finished. The play intent carries the
				// index, player type, playlist id, manager prefix, the title if any, and a
				// PendingIntent that reloads the saved playlist, so the service can rebuild the
				// list. Both PendingIntents use fresh request ids from RequestIds, so neither
				// replaces the other.
				case 11: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(menuId);

						if (track != null) {
							if (track.isDownloadable()) {
								if (!track.type.isLiveStream()) {
									int requestId = RequestIds.next();
									PendingIntent autoPlayIntent;
									Intent playIntent;
									Intent getPlaylistIntent;

									playIntent = new Intent("com.mellazo.qsas.s3rawy.audio.action.PLAY", null, this, AudioService.class);
									playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", menuId);
									playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
									if (playlist != null) {
										playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_ID", playlist.id);
									}

									playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_MANAGER_PREFIX", Audio44788_PlaylistManager.getActionPrefix());

									if (track.title != null && !track.title.isEmpty()) {
										playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.TITLE", track.title);
									}

									// Be sure to use separate request IDs when creating PendingIntents
									getPlaylistIntent = Audio44788_PlaylistManager.createLoadIntent(this, "Audio44788_playlist.json");
									playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIds.next(), getPlaylistIntent, 0));

									autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
									if (autoPlayIntent != null) {
										// With a bound cache service the download starts directly;
										// otherwise the same request is sent to the cache service
										// as a start intent.
										if (cacheService != null) {
											cacheService.download(track.uri, false, true, autoPlayIntent);
										} else {
											Intent intent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", track.uri);
											intent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", true);
											intent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY_INTENT", autoPlayIntent);
											startService(intent);
										}
										getEventName();
										getActivityTitleForAnalytics();
									} else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					break;
				}

				// Plain download without autoplay, through the bound service if present or a
				// DOWNLOAD start intent otherwise; live streams and non-downloadable tracks are
				// skipped.
				case 12: {
					Intent intentService = null;

					if (playlist != null) {
						AudioItem track = playlist.getItem(menuId);

						if (track != null) {
							if (track.isDownloadable()) {
								if (!track.type.isLiveStream()) {
									if (cacheService != null) {
										cacheService.downloadFile(track.uri);
									} else {
										intentService = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intentService.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", track.uri);
										intentService.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", false);
									}
								}
							}
						}
					}

					if (intentService != null) {
						startService(intentService);
					}
					break;
				}

				// Cancelling needs the bound cache service; without it nothing happens.
				case 13: {
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem track = playlist.getItem(menuId);

							if (track != null) {
								cacheService.cancelDownload(track.uri);
							}
						}
					}
					break;
				}

				// Both codes play the selected track.
				case 14:
				// Fall through
				case 15: {
					playTrack(menuId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service holds.
				case 16: {
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent intentService = new Intent(audioService.getPauseAction(), null, Audio44788.this, audioService.getClass());
							startService(intentService);
						}
					}
					break;
				}

				case 17: {
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent intentService = new Intent(audioService.getStopAction(), null, Audio44788.this, audioService.getClass());
							startService(intentService);
						}
					}
					break;
				}

				// For the current track of the service's playlist this seeks back to the start; in
				// any case with a cache service the track's cache priority is set to 0 and the
				// list redrawn.
				case 18: {
					boolean needDatasetChanged = false;

					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setPriority(playlist.getUri(menuId), 0);
							}
							needDatasetChanged = true;
						} else if (cacheService != null) {
							cacheService.setPriority(playlist.getUri(menuId), 0);
							needDatasetChanged = true;
						}

						if (needDatasetChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				// Deletes the cached copy, through the bound service or a DELETE start intent.
				case 19: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(menuId);

						if (track != null) {
							Intent intentService = null;

							if (cacheService != null) {
								cacheService.deleteCached(track.uri);
							} else {
								intentService = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intentService.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", track.uri);
							}

							if (intentService != null) {
								startService(intentService);
							}
						}
					}
					break;
				}

				default: {
					return super.onContextItemSelected(item);
				}
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	/**
	 * Named preferences that hold the shuffle and repeat modes; the scroll position and player
	 * state go to getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mellazo.qsas.s3rawy.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
	 * position. With a connected service a pending autoplay track, or track 0 when restoring, is
	 * played only if the service is stopped, or paused on another playlist. Without a service both
	 * pending values stay for onServiceConnected.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio44788));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore scroll position for current page
			//
			restoreScrollPosition();

			if (playlist != null && audioService != null) {
				if (pendingAutoPlayTrack >= 0) {
					Playlist tempPlaylist = audioService.getPlaylist();
					boolean samePlaylist = playlist.isSamePlaylist(tempPlaylist);

					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(pendingAutoPlayTrack);
					}
					// The autoplay request is dropped even when it was not played, so it is never
					// retried.
					pendingAutoPlayTrack = -1;
				} else if (restorePending) {
					Playlist tempPlaylist = audioService.getPlaylist();
					boolean samePlaylist = playlist.isSamePlaylist(tempPlaylist);

					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
				} else {
					// Nothing pending, so restorePending has no need to be cleared.
					return;
				}
				restorePending = false;
			}
		}
	}

	/**
	 * The starting playlist is handed over through setCurrentPlaylist before the service starts,
	 * so the service can pick it up. SAVE_AFTER_EXPANDING makes the service write the result to
	 * the same file that loadPlaylist reads.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44788.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio44788_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		// Uses the same playlist name as the one built from resources in onCreate.
		expander.name = "Audio44788/playlist_10";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist startingPlaylist = expander.build();
		Audio44788_PlaylistManager.setCurrentPlaylist(startingPlaylist);
		intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44788_track_files);
		intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44788_track_titles);
		intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44788_track_descriptions);
		intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44788_track_types);
		intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44788_playlist.json");
		intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The refresh action animates until an EXPANDED broadcast or an ERROR_EXPANDING status
		// hides it.
		showRefreshAction();
	}

	/**
	 * Uses the activity's own preferences, written by savePositionState; position 0 when nothing
	 * is saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current index.
	 */
	private void savePositionState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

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
	 * If the menu item does not exist yet, progressActive stays true so onCreateOptionsMenu can
	 * replay the animation.
	 */
	private void showRefreshAction() {
		progressActive = true;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		}
	}

	/**
	 * Clears the request even when there is no menu item, so nothing is replayed later.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio44788_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio44788_activity_title);

		{
			// Inflates the player controls into the stub before any button lookup; the buttons
			// below exist only after this.
			ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

			if (stub != null) {
				stub.setLayoutResource(R.layout.music_controls);
				stub.setInflatedId(View.NO_ID);
				View inflated = stub.inflate();

				if (inflated == null) {
					stub.setVisibility(View.GONE);
				}
			}

			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}

			if (playButton != null) {
				playButton.setOnClickListener(Audio44788.this);
			}

			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}

			if (pauseButton != null) {
				pauseButton.setOnClickListener(Audio44788.this);
			}

			ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

			if (prevButton != null) {
				prevButton.setOnClickListener(Audio44788.this);
			}

			ImageButton nextButton = (ImageButton) findViewById(R.id.next);

			if (nextButton != null) {
				nextButton.setOnClickListener(Audio44788.this);
			}

			ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

			if (shuffleButton != null) {
				shuffleButton.setOnClickListener(Audio44788.this);
			}

			ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

			if (repeatButton != null) {
				repeatButton.setOnClickListener(Audio44788.this);
			}
		}

		{
			// The layout must contain the recycler view; later code uses it without null checks.
			recyclerView = (RecyclerView) findViewById(R.id.recycler);
			recyclerView.setHasFixedSize(true);
			layoutManager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(layoutManager);
		}

		if (appTitleResId == -1) {
			appTitleResId = AppInfo.getDefault(this);
		}
		boolean showProgressDialog = false;

		// The restored title is shown at once, before any service connection.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrack != null) {
				showProgressDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// Autoplay comes only from a fresh launch, so recreation after rotation does not start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		restorePending = false;

		// While the manager is already loading or expanding, no new request is made; its broadcast
		// will still reach the receiver registered in onStart.
		if (!Audio44788_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist is loaded from the saved file, with expansion as fallback;
			// otherwise it is built directly from the resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio44788_track_types, R.array.Audio44788_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a cached playlist up to one day (86400000 ms) old,
				// unless a track info dialog is being restored
				long maxAgeMs = 86400000;

				if (showingTrackInfo || showProgressDialog) {
					maxAgeMs = 0;
				}
				loadPlaylist(maxAgeMs);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.name = "Audio44788/playlist_10";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(
					this,
					R.array.Audio44788_track_files,
					R.array.Audio44788_track_titles,
					R.array.Audio44788_track_descriptions,
					R.array.Audio44788_track_types
				);
				resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio44788_track_types, R.array.Audio44788_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio44788_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// The volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		{
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			if (display != null) {
				lastRotation = display.getRotation();
			}
		}

		// -1 makes applyThemeColors derive the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view, so reopening after recreation
		// returns to the same spot.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Binds the audio service unless a binding is live or pending, binds the cache service every
	 * time (onStop unbinds it every time), and registers each receiver only if not yet registered.
	 * All three receivers use the local broadcast manager, so only broadcasts sent inside this app
	 * arrive.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent intentBind = new Intent("com.mellazo.qsas.s3rawy.audio.action.START", null, Audio44788.this, AudioService.class);
				intentBind.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
				bindService(intentBind, serviceConnection, BIND_AUTO_CREATE);
			}
		}
		bindService(new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.START", null, Audio44788.this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Register the broadcast receivers
		//
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED");
			filter.addAction("com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED");
			filter.addAction("com.mellazo.qsas.s3rawy.broadcast.TRACK_CHANGED");
			filter.addAction("com.mellazo.qsas.s3rawy.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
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
			IntentFilter filter = new IntentFilter("com.mellazo.qsas.s3rawy.Audio44788.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mellazo.qsas.s3rawy.Audio44788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mellazo.qsas.s3rawy.Audio44788.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mellazo.qsas.s3rawy.Audio44788.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mellazo.qsas.s3rawy.Audio44788.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved whenever the activity leaves the foreground.
		savePositionState();
		retainingConfig = false;
	}

	/**
	 * A previously expanded playlist is expanded again, and a saved one reloaded if it is under a
	 * day old; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio44788_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * A playlist the manager is not already saving is written before the activity goes to the
	 * background. The sync task is cancelled and the services unbound. The cached views are dropped, and the next
	 * start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio44788_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding while a bind is still pending also cancels it; both flags are cleared so
		// onStart binds afresh.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The cache service was bound in every onStart, so it is unbound unconditionally here.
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

		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// A running info fetch is cancelled so its callback finds no pending task.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		// Dropping the service reference keeps later callbacks from using it after destruction.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();

			// Play hands the activity's playlist to the service and plays its current index, or 0
			// with no playlist.
			if (id == R.id.play) {
				Intent intent = null;

				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, Audio44788.this, audioService.getClass());
					intent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio44788.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio44788.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, previous and next go to the service;
				// otherwise only the activity's selection moves and the list is redrawn.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio44788.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio44788.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio44788.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio44788.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The on-screen button toggles between the two shuffle modes.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, one track, all tracks, then back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				// WRITE_SETTINGS is granted in the system settings screen; resume the
				// pending request if it was granted, otherwise drop it.
				if (canWriteSettings()) {
					if (permissionRequestCode != -1) {
						if (ringtoneType != -1) {
							requestStoragePermission(permissionRequestCode, ringtoneType);
						}
					}
				} else {
					permissionRequestCode = -1;
					ringtoneType = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Track info sections with empty text are hidden together with their heading and divider.
	 * showTrackInfo always empties artist, album and year, so those rows stay hidden for a stream.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// The info dialog is refilled from the saved text fields every time it is shown, and the
		// description's scroll offset is reapplied after layout.
		if (id == DIALOG_TRACK_INFO_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							scrollView.post(
								new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS_ID) {
			// Runs each time the progress dialog is shown, so the fetch is started here, both
			// after a menu choice and after recreation.
			AudioItem track = pendingTrack;

			if (track != null) {
				// Restore pending task, both for configuration changes and for
				// manually-selected items.
				if (track.type.isLiveStream()) {
					String streamUrl = track.uri;

					// Make sure it's a new request
					if (hasNewHtml(streamUrl)) {
						pendingTrack = track;
						// Audio44788StreamInfoListener remembers a failing stream so it is not asked again.
						StreamMetadataTask task = new StreamMetadataTask(new Audio44788StreamInfoListener(this, track));
						pendingTask = task;
						task.execute(new String[]{streamUrl});
					} else {
						describeAndShow(track, ShoutcastInfo.empty());
					}
				} else {
					pendingTrack = track;
					// Audio44788TrackInfoListener shows the artist, album and year tags.
					AudioInfoListener callback = new Audio44788TrackInfoListener(this, track);
					if (track.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						pendingTask = assetTask;

						try {
							String filename = track.uri;
							// Asset tracks are opened relative to the playlist folder when it has
							// one. For example, folder "a" and url "b.mp3" give "a/b.mp3". An
							// unreadable asset shows only the track's own title and description.
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							// openFd throws IOException for an asset it cannot open, which leads
							// to the catch below.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingTrack = null;

							if (handler != null) {
								handler.post(new Audio44788InfoWithoutTagsRunnable(this, track));
							}
						}
					} else {
						RemoteMetadataTask task = new RemoteMetadataTask(callback);
						pendingTask = task;
						task.execute(new String[]{track.uri});
					}
				}
			} else {
				// With no pending track, there is nothing to fetch, so the progress dialog is
				// removed and the user told.
				if (handler != null) {
					handler.post(new Audio44788TrackInfoFailedRunnable(this));
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			// Activity dialogs are created once per id and reused until removeDialog; the inflated
			// view is kept so onPrepareDialog and onSaveInstanceState can reach it.
			case DIALOG_TRACK_INFO_ID: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(
						android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int button) {
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
					)
					.create();
				break;
			}

			case DIALOG_TRACK_INFO_PROGRESS_ID: {
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next show creates a
				// new one. If no task is pending, the dialog is simply dismissed.
				dialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface d) {
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingTrack = null;
								removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
							}
						}
					}
				);
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleTextColor) {
		// A color of -1 leaves the control background as it is; the text color is applied either
		// way.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleTextColor);
	}

	/**
	 * Without a title text color the accent is the text color of the toolbar theme; the tint is
	 * the theme's secondary color derived from the accent. Both are then painted onto the
	 * controls, with shuffle and repeat using the tint.
	 */
	private void applyThemeColors(final int titleTextColor) {
		if (titleTextColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			accentColor = titleTextColor;
		}
		tintColor = accentColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getSecondaryColor(
				ThemeUtils.getThemedContext(this, toolbarTheme),
				accentColor
			);
		}

		{
			final ImageView playIcon = (ImageView) findViewById(
				R.id.play
			);

			if (playIcon != null) {
				playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			final ImageView playIcon = (ImageView) findViewById(
				R.id.pause
			);

			if (playIcon != null) {
				playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			final TextView trackTitleView = (TextView) findViewById(
				R.id.track_title
			);

			if (trackTitleView != null) {
				trackTitleView.setTextColor(accentColor);
			}
		}
		{
			final TextView trackTitleView = (TextView) findViewById(
				R.id.time_current
			);

			if (trackTitleView != null) {
				trackTitleView.setTextColor(accentColor);
			}
		}
		{
			final ImageView rewindIcon = (ImageView) findViewById(
				R.id.prev
			);

			if (rewindIcon != null) {
				rewindIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			final ImageView fastForwardIcon = (ImageView) findViewById(
				R.id.next
			);

			if (fastForwardIcon != null) {
				fastForwardIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);

			if (shuffleButton != null) {
				shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

			if (repeatButton != null) {
				repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			final TextView totalTimeView = (TextView) findViewById(
				R.id.time_total
			);

			if (totalTimeView != null) {
				totalTimeView.setTextColor(accentColor);
			}
		}
	}

	/**
	 * The share action is pinned to the toolbar when enabled. The refresh item is kept only when
	 * needRefreshAction is set, and a refresh requested before the menu existed is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressActive) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();

			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int selectedItemId;

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					selectedItemId = R.id.shuffle_mode_off;
				} else {
					selectedItemId = R.id.shuffle_mode_on;
				}
				MenuItem selectedItem = shuffleMenu.findItem(selectedItemId);

				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();

			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selectedItemId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case OFF: {
						selectedItemId = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK: {
						selectedItemId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						selectedItemId = R.id.repeat_mode_all;
						break;
					}

					default: {
					}
				}
				MenuItem selectedItem = repeatMenu.findItem(selectedItemId);

				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				handled = true;
				Toast.makeText(Audio44788.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			// Repeat changes from the menu need a playlist; shuffle changes below do not.
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all: {
				final int itemId = item.getItemId();

				if (playlist != null) {
					handled = true;

					Playlist.RepeatMode repeatMode;

					if (itemId == R.id.repeat_mode_all) {
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					} else if (itemId == R.id.repeat_mode_single) {
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
					} else {
						repeatMode = Playlist.RepeatMode.OFF;
					}
					setRepeatMode(repeatMode, null);
				}
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.share: {
				handled = true;

				String trackDesc = "";

				// With a current track in the service, its now-playing text becomes the share
				// text, plus the URI for remote tracks. Otherwise the activity's current playlist
				// item is described; with nothing at all, the app name is used.
				if (audioService != null && audioService.hasTrack()) {
					// For radio streams, this will be the information provided in the current track's metadata.
					trackDesc = audioService.getNowPlayingText();

					if (trackDesc != null && trackDesc.length() > 0 && !trackDesc.equals(getString(R.string.no_track))) {
						trackDesc = getString(R.string.listening_to, trackDesc);
					} else {
						trackDesc = "";
					}
					AudioItem track = audioService.getCurrentItem();

					if (track != null) {
						if (track.isRemote()) {
							if (trackDesc.length() > 0) {
								trackDesc += " ";
							}
							trackDesc += track.uri;
						}
					}
				} else {
					if (playlist != null) {
						AudioItem selectedTrack;

						if (playlist.getCurrentIndex() != -1) {
							selectedTrack = playlist.getCurrentItem();
							trackDesc = describeTrack(selectedTrack);
						}
					}
				}

				if (trackDesc.length() == 0) {
					trackDesc = getString(R.string.listening_to, AppInfo.getName(this, appTitleResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDesc);
				startActivity(intent);
				break;
			}

			case R.id.refresh: {
				handled = true;
				// The scroll position is saved before the playlist is expanded again, so it is
				// restored after the reload.
				savePositionState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.stop: {
				handled = true;

				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio44788.this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			default: {
				break;
			}
		}
		// Items handled here return true; anything else goes to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}
}
