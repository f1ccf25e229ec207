/*
 * Shows a fixed audio playlist as a scrolling list with play, pause, skip, seek, shuffle and
 * repeat controls, and drives playback through a bound AudioService. onStart binds AudioService
 * and AudioCacheService and registers three local broadcast receivers. onStop saves an expandable
 * playlist, cancels the cache sync, unbinds and unregisters, so code that needs a service runs
 * only between those two calls. The playlist is either built at once from the track resource
 * arrays or loaded and expanded by Audio44790_PlaylistManager, whose broadcasts replace the
 * playlist field, redraw the list and pass the list to the service. Row context menus set a track
 * as a system sound through SetRingtoneService after permission checks, share text, open a track
 * info dialog fed by background metadata tasks, or send requests to the cache service, while
 * CacheSyncTask matches each track's cache state to the files on storage and to the player.
 */
package com.mellazo.qsas.s3rawy;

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
import android.support.v4.view.MenuItemCompat;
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
 * Screen for one fixed playlist, built from the Audio44790_track_* resource arrays. It binds to
 * AudioService for playback and listens for local broadcasts from the audio service, the ringtone
 * service and Audio44790_PlaylistManager. From these it keeps the list, seek bar, time labels and
 * shuffle and repeat indicators in step. Shuffle and repeat modes persist in the shared
 * "com.mellazo.qsas.s3rawy.AudioActivity" preferences; the list position and player state go to
 * this activity's own preferences.
 */
public class Audio44790 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackMenuListener {

