/*
 * Shows one audio section's track list and drives its playback through a bound AudioService, while
 * a second binding to AudioCacheService keeps each track's cache state current. onCreate either
 * builds the playlist straight from the four track resource arrays or, when Playlist.isExpandable
 * says so, asks Audio44404_PlaylistManager to load or expand it; the answer comes back as a local
 * broadcast to PlaylistManagerReceiver, which installs the list, syncs it with the service and
 * redraws the rows. onStart binds both services and registers three receivers, and onStop undoes
 * those steps and saves an expandable list. The playlist, the service references and the
 * track-info fields are shared by lifecycle callbacks, dialogs, receivers and background tasks, so
 * most methods check the service and the playlist for null before using them. Track info is
 * fetched in the background behind progress dialog 3 and then shown in dialog 2, with the dialog
 * fields saved across recreation.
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
 * Lists the tracks of this audio section and controls their playback through AudioService.
 * A track can also be shared or set as ringtone, notification sound or alarm sound.
 */
public class Audio44404 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackMenuListener {

    private static boolean defaultFlag = true;
    /**
     * One helper shared by every instance. isParentReachable asks it whether Up applies; it
     * answers true only in the material flavour, and only when the first class name in
     * R.array.activity_000_classes is not this class, so a screen that lists itself first gets no
     * Up arrow.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * Last toolbar background colour passed to onToolbarSwatchReady. It keeps its default of 0
     * until a swatch other than -1 arrives, and it is also painted onto the music controls'
     * background there.
     */
    private int toolbarColor;
    /**
     * Text last put into the title view by setTrackTitle, kept even when the view is missing.
     * updateControls compares it with the no_track string to decide whether to pull the service's
     * now-playing text, the Stopped broadcast compares it the same way, and onSaveInstanceState
     * stores it as StatusText.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. It stays null until the first bind
     * completes, which is why nearly every caller in this class tests it before use.
     */
    private AudioService audioService;
    /**
     * Registered with the LocalBroadcastManager in onStart and unregistered and nulled in onStop;
     * a null value means not registered, so onStart creates and registers a fresh one once per
     * start.
     */
    private AudioServiceReceiver audioBroadcastReceiver;
    /**
     * True between onServiceConnected and onServiceDisconnected of cacheConnection; onStop also
     * resets it after unbinding.
     */
    private boolean cacheBound;
    /**
     * Null until AudioCacheService binds. While it is null, the context menu's download and delete
     * entries start AudioCacheService with an intent instead of calling it directly, and
     * isCachedFile answers false.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Fetched in onCreate, which runs before onStart registers any receiver with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Started when the cache service connects; onStop cancels it so it stops walking the playlist
     * and skips its redraw.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its rows each
     * time the dialog is shown, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved as TrackInfoScrollY, reapplied by a
     * posted scrollTo in onPrepareDialog, and reset to 0 by showTrackInfo so fresh info opens at
     * the top.
     */
    int trackInfoScrollY;
    /**
     * Title shown in dialog 2. populateTrackInfo sets it to the item title, with the stream's song
     * title appended after a blank line when there is one; an empty value makes the dialog show
     * track_has_no_title.
     */
    String trackTitle;
    /**
     * Album and artist rows of dialog 2. populateTrackInfo sets both to empty, which hides their
     * headings, lines and text; onCreate may restore other values saved under TrackInfoAlbum and
     * TrackInfoArtist.
     */
    String trackAlbum;
    String trackArtist;
    /** The year tag; it fills the dialog's year row. **/
    String trackYear;
    /** The stream's status lines. **/
    String trackDetails;
    /**
     * The item's own description. A non-empty value shows the description row in dialog 2 and is
     * the only case where the scroll position is restored.
     */
    String trackDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), saved as GettingTrackInfo,
     * and cleared once the info is shown, when the progress dialog is cancelled, when an asset
     * cannot be opened, or in onDestroy. onPrepareDialog for dialog 3 reads it to pick the kind of
     * lookup.
     */
    AudioItem pendingItem;
    /**
     * Lookup running for pendingItem. Cancelling the progress dialog and onDestroy both cancel it
     * with interruption allowed and drop the reference.
     */
    MetadataTask pendingTask;
    /** Stream whose metadata could not be retrieved the last time. **/
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable judges the track resources expandable. It gates the manager
     * load in onCreate, the save in onStop and the reload in onRestart, and survives recreation as
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh plays track 0 and then clears it;
     * onCreate starts it false.
     */
    private boolean scrollPending;
    private boolean paused;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the inflated options menu, or null before the menu exists or when the list
     * is not expandable. showRefreshAction and hideRefreshAction expand and collapse its action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before refreshMenuItem exists. onCreateOptionsMenu
     * then calls showRefreshAction, which clears it; it is saved as StartProgressWhenActionReady.
     */
    private boolean refreshVisible;
    /**
     * Whether the options menu keeps the refresh item. It is true only for an expandable list and
     * survives recreation as NeedRefreshAction.
     */
    private boolean refreshAvailable;
    /**
     * True while dialog 2 should show info; its OK button and cancel clear it. onPrepareDialog
     * fills the dialog only while it is set, onSaveInstanceState stores the scroll only then, and
     * it is saved as ShowingTrackInfo.
     */
    boolean showTrackInfo;
    /**
     * List shown by the adapter. onCreate builds it from resources, or the manager's broadcast
     * replaces it. When the service already holds a list that isSamePlaylist, onServiceConnected
     * swaps in the service's own object, so both sides then share one current index and player
     * state.
     */
    private Playlist playlist;
    private AudioCacheApi cacheItemRef;
    /**
     * The control views are found by id on first use and cached. onStop clears seekBar and
     * titleView, and playTrack clears titleView, so those two are looked up again next time.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource of the app name used when share text would be empty; -1 until onCreate fills
     * in AppInfo.getDefault. AppInfo.getName also maps -1 and 0 to that default.
     */
    int appTitleResId = -1;
    /**
     * Permission request (1 ringtone, 2 notification, 3 alarm) and the track waiting on it. Both
     * go back to -1 once the request is done, refused or cancelled. The type also serves as the
     * requestCode for requestPermissions, so onRequestPermissionsResult can tell the three kinds
     * apart.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one showing
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Start values for the active and dimmed icon colours; applyToolbarColors, run at the end of
     * onCreate and again from onToolbarSwatchReady, replaces both.
     */
    private int normalIconColor = -536870913;
    private int dimmedIconColor = -536870913;
    /**
     * serviceBound goes true when the audio service connects; serviceStarting goes true from
     * bindService until onStop. Together they keep onStart and playTrack from binding twice, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Switches for the track context menu entries. onCreateTrackMenu checks each before adding its
     * entry, and onContextItemSelected checks it again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Phase of the blink: the next tick shows the current time when true and hides it when false,
     * then flips.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity object is built, on the main thread, so runnables posted to it
     * may touch views.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It plays once both
     * the service and the list are ready, from whichever of onServiceConnected and
     * refreshPlaylistView comes last, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService, bound by onStart with a START intent and by playTrack with the
     * play intent.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(
                final ComponentName className, final IBinder binder) {

            // The checks on audioService below cover a null result from serviceReference.get().
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // serviceBound goes true even when the weak reference yielded null; the later steps
            // test audioService itself.
            serviceBound = true;

            // Redraws the seek bar, times, title and buttons now that the service is known;
            // without a service, or on another list, it shows the idle state.
            updateControls();

            // A service already paused on this list makes the current time blink at once, as a
            // Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                // A service list that is null or empty (size 0) counts as none, so the activity's
                // list is handed to the service in the else branch.
                if (serviceList != null && serviceList.size() != 0) {
                    // When the service holds the same playlist, the activity adopts the service's
                    // object and the adapter gets it too, so rows show the service's current index
                    // and state. startPosition is set to 0 and auto-resume turned off, as the
                    // other paths that hand over or adopt a list also do.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // recyclerView is assigned in onCreate, which runs before onStart or
                        // playTrack can start a bind.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service has nothing loaded yet, so hand it our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A track from the launching intent wins over scrollPending. Both flags are
                // cleared here so refreshPlaylistView does not start the same track a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    scrollPending = false;
                } else if (scrollPending) {
                    playTrack(0);
                    scrollPending = false;
                }
            }

            // Update the shuffle and repeat indicators to match the playlist shuffle and repeat modes
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(
                final ComponentName arg0) {

            // Only the flag drops; audioService keeps its last value until onDestroy or the next
            // connection.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, bound in every onStart and unbound in every onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(
                final ComponentName className, final IBinder binder) {

            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The service is given the shared audio_cache.dat name before mergeAndDelete runs with
            // this screen's own cache file name.
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.mergeAndDelete("Audio44404_cache.dat");

            // The cache states of the list's tracks are brought up to date once the cache is here.
            cacheTask = new CacheSyncTask();
            // The task reaches the playlist, both services and the list view through this field.
            cacheTask.activity = Audio44404.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(
                final ComponentName arg0) {

            cacheBound = false;
            cacheItemRef = null;
        }
    };

    /** Blinks the current time while playback is paused. **/
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time view between visible and invisible; BlinkTimer sets the
        // pace. resetTitleBlink stops it and leaves the view visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /** Updates the seek bar once a second while playing. **/
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // Position -1 means the service has none; the bar gets -1, which a SeekBar clamps
                // to its minimum, and the text shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // It reposts itself only while playing, so it stops on its own after a pause or
                // stop; updateControls posts it again when playback runs.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /** **/
    private String describeItem(
            final AudioItem item) {

        // Builds "Title (Album, Artist, Year)" and leaves out empty parts with their
        // commas. With only album and year, "Song (Album, 1999)" is the result. A null
        // item yields the listening_to text with an empty title.
        String title = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {

                final String album = item.album;
                final String artist = item.artist;
                final String shoutcast = item.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

                if (hasAlbum || hasArtist || hasShoutcast) {
                    // Track Title (Album, Artist, Year), leaving out the missing parts
                    String details = itemTitle + " (";

                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasShoutcast) {
                            details += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasShoutcast) {
                            details += ", " + shoutcast;
                        }
                    } else {
                        if (hasShoutcast) {
                            details += shoutcast;
                        }
                    }

                    itemTitle = details + ")";
                }

                // Add the source URI
                if (item.isRemote()) {
                    // A remote item gets its URI after a space. For example, title Song with album
                    // Mix gives "Song (Mix)", then a space, then the URI; a local item keeps the
                    // bare text.
                    title = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
                } else {
                    title = itemTitle;
                }

            } else {
                // Without a title the URI stands in; a null or empty URI leaves the title empty.
                final String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /** **/
    private void checkPermissionAndSet(
            final int permissionType,
            final int itemIndex) {

        // The request is stored before any dialog, because the rationale dialog and
        // onRequestPermissionsResult both read these fields later.
        pendingPermissionType = permissionType;
        pendingTrackIndex = itemIndex;

        // If permission isn't granted yet, then request it
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If the user previously denied this permission, then explain why we want it
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Both dialog buttons share one listener, so the negative button lands in the
                // default branch and clears the pending request, as a cancel does.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType is passed as the request code, so
                                        // the result callback sees 1, 2 or 3.
                                        ActivityCompat.requestPermissions(
                                                Audio44404.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            // Without a rationale the system prompt is shown directly; its answer arrives in
            // onRequestPermissionsResult with permissionType as the code.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            return;
        }

        // Permission already held. Types 1 and 2 pass through unchanged, while 3 maps to ringtone
        // type 4; for example checkPermissionAndSet(3, 5) calls setAsRingtoneOrSound(5, 4). Any
        // other type sets nothing.
        switch (permissionType) {
            case 1: // ringtone
                setAsRingtoneOrSound(itemIndex, 1);
                break;
            case 2: // notification sound
                setAsRingtoneOrSound(itemIndex, 2);
                break;
            case 3: // alarm sound
                setAsRingtoneOrSound(itemIndex, 4);
                break;
            default:
                break;
        }

        // Cleared only on this path; the paths that returned above leave the fields for the dialog
        // or the permission callback.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /** Load the saved playlist, unless it is older than the given age. **/
    private void loadPlaylistAfter(
            final long maxAgeInMilliseconds) {

        // Asks the manager service to load the JSON playlist file under the given age limit. Its
        // answer arrives as a broadcast to PlaylistManagerReceiver: PLAYLIST_LOADED installs the
        // list, PLAYLIST_NOT_LOADED starts an expansion. onCreate and onRestart pass 86400000 ms,
        // one day, and onCreate passes 0 when it restores track info.
        final Intent intent = new Intent(
                "com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.action.LOAD",
                null,
                this,
                Audio44404_PlaylistManager.class);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44404_playlist.json");
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /** **/
    static void populateTrackInfo(
            final Audio44404 activity,
            final AudioItem item,
            final ShoutcastInfo shoutcast) {

        // infoText stays empty for a plain item, which hides the stream section of dialog 2.
        String infoText = "";

        // ShoutcastInfo.empty() is compared with ==, so it matches only when empty() hands back
        // that same object; any other object is treated as stream data.
        if (shoutcast == null || shoutcast == ShoutcastInfo.empty()) {
            activity.trackTitle = item.title;

        } else {
            final String newLine = System.getProperty("line.separator");
            // getSongTitle() is dereferenced, so it must not return null. A non-empty stream title
            // goes below the item title after a blank line.
            activity.trackTitle = shoutcast.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + shoutcast.getSongTitle()
                    : item.title;

            // Five lines joined by the platform line separator: online when status is non-zero and
            // offline when 0, current and unique listeners, peak, maximum, and bitrate.
            infoText = activity.getString(
                    shoutcast.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + newLine
                    + activity.getString(R.string.metadata_current_listeners,
                    shoutcast.currentListeners, shoutcast.uniqueListeners)
                    + newLine
                    + activity.getString(R.string.metadata_peak_listeners, shoutcast.peakListeners)
                    + newLine
                    + activity.getString(R.string.metadata_max_listeners, shoutcast.maxListeners)
                    + newLine
                    + activity.getString(R.string.metadata_bitrate, shoutcast.bitrate);

        }

        // Artist, album and year are set to empty here, so those rows of dialog 2 stay hidden for
        // info built by this method.
        activity.trackDetails = infoText;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackDescription = item.description;
    }

    /** Show the track info dialog for the given item. **/
    void showTrackInfo(
            final AudioItem item,
            final ShoutcastInfo shoutcast) {

        // The lookup is over once this runs, so its task and item are dropped before the dialog
        // work is posted.
        pendingTask = null;
        pendingItem = null;

        // The handler belongs to the main thread, so the dialog work runs there whichever thread
        // calls this.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed first so the progress dialog goes away and is rebuilt
                    // next time. populateTrackInfo must come before showDialog(2), because
                    // showDialog calls onPrepareDialog, which reads the fields it sets.
                    removeDialog(3);

                    populateTrackInfo(Audio44404.this, item, shoutcast);

                    trackInfoScrollY = 0;
                    showTrackInfo = true;
                    Audio44404.this.showDialog(2);

                    isNewStatus(item.uri);
                }
            });
        }
    }

    /** **/
    private void updateShuffleIcon(
            final Playlist.ShuffleMode shuffleMode) {

        final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon == null) {
            return;
        }

        // SEQUENTIAL and any other mode get the plain shuffle drawable, dimmed; SHUFFLE keeps the
        // current drawable and only takes the normal colour.
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /** **/
    private void setShuffleMode(
            final Playlist.ShuffleMode shuffleMode,
            final String toastMessage) {

        Playlist currentServicePlaylist = null;

        // The activity's list gets the mode and, for SHUFFLE, a new order. The service list is
        // shuffled only when its order differs from that list's; when both names hold one object,
        // hasSameOrder makes the second shuffle skip.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            currentServicePlaylist = audioService.getPlaylist();
        }

        if (currentServicePlaylist != null) {
            currentServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !currentServicePlaylist.hasSameOrder(playlist)) {
                    currentServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Saved under PLAYLIST_MODE in the getPrefs file, the first place getShuffleMode looks;
        // commit writes synchronously. A null or empty message, as the options menu passes, shows
        // no toast.
        final SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /** **/
    private void updateRepeatIcon(
            final Playlist.RepeatMode repeatMode) {

        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) {
            return;
        }

        switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /** **/
    private void setRepeatMode(
            final Playlist.RepeatMode repeatMode,
            final String toastMessage) {

        // The service gets the mode through setRepeatMode and the activity's list by its field;
        // the mode is then saved under REPEAT_MODE, where getRepeatMode looks first.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        final SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /** Both buttons report to the same click listener. **/
    private void showConfirmDialog(
            final String confirmationText,
            final DialogInterface.OnClickListener onClickListener,
            final DialogInterface.OnCancelListener onCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(confirmationText)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /** **/
    private void updatePlayPauseButtons(
            final boolean isPlaying) {

        // Hide the Play button when this list is playing
        final boolean hidePlay = isPlaying && isPlayingThisPlaylist();

        // Each button is looked up once and cached; a layout without it is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (hidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * return true if the specified string is non-empty
     * AND
     * our cache service has a local copy of the file named.
     */
    static boolean isCachedFile(
            final Audio44404 activity,
            final String uri) {

        final AudioCacheService cacheService = activity.cacheService;

        if (cacheService == null) {
            return false;
        }

        if (uri == null || !(uri.length() > 0)) {
            return false;
        }

        // getCachedPath turns the key into a local path, and the answer is true only when a file
        // exists there on disk. CacheSyncTask passes a cache item's fileName as the key.
        final String localPath = cacheService.getCachedPath(uri);
        final File cachedFile = new File(localPath);
        return cachedFile.exists();
    }

    /** Return true if the string differs from the stream that failed last. **/
    private boolean isNewStatus(String status) {

        // A null status never counts as new. lastBadHtml is volatile, so a write made on another
        // thread is seen here.
        return (status != null) && (!status.equals(lastBadHtml));
    }

    /** **/
    private void requestSettingsPermission(
            final int permissionType,
            final int itemIndex) {

        // Keeps the request pending, then, on OK, opens the system screen for this package's
        // write-settings access with request code 50. onActivityResult then continues the pending
        // request into checkPermissionAndSet.
        pendingPermissionType = permissionType;
        pendingTrackIndex = itemIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mellazo.qsas.s3rawy"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hand a freshly loaded playlist to the service, keeping the track the service is playing selected.
     */
    static void syncPlaylist(
            final Audio44404 activity,
            final Playlist loadedPlaylist) {

        // Nothing happens without a bound service or a loaded list.
        if (activity.audioService == null || loadedPlaylist == null) {
            return;
        }

        final Playlist servicePlaylist = activity.audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.verify();
            // When the service's list does not match the activity's current list, the loaded list
            // is taken only if it isSamePlaylist the service's list; a service busy with another
            // playlist returns here unchanged.
            if (!servicePlaylist.matches((Object) activity.playlist)) {
                if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                    return;
                }

                // Find the track that is being played in the loaded playlist
                int newIndex = servicePlaylist.getCurrentIndex();
                if (newIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(newIndex),
                        activity.audioService.getCurrentItem())) {
                    final AudioItem audioItem = activity.audioService.getCurrentItem();
                    if (audioItem != null) {
                        newIndex = loadedPlaylist.indexOf(audioItem);
                        if (newIndex == -1) {
                            newIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                        }
                    } else {
                        newIndex = -1;
                    }
                }
                // An index of -1 or out of range leaves the loaded list's own current index.
                if (loadedPlaylist.isValidIndex(newIndex)) {
                    loadedPlaylist.setCurrentIndex(newIndex);
                }
            }

            // The loaded list takes the service's current player state, so the shown state matches
            // real playback.
            loadedPlaylist.playerState = activity.audioService.getState();
        }
        // Reached as well when the service had no list, which then receives the loaded one.
        activity.audioService.setPlaylist(loadedPlaylist);
        activity.audioService.startPosition = 0;
    }

    /** **/
    private void showToast(
            final String message) {

        if (message == null || message.length() <= 0) {
            return;
        }

        // The toast is made once with empty text and reused; later calls only change its text and
        // show it again.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /** Color the player controls; -1 takes the color from the toolbar theme. **/
    private void applyToolbarColors(
            final int toolbarColor) {

        // With -1 and no toolbar theme, normalIconColor keeps its old value. dimmedIconColor
        // starts equal to it and, with a toolbar theme, becomes that theme's secondary colour
        // derived from normalIconColor.
        if (toolbarColor == -1) {
            final int customToolbarTheme =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (customToolbarTheme != 0) {
                normalIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, customToolbarTheme));
            }
        } else {
            normalIconColor = toolbarColor;
        }

        dimmedIconColor = normalIconColor;

        final int customToolbarTheme =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (customToolbarTheme != 0) {
            dimmedIconColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, customToolbarTheme), normalIconColor);
        }

        // Every control found by id is tinted. The shuffle and repeat indicators start dimmed;
        // updateModeIndicators later gives each the colour for its mode.
        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(normalIconColor);
        }

        final TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(normalIconColor);
        }

        final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(normalIconColor);
        }
    }

    /** Set the selected track as ringtone (1), notification sound (2) or alarm sound (4). **/
    private void setAsRingtoneOrSound(
            final int itemIndex,
            final int ringtoneType) {

        // Checks run in order: mounted storage, a list, a valid index, not a live stream, and for
        // type 1 a phone radio. The first failing check shows a long toast and nothing is set.
        // getTypeLabel throws for a type other than 1, 2 or 4, so only those may reach the storage
        // and live-stream messages.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == 1) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService gets the item, the playlist folder and the type;
                            // its outcome is broadcast as RINGTONE_SET or ERROR, which
                            // SetRingtoneReceiver listens for.
                            final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** **/
    private void setTotalTime(
            final String totalTimeString) {

        // Same lazy lookup as the other control views.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    /** Start playing the specified track. **/
    private void playTrack(
            final int trackIndex) {

        // The list's current index moves even when the adapter or the service is missing, so the
        // list still marks the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            // A null adapter or item stops playback here, after the index change.
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {

            // The service gets this list every time, in place of whatever it played.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // The play action and class come from the service instance, and the index travels as
            // TRACK_INDEX; startService delivers the intent whether or not the activity is bound.
            final Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Dropping the cached title view makes updateControls fetch the service's now-playing
            // text, because it refreshes the title whenever titleView is null.
            titleView = null;

            // When not yet bound, binding with the same intent follows; onServiceConnected then
            // runs updateControls, so it is skipped here.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /** **/
    private String getTypeLabel(
            final int ringtoneType) {

        // Ringtone types are 1, 2 and 4; 3 is the alarm's permission code, not a type here, and
        // would throw.
        final int ringtoneTypeText;

        switch (ringtoneType) {
            case 1:
                ringtoneTypeText = R.string.ringtone;
                break;
            case 2:
                ringtoneTypeText = R.string.notification_sound;
                break;
            case 4:
                ringtoneTypeText = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(ringtoneTypeText);
    }

    private void setTrackTitle(final String trackTitle) {
        // statusText changes even when the view is missing, so the text is ready once the view
        // exists and across recreation.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /** Ask the playlist manager to expand the playlist from the track resources. **/
    private void expandPlaylist() {

        // The expander built here becomes the manager's current playlist before the service
        // starts, so the manager works on a list with this screen's name, modes and owner class;
        // the four resource arrays travel as extras.
        final Intent intent = new Intent(
                "com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio44404_PlaylistManager.class);

        final Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        // name and ownerClassName match what onCreate uses when it builds the list from resources.
        expander.name = "Audio44404/playlist_1";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio44404_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44404_track_files);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44404_track_titles);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44404_track_descriptions);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44404_track_types);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44404_playlist.json");
        // The result comes back as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING;
        // PlaylistManagerReceiver hides the refresh progress in both cases.
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show the refresh action progress while the expansion is running
        showRefreshAction();
    }

    /** Refresh the track list. **/
    private void refreshPlaylistView() {

        // The first call creates the adapter with this activity as context and as both listeners;
        // later calls only pass it the new list.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio44404));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position saved under listIndex is reapplied on each refresh.
        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        // A track from the intent plays only if the service is stopped, or paused on a different
        // list; a service playing anything, or paused on this list, is left alone. autoPlayTrack
        // is cleared either way.
        if (autoPlayTrack >= 0) {
            final boolean playSelected = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !playSelected) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!scrollPending) {
                return;
            }

            final boolean playSelected = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !playSelected) {
                playTrack(0);
            }
        }
        scrollPending = false;
    }

    /**
     * Preference file holding REPEAT_MODE and PLAYLIST_MODE under a fixed name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mellazo.qsas.s3rawy.AudioActivity", Context.MODE_PRIVATE);
    }

    /** **/
    private Playlist.RepeatMode getRepeatMode() {

        // loadRepeatMode yields null only when there is no preferences object, and it falls back
        // to OFF when the key is missing, so the list and service fall-backs apply only in that
        // null case.
        Playlist.RepeatMode serviceRepeatMode = loadRepeatMode();

        if (serviceRepeatMode == null) {
            if (playlist != null) {
                serviceRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                serviceRepeatMode = audioService.getRepeatMode();
            } else {
                serviceRepeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return serviceRepeatMode;
    }

    /** **/
    private Playlist.ShuffleMode getShuffleMode() {

        // Same chain as getRepeatMode, with SEQUENTIAL as the stored and final default.
        Playlist.ShuffleMode serviceShuffleMode = loadShuffleMode();

        if (serviceShuffleMode == null) {
            if (playlist != null) {
                serviceShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                serviceShuffleMode = audioService.getShuffleMode();
            } else {
                serviceShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return serviceShuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {

        final SharedPreferences sharedPrefs = getPrefs();

        Playlist.RepeatMode repeatMode = null;
        if (sharedPrefs != null) {
            String repeatModeString = sharedPrefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {

        final SharedPreferences sharedPrefs = getPrefs();

        Playlist.ShuffleMode shuffleMode = null;
        if (sharedPrefs != null) {
            String shuffleModeString = sharedPrefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        return shuffleMode;
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class, separate from the getPrefs
        // file.
        final SharedPreferences shared = getPreferences(Context.MODE_PRIVATE);
        if (shared == null) {
            return;
        }

        // Defaults to 0, the top, when no position was saved.
        int listIndex = shared.getInt("listIndex", 0);

        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, plus the list's player state and current track; onPause
     * and the refresh action call it.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // Get the first completely visible item. If none, use the top.
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
        }

        final SharedPreferences shared = getPreferences(Context.MODE_PRIVATE);
        if (shared == null) {
            return;
        }

        final SharedPreferences.Editor editor = shared.edit();
        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", firstVisibleItem);

        if (playlist != null) {
            // playerState must not be null, since name() is called on it.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /** Return true if the audio service is playing this playlist, false otherwise. **/
    boolean isPlayingThisPlaylist() {

        // isSamePlaylist decides, so two list objects for the same playlist count as one.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Return true if this app has permission to modify system settings. **/
    private boolean canWriteSettings() {

        // Before Android 6.0 (M) the write-settings permission is granted at install, so the
        // answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {

        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on a device
        // without a cellular radio, rules out ringtones.
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /** Return true if we have external storage available for read/write, false otherwise. **/
    private static boolean isExternalStorageMounted() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Show the refresh progress, or remember to do so once the menu exists. **/
    private void showRefreshAction() {

        // Expanding the refresh item's action view is what shows the progress.
        if (refreshMenuItem == null) {
            refreshVisible = true;
            return;
        }

        android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        refreshVisible = false;
    }

    /** Hide the refresh progress. **/
    private void hideRefreshAction() {

        // The flag is cleared even without a menu, so a late onCreateOptionsMenu does not show
        // progress again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshVisible = false;
    }

    /** Update the seek bar, times, title and play/pause buttons. **/
    private void updateControls() {

        // Looked up on each call because onStop clears seekBar; without the seek bar nothing is
        // updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Idle state: bar disabled at 0, play shown, both times 0:00, title no_track, blink
        // stopped and rows redrawn.
        if (audioService == null || !isPlayingThisPlaylist()) {

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        // With no track the bar stays at 0 but enabled, and the listener below is still attached.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The now-playing text replaces the title only when no title view is cached or the
            // title is unset or reads no_track, so text set by a broadcast is not overwritten.
            if (titleView == null
                    || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            String currentTime;
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                currentTime = TimeFormatter.format(currentPosition);
            } else {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTime(currentTime);

            int totalTrackTime = audioService.getDuration();
            // A duration of -1 shows 0:00.
            setTotalTime(totalTrackTime != -1 ? TimeFormatter.format(totalTrackTime) : "0:00");

            if (audioService.isPlaying()) {
                // Update the seekbar every second
                seekBar.postDelayed(progressUpdater, 1000L);
            }

        } else {
            seekBar.setProgress(0);
        }

        // The listener is set again on every call. Only user drags seek, and only on this list;
        // the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(
                    final SeekBar seekBar, final int progress, final boolean fromUser) {

                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(
                    final SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(
                    final SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /** Save the current playlist through the playlist manager. **/
    private void savePlaylist() {

        // The list reaches the manager through its static current playlist, set before the SAVE
        // intent starts; PLAYLIST_SAVED comes back.
        final Intent intent = new Intent(
                "com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.action.SAVE",
                null,
                this,
                Audio44404_PlaylistManager.class);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44404_playlist.json");
        Audio44404_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Update the shuffle and repeat indicators. **/
    private void updateModeIndicators() {
        // Both modes come through the preference-first fall-back chain.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /** **/
    private void resetTitleBlink() {

        // Needs currentTimeView to have been looked up; before that the blink has touched no view.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(
            final int index) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(final ContextMenu menu, final int index) {

        // Each entry uses its group id as the action and the track index as its item id;
        // onContextItemSelected reads them back that way. Group 6 is track info, 1 ringtone, 2
        // notification, 3 alarm and 4 share.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with a phone radio.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio44404_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {

        // The flavour is fixed to material, so the parent list alone decides.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    public void onActivityResult(
            final int requestCode, final int resultCode, final Intent data) {

        // Returning from the system settings screen for writing settings
        if (requestCode == 50) {
            // The settings screen's result code carries no grant, so canWriteSettings is asked
            // again. A grant resumes the pending request into the storage check; a refusal drops
            // it.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onClick(
            final View view) {

        if (view == null) {
            return;
        }
        final int visibleViewId = view.getId();

        // Play hands the activity's list to the service and starts the list's current index, or 0
        // without a list, with PLAYER_TYPE 0.
        if (visibleViewId == R.id.play) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                final Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (visibleViewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (visibleViewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (visibleViewId == R.id.prev) {
            // On this list the service moves; otherwise only the list's current index steps and
            // the rows redraw, with no playback. The next button below works the same way.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (visibleViewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (visibleViewId == R.id.indicator_shuffle) {
            // SEQUENTIAL turns into SHUFFLE, and any other mode into SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (visibleViewId == R.id.indicator_repeat) {
            // Cycle through repeat off, repeat one track and repeat all tracks
            final Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // The item id holds the track index, so an item without one (-1) goes to the superclass.
        // The group id picks the action; groups 11 to 19 cover download, cache, playback and
        // delete actions.
        final int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        switch (groupId) {

            // Track info opens progress dialog 3, whose onPrepareDialog starts the lookup for
            // pendingItem.
            case 6: // Track info
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(itemIndex);
                    if (item2 != null) {
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                break;

            case 1: // Ringtone
                if (ringtoneAllowed) {
                    // Without write-settings access, the settings request comes first and the
                    // storage permission check runs after it returns. The notification and alarm
                    // entries below follow the same steps.
                    if (canWriteSettings()) {
                        checkPermissionAndSet(1, itemIndex);
                    } else {
                        requestSettingsPermission(1, itemIndex);
                    }
                }
                break;

            case 2: // Notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(2, itemIndex);
                    } else {
                        requestSettingsPermission(2, itemIndex);
                    }
                }
                break;

            case 3: // Alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSet(3, itemIndex);
                    } else {
                        requestSettingsPermission(3, itemIndex);
                    }
                }
                break;

            case 4: // Share
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null) {
                            // An empty description falls back to listening_to with the app name,
                            // as the toolbar share does.
                            String messageBody = describeItem(item2);

                            if (messageBody.length() == 0) {
                                messageBody = getString(R.string.listening_to, AppInfo.getName(this, appTitleResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageBody);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 11: // Download and play
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(itemIndex);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Builds a PLAY intent for this track with the list id and manager prefix,
                        // wrapped in a PendingIntent the cache service can fire once the download
                        // ends. A second PendingIntent carries a load intent for the playlist
                        // file; each gets its own request code from RequestIds, so the system does
                        // not treat the two as one.
                        final int requestCode = RequestIds.next();
                        final Playlist currentPlaylist = playlist;
                        final String autoPlayTitle = item2.title;

                        final Intent action = new Intent(
                                "com.mellazo.qsas.s3rawy.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        action.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", itemIndex);
                        action.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            action.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        action.putExtra(
                                "com.mellazo.qsas.s3rawy.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio44404_PlaylistManager.getActionPrefix());
                        if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                            action.putExtra("com.mellazo.qsas.s3rawy.extra.TITLE", autoPlayTitle);
                        }

                        final Intent loadIntent = Audio44404_PlaylistManager.createLoadIntent(
                                this,
                                "Audio44404_playlist.json");
                        action.putExtra(
                                "com.mellazo.qsas.s3rawy.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));

                        final PendingIntent autoPlayIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                action,
                                0);
                        // A bound cache service is called directly; otherwise the same request
                        // goes as a DOWNLOAD intent with AUTOPLAY true.
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true, autoPlayIntent);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Download to cache
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(itemIndex);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Same fall-back: without a bound service a DOWNLOAD intent with AUTOPLAY
                        // false is sent.
                        if (cacheService == null) {
                            final Intent downloadIntent = new Intent(
                                    "com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(item2.uri);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(itemIndex);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;

            case 14:
            case 15: // Play
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service plays this list and the chosen row is its
            // current track.
            case 16: // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // On the current track of this list the service seeks to 0; in both cases a bound
            // cache service gets priority 0 for the track's URI and the rows redraw. Without a
            // cache service, a track that is not current gets nothing.
            case 18: // Play from the start
                if (audioService != null && playlist != null) {
                    boolean shouldRefreshView = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(itemIndex), 0);
                        }

                        shouldRefreshView = true;

                    } else if (cacheService != null) {
                        cacheService.setPriority(playlist.getUri(itemIndex), 0);
                        shouldRefreshView = true;
                    }

                    if (shouldRefreshView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Delete
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemIndex);
                    if (item2 != null) {
                        if (cacheService == null) {
                            final Intent deleteIntent = new Intent(
                                    "com.mellazo.qsas.s3rawy.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", item2.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCached(item2.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above returns true, even when its checks skipped the action.
        return true;
    }

    @Override
    public void onCreate(
            final Bundle savedInstanceState) {

        // The base onCreate sets the layout and the toolbar, so the views exist from here on.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio44404_activity_title);

        // Inflates the music controls into the stub; setInflatedId(NO_ID) keeps the inflated
        // root's own id.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView must exist in audio_main; it is used without a null check here and in
        // several other methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleResId == -1) {
            appTitleResId = AppInfo.getDefault(this);
        }

        // True when a track info dialog was open or being prepared
        boolean restoringTrackInfo;
        // Restoring from saved state: the dialog fields, status text and menu flags come back
        // under the keys onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            final Bundle extras = savedInstanceState;
            restoringTrackInfo = extras.getBoolean("ShowingTrackInfo");
            showTrackInfo = restoringTrackInfo;
            lastBadHtml = extras.getString("LastBad7Html");
            // A lookup that was running when the activity went away also counts as track info
            // being restored.
            pendingItem = (AudioItem) extras.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackTitle = extras.getString("TrackInfoTitle");
            trackAlbum = extras.getString("TrackInfoAlbum");
            trackArtist = extras.getString("TrackInfoArtist");
            trackYear = extras.getString("TrackInfoYear");
            trackDetails = extras.getString("TrackInfoShoutcast");
            trackDescription = extras.getString("TrackInfoDescription");
            trackInfoScrollY = extras.getInt("TrackInfoScrollY", 0);
            statusText = extras.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshVisible = extras.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = extras.getBoolean("NeedRefreshAction");
            playlistExpandable = extras.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Only a fresh start reads AutoPlayTrack, so recreating the activity does not play the
        // track again.
        final Intent activityIntent = getIntent();
        if (activityIntent != null && savedInstanceState == null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        scrollPending = false;

        // When the manager is busy loading or expanding, its broadcast will bring the list;
        // otherwise the list is loaded or built here.
        if (!Audio44404_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio44404_track_types,
                    R.array.Audio44404_track_files);

            if (playlistExpandable) {

                refreshAvailable = true;

                // Reload right away when restoring track info, otherwise accept a playlist up to a day old
                loadPlaylistAfter(!showTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {

                // A list that is not expandable is built straight from the four resource arrays
                // and shown at once, with no trip through the manager.
                final Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.name = "Audio44404/playlist_1";

                final Playlist.PlaylistExpander selectedPlaylist = expander.fromResources(
                        this,
                        R.array.Audio44404_track_files,
                        R.array.Audio44404_track_titles,
                        R.array.Audio44404_track_descriptions,
                        R.array.Audio44404_track_types);
                selectedPlaylist.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                selectedPlaylist.shuffleMode = getShuffleMode();
                selectedPlaylist.repeatMode = getRepeatMode();
                selectedPlaylist.ownerClassName = getClass().getName();

                playlist = selectedPlaylist.build();

                refreshPlaylistView();
            }
        } else {

            // On a fresh start the flags are worked out anew; after recreation the saved flags
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio44404_track_types,
                        R.array.Audio44404_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Audio44404_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Colours the controls from the toolbar theme now; onToolbarSwatchReady, run from
        // onPostCreate, applies them again with its own colours.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(
            final int id) {

        // Dialog ids: 2 is track info, 3 the progress dialog while it is fetched. With the managed
        // dialog API each is created once and later showDialog calls go only to onPrepareDialog;
        // removeDialog(3) makes the next request build dialog 3 again.
        Dialog dialog;

        switch (id) {

            case 2: { // Track info
                // Kept in trackInfoView so onPrepareDialog can fill it on each show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case 3: { // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the lookup and removes the dialog so a
                // later request creates it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {

                        if (pendingTask != null) {

                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(
            final Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The menu is inflated here, and the base class's three-argument form finishes it.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // For an expandable list the refresh item is kept and any progress requested earlier is
        // shown now; otherwise the item is removed and forgotten.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Refresh progress might have been requested before the menu was created
            if (refreshVisible) {
                showRefreshAction();
            }

        } else {
            refreshMenuItem = null;

            // Remove the menu option if the playlist is not expandable
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {

        // Loads the content ad again after the screen is shown; onCreate already asked once.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {

        // Cancelling the lookup keeps its onPostExecute from running after the activity is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        // Only the reference is dropped; the binding was released in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(
            final MenuItem item) {

        // Items not handled here, including both shuffle entries which leave handled false, go to
        // the base class, which handles Up.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // While the service has a track, its now-playing text (unless it reads no_track) and,
            // for a remote item, its URI make the text; otherwise the list's current item is
            // described. An empty result falls back to listening_to with the app name.
            case R.id.share: {
                String messageBody = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String currentTrackTitle = audioService.getNowPlayingText();
                    if (currentTrackTitle != null && currentTrackTitle.length() > 0
                            && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        messageBody = getString(R.string.listening_to, currentTrackTitle);
                    }

                    AudioItem currentPlayingItem = audioService.getCurrentItem();
                    if (currentPlayingItem != null && currentPlayingItem.isRemote()) {
                        if (messageBody.length() > 0) {
                            messageBody += " ";
                        }

                        messageBody += currentPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageBody = describeItem(playlist.getCurrentItem());
                }

                if (messageBody.length() == 0) {
                    messageBody = getString(R.string.listening_to, AppInfo.getName(this, appTitleResId));
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
                startActivity(sendIntent);
                handled = true;
            }
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();

        // The list position is saved on every pause so restoreListPosition can bring it back.
        saveListPosition();

        paused = false;
    }

    @Override
    protected void onPrepareDialog(
            final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The title always shows, falling back to track_has_no_title. Each row below (artist,
            // album, year, stream details, description) shows its heading, line and text only when
            // its string is non-empty.
            if (!showTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView;
            View headingView;
            View lineView;
            int visibility;

            final String title = trackTitle;
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
            }

            final String artist = trackArtist;
            visibility = artist != null && artist.length() > 0 ? View.VISIBLE : View.GONE;
            headingView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (headingView != null) {
                headingView.setVisibility(visibility);
            }
            if (lineView != null) {
                lineView.setVisibility(visibility);
            }
            if (textView != null) {
                if (visibility == View.VISIBLE) {
                    textView.setText(artist);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }

            final String album = trackAlbum;
            visibility = album != null && album.length() > 0 ? View.VISIBLE : View.GONE;
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (headingView != null) {
                headingView.setVisibility(visibility);
            }
            if (lineView != null) {
                lineView.setVisibility(visibility);
            }
            if (textView != null) {
                if (visibility == View.VISIBLE) {
                    textView.setText(album);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }

            final String year = trackYear;
            visibility = year != null && year.length() > 0 ? View.VISIBLE : View.GONE;
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (headingView != null) {
                headingView.setVisibility(visibility);
            }
            if (lineView != null) {
                lineView.setVisibility(visibility);
            }
            if (textView != null) {
                if (visibility == View.VISIBLE) {
                    textView.setText(year);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }

            final String shoutcast = trackDetails;
            visibility = shoutcast != null && shoutcast.length() > 0 ? View.VISIBLE : View.GONE;
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (headingView != null) {
                headingView.setVisibility(visibility);
            }
            if (lineView != null) {
                lineView.setVisibility(visibility);
            }
            if (textView != null) {
                if (visibility == View.VISIBLE) {
                    textView.setText(shoutcast);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }

            final String description = trackDescription;
            visibility = description != null && description.length() > 0 ? View.VISIBLE : View.GONE;
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (headingView != null) {
                headingView.setVisibility(visibility);
            }
            if (lineView != null) {
                lineView.setVisibility(visibility);
            }
            if (textView != null) {
                if (visibility == View.VISIBLE) {
                    textView.setText(description);
                    textView.setVisibility(View.VISIBLE);

                    // Restore the scroll position of the description
                    final ScrollView rootScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (rootScrollView != null) {
                        // Posted so the scroll runs after layout, when the text has its full
                        // height.
                        rootScrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                rootScrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {

            final AudioItem item = pendingItem;
            // A progress dialog with no pending item, as after a lookup has finished, is closed at
            // once below, with the unable-to-get-track-info toast.
            if (item != null) {

                // Live streams query the stream page unless this URI failed last time; a URI that
                // failed shows the dialog with empty stream data at once.
                if (item.type.isLiveStream()) {

                    if (isNewStatus(item.uri)) {
                        pendingItem = item;

                        // PlaybackListener remembers a failing stream so it is not queried again.
                        final StreamMetadataTask pageTask = new StreamMetadataTask(new PlaybackListener(this, item));
                        pendingTask = pageTask;
                        pageTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;

                // TrackInfoCallback receives the tags for files; assets are read from the APK and
                // any other item by URI through RemoteMetadataTask.
                final AudioInfoListener onAudioInfoRetrieved = new TrackInfoCallback(this, item);

                if (item.isAsset()) {
                    // The audio file is embedded as an asset
                    final AssetInfoTask metadataTask = new AssetInfoTask(onAudioInfoRetrieved);
                    pendingTask = metadataTask;

                    try {
                        final String fileName = item.uri;
                        final String folderName = playlist.folder;
                        // Joins folder and file; for example folder music and file a.mp3 give
                        // music/a.mp3, and a null or empty folder gives the file name alone.
                        final String path = folderName != null && !"".equals(folderName)
                                ? folderName + "/" + fileName
                                : fileName;

                        // openFd only works for assets stored uncompressed. Otherwise it throws,
                        // and the catch below shows only the item's title and description.
                        metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;

                    } catch (final IOException e) {
                        e.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            // ResetTrackRunnable gets the item and runs on the main thread.
                            handler.post(new ResetTrackRunnable(this, item));
                        }
                        return;
                    }
                }

                final RemoteMetadataTask fileTask = new RemoteMetadataTask(onAudioInfoRetrieved);
                pendingTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }

            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(
            final Menu menu) {

        // Checks the submenu entries matching the current modes each time the menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleModeMenu = item.getSubMenu();
            if (shuffleModeMenu != null) {
                int shuffleModeItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem modeItem = shuffleModeMenu.findItem(shuffleModeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatModeMenu = item.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {

                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem modeItem = repeatModeMenu.findItem(repeatModeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults) {

        // Request codes 1 to 3 are the permission types; as in checkPermissionAndSet, 3 becomes
        // ringtone type 4. An empty result array, as when the request is interrupted, counts as
        // denied.
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, 1);
                }
                break;

            case 2: // notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, 2);
                }
                break;

            case 3: // alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list is refreshed. Status EXPANDED expands again from resources, and
        // SAVED reloads the file with a one-day age limit.
        if (playlistExpandable) {

            AdManager.refresh();

            final PlaylistStatus status = Audio44404_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistAfter(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        paused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        final Bundle extras = savedInstanceState;

        // Keys written here are the ones onCreate reads back; GettingTrackInfo is written only
        // while a lookup is pending, and the scroll only while dialog 2 is shown.
        if (pendingItem != null) {
            extras.putParcelable("GettingTrackInfo", pendingItem);
        }
        extras.putString("LastBad7Html", lastBadHtml);
        extras.putBoolean("ShowingTrackInfo", showTrackInfo);
        if (showTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                extras.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        extras.putString("TrackInfoTitle", trackTitle);
        extras.putString("TrackInfoAlbum", trackAlbum);
        extras.putString("TrackInfoArtist", trackArtist);
        extras.putString("TrackInfoYear", trackYear);
        extras.putString("TrackInfoShoutcast", trackDetails);
        extras.putString("TrackInfoDescription", trackDescription);

        extras.putBoolean("StartProgressWhenActionReady", refreshVisible);
        extras.putBoolean("NeedRefreshAction", refreshAvailable);
        extras.putBoolean("PlaylistIsExpandable", playlistExpandable);

        extras.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the audio service unless already bound or binding, always binds the cache service,
        // and registers the three receivers; onStop undoes each of these.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            final Intent intent = new Intent(
                    "com.mellazo.qsas.s3rawy.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, keeping the two
        // calls paired.
        bindService(new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioBroadcastReceiver == null) {

            final IntentFilter filter = new IntentFilter("com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED");
            filter.addAction("com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED");
            filter.addAction("com.mellazo.qsas.s3rawy.broadcast.TRACK_CHANGED");
            filter.addAction("com.mellazo.qsas.s3rawy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioBroadcastReceiver = new AudioServiceReceiver();
            if (audioBroadcastReceiver != null) {
                broadcastManager.registerReceiver(audioBroadcastReceiver, filter);
            }
        }

        if (ringtoneServiceReceiver == null) {

            final IntentFilter filter = new IntentFilter("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mellazo.qsas.s3rawy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneServiceReceiver = new SetRingtoneReceiver();
            if (ringtoneServiceReceiver != null) {
                broadcastManager.registerReceiver(ringtoneServiceReceiver, filter);
            }
        }

        if (playlistReceiver == null) {

            final IntentFilter filter = new IntentFilter("com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the controls in case a broadcast was missed
        updateControls();
    }

    @Override
    public void onStop() {

        super.onStop();

        // Save an expandable playlist unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Audio44404_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding only when bound or binding avoids unbindService throwing
        // IllegalArgumentException for a connection never bound.
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioBroadcastReceiver != null) {
            broadcastManager.unregisterReceiver(audioBroadcastReceiver);
            audioBroadcastReceiver = null;
        }

        if (ringtoneServiceReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneServiceReceiver);
            ringtoneServiceReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped; updateControls and setTrackTitle find them again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(
            final int swatch, final int suggestedColor) {

        // Called from onPostCreate with colorPrimary and the toolbar theme's text colour. The
        // background tints the music controls; the text colour goes to applyToolbarColors, where
        // -1 falls back to the theme.
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(suggestedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mellazo.qsas.s3rawy.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's answers: a loaded list replaces the shown one and is saved again, a
     * missing file starts an expansion, an expanded list replaces the shown one, and an ERROR with
     * status ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it has no other playlist
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before playlist is replaced, so any fall-back uses the list
                // shown until now.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio44404_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist may already hand the list to the service; updateService,
                    // computed from the old list, covers the remaining case.
                    syncPlaylist(Audio44404.this, playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is saved back at once through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }
            if ("com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the list is built from resources through the manager.
                expandPlaylist();
                return;
            }
            if ("com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Worked out before playlist is replaced below, so it compares the service's list
                // with the one shown until now. It is true only when the service is bound and
                // holds either no list or one that isSamePlaylist the old one. A service busy with
                // another list keeps it.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio44404_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio44404.this, playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when the manager had no list to give.
                hideRefreshAction();
                return;
            }
            if (!"com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mellazo.qsas.s3rawy.Audio44404.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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
     * Every broadcast is ignored while the service is unbound or plays another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.STATE");
                intent.getIntExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                // STATE carries a PlaybackState constant name; the four states each update the
                // buttons, blink and title in their own way.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears the title to empty unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows redraw after any state change so their per-track state follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mellazo.qsas.s3rawy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // A stopped service gets an empty title instead of the new text while a title
                    // other than no_track shows; missing or empty text becomes no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.mellazo.qsas.s3rawy.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mellazo.qsas.s3rawy.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Brings the cache states of the playlist's tracks in line with the files and the player. **/
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads everything through it.
         */
        Audio44404 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService player = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // NetworkState.isWifi decides whether queued downloads start.
                boolean storageAvailable = isExternalStorageMounted();
                boolean networkAvailable = NetworkState.isWifi();
                if (player != null) {
                    // When another list plays, the current item is AudioItem.empty(), so no row
                    // counts as current.
                    boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(player.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist
                            ? player.getCurrentItem()
                            : AudioItem.empty();
                    int size = currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned item whose storage is unmounted or whose file is gone
                                // is unpinned; a DOWNLOADED item is pinned when its file exists
                                // and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && isCachedFile(activity, cacheItem.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading on Wi-Fi when downloadable and
                                // not live; items still marked PLAYING or STREAMING but no longer
                                // current become STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused; in any other state it is left
                            // alone.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the pin and downloaded checks run, as in the branch
                    // above.
                    int size = currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && isCachedFile(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // True when any cache state was changed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows redraw only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
