/*
 * Shows one audio playlist with transport controls, a seek bar and per-track context actions, and
 * drives playback through a bound AudioService and downloads through a bound AudioCacheService.
 * onStart binds both services and registers local broadcast receivers, and onStop undoes all of it
 * and saves an expandable playlist. The playlist field is built from resource arrays, or it is
 * replaced when Audio44787_PlaylistManager broadcasts that it has loaded or expanded a list. Each
 * replacement is pushed to the service by updateServicePlaylist. Most UI work checks
 * isPlayingPlaylist first, so the controls only reflect the service while it holds this activity's
 * list.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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

import com.mellazo.qsas.s3rawy.AudioService.PlaybackState;
import com.mellazo.qsas.s3rawy.CacheItem.CacheState;
import com.mellazo.qsas.s3rawy.Playlist.RepeatMode;
import com.mellazo.qsas.s3rawy.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio44787 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Data file that the playlist manager reads and writes. It goes into the LOAD, SAVE and EXPAND
     * intents and into the pending load intent sent along with a download-and-play request.
     */
    private static final String PLAYLIST_DATA_FILE = "Audio44787_playlist.json";
    private static boolean enabled = true;
    /**
     * Static helper shared by every instance of this activity; the shown code uses it only in
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
     * it and onPrepareDialog reapplies it with a posted scrollTo after the activity is recreated.
     */
    int trackInfoScrollY;
    /**
     * Metadata lookup feeding the track info dialog. Cancelling the progress dialog or destroying
     * the activity cancels it, and showTrackInfo clears it once results arrive.
     */
    MetadataTask metadataTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog (id 2) is on screen. Its OK button and cancel listener
     * clear it, and it is saved in the bundle so the dialog contents can be rebuilt.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getDefault, and it is later used
     * to fall back to the app name in share text.
     */
    int appTitleResId = -1;
    private int toolbarColor;
    /**
     * Last text passed to setTitleText. It is kept even when the title view is missing, it
     * survives recreation through the bundle, and callers compare it with the "no track" string to
     * decide whether to overwrite the title.
     */
    private String statusText;
    /**
     * Type of the ringtone request waiting on a permission step: 1, 2 or 3, or -1 when nothing is
     * pending. It is also used as the permission request code.
     */
    private int pendingType = -1;
    /**
     * Track index of the waiting ringtone request, or -1. Both pending fields are reset together
     * once the request completes, is refused or is cancelled.
     */
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart only while they are null, and
     * onStop unregisters them and sets them back to null, so each is registered at most once per
     * start.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache reconciliation started each time the cache service connects; onStop cancels it.
     */
    private CacheUpdateTask cacheUpdateTask;
    private Toast toast = null;
    /**
     * Tint for the main controls. applyToolbarColors recomputes it and inactiveColor from the
     * theme or the toolbar accent.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Set by the connection callback. bindRequested is set as soon as bindService is called, so
     * onStart does not bind twice while a connection is still pending, and onStop unbinds even if
     * the callback never arrived.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * Set from bindService's return value in onStart, so true can mean a bind that is still
     * pending; the connection callback sets it again on connect.
     */
    private boolean cacheBound;
    /**
     * Flags that gate the ringtone, notification, alarm and share entries, both when the context
     * menu is built and when an entry is handled.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Visibility phase for the blinking elapsed-time label, flipped on each blink tick.
     */
    private boolean blinkOn = false;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity;
     * posts from showTrackInfo and the metadata paths run there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. The service connection
     * or refreshPlaylistView consumes it, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once both a playlist and the service are available; cleared
     * after one use.
     */
    private boolean playFirstPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    /**
     * Refresh item of the options menu. It is null until the menu is built and whenever the
     * refresh item was removed, and showRefreshAction/hideRefreshAction only act on it when it is
     * set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshAction was called before the menu existed; onCreateOptionsMenu
     * replays it once the item exists. Saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item. It is true when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Text fields shown in the track info dialog. showTrackInfo or the metadata callbacks fill
     * them, and they are saved in the bundle so a recreated dialog can show them again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * URL that shouldRefreshMetadata compares against before starting a stream lookup. It is
     * volatile, so writes made on another thread become visible to the main thread. It is kept
     * across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * On connect, the service object is taken from the binder and the playlists are reconciled. If
     * the service already holds a non-empty list that is the same list, the activity adopts the
     * service's instance. If the service holds none or an empty one, the service gets the
     * activity's list. A pending autoplay then runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The null checks on audioService below cover this returning null.
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;
            // Runs before playlist reconciliation, so if the service holds another list the
            // controls show "no track" until a later update.
            updateSeekBarState();
            // When the service is paused on this playlist the blinker is started. Other states are
            // left to updateSeekBarState and the receiver.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist val = audioService.getPlaylist();
                if (val != null && val.size() != 0) {
                    // Adopting the service's instance means the list, cursor and state that the
                    // rows show are the ones the service is playing, and the adapter is repointed
                    // to match.
                    if (playlist.isSamePlaylist(val)) {
                        playlist = val;
                        // Playback restarts from the beginning of a track, and auto-resume is
                        // turned off whenever the activity hands over or adopts a list.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(val);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A track index from the launch intent takes priority over playFirstPending, and
                // both are cleared so the request plays only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // The indicators are redrawn now that the service is known, because the mode getters
            // can fall back to it.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays until onDestroy sets it
            // to null.
            audioBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Points the cache service at the shared cache file and calls mergeAndDelete with this
            // activity's own cache file name.
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.mergeAndDelete("Audio44787_cache.dat");
            // With the cache bound, the playlist's cache entries are reconciled with the files.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Audio44787.this;
            // A new task runs on every connection and reads the activity's fields from a
            // background thread.
            cacheUpdateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheApi is cleared here; cacheService itself keeps its last value.
            cacheApi = null;
        }
    };

    /**
     * Flashes the elapsed-time label while playback is paused. Each tick applies the current phase
     * and then flips it, so starting from blinkOn false the first tick hides the label and the
     * second shows it. It is started on Paused and stopped by resetCurrentTimeVisibility and
     * onDestroy.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar once a second. Each run reschedules itself on the seek bar only while the
     * service reports playing, so the chain ends by itself after a pause or stop. It also ends
     * when onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position. The seek bar receives
                    // -1, which it clamps to its minimum, and the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private static String getEventName() {
        // Builds the lower-cased event name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only MEDIA_MOUNTED counts as mounted; a read-only mount or missing storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingPosition != -1) {
                        requestAndSetRingtone(pendingType, pendingPosition);
                    }
                } else {
                    pendingType = -1;
                    pendingPosition = -1;
                }
                break;
            }
        }
        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio44787_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this activity's list to the service every time, then sends the
                    // play action with the list's current index, or 0 if there is no list. Player
                    // type 0 is always sent from this button.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, the service changes track. Otherwise only
                // the local cursor moves and the rows redraw, and nothing starts playing.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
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
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button
                // toggles between the two modes.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId) {
            case 1: {
                // Groups 1, 2 and 3 set the track as ringtone, notification sound or alarm. They
                // run directly when system settings may be written; otherwise the user is first
                // asked to grant write-settings access, and the request waits in the pending
                // fields.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestAndSetRingtone(1, itemId);
                    } else {
                        requestWriteSettingsAndSet(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestAndSetRingtone(2, itemId);
                    } else {
                        requestWriteSettingsAndSet(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestAndSetRingtone(3, itemId);
                    } else {
                        requestWriteSettingsAndSet(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                // Share sends plain text built by formatTrackDescription. If the text is empty it
                // falls back to "listening to" with the app name, and missing list or item only
                // shows a toast.
                if (canShare) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String msg = formatTrackDescription(audioItem);
                            if (msg.length() == 0) {
                                String appTitle = AppInfo.getName(this, appTitleResId);
                                msg = getString(R.string.listening_to, appTitle);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case 6: {
                // Stores the item and opens the progress dialog (id 3); its onPrepareDialog starts
                // the metadata lookup for trackInfoItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 12: {
                // Download without autoplay, for downloadable items that are not live streams. It
                // calls the bound cache service directly or, when none is bound, starts
                // AudioCacheService with a DOWNLOAD intent carrying the URI.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intentDownload = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intentDownload.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", audioItem.uri);
                                intentDownload.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", false);
                                startService(intentDownload);
                            }
                        }
                    }
                }
                break;
            }
            case 11: {
                // Download and then play. A play intent for AudioService carries the track index,
                // playlist id, playlist-manager prefix, optional title and a pending intent that
                // starts a LOAD of the playlist file. It is wrapped in a PendingIntent that the
                // cache side receives as its autoplay intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code. With flags 0, the
                            // system would otherwise return an earlier matching PendingIntent that
                            // still carries its old extras, such as another track index.
                            int playRequestCode = RequestIds.next();
                            Playlist pushPlaylist = playlist;
                            String title = audioItem.title;
                            Intent audioIntent = new Intent("com.mellazo.qsas.s3rawy.audio.action.PLAY", null, this, AudioService.class);
                            audioIntent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", itemId);
                            audioIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                            if (pushPlaylist != null) {
                                audioIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_ID", pushPlaylist.id);
                            }
                            audioIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_MANAGER_PREFIX", Audio44787_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                audioIntent.putExtra("com.mellazo.qsas.s3rawy.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent = Audio44787_PlaylistManager.createLoadIntent(this, PLAYLIST_DATA_FILE);
                            PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestIds.next(), loadPlaylistIntent, 0);
                            audioIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, audioIntent, 0);
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent intentDownload = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intentDownload.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", audioItem.uri);
                                    intentDownload.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", true);
                                    intentDownload.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intentDownload);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case 14: {
                // Groups 14 and 15 both just play the selected track.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pauses only when the service holds this list and the chosen row is its current
                // index; any other row is ignored.
                boolean playItem = false;
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        if (playlist.isCurrentIndex(itemId)) {
                            playItem = true;
                        }
                    }
                    if (playItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                // Same check as the pause entry, but sends the stop action.
                boolean playItem = false;
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        if (playlist.isCurrentIndex(itemId)) {
                            playItem = true;
                        }
                    }
                    if (playItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                // Restarts the current track from 0 when it is the service's current one. In every
                // case it also resets the track's cache priority to 0 when the cache service is
                // bound, and the rows redraw if either happened.
                boolean playItem = false;
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        if (playlist.isCurrentIndex(itemId)) {
                            playItem = true;
                        }
                    }
                    if (playItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(itemId), 0);
                            changed = true;
                        }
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
            case 13: {
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deletes the cached file through the bound service or, when none is bound,
                // through a DELETE intent to AudioCacheService.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intentDeleteCached = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intentDeleteCached.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", audioItem.uri);
                            startService(intentDeleteCached);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio44787_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated layout keeps its own root id instead of
            // taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View contentView = stub.inflate();
            if (contentView == null) {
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

        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }

        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is a vertical LinearLayoutManager list. Its adapter is attached later, in
        // refreshPlaylistView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleResId == -1) {
            appTitleResId = AppInfo.getDefault(this);
        }

        // This local is true if the dialog was showing or a metadata lookup was in progress at
        // save time (trackInfoItem restored). The field keeps only the saved dialog flag.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Bundle keys must match onSaveInstanceState exactly, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo = showingTrackInfo || (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launch extra is read only on first creation, so recreation after rotation does not
        // replay the autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // If the manager is idle, a non-expandable list is built right away from the four resource
        // arrays and shown. An expandable list is loaded in the background instead, with the
        // refresh action enabled.
        if (!Audio44787_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean attemptExpand = Playlist.isExpandable(this, R.array.Audio44787_track_types,
                    R.array.Audio44787_track_files);
            playlistExpandable = attemptExpand;
            if (!attemptExpand) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio44787/playlist_9";
                expander = expander.fromResources(this, R.array.Audio44787_track_files,
                        R.array.Audio44787_track_titles, R.array.Audio44787_track_descriptions,
                        R.array.Audio44787_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            } else {
                needRefreshAction = true;
                // The load gets a max age of 0 when the track info dialog or a lookup was active,
                // and one day (86400000 ms) otherwise.
                long maxAge = (this.showingTrackInfo || showingTrackInfo) ? 0 : 86400000L; // One day
                startPlaylistLoad(maxAge);
            }
        } else {
            // If the manager is already busy, its broadcast will deliver the list. Expandability
            // is recomputed only on first creation, since recreation restored it from the bundle,
            // and the spinner is shown while an expand is running.
            if (savedInstanceState == null) {
                boolean attemptExpand = Playlist.isExpandable(this, R.array.Audio44787_track_types,
                        R.array.Audio44787_track_files);
                playlistExpandable = attemptExpand;
                needRefreshAction = attemptExpand;
            }
            if (Audio44787_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text colour until onToolbarSwatchReady supplies an
        // accent.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di,
                                            int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling the progress dialog cancels the lookup, forgets the item and
                        // removes the dialog, so the next showDialog(3) builds a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar when enabled and removed from the menu
        // otherwise.
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set. A spinner request made before
        // the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone) {
                if (hasTelephony()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (canSetNotification) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                // Share text comes from the service when it has a track: "listening to" plus the
                // now-playing text (skipped when it is the "no track" string), then the URI of a
                // remote item. Without a service track it is the playlist's current item, and the
                // app-name fallback covers an empty result.
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            msg = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (msg.length() > 0) {
                                msg += " ";
                            }
                            msg += "" + currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        msg = formatTrackDescription(audioItem);
                    }
                }

                if (msg.length() == 0) {
                    String appTitle = AppInfo.getName(this, appTitleResId);
                    msg = getString(R.string.listening_to, appTitle);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so that the rows return to it once the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and play state are saved on every pause, and the
        // configuration-change flag set when the instance is retained is cleared.
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch (id) {
            case 2: {
                // For each optional field, the heading, divider and text are shown only when the
                // value is non-empty and hidden otherwise. A missing title shows the "no title"
                // string instead.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String title = trackInfoTitle != null
                                    && trackInfoTitle.length() > 0 ? trackInfoTitle
                                    : getString(R.string.track_has_no_title);
                            textView.setText(title);
                        }
                        View textHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View textHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null
                                && trackInfoArtist.length() > 0) {
                            if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                            if (textHeadingLine != null) textHeadingLine.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (textHeading != null) textHeading.setVisibility(View.GONE);
                            if (textHeadingLine != null) textHeadingLine.setVisibility(View.GONE);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        textHeading = trackInfoView.findViewById(R.id.album_heading);
                        textHeadingLine = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null
                                && trackInfoAlbum.length() > 0) {
                            if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                            if (textHeadingLine != null) textHeadingLine.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (textHeading != null) textHeading.setVisibility(View.GONE);
                            if (textHeadingLine != null) textHeadingLine.setVisibility(View.GONE);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        textHeading = trackInfoView.findViewById(R.id.year_heading);
                        textHeadingLine = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null
                                && trackInfoYear.length() > 0) {
                            if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                            if (textHeadingLine != null) textHeadingLine.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (textHeading != null) textHeading.setVisibility(View.GONE);
                            if (textHeadingLine != null) textHeadingLine.setVisibility(View.GONE);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        textHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null
                                && trackInfoShoutcast.length() > 0) {
                            if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                            if (textHeadingLine != null) textHeadingLine.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (textHeading != null) textHeading.setVisibility(View.GONE);
                            if (textHeadingLine != null) textHeadingLine.setVisibility(View.GONE);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        textHeading = trackInfoView.findViewById(R.id.description_heading);
                        textHeadingLine = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null
                                && trackInfoDescription.length() > 0) {
                            if (textHeading != null) textHeading.setVisibility(View.VISIBLE);
                            if (textHeadingLine != null) textHeadingLine.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted because the dialog has not been laid
                                    // out yet, and scrolling now would have no content height to
                                    // move within.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (textHeading != null) textHeading.setVisibility(View.GONE);
                            if (textHeadingLine != null) textHeadingLine.setVisibility(View.GONE);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                // Picks the lookup for trackInfoItem. Streams use StreamMetadataTask, packaged
                // assets use AssetInfoTask on an asset file descriptor, and anything else uses
                // RemoteMetadataTask on the URI. With no item, an error task is posted.
                if (trackInfoItem != null) {
                    // Live streams are fetched again only when the URL differs from
                    // lastBadHtml. Otherwise the dialog shows with empty stream info.
                    if (trackInfoItem.type.isLiveStream()) {
                        if (shouldRefreshMetadata(trackInfoItem.uri)) {
                            AudioItem item = trackInfoItem;
                            AudioDownloadCallback callback = new AudioDownloadCallback(this, item);
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            metadataTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                        }
                    } else {
                        AudioItem item = trackInfoItem;
                        AudioInfoCallback callback = new AudioInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist.folder;
                                // Asset paths are relative to the playlist folder: folder "music"
                                // with uri "a.mp3" opens "music/a.mp3", and an empty folder leaves
                                // the uri unchanged.
                                if (folder != null && !"".equals(folder)) path = folder + "/" + path;
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // the dialog reset is posted instead of starting a task.
                                e.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) handler.post(new ResetTrackDialogTask(this, item));
                            }
                        } else {
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) handler.post(new TrackInfoErrorTask(this));
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffle = getShuffleMode();
                int itemId;
                switch (shuffle) {
                    case SEQUENTIAL:
                        itemId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                    default:
                        itemId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem check = subMenu.findItem(itemId);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeat = getRepeatMode();
                int itemId;
                switch (repeat) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem check = subMenu.findItem(itemId);
                if (check != null) {
                    check.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1-3 stand for ringtone, notification sound and alarm sound.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When returning to an expandable list, the manager's last status decides the next step:
        // EXPANDED expands again and SAVED reloads with a one-day max age. Other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio44787_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L); // One day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        int color = accentColor;
        applyToolbarColors(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent1 = new Intent("com.mellazo.qsas.s3rawy.audio.action.START", null, this, AudioService.class);
            bindIntent1.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
            bindService(bindIntent1, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The boolean result records a bind in progress, so a repeated onStart does not bind
            // the cache service again.
            cacheBound = bindService(new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mellazo.qsas.s3rawy.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mellazo.qsas.s3rawy.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mellazo.qsas.s3rawy.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter expandFilter = new IntentFilter("com.mellazo.qsas.s3rawy.Audio44787.PlaylistManager.broadcast.PLAYLIST_LOADED");
            expandFilter.addAction("com.mellazo.qsas.s3rawy.Audio44787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            expandFilter.addAction("com.mellazo.qsas.s3rawy.Audio44787.PlaylistManager.broadcast.PLAYLIST_SAVED");
            expandFilter.addAction("com.mellazo.qsas.s3rawy.Audio44787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandFilter.addAction("com.mellazo.qsas.s3rawy.Audio44787.PlaylistManager.broadcast.ERROR");
            expandFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, expandFilter);
            }
        }

        updateSeekBarState();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio44787_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (audioBound || bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private String formatTrackDescription(AudioItem item) {
        // Builds "listening to …" text. Title "Song", artist "Band" and album "Live" give "Song
        // (Band, Live)"; a remote item appends a space and its URI. With no title the URI alone is
        // used. The result always passes through the listening_to string, even when it is empty.
        String msg = "";

        if (item != null) {
            String title = item.title;
            boolean hasTitle = (title != null) && (title.length() > 0);
            if (hasTitle) {
                String artist = item.artist;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                String album = item.album;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                String year = item.year;
                boolean hasYear = (year != null) && (year.length() > 0);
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
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += "" + item.uri;
                }
                msg = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    msg = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, msg);
    }

    private boolean canWriteSettings() {
        // Below API 23 this is always true; from 23 on it asks Settings.System.canWrite.
        boolean hasPermission = true;
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    private boolean hasTelephony() {
        // A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE counts as
        // no phone.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void restoreScrollPosition() {
        // Uses the activity-private preferences file, which is separate from the named file
        // returned by the no-argument getPreferences below.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, with -1 (no such row) stored as 0. The player
            // state and current index are saved too, and commit writes synchronously.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1) firstPosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist() {
        // Publishes a playlist carrying only the name, modes and owner as the manager's current
        // playlist, then starts EXPAND with the four resource array ids and the data file.
        // SAVE_AFTER_EXPANDING is set, and the spinner stays until PLAYLIST_EXPANDED or
        // ERROR_EXPANDING arrives.
        Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44787.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Audio44787_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio44787/playlist_9";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio44787_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44787_track_files);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44787_track_titles);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44787_track_descriptions);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44787_track_types);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILE);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver
        // handles either one.
        Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44787.PlaylistManager.action.LOAD", null,
            this, Audio44787_PlaylistManager.class);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILE);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44787.PlaylistManager.action.SAVE", null, this,
            Audio44787_PlaylistManager.class);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILE);
        // The list is published before the SAVE action starts, so the manager picks up this
        // instance.
        Audio44787_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is bound and holds a playlist that isSamePlaylist treats as
        // this activity's list.
        boolean isPlaying = false;

        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                isPlaying = playlist.isSamePlaylist(servicePlaylist);
            }
        }

        return isPlaying;
    }

    private void updateSeekBarState() {
        // The seek bar is looked up again on every call, since onStop clears the field. When the
        // service is missing or plays another list, everything resets to zero and "no track".
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                resetCurrentTimeVisibility();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown title only when nothing meaningful is
                    // shown yet: no view, no status text, or the "no track" string.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress chain; progressUpdater keeps it going
                        // only while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // User drags always update the time label, but seek only while the service
                        // still plays this list.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only when the service is playing this list; exactly one of play and pause
        // is visible.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void resetCurrentTimeVisibility() {
        // Stops the blink and forces the elapsed time visible, so it does not stay hidden after a
        // blink tick.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTitleText(String text) {
        // statusText is updated even when the title view is not found, so comparisons and saved
        // state stay current.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void showRefreshAction() {
        // With the menu item present, its action view is expanded at once. Otherwise the request
        // is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    private void applyToolbarColors(int accent) {
        // The active colour is the accent, or the toolbar theme's text colour for -1. The inactive
        // colour is derived from it through the theme's secondary colour. Shuffle and repeat start
        // inactive, and their indicator updates may switch them to active.
        if (accent == -1) {
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, styleId);
                int color = ThemeUtils.getTextColor(themedContext);
                activeColor = color;
            }
        } else {
            activeColor = accent;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            inactiveColor = ThemeUtils.getSecondaryColor(themedContext, activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        // Only the three RingtoneManager types map to a label; any other value throws
        // IllegalArgumentException.
        int resId = R.string.ringtone;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void setRepeatMode(RepeatMode repeat, String message) {
        // The mode is applied to the service and to the local list, redrawn, and stored under
        // "REPEAT_MODE", which getSavedRepeatMode then reads first. A null or empty message shows
        // no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        // OFF uses the plain icon with the inactive tint, ONE_TRACK the repeat-one icon and
        // ALL_TRACKS the plain icon, both with the active tint. The final SRC_IN filter is the one
        // in effect.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = inactiveColor;
            switch (mode) {
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int resId = ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary);
                    indicator.setColorFilter(resId);
                    color = activeColor;
                    break;
            }
            indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(ShuffleMode shuffle, String message) {
        // Turning shuffle on reshuffles the local list. The service's list is reshuffled only when
        // its order differs from the local one, so two lists with the same order stay aligned. The
        // mode is stored under "PLAYLIST_MODE".
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffle);
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private ShuffleMode getShuffleMode() {
        // The stored preference wins. Because getSavedShuffleMode uses SEQUENTIAL as a default for
        // a missing key, the playlist and service fallbacks run only when no preferences object is
        // returned.
        ShuffleMode shuffle = getSavedShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private RepeatMode getRepeatMode() {
        RepeatMode repeat = getSavedRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = RepeatMode.OFF;
            }
        }
        return repeat;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            String defaultVal = ShuffleMode.SEQUENTIAL.name();
            String value = prefs.getString("PLAYLIST_MODE", defaultVal);
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name.
            result = ShuffleMode.valueOf(value);
        }
        return result;
    }

    private RepeatMode getSavedRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            String defaultVal = RepeatMode.OFF.name();
            String value = prefs.getString("REPEAT_MODE", defaultVal);
            // Missing key gives OFF; a stored text that is not a RepeatMode name makes valueOf
            // throw.
            result = RepeatMode.valueOf(value);
        }
        return result;
    }

    private SharedPreferences getPreferences() {
        // A named preferences file holding the shuffle and repeat modes, separate from the
        // activity-private file used for the scroll position.
        return getSharedPreferences("com.mellazo.qsas.s3rawy.AudioActivity", MODE_PRIVATE);
    }

    private void updateShuffleIndicator(ShuffleMode mode) {
        // SHUFFLE keeps whatever drawable is already set and only changes its tint to active;
        // other modes reset to the shuffle icon with the inactive tint.
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so quick mode changes replace its text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void requestAndSetRingtone(int type, int position) {
        // The request is recorded first, because the permission callbacks only know the type and
        // read the position from pendingPosition. With storage access it runs immediately; without
        // it, a rationale dialog or the system request follows, using the type as request code.
        pendingType = type;
        pendingPosition = position;

        int checkWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkWrite != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            switch (which) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio44787.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    },
                    new android.content.DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingType = -1;
                            pendingPosition = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Request types 1-3 stand for ringtone, notification sound and alarm sound.
            switch (type) {
                case 1:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // After running directly, the pending request is cleared, just as
            // onRequestPermissionsResult clears it on the permission path.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    private void showConfirmDialog(String msg, android.content.DialogInterface.OnClickListener listener,
        android.content.DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button argument. Back or
        // an outside tap goes to the cancel listener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    private void setRingtoneOrSound(int childIndex, int ringtoneType) {
        // Checks in order: storage mounted, list present, valid index, not a live stream, and
        // telephony present when the type is ringtone. Each failure shows its own toast. Otherwise
        // SetRingtoneService receives the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                boolean isValidIndex = playlist.isValidIndex(childIndex);
                if (isValidIndex) {
                    item = playlist.getItem(childIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeLabel(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                         } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                         }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeLabel(ringtoneType);
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, typeName),
                Toast.LENGTH_LONG).show();
        }
    }

    private void requestWriteSettingsAndSet(final int type, final int position) {
        // The request is recorded before the dialog, because a positive answer leaves the app for
        // the system settings screen and continues in onActivityResult.
        pendingType = type;
        pendingPosition = position;

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
            new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    switch (which) {
                    case android.content.DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen that grants write-settings access;
                        // the result comes back in onActivityResult.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A "package:" URI opens the write-settings page for this app's own
                        // package.
                        intent.setData(Uri.parse("package:com.mellazo.qsas.s3rawy"));
                        // Request code 50 is the value onActivityResult checks.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            },
            new android.content.DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingType = -1;
                    pendingPosition = -1;
                }
            });
    }

    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        // The lookup references are cleared right away. The dialog work is posted to the handler,
        // so this may be called from a callback thread while views are touched on the handler's
        // thread.
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is filled and shown.
                    removeDialog(3);

                    String shoutcastText = "";
                    // ShoutcastInfo.empty() is compared by reference, so only that exact object
                    // skips the stream block. With a song title, the track title becomes the item
                    // title, two line breaks and the song title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String endl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + endl + endl
                                + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status is online for any non-zero status value. It is followed by
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + endl
                                + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + endl
                                + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + endl
                                + getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + endl
                                + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Streams have no artist, album or year here, so those fields are cleared and
                    // their rows hidden in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    shouldRefreshMetadata(item.uri);
                }
            });
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is delegated to the shared helper, with
        // "material" as its argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns true if the given URL differs from the last one whose metadata was looked up.
     */
    private boolean shouldRefreshMetadata(String url) {
        // A null URL never triggers a lookup.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Moves the service onto the given playlist, keeping the current track where possible.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // A service without a playlist skips index matching and simply receives the new list.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // The current-track fix is skipped when the service list matches the playlist
                // field, which the receivers have already set to newPlaylist. The service is left
                // alone when its list is a different list altogether.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when its item is the one playing. Otherwise
                    // the playing item is searched in the new list, by item and then by URI. For
                    // example, an item at index 3 that gains a row before it is found at 4.
                    if (currentIndex == -1 || !AudioItem.areSame(
                        servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied so the new list reports the same play
                // state as the one it replaces.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The new list always goes to the service, and the next track starts from position 0.
            audioService.startPosition = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * All service broadcasts are ignored unless the service is playing this activity's list,
         * so another screen's playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.STATE");
                intent.getIntExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws on null or on any
                // other text.
                switch (PlaybackState.valueOf(stateValue)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetCurrentTimeVisibility();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetCurrentTimeVisibility();

                        // On Stopped the title is blanked, unless it already shows "no track",
                        // which is kept.
                        if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        resetCurrentTimeVisibility();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change, so each row can show the current track's
                // play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int trackPosition = intent.getIntExtra("com.mellazo.qsas.s3rawy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(trackPosition);
                    setCurrentTimeText(TimeFormatter.format(trackPosition));
                }
            } else if ("com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". While the service is stopped, new text blanks the
                // title unless "no track" is already showing, matching the Stopped handling.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                    && audioService.getState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(
                        getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if ("com.mellazo.qsas.s3rawy.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mellazo.qsas.s3rawy.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results. LOADED and EXPANDED both adopt the manager's current
         * playlist, NOT_LOADED starts an expand, and ERROR hides the spinner only for
         * ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mellazo.qsas.s3rawy.Audio44787.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playOnLoad = true;
                // Parsed as missing service OR (service has a list AND it is another list). A
                // bound service with no list keeps playOnLoad true and so receives the loaded
                // list.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playOnLoad = false;
                }
                // The modes are read before the list is replaced, because the getters can fall
                // back to the current playlist, and they are reapplied to the new one.
                RepeatMode saveRepeat = getRepeatMode();
                ShuffleMode saveShuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio44787_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = saveRepeat;
                    playlist.shuffleMode = saveShuffle;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back with a SAVE; the EXPANDED branch does not do
                    // this, since its EXPAND intent carried SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playOnLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarState();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mellazo.qsas.s3rawy.Audio44787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mellazo.qsas.s3rawy.Audio44787.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playOnLoad = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playOnLoad = false;
                }

                RepeatMode saveRepeat = getRepeatMode();
                ShuffleMode saveShuffle = getShuffleMode();

                Playlist expandedPlaylist = Audio44787_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = saveRepeat;
                    playlist.shuffleMode = saveShuffle;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playOnLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mellazo.qsas.s3rawy.Audio44787.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    private void refreshPlaylistView() {
        // The first call creates the adapter with this activity as click and track-menu listener;
        // later calls only swap its list. The saved scroll position is reapplied either way.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, Audio44787.this,
                Audio44787.this, playlist, R.layout.audio_list_row_audio44787);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending auto-play starts only if the service is stopped, or is paused on a
                // different list. A paused session on this same list is not restarted. The pending
                // request is used up either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }

    }

    private void playTrack(int position) {
        // The cursor moves even if nothing plays. The item is looked up through the adapter, so
        // without an adapter or at an index it has no item for, the service is never told.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the title view makes updateSeekBarState fetch the new track title.
                titleView = null;
                // If the service is not bound yet, the play intent is also used to bind, and the
                // connection callback will then update the controls.
                if (!audioBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBarState();
                }
            }
        }
    }

    final class CacheUpdateTask extends AsyncTask {
        /**
         * Reconciles the playlist's cache entries with the files on disk and with the service's
         * playback state, off the main thread. It returns Boolean true when any entry changed, and
         * onPostExecute then redraws the rows unless the task was cancelled. isCancelled is
         * checked before every item so onStop can end a long list early.
         */
        Audio44787 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean neededUpdate = false;

            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            AudioCacheService cacheService = activity.cacheService;
            if (playlist != null && cacheService != null) {
                // Storage and Wi-Fi state are read once per run, not once per item.
                boolean isMounted = isExternalStorageMounted();
                boolean isWifi = NetworkState.isWifi();

                if (audioService != null) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another list, currentItem is AudioItem.empty().
                    // isCurrent is only acted on together with isSame.
                    if (isSame) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // Pinned entries are unpinned when storage is unmounted, the file
                                // name is empty or missing, or the file is gone. An unpinned
                                // DOWNLOADED entry becomes pinned if its file exists, and NONE
                                // otherwise.
                                if (cacheItem.pinned) {
                                    // A pinned entry is unpinned when storage is not mounted, when
                                    // it has no path, or when its file is missing under
                                    // getCachedPath.
                                    if (!isMounted || cacheService == null || cacheItem.fileName == null
                                        || cacheItem.fileName.length() == 0
                                        || !new File(cacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        cacheService.setPinned(url, false);
                                        neededUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // A downloaded but unpinned entry becomes pinned if its file
                                    // still exists and storage is mounted. Otherwise it falls
                                    // back to NONE. Both outcomes count as a change.
                                    if (!isMounted || cacheService == null || cacheItem.fileName == null
                                        || cacheItem.fileName.length() == 0
                                        || !new File(cacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                        cacheService.setStatus(url, CacheState.NONE);
                                    } else {
                                        cacheService.setPinned(url, true);
                                    }
                                    neededUpdate = true;
                                }
                                CacheState state = cacheItem.state;
                                // Queued entries start downloading only on Wi-Fi and only for
                                // downloadable items that are not live streams.
                                if (isWifi && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
                                    // An entry marked playing or streaming that is not the
                                    // service's current track on this list goes back to STOPPED.
                                    if (!isSame || !isCurrent) {
                                        cacheService.setStatus(url, CacheState.STOPPED);
                                        neededUpdate = true;
                                    }
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // the entry untouched. A service paused on track 2 of this list sets
                            // that entry to PAUSED.
                            if (isSame && isCurrent) {
                                CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheState.STREAMING;
                                    } else {
                                        newState = CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    newState = CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setStatus(url, newState);
                                neededUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the pin and download reconciliation runs; no play
                    // states are changed.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!isMounted || cacheService == null || cacheItem.fileName == null
                                        || cacheItem.fileName.length() == 0
                                        || !new File(cacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                            cacheService.setPinned(url, false);
                                            neededUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (!isMounted || cacheService == null || cacheItem.fileName == null
                                        || cacheItem.fileName.length() == 0
                                        || !new File(cacheService.getCachedPath(cacheItem.fileName)).exists()) {
                                            cacheService.setStatus(url, CacheState.NONE);
                                    } else {
                                        cacheService.setPinned(url, true);
                                    }
                                    neededUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            return neededUpdate;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is always a Boolean, so this cast is safe, and a cancelled
            // task skips the redraw.
            boolean neededUpdate = (Boolean) result;
            if (!isCancelled()) {
                if (neededUpdate) {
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
    }
}
