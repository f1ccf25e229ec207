/*
 * Shows a playlist of audio tracks with playback controls. It drives AudioService for playback and
 * AudioCacheService for downloads, and updates itself from local broadcasts sent by the player,
 * the playlist manager and the ringtone service. onCreate builds the playlist from resources or
 * asks Audio44408_PlaylistManager to load or expand it. onStart binds both services and registers
 * the receivers, and onStop saves, unbinds and unregisters them. The service connections reconcile
 * the activity playlist with the service playlist and start any requested autoplay, while
 * per-track menu items lead to ringtone setting, sharing, track info or cache actions.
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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for the transport buttons and indicators, and as the item-click and
 * track-menu listener for the PlaylistAdapter rows, so every list and control event ends up in a
 * method of this activity.
 */
public class Audio44408 extends AndromoActivity
        implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.OnTrackMenuListener
{
    /**
     * Static, so one helper is shared by every instance of this activity; it is consulted only by
     * isParentReachable, with the "material" argument.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    private static boolean enabled = true;

    /**
     * Builds the event name by lowercasing "Audio" and appending "_event", so the result is
     * "audio_event" on each call.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Holds the menu choice (1 ringtone, 2 notification, 3 alarm) while a permission dialog, the
     * system permission prompt or the write-settings screen is open; -1 means nothing is pending.
     * It is set before any request and reset to -1 once the flow finishes or is cancelled.
     */
    private int pendingRequestCode = -1;
    /**
     * Track position paired with pendingRequestCode, kept so the asynchronous permission callbacks
     * know which playlist item to use; -1 means none.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Resource id of the app title, filled with AppInfo.getDefault in onCreate when still -1; the
     * share actions use it as fallback text when there is nothing else to share.
     */
    int appTitleResId = -1;

    /**
     * Set only by onToolbarSwatchReady when the swatch carries a color other than -1, and applied
     * as the background of the playback controls.
     */
    private int toolbarColor;

    private LocalBroadcastManager localBroadcastManager;

    private AudioService audioService;
    /**
     * True once onServiceConnected has stored the AudioService; cleared by onServiceDisconnected
     * and onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so onStart does not bind a second time while a connection
     * is still pending; onStop unbinds when either this flag or serviceBound is set, then clears
     * both.
     */
    private boolean serviceBinding = false;

    /**
     * These four switches decide which entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts on them; all start as true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist the list shows. It can be replaced by the service's own object when both are
     * the same playlist, by a playlist the manager loaded or expanded, or by one built from
     * resources in onCreate.
     */
    private Playlist playlist;

    /**
     * Looked up again by refreshPlaybackUi on every call and nulled in onStop, so receivers check
     * it for null before use.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set when the cache service connects; the context menu cache actions fall back to sending
     * intents to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi pendingCacheTask;
    /**
     * The running reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Takes the return value of bindService in onStart, so it can be true before the connection
     * callback runs, and is set again once connected.
     */
    private boolean cacheBound;

    /**
     * Each receiver field is non-null only between registration in onStart and unregistration in
     * onStop, which is what stops double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean showShareAction = true;
    /**
     * The refresh menu item, held only when needRefreshAction was true at menu creation; null
     * otherwise, in which case show/hide of the refresh indicator just updates
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist is expandable, so the refresh item stays in the options menu; saved
     * and restored with instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh indicator was requested before the menu item existed;
     * onCreateOptionsMenu then shows it. hideRefreshAction clears it.
     */
    private boolean startProgressWhenReady;

    /**
     * Created on first use by showToast and reused afterwards, so successive shuffle and repeat
     * announcements update one toast rather than creating new ones.
     */
    private Toast toast = null;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the player's local broadcasts. Every action is ignored unless the service's
     * playlist is the same playlist as the activity's, so events from another playlist the service
     * is playing leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            /* If the event was not for playing the currently loaded playlist, do nothing */
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.STATE");
                    intent.getIntExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                    // valueOf needs the extra to hold the exact name of a PlaybackState constant;
                    // a missing or unknown name throws instead of reaching the default branch.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button as if already playing, stops the
                    // paused-time blinking and resets the bar and time to zero before the track
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so a broadcast after a restart may need to look
                        // the view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // A stopped player clears the title, except when it already shows the "no
                        // track" text, which stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi sets the bar maximum, position, title and total time
                        // and starts the once-per-second progress updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and makes the current time blink until the
                        // next state change calls resetTitleBlink.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                    }