    /**
     * Static flag set to true at class load.
     */
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Last primary toolbar color other than -1 given to onToolbarSwatchReady; it is painted as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Copy of the text last given to setTrackTitle. updatePlaybackUi and the stopped-state
     * handling compare it with the no_track string, and it is saved and restored so the title
     * comes back after recreation.
     */
    private String statusText;
    /**
     * Set when audioConnection connects and cleared only in onDestroy. Almost every playback path
     * checks it for null because it is absent until the first binding completes.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * a second registration from happening.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds the boolean returned by bindService for the cache service, and the connection
     * callbacks also set it. onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    /**
     * Cache service instance taken from the binder in cacheConnection. While it is null, cache
     * actions fall back to sending start commands to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Receiver for the ringtone service results; same register and unregister cycle as
     * audioReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receiver for Audio44790_PlaylistManager broadcasts; it is what replaces the playlist after a
     * load or expansion.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * LocalBroadcastManager obtained in onCreate; all three receivers are registered on it, so
     * only broadcasts sent inside this app through it reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is started each time the cache service connects, and onStop cancels and drops it.
     */
    private Audio44790.CacheSyncTask cacheTask;
    // Fields for Track Info:
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is reset to 0 for a newly shown track,
     * read from the live scroll view in onSaveInstanceState and reapplied when the description is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo texts are filled by fillTrackInfo, read by onPrepareDialog for dialog 2 and
     * saved in the instance state. fillTrackInfo always blanks artist, album and year, so those
     * sections stay hidden unless a restored state carries values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog
     * to start the fetch, and saved as a Parcelable so a recreated activity can tell that a fetch
     * was under way.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch. It is kept so the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * URL that isDifferentFromLast compares against: a live stream with this URL skips the network
     * fetch and shows empty info. Being volatile, a write on any thread is visible to later reads
     * on the main thread.
     */
    volatile String lastBadHtml;
    // Saved fields
    private boolean playlistExpandable;
    /**
     * Asks the next service connection or list refresh to play track 0. Each consumer clears it
     * once it acts, and onCreate sets it false.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained;
    // Fields
    protected RecyclerView recyclerView;
    /**
     * Linear layout manager for the list; restoreListPosition scrolls it and saveListState reads
     * the first fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;
    // Saved Refresh Button state
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was asked for before the refresh menu item existed.
     * onCreateOptionsMenu replays the request, and the flag survives recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh action stays in the options menu; set when the playlist can be
     * expanded.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog (id 2) is open. The dialog's OK and cancel listeners clear
     * it, and when it is set onCreate asks the manager for a load with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It is replaced by the manager's broadcasts, or by the service's
     * own object when both describe the same playlist, in which case the activity and the service
     * share one instance.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheHandle;
    /**
     * The seek bar, time labels, title and play/pause buttons are looked up lazily and cached;
     * onStop drops seekBar and titleView so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts as -1; onCreate fills it from AppInfo.getDefault, and it supplies the app name for
     * the fallback share text.
     */
    int appTitleResId = -1;
    /**
     * Sound type waiting for a permission (1 ringtone, 2 notification, 3 alarm), or -1 when none.
     * The same value is used as the requestPermissions request code, which is how
     * onRequestPermissionsResult knows which type to set.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist index waiting for a permission, or -1. It pairs with pendingPermissionCode, and
     * every path that gives up clears both.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already on
     * screen.
     */
    private Toast toast = null;
    /**
     * Main tint for the play, pause, skip buttons, title and time labels, and for active mode
     * indicators; applyToolbarColors replaces it.
     */
    private int themeColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; applyToolbarColors derives it from
     * themeColor through the toolbar theme.
     */
    private int secondaryColor = -536870913;
    /**
     * Becomes true in onServiceConnected; playTrack binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind in progress so onStart and playTrack do not bind twice; onStop unbinds when
     * either this or serviceBound is set.
     */
    private boolean serviceBinding = false;
    /**
     * These allow flags decide which context menu entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts on a selection.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blink tick. A tick that sees true shows the current time label and one that
     * sees false hides it, so starting from false the first tick hides the label and the second
     * shows it.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     * showTrackInfo and the metadata error paths post through it so dialog calls run on that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra on a fresh start, otherwise -1. The first of
     * onServiceConnected or refreshList that can act on it plays it and resets it to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Runs once the AudioService binding completes: it refreshes the controls, starts the blink
     * when this list is paused, reconciles playlists with the service and plays any pending launch
     * track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder carries a reference to the service instance, so the cast works only when
            // AudioService returns a ServiceBinder.
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            // Update the current track title and time controls
            updatePlaybackUi();
            isVerboseLogging();

            // If paused, start blinking
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // Three cases: the service already holds the same playlist, so the activity adopts the
            // service's object; the service has no playlist or an empty one, so it gets the
            // activity's; or it is playing a different non-empty list, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same as the current playlist: use the service's copy
                        playlist = servicePlaylist;
                        // startPosition 0 makes the next track start from its beginning. Auto
                        // resume is set from isCachingEnabled, which returns false, so it ends up
                        // off.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(isCachingEnabled());
                        isCachingEnabled();

                        // The adapter is pointed at the adopted object as well, so rows and
                        // playback read the same playlist instance.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist receives the activity's list, so the
                    // play, pause and skip controls have something to act on.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isCachingEnabled());
                }
                isCachingEnabled();
                // A launch track index takes priority over autoPlayFirst. Both are cleared after
                // use so a later reconnection does not start playback again.
                if (pendingTrackIndex >= 0) {
                    // The track index was provided in extras
                    playTrack(pendingTrackIndex);
                    pendingTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // Just play the first track
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Runs even without a playlist, so the indicators still show the modes saved in
            // preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected - that is, its process crashed.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.mergeAndDelete("Audio44790_cache.dat");
            isCachingEnabled();

            // Sync the playlist with the cache
            cacheTask = new CacheSyncTask();
            // The task reads the playlist, the services and the cache helper through this field,
            // so it has to be set before execute.
            cacheTask.activity = Audio44790.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected - that is, its process crashed.
            cacheBound = false;
            cacheHandle = null;
            isCachingEnabled();
        }
    };
    /**
     * Makes the current time label flash while paused: startTimeBlink starts the timer and
     * stopTimeBlink stops it and forces the label visible. Nothing happens while the label has not
     * been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. It writes the position to the seek bar and
     * time label and posts itself again only while isPlaying is true, so the loop ends on its own
     * after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 means the service has no position; the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                isVerboseLogging();
            }
        }
    };

    /**
     * Builds the share sentence for a track. The title is followed by a parenthesized list of
     * artist, album and year with missing parts skipped, then the URI for remote items; without a
     * title the bare URI is used. Example: title "Song", artist "A", no album, year "1999" gives
     * "Song (A, 1999)". The result is always formatted through listening_to, with an empty
     * argument for a null item or one with neither title nor URI.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their URI appended after a space, so the shared text includes
                // where the audio lives.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * First step of setting a track as a system sound. It records the type and index, then either
     * runs setSoundAs at once when external storage writing is granted, or asks for that
     * permission, showing a rationale dialog first when the platform says one is needed. Menu type
     * 3 maps to setSoundAs type 4, the alarm code in getSoundTypeName. The pending pair is cleared
     * after a direct run or a refusal, and stays set while a request is out so
     * onRequestPermissionsResult can use it.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingPermissionCode = type;
        pendingPermissionRequest = position;
        // A result other than 0, the value of PERMISSION_GRANTED, means writing is not yet
        // allowed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != 0) {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (shouldShow) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionCode equals type here, so the request
                                        // code tells the result callback which sound type to set.
                                        ActivityCompat.requestPermissions(
                                                Audio44790.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionCode);
                                        return;
                                    // The same listener serves both buttons, so anything other
                                    // than the positive button abandons the request.
                                    default: {
                                        pendingPermissionCode = -1;
                                        pendingPermissionRequest = -1;
                                        return;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionRequest = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Types other than 1 to 3 do nothing, but the pending pair is still cleared
            // afterwards.
            switch (type) {
                default:
                    break;
                case 1: {
                    setSoundAs(position, 1);
                    break;
                }
                case 2: {
                    setSoundAs(position, 2);
                    break;
                }
                case 3: {
                    setSoundAs(position, 4);
                    break;
                }
            }
            pendingPermissionCode = -1;
            pendingPermissionRequest = -1;
        }
    }

    /**
     * Asks Audio44790_PlaylistManager to load the saved playlist JSON, passing maxAge as the
     * MAX_AGE_MILLISECS extra. The answer comes back as a broadcast: PLAYLIST_LOADED adopts the
     * list, and PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mellazo.qsas.s3rawy.Audio44790.PlaylistManager.action.LOAD",
                null,
                this,
                Audio44790_PlaylistManager.class);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44790_playlist.json");
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog texts for an item. With Shoutcast info other than ShoutcastInfo.empty(),
     * the title gains the current song after a blank line, and the details list online status,
     * current and unique listeners, peak, max and bitrate, one per line. Otherwise only the item
     * title is used and the Shoutcast section stays hidden. Artist, album and year are always
     * blanked, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String details;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + info.getSongTitle() :
                    item.title;
            details = getString(info.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners,
                    info.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners,
                    info.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackInfoTitle = item.title;
            details = "";
        }
        trackInfoShoutcast = details;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Receives fetched metadata from any thread. It clears the task and pending item at once, so a
     * later onSaveInstanceState does not record a fetch that has ended, then posts the dialog swap
     * to the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // builds a fresh one through onCreateDialog.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    // A newly shown track starts at the top of its description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon tinted with secondaryColor, and SHUFFLE keeps the button's
     * current drawable and only changes the tint to themeColor. Any other value resets to the
     * plain icon in the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, updates the button,
     * saves the mode name under PLAYLIST_MODE and shows the message if one is given. The service's
     * list is shuffled again only when no activity playlist exists or the two orders differ, so a
     * list that already matches is not reshuffled away from the one on screen.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes before returning, so getShuffleMode reads the new value on the
                // next call.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * themeColor, and ALL_TRACKS the plain icon whose colorPrimary filter is replaced by the
     * themeColor filter set after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through setRepeatMode rather than through its
     * playlist. The mode is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel both call the same listener, which tells them apart by its which argument;
     * back or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows one of play and pause. Pause appears only while playing and while the service plays
     * this screen's list, so playback started elsewhere leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isProgressUpdateEnabled() {
        return true;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's cache path for it. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachedPath(filename)).exists();
    }

    /**
     * A null URL counts as not different, so a live stream without a URI skips the fetch and shows
     * empty info.
     */
    private boolean isDifferentFromLast(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Positions and durations use the units AudioService reports, which are also the seek bar's
     * units.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Used when the app may not yet change system settings. On OK it opens the system screen that
     * manages that access for this package with request code 50, and onActivityResult picks the
     * request up again. Cancel or back clears the pending pair.
     */
    private void requestWriteSettingsAccess(int type, int position) {
        pendingPermissionCode = type;
        pendingPermissionRequest = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package: URI limits the settings screen to this app.
                                intent.setData(Uri.parse("package:com.mellazo.qsas.s3rawy"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingPermissionCode = -1;
                                pendingPermissionRequest = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionRequest = -1;
                    }
                });
    }

