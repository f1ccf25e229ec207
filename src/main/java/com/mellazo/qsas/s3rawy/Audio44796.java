/*
 * Runs a screen that lists an audio playlist, drives playback through a bound audio service and
 * keeps a bound cache service's entries in line with that list. The list is either built at once
 * from resource arrays or obtained from a background playlist manager service, which loads a saved
 * JSON file or expands the arrays and answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * saves an expandable list, cancels the cache task, unbinds and unregisters, so the service fields
 * are usable only between those calls. The local playlist and the service's playlist are compared
 * with isSamePlaylist: when they match, transport buttons and service broadcasts act on the
 * service, otherwise only on the local list. Long-press menus lead to setting a track as a sound
 * after permission steps, sharing, cache downloads and a track info dialog filled by background
 * metadata tasks.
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
import android.graphics.drawable.Drawable;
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
 * Serves as its own click, row-click and row-menu listener: onClick handles the transport and mode
 * buttons wired in onCreate, onItemClick plays a tapped row, and onCreateTrackMenu fills the
 * long-press menu whose choices onContextItemSelected carries out.
 */
public class Audio44796
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.OnTrackMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the flavor "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Background color for the controls bar, taken from the toolbar swatch in onToolbarSwatchReady
     * whenever that swatch is not -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. updateControls
     * and the service receiver compare it with the no_track string to decide whether to overwrite
     * or blank the title, and it survives recreation under "StatusText".
     */
    private String statusText;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so those receivers only hear broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Created each time the cache service connects and cancelled in onStop; it holds the activity
     * reference that it reads from its background thread.
     */
    private PrepareCacheTask prepareCacheTask;


    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll position while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in dialog 2. It is set to 0 for fresh info, saved from
     * the live view when the screen is recreated, and reapplied by a posted scrollTo after the
     * description text is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below are the content of dialog 2. showTrackInfoDialog and the lookup
     * callbacks fill them before showDialog(2), onPrepareDialog copies them into the views, and
     * they are saved and restored so the dialog reappears with the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is under way. While it is set, onPrepareDialog for dialog 3 starts a
     * lookup for it; it is saved as a parcelable, and a restored non-null value makes onCreate
     * treat info as pending, which loads the playlist with a max age of 0.
     */
    AudioItem pendingTrack;
    /**
     * Lookup started by onPrepareDialog for dialog 3. Cancelling the progress dialog or destroying
     * the screen cancels it, and showTrackInfoDialog clears it once results are shown.
     */
    MetadataTask trackInfoTask;
    /**
     * URL that isNewHtml compares against; a live stream whose uri equals it gets no new metadata
     * lookup, and its dialog opens with the track title only. Being volatile, a write from any
     * thread is seen by later reads.
     */
    volatile String lastBadHtml;


    /**
     * True when the track arrays need the playlist manager to expand them. It decides whether
     * onCreate loads through the manager, whether onStop saves and whether onRestart reloads, and
     * it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the list and the audio service are present.
     * playerConnection and refreshPlaylistView act on it only when autoPlayTrack is negative, and
     * both clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedInstance;
    /**
     * Assigned in onCreate from R.id.recycler; playTrack, updateControls and the receivers call
     * getAdapter on it without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;

    /**
     * Linear layout manager whose first fully visible row is saved in onPause and on refresh, and
     * scrolled back to after each list refresh.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, present only while needRefreshAction keeps it in the menu; its action
     * view is expanded as a busy sign while the list is being expanded.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshAction call made before the menu existed; onCreateOptionsMenu repeats
     * the call, and the flag is kept across recreation.
     */
    private boolean refreshStartPending;


    /**
     * Keeps the refresh item in the options menu; it is set whenever the list is found to be
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from showDialog(2) until its OK button or cancel; saved so a restored screen knows the
     * info dialog was open and loads with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Local playlist shown by the adapter. After the player connection or a manager broadcast it
     * may be the very object the audio service holds, so index and mode changes made here are then
     * seen by the service too.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi trackInfoLoader;
    /**
     * Looked up again by each updateControls call and cleared in onStop; the progress runnable and
     * POSITION_CHANGED skip their updates while it is null.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id for the app name, -1 until onCreate fills it from AppInfo.getDefault; both share
     * actions fall back to "listening to" plus that name when their text comes out empty.
     */
    int appTitleResId = -1;
    /**
     * Which sound a permission flow is for: 1 ringtone, 2 notification sound, 3 alarm sound, and
     * -1 when none is pending. The value also serves as the permission request code, so
     * onRequestPermissionsResult can tell the three apart.
     */
    private int pendingRequestType = -1;
    /**
     * Row the pending permission flow applies to, -1 when none; it is read back after the
     * permission prompt or the settings screen returns.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, created once with empty text and then given each new
     * message.
     */
    private Toast toast = null;

    /**
     * Accent and dim colors start at a fixed value and are replaced by applyToolbarColors, which
     * onCreate calls with -1 and onToolbarSwatchReady calls with the accent swatch. The accent
     * tints play, pause, prev, next and the time and title texts; the dim color tints inactive
     * shuffle and repeat indicators.
     */
    private int accentColor = -0x20000001;
    private int dimColor = -0x20000001;

    /**
     * True only between onServiceConnected and onStop or a disconnect. bindRequested marks an
     * outstanding bind call, so onStart does not bind twice and onStop still unbinds when the
     * connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which entries onCreateTrackMenu adds and which onContextItemSelected acts
     * on; shareMenuEnabled decides whether the toolbar share item stays in the menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility that the next blink tick gives the current time text.
     */
    private boolean blinkVisible = false;

    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity, the
     * main thread; lookup results and fallback dialogs are shown through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start, -1 when
     * none; it is played once the list and service are both present and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;


    /**
     * Connection to the cache service; connecting starts PrepareCacheTask, so cache entries are
     * checked on every start of the screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The current file name is set before the merge call, which is given this screen's own
            // cache file name.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio44796_cache.dat");
            // The tracks' cache entries are brought in line once the cache is bound.
            prepareCacheTask = new PrepareCacheTask();
            // The activity must be set before execute, because doInBackground reads the playlist
            // and both services through it.
            prepareCacheTask.activity = Audio44796.this;
            prepareCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Marks the cache as unbound; the audioCacheService field itself keeps its last value.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };


    private AudioService audioService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;


    /**
     * Connection to the playback service. Once connected it refreshes controls, starts the paused
     * blink, reconciles the local list with the service's list and carries out any autoplay
     * request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // serviceBound and audioService are set first so that updateControls and
            // isPlaylistPlaying see the new service.
            updateControls();

            if (audioService != null) {
                // A paused service that holds this list gets the blinking time hint, matching what
                // the Paused broadcast does.
                if (isPlaylistPlaying()) {
                    AudioService.PlaybackState playbackState = audioService.getState();

                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service is handed the local list with start position 0 and auto resume
                // off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the service already holds the same list, the local field adopts the
                    // service's object and the adapter is switched to it, so both share one
                    // current index and one set of modes; a different list in the service is left
                    // alone.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit autoplay index wins; otherwise a pending request plays track 0. Both
                // requests are cleared after playing so a later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed from the stored modes, falling back to the list or service
            // only when preferences can't be opened.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };


    /**
     * Blinks the current time text while paused. Each tick applies the visibility held in
     * blinkVisible and flips it, so starting from false the first tick hides the text and the
     * second shows it. It is started on Paused and stopped by resetProgressHint and onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                TextView textView;
                int visibility;

                if (blinkVisible) {
                    textView = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    textView = currentTimeView;
                    visibility = View.INVISIBLE;
                }

                textView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    }
    );


    /**
     * Polls the service position once a second. It reschedules itself only while the service
     * reports playing, so a pause ends the loop and updateControls starts it again. A position of
     * -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String currentPositionText = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(currentPositionText);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item inside the listening_to format. A title gets its
     * non-empty album, artist and year in brackets, comma-separated, and a remote item then gets a
     * space and its uri; with no title only the uri is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        Context context;
        int stringResId;
        String playlistName = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "Intro", no album, artist "Band" and year "1999" give "Intro
                // (Band, 1999)"; with album "Live" as well the result is "Intro (Live, Band,
                // 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // A remote item's uri is appended after a space, so the shared text names where
                // the track is played from.
                if (item.isRemote()) {
                    String trackUrl = item.uri;

                    if (title.length() > 0) {
                        title += " " + trackUrl;
                    } else {
                        title += trackUrl;
                    }
                }

                playlistName = title;
            } else {
                // Without a title the uri stands alone; an item with neither leaves the name
                // empty.
                String fallback = item.uri;

                if (fallback != null && fallback.length() > 0) {
                    playlistName = item.uri;
                }
            }
        }

        // The built name is passed to listening_to as its format argument, so even an empty name
        // yields that string's fixed text.
        context = this;
        stringResId = R.string.listening_to;
        return context.getString(stringResId, playlistName);
    }

    /**
     * Starts the storage-permission step for setting a track as a sound; types 1, 2 and 3 map to
     * setAsSound types 1, 2 and 4. Type and row are stored first because the dialog, the system
     * prompt and the result callback read them later.
     */
    private void requestStoragePermission(final int type, final int index) {
        String[] permissions;

        pendingRequestType = type;
        pendingTrackIndex = index;
        permissions = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        int hasPermission =
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // A result other than 0, which is PERMISSION_GRANTED, means the permission is missing.
        if (hasPermission != 0) {
            boolean hasDeniedPermission =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // After an earlier refusal a rationale dialog comes first. OK requests the permission
            // with pendingRequestType as request code, while Cancel, back or any other button
            // clears the pending request.
            if (hasDeniedPermission) {
                Context context = this;
                int fileSavePermissionRequest = R.string.file_save_permission_request;
                String message = context.getString(fileSavePermissionRequest);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int i) {
                        switch (i) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            String[] permissions = {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            };
                            ActivityCompat.requestPermissions(Audio44796.this, permissions, pendingRequestType);
                            break;

                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, okListener, onCancelListener);
            } else {
                // No rationale needed: the prompt is shown at once with the type as request code,
                // so onRequestPermissionsResult receives 1, 2 or 3.
                ActivityCompat.requestPermissions(this, permissions, type);
            }

        } else {
            // Already granted: the sound is set now and the pending request cleared, since no
            // callback will come. Example: type 3 for row 5 calls setAsSound(5, 4).
            switch (type) {
            case 1:
                setAsSound(index, 1);
                break;

            case 2:
                int notificationSoundType = 2;
                setAsSound(index, notificationSoundType);
                break;

            case 3:
                int alarmSoundType = 4;
                setAsSound(index, alarmSoundType);
                break;

            default:
                break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing the max age in
     * milliseconds as an extra. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which makes the receiver expand the resources instead.
     */
    private void loadPlaylist(long max_age_millisecs) {
        Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44796.PlaylistManager.action.LOAD", null, this,
                                   Audio44796_PlaylistManager.class);

        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44796_playlist.json");
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
        startService(intent);
    }

    /**
     * Shows dialog 2 for a track with optional stream metadata. Task and pending track are cleared
     * at once so a recreated progress dialog does not start a second lookup; the rest is posted to
     * the handler so dialog calls run on the main thread.
     */
    void showTrackInfoDialog(final AudioItem track, final ShoutcastInfo shoutcastInfo) {

        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 // The progress dialog 3 is removed, not just dismissed, so its
                                 // next showDialog goes through onCreateDialog again.
                                 removeDialog(3);

                                 String shoutcastMetadata = "";
                                 String shoutcastTitle;
                                 String title;

                                 // Stream details are used only for an info object other than the
                                 // one ShoutcastInfo.empty() returns; otherwise only the track
                                 // title is shown.
                                 if (shoutcastInfo != null &&
                                     shoutcastInfo != ShoutcastInfo.empty()) {
                                     String line = System.getProperty("line.separator");

                                     // A non-empty song title is placed under the track title
                                     // after a blank line made of two line separators.
                                     if (shoutcastInfo.getSongTitle().length() > 0) {
                                         title = track.title + line + line + shoutcastInfo.getSongTitle();
                                     } else {
                                         title = track.title;
                                     }

                                     Object[] args;
                                     int format;
                                     // The stream text is five lines joined by the line separator:
                                     // online or offline status by a non-zero status, current and
                                     // unique listeners, peak, maximum and bitrate, with no
                                     // separator after the last.
                                     boolean online = shoutcastInfo.status != 0;
                                     String message;

                                     if (online) {
                                         format = R.string.metadata_status_online;

                                         message = getString(format);
                                     } else {
                                         format = R.string.metadata_status_offline;

                                         message = getString(format);
                                     }
                                     shoutcastMetadata += message;
                                     shoutcastMetadata += line;
                                     format = R.string.metadata_current_listeners;
                                     args = new Object[] {shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners};
                                     message = getString(format, args);
                                     shoutcastMetadata += message;
                                     shoutcastMetadata += line;
                                     format = R.string.metadata_peak_listeners;
                                     args = new Object[] {shoutcastInfo.peakListeners};
                                     message = getString(format, args);
                                     shoutcastMetadata += message;
                                     shoutcastMetadata += line;
                                     format = R.string.metadata_max_listeners;
                                     args = new Object[] {shoutcastInfo.maxListeners};
                                     message = getString(format, args);
                                     shoutcastMetadata += message;
                                     shoutcastMetadata += line;
                                     format = R.string.metadata_bitrate;
                                     args = new Object[] {shoutcastInfo.bitrate};
                                     message = getString(format, args);
                                     shoutcastTitle = shoutcastMetadata + message;
                                 } else {
                                     title = track.title;
                                     shoutcastTitle = "";
                                 }

                                 trackInfoTitle = title;
                                 trackInfoShoutcast = shoutcastTitle;
                                 // Artist, album and year are blanked so onPrepareDialog hides
                                 // those sections for streams.
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = track.description;
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 // Showing the dialog runs onPrepareDialog case 2, which copies
                                 // these fields into the views.
                                 showDialog(2);
                                 isNewHtml(track.uri);
                             }
                         }
                        );
        }
    }

    /**
     * Sets the shuffle button's look: SHUFFLE keeps the current drawable and uses the accent,
     * while SEQUENTIAL and any other value restore the shuffle icon with the dim color. Nothing
     * happens when the button is not in the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                android.content.res.Resources resources = getResources();
                Drawable shuffleDimDrawable = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
                shuffleIndicator.setImageDrawable(shuffleDimDrawable);
                shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                resources = getResources();
                Drawable shuffleDefaultDrawable = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
                shuffleIndicator.setImageDrawable(shuffleDefaultDrawable);
                shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, updates the indicator,
     * stores the mode name under PLAYLIST_MODE and shows the toast when one is given. Choosing
     * SHUFFLE reshuffles the local list every time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        boolean playingPlaylist = false;
        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service list is shuffled again only when hasSameOrder says it does not
                    // already match the local order. Both fields can point to the same list after
                    // the service connection adopted it, and that list was already shuffled above.
                    playingPlaylist = servicePlaylist.hasSameOrder(playlist);
                } else {
                    playingPlaylist = false;
                }

                if (!playingPlaylist) {
                    servicePlaylist.shuffle();
                }
            }

        }

        updateShuffleIndicator(mode);
        // commit writes synchronously, so getShuffleMode reads the new value as soon as this
        // method returns.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Chooses the repeat icon and tint: OFF shows the plain icon dimmed, ONE_TRACK the repeat-one
     * icon in the accent, ALL_TRACKS the plain icon in the accent; other values fall back to the
     * dimmed plain icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            android.content.res.Resources resources;

            switch (repeatMode) {
            case OFF:
                resources = getResources();
                Drawable repeatDimDrawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                repeatIndicator.setImageDrawable(repeatDimDrawable);
                repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                Drawable repeatOneDrawable = getResources().getDrawable(
                                                 R.drawable.ic_repeat_one_black_24dp);
                repeatIndicator.setImageDrawable(repeatOneDrawable);
                repeatIndicator.setColorFilter(accentColor,
                                               PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                resources = getResources();
                Drawable repeatAllDrawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                repeatIndicator.setImageDrawable(repeatAllDrawable);
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                                               R.attr.colorPrimary));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                resources = getResources();
                Drawable repeatDefaultDrawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
                repeatIndicator.setImageDrawable(repeatDefaultDrawable);
                repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local list, updates the indicator, stores it
     * under REPEAT_MODE and toasts when a message is given. The options menu passes null, so no
     * toast appears there.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Builds and shows an OK/Cancel dialog. Both buttons share one listener, which tells them
     * apart by the button id it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder dialogBuilder =
            new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(
            android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when the player is active and the service holds this list;
     * otherwise play is shown. The buttons are looked up lazily because the controls come from a
     * view stub.
     */
    private void updatePlayPauseButtons(boolean playerActive) {
        boolean forPlayback = playerActive
                              && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (forPlayback) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (forPlayback) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
               && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; null never counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow writing system settings. OK opens the system screen for this package
     * with request code 50, and onActivityResult continues with the storage permission step once
     * the right is granted; other answers clear the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;
        Context context = this;
        int writeSettingsPermissionRequest =
            R.string.write_settings_permission_request;
        String message =
            context.getString(writeSettingsPermissionRequest);
        DialogInterface.OnClickListener okListener =
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    String permissionString = "android.settings.action.MANAGE_WRITE_SETTINGS";
                    Intent intent = new Intent(permissionString);
                    String uriString = "package:com.mellazo.qsas.s3rawy";
                    Uri uri = Uri.parse(uriString);
                    intent.setData(uri);
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * Hands a freshly loaded list to the service while keeping the track the service was on
     * selected.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.verify();

                // Nothing is done to the index when the service list matches the local field. When
                // it matches neither that field nor the new list's identity, the method returns
                // before replacing the service's list, so a service playing another playlist keeps
                // it.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only while it points at the service's current
                    // item; otherwise the item is searched in the new list by identity and then by
                    // uri. Example: the current item now sits at row 5 of the new list, indexOf
                    // returns 5 and setCurrentIndex(5) selects it. Not found leaves -1, which
                    // isValidIndex rejects.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();

                    if (currentTrackIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);

                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // The new list takes over the service's playback state before the service is given
                // it with start position 0.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                String text = "";
                toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and then reused.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Recolors the controls from a swatch. -1 means no swatch: the accent then comes from the text
     * color of the toolbar theme and stays unchanged when that theme attribute doesn't resolve.
     */
    private void applyToolbarColors(int swatchColor) {
        int toolbarTheme;

        if (swatchColor == -1) {
            int toolbarThemeName = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeName != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeName);
                int defaultAccentColor =
                    ThemeUtils.getTextColor(themedContext);
                accentColor = defaultAccentColor;
            }
        } else {
            accentColor = swatchColor;
        }

        // The dim color starts equal to the accent and is replaced by the theme's secondary color
        // for that accent when the toolbar theme resolves.
        dimColor = accentColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            Context themedContext =
                ThemeUtils.getThemedContext(this, toolbarTheme);
            int defaultAccentColor = ThemeUtils.getSecondaryColor(themedContext, accentColor);
            dimColor = defaultAccentColor;
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);

        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);

        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService with
     * the item, folder and type. Checks run in order: storage mounted, playlist present, valid row
     * with an item, not a live stream, and for ringtones (type 1) a phone radio; each failure
     * shows its own toast.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Live streams can't be set, and the message names the sound through
                    // getSoundTypeLabel.
                    boolean live = item.type.isLiveStream();

                    if (live) {
                        android.content.res.Resources resources = getResources();
                        int unableToSetLiveStream =
                            R.string.unable_to_set_live_stream;
                        String soundTypeLabel =
                            getSoundTypeLabel(soundType);
                        String message = resources.getString(unableToSetLiveStream,
                                                              soundTypeLabel);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // isPhoneIdle is false only for PHONE_TYPE_NONE; notification and alarm
                        // sounds skip this check.
                        boolean hasTelephony = isPhoneIdle();

                        if (!hasTelephony && soundType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent =
                                new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                "com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            android.content.res.Resources resources = getResources();
            int unableToSetNoExternalStorage =
                R.string.unable_to_set_no_external_storage;
            String soundTypeLabel = getSoundTypeLabel(soundType);
            String message = resources.getString(unableToSetNoExternalStorage, soundTypeLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Plays a row through the service. The local index is set first; the item comes from the
     * adapter, so a missing adapter or item means nothing is sent. The service gets this list with
     * start position 0 and no auto resume, then a play intent carrying the row index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;

        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(position);
        }

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Context context = this;
            String playAction = audioService.getPlayAction();
            Intent playTrackIntent = new Intent(playAction, null, context, audioService.getClass());
            playTrackIntent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", position);
            startService(playTrackIntent);
            // Clearing the cached title view makes updateControls treat the title as unset and
            // show the service's now-playing text.
            trackTitleView = null;

            // If the service is not bound, the play intent also binds it, and updateControls then
            // runs from onServiceConnected instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playTrackIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }

        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventAction() {
        String eventAction = "Audio";
        return eventAction.toLowerCase() + "_event";
    }

    /**
     * Maps setAsSound types to labels: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
     * value throws IllegalArgumentException, so type 3 from the permission flow must become 4
     * before it reaches here.
     */
    private String getSoundTypeLabel(int soundType) {
        int resourceId;

        switch (soundType) {
        case 1:
            resourceId = R.string.ringtone;
            break;

        case 2:
            resourceId = R.string.notification_sound;
            break;

        case 4:
            resourceId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resourceId);
    }

    /**
     * statusText is updated even when the view is missing, so later checks and the saved state
     * still have the text.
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

    /**
     * Start of expandPlaylist. It rebuilds the list from the resource arrays in the playlist
     * manager service. The playlist is handed over through setCurrentPlaylist before startService,
     * so it is in place when the service handles the EXPAND intent. The result comes back as a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Context applicationContext =
            getApplicationContext();
        Intent intent =
            new Intent("com.mellazo.qsas.s3rawy.Audio44796.PlaylistManager.action.EXPAND",
                       null,
                       applicationContext,
                       Audio44796_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        // The same folder name is used when onCreate builds the list straight from resources.
        String imageFolder = "Audio44796/playlist_17";
        expander.name = imageFolder;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        expander.repeatMode = repeatMode;
        String className = getClass().getName();
        expander.ownerClassName = className;
        // The list is built and registered with the manager before startService, since the EXPAND
        // intent itself carries only resource ids and the file name.
        Playlist expandingPlaylist = expander.build();
        Audio44796_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44796_track_files);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44796_track_titles);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44796_track_descriptions);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44796_track_types);
        String savedPlaylistFilename = "Audio44796_playlist.json";
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", savedPlaylistFilename);
        // With SAVE_AFTER_EXPANDING the manager is asked to write the expanded list to the JSON
        // file that later loads read.
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner stays until the receiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status, or until onStop collapses it.
        showRefreshAction();
    }

    /**
     * Shows the current list in the recycler, creating the adapter once and afterwards switching
     * its list, then restores the saved scroll position. With a bound service it also handles a
     * pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                    R.layout.audio_list_row_audio44796));
        } else {
            PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                // Autoplay starts only when the service is stopped or paused on another list, so
                // it never interrupts this list's paused playback. The request is cleared either
                // way; with no service both requests are kept for playerConnection.
                if (autoPlayTrack >= 0) {
                    boolean activePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !activePlaylist)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean activePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                        (audioService.isPaused() && activePlaylist == false)) {
                        playTrack(0);
                    }

                } else {
                    // No autoplay request: return without touching autoPlayPending.
                    return;
                }

                autoPlayPending = false;
            }
        }

    }

    /**
     * On API 23 and later this asks Settings.System.canWrite; earlier versions need no special
     * grant, so it returns true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    // True when there is no telephony service or the device has a phone radio.
    private boolean isPhoneIdle() {
        boolean phoneIdle;
        String telephonyService = "phone";
        TelephonyManager telephonyManager =
            ((TelephonyManager) getSystemService(telephonyService));

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();

            // A device reporting PHONE_TYPE_NONE can't use a ringtone.
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                phoneIdle = false;
            } else {
                phoneIdle = true;
            }
        } else {
            phoneIdle = true;
        }

        return phoneIdle;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED, so read-only media count as not
     * mounted.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Named preference file holding the shuffle and repeat modes; the list position goes to
     * getPreferences instead, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mellazo.qsas.s3rawy.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stored mode first. Since loadShuffleMode gives SEQUENTIAL when nothing is stored, the list,
     * service and default fallbacks apply only when preferences can't be opened.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String repeatModeName = Playlist.RepeatMode.OFF.name();
            String storedRepeatModeName = prefs.getString("REPEAT_MODE", repeatModeName);
            return Playlist.RepeatMode.valueOf(storedRepeatModeName);
        } else {
            return null;
        }
    }

    /**
     * Default is SEQUENTIAL when the key is absent; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String shuffleModeName = Playlist.ShuffleMode.SEQUENTIAL.name();
            String storedModeName = prefs.getString("PLAYLIST_MODE", shuffleModeName);
            return Playlist.ShuffleMode.valueOf(storedModeName);
        } else {
            return null;
        }
    }

    /**
     * Scrolls to the saved "listIndex", 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }

        }
    }

    /**
     * Saves the first fully visible row, plus the list's player state and current index when there
     * is a list. No fully visible row gives -1, which is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        String stateString = playlist.playerState.name();
                        int currentTrackIndex = playlist.getCurrentIndex();
                        editor.putString("playerState", stateString);
                        editor.putInt("currentTrack", currentTrackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds the same playlist as the local field, whether it is
     * playing, paused or stopped. Transport buttons, seeking and every service broadcast are gated
     * on it.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaying = false;

        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                isPlaying = playlist.isSamePlaylist(servicePlaylist);
            }
        }

        return isPlaying;
    }

    /**
     * Expands the refresh action view, or, before the menu exists, records the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }

        refreshStartPending = pending;
    }

    /**
     * Collapses the action view and drops any recorded request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshStartPending = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. With this list in
     * the service the bar is enabled and sized to the track duration; otherwise everything resets
     * to "0:00" and the no_track title.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int maxProgress = audioService.getDuration();
                    seekBar.setMax(maxProgress);

                    // The service title replaces the current one only when no title view is
                    // cached, no title was set, or the title is the no_track text, so an error
                    // message or a blank stopped title is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int currentPosition = audioService.getPosition();
                    String currentPositionText;

                    // -1 from the service means no position and shows progress 0 with "0:00"; a
                    // duration of -1 likewise shows "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentPositionText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentPositionText = "0:00";
                    }

                    setCurrentTimeText(currentPositionText);
                    String totalTimeText;
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    } else {
                        totalTimeText = "0:00";
                    }

                    setTotalTimeText(totalTimeText);

                    // Polling starts only while playing; progressRunnable stops itself once
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks only when the service still holds this list, but the time
                // label follows the thumb either way. Changes made by code arrive with fromUser
                // false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                       @Override
                                                       public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                           if (fromUser) {
                                                               if (audioService != null) {
                                                                   if (isPlaylistPlaying()) {
                                                                       audioService.seekTo(progress);
                                                                   }

                                                                   String progressText = TimeFormatter.format(progress);
                                                                   setCurrentTimeText(progressText);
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
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                Context context = this;
                int noTrack =
                    R.string.no_track;
                String title = context.getString(noTrack);
                setTrackTitle(title);
                resetProgressHint();

                // Rows are redrawn after the reset.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * Start of savePlaylist. The list is handed over through setCurrentPlaylist before
     * startService, so it is in place when the manager handles the SAVE intent.
     */
    private void savePlaylist() {
        Intent playlistIntent =
                new Intent("com.mellazo.qsas.s3rawy.Audio44796.PlaylistManager.action.SAVE", (Uri) null, this,
                           Audio44796_PlaylistManager.class);
        playlistIntent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44796_playlist.json");
        Audio44796_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Stops blinking and leaves the time visible; without a time view the timer keeps running.
     */
    private void resetProgressHint() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Negative positions are ignored; otherwise the row is played. The analytics getters are
     * called and their results dropped.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the long-press menu for a row. Each entry uses the action as group id and the row
     * position as item id, which onContextItemSelected reads back: 6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. Invalid positions add nothing.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                int contextMenuTrackInfo = R.string.audio_context_menu_track_info;
                contextMenu.add(6, position, 0, contextMenuTrackInfo);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with a phone radio, matching the check in
            // setAsSound.
            if (ringtoneEnabled) {
                boolean hasTelephony =
                    isPhoneIdle();

                if (hasTelephony) {
                    int contextMenuRingtone = R.string.audio_context_menu_ringtone;
                    contextMenu.add(1, position, 0, contextMenuRingtone);
                }
            }

            if (notificationEnabled) {
                int contextMenuNotificationSound = R.string.audio_context_menu_notification_sound;
                contextMenu.add(2, position, 0, contextMenuNotificationSound);
            }

            if (alarmEnabled) {
                int contextMenuAlarmSound = R.string.audio_context_menu_alarm_sound;
                contextMenu.add(3, position, 0, contextMenuAlarmSound);
            }

            if (shareEnabled) {
                int audioContextMenuShare = R.string.audio_context_menu_share;
                contextMenu.add(4, position, 0, audioContextMenuShare);
            }

        }
    }

    /**
     * Analytics title for this screen, the same string used as the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio44796_activity_title);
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
     * Class names from R.array.activity_000_classes, returned to the base activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        android.content.res.Resources resources = getResources();
        int parentClassNamesArray =
            R.array.activity_000_classes;
        return resources.getStringArray(parentClassNamesArray);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        String flavor = "material";
        return parentChecker.isReachable(this, flavor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened in
     * requestWriteSettingsPermission. If the right is now granted and a request is pending, the
     * flow continues with the storage permission; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
        case 50:
            boolean writeable = canWriteSettings();
            if (writeable) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service as intents; prev and next
     * act on the service when it holds this list and otherwise move the local index only. The
     * shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                // Play hands this list to the service and resumes at the list's current index, or
                // 0 without a list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Context context = this;
                    String playAction =
                        audioService.getPlayAction();
                    Intent playIntent = new Intent(playAction, null, context, audioService.getClass());
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Context context = this;
                    String pauseAction =
                        audioService.getPauseAction();
                    Intent pauseIntent = new Intent(pauseAction, null, context, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Context context = this;
                    String stopAction =
                        audioService.getStopAction();
                    Intent stopIntent = new Intent(stopAction, null, context, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Context context = this;
                    String prevAction =
                        audioService.getPreviousAction();
                    Intent prevIntent = new Intent(prevAction, null, context, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Context context = this;
                    String nextAction =
                        audioService.getNextAction();
                    Intent nextIntent = new Intent(nextAction, null, context, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;
                    playlist.next(advanceReason);
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with its own toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Example: starting from
                // OFF, two presses end at ALL_TRACKS.
                switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));

                default:
                    break;
                }
            } else {
                return;
            }

        }
    }

    /**
     * Carries out a long-press menu choice, reading the action from the group id and the row from
     * the item id. Unknown groups and item id -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        if (itemId != -1) {
            int contextType = menuItem.getGroupId();
            Intent cacheIntent;
            AudioItem audioItem;
            boolean intentSet;
            boolean trackEvent = false;

            switch (contextType) {
            // Setting a sound first needs the write-settings right and then storage permission;
            // both steps keep the type and row in the pending fields.
            case 1:
                if (ringtoneEnabled) {
                    boolean writeable =
                        canWriteSettings();

                    if (writeable) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }

                }

                break;

            case 2:
                if (notificationEnabled) {
                    boolean writeable =
                        canWriteSettings();

                    if (writeable) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }

                }

                break;

            case 3:
                if (alarmEnabled) {
                    boolean writeable =
                        canWriteSettings();

                    if (writeable) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }

                }

                break;

            // Shares the row's text as text/plain through ACTION_SEND.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null) {
                            // When the built text is empty, the share text falls back to
                            // "listening to" plus the name for appTitleResId.
                            String stringResult = buildNowPlayingText(item);

                            if (stringResult.length() == 0) {
                                String appName =
                                    AppInfo.getName(this, appTitleResId);
                                stringResult =
                                    this.getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, stringResult);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }

                }
                break;

            // Stores the row as pending and opens progress dialog 3, whose onPrepareDialog starts
            // the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null) {
                        pendingTrack = item;
                        showDialog(3);
                    }
                }

                break;

            // Downloads a downloadable, non-live track and plays it when done. A play
            // PendingIntent carries the row, playlist id, manager prefix, title and a
            // PendingIntent that reloads the saved list; the bound cache service gets it directly,
            // otherwise a DOWNLOAD intent starts the cache service with it.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from RequestIds.next().
                        // With flags 0, an existing PendingIntent that matches the same intent and
                        // request code would be returned with its original extras. A fresh code
                        // makes this track index and title the ones that get delivered.
                        int requestCode = RequestIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mellazo.qsas.s3rawy.audio.action.PLAY",
                                                       null, this, AudioService.class);
                        playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio44796_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio44796_PlaylistManager.createLoadIntent(this, "Audio44796_playlist.json");
                        // The load PendingIntent also takes a fresh code from RequestIds.next().
                        playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                cacheIntent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD", null,
                                                         getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }

                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // Queues a plain download without autoplay, through the bound service or a DOWNLOAD
            // intent.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        String trackUri = audioItem.uri;
                        boolean autoplay = false;

                        if (audioCacheService == null) {
                            cacheIntent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD", null,
                                                     getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", trackUri);
                            cacheIntent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", autoplay);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.downloadFile(trackUri);
                        }
                    }
                }

                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            // Both groups simply play the row.
            case 14:
            case 15:
                playTrack(itemId);
                trackEvent = true;
                break;

            // Pause and stop act only on the row that is current in the service's copy of this
            // list.
            case 16:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean activePlaylist =
                        playlist.isSamePlaylist(servicePlaylist);

                    if (activePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }

                }

                break;

            case 17:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean activePlaylist =
                        playlist.isSamePlaylist(servicePlaylist);

                    if (activePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }

                }

                break;

            // When the row is current in the service's list, it seeks to 0; for that row, or for
            // any row with a bound cache, the cache priority for its uri is set to 0 and rows are
            // redrawn.
            case 18:
                intentSet = false;

                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean activePlaylist =
                        playlist.isSamePlaylist(servicePlaylist);

                    if (activePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            String trackUri = playlist.getUri(itemId);
                            audioCacheService.setPriority(trackUri, 0);
                        }

                        intentSet = true;
                    } else if (audioCacheService != null) {
                        String trackUri = playlist.getUri(itemId);
                        audioCacheService.setPriority(trackUri, 0);
                        intentSet = true;
                    }

                    if (intentSet) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    }

                }

                break;

            // Deletes the cached file for the row, through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Context applicationContext =
                                getApplicationContext();
                            cacheIntent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DELETE", null,
                                                     applicationContext, AudioCacheService.class);
                            cacheIntent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteCached(audioItem.uri);
                        }

                    }
                }

                break;

            default:
                return super.onContextItemSelected(menuItem);
            }

            // Only the play-type actions report the analytics event.
            if (trackEvent) {
                getEventAction();
                getActivityTitleForAnalytics();
            }

            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }

    }

    /**
     * Sets up the screen: inflates the controls stub, wires buttons and the recycler, restores
     * saved state, reads an autoplay request on a fresh start, then chooses how to get the list
     * and finally sets up ads, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio44796_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();

            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the recycler skip resizing itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager =
            new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleResId == -1) {
            appTitleResId = AppInfo.getDefault(this);
        }

        boolean trackInfoPending = false;

        // A restored screen reloads its dialog text, lookup state, title and refresh flags; an
        // open info dialog or a pending lookup marks track info as pending.
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null) {
                trackInfoPending = true;
            }

            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The autoplay extra is read only on a fresh start, so recreation does not replay the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack =
                intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will reach the receiver registered in onStart.
        boolean managerActive = Audio44796_PlaylistManager.isLoadingOrExpanding(this);

        if (!managerActive) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio44796_track_types, R.array.Audio44796_track_files);

            // Expandable lists load from the saved JSON file with a max age of 86400000 ms, which
            // is 24 hours; with track info showing or pending the max age is 0.
            if (playlistExpandable) {
                needRefreshAction = playlistExpandable;
                long maximumAge = 86400000L;

                if (showingTrackInfo || trackInfoPending) {
                    maximumAge = 0L;
                }

                loadPlaylist(maximumAge);
            } else {
                // Non-expandable lists are built here from the four resource arrays with the
                // stored modes and shown at once.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                String filesFolder = "Audio44796/playlist_17";
                expander.name = filesFolder;
                expander = expander.fromResources(this,
                                      R.array.Audio44796_track_files,
                                      R.array.Audio44796_track_titles,
                                      R.array.Audio44796_track_descriptions,
                                      R.array.Audio44796_track_types);
                Playlist.ExpansionMode expansionMode =
                    Playlist.ExpansionMode.AUTOMATIC;
                expander.expansionMode = expansionMode;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                expander.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                expander.repeatMode = repeatMode;
                String className = getClass().getName();
                expander.ownerClassName = className;
                playlist = expander.build();
                refreshPlaylistView();
            }

        } else {
            // A fresh start still needs the flags; a restored one already read them from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio44796_track_types, R.array.Audio44796_track_files);
                needRefreshAction = playlistExpandable;
            }

            boolean expanding = Audio44796_PlaylistManager.isExpanding(this);

            if (expanding) {
                showRefreshAction();
            }

        }

        // Volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, linearLayout);

        String windowService = "window";
        WindowManager windowManager =
            (WindowManager) getSystemService(windowService);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 colors the controls from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two dialogs: 2 shows track info, 3 is the indeterminate progress shown during a
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case 2:
            trackInfoView =
                LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            Context context = this;
            AlertDialog.Builder builder =
                new AlertDialog.Builder(context);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(
                android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Closing either way clears showingTrackInfo, so it is not restored after
                        // recreation.
                        showingTrackInfo = false;
                    }
                }
            );
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            }
                     );
            dialog = builder.create();
            break;

        case 3:
            dialog = new ProgressDialog(this);
            String message = getString(R.string.getting_track_info);
            ((ProgressDialog) dialog).setMessage(message);
            ((ProgressDialog) dialog).setIndeterminate(true);
            // Cancelling the progress aborts the lookup, clears the pending track and removes the
            // dialog, so the next showDialog(3) builds a new one.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                           @Override
                                           public void onCancel(DialogInterface dialogInterface) {
                                               if (trackInfoTask != null) {
                                                   trackInfoTask.cancel(true);
                                                   trackInfoTask = null;
                                                   pendingTrack = null;
                                                   removeDialog(3);
                                               }
                                           }
                                       }
                                      );
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, keeps the share item as an always-visible icon when sharing is
     * on, and keeps the refresh item only when needRefreshAction is set. A refresh request
     * recorded before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater =
            getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            boolean startPending = refreshStartPending;
            if (startPending) {
                showRefreshAction();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, linearLayout);
    }

    /**
     * Cancels any lookup and stops blinking; the audio service reference is only dropped, since
     * unbinding happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;

        if (audioService != null) {
            audioService = null;
        }

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that set selected return true; the rest, including the two
     * shuffle items, also go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean selected = false;
        int id = menuItem.getItemId();

        switch (id) {
        case R.id.goto_current_track:
            int noCurrentTrack =
                R.string.no_current_track;
            Toast.makeText(this, noCurrentTrack, Toast.LENGTH_LONG).show();
            selected = true;
            break;

        // Refresh saves the scroll position, then re-expands the list through the manager.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventAction();
            getActivityTitleForAnalytics();
            selected = true;
            break;

        case R.id.shuffle_mode_on:
            Playlist.ShuffleMode shuffleMode =
                Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;

        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                selected = true;
            }

            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                selected = true;
            }

            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                selected = true;
            }

            break;

        case R.id.stop:
            if (audioService != null) {
                Context context = this;
                String stopAction = audioService.getStopAction();
                Intent stopIntent = new Intent(stopAction, null, context, audioService.getClass());
                startService(stopIntent);
            }

            selected = true;
            break;

        case R.id.share:
            String shareText = "";
            AudioItem trackItem;
            // Without a loaded track in the service, the share text describes the playlist's
            // current item. With one, it uses the service's now-playing text plus the URL of a
            // remote track. An empty result falls back to "listening to" plus the name for
            // appTitleResId.
            if (audioService == null || !audioService.hasTrack()) {
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        AudioItem nowPlayingItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(nowPlayingItem);
                    }
                }

                String nowPlayingText;
                if (shareText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, appTitleResId));
                } else {
                    nowPlayingText = shareText;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

            } else {
                // The service's now-playing text is used unless it is empty or the no_track text.
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }

                trackItem = audioService.getCurrentItem();
                // A remote track's uri is appended, after a space when text precedes it.
                if (trackItem != null && trackItem.isRemote()) {
                    String trackUrl = trackItem.uri;

                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += trackUrl;
                }

                String nowPlayingText;
                if (shareText.length() == 0) {
                    nowPlayingText =
                        getString(R.string.listening_to, AppInfo.getName(this, appTitleResId));
                } else {
                    nowPlayingText = shareText;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
            }

            selected = true;
            break;

        default:
            break;
        }

        if (!selected) {
            selected = super.onOptionsItemSelected(menuItem);
        }

        return selected;
    }

    /**
     * The scroll position and player state are saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * Runs each time a dialog is shown. For 3 it starts the info lookup for pendingTrack; for 2 it
     * copies the trackInfo fields into the view, showing each section only when its text is
     * non-empty.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
        case 3:
            final AudioItem item = pendingTrack;

            // With no pending track, for example when the dialog is recreated after its lookup
            // ended, the progress dialog is removed and a toast says the info can't be had.
            if (item != null) {
                boolean live = item.type.isLiveStream();

                // Live streams use the stream metadata task, unless their URL equals the last one
                // recorded as failed.
                if (live) {
                    boolean newHtml = isNewHtml(item.uri);
                    if (newHtml) {
                        pendingTrack = item;
                        // A failed lookup records its URL, so the same stream is not queried
                        // again. The dialog still opens with the basic info.
                        StreamMetadataTask.DownloadListener callback = new TrackInfoDownloadCallback(this, item);
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(callback);
                        trackInfoTask = streamMetadataTask;
                        String trackUri = item.uri;
                        String[] urls = { trackUri };
                        streamMetadataTask.execute(urls);
                    } else {
                        ShoutcastInfo shoutcastInfo = ShoutcastInfo.empty();
                        showTrackInfoDialog(item, shoutcastInfo);
                    }
                } else {
                    pendingTrack = item;
                    // The tags arrive on the main thread. Missing tags leave album, artist and
                    // year empty, which hides those sections.
                    AudioInfoListener callback = new TrackInfoDialogCallback(this, item);

                    // Bundled assets are opened through the asset manager; other tracks go to the
                    // remote metadata task.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;

                        try {
                            String trackPath = item.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes the asset path when set. Example:
                            // folder "Music" and uri "a.mp3" give "Music/a.mp3"; an empty or
                            // missing folder leaves "a.mp3".
                            String assetPath = playlistFolder != null && !"".equals(playlistFolder)
                                               ? playlistFolder + "/" + trackPath : trackPath;
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            assetInfoTask.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        RemoteMetadataTask webMetadataTask = new RemoteMetadataTask(callback);
                        trackInfoTask =
                            webMetadataTask;
                        String[] tasks = new String[] {item.uri};
                        webMetadataTask.execute(tasks);
                    }

                }
            } else {
                if (handler != null) {
                    handler.post(new UnableToGetTrackInfoTask(this));
                }
            }
            break;

        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    String title;
                    boolean hasTitle = trackInfoTitle != null &&
                                       trackInfoTitle.length() > 0;

                    // An empty title shows track_has_no_title.
                    if (hasTitle) {
                        title = trackInfoTitle;
                    } else {
                        int trackHasNoTitle =
                            R.string.track_has_no_title;
                        title = getString(trackHasNoTitle);
                    }

                    titleView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean hasArtist = trackInfoArtist != null &&
                                    trackInfoArtist.length() > 0;

                // Heading, divider and text of each section are shown or hidden together; any
                // missing view is skipped.
                if (hasArtist) {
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
                boolean hasAlbum = trackInfoAlbum != null &&
                                   trackInfoAlbum.length() > 0;

                if (hasAlbum) {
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
                boolean hasYear = trackInfoYear != null &&
                                  trackInfoYear.length() > 0;

                if (hasYear) {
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
                boolean hasShoutcast = trackInfoShoutcast != null &&
                                       trackInfoShoutcast.length() > 0;

                if (hasShoutcast) {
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
                boolean hasDescription = trackInfoDescription != null &&
                                         trackInfoDescription.length() > 0;

                if (hasDescription) {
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
                            // The scroll is posted so it runs after layout, when the description
                            // has its height.
                            scrollView.post(new Runnable() {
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
            break;

        default:
            break;
        }
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu shuffleMenu;
        Playlist.ShuffleMode shuffleMode;
        int shuffleOff;
        MenuItem shuffleItem;

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            shuffleMenu = shuffleMenuItem.getSubMenu();

            if (shuffleMenu != null) {
                shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleOff = R.id.shuffle_mode_off;
                } else {
                    shuffleOff = R.id.shuffle_mode_on;
                }

                shuffleItem = shuffleMenu.findItem(shuffleOff);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }

            }

        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatOff;

                switch (repeatMode) {
                case OFF:
                    repeatOff = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    repeatOff = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    repeatOff = R.id.repeat_mode_all;
                    break;

                default:
                    repeatOff = R.id.repeat_mode_off;
                    break;
                }

                MenuItem repeatItem = repeatMenu.findItem(repeatOff);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from requestStoragePermission and map to sound types 1, 2 and
     * 4 as there. A grant sets the sound for the pending row; the pending fields are cleared
     * afterwards whatever the result, also for an empty result array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        boolean granted;
        int index;

        switch (requestCode) {
        case 1:
            if (grantResults.length > 0) {
                granted = PackageManager.PERMISSION_GRANTED == grantResults[0];

                if (granted) {
                    index = pendingTrackIndex;
                    setAsSound(index, 1);
                }
            }
            break;

        case 2:
            if (grantResults.length > 0) {
                granted = PackageManager.PERMISSION_GRANTED == grantResults[0];

                if (granted) {
                    index = pendingTrackIndex;
                    int notificationSoundType = 2;
                    setAsSound(index, notificationSoundType);
                }
            }
            break;

        case 3:
            if (grantResults.length > 0) {
                granted = PackageManager.PERMISSION_GRANTED == grantResults[0];

                if (granted) {
                    index = pendingTrackIndex;
                    int alarmSoundType = 4;
                    setAsSound(index, alarmSoundType);
                }
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to the screen, an expandable list is refreshed by the manager status: EXPANDED
     * expands again, SAVED loads the file with a 24-hour max age, and other states change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio44796_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maximumAge = 86400000L;
                loadPlaylist(maximumAge);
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
     * Marks that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog text, lookup state, title and refresh flags that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            // The scroll is read from the live dialog view so the restored dialog opens at the
            // same place.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the services, registers receivers and refreshes the controls each time the screen
     * becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The player bind uses a START intent with player type 0 and is skipped while a bind is
        // connected or requested.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent startIntent = new Intent("com.mellazo.qsas.s3rawy.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on every start and unbound in onStop.
        cacheBindRequested = bindService(new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);

        // Each filter lists the actions its receiver's onReceive tells apart.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED");
            String action = "com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED";
            audioServiceFilter.addAction(action);
            action = "com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED";
            audioServiceFilter.addAction(action);
            action = "com.mellazo.qsas.s3rawy.broadcast.TRACK_CHANGED";
            audioServiceFilter.addAction(action);
            action = "com.mellazo.qsas.s3rawy.broadcast.ERROR";
            audioServiceFilter.addAction(action);
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneServiceFilter = new IntentFilter("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_SET");
            String action = "com.mellazo.qsas.s3rawy.SetRingtoneService.ERROR";
            setRingtoneServiceFilter.addAction(action);
            setRingtoneServiceFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneServiceFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mellazo.qsas.s3rawy.Audio44796.PlaylistManager.broadcast.PLAYLIST_LOADED");
            String action = "com.mellazo.qsas.s3rawy.Audio44796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            playlistManagerFilter.addAction(action);
            action = "com.mellazo.qsas.s3rawy.Audio44796.PlaylistManager.broadcast.PLAYLIST_SAVED";
            playlistManagerFilter.addAction(action);
            action =
                "com.mellazo.qsas.s3rawy.Audio44796.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            playlistManagerFilter.addAction(action);
            action = "com.mellazo.qsas.s3rawy.Audio44796.PlaylistManager.broadcast.ERROR";
            playlistManagerFilter.addAction(action);
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
            }
        }

        // Controls are refreshed now and again once the player connects.
        updateControls();
    }

    /**
     * Releases what onStart took.
     */
    @Override
    public void onStop()  {
        super.onStop();
        // An expandable list is saved when the screen stops, unless the manager is saving or
        // expanding it.
        if (playlistExpandable && !Audio44796_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache task is cancelled so its loop ends at the next row check.
        if (prepareCacheTask != null) {
            prepareCacheTask.cancel(true);
            prepareCacheTask = null;
        }

        // Unbind runs whenever a bind was requested, even if the connection has not arrived yet,
        // and resets both flags so onStart binds again.
        boolean isBound = serviceBound || bindRequested;
        if (isBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are cleared so they are looked up afresh, and the refresh spinner is
        // collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A real swatch colors the controls bar background; the accent swatch then recolors the
     * controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accentSwatch) {
        if (swatch != -1) {
            controlsBackgroundColor = swatch;
            LinearLayout controlsLinearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLinearLayout != null) {
                controlsLinearLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyToolbarColors(accentSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Uses audio_main as the content layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache service's entries in line with the playlist and the player on a background
     * thread, and redraws rows when anything changed.
     */
    final class PrepareCacheTask extends AsyncTask<Object, Void, Boolean> {
        Audio44796 activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean updated = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            if (playlist != null && activity.audioCacheService != null) {
                boolean storageMounted = isStorageMounted();
                boolean isOnWifi = NetworkState.isWifi();
                AudioItem currentTrack;

                // With the player bound, the current track is the service's current item only if
                // the service holds this list; otherwise AudioItem.empty() is used, which isSameAs
                // then compares with each row.
                if (audioService != null) {
                    boolean activePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                    if (activePlaylist) {
                        currentTrack =
                            audioService.getCurrentItem();
                    } else {
                        currentTrack =
                            AudioItem.empty();
                    }

                    int trackCount = playlist.size();

                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        // Cancellation is checked before each row, so onStop ends the loop between
                        // rows.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            CacheItem cacheItem;
                            CacheItem.CacheState cacheState;
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                            boolean currentTrackCacheItem =
                                activity.audioCacheService.hasItem(uri);

                            if (currentTrackCacheItem) {
                                cacheItem = activity.audioCacheService.getItem(uri);

                                // A pinned entry stays pinned only while storage is mounted and
                                // its file exists.
                                if (cacheItem.pinned) {
                                    boolean p = storageMounted && activity.cachedFileExists(cacheItem.fileName);

                                    if (!p) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean p = storageMounted && activity.cachedFileExists(cacheItem.fileName);

                                    if (p) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                cacheState = cacheItem.state;

                                // On Wi-Fi, queued entries for downloadable, non-live tracks start
                                // downloading.
                                if (isOnWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    boolean liveStream = audioItem.type.isLiveStream();

                                    if (audioItem.isDownloadable() && !liveStream) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    boolean withinContext = activePlaylist && isCurrentTrack;

                                    if (!withinContext) {
                                        activity.audioCacheService.setStatus(uri,
                                                                             CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track of the active list gets STREAMING or PLAYING while
                            // the service plays and PAUSED while paused; a stopped service changes
                            // nothing here. This runs even for a track the cache has no entry for.
                            if (activePlaylist && isCurrentTrack) {
                                boolean playing = audioService.isPlaying();

                                if (playing) {
                                    boolean streaming =
                                        audioService.isStreaming();

                                    if (streaming) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                        activity.audioCacheService.setStatus(uri, cacheState);
                                    }

                                    updated = true;
                                } else {
                                    boolean p =
                                        audioService.isPaused();

                                    if (p) {
                                        activity.audioCacheService.setStatus(uri,
                                                                             CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }

                            }

                        }
                    }

                } else {
                    // Without the player only pinned and downloaded states are checked; unchanged
                    // rows continue without marking an update.
                    int trackCount = playlist.size();

                    for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean currentTrackCacheItem =
                                activity.audioCacheService.hasItem(uri);

                            if (currentTrackCacheItem) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(uri);
                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (cacheItem.pinned) {
                                    boolean p = storageMounted && activity.cachedFileExists(cacheItem.fileName);

                                    if (p == false) {
                                        activity.audioCacheService.setPinned(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                    boolean p = storageMounted && activity.cachedFileExists(cacheItem.fileName);

                                    if (p) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                updated = true;
                            }

                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            boolean updated = result.booleanValue();

            // Rows are redrawn only when the task was not cancelled and changed something.
            if (!isCancelled() && updated == true) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
     * Handles the playlist manager's answers.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mellazo.qsas.s3rawy.Audio44796.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service plays this list is decided before the field is replaced, so
                // it compares with the old local list; a service with no list counts as active.
                boolean activePlaylist;
                if (audioService == null) {
                    activePlaylist = false;
                } else if (audioService.getPlaylist() == null) {
                    activePlaylist = true;
                } else {
                    activePlaylist =
                        audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio44796_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The loaded list takes the stored modes, is merged into the service, shown,
                    // and saved back through the manager.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // An active service gets the new list with start position 0.
                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // A paused service on this list gets the blinking time hint.
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }

                }

            } else if ("com.mellazo.qsas.s3rawy.Audio44796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the resource arrays are expanded instead.
                expandPlaylist();
            } else if ("com.mellazo.qsas.s3rawy.Audio44796.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean activePlaylist;
                if (audioService == null) {
                    activePlaylist = false;
                } else if (audioService.getPlaylist() == null) {
                    activePlaylist = true;
                } else {
                    activePlaylist =
                        audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio44796_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (activePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }

                hideRefreshAction();
            } else if ("com.mellazo.qsas.s3rawy.Audio44796.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mellazo.qsas.s3rawy.Audio44796.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by collapsing the spinner. valueOf
                // throws for a status name PlaylistStatus lacks.
                String statusText = intent.getStringExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts, but only while the service holds
     * this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean activePlaylist = isPlaylistPlaying();

            if (activePlaylist) {
                if ("com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.STATE");
                    intent.getIntExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant; a null or unknown name
                    // makes valueOf throw.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Stopped resets bar, time, buttons and blinking, and blanks the title
                        // unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            resetProgressHint();
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Preparing shows the service's title and the pause button from the start.
                        case Preparing:
                            if (audioService != null) {
                                String trackTitle = audioService.getNowPlayingText();
                                setTrackTitle(trackTitle);
                            }

                            updatePlayPauseButtons(true);
                            resetProgressHint();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        // Playing runs updateControls, which also restarts position polling.
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            resetProgressHint();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after each state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are skipped while the bar is unknown.
                    if (seekBar != null) {
                        int seekPosition =
                            intent.getIntExtra("com.mellazo.qsas.s3rawy.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String timeText = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(timeText);
                    }
                } else if ("com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text while the service is stopped
                    // blanks the title unless it shows no_track; example: a stopped service
                    // announcing a title while "Song" is shown leaves the title empty.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.mellazo.qsas.s3rawy.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mellazo.qsas.s3rawy.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the title.
                    String error = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }
}