                    // Rows are redrawn after every state change so each row can reflect the new
                    // playback state; recyclerView is set in onCreate and not checked for null
                    // here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The same value sets the bar progress and, through TimeFormatter.format,
                        // the current-time text, so both stay in step with the service.
                        int seekPosition = intent.getIntExtra("com.mellazo.qsas.s3rawy.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String time = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(time);
                    }
                } else if ("com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text falls back to the "no track" string, which later
                    // checks compare statusText against.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    // While stopped, clear the title unless it shows the "no track" text
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mellazo.qsas.s3rawy.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mellazo.qsas.s3rawy.broadcast.ERROR".equals(action)) {
                    // The error text replaces the track title; a broadcast without a message
                    // changes nothing.
                    String errorMessage = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for an item: the title with any of artist, album and year in
     * parentheses, the uri appended for remote items, or the uri alone when there is no title. For
     * title "Song", empty artist, album "LP" and year "1999" the inner text is "Song (LP, 1999)".
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            // Use the audio info as the description if possible
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesis is added only if at least one of artist, album and year is
                // non-empty; the branches below join the present parts with ", ".
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get a space and their uri after the title and any parenthesis.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlayingText = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // The result always passes through the listening_to format string, even when the inner
        // text is empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Starts the storage permission step for a ringtone-type request; request codes 1, 2 and 3
     * come from the context menu. The pending fields are stored first because the rationale dialog
     * and the permission prompt both answer asynchronously.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system reports that an explanation is due, the request happens only if the
            // user presses OK in the confirm dialog; any other button or cancelling clears the
            // pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    )
            {
                // Show an explanation to the user before requesting the permission again
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // showConfirmDialog passes this one listener to both buttons, so
                                // the id tells OK from Cancel.
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio44408.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }},
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }});
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
            case 1:
                startSetRingtoneService(trackIndex, 1);
                break;
            case 2:
                startSetRingtoneService(trackIndex, 2);
                break;
            case 3:
                startSetRingtoneService(trackIndex, 4);
                break;
            default:
                break;
            }
            // The request was handled on the spot, so nothing remains pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Uses the same click listener for OK and Cancel; dismissing by back or outside touch reaches
     * only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The system returns only the request code, so the track comes from pendingTrackIndex stored
     * before the request; codes 1, 2 and 3 map to sound types 1, 2 and 4 as in
     * requestStoragePermissionAndSet, and only a granted first result starts the service.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                startSetRingtoneService(pendingTrackIndex, 1);
            }
            break;
        }
        case 2: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                startSetRingtoneService(pendingTrackIndex, 2);
            }
            break;
        }
        case 3: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                startSetRingtoneService(pendingTrackIndex, 4);
            }
            break;
        }
        // Codes this activity did not issue go to the base class.
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending state is cleared after every result, granted or not, including codes passed to
        // super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the base class with the names held in the activity_000_classes string array
        // resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Receives broadcasts from Audio44408_PlaylistManager about loading, expanding and errors, and
     * swaps the manager's current playlist into the activity and, where appropriate, the player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mellazo.qsas.s3rawy.Audio44408.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it tells whether the service holds
                // the old activity playlist, or no playlist at all. When audioService is null it
                // stays false and the service calls below are skipped.
                boolean servicePlayingUs = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        servicePlayingUs = true;
                    }
                }
                // The user's current modes are captured before the swap so the loaded playlist
                // keeps them instead of whatever was stored with it; getShuffleMode and
                // getRepeatMode read the saved preference first.
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio44408_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    // copyServiceState carries the playing index and player state over and hands
                    // the playlist to the service before refreshList, so the adapter shows the
                    // right current row.
                    copyServiceState(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back at once; the expand path does not save
                    // here because the expand request asks the manager to save after expanding.
                    savePlaylist();

                    // Update the player if necessary
                    if (servicePlayingUs) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mellazo.qsas.s3rawy.Audio44408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mellazo.qsas.s3rawy.Audio44408.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the loaded case but without saving or refreshing the playback
                // controls; the refresh indicator is hidden afterwards whether or not a playlist
                // was returned.
                boolean servicePlayingUs = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        servicePlayingUs = true;
                    }
                }
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio44408_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    copyServiceState(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update the player if necessary
                    if (servicePlayingUs) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mellazo.qsas.s3rawy.Audio44408.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mellazo.qsas.s3rawy.Audio44408.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf requires the exact name of a PlaylistStatus constant; an unknown
                    // name throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    // Only an expansion error stops the refresh indicator; other error statuses
                    // leave it running.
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

    /* Copy the state from the existing service playlist to the new playlist and hand it to the service */
    private void copyServiceState(Playlist newPlaylist) {
        // Nothing happens without a bound service and a new playlist. With no service playlist,
        // the new playlist is handed over directly; otherwise the playing track is located in the
        // new playlist and the service's player state is copied before the handover.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // When the service playlist does not match the activity's current one, the
                // handover proceeds only if it is the same playlist as the new one; otherwise the
                // method returns and the service keeps playing its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when it points at the item the
                    // service is actually playing. Otherwise the playing item is searched in the
                    // new playlist, first by indexOf and then by uri, giving -1 when neither finds
                    // it.
                    int playingTrackIndex = servicePlaylist.getCurrentIndex();
                    if (playingTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingTrackIndex), audioService.getCurrentItem())) {
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            playingTrackIndex = newPlaylist.indexOf(playingTrack);
                            if (playingTrackIndex == -1) {
                                playingTrackIndex = newPlaylist.indexOfUri(playingTrack.uri);
                            }
                        } else {
                            playingTrackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(playingTrackIndex)) {
                        newPlaylist.setCurrentIndex(playingTrackIndex);
                    }
                }
                // Copying the player state lets saveListPosition store the real state for the new
                // playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Update the service playlist
            audioService.setPlaylist(newPlaylist);
            // startPosition is reset every time the service receives a new playlist object. The same
            // reset follows every setPlaylist call in this class.
            audioService.startPosition = 0;
        }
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

    private class AudioCacheServiceConnection implements ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service object in serviceReference; cacheBound is set here
            // too because onStart may have bound without the callback having run yet.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Both cache-file calls run before CacheSyncTask starts, so the task reads the cache
            // after they have taken effect.
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.mergeAndDelete("Audio44408_cache.dat");
            // With the cache bound, the playlist's cache entries are brought in line with the files.
            cacheTask = new CacheSyncTask();
            // The task reads every field through activity, so it must be assigned before execute.
            cacheTask.activity = Audio44408.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag and the pending task are cleared; cacheService keeps its last
            // reference.
            cacheBound = false;
            pendingCacheTask = null;
        }
    }

    private class AudioServiceConnection implements ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service reference is stored before refreshPlaybackUi, which needs it to decide
            // between the enabled and reset control states.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            /* Show the correct play/pause button visibility */
            refreshPlaybackUi();
            if (audioService != null) {
                // A rebind to a paused track of this playlist restarts the blinking time, which a
                // new activity instance would not otherwise show.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            /* Ensure the service and activity playlists are the same */
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service gets the activity playlist, with startPosition reset and
                    // auto-resume off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        /* Start a new service playlist */
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else {
                        // When both are the same playlist the activity adopts the service's
                        // object, so later index and mode changes act on one shared instance; a
                        // different playlist in the service is left alone.
                        boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                        if (samePlaylist) {
                            /* Use the service playlist as the activity playlist */
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            /* Refresh the list display */
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // An explicit autoplay index from the launch intent wins over pendingAutoPlay;
                    // both are cleared so autoplay happens at most once per request.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        pendingAutoPlay = false;
                    } else {
                        if (pendingAutoPlay) {
                            playTrack(0);
                            pendingAutoPlay = false;
                        }

                    }
                }
            }

            /* Update the indicators */
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    }

    /**
     * Asks the playlist manager service to load the stored JSON playlist, passing the maximum
     * accepted age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44408.PlaylistManager.action.LOAD", null, this, Audio44408_PlaylistManager.class);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44408_playlist.json");
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Runs in the background to bring cache entries for this playlist in line with the files on
     * disk and with the player state. It returns true when anything was changed, so onPostExecute
     * can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio44408 activity;

        @Override
        protected final Boolean doInBackground(Void[] objects) {
            // Reads the activity's fields on the background thread at the moment the task runs.
            Playlist playlist = activity.playlist;
            AudioService player = activity.audioService;
            boolean updated = false;
            if (playlist != null && activity.cacheService != null) {
                // Queued downloads start only when NetworkState.isWifi() is true.
                boolean autoDownload = NetworkState.isWifi();
                boolean modified = false;
                if (player != null) {
                    Playlist servicePlaylist = player.getPlaylist();
                    // When the service is on another playlist, items are compared against
                    // AudioItem.empty() instead of the player's current item, and the
                    // isPlayingCurrentPlaylist checks below skip the playback-state updates.
                    boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                    AudioItem audioItem = isPlayingCurrentPlaylist? player.getCurrentItem() : AudioItem.empty();
                    int len = playlist.size();
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem audio = playlist.getItem(i);
                        if (audio != null) {
                            String audioUrl = audio.uri;
                            boolean isCurrentItem = audio.isSameAs(audioItem);
                            /* Account for cache entries whose files no longer exist or have been deleted */
                            if (activity.cacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioUrl);
                                if (cacheItem.pinned) {
                                    // exists is true only when the cached file is present. A
                                    // pinned entry whose file is missing is unpinned.
                                    boolean exists = (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        activity.cacheService.setPinned(audioUrl, false);
                                        modified = true;
                                    }
                                } else {
                                    // An unpinned DOWNLOADED entry is pinned when its file exists
                                    // and reset to NONE when it does not; either way the list is
                                    // marked for redraw.
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                        if (exists) {
                                            activity.cacheService.setPinned(audioUrl, true);
                                        } else {
                                            activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only on Wi-Fi and only when
                                // downloadable and not a live stream. A PLAYING or STREAMING entry
                                // that is not the player's current item in this playlist is reset
                                // to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audio.isDownloadable() && !audio.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audio.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingCurrentPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The player's current item mirrors its state: playing and streaming
                            // gives STREAMING, playing otherwise gives PLAYING, paused gives
                            // PAUSED. In any other state the continue skips the update and leaves
                            // modified unchanged.
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState status;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (player.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setStatus(audioUrl, status);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; no queued downloads start
                    // and no playback states are touched.
                    int len = playlist.size();
                    boolean updated2 = false;
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem audio = playlist.getItem(i);
                        if (audio != null) {
                            String audioUrl = audio.uri;
                            /*
                                Make sure that any cache entries whose files no longer exist or have
                                been deleted are accounted for
                             */
                            if (activity.cacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(audioUrl);
                                if (cacheItem.pinned) {
                                    boolean exists = (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        activity.cacheService.setPinned(audioUrl, false);
                                        updated2 = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                        if (exists) {
                                            activity.cacheService.setPinned(audioUrl, true);
                                        } else {
                                            activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                        }
                                        updated2 = true;
                                    }
                                }
                            }
                        }
                    }
                    modified = updated2;
                }
                updated = modified;
            } else if (activity.playlist != null) {
                AudioCacheService audioService = activity.cacheService;
            }

            // Stays false when the playlist or the cache service was missing.
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // The list is redrawn only when the task finished uncancelled and changed something.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for type 1 only, that the device has telephony. Each
     * failure shows a toast; otherwise SetRingtoneService gets the item, the playlist folder and
     * the type.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    /* Raise an error message if the audio is a live stream */
                    if (selectedItem.type.isLiveStream()) {
                        // getSoundTypeName names the sound in the message, e.g. type 4 with a live
                        // stream reports the alarm sound.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // Only ringtones need a phone radio; notification and alarm sounds pass
                        // this check on devices without one.
                        if (!hasCellularService()) {
                            if (ringtoneType == 1) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onItemClick(int position) {
        /* Ignore invalid positions */
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int groupId) {
        // The groupId passed in is the track position; each entry reuses it as its item id, which
        // is how onContextItemSelected recovers the position through getItemId. The info entry is
        // added only when the item exists, and invalid positions give an empty menu.
        if (playlist != null) {
            if (playlist.isValidIndex(groupId)) {
                // Set the context menu header to the audio name (or a generic title if there is no item)
                AudioItem audioItem = playlist.getItem(groupId);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(MENU_GROUP_GET_INFO, groupId, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Only display the set ringtone option if it is enabled and we're on a mobile device
                if (ringtoneEnabled) {
                    // The ringtone entry additionally needs a device with telephony, matching the
                    // check in startSetRingtoneService.
                    if (hasCellularService()) {
                        menu.add(MENU_GROUP_RINGTONE, groupId, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationSoundEnabled) {
                    menu.add(MENU_GROUP_NOTIFICATION_SOUND, groupId, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundEnabled) {
                    menu.add(MENU_GROUP_ALARM_SOUND, groupId, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(MENU_GROUP_SHARE, groupId, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no separate write-settings permission, so the answer is
        // true; from then on Settings.System.canWrite decides.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Request code for the system write-settings screen; distinct from the 1 to 3 codes used for
     * the storage permission requests.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Stores the pending request and explains why write-settings access is needed. OK opens the
     * system screen for this app and the outcome returns to onActivityResult; any other answer
     * clears the pending state.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the system screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.mellazo.qsas.s3rawy"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }},
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }});
    }

    @Override
    public void onActivityResult(int requestCode, int returnCode, Intent returns) {
        switch (requestCode) {
        case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1) {
                    if (pendingTrackIndex != -1) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                    }
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, returnCode, returns);
    }

    private boolean hasCellularService() {
        // Returns false only when TelephonyManager reports PHONE_TYPE_NONE; if the manager is
        // unavailable the device is treated as having telephony.
        boolean cellular = true;
        TelephonyManager mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyManager != null) {
            if ((mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
                cellular = false;
            }
        }
        return cellular;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only is reported as unavailable.
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    private String getSoundTypeName(int ringtoneType) {
        // Maps sound types 1, 2 and 4 to their display names; any other value throws, so callers
        // must pass the sound type rather than the menu request code 3.
        int resId;
        switch (ringtoneType) {
        case 1:
            resId = R.string.ringtone;
            break;
        case 2:
            resId = R.string.notification_sound;
            break;
        case 4:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported to the base class for analytics; the string resource is the same one used
        // for the toolbar.
        return getString(R.string.Audio44408_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle choices leave handled false, so they are also passed to the base class
        // afterwards.
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // Display an informational toast
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.share:
            // Share text is built from the service's now-playing text wrapped in listening_to,
            // skipping the "no track" placeholder, plus the uri for remote items. Otherwise it
            // comes from the playlist's current item, and finally from the app name. For service
            // text "Song" on a remote item the result is the listening_to text for "Song", a
            // space, then the uri.
            String nowPlayingText = "";
            String toSave = "";
            if (audioService != null && audioService.hasTrack()) {
                toSave = audioService.getNowPlayingText();
                if (toSave != null) {
                    if (toSave.length() > 0) {
                        if (!toSave.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, toSave);
                        }
                    }
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                toSave = getNowPlayingText(playlist.getCurrentItem());
                nowPlayingText = toSave;
            }
            if (nowPlayingText.length() == 0) {
                toSave = AppInfo.getName(this, appTitleResId);
                nowPlayingText = getString(R.string.listening_to, toSave);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            /* Turn off shuffle mode */
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            /* Turn on shuffle mode */
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            /* Turn off repeat mode */
            if (playlist!= null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            /* Switch to repeat current track mode */
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            /* Switch to repeat all tracks mode */
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.refresh:
            // The scroll position is saved first because the expanded playlist will later restore
            // it through refreshList.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                // The stop command is delivered as an intent to the running service rather than as
                // a direct call.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        }
        if (handled) return handled;
        else return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleModeMenuItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeMenuItem = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleModeMenuItem = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                MenuItem repeatModeMenuItem;
                switch (repeatMode) {
                case ONE_TRACK:
                    menuId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                repeatModeMenuItem = submenu.findItem(menuId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Both colors are overwritten by applyThemeColors, which onCreate calls with -1. activeColor
     * tints the transport controls and texts and marks an active indicator, inactiveColor tints an
     * indicator whose mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        /* Set the background of the indicators and playback controls */
        if (color != -1) {
            toolbarColor = color;
            LinearLayout mainLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (mainLayout != null) {
                mainLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    private void applyThemeColors(int accentColor) {
        // With -1 the accent comes from the toolbar theme's text color, if that theme resolves;
        // otherwise activeColor keeps its previous value.
        if (accentColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }
        // inactiveColor starts equal to activeColor and becomes the theme's secondary color for it
        // when the toolbar theme resolves.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }
        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }

        /* Apply the colors to the transport controls and indicators */
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator recolor them when a mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView durationTextView = (TextView)findViewById(R.id.time_total);
        if (durationTextView != null) {
            durationTextView.setTextColor(activeColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // After the base class's delayed ad handling, a content ad is loaded into the
        // contentAdLayout container.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Requests playing the first track once both the service and the playlist are ready;
     * refreshList and onServiceConnected each consume and clear it.
     */
    private boolean pendingAutoPlay;
    /**
     * True when the playlist comes from the playlist manager by loading or expanding, false when
     * it is built straight from resources; it decides whether onStart's counterpart onStop saves
     * and whether onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means no autoplay. Whichever of refreshList or onServiceConnected first has both playlist
     * and service plays it and resets it.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * A stream uri equal to this value skips the metadata fetch and shows only the item's own
     * info; it survives recreation through instance state.
     */
    volatile String lastBadHtml;
    /**
     * The trackInfo fields describe the info dialog's contents and scroll offset so
     * onPrepareDialog can rebuild it after recreation; trackInfoItem is non-null while a fetch is
     * pending or running.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    AudioItem trackInfoItem;
    MetadataTask trackInfoTask;
    /**
     * Created with the activity, so runnables posted to it run on the UI thread that built the
     * activity, which is where the dialogs must be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Keys under which onSaveInstanceState stores the track info and refresh state that onCreate
     * reads back.
     */
    private static final String INSTANCE_STATE_INFO = "GettingTrackInfo";
    private static final String INSTANCE_STATE_SHOWING_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String INSTANCE_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String INSTANCE_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_STATE_STATUS_TEXT = "StatusText";
    private static final String INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String INSTANCE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Last text given to setTrackTitle; several paths compare it with the "no track" string to
     * decide whether the title may be replaced, and it is saved across recreation.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private boolean titleBlinkVisible = false;

    /* Blinks the current time while playback is paused */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current-time view between visible and invisible; the flag starts
            // false, so the first tick hides it.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the bar and the time text, then reschedules itself after
     * 1000 ms while the service is playing. Once playback stops it is not posted again until
     * refreshPlaybackUi posts it. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Group ids of the track context menu; the group selects the action and the item id carries
     * the track position.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_GET_INFO = 6;
    private static final int MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_CACHE_PLAY = 14;
    private static final int MENU_GROUP_CACHE_STREAM = 15;
    private static final int MENU_GROUP_CACHE_PAUSE = 16;
    private static final int MENU_GROUP_CACHE_STOP = 17;
    private static final int MENU_GROUP_CACHE_PUT_ON_TOP = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Dialog ids for showDialog and removeDialog; the info dialog is filled in onPrepareDialog and
     * the progress dialog starts the fetch there.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Takes the result of a metadata fetch: it clears the task and item first so the fetch counts
     * as finished, then, on the handler's thread, closes the progress dialog, fills the info
     * fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    /* Dismiss the progress dialog */
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;

                    // Only stream info that is present and is not the shared empty instance adds
                    // the song title and listener lines; otherwise just the item's title appears.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        int len = info.getSongTitle().length();
                        if (len > 0) {
                            trackInfoTitle = audioItem.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // Any non-zero status counts as online.
                        boolean online = info.status != 0;
                        int resId = online ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        sb.append(getString(resId)).append(nl);
                        int current = info.currentListeners;
                        int unique = info.uniqueListeners;
                        sb.append(getString(R.string.metadata_current_listeners, current, unique)).append(nl);
                        int peak = info.peakListeners;
                        sb.append(getString(R.string.metadata_peak_listeners, peak)).append(nl);
                        int max = info.maxListeners;
                        sb.append(getString(R.string.metadata_max_listeners, max)).append(nl);
                        int bitrate = info.bitrate;
                        sb.append(getString(R.string.metadata_bitrate, bitrate));
                        shoutcast = sb.toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared on this path, so their sections stay
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    /* Show the track info dialog */
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_SHOW_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }})
                    .create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }});
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

        case DIALOG_SHOW_TRACK_INFO:

            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // Scroll to the saved position once the layout has been done
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scroll = scrollView;
                                // Posting defers the scroll until the text has been laid out, so
                                // the restored offset can be reached.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO:

            // Opening this dialog starts the fetch. trackInfoItem comes from the context menu or
            // from saved instance state. Live streams use StreamMetadataTask, assets use
            // AssetInfoTask, and everything else uses RemoteMetadataTask. Without an item, the
            // dialog closes and the user is told.
            if (trackInfoItem != null) {

                final AudioItem audioItem = trackInfoItem;
                if (audioItem.type.isLiveStream()) {
                    // Stream metadata is fetched only when the uri is non-null and differs from
                    // lastBadHtml; otherwise the dialog shows just the item's own title and
                    // description.
                    if (isNewHtml(audioItem.uri)) {
                        /* Start the async task to get the stream metadata */
                        trackInfoItem = audioItem;
                        StreamMetadataTask.DownloadListener listener = new Audio44408StreamInfoListener(this, audioItem);
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    AudioInfoListener listener = new Audio44408TrackInfoListener(this, audioItem);
                    // Asset paths are prefixed with the playlist folder when it is set: folder
                    // "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = audioItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed. The dialog then shows the item's own title and
                            // description.
                            AssetFileDescriptor file = getAssets().openFd(path);
                            task.execute(file);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio44408InfoWithoutTagsRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets pass their uri to
                        // RemoteMetadataTask.
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        trackInfoTask = task;
                        String fileName = audioItem.uri;
                        task.execute(fileName);
                    }
                }
            } else {
                if (handler != null) {
                    // Without an item to fetch, a runnable is posted that tells the user the info
                    // could not be obtained.
                    handler.post(new Audio44408TrackInfoFailedRunnable(this));
                }
            }

            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio44408_activity_title);
        /* Inflate the playback controls */
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own root; if inflation yields
            // nothing, the stub is hidden.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        /* Connect the transport control clicks to their handler */
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton;
        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        /* Connect the shuffle and repeat mode indicator clicks to their handler */
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton =(ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The list view must exist in the layout; later methods call recyclerView.getAdapter()
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleResId == -1) {
            appTitleResId = AppInfo.getDefault(this);
        }

        /* Load state about track info popups from any saved state */
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the info dialog was showing or a fetch item was
        // saved, which later makes loadPlaylist accept a stored playlist of any age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(INSTANCE_STATE_SHOWING_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(INSTANCE_STATE_LAST_BAD_HTML);
            /* prepareDialog needs this */
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_STATE_INFO);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(INSTANCE_STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        /* Use the specified track index as the autoplay track */
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // If the manager is already busy, no new request is sent; a fresh start only computes the
        // expandable flags, and a running expansion shows the refresh indicator.
        if (Audio44408_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio44408_track_types, R.array.Audio44408_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio44408_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // An expandable playlist is loaded through the manager; otherwise it is built here
            // from the files, titles, descriptions and types arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio44408_track_types, R.array.Audio44408_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is DateUtils.DAY_IN_MILLIS, 86,400,000 ms, normally, and 0 while
                // track info is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                int titlesArrayResId = R.array.Audio44408_track_titles;
                int descriptionsArrayResId = R.array.Audio44408_track_descriptions;
                int typesArrayResId = R.array.Audio44408_track_types;
                expander.name = "Audio44408/playlist_5";
                expander = expander.fromResources(this, R.array.Audio44408_track_files, titlesArrayResId, descriptionsArrayResId, typesArrayResId);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }

        }

        /* Use the music stream for the volume controls */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes the colors come from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        /* Bind to the audio service */
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.mellazo.qsas.s3rawy.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // cacheBound takes bindService's result directly, so a failed bind leaves it false and
            // the next onStart tries again.
            cacheBound = bindService(new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        /* Register a receiver to receive broadcasts on state changes */
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mellazo.qsas.s3rawy.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mellazo.qsas.s3rawy.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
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
            IntentFilter playlistFilter = new IntentFilter("com.mellazo.qsas.s3rawy.Audio44408.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mellazo.qsas.s3rawy.Audio44408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mellazo.qsas.s3rawy.Audio44408.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mellazo.qsas.s3rawy.Audio44408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mellazo.qsas.s3rawy.Audio44408.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        /* Ensure that all internal state is set correctly for playback */
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio44408_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
    public void onPause() {
        // Saves the scroll position each time the activity leaves the foreground.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(INSTANCE_STATE_INFO, trackInfoItem);
        }
        savedInstanceState.putString(INSTANCE_STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(INSTANCE_STATE_SHOWING_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(INSTANCE_STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(INSTANCE_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(INSTANCE_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(INSTANCE_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(INSTANCE_STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(INSTANCE_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(INSTANCE_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(INSTANCE_STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio44408_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still in progress is released too, since serviceBinding is set before bindService
        // returns.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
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
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Kept as fields so the same connection objects are passed to bindService and unbindService.
     */
    private ServiceConnection playerConnection = new AudioServiceConnection();
    private ServiceConnection cacheConnection = new AudioCacheServiceConnection();

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, ALL_TRACKS the plain icon in the active color; any other value looks like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        Resources resources;
        int resId;
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
            case OFF:
                resources = getResources();
                resId = R.drawable.ic_repeat_black_24dp;
                indicator.setImageDrawable(resources.getDrawable(resId));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                resources = getResources();
                resId = R.drawable.ic_repeat_one_black_24dp;
                indicator.setImageDrawable(resources.getDrawable(resId));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                resources = getResources();
                resId = R.drawable.ic_repeat_black_24dp;
                indicator.setImageDrawable(resources.getDrawable(resId));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                resources = getResources();
                resId = R.drawable.ic_repeat_black_24dp;
                indicator.setImageDrawable(resources.getDrawable(resId));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Registers a playlist carrying only the name, modes and owner as the manager's current one,
     * then asks the manager service to expand the track resources and save the result. The answer
     * arrives as PLAYLIST_EXPANDED, and the refresh indicator runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44408.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio44408_PlaylistManager.class);
        int fileArrayResId = R.array.Audio44408_track_files;
        int titleArrayResId = R.array.Audio44408_track_titles;
        int descriptionArrayResId = R.array.Audio44408_track_descriptions;
        int typeArrayResId = R.array.Audio44408_track_types;
        Playlist.PlaylistExpander lookupBuilder = new Playlist.PlaylistExpander(this);
        lookupBuilder.name = "Audio44408/playlist_5";
        lookupBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        lookupBuilder.shuffleMode = getShuffleMode();
        lookupBuilder.repeatMode = getRepeatMode();
        lookupBuilder.ownerClassName = getClass().getName();
        Audio44408_PlaylistManager.setCurrentPlaylist(lookupBuilder.build());
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILES_RES_ID", fileArrayResId);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TITLES_RES_ID", titleArrayResId);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionArrayResId);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TRACK_TYPES_RES_ID", typeArrayResId);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44408_playlist.json");
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, so the
     * save request finds the activity's current playlist there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44408.PlaylistManager.action.SAVE", null, Audio44408.this, Audio44408_PlaylistManager.class);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44408_playlist.json");
        Audio44408_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showRefreshAction() {
        // Shows the indicator now if the refresh item exists; otherwise records the request so
        // onCreateOptionsMenu shows it.
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on first use, otherwise gives it the current playlist, and restores the
     * scroll position. With both playlist and service present, a pending autoplay plays when the
     * service is stopped, or paused on another playlist; it is cleared in every case.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio44408));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean servicePlayingUs = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrackIndex);
                    } else if (audioService.isPaused()) {
                        if (!servicePlayingUs) {
                            playTrack(autoPlayTrackIndex);
                        }
                    }
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else {
                    if (pendingAutoPlay) {
                        boolean servicePlayingUs = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped()) {
                            playTrack(0);
                        } else if (audioService.isPaused()) {
                            if (!servicePlayingUs) {
                                playTrack(0);
                            }
                        }
                        pendingAutoPlay = false;
                    }
                }
            }
        }
    }

    /**
     * If the service holds this playlist, enables the bar and fills maximum, title, position and
     * total time, starts progress updates and wires seeking. Otherwise everything resets to
     * "0:00", disabled, with the "no track" title and redrawn rows.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when no view is cached or no text or the "no
                    // track" text is shown, so an error message or a cleared title is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }
                    String playbackTime;
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        playbackTime = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        playbackTime = "0:00";
                    }
                    setCurrentTimeText(playbackTime);
                    String trackTime;
                    duration = audioService.getDuration();
                    // A duration of -1 shows as "0:00".
                    if (duration != -1) {
                        trackTime = TimeFormatter.format(duration);
                    } else {
                        trackTime = "0:00";
                    }
                    setTotalTimeText(trackTime);
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is in the service;
                        // the time text follows the drag either way when a service is bound.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(seekPosition);
                                }
                                String time = TimeFormatter.format(seekPosition);
                                setCurrentTimeText(time);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekBarListener);
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets the playlist's current index, takes the track from the adapter and, if both it and the
     * service exist, hands the playlist to the service and sends a play intent with the index.
     * Nothing is sent while the service is not yet connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem)adapter.getItem(trackIndex);
        }

        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // A play request while unbound also binds; otherwise the controls are refreshed
                // right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes from the playlist's current index, or index 0 when there is no
                    // playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    /* Turn on shuffle mode */
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    /* Turn off shuffle mode */
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                case OFF:
                    /* Switch to repeat current track mode */
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    /* Switch to repeat all tracks mode */
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    /* Turn off repeat mode */
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when a service and a playlist exist and isSamePlaylist matches them; it says
        // nothing about whether audio is actually playing.
        boolean playingCurrentPlaylist = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    playingCurrentPlaylist = true;
                }
            }
        }
        return playingCurrentPlaylist;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing state counts only when the service holds this playlist, so another playlist's
        // playback shows the play button here. Exactly one of play and pause is visible
        // afterwards.
        if (playing) {
            playing = isPlayingCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(String time) {
        // The view is looked up lazily and kept for later calls.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void resetTitleBlink() {
        // Does nothing until currentTimeView has been looked up; otherwise it stops the timer and
        // forces the time visible.
        if (titleBlinker != null) {
            TextView textView = currentTimeView;
            if (textView != null) {
                titleBlinker.stop();
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isNewHtml(String html) {
        // A null uri or one equal to lastBadHtml counts as not new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * getItemId carries the track position set in onCreateTrackMenu. Handled groups return
     * true, and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        // A position of -1 skips all handling and goes to the base class.
        if (position != -1) {
            switch (menuItem.getGroupId()) {
            // The three sound entries share one flow: write-settings access first, then storage
            // permission, with request codes 1, 2 and 3.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Shares text built by getNowPlayingText for the chosen track; a missing playlist or
            // item shows a toast and nothing is sent.
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String nowPlayingText = getNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0) {
                                String toSaveAndShare = AppInfo.getName(this, appTitleResId);
                                nowPlayingText = getString(R.string.listening_to, toSaveAndShare);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

            case MENU_GROUP_GET_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // The item must be stored before showDialog, because onPrepareDialog reads
                        // trackInfoItem to start the fetch.
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Builds a PendingIntent that plays this track through AudioService and carries a
            // further PendingIntent to reload the stored playlist, then requests the download with
            // autoplay. Two RequestIds.next values keep the PendingIntents distinct; an unbound
            // cache service gets the request as an intent.
            case MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestId = RequestIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent serviceIntent = new Intent("com.mellazo.qsas.s3rawy.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_MANAGER_PREFIX", Audio44408_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mellazo.qsas.s3rawy.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio44408_PlaylistManager.createLoadIntent(this, "Audio44408_playlist.json");
                        serviceIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
                        PendingIntent intent = PendingIntent.getService(this, requestId, serviceIntent, 0);
                        if (intent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, intent);
                            } else {
                                Intent cacheServiceIntent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY_INTENT", intent);
                                startService(cacheServiceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads without playing; only downloadable items that are not live streams
            // qualify.
            case MENU_GROUP_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheServiceIntent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", audioItem.uri);
                            cacheServiceIntent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case MENU_GROUP_CACHE_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both entries just play the track through playTrack.
            case MENU_GROUP_CACHE_PLAY:
            case MENU_GROUP_CACHE_STREAM:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_CACHE_PAUSE:
                // Pause and stop act only when the position is the current track of the playlist
                // the service holds.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_GROUP_CACHE_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_GROUP_CACHE_PUT_ON_TOP:
                // For the playing track the service also seeks to the start; any track gets cache
                // priority 0 when the cache service is bound, and rows are redrawn only if
                // something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPriority(playlist.getUri(position), 0);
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

            case MENU_GROUP_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deleting works with or without a bound cache service, through a direct
                        // call or a DELETE intent.
                        if (cacheService == null) {
                            Intent cacheServiceIntent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", audioItem.uri);
                            startService(cacheServiceIntent);
                        } else {
                            cacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to the base class; every handled group returns true.
                return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String modeTextToAnnounce) {
        // Sets the mode on both playlists, shuffling the local one at once, saves it as the
        // default for new playlists with a synchronous commit, and announces any non-empty text.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffle immediately
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Only re-shuffle the service playlist if it is not the same playlist as our local one
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Save as last set shuffle mode for future new playlist creation
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor preferences = settings.edit();
            if (preferences != null) {
                preferences.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                preferences.commit();
            }
        }
        if (modeTextToAnnounce != null) {
            if (modeTextToAnnounce.length() > 0) {
                showToast(modeTextToAnnounce);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeTextToAnnounce) {
        // Applies the mode to the service and the local playlist, updates the indicator, saves it
        // as the default with a synchronous commit and announces any non-empty text.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        /* Save as last set repeat mode for future new playlist creation */
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor preferences = settings.edit();
            if (preferences != null) {
                preferences.putString(KEY_REPEAT_MODE, repeatMode.name());
                preferences.commit();
            }
        }
        if (modeTextToAnnounce != null) {
            if (modeTextToAnnounce.length() > 0) {
                showToast(modeTextToAnnounce);
            }
        }
    }

    private void showToast(String toShow) {
        // Null or empty text is ignored.
        if (toShow != null) {
            if (toShow.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toShow);
                    toast.show();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins; the playlist, then the service, then SEQUENTIAL are used only
        // when loadShuffleMode returns null.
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

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: saved preference, then playlist, then service, then OFF.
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

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Only SEQUENTIAL and unknown modes reset the icon; SHUFFLE just recolors the current icon
        // in the active color.
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * One preferences file holds the last chosen shuffle and repeat modes under these two keys.
     */
    private static final String PLAYLIST_PREFERENCES = "com.mellazo.qsas.s3rawy.AudioActivity";

    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        // A missing key gives SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
        // valueOf throw.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // A missing key gives OFF; a stored name that is not a RepeatMode constant makes valueOf
        // throw.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences from getPreferences, separate from the mode
        // preferences file; with no saved value the list scrolls to the first row.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, using 0 when none is fully visible, together
            // with the playlist's player state and current track.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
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

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so later comparisons use the
        // latest requested title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
}
