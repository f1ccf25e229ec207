/*
 * Runs an audio player screen: a playlist in a RecyclerView, a control bar with play, pause,
 * previous, next, shuffle and repeat buttons, and a seek bar with elapsed and total time. Playback
 * runs in AudioService and download state lives in AudioCacheService; the activity binds to both
 * in onStart, unbinds in onStop, and learns their state from local broadcasts, so most UI updates
 * start in the connection callbacks or in AudioServiceReceiver. The playlist is built from
 * string-array resources, either directly for a static list or through Audio44792_PlaylistManager,
 * which loads, expands and saves it as a JSON file and answers by broadcast. Shuffle and repeat
 * choices persist in SharedPreferences and are applied to both the local playlist and the
 * service's playlist. Track context menus set a sound as ringtone, notification or alarm after a
 * write-settings and storage-permission sequence, share a track, manage downloads, or open a track
 * info dialog filled by background metadata tasks.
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
import android.widget.AdapterView;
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
 * The activity is also the click listener for its own control buttons and both row listeners of
 * the PlaylistAdapter it creates in refreshPlaylistAdapter. Row taps therefore arrive in
 * onItemClick and row context menus in onCreateTrackMenu, and every action ends up as a service
 * intent, a cache service call or a change to the local playlist.
 */
public class Audio44792 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener
{
    /**
     * String resource id of the app name used in share text when no track text is available; -1
     * means not yet chosen, and onCreate then fills it from AppInfo.getDefault.
     */
    int appTitleResId = -1;

    /**
     * Kind of the ringtone request in progress: 1 ringtone, 2 notification sound, 3 alarm sound,
     * the same codes used as permission request codes. It survives the trip through the
     * write-settings screen and the permission prompts, and -1 means no request is waiting.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position the pending ringtone request applies to; it is always set and cleared
     * together with permissionRequestCode, and onActivityResult resumes only when both differ from
     * -1.
     */
    private int permissionRequestTrack = -1;

    /**
     * In-process broadcast manager used for all three receivers; onCreate obtains it, so onStart
     * can rely on it being set before any registration.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Activity type reported to analytics; getAnalyticsEventName lowercases it and appends a
     * suffix, giving "audio_event".
     */
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";

    // Settings
    private PlayerType playerType = PlayerType.STREAM;

    // UI
    protected RecyclerView recyclerView;
    /**
     * Layout manager of the playlist list; saveListPosition stores its first fully visible
     * position and restoreListScroll scrolls back to the stored one.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Play and pause buttons are looked up lazily and cached; updatePlayPauseButtons makes one
     * visible and the other gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cached time labels, fetched on first use by setCurrentTime and setTotalTime.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view; onStop and playTrack reset it to null so the next setTrackTitle finds the
     * view again.
     */
    private TextView titleView;
    /**
     * updateControls fetches the seek bar again on every call, and onStop sets this field to null,
     * so code that runs between those points checks it for null.
     */
    private SeekBar seekBar;
    /**
     * The activity's own playlist. The service may hold a different one; isPlayingCurrentPlaylist
     * compares the two with isSamePlaylist, and most control logic branches on that result.
     */
    private Playlist playlist;
    /**
     * Tint for the main controls and texts; applyToolbarTheme overwrites it and derives
     * secondaryColor from it, and the shuffle and repeat indicators pick between the two by mode.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Per-action switches; each is checked twice, when onCreateTrackMenu adds the item and again
     * when onContextItemSelected handles it.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, and comparisons with
     * the no_track string decide whether a broadcast or updateControls may replace it.
     */
    private String statusText;
    /**
     * Control bar background colour taken from the toolbar palette in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * True when the track resources describe a playlist that the playlist manager expands. Only
     * then does onStop save the playlist and onRestart reload or re-expand it; the flag is saved
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistAdapter run starts track 0 and
     * clears it; both paths reset it after use.
     */
    private boolean refreshPending;

    // Track info
    View trackInfoView;
    /**
     * True while the track info dialog is open; its OK button and cancel clear it, and it is saved
     * so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog, captured from the live view in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog, one per section; onPrepareDialog hides a section's heading,
     * separator and text when its value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Not configuration dependent
    AudioItem pendingItem;
    /**
     * Background metadata task feeding the progress dialog; kept so onDestroy and the progress
     * dialog's cancel listener can cancel it.
     */
    MetadataTask pendingTask;
    /**
     * Uri for which stream metadata is not fetched: isNewHtml is false for it and the info dialog
     * opens with empty stream details. It is saved across recreation, and volatile makes a write
     * from any thread visible to later reads.
     */
    volatile String lastBadHtml;

    /**
     * Set when the platform asks for a non-configuration instance, which happens during a
     * configuration change, and reset in onPause.
     */
    private boolean configChanging;
    /**
     * Records that the refresh spinner was asked for while the refresh menu item did not exist
     * yet; onCreateOptionsMenu then shows it. Saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set true for expandable playlists in
     * onCreate.
     */
    private boolean needRefresh;

    // Action Bar Refresh action
    private MenuItem refreshMenuItem;

    /**
     * One toast is reused, so quick taps on shuffle or repeat replace the shown text rather than
     * queueing several toasts.
     */
    private Toast toast = null;

    // Current time blink
    private boolean blinkOn = false;
    /**
     * Handler bound to the looper of the thread that creates the activity; metadata results and
     * failures are posted through it so dialog calls run there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; it stays -1 when the window manager returns no display.
     */
    private int displayRotation = -1;

    // AudioService binding
    private AudioService audioService;
    /**
     * Non-null exactly while registered; onStart registers only when it is null and onStop
     * unregisters and clears it, which prevents double registration.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is raised as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a connection still pending is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Same bound and binding pair for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService cacheService;
    /**
     * Receivers for ringtone results and playlist manager results, registered and cleared with the
     * same null checks as audioReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheItem;

    /**
     * Cache reconciliation task started on each cache connection and cancelled in onStop.
     */
    private CacheRefreshTask cacheTask;

    // Start playback parameters
    private int autoPlayTrack = -1;

    private static boolean enabled = true;

    /**
     * Shared helper that answers isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Context menu group ids. Each menu item carries the playlist row position as its item id and
     * one of these as its group, and onContextItemSelected switches on the group.
     */
    static final int MENU_GROUP_RINGTONE = 1;
    static final int MENU_GROUP_NOTIFICATION = 2;
    static final int MENU_GROUP_ALARM = 3;
    static final int MENU_GROUP_SHARE = 4;
    static final int MENU_GROUP_SHOW_INFO = 6;
    static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int MENU_GROUP_DOWNLOAD = 12;
    static final int MENU_GROUP_STOP_DOWNLOAD = 13;
    static final int MENU_GROUP_PLAY = 14;
    static final int MENU_GROUP_PLAY_CURRENT = 15;
    static final int MENU_GROUP_PAUSE = 16;
    static final int MENU_GROUP_STOP = 17;
    static final int MENU_GROUP_RESET = 18;
    static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Managed dialog ids: the info dialog itself and the progress dialog shown while metadata is
     * fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PENDING = 3;

