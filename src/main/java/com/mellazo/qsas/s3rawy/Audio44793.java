/*
 * Shows a list of audio tracks with a play/pause/seek control bar and hands playback to a bound
 * AudioService, while a second bound AudioCacheService keeps offline copies whose records a
 * background CacheSyncTask reconciles. The playlist is either built in onCreate from resource
 * arrays or, when those arrays make it expandable, loaded, expanded and saved by the
 * Audio44793_PlaylistManager service, whose results arrive as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * releases them, so service calls here must tolerate a null audioService or audioCacheService.
 * Shuffle and repeat modes are kept in shared preferences and pushed to both this activity's
 * playlist and the service's one. Track details are fetched asynchronously behind a progress
 * dialog and then shown in a second dialog whose contents survive recreation through the saved
 * instance state.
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
 * Passed as `this` three times to PlaylistAdapter in refreshAdapter, so it receives row clicks
 * through onItemClick and builds row context menus through onCreateTrackMenu, while the
 * View.OnClickListener role serves the control bar buttons wired in onCreate.
 */
public class Audio44793
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.OnTrackMenuListener {

    /**
     * Resource id of the app name used in share text; -1 means not yet chosen, and onCreate fills
     * it from AppInfo.getDefault before any share can read it.
     */
    int appTitleResId = -1;

    /**
     * Ids for the showDialog mechanism: DIALOG_GET_TRACK_INFO is the indeterminate progress dialog
     * whose onPrepareDialog starts the fetch, and DIALOG_TRACK_INFO is the result dialog filled
     * from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Reported to analytics as the activity type, and lower-cased by buildEventName.
     */
    private static final String ACTIVITY_TYPE = "Audio";

    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Last background colour from the toolbar swatch, also applied to the music control bar so the
     * two match.
     */
    private int toolbarColor;

    /**
     * Together these remember which kind of sound (1 ringtone, 2 notification, 3 alarm, the codes
     * requestStoragePermission maps) and which playlist position a permission flow is for, across
     * the settings screen and the permission prompt. -1 in either means no flow is pending, and
     * every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Each flag gates both the context menu entry added in onCreateTrackMenu and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true, the toolbar share item is shown as an action with a share icon; when false, it is
     * removed from the menu.
     */
    private boolean shareActionVisible = true;

    /**
     * Next visibility the blinker applies to the current time text; it flips on every blinker
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * The inflated track info layout, kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The fields from here to trackInfoDescription hold the last fetched details and whether the
     * info dialog is open. onSaveInstanceState writes all of them and onCreate reads them back, so
     * the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched, and the task doing it. Both are cleared by
     * handleGetTrackInfoCompleted, by cancelling the progress dialog and in onDestroy. pendingItem
     * is also saved as "GettingTrackInfo", so a fetch in progress marks the recreated activity as
     * restoring track info.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;
    /**
     * URI compared in isNewBadHtml: when a live stream's URI equals it, the metadata fetch is
     * skipped. volatile makes a write from one thread visible to a read on another. Saved under
     * the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the manager service. It decides whether onStop saves the
     * playlist and whether onRestart reloads or re-expands it, and it survives recreation through
     * the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the list and the service are ready. onCreate sets it
     * false, and refreshAdapter and onServiceConnected clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded while the manager is expanding; null before
     * the menu is built or when the item was removed. startProgressWhenReady records a progress
     * request made while it was null, and needRefreshAction decides whether onCreateOptionsMenu
     * keeps the item at all.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * The activity's own playlist. onServiceConnected can replace it with the service's playlist
     * object, and a LOADED or EXPANDED broadcast with the manager's one, so code must not hold on
     * to an older reference.
     */
    private Playlist playlist;
    /**
     * serviceBound turns true only in onServiceConnected, while bindPending covers the gap between
     * bindService and that callback. onStart binds only when both are false, and onStop unbinds
     * when either is true. audioService itself is kept until onDestroy, not cleared on unbind.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Position from the launching intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means none. refreshAdapter or onServiceConnected consume it once and reset it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The views below are looked up lazily and cached; onStop sets titleView and seekBar to null,
     * so the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Text last written to the title, kept even when the view is missing. Several checks compare
     * it with the no_track string to decide whether to overwrite it, and it survives recreation as
     * "StatusText".
     */
    private String statusText;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * and onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Tints for the control bar: activeColor for enabled controls and text, inactiveColor for
     * shuffle and repeat when off. applyToolbarColors recomputes both.
     */
    private int activeColor = 0xDF_FF_FF_FF;
    private int inactiveColor = 0xDF_FF_FF_FF;
    /**
     * Reconciliation task started when the cache service connects and cancelled in onStop.
     */
    private Audio44793.CacheSyncTask cacheTask;
    private AudioCacheService audioCacheService;
    /**
     * audioCacheService is set on connection, and cacheBound tracks the binding so onStop knows
     * whether to unbind; audioCacheApi is reset to null on disconnect.
     */
    private boolean cacheBound;
    private AudioCacheApi audioCacheApi;

    /**
     * Inflates audio_main, which must hold the views onCreate looks up; the recycler in particular
     * is used without a null check.
     */
    @Override
    protected void setContentView()
    { setContentView(R.layout.audio_main); }

    /**
     * Reads the parent class names from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean getHandleCustomWindowColor()
    { return false; }

    /**
     * Delegates to the shared static helper, naming the "material" parent.
     */
    @Override
    protected boolean isParentReachable()
    { return activityHelper.isReachable(this, "material"); }

    @Override
    protected String getActivityTypeForAnalytics()
    { return ACTIVITY_TYPE; }

    /**
     * Produces "audio_event": the activity type "Audio" lower-cased, followed by "_event".
     */
    private static String buildEventName()
    { return ACTIVITY_TYPE.toLowerCase() + "_" + "event"; }

    @Override
    protected String getActivityTitleForAnalytics()
    { return getString(R.string.Audio44793_activity_title); }

    @Override
    protected boolean isToolbarEnabled()
    { return true; }

    /**
     * A backgroundColor of -1 leaves the control bar untouched. The text colour, -1 included, is
     * always passed on, so applyToolbarColors can fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
            if (controlBar != null)
                controlBar.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    /**
     * Chooses activeColor and inactiveColor, then tints every control bar view it finds, skipping
     * missing ones. Play, pause, prev, next, the title and both time texts get activeColor.
     * Shuffle and repeat get inactiveColor, which updateShuffleIcon and updateRepeatIcon later
     * replace according to the current mode.
     */
    private void applyToolbarColors(int color)
    {
        // With -1 the text colour comes from the toolbar theme; if that theme attribute does not
        // resolve, activeColor keeps its previous value, which on the first call from onCreate is
        // the initial one.
        if (color == -1)
        {
            // Take the text color from the toolbar theme
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        }
        else
            activeColor = color;

        // Starts equal to activeColor so that a missing toolbar theme still leaves a usable value;
        // with a theme it becomes the theme's secondary colour derived from activeColor.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(activeColor);
    }

    @Override
    protected boolean isDetailActivity()
    { return false; }

    /**
     * Empty, so nothing in this class runs when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint()
    {}

    @Override
    public void onBackPressed()
    { super.onBackPressed(); }

    /**
     * The order matters: the control stub must be inflated before the buttons are looked up, and
     * the recycler and its layout manager must exist before any playlist code calls
     * refreshAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio44793_activity_title);

        // The layout holds a ViewStub with id music_controls. With NO_ID as the inflated id, the
        // stub does not reassign an id, so the inflated root keeps whatever id its own layout
        // gives it. onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        // A button may already be cached, so each one is looked up only when null; every click
        // goes to onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // audio_main must contain the recycler. setHasFixedSize tells RecyclerView that changes to
        // its items do not change its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleResId == -1)
            appTitleResId = AppInfo.getDefault(this);

        boolean restoringTrackInfo;
        // restoringTrackInfo ends up true when the info dialog was open or a fetch was pending; it
        // then selects a zero maximum age for the playlist load instead of 24 hours.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Writes the restored text back to the title view; setTrackTitle also reassigns
            // statusText to the same string.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        // Read only when there is no saved state, so a recreated activity does not start the track
        // again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is not loading or expanding, the playlist is built here. Expandable lists go through the
        // manager service and arrive by broadcast; the rest are built directly from the resource
        // arrays.
        if (!Audio44793_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decided from the track type and file arrays. Expandable lists are loaded by the
            // manager from its saved file, and the others are built right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio44793_track_types,
                                                       R.array.Audio44793_track_files);
            if (playlistExpandable)
            {
                // An expandable list keeps the refresh menu item, so the user can ask the manager
                // to expand it again.
                needRefreshAction = true;
                // 86400000 ms is 24 hours, passed as the MAX_AGE_MILLISECS extra. When the info
                // dialog is showing or being restored, 0 is passed instead. The list arrives later
                // through PlaylistManagerReceiver.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Uses the same name, expansion mode and owner as expandPlaylist, with the modes
                // taken from preferences; refreshAdapter then shows the list and may start
                // auto-play.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio44793/playlist_15";
                Playlist.PlaylistExpander loadedExpander =
                        playlistExpander.fromResources(this,
                                                    R.array.Audio44793_track_files,
                                                    R.array.Audio44793_track_titles,
                                                    R.array.Audio44793_track_descriptions,
                                                    R.array.Audio44793_track_types);
                loadedExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loadedExpander.shuffleMode = resolveShuffleMode();
                loadedExpander.repeatMode = resolveRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshAdapter();
            }
        }
        else
        {
            // The manager is already loading or expanding. A fresh start recomputes both flags,
            // and a recreated activity keeps the saved values. refreshItem is still null in a new
            // instance, so showRefreshItem only sets startProgressWhenReady, and
            // onCreateOptionsMenu starts the progress later.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio44793_track_types,
                                              R.array.Audio44793_track_files);
            if (Audio44793_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Stores the current rotation in displayRotation; without a display the field keeps -1.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Tints the controls from the toolbar theme before any swatch colour arrives.
        applyToolbarColors(-1);
    }

    /**
     * Binds the playback service only when no binding exists or is pending, binds the cache
     * service on every start, and registers each receiver only if it is not registered yet.
     * updateControls runs right away, and onServiceConnected calls it again once the service
     * arrives.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending)
        {
            // Set before bindService, so a second onStart before the connection callback does not
            // bind twice, and so onStop still unbinds a binding that has not connected yet.
            bindPending = true;
            Intent intent = new Intent("com.mellazo.qsas.s3rawy.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in onStop.
        cacheBound = bindService(new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            // Service broadcasts go through LocalBroadcastManager, so only senders in this process
            // reach the receiver.
            IntentFilter filter = new IntentFilter("com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED");
            filter.addAction("com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED");
            filter.addAction("com.mellazo.qsas.s3rawy.broadcast.TRACK_CHANGED");
            filter.addAction("com.mellazo.qsas.s3rawy.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mellazo.qsas.s3rawy.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            // Results of LOAD, SAVE and EXPAND requests from the playlist manager, plus its
            // errors.
            IntentFilter filter =
                    new IntentFilter("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateControls();
    }

    /**
     * Only expandable playlists act here, and AdManager.refresh runs for each of them. A manager
     * status of EXPANDED starts a new expansion, SAVED reloads the file with a 24 hour maximum
     * age, and any other status does nothing more.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio44793_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    { super.onRestoreInstanceState(savedInstanceState); }

    @Override
    public void onResume()
    { super.onResume(); }

    /**
     * Stores the list scroll position, player state and current track in the activity's
     * preferences, so restoreScrollPosition can return to them, and ends the retaining window.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Everything needed to rebuild the info dialog and the control bar text is written here, and
     * onCreate reads the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Written only while a fetch is pending; onCreate treats its presence as restoring track
        // info.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Runs in this order: save the playlist, cancel the cache task, unbind both services,
     * unregister all receivers, then forget the cached views and collapse the refresh progress.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist is saved unless the manager is saving or expanding it, so the
        // next start can load it from file.
        if (playlistExpandable && !Audio44793_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            // cancel(true) may interrupt the background thread. doInBackground also checks
            // isCancelled between items, and a cancelled AsyncTask gets onCancelled instead of
            // onPostExecute, so no redraw follows.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding that has not connected yet still has to be released, which is why bindPending
        // counts too.
        if (serviceBound || bindPending)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // updateControls treats a null titleView as a reason to rewrite the title from the
        // service, so the title is refreshed after a restart.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Cancels a running info fetch, so AsyncTask does not deliver its result to a finished
     * activity, then stops the blinker and drops the service reference before the base cleanup.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (blinker != null)
            blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the write settings screen opened by requestWriteSettingsPermission. If
     * the permission is now held, the flow continues to the storage permission with the remembered
     * code and position; otherwise the pending request is dropped. Every result still reaches the
     * base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ones requestStoragePermission passes to requestPermissions, and
     * they map to ringtone, notification and alarm. An empty grantResults, as for an interrupted
     * request, counts as refused. The pending request is cleared after any result, including
     * results for other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The refresh item is kept only when needRefreshAction is set, and if a progress request
     * arrived before the menu existed, it starts now. The base class gets the inflater and the
     * menu through its three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshItem();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Radio items are checked from the resolved modes: SEQUENTIAL checks "off" and any other
     * shuffle mode checks "on"; repeat modes other than ONE_TRACK and ALL_TRACKS check "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = resolveRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items acted on here return true. Unknown items, and the two shuffle items, which set the
     * mode but leave handled false, also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before the list is replaced by the expanded one, so
                // restoreScrollPosition in refreshAdapter can return to it.
                saveListState();
                expandPlaylist();
                String action = buildEventName();
                String description = getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // The three repeat items act only when a playlist exists; without one they fall
            // through to the base class.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            }

            // When the service has a track, the text is "listening to" plus its now-playing text,
            // skipped when empty or equal to no_track, followed by the URI of a remote item.
            // Otherwise the playlist's current item is described. If all of that is empty, the app
            // name is used instead.
            case R.id.share:
            {
                String description = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (description.length() > 0)
                            description = description + " ";
                        description = description + currentItem.uri;
                    }
                }
                else
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    description = describeItem(playlist.getCurrentItem());

                if (description.length() == 0)
                    description = getString(R.string.listening_to, AppInfo.getName(this, appTitleResId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            // Without a bound service the stop item does nothing, but it still counts as handled.
            case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Inflated once per created dialog and kept in trackInfoView; onPrepareDialog
                // refills it each time the dialog shows.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                           new DialogInterface.OnClickListener()
                           {
                               // OK and cancel both clear the flag, so a dismissed dialog is not
                               // reopened after recreation.
                               @Override
                               public void onClick(DialogInterface dialogInterface, int which)
                               { showingTrackInfo = false; }
                           })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                           {
                               @Override
                               public void onCancel(DialogInterface dialogInterface)
                               { showingTrackInfo = false; }
                           })
                        .create();
                break;
            }

            case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, drops the pending track and removes the dialog, so
                // the next showDialog creates and prepares a fresh one. When no task is running,
                // cancelling only closes the dialog.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                if (pendingTask != null)
                                {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Fills the dialog from the trackInfo fields. Each optional section (artist, album, year,
     * stream status, description) has a heading, a divider and a text view, all shown when its
     * text is non-empty and all hidden otherwise. The title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // A dialog prepared while showingTrackInfo is false keeps whatever its views showed
            // before.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                  trackInfoTitle :
                                  getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Restore the saved scroll position
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll runs after this prepare pass, once the new
                        // description text can be laid out; trackInfoScrollY is read when the
                        // runnable runs, not when it is posted.
                        scrollView.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    { scrollView.scrollTo(0, trackInfoScrollY); }
                                });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
        else
        if (id == DIALOG_GET_TRACK_INFO)
        {
            // The progress dialog is prepared each time it shows, and pendingItem names the track
            // to fetch. When it is null the dialog is removed again with a toast that the track
            // info can't be had, posted so the removal runs after showDialog returns.
            final AudioItem item = pendingItem;
            // With no pending item nothing can be fetched, so the failure runnable is posted to
            // the handler and no task starts.
            if (item == null)
            {
                if (handler != null)
                {
                    handler.post(new Audio44793TrackInfoFailedRunnable(this));
                }
                return;
            }

            // A live stream fetches stream metadata from its URI unless the URI is null or equals
            // lastBadHtml; in that case the info shows at once with ShoutcastInfo.empty(), which
            // leaves only the title and description.
            if (item.type.isLiveStream())
            {
                if (isNewBadHtml(item.uri))
                {
                    pendingItem = item;
                    // A failed status page records the URI in lastBadHtml.
                    StreamMetadataTask task = new StreamMetadataTask(new Audio44793StreamInfoListener(this, item));
                    pendingTask = task;
                    task.execute(new String[] {item.uri});
                    return;
                }
                showTrackInfoAsync(item, ShoutcastInfo.empty());
                return;
            }

            pendingItem = item;
            // The pending state is cleared as soon as a result arrives, on the main thread, and
            // the tags are shown with the playlist title.
            AudioInfoListener trackInfoListener = new Audio44793TrackInfoListener(this, item);

            // Assets are opened through the asset manager at the playlist folder plus the item
            // URI: folder "tracks" and URI "a.mp3" give "tracks/a.mp3", while a null or empty
            // folder leaves "a.mp3".
            if (item.isAsset())
            {
                AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                pendingTask = task;
                try
                {
                    String fileName = item.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                    task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                }
                catch (IOException e)
                {
                    // If the asset can't be opened, the info dialog still shows from the playlist
                    // entry, with its title and description only.
                    e.printStackTrace();
                    pendingTask = null;
                    pendingItem = null;
                    if (handler != null)
                    {
                        handler.post(new Audio44793InfoWithoutTagsRunnable(this, item));
                    }
                }
                return;
            }

            // Every other non-live item is read by RemoteMetadataTask from its URI.
            RemoteMetadataTask task = new RemoteMetadataTask(trackInfoListener);
            pendingTask = task;
            task.execute(new String[] {item.uri});
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();

        // Play hands this activity's playlist to the service and sends the play action for the
        // playlist's current index, or 0 without a playlist. startPosition is reset to 0, as at
        // every hand-over.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this,
                                                       audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                audioServiceIntent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", trackIndex);
                audioServiceIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                startService(audioServiceIntent);
                String action = Audio44793.buildEventName();
                String description = getActivityTitleForAnalytics();
            }
        }
        else
        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this,
                                                       audioService.getClass());
                startService(audioServiceIntent);
            }
        }
        else
        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this,
                                                       audioService.getClass());
                startService(audioServiceIntent);
            }
        }
        else
        if (id == R.id.prev)
        {
            // When the service is playing this playlist, previous goes to the service. Otherwise
            // only the list's own cursor moves and the rows are redrawn to show the new current
            // index, without starting playback.
            if (isPlayingCurrentPlaylist())
            {
                Intent audioServiceIntent = new Intent(audioService.getPreviousAction(), null, this,
                                                       audioService.getClass());
                startService(audioServiceIntent);
            }
            else
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        if (id == R.id.next)
        {
            // Mirrors previous: either the service's next action, or a MANUAL advance of the local
            // cursor.
            if (isPlayingCurrentPlaylist())
            {
                Intent audioServiceIntent = new Intent(audioService.getNextAction(), null, this,
                                                       audioService.getClass());
                startService(audioServiceIntent);
            }
            else
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on.
            Playlist.ShuffleMode mode = resolveShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else
        if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = resolveRepeatMode();
            switch (mode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * True only when both objects exist and the service holds the same playlist as this activity.
     * The control bar updates and every service broadcast handled below are gated on it.
     */
    private boolean isPlayingCurrentPlaylist()
    { return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); }

    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored entirely, errors included.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown name.
                String playbackStateName = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.STATE");
                int accessId = intent.getIntExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playbackStateName))
                {
                    // Preparing shows the pause button and resets the bar to 0:00 before the track
                    // starts.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;
                    }

                    case Playing:
                    {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    }

                    // onStop sets seekBar to null, so it is looked up again here. The title is
                    // blanked unless it already reads no_track.
                    case Stopped:
                    {
                        // Make sure the seek bar exists before resetting it
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                            // Blank out the status text area
                            setTrackTitle("");

                        break;
                    }

                    // Paused shows the play button and starts the blinking current time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();

                        break;
                    }
                }
                // Every state change redraws the rows, which show each track's playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped while no seek bar is cached; the position extra
                // defaults to 0.
                if (seekBar == null)
                    return;

                int position = intent.getIntExtra("com.mellazo.qsas.s3rawy.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            if ("com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newText = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.NOW_PLAYING_TEXT");
                String description;
                // An empty text shows no_track. A text arriving while the service is stopped
                // blanks the title unless it already shows no_track. Otherwise the text is shown
                // as it is.
                if (newText == null || newText.length() == 0)
                    description = getString(R.string.no_track);
                else
                if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track)))
                    description = "";
                else
                    description = newText;
                setTrackTitle(description);
            }
            else
            if ("com.mellazo.qsas.s3rawy.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.mellazo.qsas.s3rawy.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title text; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("com.mellazo.qsas.s3rawy.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Applies playlists produced by the manager, which are read from
     * Audio44793_PlaylistManager.getCurrentPlaylist rather than from the broadcast intent.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // wasPlaying is true when the service has no playlist or holds the same one as
                // before, and only then does the service receive the new list.
                boolean wasPlaying = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))
                        wasPlaying = true;
                }
                // The modes are read before the swap, so the loaded list takes the modes from
                // preferences, or from the old list, instead of those stored in the file.
                Playlist.RepeatMode saveRepeatMode = resolveRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Audio44793_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    // Writes the list back through the manager now that it carries the current
                    // modes.
                    savePlaylist();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes the control bar for the new list and restarts blinking if the
                    // service is paused on it.
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else
            if ("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list exists, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else
            if ("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same hand-over as LOADED, but without a save here, since expandPlaylist
                // already asked the manager to save after expanding. The refresh progress is
                // collapsed even when no playlist came back.
                boolean wasPlaying = false;
                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))
                        wasPlaying = true;
                }
                Playlist.RepeatMode saveRepeatMode = resolveRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Audio44793_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            }
            else
            if ("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, collapsing the refresh progress.
                String statusString = intent.getStringExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshItem();
                        }
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track if it is compatible
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a list.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.verify();
            // servicePlaylist.matches(playlist) reads the field, which both callers set to
            // newPlaylist just before. When the service list does not match, it must at least be
            // the same playlist, or the method returns without handing anything over.
            if (!servicePlaylist.matches(playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                // The service's own index is kept while its item is still the service's current
                // item. Otherwise the current item is searched in the new list, first as an item
                // and then by URI. For example, a current track now at position 5 moves the new
                // list's index to 5; a track found by neither search yields -1, which is applied
                // only if isValidIndex accepts it.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 ||
                    !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        index = -1;
                }
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }
            // The new list takes the service's playback state, whether or not its index changed.
            newPlaylist.playerState = audioService.getState();
        }
        // This is also reached when the service had no playlist at all. startPosition is reset on
        // every hand-over, as everywhere else the service is given a playlist.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    /**
     * True when the device reports a phone type, and also when no TelephonyManager is available.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist, then restores the scroll
     * position. Auto-play follows: autoPlayTrack wins over autoPlayFirst, and a track starts only
     * when the service is stopped, or paused on another playlist. For example, a service paused on
     * this same playlist is left alone, yet autoPlayTrack is still reset to -1.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                                        this,
                                        this,
                                        playlist,
                                        R.layout.audio_list_row_audio44793));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();

        // Without a list or a service, the auto-play requests stay pending for onServiceConnected.
        if (playlist == null ||
            audioService == null)
            return;

        if (autoPlayTrack >= 0)
        {
            boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                audioService.isPaused() && !matches)
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        }
        else
        if (autoPlayFirst)
        {
            boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                audioService.isPaused() && !matches)
                playTrack(0);
        }
        else
            return;

        autoPlayFirst = false;
    }

    /**
     * The current index is set before the lookup, so even a missing adapter or item leaves the
     * list pointing at position. The service then gets this list, autoresume off and a play intent
     * with the index. If no binding exists, the same intent is used to bind, and
     * onServiceConnected refreshes the controls; otherwise they are refreshed here.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item == null)
            return;
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this,
                                                   audioService.getClass());
            audioServiceIntent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", position);
            startService(audioServiceIntent);

            // Forces updateControls to fetch the new track's title from the service.
            titleView = null;

            if (!serviceBound)
            {
                bindPending = true;
                bindService(audioServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateControls();
        }
    }

    /**
     * Sends a LOAD request for the JSON file with maxAgeMillis as the MAX_AGE_MILLISECS extra; the
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.action.LOAD", null, this,
                                   Audio44793_PlaylistManager.class);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44793_playlist.json");
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the list itself goes through setCurrentPlaylist,
     * which runs before the start request is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.action.SAVE", null, this,
                                   Audio44793_PlaylistManager.class);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44793_playlist.json");
        Audio44793_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The expander here gets no resource arrays; the manager receives their resource ids instead,
     * together with the file name and SAVE_AFTER_EXPANDING set to true. The refresh progress shows
     * until an EXPANDED or ERROR_EXPANDING broadcast collapses it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44793.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio44793_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio44793/playlist_15";
        playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistExpander.shuffleMode = resolveShuffleMode();
        playlistExpander.repeatMode = resolveRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio44793_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio44793_track_files);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio44793_track_titles);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio44793_track_descriptions);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio44793_track_types);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44793_playlist.json");
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Collapses the action view if there is one, and always drops any deferred request.
     */
    private void hideRefreshItem()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Clears the pending state at once on the caller's thread, then posts the dialog work to the
     * main handler. With stream info, the title gets the song title below it and the status lines
     * are built; otherwise only the playlist title and description are used. Artist, album and
     * year are always blank on this path.
     */
    void showTrackInfoAsync(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        handleGetTrackInfoCompleted();

        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            String shoutcastText;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                            // Compared by reference with the shared empty instance. For example,
                            // item title "Radio" and song title "Tune" give "Radio", two line
                            // separators, then "Tune"; an empty song title leaves just "Radio".
                            if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
                            {
                                String lineEnd = System.getProperty("line.separator");

                                String title = shoutcastInfo.getSongTitle();
                                trackInfoTitle = title.length() > 0 ?
                                                 item.title + lineEnd + lineEnd + shoutcastInfo.getSongTitle() :
                                                 item.title;
                                // Online or offline by whether status is non-zero, then current
                                // and unique listeners, peak, maximum and bitrate, each on its own
                                // line.
                                shoutcastText =
                                        getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd +
                                        getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineEnd +
                                        getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineEnd +
                                        getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineEnd +
                                        getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                                shoutcastText = "";
                            }
                            trackInfoShoutcast = shoutcastText;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewBadHtml(item.uri);
                        }
                    });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI returns false, so such a
     * stream skips the fetch.
     */
    private boolean isNewBadHtml(String uri)
    { return uri != null && !uri.equals(lastBadHtml); }

    /**
     * Called once a result arrives, so a later cancel or onDestroy finds nothing to stop.
     */
    private void handleGetTrackInfoCompleted()
    {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * The group id encodes the action and the item id the playlist position, which
     * onContextItemSelected decodes. An invalid position adds nothing at all. A null item gets the
     * generic header and no track info entry. The ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // For example, choosing the alarm entry on row 4 arrives with group 3 and item id 4.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            // Track info
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem targetItem = playlist.getItem(position);
                    if (targetItem != null)
                    {
                        // The track is stored before showDialog, so the progress dialog's
                        // onPrepareDialog finds it and starts the fetch.
                        pendingItem = targetItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }

            // Download
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem targetItem = playlist.getItem(position);
                    if (targetItem != null && targetItem.isRemote() && !targetItem.type.isLiveStream())
                    {
                        // Before the cache binding connects, a DOWNLOAD intent without autoplay is
                        // sent; afterwards the service is called directly.
                        if (audioCacheService == null)
                        {
                            Intent cacheIntent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD", null,
                                                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", targetItem.uri);
                            cacheIntent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else
                            audioCacheService.downloadFile(targetItem.uri);
                    }
                }
                break;
            }

            // Download and play
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem targetItem = playlist.getItem(position);
                    if (targetItem != null && targetItem.isRemote() && !targetItem.type.isLiveStream())
                    {
                        // The play intent is wrapped in a PendingIntent that the cache service
                        // fires after downloading. It carries the position, playlist id, manager
                        // prefix, title and a second PendingIntent that reloads the playlist file.
                        // Each call draws fresh request codes from RequestIds.next, since
                        // PendingIntents that differ only in extras would otherwise resolve to one
                        // already created, with its old extras, under flag 0.
                        int requestCode = RequestIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = targetItem.title;
                        Intent playIntent = new Intent("com.mellazo.qsas.s3rawy.audio.action.PLAY", null, this,
                                                       AudioService.class);
                        playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio44793_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.TITLE", title);
                        Intent loadIntent = Audio44793_PlaylistManager.createLoadIntent(this, "Audio44793_playlist.json");
                        playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
                        PendingIntent processIntent = PendingIntent.getService(this, requestCode, playIntent,
                                0);

                        // Without a PendingIntent, a toast reports that playback could not be
                        // started and nothing is downloaded.
                        if (processIntent == null)
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        else
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(targetItem.uri, false, true, processIntent);
                            else
                            {
                                Intent cacheIntent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD", null,
                                                                getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", targetItem.uri);
                                cacheIntent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY_INTENT", processIntent);
                                startService(cacheIntent);
                            }
                            String action = buildEventName();
                            String description = getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }

            // Pause
            case 16:
            {
                // Pause and stop act only on the track the service is on in this same playlist;
                // other rows are ignored.
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this,
                                                           audioService.getClass());
                    startService(audioServiceIntent);
                }
                break;
            }

            // Stop
            case 17:
            {
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this,
                                                           audioService.getClass());
                    startService(audioServiceIntent);
                }
                break;
            }

            // Play
            case 14:
            case 15:
            {
                playTrack(position);
                String action = buildEventName();
                String description = getActivityTitleForAnalytics();
                break;
            }

            // Delete the offline copy
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem targetItem = playlist.getItem(position);
                    if (targetItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent audioServiceIntent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DELETE", null,
                                                                   getApplicationContext(), AudioCacheService.class);
                            audioServiceIntent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", targetItem.uri);
                            startService(audioServiceIntent);
                        }
                        else
                            audioCacheService.deleteCached(targetItem.uri);
                    }
                }
                break;
            }

            // Cancel the download
            case 13:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem targetItem = playlist.getItem(position);
                    if (targetItem != null)
                        audioCacheService.cancelDownload(targetItem.uri);
                }
                break;
            }

            // For the service's current track in this playlist, this seeks back to 0 and sets the
            // track's cache priority to 0. For any other row only the priority is set, and only
            // when the cache is bound. The rows are redrawn when something changed.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean touched = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setPriority(playlist.getUri(position), 0);
                        touched = true;
                    }
                    else
                    if (audioCacheService != null)
                    {
                        audioCacheService.setPriority(playlist.getUri(position), 0);
                        touched = true;
                    }

                    if (touched)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Ringtone
            case 1:
            {
                // On API level M and later the write-settings permission is checked first; once it
                // is held, the storage permission flow follows with the same code and position.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            }

            // Notification sound
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            }

            // Alarm sound
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            }

            // Share
            case 4:
            {
                // Shares describeItem's text for the row, or the app name fallback when that text
                // is empty. A missing item or playlist shows an error toast instead.
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem targetItem = playlist.getItem(position);
                        if (targetItem != null)
                        {
                            String description = describeItem(targetItem);
                            if (description.length() == 0)
                                description = getString(R.string.listening_to,
                                                        AppInfo.getName(this, appTitleResId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, and the parentheses when all
     * three are empty. A remote item adds its URI after a space, and an item without a title is
     * described by its URI alone. Example: title T, artist A, year Y and no album give "T (A, Y)".
     * The result is always wrapped in the listening_to string, even when the description is empty.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String title = item.title;
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title +=  ", " + year;
                    }
                    else
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title +=  ", " + year;
                    }
                    else
                    if (hasYear)
                        title +=  year;

                    title += ")";
                }
                if (item.isRemote())
                    description = (title.length() > 0 ? title + " " : title) +
                                  item.uri;
                else
                    description = title;
            }
            else
            if (item.uri != null && item.uri.length() > 0)
                description = item.uri;
        }
        description = getString(R.string.listening_to, description);

        return description;
    }

    /**
     * Records the code and position. When the storage permission is already held, it acts at once
     * and clears the record. Otherwise it shows a rationale dialog when the system advises one, or
     * asks directly; the answer arrives in onRequestPermissionsResult with the code as the request
     * code.
     */
    private void requestStoragePermission(int code, int index)
    {
        pendingRequestCode = code;
        pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which)
                                      {
                                          switch (which)
                                          {
                                              case DialogInterface.BUTTON_POSITIVE:
                                              {
                                                  ActivityCompat.requestPermissions(Audio44793.this,
                                                                                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    pendingRequestCode);
                                                  break;
                                              }

                                              case DialogInterface.BUTTON_NEGATIVE:
                                              {
                                                  pendingRequestCode = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                              }

                                              default:
                                              {
                                                  pendingRequestCode = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                              }
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public void onCancel(DialogInterface dialog)
                                      {
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
            }
            else
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  code);
        }
        else
        {
            switch (code)
            {
                case 1:
                {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need first. OK opens the system write-settings screen for this package with
     * request code 50, handled in onActivityResult, while cancel, back or any other button drops
     * the pending request.
     */
    private void requestWriteSettingsPermission(int code, int index)
    {
        pendingRequestCode = code;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(DialogInterface dialog, int which)
                              {
                                  switch (which)
                                  {
                                      case DialogInterface.BUTTON_POSITIVE:
                                      {
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.mellazo.qsas.s3rawy"));
                                          startActivityForResult(intent, 50);
                                          break;
                                      }

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      {
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                      }

                                      default:
                                      {
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                      }
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    /**
     * Below API level M the permission is granted at install time, so this is always true there.
     */
    private boolean canWriteSettings()
    { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true; }

    /**
     * The checks run in order: mounted external storage, a playlist, a valid item, not a live
     * stream, and telephony for the ringtone type only. The work goes to SetRingtoneService with
     * the item, the playlist folder and the type, and its outcome comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int type)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                           getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
        {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
        else
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types are valid; anything else throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int id;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:         id = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:     id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:            id = R.string.alarm_sound; break;
            default:                                    throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Negative positions are ignored; any other position plays at once through playTrack.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        String action = buildEventName();
        String description = getActivityTitleForAnalytics();
    }

    /**
     * The same listener serves OK and cancel and tells them apart by which; dismissing with back
     * goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The seek bar is looked up afresh on every call, and without it nothing is updated. With no
     * service, or a service on another playlist, every control is reset to the no-track state.
     * Otherwise the bar is enabled and set from the service's duration and position, and a
     * progress update is scheduled one second later while playing.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService == null || !isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);

        // The seek bar runs in the units of getDuration and getPosition. A value of -1 from
        // either shows 0:00.
        if (audioService.hasTrack())
        {
            seekBar.setMax(audioService.getDuration());

            // The title is taken from the service only when the view is not cached, nothing was
            // written yet, or it shows no_track; otherwise a blank or error text set by the
            // receiver is kept.
            if (titleView == null || statusText == null ||
                statusText.equals(getString(R.string.no_track)))
            {
                // Put the title of the current track
                String trackName = audioService.getNowPlayingText();
                setTrackTitle(trackName);
            }

            int position = audioService.getPosition();
            // -1 from getPosition resets the bar and shows 0:00; the duration below is handled the
            // same way.
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1)
                setTotalTime(TimeFormatter.format(duration));
            else
                setTotalTime("0:00");

            if (audioService.isPlaying())
                // Start the progress updater
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
            seekBar.setProgress(0);

        // Only a user drag seeks, and only when this playlist is the one playing; the time text
        // follows the drag either way.
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                // User jumped the position
                                audioService.seekTo(position);
                            // (Update the current time text whether playing or not)
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    { /* Nothing happens on start dragging seek bar */ }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    { /* Nothing happens on stop dragging seek bar */ }
                }
        );
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The pause button shows only while playing this playlist, and the play button in every other
     * case, so exactly one of the two is visible. Example: a service playing a different playlist
     * shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean visible = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (!visible)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Blinking can stop with the time text hidden, so it is made visible again; if the view was
     * never looked up, the blinker keeps running.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * reapplied later.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Shared preferences file for the modes, separate from getPreferences, which holds the scroll
     * position and player state.
     */
    private SharedPreferences getPrefs()
    { return getSharedPreferences("com.mellazo.qsas.s3rawy.AudioActivity", Context.MODE_PRIVATE); }

    /**
     * A missing entry reads as SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode readShufflePref()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
               Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
               null;
    }

    /**
     * The stored preference wins. Only when no preferences are available does the mode come from
     * this playlist, then from the service, then default to SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode()
    {
        Playlist.ShuffleMode mode = readShufflePref();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else
            if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; every other mode resets the shuffle
     * drawable and tints it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                {
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL:
                {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on this playlist and on the service's one, shuffles them when turning shuffle
     * on, updates the icon, stores the mode with commit, which writes synchronously, and shows the
     * optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist targetPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (targetPlaylist != null)
        {
            targetPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when its order differs from ours, or when
                // we have no list, so a list shared with the service, as after onServiceConnected
                // adopts it, is not shuffled a second time.
                if (playlist != null ? !targetPlaylist.hasSameOrder(playlist) : true)
                    targetPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * A missing entry reads as OFF; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode readRepeatPref()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
               Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
               null;
    }

    /**
     * Same precedence as resolveShuffleMode: the preference first, then this playlist, then the
     * service, then OFF.
     */
    private Playlist.RepeatMode resolveRepeatMode()
    {
        Playlist.RepeatMode mode = readRepeatPref();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else
            if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * ONE_TRACK shows the single-repeat drawable and ALL_TRACKS the repeat drawable, both tinted
     * activeColor; OFF and anything else use the repeat drawable tinted inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (mode)
            {
                case ONE_TRACK:
                {
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF:
                {
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushed to the service first, then to this playlist, the icon and preferences, so the mode
     * holds even with no playlist loaded.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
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
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * One Toast is reused for all mode messages, so rapid toggles replace the text shown instead
     * of queuing new toasts.
     */
    private Toast toast = null;

    private void showToast(String message)
    {
        if (message == null || message.length() == 0)
            return;
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast == null)
                return;
        }
        toast.setText(message);
        toast.show();
    }

    /**
     * Scrolls to the stored "listIndex", or to 0 when none was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state name and current index.
     */
    private void saveListState()
    {
        if (layoutManager == null)
            return;

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1)
            position = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", position);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted()
    { return "mounted".equals(Environment.getExternalStorageState()); }

    /**
     * Needs the cache service to resolve the path, so it is false before the cache binding
     * connects.
     */
    private boolean isCachedFilePresent(String filename)
    {
        return audioCacheService != null &&
               filename != null &&
               filename.length() > 0 &&
               new File(audioCacheService.getCachedPath(filename)).exists();
    }

    private int displayRotation = -1;

    /**
     * On connection, this refreshes the controls and the blinker, then reconciles playlists: a
     * non-empty service list that is the same playlist replaces ours, a non-empty different one is
     * left alone, and a null or empty one receives ours. Pending auto-play requests run after
     * that, and the mode icons are refreshed last.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
            {
                // Called when the connection with the service is established
                @Override
                public void onServiceConnected(ComponentName className, IBinder service)
                {
                    // Get access to the service object
                    audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

                    serviceBound = true;

                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }

                    if (playlist != null && audioService != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();

                        if (servicePlaylist != null && servicePlaylist.size() != 0)
                        {
                            // Service has a playlist; adopt it if it's compatible with ours
                            if (playlist.isSamePlaylist(servicePlaylist))
                            {
                                // After this, both fields refer to one object, so later changes
                                // here, such as a shuffle or a new current index, are seen by the
                                // service as well.
                                playlist = servicePlaylist;
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.setPlaylist(servicePlaylist);
                            }
                        }
                        else
                        {
                            // Service has no playlist or it's empty, so give it this one.
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                        }
                        // autoPlayTrack wins over autoPlayFirst, and both are cleared after use,
                        // so refreshAdapter does not start the track again.
                        if (autoPlayTrack >= 0)
                        {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayFirst = false;
                        }
                        else
                        if (autoPlayFirst)
                        {
                            playTrack(0);
                            autoPlayFirst = false;
                        }
                    }
                    Playlist.ShuffleMode mode = resolveShuffleMode();
                    updateShuffleIcon(mode);
                    Playlist.RepeatMode repeatMode = resolveRepeatMode();
                    updateRepeatIcon(repeatMode);
                }

                // Called when the connection with the service disconnects unexpectedly
                @Override
                public void onServiceDisconnected(ComponentName className)
                {
                    // Only the flag is cleared; audioService still points to the old object until
                    // onDestroy.
                    serviceBound = false;
                }
            };

    /**
     * Sets the cache file name and merges the per-activity cache file into it, then starts a
     * CacheSyncTask that reconciles this playlist's records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
            {
                // Called when the connection with the service is established
                @Override
                public void onServiceConnected(ComponentName className, IBinder service)
                {
                    // Get access to the service object
                    audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

                    cacheBound = true;
                    audioCacheService.setCurrentFilename("audio_cache.dat");
                    audioCacheService.mergeAndDelete("Audio44793_cache.dat");
                    // The playlist's cache records are reconciled once the cache is bound.
                    cacheTask = new CacheSyncTask();
                    cacheTask.activity = Audio44793.this;
                    cacheTask.execute();
                }

                // Called when the connection with the service disconnects unexpectedly
                @Override
                public void onServiceDisconnected(ComponentName className)
                {
                    cacheBound = false;
                    audioCacheApi = null;
                }
            };

    /**
     * Each tick flips the current time text between visible and invisible. A Paused state starts
     * it, and stopBlinking and onDestroy stop it.
     */
    private BlinkTimer blinker =
            new BlinkTimer(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (currentTimeView != null)
                            {
                                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                                blinkVisible = !blinkVisible;
                            }
                        }
                    });

    /**
     * Created during construction on the main thread, so runnables posted to it run on the main
     * thread.
     */
    private final Handler handler = new Handler();

    // Used to update the current status while the audio player is playing
    private Runnable progressUpdater = new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs one second after each call while the service is playing, and stops
                    // rescheduling itself once playback stops, the service is gone or the seek bar
                    // was dropped.
                    if (audioService != null)
                    {
                        if (seekBar != null)
                        {
                            int position = audioService.getPosition();
                            if (position != -1)
                            {
                                seekBar.setProgress(position);
                                setCurrentTime(TimeFormatter.format(position));
                            }
                            else
                            {
                                seekBar.setProgress(position);
                                setCurrentTime("0:00");
                            }
                            // Continue running the progress updater if we're still active
                            if (audioService.isPlaying())
                                seekBar.postDelayed(progressUpdater, 1000);
                            return;
                        }
                    }
                }
            };

    /**
     * Reconciles the cache record of every playlist item with the files on storage and with the
     * playback state, off the main thread. It returns whether any record changed, and
     * onPostExecute then redraws the rows.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        Audio44793 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean shouldSave = false;
            // Snapshots of the activity's fields, taken once at the start of the run.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Are we loaded up yet?
            if (playlist != null && activity.audioCacheService != null)
            {
                // Storage and network state are read once per run.
                boolean storageMounted = isExternalStorageMounted(),
                        canDownload = NetworkState.isWifi();
                // Are we connected to the player?
                if (audioService != null)
                {
                    // Is this our playlist?
                    boolean activePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist the empty item stands in as the current track;
                    // activePlaylist being false already keeps the current-track step from
                    // running.
                    AudioItem currentItem = activePlaylist ?
                                            audioService.getCurrentItem() :
                                            AudioItem.empty();
                    int count = playlist.size();
                    AudioItem item;
                    String uri;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        uri = item.uri;
                        boolean isPlaying = item.isSameAs(currentItem);
                        // Do we have data for this file?
                        if (activity.audioCacheService.hasItem(uri))
                        {
                            // Example: an unpinned record in DOWNLOADED state whose file exists on
                            // mounted storage is pinned, and if the file is gone it returns to
                            // NONE; either way the run reports a change.
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A cached flag survives only while storage is mounted and the file
                            // exists.
                            if (cacheItem.pinned)
                            {
                                // Forget the cached copy if its file is gone
                                if (!(storageMounted && activity.isCachedFilePresent(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setPinned(uri, false);
                                    shouldSave = true;
                                }
                            }
                            else
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (storageMounted && activity.isCachedFilePresent(cacheItem.fileName))
                                    activity.audioCacheService.setPinned(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                shouldSave = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only on Wi-Fi, and only for remote,
                            // non-live items. A record still marked PLAYING or STREAMING that is
                            // not the current track becomes STOPPED.
                            if (canDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                // Queued, so download it
                                if (item.isRemote() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(item.uri);
                            }
                            else
                            if ((cacheState == CacheItem.CacheState.PLAYING ||
                                 cacheState == CacheItem.CacheState.STREAMING) &&
                                (!activePlaylist || !isPlaying))
                            {
                                // No longer the playing track
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                shouldSave = true;
                            }
                        }

                        // Is this the current track?
                        if (activePlaylist && isPlaying)
                        {
                            CacheItem.CacheState playState;
                            // A playing track is recorded as STREAMING or PLAYING depending on
                            // isStreaming, and a paused one as PAUSED; a current track that is
                            // neither keeps its record.
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                    playState = CacheItem.CacheState.STREAMING;
                                else
                                    playState = CacheItem.CacheState.PLAYING;
                            }
                            else
                            if (audioService.isPaused())
                                playState = CacheItem.CacheState.PAUSED;
                            else
                                continue;
                            activity.audioCacheService.setStatus(uri, playState);
                            shouldSave = true;
                        }
                    }
                }
                else
                {
                    // Without a service only the pinned and downloaded checks run; queue and
                    // playback states are left unchanged.
                    int count = playlist.size();
                    AudioItem item;
                    String uri;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        uri = item.uri;
                        if (!activity.audioCacheService.hasItem(uri))
                            continue;

                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.pinned)
                        {
                            if (storageMounted && activity.isCachedFilePresent(cacheItem.fileName))
                                continue;

                            // The cached file is gone
                            activity.audioCacheService.setPinned(uri, false);
                        }
                        else
                        {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;

                            if (storageMounted && activity.isCachedFilePresent(cacheItem.fileName))
                                activity.audioCacheService.setPinned(uri, true);
                            else
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        shouldSave = true;
                    }
                }
            }

            return shouldSave;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The Boolean from doInBackground; a cancelled or unchanged run redraws nothing.
            boolean shouldSave = (Boolean)result;
            if (isCancelled() || !shouldSave)
                return;

            if (activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {}
    }
}