    // Hands the loaded playlist to the audio service, keeping the current track selected
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new list exist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // When the service's list is not the activity's current one but is the same
                // playlist as the new one, the playing track is carried over to the new list. If
                // it is a different playlist altogether, the method returns without touching the
                // service.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it points at the item that is actually
                    // playing. Otherwise the playing item is looked up in the new list, first by
                    // identity and then by URI; when both fail the index stays -1, isValidIndex
                    // rejects it and the new list keeps its own current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the early return did not fire, so the service then holds
            // newPlaylist and starts any next track from the beginning.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages show nothing.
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

    private static boolean isVerboseLogging() {
        return false;
    }

    /**
     * Picks themeColor first. A swatch of -1 means none was supplied, so the toolbar theme's text
     * color is used when that theme attribute resolves; otherwise the swatch itself is used. If
     * the swatch is -1 and the theme does not resolve, themeColor keeps its previous value.
     * secondaryColor is then derived from themeColor through the same theme, and both tints are
     * pushed to the controls.
     */
    private void applyToolbarColors(int swatchColor) {
        // Get the primary Theme color and set the toolbar theme color
        if (swatchColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = swatchColor;
            }
        } else {
            themeColor = swatchColor;
        }
        // Without a toolbar theme, inactive indicators use the same color as active ones.
        secondaryColor = themeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, the device has a phone service; each failure
     * shows a long toast. type must be 1, 2 or 4 because getSoundTypeName throws on any other
     * value when a message needs it. The work itself is done by SetRingtoneService, whose result
     * comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setSoundAs(int track, int type) {
        // Check if the external storage is mounted
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure we have a valid playlist
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure we get a playlist item
        AudioItem item = playlist.isValidIndex(track) ?
                playlist.getItem(track) :
                null;
        // A null item covers both an invalid index and an empty slot in the playlist.
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Can't use live streams as ringtones, etc.
        if (item.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Can't Set ringtone unless the device has a phone service
        if (!hasPhoneService() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Set the ringtone by starting a service...
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The item, the playlist's folder and the type code travel as extras, so the service works
        // from copies of them.
        intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Looks the label up once and caches it; it is silently skipped when the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Plays the given index. It moves the playlist's current index, hands the list to the service
     * with auto resume off, and sends the play action with TRACK_INDEX. The item comes from the
     * adapter, so nothing is sent when the adapter is missing or returns no item for that index,
     * or when the service is absent. When serviceBound is false the same intent is used to bind
     * again, and the controls update when onServiceConnected runs.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            // The index moves even when playback cannot start.
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(track) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Play the audio service
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", track);
            startService(intent);

            // Reset cached title view (we let service receiver update it)
            titleView = null;

            // Update UI
            if (!serviceBound) {
                // Start as bound service to get updates
                serviceBinding = true;
                // The play intent is sent first and the bind reuses it, so the service gets the
                // play command whether or not the bind has finished.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Fixed at false. Every place that sets the service's auto resume from it therefore turns auto
     * resume off.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the setSoundAs codes to display names: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Any other code throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + String.valueOf(type));
            case 1: {
                name = getString(R.string.ringtone);
                break;
            }
            case 2: {
                name = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                name = getString(R.string.alarm_sound);
                break;
            }
        }
        return name;
    }

    /**
     * statusText is recorded even when the view is missing, so the title can be saved, restored
     * and compared with no_track later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. It publishes a playlist
     * built with the name, current modes and owner class as the manager's current playlist, then
     * sends EXPAND with the array ids and asks for a save afterwards. Refresh progress shows until
     * a PLAYLIST_EXPANDED broadcast or an ERROR broadcast with ERROR_EXPANDING hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44790.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio44790_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio44790/playlist_12";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The receiver later reads the expanded list back through getCurrentPlaylist.
        Audio44790_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio44790_track_files);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio44790_track_titles);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio44790_track_descriptions);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio44790_track_types);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44790_playlist.json");
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and otherwise gives it the current playlist, then
     * scrolls to the saved row. Once a playlist and a service exist, it plays the pending launch
     * track, or track 0 when autoPlayFirst is set, but only if the service is stopped or paused on
     * another list; a service that is playing, or paused on this same list, is left alone.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio44790));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (pendingTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: stopped, or paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(pendingTrackIndex);
                }
                // Cleared even when the track was not started, so the launch request is used only
                // once.
                pendingTrackIndex = -1;
            } else {
                // With no pending index and autoPlayFirst false, nothing more happens.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE; this file holds the PLAYLIST_MODE and REPEAT_MODE keys.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mellazo.qsas.s3rawy.AudioActivity", 0);
    }

    /**
     * The saved preference wins. getSavedRepeatMode supplies OFF as the default and returns null
     * only when there are no preferences, so the playlist and service fallbacks are reached only
     * if getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode; a missing key yields SEQUENTIAL from the saved default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no enum constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * getPreferences(0) is this activity's own private file; listIndex defaults to 0, the top row.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, the playlist's player state and its current index into
     * this activity's preferences. The layout manager returns -1 when no row is fully visible,
     * which is stored as 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Puts the seek bar and time label back to zero, looking up the seek bar if needed.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when both exist and the service holds the same playlist by isSamePlaylist, not
     * necessarily the same object. The receivers, the controls and the seek listener all use it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23, changing system settings needed no runtime grant, so true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A phone type of 0 is PHONE_TYPE_NONE. A missing TelephonyManager counts as having a phone,
     * so only a device that reports no phone type blocks ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Starts flashing the time label; stopTimeBlink ends it.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED; read-only media has a different state string and
     * does not count.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows progress. Without the item, progressPending
     * stores the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Always clears the stored request too, so a later menu build does not show progress that has
     * ended.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Resyncs every control with the service. While this list is playing and has a track, it sets
     * the seek bar's max to the duration, shows the position and both times, fills the title if
     * needed, and restarts the once-a-second poll when playing; the seek listener sends user drags
     * to the service only while this list is playing. Otherwise the controls go back to the idle
     * state, the title reads no_track, the blink stops and the rows redraw. Nothing happens when
     * the layout has no seek bar.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when none is cached or it still
                    // reads no_track, so text set by a broadcast or an error message is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The poll is only started while playing; a paused or preparing service leaves
                    // the bar where it is.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The label follows the drag even when no seek is sent to the service.
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle state, also used when another screen's playlist is playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the current playlist into the manager's shared slot and asks it to write
     * Audio44790_playlist.json; the PLAYLIST_SAVED broadcast that follows is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44790.PlaylistManager.action.SAVE", null, this,
                Audio44790_PlaylistManager.class);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44790_playlist.json");
        Audio44790_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both modes come from preferences first, as getShuffleMode and getRepeatMode resolve them.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * When the label was never looked up, the timer is left running.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A row tap plays that index; negative positions are dropped.
     */
    @Override
    public final void onItemClick(int position) {
        // Ignore it
        if (position < 0) {
            return;
        }

        // Play the track
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row index, which
     * onContextItemSelected reads back. An invalid index adds no entries, and the ringtone entry
     * also needs a phone service.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Set the context menu's header title
                menu.setHeaderTitle(item.title);

                // Offer to show track info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // Set a default title
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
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
     * Analytics title is the activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio44790_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] compatActivityClasses = getResources().getStringArray(R.array.activity_000_classes);
        return compatActivityClasses;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared parentChecker under the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        boolean result = parentChecker.isReachable(
                this,
                "material");
        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen opened with request code 50. When access is now
     * granted and a request is pending, setSoundWithPermission runs again and moves on to the
     * storage permission; otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1
                        && pendingPermissionRequest != -1) {
                    setSoundWithPermission(pendingPermissionCode,
                            pendingPermissionRequest);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionRequest = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play sends the current index, or 0 without a playlist, with
     * PLAYER_TYPE 0. Previous and next go through the service only while it plays this list;
     * otherwise they move the local playlist's index and redraw the rows. Shuffle switches between
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
     * each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // The service is given this list before the play command, so pressing play while
                // another list is loaded switches the service over to this one.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // Start the audio service
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            // Pause and stop are sent whichever list the service is playing.
            if (audioService != null) {
                // Pause the audio service
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                // Stop the audio service
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                if (audioService != null) {
                    // Skip to the previous track
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else {
                // Without playback of this list only the local selection moves.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                if (audioService != null) {
                    // Skip to the next track
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Toggle repeat mode
            switch (getRepeatMode()) {
                // OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF.
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches context menu picks by group id, with the row index in the item id. An item id of
     * -1 and unknown groups go to super. Groups 1 to 4 and 6 match onCreateTrackMenu; groups 11 to
     * 19 cache, download, cancel, play, pause, stop, restart or delete the cached file for the
     * row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Info is fetched in the background: showDialog(3) shows the progress dialog, and
        // onPrepareDialog starts the fetch for pendingItem.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem playlistItem = playlist.getItem(itemId);
                if (playlistItem != null) {
                    pendingItem = playlistItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // For sound types, access to system settings is checked before the storage permission. The
        // same code 1, 2 or 3 flows through either path and ends in setSoundAs.
        switch (groupId) {
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsAccess(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsAccess(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsAccess(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                // Start an activity to share the audio name
                if (shareAllowed) {
                    Intent intent = null;
                    int messageResId = -1;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String text = describeItem(track);
                            // If the formatted text is empty, the app name is shared instead.
                            if (text.length() == 0) {
                                // Use default description
                                text = getString(R.string.listening_to,
                                        AppInfo.getName(this, appTitleResId));
                            }
                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            messageResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageResId = R.string.error_no_playlist;
                    }
                    if (messageResId != -1) {
                        Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                // Cache and play
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(itemId);
                    // Only downloadable items that are not live streams are cached.
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        // The play and load PendingIntents each take a fresh request code from
                        // RequestIds.next. A PendingIntent with the same request code and an
                        // equal intent would be the same object, and a second request could
                        // replace the first one's extras.
                        int requestCode = RequestIds.next();
                        // The play intent names this playlist's id and the manager's action
                        // prefix, and carries a PendingIntent to reload the playlist JSON, so
                        // playback can restore the list after the download.
                        Playlist selectedPlaylist = playlist;
                        String selectedTitle = playlistItem.title;
                        Intent playIntent = new Intent(
                                "com.mellazo.qsas.s3rawy.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                        if (selectedPlaylist != null) {
                            playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_ID", selectedPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.mellazo.qsas.s3rawy.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio44790_PlaylistManager.getActionPrefix());
                        if (selectedTitle != null && !selectedTitle.isEmpty()) {
                            playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.TITLE", selectedTitle);
                        }
                        Intent loadIntent = Audio44790_PlaylistManager.createLoadIntent(this, "Audio44790_playlist.json");
                        playIntent.putExtra(
                                "com.mellazo.qsas.s3rawy.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD start command carries the same auto-play
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(playlistItem.uri, false, true, autoPlayIntent);
                            } else {
                                // Send "cache and play" request to cache service
                                Intent downloadIntent = new Intent(
                                        "com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", playlistItem.uri);
                                downloadIntent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            // Unable to cache...
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Cache
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(itemId);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        // Plain caching without auto play, again falling back to a start command
                        // when the service is not bound.
                        if (cacheService == null) {
                            // Send request to cache service
                            Intent intent = new Intent(
                                    "com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(playlistItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem playlistItem = playlist.getItem(itemId);
                    if (playlistItem != null) {
                        cacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop from the row menu act only when that row is the current track of
                // the list the service is playing.
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            }
            case 18: {
                // Restart
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The playing row seeks to 0 and its cache priority is set to 0. For any other
                    // row only the priority changes, and only while the cache service is bound;
                    // rows redraw only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        // The selected file is being played: seek to 0
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPriority(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete cached file
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(itemId);
                    if (playlistItem != null) {
                        // Delete the row's cached file, directly or through a DELETE start
                        // command.
                        if (cacheService == null) {
                            // Send delete request to cache service
                            Intent intent = new Intent(
                                    "com.mellazo.qsas.s3rawy.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCached(playlistItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the music controls, wires every button to onClick, sets up the list and restores
     * saved state. It then chooses how to get the playlist: wait for a manager already at work,
     * ask the manager to load the saved JSON, or build the list at once from resources for a
     * playlist that cannot be expanded. Finally it sets the volume stream, loads the ad and
     * applies default colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before onStart runs, which registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity's title
        setToolbarTitle(R.string.Audio44790_activity_title);

        // Inflate the stub for the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Inflated id NO_ID keeps the id given by the music_controls layout itself on the inflated
        // root, which onToolbarSwatchReady looks up as a LinearLayout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Hide the layout
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the RecyclerView list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // onCreate calls methods on the list directly, so the audio_main layout must contain the
        // recycler view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fallback app title resource for share text.
        if (appTitleResId == -1) {
            appTitleResId = AppInfo.getDefault(this);
        }

        // Restore state
        boolean restoreTrackInfo = false;
        // Restores dialog and title state; the keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a fetch was in progress, which forces a maxAge of 0 below.
            restoreTrackInfo = (pendingItem != null);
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launch extra is read only on a fresh start, so a recreated activity does not replay
        // the track.
        if (intent != null && savedInstanceState == null) {
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayFirst starts false, so only a launch track can start playback on its own.
        autoPlayFirst = false;

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list.
        if (Audio44790_PlaylistManager.isLoadingOrExpanding(this)) {
            // We may get a broadcast right away but either way just wait for
            // it to finish...
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio44790_track_types,
                        R.array.Audio44790_track_files);
                // After recreation both flags come from the saved state, so they are recomputed
                // only on a fresh start.
                needRefresh = playlistExpandable;
            }
            // An expansion in progress shows refresh progress now, or once the menu exists.
            if (Audio44790_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Otherwise, load the existing playlist (if any)
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio44790_track_types,
                    R.array.Audio44790_track_files);
            // Expandable lists are loaded from the saved JSON and may then be expanded by the
            // receiver.
            if (playlistExpandable) {
                needRefresh = true;
                // Load the last-saved playlist and refresh it if it has grown too old.
                final long maxAge = showingTrackInfo || restoreTrackInfo ? 0 : 86400000L;
                // An open or pending info dialog passes 0; otherwise a saved copy may be up to
                // 86,400,000 ms (one day) old.
                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays, with modes from preferences, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio44790/playlist_12";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
                        R.array.Audio44790_track_files,
                        R.array.Audio44790_track_titles,
                        R.array.Audio44790_track_descriptions,
                        R.array.Audio44790_track_types);
                trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                // Refresh UI
                refreshList();
            }
        }

        // Hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load banner ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Reads the current rotation into the rotation field. applyToolbarColors(-1) follows,
        // taking colors from the toolbar theme until onToolbarSwatchReady supplies a real swatch.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            int rot = display.getRotation();
            rotation = rot;
        }

        // Apply the default toolbar colors
        applyToolbarColors(-1);
    }

    /**
     * Id 2 is the track info dialog; its view is kept in trackInfoView so onPrepareDialog can fill
     * it, and OK or cancel clears showingTrackInfo. Id 3 is an indeterminate progress dialog whose
     * cancel cancels the fetch and discards the dialog, but only while a task is recorded.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the dialog supplies the container.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no recorded task, cancelling only closes the dialog and pendingItem
                        // stays set.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Builds the options menu: share is forced onto the bar or removed by shareMenuVisible, and
     * the refresh item is kept only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add share button if allowed
        if (shareMenuVisible) {
            // Forces share onto the action bar with the share icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // No share menu
            menu.removeItem(R.id.share);
        }

        // Add refresh button if needed
        if (needRefresh) {
            // The item is stored so showRefreshProgress can expand it; a stored progress request
            // is replayed now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load banner ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Be absolutely certain we don't leak anything...
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // Stops the blink so its timer no longer touches the label after destruction.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // The service connection itself was released in onStop; here only the reference is
        // dropped.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. goto_current_track only shows a toast. Repeat items need a
     * playlist before they count as handled. The shuffle items leave handled false, so super also
     * receives them after the mode changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Save the current list position
                saveListState();
                // The list position is saved first so restoreListPosition can return to it when
                // the expanded list arrives.
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Share prefers the service's now-playing text, skipping the no_track placeholder, and
            // appends the URI for a remote current item. It falls back to describing the
            // playlist's current item, then to the app name. The service's text is used even when
            // it plays another list.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Get description from service
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    // Get description from playlist
                    text = describeItem(playlist.getCurrentItem());
                }
                // Empty text from both sources falls back to the app name.
                if (text.length() == 0) {
                    // Use default description
                    text = getString(R.string.listening_to,
                            AppInfo.getName(this, appTitleResId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Neither shuffle item shows a toast, unlike the shuffle button.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop is sent whichever list the service is playing.
            case R.id.stop: {
                if (audioService != null) {
                    // Stop the audio service
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so onCreate and refreshList can scroll back
        // to it.
        saveListState();
        retained = false;
    }

    /**
     * For dialog 2, fills the title, or track_has_no_title when it is empty, and shows each
     * optional section (artist, album, year, Shoutcast, description) with its heading and divider
     * only when its text is non-empty. For dialog 3, starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default: {
                // Do nothing
                break;
            }
            case 2: {
                // Runs only while the dialog is meant to show and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(R.string.track_has_no_title);
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Set the scroll position using post to ensure it gets set
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Only the description section reapplies trackInfoScrollY, so the
                            // offset applies when a description is present.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Start the task
                AudioItem item = pendingItem;
                // A restored dialog 3 without an item posts TrackInfoErrorRunnable instead of
                // fetching.
                if (item != null) {
                    // Live streams use StreamMetadataTask unless their URL equals lastBadHtml, in
                    // which case empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        // Fetch the stream metadata if it's different from the last
                        // "bad" URL.
                        if (isDifferentFromLast(item.uri)) {
                            // Each task reports through a listener holding this activity and the
                            // item, which leads back to showTrackInfo.
                            pendingItem = item;
                            AudioItemDownloadListener downloadListener =
                                    new AudioItemDownloadListener(this, item);
                            StreamMetadataTask streamTask = new StreamMetadataTask(downloadListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        AudioItemInfoListener infoListener = new AudioItemInfoListener(this, item);
                        // Assets are opened from the app's assets under the playlist folder;
                        // anything else goes to RemoteMetadataTask by URI.
                        if (item.isAsset()) {
                            AssetInfoTask metadataTask = new AssetInfoTask(infoListener);
                            trackInfoTask = metadataTask;
                            try {
                                String url = item.uri;
                                String folder = playlist.folder;
                                // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder uses the uri alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // If we got an error, close the dialog immediately
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new AudioItemLoadRunnable(this, item));
                                }
                            }
                        } else {
                            // The task is stored before execute so the progress dialog's cancel
                            // can reach it.
                            RemoteMetadataTask metadataTask = new RemoteMetadataTask(infoListener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Posted so the error handling runs after the dialog preparation finishes.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the radio items that match the modes from preferences each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.shuffle_mode);
        if (gotoItem != null) {
            SubMenu shuffleGroupMenu = gotoItem.getSubMenu();
            if (shuffleGroupMenu != null) {
                // Check the correct mode
                gotoItem = shuffleGroupMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (gotoItem != null) {
                    gotoItem.setChecked(true);
                }
            }
        }
        // The repeat submenu defaults to repeat_mode_off for OFF and for any unknown mode.
        gotoItem = menu.findItem(R.id.repeat_mode);
        if (gotoItem != null) {
            SubMenu shuffleGroupMenu = gotoItem.getSubMenu();
            if (shuffleGroupMenu != null) {
                // Check the correct mode
                int id = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS pick their own items.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                gotoItem = shuffleGroupMenu.findItem(id);
                if (gotoItem != null) {
                    gotoItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from setSoundWithPermission, and code 3 sets type
     * 4, the alarm. Denied or empty results do nothing. The pending pair is cleared for every
     * code, including those passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingPermissionRequest, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingPermissionRequest, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingPermissionRequest, 4);
                }
                break;
            }
        }
        // Clearing here ends the request cycle begun by setSoundWithPermission, whether it was
        // granted or not.
        pendingPermissionCode = -1;
        pendingPermissionRequest = -1;
    }

    /**
     * On return to an expandable list, repeats the manager step matching its last status: EXPANDED
     * expands again, SAVED reloads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // Expand or reload the playlist depending on the manager's last status
            PlaylistStatus status = Audio44790_PlaylistManager.readStatus(this);
            // EXPANDED takes precedence; the method returns before the SAVED check.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // The reload answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED like the first load.
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Records that a configuration change is retaining the instance; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and refresh flags that onCreate reads back. The scroll offset is
     * read from the live view only while the info dialog shows; otherwise the value already in the
     * field is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a fetch still in progress is recorded, so onCreate can tell it was under way.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START action and PLAYER_TYPE 0, binds the cache service, and
     * registers the three local receivers. Binding is asynchronous, so playlist reconciliation and
     * auto play wait for onServiceConnected. On a first start audioService is still null when
     * updatePlaybackUi runs at the end, so the controls show the idle state until the connection
     * repeats the refresh.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a playTrack before the connection does not bind twice.
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.mellazo.qsas.s3rawy.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the AudioCacheService
        if (!cacheBound) {
            // bindService returns false when it cannot bind, which leaves cacheBound false so the
            // next onStart tries again.
            cacheBound = bindService(new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio state receiver
        if (audioReceiver == null) {
            // Service state, now-playing text, position, track and error broadcasts all go to
            // AudioServiceReceiver.
            IntentFilter ignoreIntentFilter = new IntentFilter("com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED");
            ignoreIntentFilter.addAction("com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ignoreIntentFilter.addAction("com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED");
            ignoreIntentFilter.addAction("com.mellazo.qsas.s3rawy.broadcast.TRACK_CHANGED");
            ignoreIntentFilter.addAction("com.mellazo.qsas.s3rawy.broadcast.ERROR");
            ignoreIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, ignoreIntentFilter);
            }
        }

        // Register ringtone receiver
        if (ringtoneReceiver == null) {
            // Ringtone results from SetRingtoneService.
            IntentFilter ignoreIntentFilter = new IntentFilter("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_SET");
            ignoreIntentFilter.addAction("com.mellazo.qsas.s3rawy.SetRingtoneService.ERROR");
            ignoreIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ignoreIntentFilter);
            }
        }

        // Register PlaylistManager Service receiver
        if (playlistReceiver == null) {
            // Load, not-loaded, save, expand and error results from this screen's playlist
            // manager.
            IntentFilter ignoreIntentFilter = new IntentFilter("com.mellazo.qsas.s3rawy.Audio44790.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ignoreIntentFilter.addAction("com.mellazo.qsas.s3rawy.Audio44790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ignoreIntentFilter.addAction("com.mellazo.qsas.s3rawy.Audio44790.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ignoreIntentFilter.addAction("com.mellazo.qsas.s3rawy.Audio44790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ignoreIntentFilter.addAction("com.mellazo.qsas.s3rawy.Audio44790.PlaylistManager.broadcast.ERROR");
            ignoreIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, ignoreIntentFilter);
            }
        }

        // Update the current track title and time controls
        updatePlaybackUi();
    }

    /**
     * Undoes what onStart set up: saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, drops
     * cached views and hides refresh progress. audioService keeps its reference until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist
        if (playlistExpandable
                && !Audio44790_PlaylistManager.isSavingOrExpanding(this)) {
            // Save happens before unbinding, while the playlist may still be the service's shared
            // object.
            savePlaylist();
        }

        // Tell the CacheSyncTask to stop
        if (cacheTask != null) {
            // Cancelling stops the task's loop at the next track check.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service
        if (serviceBound || serviceBinding) {
            // Unbinding while serviceBinding is set also covers a bind that had not completed.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unbind from the cache service
        if (cacheBound) {
            // cacheService keeps its reference; only the binding flag resets.
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Close Audio State Change receiver
        if (audioReceiver != null) {
            // Unregistering in onStop means no playback broadcast reaches this screen while it is
            // stopped.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Close ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Close playlist receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear cached references
        titleView = null;
        // The cached seek bar is dropped so the next onStart looks it up again.
        seekBar = null;

        // Clean up view state
        hideRefreshProgress();
    }

    /**
     * Called with toolbar colors once they are known. A primary color other than -1 becomes the
     * controls bar background, and the swatch recolors the controls through applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int swatchColor) {
        if (primaryColor != -1) {
            // Use the toolbar color as the controls background
            toolbarColor = primaryColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * The activity's layout is audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts without acting on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing!
            } else if ("com.mellazo.qsas.s3rawy.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing!
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED both adopt the manager's current
     * playlist with modes from preferences, pass it to applyPlaylistToService, redraw rows and
     * indicators, and set it on the service again when updateService holds. LOADED also saves the
     * list and refreshes the playback controls; EXPANDED hides refresh progress. NOT_LOADED falls
     * back to expansion, and ERROR hides progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // updateService is computed before playlist is replaced, so it compares the service's
            // list with the previous playlist.
            boolean updateService;
            String action = intent.getAction();

            if ("com.mellazo.qsas.s3rawy.Audio44790.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service if it isn't playing another one
                updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the swap, so they come from preferences rather than from
                // the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio44790_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylistToService runs before refreshList, so a pending launch track
                    // sees the service already holding this list.
                    applyPlaylistToService(playlist);

                    // Update the Adapter
                    refreshList();

                    // Keep Shuffle and Repeat modes up to date
                    updateModeIndicators();

                    // Save the playlist
                    savePlaylist();

                    // Update the service's playlist
                    if (updateService) {
                        // updateService is true only with a bound service, so audioService is
                        // non-null here.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isProgressUpdateEnabled();
                    // Update the current track title and time controls
                    updatePlaybackUi();
                    isVerboseLogging();

                    // If paused, start blinking
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isCachingEnabled();
                }
            } else if ("com.mellazo.qsas.s3rawy.Audio44790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy fits, so the list is rebuilt from resources and progress shows.
                expandPlaylist();
            } else if ("com.mellazo.qsas.s3rawy.Audio44790.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the playlist to the service if it isn't playing another one
                updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Same adoption as LOADED, but the list is not saved here because the EXPAND
                // request already asked the manager to save it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio44790_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);

                    // Update the Adapter
                    refreshList();

                    // Keep Shuffle and Repeat modes up to date
                    updateModeIndicators();

                    // Update the service's playlist
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCachingEnabled();
                }
                // Hide the refresh progress
                hideRefreshProgress();
            } else if ("com.mellazo.qsas.s3rawy.Audio44790.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.mellazo.qsas.s3rawy.Audio44790.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error carries the failing status name as an extra.
                String extraStatus = intent.getStringExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS");
                if (extraStatus != null) {
                    // valueOf throws if the name matches no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            // Hide the refresh progress
                            hideRefreshProgress();
                            break;
                        }
                        default: {
                            // Do nothing
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls isCachingEnabled, which returns false, on every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Ignores every broadcast unless the service plays this screen's playlist. STATE_CHANGED
     * drives the buttons, blink and title for each state and then redraws the rows;
     * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows
     * the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Playback of another screen's list changes nothing here.
            if (!isPlayingThisPlaylist()) return; // Not ours...
            if ("com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.STATE");
                intent.getIntExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Stopped blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        isProgressUpdateEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED".equals(action)) {
                // Sync the seekbar
                if (seekBar != null) {
                    // A missing extra moves the bar to 0.
                    int position = intent.getIntExtra("com.mellazo.qsas.s3rawy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                isVerboseLogging();
            } else if ("com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                // Update the track title
                String nowPlayingText = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Non-empty text is replaced by a blank
                // while the service is stopped and the title does not read no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Keep the title cleared while stopped
                    if (audioService != null
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mellazo.qsas.s3rawy.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mellazo.qsas.s3rawy.broadcast.ERROR".equals(action)) {
                // Update the track title
                String errorMessage = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.ERROR_MESSAGE");
                // Without a message extra the title stays as it was.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs in the background after the cache service connects and reads the activity's fields
     * directly. For each track it repairs pin and download states against the files on storage,
     * restarts queued downloads on Wi-Fi, marks tracks shown as playing or streaming that no
     * longer play as STOPPED, and gives the track that really plays a STREAMING, PLAYING or PAUSED
     * mark. Without a player only the pin checks run. It returns true when any state changed, and
     * onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute; everything the task reads goes through it.
         */
        Audio44790 activity;

        @Override
        protected final Object doInBackground(Object[] arguments) {
            // Synchronize all the songs in the current Playlist with the
            // AudioCacheService
            Playlist currentPlaylist = activity.playlist;
            AudioService player = activity.audioService;
            boolean result = false;
            // Without a playlist or a bound cache service the task returns false and redraws
            // nothing.
            if (currentPlaylist != null && activity.cacheService != null) {
                // Caching is allowed only while external storage is mounted.
                boolean cachingAllowed = isExternalStorageMounted();
                // Queued downloads are restarted only on Wi-Fi.
                boolean downloadAllowed = NetworkState.isWifi();
                if (player != null) {
                    // isPlaying here means the player holds this playlist, not that audio is
                    // sounding.
                    boolean isPlaying = currentPlaylist.isSamePlaylist(player.getPlaylist());
                    AudioItem currentItem = isPlaying ? player.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    // isCancelled is checked on every track, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // Compared against the player's current item; when another list plays,
                            // that item is AudioItem.empty().
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Get the cache status, if any
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem status = activity.cacheService.getItem(url);
                                // A pinned item stays pinned only while storage is mounted and its
                                // file still exists. A downloaded item becomes pinned under the
                                // same conditions and is reset to NONE otherwise.
                                if (status.pinned) {
                                    // Keep it only if the file exists
                                    if (!(cachingAllowed && activity.isCachedFilePresent(status.fileName))) {
                                        activity.cacheService.setPinned(url, false);
                                        result = true;
                                    }
                                } else if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed && activity.isCachedFilePresent(status.fileName)) {
                                        // Set the item as pinned
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // state comes from the item read before the pin updates, so the
                                // queued and stopped checks use the earlier state.
                                CacheItem.CacheState state = status.state;
                                // If previously queued up, restart the download
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    // Only downloadable items that are not live streams are
                                    // requeued.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isCurrentItem)) {
                                    // A stale play mark on a track that no longer plays becomes
                                    // STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            if (isPlaying && isCurrentItem) {
                                // Show a different icon according to the play state
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (player.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the pins are repaired; a pinned item with its file
                    // present and items in any state other than DOWNLOADED are skipped.
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // Get the cache status, if any
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem status = activity.cacheService.getItem(url);
                                // An unpinned item that is not DOWNLOADED is skipped and leaves
                                // result unchanged.
                                if (status.pinned) {
                                    // Keep it only if the file exists
                                    if (cachingAllowed && activity.isCachedFilePresent(status.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(url, false);
                                } else {
                                    if (status.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingAllowed && activity.isCachedFilePresent(status.fileName)) {
                                        // Set the item as pinned
                                        activity.cacheService.setPinned(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Any pin or status change marks the result for a redraw.
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Casts the boxed Boolean from doInBackground; a cancelled task, a false result or a
         * missing list redraws nothing.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean bResult = (Boolean) result;
            if (!isCancelled() && bResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