    //--------------------------------------------------------------------------
    private String describeTrack(AudioItem item)
    {
        // Builds "title (details)" where details lists artist, album and year in that order,
        // comma-separated, using only the non-empty ones; remote items get their uri appended
        // after a space. Example: title "Song", artist "A", no album, year "1999", remote uri "u"
        // gives "Song (A, 1999) u". Without a title a non-empty uri is used alone. The result is
        // always formatted through the listening_to string.
        String trackDescription = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one detail exists, so a bare title
                // stays "Song".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = "";
                    details += "(";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                        {
                            details += ", " + album;
                        }
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }
                    details += ")";
                    title += " " + details;
                }

                trackDescription = title;
                if (item.isRemote())
                {
                    if (trackDescription.length() > 0)
                    {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            }
            else
            {
                // Without a title, the uri is used as is, whether the item is remote or not.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    trackDescription = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    //--------------------------------------------------------------------------
    // Interface ServiceConnection
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        //----------------------------------------------------------------------
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to AudioService, cast the IBinder and get a reference to the service
            ServiceBinder binder = (ServiceBinder)service;
            // Later steps check audioService for null rather than assuming this lookup succeeded.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Controls are refreshed before the playlist hand-over so the seek bar, times and
            // title reflect the running service straight away.
            updateControls();

            if (audioService != null)
            {
                // A paused session of this same playlist resumes the blinking time display on
                // reconnect.
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist playlist1 = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes ours, starting from
                    // position 0 with auto-resume off.
                    if (playlist1 == null || playlist1.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    else
                    {
                        // Use the service's playlist when it is the same playlist as ours
                        boolean savedPlaylistOk = playlist.isSamePlaylist(playlist1);
                        // When both playlists describe the same list, the activity adopts the
                        // service's instance so the current index and play state come from the
                        // running player, and the adapter is pointed at that instance.
                        if (savedPlaylistOk)
                        {
                            playlist  = playlist1;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(playlist1);
                            }
                        }
                    }

                    // A track requested through the launch intent plays once and the request is
                    // cleared; otherwise a pending refresh starts track 0. Both clear
                    // refreshPending so neither runs twice.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    }
                    else if (refreshPending)
                    {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            // Indicators are redrawn after the hand-over because getShuffleMode and getRepeatMode
            // can fall back to the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        //----------------------------------------------------------------------
        // Called by system when service is killed
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag drops; audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    //--------------------------------------------------------------------------
    // Interface ServiceConnection
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        //----------------------------------------------------------------------
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to AudioCacheService, cast the IBinder and get a reference to the service
            ServiceBinder binder = (ServiceBinder)service;
            // From here on cacheService is non-null for the rest of the activity's use until a
            // disconnect.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Set AudioCache filename
            cacheService.setCurrentFilename("audio_cache.dat");
            // setCurrentFilename runs first so the service has its target file before
            // mergeAndDelete is handed this screen's own cache file name.
            cacheService.mergeAndDelete("Audio44792_cache.dat");

            // Sync the playlist with the cache
            cacheTask = new CacheRefreshTask();
            // A new CacheRefreshTask is created per connection; its activity field must be set
            // before execute because doInBackground reads it immediately on the worker thread.
            cacheTask.activity = Audio44792.this;
            cacheTask.execute();
        }

        //----------------------------------------------------------------------
        // Called by system when service is killed
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clearing pendingCacheItem on disconnect keeps no cache entry reference across a lost
            // connection.
            cacheBound = false;
            pendingCacheItem = null;
        }
    };

    //--------------------------------------------------------------------------
    // Blinks the current time while paused
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the current-time label between visible and invisible; BlinkTimer
            // sets the tick rate, and resetBlink stops it and leaves the label visible.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    //--------------------------------------------------------------------------
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Polls the service position once a second while it reports playing. It stops
            // rescheduling itself on pause or stop, and updateControls restarts it when playback
            // resumes.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // Update the display with the current time
                    int trackPosition = audioService.getPosition();
                    // -1 from getPosition means no position is known, and the time then
                    // reads 0:00.
                    if (trackPosition != -1)
                    {
                        // The seek bar and the time label always move together, so the label
                        // matches the bar position.
                        seekBar.setProgress(trackPosition);
                        setCurrentTime(TimeFormatter.format(trackPosition));
                    }
                    else
                    {
                        // A -1 position is passed to the seek bar as is; ProgressBar clamps
                        // progress to its range, so the bar shows 0.
                        seekBar.setProgress(trackPosition);
                        setCurrentTime("0:00");
                    }

                    // Rescheduling is tied to the seek bar; if onStop cleared the seek bar, the
                    // next run stops at the null check.
                    if (audioService.isPlaying())
                    {
                        // Next update in 1 second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //--------------------------------------------------------------------------
    private void updateControls()
    {
        // The seek bar is fetched on every call because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With no service, or a service playing another playlist, everything resets: disabled
            // seek bar, play button shown, 0:00 times, the no_track title, blinking stopped, and
            // the list redrawn so no row shows as playing.
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                // Duration and position are only queried when the service has a track; otherwise
                // the bar just returns to 0.
                if (audioService.hasTrack())
                {
                    // The bar's maximum is the duration in the same units as positions, so
                    // setProgress(position) maps straight onto it.
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when nothing
                    // meaningful is shown: no cached view, no status text, or the no_track text.
                    // An error message or other status set earlier therefore stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1)
                    {
                        seekBar.setProgress(trackPosition);
                        setCurrentTime(TimeFormatter.format(trackPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 reads as 0:00; otherwise TimeFormatter turns the value into
                    // the label.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starting playback restarts the one-second progress polling.
                    if (audioService.isPlaying())
                    {
                        // Start updating the seek bar
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every call; only user drags act. A seek reaches
                // the service only when it plays this playlist, but the time label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // the user has moved the seekbar cursor
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // Play/pause visibility follows the service's playing flag here, after the seek
                // bar is set up.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class sets the content view, so the views looked up below exist after this
        // call.
        super.onCreate(savedInstanceState);

        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio44792_activity_title);

        // The control bar is inflated from a stub; with setInflatedId(NO_ID) the inflated view
        // keeps the id from its own layout. If inflation yields no view the stub is hidden.
        ViewStub stub2 = (ViewStub)findViewById(R.id.music_controls);
        if (stub2 != null)
        {
            stub2.setLayoutResource(R.layout.music_controls);
            stub2.setInflatedId(View.NO_ID);
            View inflated = stub2.inflate();
            if (inflated == null)
            {
                stub2.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached for updatePlayPauseButtons; all control buttons send their
        // clicks to onClick.
        if (playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        //-- List Manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app title id is resolved once per instance.
        if (appTitleResId == -1)
        {
            appTitleResId = AppInfo.getDefault(this);
        }

        boolean showingInfoDialog = false;
        // The info dialog counts as showing when its flag was saved or when a fetch was pending.
        // Managed dialogs are recreated by the platform, and onPrepareDialog for the progress
        // dialog then restarts the fetch from the restored pendingItem.
        if (savedInstanceState != null)
        {
            showingInfoDialog = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showingInfoDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status text is shown at once, so the title survives rotation before the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Spinner, refresh-action and expandable flags are restored so the menu and playlist
            // logic continue where they were.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh launch, so recreation does not replay the
        // requested track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // A new instance never carries a pending refresh over.
        refreshPending = false;

        // When the playlist manager is idle for this playlist, the activity decides between the
        // expandable and the static list here; otherwise it keeps the restored flags and waits for
        // the manager's broadcasts.
        if (!Audio44792_PlaylistManager.isLoadingOrExpanding(this))
        {
            // See if we have a valid specific playlist resource
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio44792_track_types, R.array.Audio44792_track_files);

            // Attempt to load the playlist if it's expandable
            if (playlistExpandable)
            {
                // Expandable playlists show the refresh action.
                needRefresh = true;
                // Maximum age 0 while the info dialog is or was showing, otherwise 86400000 ms (24
                // hours); loadPlaylistIfStale passes it to the manager, which answers with a
                // loaded or not-loaded broadcast.
                long timeoutMillisecs = showingTrackInfo || showingInfoDialog ? 0L : 86400000L;
                loadPlaylistIfStale(timeoutMillisecs);
            }
            else
            {
                // It's the static build
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The static list is built directly from the four resource arrays with the saved
                // shuffle and repeat modes, and the adapter is filled at once without the manager.
                expander.name = "Audio44792/playlist_14";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio44792_track_files, R.array.Audio44792_track_titles, R.array.Audio44792_track_descriptions, R.array.Audio44792_track_types);
                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // While the manager is busy, a fresh launch recomputes the expandable flag; after
            // recreation the restored flags stand.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio44792_track_types, R.array.Audio44792_track_files);
            }
            // An expansion already running shows the spinner, deferred through progressWhenReady
            // if the menu is not built yet.
            if (Audio44792_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // Make sure the music volume is the volume we are turning up and down.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup ad layouts
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        // The default display may be null; displayRotation then stays -1.
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Update the theme
        applyToolbarTheme(-1);
    }

    //--------------------------------------------------------------------------
    // Called prior to onStart()
    @Override
    protected void onRestart()
    {
        // onRestart runs only after onStop, so the playlist may be stale; the manager's saved
        // status picks the path.
        super.onRestart();

        // EXPANDED status re-runs the expansion; SAVED reloads the file if older than 24 hours.
        // Static playlists skip this.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio44792_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //--------------------------------------------------------------------------
    @Override
    public void onPause()
    {
        super.onPause();
        // Each pause stores the scroll position, and with a playlist its player state and current
        // index.
        saveListPosition();
        // Reset here so a configuration change flagged earlier does not carry over.
        configChanging = false;
    }

    //--------------------------------------------------------------------------
    @Override
    protected void onUserLeaveHint()
    {
    }

    //--------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        // Cancelling the metadata task keeps its result from arriving after the activity is gone;
        // an AsyncTask cancelled this way gets onCancelled instead of onPostExecute.
        if (this.pendingTask != null)
        {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        pendingItem = null;
        if (blinkTimer != null)
        {
            // The blink timer is stopped so it no longer posts ticks to this activity's views.
            blinkTimer.stop();
        }
        // Only the reference is dropped; unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    //--------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The base class saves managed dialogs, which onCreate's restore logic pairs with the
        // fields saved below.
        super.onSaveInstanceState(outState);

        // pendingItem is written only while a fetch is pending; its presence after restore marks
        // the info dialog as showing.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // absent and restore reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null)
            {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Spinner and refresh flags are saved so onCreateOptionsMenu behaves the same after
        // recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    //--------------------------------------------------------------------------
    // Called after onCreate() or onStop()/onRestart()
    @Override
    public void onStart()
    {
        // Runs after onCreate and after each onRestart, so binding and registration happen on
        // every return to the foreground.
        super.onStart();

        // Player type is read from preferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to AudioService
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding is raised before bindService so a second onStart before the
            // connection callback does not bind again.
            serviceBinding = true;
            // The START intent with player type 0 is the bind intent; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.mellazo.qsas.s3rawy.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
            this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to AudioCacheService
        if (!cacheBound && !cacheBinding)
        {
            // Same pattern for the cache service; its connection callback starts the cache
            // reconciliation task.
            cacheBinding = true;
            Intent intent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.START", null, this, AudioCacheService.class);
            this.bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for audio service state and progress broadcasts
        if (audioReceiver == null)
        {
            // Player broadcasts: state, now-playing text, position, track change and error, all
            // handled in AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED");
            filter.addAction("com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED");
            filter.addAction("com.mellazo.qsas.s3rawy.broadcast.TRACK_CHANGED");
            filter.addAction("com.mellazo.qsas.s3rawy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Listen for set ringtone service broadcasts
        if (ringtoneReceiver == null)
        {
            // Ringtone service results go to SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mellazo.qsas.s3rawy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listen for Playlist Manager broadcasts
        if (playlistReceiver == null)
        {
            // Playlist manager results: loaded, not loaded, saved, expanded and error, handled in
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mellazo.qsas.s3rawy.Audio44792.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mellazo.qsas.s3rawy.Audio44792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mellazo.qsas.s3rawy.Audio44792.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mellazo.qsas.s3rawy.Audio44792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mellazo.qsas.s3rawy.Audio44792.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are refreshed with whatever service reference exists; onServiceConnected
        // refreshes them again once bound.
        updateControls();
    }

    //--------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();
    }

    //--------------------------------------------------------------------------
    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //--------------------------------------------------------------------------
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the coming recreation as a configuration change.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    //--------------------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //--------------------------------------------------------------------------
    private void loadPlaylistIfStale(long expirationMillisecs)
    {
        // Asks the playlist manager to load the saved JSON playlist, passing the age limit as
        // MAX_AGE_MILLISECS. The answer comes to PlaylistManagerReceiver as PLAYLIST_LOADED, which
        // installs it, or PLAYLIST_NOT_LOADED, which starts an expansion.
        Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44792.PlaylistManager.action.LOAD", null, this, Audio44792_PlaylistManager.class);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44792_playlist.json");
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillisecs);
        startService(intent);
    }

    //--------------------------------------------------------------------------
    @Override
    public void onStop()
    {
        // Cleanup order: save the playlist, cancel the cache task, unbind both services,
        // unregister the receivers, drop view caches, hide the spinner.
        super.onStop();

        if (playlistExpandable)
        {
            // The save is skipped while the manager is already saving or expanding, so it does not
            // overlap that work.
            if (Audio44792_PlaylistManager.isSavingOrExpanding(this) == false)
            {
                savePlaylist();
            }
        }

        //-- Cancel long-running tasks
        if (this.cacheTask != null)
        {
            // The cache task reads activity fields; cancelling it stops the item loop at its next
            // isCancelled check.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || serviceBinding)
        {
            // Unbinding also covers a pending connection, since bindService was already called.
            this.unbindService(serviceConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        // Unbind from the cache service
        if (cacheBound || cacheBinding)
        {
            // The cache service is released the same way.
            this.unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // Receivers are unregistered and nulled so the next onStart registers fresh ones.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View caches are cleared; later lookups find the views again.
        titleView = null;
        seekBar = null;

        // The spinner is collapsed and the deferred flag cleared, so no spinner reappears after
        // restart without a new request.
        hideRefreshSpinner();
    }

    //--------------------------------------------------------------------------
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when playing and the service plays this playlist; otherwise play shows.
        // Buttons missing from the layout are skipped.
        boolean visible = playing && isPlayingCurrentPlaylist();
        {
            ImageButton button = playButton;
            if (button == null)
            {
                button = (ImageButton) findViewById(R.id.play);
                playButton = button;
            }
            if (button != null)
            {
                button.setVisibility(visible ? View.GONE : View.VISIBLE);
            }
        }

        {
            ImageButton button = pauseButton;
            if (button == null)
            {
                button = (ImageButton) findViewById(R.id.pause);
                pauseButton = button;
            }
            if (button != null)
            {
                button.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    //--------------------------------------------------------------------------
    @Override
    protected void onPrepareDialog(int dialogType, Dialog dialog)
    {
        // Runs each time a managed dialog is shown, including after recreation, so both cases
        // rebuild content from fields.
        super.onPrepareDialog(dialogType, dialog);

        switch (dialogType)
        {
            case DIALOG_TRACK_INFO:
            {
                // The sections are filled only while showingTrackInfo is set and the view exists.
                // The title falls back to track_has_no_title when empty; every other section hides
                // its heading, separator and text when its value is null or empty.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Album section: same show or hide rule as the artist section.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Year section: same rule.
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // Stream section: showTrackInfoDialog fills it with the formatted server
                    // status or an empty string.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // Description section; only this branch restores the scroll offset, so a
                    // dialog without a description opens at the top.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the scroll position once laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout, when the content
                            // height allows the saved offset.
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Starts the metadata fetch for pendingItem; the progress dialog stays up until a
            // listener, the cancel button or a failure runnable removes it.
            case DIALOG_TRACK_INFO_PENDING: {
                // pendingItem is copied first; with no item, the failure runnable is posted
                // instead.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams fetch server metadata unless their uri equals the value held in
                    // lastBadHtml. In that case the dialog opens at once with
                    // ShoutcastInfo.empty().
                    if (audioItem.type.isLiveStream()) {
                        // Skip pending if new HTML
                        boolean isNotMatchingHtml = isNewHtml(audioItem.uri);
                        // Live streams whose uri differs from lastBadHtml fetch server metadata; a
                        // null uri counts as not new and skips the fetch.
                        if (isNotMatchingHtml) {
                            // Get stream metadata
                            pendingItem = audioItem;
                            // StreamMetadataTask reads the stream uri and reports to its listener;
                            // keeping it in pendingTask lets cancel and onDestroy stop it.
                            StreamMetadataTask task = new StreamMetadataTask(new Audio44792StreamInfoListener(this, audioItem));
                            pendingTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            // showTrackInfoDialog posts its work, so the progress dialog is
                            // removed after this method returns.
                            showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        // Get track metadata
                        pendingItem = audioItem;
                        // One listener serves both asset and remote tasks for this item.
                        Audio44792TrackInfoListener listener = new Audio44792TrackInfoListener(this, audioItem);
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            pendingTask = assetInfoTask;

                            try
                            {
                                // Asset names are relative to the playlist folder when one is set:
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                String filename = audioItem.uri;
                                String relativeFolder = playlist != null ? playlist.folder : null;
                                if (relativeFolder != null && "".equals(relativeFolder) == false)
                                {
                                    filename = relativeFolder + "/" + filename;
                                }

                                AssetFileDescriptor descriptor = getAssets().openFd(filename);
                                // The descriptor is opened on the UI thread; only reading tags
                                // happens in the task.
                                assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});

                            }
                            catch (IOException e)
                            {
                                // A missing asset still opens the info dialog, with the title and
                                // description only.
                                e.printStackTrace();
                                // A missing asset clears the pending state and still opens the
                                // info dialog, through a posted runnable, with title and
                                // description only.
                                pendingTask = null;
                                pendingItem = null;

                                // Posting makes the runnable run after onPrepareDialog returns.
                                if (handler != null)
                                {
                                    // Show the title and description async
                                    handler.post(new Audio44792InfoWithoutTagsRunnable(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            // Any other item is read from its uri by RemoteMetadataTask.
                            RemoteMetadataTask task = new RemoteMetadataTask(listener);
                            // Any other item, neither live stream nor asset, is read from its uri.
                            pendingTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // Remove the progress dialog and report the failure async
                    if (handler != null) {
                        // The failure runnable is posted so it runs after the dialog finishes
                        // preparing.
                        handler.post(new Audio44792TrackInfoFailedRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Clears the pending state at once, then posts the switch from progress dialog to info dialog
     * through the handler, so removeDialog and showDialog run on the handler's thread whichever
     * thread calls this. The fields set inside are what onPrepareDialog reads.
     */
    void showTrackInfoDialog(final AudioItem track, final ShoutcastInfo metadata)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not dismissed, so the next showDialog builds
                    // it anew.
                    removeDialog(DIALOG_TRACK_INFO_PENDING);
                    String shoutcastInfo;
                    // ShoutcastInfo.empty() is treated like null: there is no stream section.
                    if (metadata != null && metadata != ShoutcastInfo.empty())
                    {
                        // With a non-empty song title, the dialog title is the track title, two
                        // line separators and the song title: "Radio" and "Live Set" give "Radio",
                        // a blank line, then "Live Set".
                        String newline = System.getProperty("line.separator");
                        String description = metadata.getSongTitle();
                        boolean hasDescription = description.length() > 0;
                        trackInfoTitle = hasDescription ? track.title + newline + newline + metadata.getSongTitle() : track.title;

                        // Five lines: online when status is non-zero else offline, current and
                        // unique listeners, peak, maximum, and bitrate.
                        shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                        + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                                        + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                                        + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are set empty so their sections hide; only title,
                    // stream text and description show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // sections only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml. Example: with lastBadHtml "x", "y"
     * is new, "x" is not, and null is never new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && html.equals(lastBadHtml) == false;
    }

    //--------------------------------------------------------------------------
    private boolean isCachedFileReadable(String filename)
    {
        // Needs a connected cache service and a non-empty name; then the file at the service's
        // cached path must exist.
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getCachedPath(filename)).exists();
    }

    //--------------------------------------------------------------------------
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Set by the cache connection before execute; the task reads this activity's playlist,
         * services and list view through it.
         */
        Audio44792 activity;

        //----------------------------------------------------------------------
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Becomes true when any cache record changes; onPostExecute redraws the list only
            // then.
            boolean success = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            if (playlist != null && activity.cacheService != null)
            {
                // Pinned or downloaded files count only while external storage is mounted; queued
                // downloads start only when NetworkState.isWifi is true.
                boolean cacheEnabled = isExternalStorageMounted();
                boolean downloadEnabled = NetworkState.isWifi();

                if (audioService != null)
                {
                    // The current item counts only when the service plays this same playlist;
                    // otherwise currentItem is AudioItem.empty() and matches no row.
                    boolean refreshingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = refreshingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = playlist.size();

                    // Check all items
                    for (int trackIndex = 0; trackIndex < playlistSize && isCancelled() == false; ++trackIndex)
                    {
                        // A null item is skipped without touching the cache.
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            // See if we have offline state for this item
                            if (activity.cacheService.hasItem(uri))
                            {
                                // Records exist only for uris the cache service knows; others only
                                // get the current-item update below.
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A record flagged as downloaded keeps the flag only while storage
                                // is mounted and its file still exists. Otherwise the flag is
                                // dropped and the pass counts as a change.
                                if (cacheItem.pinned)
                                {
                                    // Pinned records lose the pin when storage is unmounted or the
                                    // file is gone.
                                    if (!(cacheEnabled && activity.isCachedFileReadable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setPinned(uri, false);
                                        success = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded record with a readable file becomes pinned;
                                    // otherwise its state drops to NONE. Either way it counts as a
                                    // change.
                                    if (cacheEnabled && activity.isCachedFileReadable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    success = true;
                                }

                                // Queued records of remote, non-live tracks start downloading on
                                // Wi-Fi; starting the download alone is not counted as a change.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (refreshingCurrentPlaylist == false || isCurrentItem == false))
                                {
                                    // Not the playing item any more
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    // A record still marked playing or streaming for an item that
                                    // is no longer current is set to STOPPED.
                                    success = true;
                                }
                            }

                            // The current item's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other player state leaves it
                            // unchanged and moves to the next item.
                            if (refreshingCurrentPlaylist && isCurrentItem)
                            {
                                CacheItem.CacheState playState;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, playState);
                                success = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the pinned and downloaded checks run, with the same
                    // outcomes. Example: pinned with readable file, no change; pinned with missing
                    // file, pin removed and counted.
                    int playlistSize = playlist.size();

                    for (int trackIndex = 0; trackIndex < playlistSize && isCancelled() == false; ++trackIndex)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned)
                                {
                                    // A pinned record whose file is still readable continues
                                    // without change.
                                    if (cacheEnabled && activity.isCachedFileReadable(cacheItem.fileName))
                                    {
                                        // The file is still present and storage is mounted, so
                                        // nothing changes for this item.
                                        continue;
                                    }
                                    activity.cacheService.setPinned(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileReadable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                success = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            return success;
        }

        //----------------------------------------------------------------------
        @Override
        protected final void onCancelled()
        {
        }

        //----------------------------------------------------------------------
        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task, or one with no change, leaves the list as it is.
            Boolean success = (Boolean)result;
            if (isCancelled() == false && success)
            {
                // Refresh the adapter
                if (activity.recyclerView != null)
                {
                    // notifyDataSetChanged rebinds every row, so rows re-read their cache state.
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Items are removed after inflation rather than added, so the menu resource holds every
        // possible action.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            // The share action is forced into the toolbar with its icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only when needRefresh; a spinner requested
        // before the menu existed is shown now.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            // Without refresh, the reference is cleared so the spinner methods do nothing.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //--------------------------------------------------------------------------
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // Shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // The shuffle submenu checks "off" for SEQUENTIAL and "on" for any other mode.
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null )
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menuId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(menuId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        // Repeat mode
        item = menu.findItem(R.id.repeat_mode);
        // The repeat submenu defaults to "off" and checks "single" or "all" for the matching
        // modes.
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null )
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK: menuId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: menuId = R.id.repeat_mode_all; break;
                    default: break;
                }
                item = subMenu.findItem(menuId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //--------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // This action only shows a toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            // Refresh saves the scroll position and starts an expansion; the spinner stays until
            // PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Repeat items act only with a playlist; without one they fall through to the base
            // class.
            case R.id.repeat_mode_all: {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }
            // Share text: the service's now-playing text, unless it is the no_track text, plus the
            // uri of a remote current item; else the playlist's selected item through
            // describeTrack; if still empty, the app name.
            case R.id.share: {
                String text = "";

                // Now playing item
                if (audioService != null && audioService.hasTrack())
                {
                    // Example: now-playing "Song", remote current item with uri "u" gives the
                    // listening_to text for "Song", then a space and "u".
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Use the selected item of the playlist
                    AudioItem audioItem = playlist.getCurrentItem();
                    // Used only when the service has no track and the playlist has a selection.
                    text = describeTrack(audioItem);
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getName(this, appTitleResId));
                }

                Intent intent2 = new Intent(Intent.ACTION_SEND);
                intent2.setType("text/plain");
                intent2.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent2);
                return true;
            }
            // Shuffle items break instead of returning, so the base class also receives them.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                // Stop the playback service
                if (audioService != null)
                {
                    // The stop request goes through startService with the service's own stop
                    // action.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    //--------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Called once per managed dialog id until removeDialog; later showDialog calls reuse the
        // dialog and only run onPrepareDialog.
        Dialog dialog = null;
        switch (id)
        {
            // Cancelling the progress dialog stops the fetch and clears the pending state;
            // removeDialog makes the next request build a fresh dialog.
            case DIALOG_TRACK_INFO_PENDING: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_TRACK_INFO_PENDING);
                        }
                    }
                });
                break;
            }
            // The info view is inflated once per dialog creation and kept in trackInfoView, which
            // onPrepareDialog fills and onSaveInstanceState reads.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both the OK button and cancel clear showingTrackInfo, so the dialog
                            // is not marked showing after it closes.
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default:
                // Unknown ids go to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Applies player broadcasts to the controls. Every broadcast is ignored while the service is
     * unbound or plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        //----------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED".equals(action))
            {
                String stateAsString = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.STATE");
                intent.getIntExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateAsString);

                // Make sure the pause and resume buttons stay in sync
                switch (state)
                {
                    // Preparing shows the service's text, the pause button and 0:00 before
                    // playback starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped fetches the seek bar if needed, zeroes the time, shows play, stops
                    // blinking and blanks the title unless it is the no_track text.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing re-runs updateControls, which restarts the one-second progress
                    // polling.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink the time text while paused
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change so the playing row updates.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Update the seekbar and timer
                    int position = intent.getIntExtra("com.mellazo.qsas.s3rawy.extra.SEEK_POSITION", 0);
                    // Positions from the broadcast default to 0 when the extra is missing.
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. A non-empty text arriving while the
                // service is stopped and another status is shown becomes an empty title instead.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                    {
                        // Keep last status text
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mellazo.qsas.s3rawy.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mellazo.qsas.s3rawy.broadcast.ERROR".equals(action))
            {
                // Show error message
                String text = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.ERROR_MESSAGE");
                // A null error message leaves the title unchanged.
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        //----------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives ringtone results; both actions are matched but neither changes anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        //----------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mellazo.qsas.s3rawy.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles playlist manager results. A loaded or expanded playlist replaces the activity's own,
     * keeps the current shuffle and repeat modes, and is handed to the service when the service
     * had no playlist or the same one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        //----------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isPlayingCurrent = false;

            if ("com.mellazo.qsas.s3rawy.Audio44792.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist before it is replaced, so the service takes
                // the new one only when it was playing the replaced list or had none.
                isPlayingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Make sure we keep the repeat state. Playlist file is the previous state.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before replacement because they come from preferences or the
                // old playlist, not the loaded file.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio44792_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist carries the service's current item and play state into the new
                    // list before the adapter shows it.
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list, now with the kept modes and merged index, is written back
                    // through the manager.
                    savePlaylist();

                    if (isPlayingCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Controls are refreshed against the new playlist, and a paused session
                    // resumes blinking.
                    updateControls();

                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            // Blink the time text while paused
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mellazo.qsas.s3rawy.Audio44792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Just expand it
                expandPlaylist();
            }
            else if ("com.mellazo.qsas.s3rawy.Audio44792.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same flow for an expanded playlist, except no save here, since the expand
                // request asks the manager to save, and the spinner is hidden at the end.
                isPlayingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Make sure we keep the repeat state. Playlist file is the previous state.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio44792_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshSpinner();
            }
            else if ("com.mellazo.qsas.s3rawy.Audio44792.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mellazo.qsas.s3rawy.Audio44792.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // valueOf throws for an unknown status name; only ERROR_EXPANDING changes
                // anything, by hiding the spinner.
                String status = intent.getStringExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public void onClick(View view)
    {
        // id stays 0 for a null view, which matches no branch.
        int id = 0;
        if (view != null)
        {
            id = view.getId();

            // Play hands the activity's playlist to the service and starts the playlist's current
            // index, or index 0 without a playlist, with player type 0.
            if (id == R.id.play)
            {
                // Start playing from the current playlist
                if (audioService != null)
                {
                    // Make sure we're using the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop are sent through startService with the service's own actions.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id ==  R.id.prev)
            {
                // Previous and next go to the service when it plays this playlist; otherwise they
                // only move the local selection and redraw the list, with a toast when there is no
                // playlist.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id ==  R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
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
    }

    //--------------------------------------------------------------------------
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // Each item carries the row position as its id and a MENU_GROUP constant as its group;
        // onContextItemSelected reads both. Invalid positions produce no menu.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                String title = audioItem.title;
                menu.setHeaderTitle(title);
                menu.add(MENU_GROUP_SHOW_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item appears only on devices with a phone radio, as reported by
            // canSetRingtone.
            if (ringtoneAllowed && canSetRingtone())
            {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids are row positions; INVALID_POSITION goes straight to the base class.
        int id = item.getItemId();
        if (id != AdapterView.INVALID_POSITION)
        {
            boolean handled = true;
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case MENU_GROUP_RINGTONE:
                {
                    if (ringtoneAllowed)
                    {
                        // Sound requests need write-settings access first. If already allowed, the
                        // storage-permission step runs; otherwise the user is asked, and
                        // onActivityResult resumes with the stored code and track.
                        if (canWriteSettings())
                        {
                            requestPermissionFor(1, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                }

                case MENU_GROUP_NOTIFICATION:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestPermissionFor(2, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                }

                case MENU_GROUP_ALARM:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestPermissionFor(3, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                }

                case MENU_GROUP_SHOW_INFO:
                {
                    if (playlist != null)
                    {
                        // pendingItem must be set before showDialog, since onPrepareDialog reads
                        // it to start the metadata fetch.
                        AudioItem track = playlist.getItem(id);
                        if (track != null)
                        {
                            pendingItem = track;

                            // Show the dialog
                            showDialog(DIALOG_TRACK_INFO_PENDING);
                        }
                    }
                    break;
                }

                case MENU_GROUP_SHARE:
                {
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(id);
                            if (track != null)
                            {
                                // Example: a titled remote track gives the listening_to text with
                                // title, details and uri.
                                String text = describeTrack(track);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppInfo.getName(this, appTitleResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Remote, non-live tracks only. A play intent for the service and a load intent
                // for the playlist manager are wrapped as PendingIntents and passed to the cache
                // download with autoplay, either by direct call or, without a bound cache service,
                // by a DOWNLOAD intent.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(id);
                        if (track != null)
                        {
                            if (track.isRemote() && !track.type.isLiveStream())
                            {
                                // RequestIds.next is called separately for each PendingIntent; the
                                // platform tells otherwise matching PendingIntents apart by
                                // request code.
                                int requestId = RequestIds.next();

                                Playlist currentPlaylist = playlist;
                                String title = track.title;

                                Intent intent = new Intent("com.mellazo.qsas.s3rawy.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", id);
                                intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null)
                                {
                                    intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_MANAGER_PREFIX", Audio44792_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                {
                                    intent.putExtra("com.mellazo.qsas.s3rawy.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio44792_PlaylistManager.createLoadIntent(this, "Audio44792_playlist.json");
                                PendingIntent pendingIntent = PendingIntent.getService(this, RequestIds.next(), loadIntent, 0);
                                intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                                PendingIntent pendingIntent2 = PendingIntent.getService(this, requestId, intent, 0);
                                if (pendingIntent2 != null)
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.download(track.uri, false, true, pendingIntent2);
                                    }
                                    else
                                    {
                                        Intent intent2 = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent2.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", track.uri);
                                        intent2.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", true);
                                        intent2.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY_INTENT", pendingIntent2);

                                        startService(intent2);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }

                case MENU_GROUP_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(id);
                        if (track != null)
                        {
                            if (track.isRemote() && !track.type.isLiveStream())
                            {
                                // Without a bound cache service the download is requested by
                                // intent with autoplay off.
                                if (cacheService == null)
                                {
                                    Intent intent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                                else
                                {
                                    cacheService.downloadFile(track.uri);
                                }
                            }
                        }
                    }
                    break;
                }

                case MENU_GROUP_STOP_DOWNLOAD:
                {
                    // Stopping a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem track = playlist.getItem(id);
                        if (track != null)
                        {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }

                // Both play groups select the row and start playback through playTrack.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_CURRENT:
                {
                    // Set selection and start audio service playback
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case MENU_GROUP_PAUSE:
                {
                    // Pause acts only when the service plays this playlist and the row is its
                    // current index.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case MENU_GROUP_STOP:
                {
                    // Stop follows the same rule as pause.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // For the current row of this playlist, reset seeks to 0 and zeroes the cache
                // priority; any other row only has its priority zeroed, which needs the cache
                // service. The list is redrawn when something changed.
                case MENU_GROUP_RESET:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean updatedUi = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setPriority(playlist.getUri(id), 0);
                            }
                            updatedUi = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setPriority(playlist.getUri(id), 0);
                            updatedUi = true;
                        }

                        if (updatedUi)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Delete goes to the bound cache service directly, or by DELETE intent when
                // unbound.
                case MENU_GROUP_DELETE_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(id);
                        if (track != null)
                        {
                            if (cacheService == null)
                            {
                                Intent intent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", track.uri);

                                startService(intent);
                            }
                            else
                            {
                                cacheService.deleteCached(track.uri);
                            }
                        }
                    }
                    break;
                }

                default:
                {
                    // Unknown groups report unhandled so the base class gets the item.
                    handled = false;
                    break;
                }
            }
            return handled || super.onContextItemSelected(item);
        }
        return super.onContextItemSelected(item);
    }

    //--------------------------------------------------------------------------
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    //--------------------------------------------------------------------------
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    //--------------------------------------------------------------------------
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    //--------------------------------------------------------------------------
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    //--------------------------------------------------------------------------
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio44792_activity_title);
    }

    //--------------------------------------------------------------------------
    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared helper for the "material" style.
        return parentChecker.isReachable(this, "material");
    }

    //--------------------------------------------------------------------------
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    //--------------------------------------------------------------------------
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The content ad is loaded again once the base class reports a delayed load.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    //--------------------------------------------------------------------------
    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int selectedTextColor)
    {
        // -1 means the palette supplied no colour; then only the text colour is applied.
        if (darkMutedColor != -1)
        {
            this.toolbarColor = darkMutedColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(selectedTextColor);
    }

    //--------------------------------------------------------------------------
    private SharedPreferences getPrefs()
    {
        // Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity
        // file used for list position.
        return getSharedPreferences("com.mellazo.qsas.s3rawy.AudioActivity", MODE_PRIVATE);
    }

    //--------------------------------------------------------------------------
    private Playlist.RepeatMode getRepeatMode()
    {
        // readSavedRepeatMode returns null only when getPrefs yields null; otherwise a missing key
        // reads as OFF, so the stored preference wins over the playlist and service modes.
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();

        if (repeatMode == null)
        {
            repeatMode = playlist != null ? playlist.repeatMode
                    : audioService != null ? audioService.getRepeatMode()
                    : Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    //--------------------------------------------------------------------------
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();

        if (shuffleMode == null)
        {
            shuffleMode = playlist != null ? playlist.shuffleMode
                    : audioService != null ? audioService.getShuffleMode()
                    : Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    //--------------------------------------------------------------------------
    private Playlist.RepeatMode readSavedRepeatMode()
    {
        // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;

        return repeatMode;
    }

    //--------------------------------------------------------------------------
    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        // A missing key reads as SEQUENTIAL; an unknown stored name throws
        // IllegalArgumentException.
        Playlist.ShuffleMode shuffleMode = prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;

        return shuffleMode;
    }

    //--------------------------------------------------------------------------
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // Send it to the player
        if (audioService != null)
        {
            // The mode goes to the service, the local playlist, the indicator and preferences in
            // that order; commit writes synchronously.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast; the indicator button passes a message.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    //--------------------------------------------------------------------------
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // Switching to SHUFFLE reshuffles the local playlist; switching to SEQUENTIAL only sets
        // the mode and does not reorder anything here.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Also update the player's playlist
        Playlist servicePlaylist;
        // The service's playlist gets the same mode and is reshuffled only when its order differs
        // from ours, or when there is no local playlist.
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under PLAYLIST_MODE, the key readSavedShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    //--------------------------------------------------------------------------
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // SHUFFLE keeps the current drawable and tints with primaryColor; SEQUENTIAL sets the
        // plain icon and secondaryColor.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    //--------------------------------------------------------------------------
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (repeatMode)
            {
                // ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the plain icon and
                // differ by colour, primary for ALL_TRACKS and secondary for OFF.
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public final void onItemClick(int position)
    {

        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0)
        {
            return;
        }

        this.playTrack(position);

        getAnalyticsEventName();

        getActivityTitleForAnalytics();
    }

    //--------------------------------------------------------------------------
    private static String getAnalyticsEventName()
    {
        // Example: "Audio" lowercased gives "audio", returned as "audio_event".
        String prefix = ANALYTICS_ACTIVITY_TYPE;
        prefix = prefix.toLowerCase();

        return prefix + "_event";
    }

    //--------------------------------------------------------------------------
    private String ringtoneTypeName(final int ringtoneType)
    {
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException.
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    //--------------------------------------------------------------------------
    private void savePlaylist()
    {
        // The playlist is placed in the manager's static slot before the SAVE request is sent, so
        // the manager has it when it runs.
        Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44792.PlaylistManager.action.SAVE", null, this, Audio44792_PlaylistManager.class);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44792_playlist.json");
        Audio44792_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //--------------------------------------------------------------------------
    private void mergePlaylist(Playlist playlist)
    {
        // Moves the service's position into a new playlist instance. If the service's list does
        // not already match this.playlist but describes the same playlist, the service's current
        // item is located in the new list, first by item and then by uri, and selected. The new
        // list then takes over the player state and is handed to the service.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.verify();
                // A service list that already matches this.playlist skips the index search.
                if (!servicePlaylist.matches((Object) this.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                    {
                        // A different playlist leaves the service untouched, without setPlaylist.
                        return;
                    }

                    // Find the service's current item in the new playlist
                    int topIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is used only when its item equals the service's current
                    // item; otherwise the new list is searched. Example: service at index 3 whose
                    // item now sits at 5 gives setCurrentIndex(5).
                    if (topIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(topIndex), audioService.getCurrentItem()))
                    {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null)
                        {
                            topIndex = playlist.indexOf(selectedItem);
                            if (topIndex == -1)
                            {
                                topIndex = playlist.indexOfUri(selectedItem.uri);
                            }
                        }
                        else
                        {
                            topIndex = -1;
                        }
                    }

                    // An index of -1, or one past the new list's end, leaves the selection
                    // unchanged.
                    if (playlist.isValidIndex(topIndex))
                    {
                        playlist.setCurrentIndex(topIndex);
                    }
                }

                // Keep the old play state
                playlist.playerState = audioService.getState();
            }

            // Now use the updated playlist
            audioService.setPlaylist(playlist);
            // startPosition is zeroed whenever the playlist is handed over, as it is at the other
            // setPlaylist calls here.
            audioService.startPosition = 0;
        }
    }

    //--------------------------------------------------------------------------
    private void expandPlaylist()
    {
        // A playlist carrying only name and modes is placed in the manager's slot, then the four
        // resource array ids tell the manager what to expand. SAVE_AFTER_EXPANDING asks it to save
        // too, and PLAYLIST_EXPANDED reports completion.
        Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44792.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio44792_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio44792/playlist_14";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio44792_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44792_track_files);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44792_track_titles);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44792_track_descriptions);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44792_track_types);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44792_playlist.json");
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner shows now or, without the menu item, once onCreateOptionsMenu runs.
        showRefreshSpinner();
    }

    //--------------------------------------------------------------------------
    private void hideRefreshSpinner()
    {
        // Collapsing the refresh action view ends the spinner; the deferred flag is cleared so it
        // does not reappear.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    //--------------------------------------------------------------------------
    private void showRefreshSpinner()
    {
        // With the menu item present the action view expands now; without it progressWhenReady
        // defers the spinner to onCreateOptionsMenu.
        boolean ready = refreshMenuItem != null;
        if (ready)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        // Show it once the menu item exists
        this.progressWhenReady = ready == false;
    }

    //--------------------------------------------------------------------------
    private void refreshPlaylistAdapter()
    {
        // Creates the adapter on first use with this activity as its three listeners, later just
        // swaps the playlist; then restores the scroll position and handles pending autoplay.
        if (recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
        if (adapter1 == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio44792));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)adapter1;
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null)
        {
            if (this.audioService != null)
            {
                // Autoplay runs only when the service is stopped, or paused on a different
                // playlist, so a session of this playlist keeps going; the request is cleared
                // either way.
                if (autoPlayTrack >= 0)
                {
                    boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent))   // it's paused and we're not playing the same item
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                }
                else if (refreshPending)
                {
                    boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent))   // it's paused and we're not playing the same item
                    {
                        playTrack(0);
                    }
                }

                // refreshPending is cleared whenever a service is present, whether or not a track
                // started.
                refreshPending = false;
            }
        }
    }

    //--------------------------------------------------------------------------
    private void restoreListScroll()
    {
        // getPreferences is this activity's own file, separate from getPrefs; a missing index
        // scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    //--------------------------------------------------------------------------
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // -1 when no row is fully visible, for example an empty list; it is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // Player state and current index are written only with a playlist;
                        // restoring them is done elsewhere.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //--------------------------------------------------------------------------
    private boolean isPlayingCurrentPlaylist()
    {
        // False without a bound service or a playlist; otherwise the isSamePlaylist result.
        boolean playingAsTopTitle = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return playingAsTopTitle;
    }

    //--------------------------------------------------------------------------
    private void requestPermissionFor(int requestCode, int trackIndex)
    {
        // Stores the request so the rationale dialog or the permission callback can finish it.
        // With storage permission already granted the sound is set at once and the request
        // cleared.
        this.permissionRequestCode = requestCode;
        this.permissionRequestTrack = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // We don't have permission so prompt the user if we should
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale dialog's OK asks the platform for the permission with the stored
                // code; cancel, the negative button or dismissal clears the request.
                this.showConfirmDialog(getString(R.string.file_save_permission_request)
                        , new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Request permission
                                        ActivityCompat.requestPermissions(Audio44792.this
                                                , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                                , permissionRequestCode);
                                        break;
                                    }

                                    default:
                                    {
                                        // Clear request codes
                                        permissionRequestCode = -1;
                                        permissionRequestTrack = -1;
                                        break;
                                    }
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Clear request codes
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                            }
                        });
            }
            else
            {
                // Without a rationale, the platform prompt opens directly;
                // onRequestPermissionsResult finishes it.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Codes 1 to 3 map to ringtone, notification and alarm; any other code sets nothing
            // but still clears the request.
            switch (requestCode)
            {
                case 1:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Clear request codes
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    //--------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 match the ringtone types; an empty grant array or a denial does nothing.
        // The stored track index is used, and the request is cleared in every case.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Clear request codes
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    //--------------------------------------------------------------------------
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // On OK the system write-settings screen opens for this package with request code 50, and
        // onActivityResult resumes the flow.
        this.permissionRequestCode = requestCode;
        this.permissionRequestTrack = trackIndex;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request)
                , new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Request permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mellazo.qsas.s3rawy"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default:
                            {
                                // Clear request codes
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                            }
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Clear request codes
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });
    }

    //--------------------------------------------------------------------------
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons; it tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    //--------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The permission itself is re-checked; resultCode is not consulted. When granted and a
        // request is stored, the storage step follows.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionRequestTrack != -1)
                {
                    requestPermissionFor(permissionRequestCode, permissionRequestTrack);
                }
            }
            else
            {
                this.permissionRequestCode = -1;
                this.permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //--------------------------------------------------------------------------
    private boolean canWriteSettings()
    {
        // Below API 23 there is no runtime write-settings grant, so access counts as allowed.
        return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    //--------------------------------------------------------------------------
    private boolean canSetRingtone()
    {
        boolean allowed = true;
        // True unless a TelephonyManager reports no phone radio; a missing manager counts as
        // allowed.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            allowed = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return allowed;
    }

    //--------------------------------------------------------------------------
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    //--------------------------------------------------------------------------
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and phone radio for the ringtone type; each failure shows its own toast.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notification and alarm sounds need no phone radio; only the ringtone
                        // type does.
                        if (canSetRingtone() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // SetRingtoneService gets the item, the playlist folder and the type;
                            // its result comes back as a local broadcast.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            // Can't set ringtone on a device without telephony
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    //--------------------------------------------------------------------------
    private void setTrackTitle(String message)
    {
        // statusText updates even when no view is found, so state saving and the no_track checks
        // see the latest text.
        statusText = message;

        TextView text = titleView;
        if (text == null)
        {
            text = (TextView) findViewById(R.id.track_title);
            titleView = text;
        }
        if (text != null)
        {
            text.setText(message);
        }
    }

    //--------------------------------------------------------------------------
    private void setCurrentTime(String text)
    {
        TextView textView = currentTimeView;
        if (textView == null)
        {
            textView = (TextView) findViewById(R.id.time_current);
            currentTimeView = textView;
        }
        if (textView != null)
        {
            textView.setText(text);
        }
    }

    //--------------------------------------------------------------------------
    private void setTotalTime(String text)
    {
        TextView textView = totalTimeView;
        if (textView == null)
        {
            textView = (TextView) findViewById(R.id.time_total);
            totalTimeView = textView;
        }
        if (textView != null)
        {
            textView.setText(text);
        }
    }

    //--------------------------------------------------------------------------
    private void showToast(String text)
    {
        // Null or empty text shows nothing; otherwise the shared toast is created once and its
        // text replaced.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    //--------------------------------------------------------------------------
    private void playTrack(int trackIndex)
    {
        // The playlist selection moves first, then the item is read through the adapter; without
        // an adapter or item nothing plays.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // Set the selected item and retrieve it
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (audioItem != null)
        {
            if (audioService != null)
            {
                // The service always takes the activity's playlist, starting at position 0 with
                // auto-resume off, before the play intent is sent.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // titleView is dropped so the next setTrackTitle finds the view again.
                titleView = null;

                // When the service reference exists but the bound flag is down, the play intent
                // also rebinds, and onServiceConnected then refreshes the controls; otherwise they
                // refresh now.
                if (serviceBound == false)
                {
                    // For the first connection
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
            }
        }
    }

    //--------------------------------------------------------------------------
    private void resetBlink()
    {
        // Stop blinking and show the current time
        if (blinkTimer != null && currentTimeView != null)
        {
            // The timer stops and the label stays visible, whichever blink phase it was in.
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Style ---------------------------------------------------------------------
    private void applyToolbarTheme(int selectedTextColor)
    {
        // -1 means take the text colour of the theme's toolbar_theme; any other value becomes
        // primaryColor. With -1 and no toolbar_theme (resolves to 0), primaryColor keeps its
        // previous value.
        int toolbar_theme;

        if (selectedTextColor == -1)
        {
            toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0)
            {
                // Pick the preferred text color
                selectedTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar_theme));
                this.primaryColor = selectedTextColor;
            }
        }
        else
        {
            this.primaryColor = selectedTextColor;
        }

        // secondaryColor defaults to primaryColor and is replaced by the theme's secondary colour
        // whenever toolbar_theme resolves.
        this.secondaryColor = this.primaryColor;

        toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0)
        {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbar_theme), this.primaryColor);
        }

        // Play, pause, previous, next, title and both time labels take primaryColor; shuffle and
        // repeat take secondaryColor until their indicators are redrawn by mode.
        ImageView button2 = (ImageView) findViewById(R.id.play);
        if (button2 != null)
        {
            button2.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        button2 = (ImageView) findViewById(R.id.pause);
        if (button2 != null)
        {
            button2.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
        ImageView button = (ImageView) findViewById(R.id.prev);
        if (button != null)
        {
            button.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null)
        {
            button.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Use the secondary color for toggle buttons
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        // These two start with the secondary colour; updateShuffleIndicator and
        // updateRepeatIndicator switch them to primary for active modes.
        if (button != null)
        {
            button.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
    }
}
