/*
 * Runs the audio screen: a list of playlist tracks, transport controls, and dialogs with per-track
 * details. Playback goes through a bound AudioService and downloads through a bound
 * AudioCacheService; both are bound in onStart and unbound in onStop, and several menu actions
 * send intents instead when a binding is missing. The playlist comes from
 * Audio44784_PlaylistManager, which is started by intent and answers with local broadcasts;
 * PlaylistManagerReceiver installs the result in the list and merges it into the service. Shuffle
 * and repeat modes persist in shared preferences. Track info is fetched while dialog 3 spins and
 * then shown in dialog 2.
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

/**********************************************************
 ********   THE AudioActivity CLASS HANDLES:
 ********   - The UI of the controls and playlist
 ********   - Creating and rebinding to AudioService as necessary for playlist items
 ********   - Handling extra info ("track info") for playlist items
 ********   - Communicating with AudioCache as necessary for playlist items
 **********************************************************/
public class Audio44784 extends AndromoActivity
		implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener
        {

    private static boolean enabled = true;
    /**
     * String resource passed to AppInfo.getName for share text when no track text exists. It stays
     * -1 until onCreate fills it from AppInfo.getDefault.
     */
    int listeningLabelRes = -1;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper parentDetector =
            new AndromoActivity.ActivityHelper();

    /**
     * A recommendedColor of -1 leaves toolbarColor and the controls' background as they were.
     * buttonColor always goes on to applyColorTheme, where -1 again means the color is taken from
     * the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int recommendedColor, int buttonColor) {
        if (recommendedColor != -1) {
            toolbarColor = recommendedColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(buttonColor);
    }

    /**
     * Always returns "audio_event", built by lowercasing the prefix.
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Last recommended toolbar color, also painted behind the music controls.
     */
    private int toolbarColor;

    // These variables retain the dynamic state of the activity
    private AudioService audioService;
    /**
     * Null until cacheConnection connects. The download and delete menu actions check it and send
     * AudioCacheService intents instead while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop. The null checks there keep a second copy from being registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started from cacheConnection and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Holds bindService's return value, so onStop unbinds the cache connection only when the bind
     * call succeeded.
     */
    private boolean cacheBound;
    private String statusText; // current "No Track" or text showing current playing info

    // These variables retain the state of the track info dialog
    private View trackInfoView;
    /**
     * True while dialog 2 should be showing. Its OK button and cancel both clear it, and it is
     * carried across recreation in instance state.
     */
    boolean showingInfo;
    /**
     * Vertical offset of the info dialog's ScrollView. onSaveInstanceState reads it from the view,
     * and a posted scrollTo in onPrepareDialog applies it again.
     */
    int trackInfoScrollY;
    /**
     * For streams, the title can hold the item title, two line separators and then the current
     * song title.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    /**
     * Stream status lines built in onShoutcastInfo; null or empty hides that section of the
     * dialog.
     */
    String infoDetails;
    String infoUrl; // the item's URI, shown where the other screens show its description

    // These variables retain the state of getting the track info
    AudioItem pendingTrack;
    /**
     * Running fetch for the info dialog. Cancelling the progress dialog or onDestroy cancels it,
     * and it is cleared when a result arrives.
     */
    MetadataTask metadataTask;
    /**
     * Declared volatile, so a value written on any thread is visible to the main thread. A live
     * stream whose URI equals this value is shown without a new metadata fetch.
     */
    volatile String lastBadHtml;

    // These variables retain the state of the refresh icon
    private boolean playlistExpandable;
    /**
     * When true, the next playlist refresh or service connection can start track 0.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration instance is retained, and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * The refresh action item. It is kept only while refreshNeeded is true and is null before any
     * options menu is built.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner that was asked for before the menu item existed;
     * onCreateOptionsMenu shows it once it finds the item.
     */
    private boolean refreshInProgress;
    private boolean refreshNeeded;
    /**
     * Permission request code (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
     * permission answer; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    // These variables retain the state of the list of tracks and its reloading/scrolling
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioCacheApi pendingCacheCheck;

    // These variables retain the state of the UI which shows the current song, time, play/pause buttons and icons, etc.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * ARGB color with alpha 0xdf over white. defaultIconColor tints the transport buttons and time
     * texts; activeIconColor tints the shuffle and repeat indicators. applyColorTheme replaces
     * both.
     */
    private int defaultIconColor = 0xdfffffff;
    private int activeIconColor = 0xdfffffff;

    // These variables retain the execution state of the activity
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop, so onStart does not bind again while a connection
     * is still pending.
     */
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused-time blink; each tick of titleBlinker flips it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the activity's thread. onShoutcastInfo
     * and onPrepareDialog route dialog work through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * refreshPlaylistView and onServiceConnected first has both a playlist and a service consumes
     * it.
     */
    private int autoPlayTrack = -1;


    /**
     * Handles storage permissions for different menu options
     */
    private void checkStorageAndSetSound(int requestCode, int trackOfItemContextMenu) {
        // The request and track are stored first. The rationale dialog's callbacks and
        // onRequestPermissionsResult receive no track index, so they read these fields to finish
        // the job. Each path that ends the request resets both to -1.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackOfItemContextMenu;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the request is made only after the user
            // presses OK, reusing the stored code. Cancel or dismissing the dialog drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio44784.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The answer arrives in onRequestPermissionsResult with the same code, which maps
                // 1, 2 and 3 to the same sound types as the switch below.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // We have permission, go ahead
            switch (requestCode) {
                case 1: // ringtone
                    setAsSound(trackOfItemContextMenu, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification
                    setAsSound(trackOfItemContextMenu, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm
                    setAsSound(trackOfItemContextMenu, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Permission was already held, so no answer is awaited and the pending values are
            // cleared.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    // Asks the playlist manager to load the saved playlist if it is not older than the given age
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        // The manager answers with a PLAYLIST_LOADED broadcast, or with PLAYLIST_NOT_LOADED, which
        // makes PlaylistManagerReceiver expand the playlist from resources instead. onCreate
        // passes 0 when track info is showing or being restored and 86400000 otherwise; onRestart
        // passes the same one-day value.
        Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44784.PlaylistManager.action.LOAD", null,
                this, Audio44784_PlaylistManager.class);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44784_playlist.json");
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Shows the dialog with information about an item, including stream metadata if given
    void onShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
        // The fetch state is cleared at once on whichever thread calls this method, before the
        // dialog work runs.
        metadataTask = null;
        pendingTrack = null;

        if (mainHandler != null) {
            // The dialog work is posted to mainHandler, so it runs on the activity's thread
            // whichever thread called this method.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is removed rather than dismissed, so onCreateDialog builds a new
                    // one for the next request.
                    removeDialog(GETTING_INFO_DIALOG_ID);
                    String text;

                    // ShoutcastInfo.empty() is compared by identity, so null and that instance
                    // alone take the title-only branch. Example: item title "Station" and song
                    // title "Song" give "Station", two line separators, then "Song"; an empty song
                    // title leaves just "Station".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            infoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online. The lines
                        // after it add current and unique listeners, the peak, the maximum and the
                        // bitrate, each on its own line.
                        text = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        text += lineSeparator;
                        text += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        text += lineSeparator;
                        text += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        text += lineSeparator;
                        text += getString(R.string.metadata_max_listeners, info.maxListeners);
                        text += lineSeparator;
                        text += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        infoTitle = item.title;
                        text = "";
                    }
                    infoDetails = text;

                    // No tags are read for streams, so the artist, album and year sections of the
                    // dialog stay hidden.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";

                    infoUrl = item.uri;
                    trackInfoScrollY = 0;
                    showingInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // dialog's views.
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }


    /**
     * SEQUENTIAL and any unlisted value show the shuffle drawable tinted with activeIconColor.
     * SHUFFLE keeps the current drawable and tints it with defaultIconColor. Nothing happens when
     * the layout has no indicator.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode order) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            switch (order) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The local playlist is set first, so the service check below can compare orders with it. With
     * SHUFFLE the local list is always reshuffled.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle if there is no local playlist or the order differs
                if (playlist == null || (!serviceList.hasSameOrder(playlist))) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(order);
        // commit writes synchronously, and the stored name then wins over any playlist's own mode
        // in currentPlaybackOrder. A null or empty message shows no toast; the options-menu path
        // passes null.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYBACK_ORDER_PREF, order.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in activeIconColor, while ONE_TRACK and ALL_TRACKS show
     * their icons in defaultIconColor. On ALL_TRACKS the second setColorFilter call replaces the
     * first, so defaultIconColor is what shows.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The mode goes to both the service and the local playlist and is stored under REPEAT_PREF
     * with commit. The next PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast reads
     * currentRepeatMode, so the mode carries over to the new playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(REPEAT_PREF, mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back presses
     * and outside touches go to cancelListener instead.
     */
    private void showPermissionDialog(String template, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog =
                builder.setMessage(template)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    /**
     * Of the two buttons, only one is visible. Pause shows only when isPlaying is true and the
     * service is playing this playlist, so playback started elsewhere leaves play showing here.
     * The buttons are looked up lazily and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && (isPlayingCurrentPlaylist()));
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for a non-null URI that differs from lastBadHtml. A null URI, or the URI
     * recorded after a failed status fetch, returns false, and onPrepareDialog then skips the
     * network request.
     */
    private boolean isNewBadHtml(String html) {
        if (html != null && (!html.equals(lastBadHtml))) {
            return true;
        }
        return false;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50.
     * onActivityResult then checks canWriteSettings again and continues into
     * checkStorageAndSetSound with the stored request and track.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackOfItemContextMenu) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackOfItemContextMenu;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mellazo.qsas.s3rawy"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }


    /**
     * Null or empty messages are ignored; otherwise the shared toast gets the text and is shown
     * again.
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

    // A highlight color of -1 means the color is taken from the toolbar theme
    private void applyColorTheme(int highlightColor) {
        // With -1, the text color of the toolbar theme is used. If the theme attribute resolves to
        // 0, defaultIconColor keeps its earlier value, which starts as 0xdfffffff.
        if (highlightColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                defaultIconColor = highlightColor;
            }
        } else {
            defaultIconColor = highlightColor;
        }

        activeIconColor = defaultIconColor;

        // activeIconColor starts equal to defaultIconColor. When a toolbar theme exists, the
        // theme's secondary color replaces it, with defaultIconColor as that lookup's fallback.
        int toolBarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolBarTheme != 0) {
            Context toolbarColor = ThemeUtils.getThemedContext(this, toolBarTheme);
            activeIconColor =
                    ThemeUtils.getSecondaryColor(toolbarColor, defaultIconColor);
        }

        // The transport buttons and time texts take the default color. The shuffle and repeat
        // indicators below take the active color, as the mode-icon updates do.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
    }


    /**
     * Starts the SetRingtoneService to set the selected track as the given type of sound.
     *
     * @param selectedTrack
     */
    private void setAsSound(int selectedTrack, int ringtoneType) {
        // Checks run in this order: external storage, playlist, valid index, live stream, then
        // phone capability. The first one that fails shows its toast and nothing starts.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(selectedTrack)) {
                selectedItem = playlist.getItem(selectedTrack);
            }
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // SetRingtoneService gets the item, the playlist folder and the sound type.
                    // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
                    intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    // Sets the text showing the total time of the track
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The index is marked current in the local playlist, but the track is read from the adapter.
     * Nothing plays while the list has no adapter or the index yields no item.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem selectedTrack = null;
        if (playlistAdapter != null) {
            selectedTrack = (AudioItem) (playlistAdapter.getItem(trackIndex));
        }

        if (selectedTrack != null) {
            if (audioService != null) {
                // The whole local playlist is handed over before each play, starting at position 0
                // with auto-resume off; the play intent carries only the index.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // Clearing titleView makes refreshPlayerUi find the view again and replace its
                // text with the service's now-playing text.
                titleView = null;

                // When not bound, the same intent is used to bind, and onServiceConnected then
                // refreshes the controls. When already bound, they are refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    // Sets the text showing the current time of the track
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }


    // Returns the name of the type of sound, using the type values of RingtoneManager
    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager types to their labels and throws IllegalArgumentException
        // for any other value. setAsSound only passes those three.
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(id);
    }


    /**
     * statusText mirrors the title. It is saved in instance state, and refreshPlayerUi and the
     * receivers compare it with the no_track string.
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

    private void expandPlaylist() {
        // Asks the playlist manager to expand the playlist from the track resource arrays
        // and to save it to the playlist file afterwards
        Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44784.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio44784_PlaylistManager.class);
        // The expander carries only the name, the current modes and the owner class. The built
        // playlist reaches the manager through the static setCurrentPlaylist before the intent is
        // sent. The track data comes from the four resource arrays named in the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio44784/playlist_6";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = currentPlaybackOrder();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio44784_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44784_track_files);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44784_track_titles);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44784_track_descriptions);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44784_track_types);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44784_playlist.json");
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        showRefreshMenu();
    }

    /**
     * Does nothing before the list view exists. On the first call the activity is passed three
     * times as the adapter's listeners; later calls swap the playlist into the existing adapter.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The first round, we need to create the adapter and fill in the playlist and its rows
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio44784));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is applied on every refresh, including after a playlist
        // reload.
        restoreListPosition();

        // Play the (new) current track from the list as necessary
        if (playlist != null && audioService != null) {
            // First check if autoplay from intent
            if (autoPlayTrack >= 0) {
                // Autoplay needs both a playlist and a service; onServiceConnected handles the
                // same fields when the service binds later. A track starts only if the service is
                // stopped, or paused on another playlist, and the intent's index is consumed
                // either way. Example: with the service paused on this same playlist and
                // autoPlayTrack 2, nothing plays and autoPlayTrack becomes -1.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            // No autoplay specified in intent, only if we need to
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was pending, so autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes. It is separate from the
     * per-activity getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mellazo.qsas.s3rawy.AudioActivity", MODE_PRIVATE);
    }

    /**
     * readRepeatModePref yields OFF when nothing is stored. The playlist and service fallbacks are
     * therefore reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatModePref();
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
     * Same order of sources as currentRepeatMode: the stored preference, then the local playlist,
     * then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentPlaybackOrder() {
        Playlist.ShuffleMode order = readPlaybackOrderPref();
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    // Gets the stored repeat mode preference
    private Playlist.RepeatMode readRepeatModePref() {
        // valueOf throws IllegalArgumentException when the stored text is not the name of a
        // RepeatMode constant.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_PREF, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    // Gets the stored playback order preference
    private Playlist.ShuffleMode readPlaybackOrderPref() {
        // Stored under PLAYLIST_MODE; a missing value reads as SEQUENTIAL, and unknown text makes
        // valueOf throw.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode order = null;
        if (prefs != null) {
            order = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYBACK_ORDER_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return order;
    }

    // Bring the list back to the scroll position left
    // when the user left this activity
    private void restoreListPosition() {
        // Reads the activity's own preferences file; with nothing saved the list goes to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Stores the scroll position of the list and the playlist state
    private void saveListPosition() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
        // is stored as 0. The player state name and current index go into the same file in the
        // same commit.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(LIST_INDEX_PREF, listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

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
     * The check behind most playback UI: the service must exist and hold a playlist that
     * isSamePlaylist matches with the local one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists only from API 23. Below that there is no runtime grant to
     * check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE hides and blocks
     * the ringtone action.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, the action view is expanded and nothing stays pending. Without
     * it, refreshInProgress is set and onCreateOptionsMenu calls this again once it finds the
     * item, as when expansion starts in onCreate before the menu exists.
     */
    private void showRefreshMenu() {
        boolean inProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            inProgress = false;
        }
        refreshInProgress = inProgress;
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * The seek bar is looked up on every call because onStop clears the field. The controls are
     * live only while the service plays this playlist; otherwise every view is reset to the
     * no-track state and the list is redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title view was cached,
                    // statusText is null, or it still reads no_track. A title set by a broadcast
                    // stays unless the view had to be found again.
                    if ((titleView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    String currentTimeString;
                    // A result of -1 from getPosition or getDuration is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeString = formatTimeFromMilliseconds(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }

                    setCurrentTimeText(currentTimeString);

                    int length = audioService.getDuration();
                    String totalTimeString;
                    if (length != -1) {
                        totalTimeString = formatTimeFromMilliseconds(length);
                    } else {
                        totalTimeString = "0:00";
                    }

                    setTotalTimeText(totalTimeString);

                    // See if we need to start the seekBar automatic progress updater
                    if (audioService.isPlaying()) {
                        // Once posted, seekUpdater keeps rescheduling itself each second while the
                        // service plays.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only changes made by the user seek, and only while this playlist is still the
                // one playing. The time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTimeFromMilliseconds(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });


                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Asks the playlist manager to save the current playlist to the file
    private void savePlaylistToFile() {
        // The playlist object goes to the manager through the static setCurrentPlaylist; the
        // intent carries only the file name.
        Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44784.PlaylistManager.action.SAVE", null, this, Audio44784_PlaylistManager.class);
        intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44784_playlist.json");
        Audio44784_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(currentPlaybackOrder());
        updateRepeatIcon(currentRepeatMode());
    }

    /**
     * The time view is forced visible because the blinker may stop in its hidden phase. With no
     * time view cached, the blinker is left running.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without a bound cache service or for a null or empty name. Otherwise it checks whether
     * a file exists at the cache's path for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping the position of the track
    // the service is currently playing
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Callers have already stored newPlaylist in playlist. When the service holds no playlist,
        // newPlaylist is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.verify();

                // When the service's playlist does not match the local one, it must at least be
                // the same playlist as the new one, or nothing is handed over. The current index
                // is then carried across.
                if (!oldPlaylist.matches((Object) playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is kept if it still points at the item being played. Otherwise
                    // the played item is looked up in the new playlist, first as an item and then
                    // by URI. Example: old index 4 holds another item and the played item sits at
                    // 2 in the new list, so 2 becomes current; an index left at -1 is not set.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state before it replaces the
                // service's list, and the start position resets to 0.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    /**
     * Negative positions are ignored; any other position plays through playTrackAt.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id names the action and the item id carries the track index, which
     * onContextItemSelected reads back. Track info is offered only when the item exists and
     * ringtone only on a device with telephony; the other entries follow their enabled flags.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                if (hasPhoneService()) {
                    menu.add(CONTEXT_MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio44784_activity_title);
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
        return parentDetector.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen opened by
        // requestWriteSettingsPermission. If writing is now allowed, the stored sound request
        // continues into the storage check; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    checkStorageAndSetSound(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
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
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            Intent intent;
            if (viewId == R.id.play) {
                // Play hands the local playlist to the service and starts its current index, or 0
                // with no playlist. Without a service the click does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {
                // With the service on this playlist, the skip goes through the service. Otherwise
                // only the local current index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat below cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
                Playlist.ShuffleMode order = currentPlaybackOrder();
                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index, as set in onCreateTrackMenu. -1 goes to the
        // superclass.
        int selectedTrack = item.getItemId();
        AudioItem selectedItem;
        Intent intent;
        if (selectedTrack == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Storing pendingTrack before showDialog(3) lets onPrepareDialog pick the item to
            // fetch. Nothing happens without a playlist or an item.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    selectedItem = playlist.getItem(selectedTrack);
                    if (selectedItem != null) {
                        pendingTrack = selectedItem;
                        showDialog(GETTING_INFO_DIALOG_ID);
                    }
                }
                break;
            // Each sound action first needs write-settings permission and then storage permission.
            // The codes 1, 2 and 3 pass through both requests unchanged.
            case CONTEXT_MENU_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStorageAndSetSound(1, selectedTrack);
                    } else {
                        requestWriteSettingsPermission(1, selectedTrack);
                    }
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStorageAndSetSound(2, selectedTrack);
                    } else {
                        requestWriteSettingsPermission(2, selectedTrack);
                    }
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStorageAndSetSound(3, selectedTrack);
                    } else {
                        requestWriteSettingsPermission(3, selectedTrack);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(selectedTrack);
                        if (selectedItem != null) {
                            // Share sends the formatted title line as plain text; the app-name
                            // line is used only when that text comes back empty.
                            String fullNowPlaying = buildNowPlayingText(selectedItem);
                            if (fullNowPlaying.length() == 0) {
                                fullNowPlaying = getString(R.string.listening_to, AppInfo.getName(this, listeningLabelRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, fullNowPlaying);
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
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    selectedItem = playlist.getItem(selectedTrack);
                    // Only downloadable, non-live items qualify. The pending intent built below
                    // asks AudioService to play this track of this playlist once the download
                    // completes.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // When the download completes, the audio cache starts playing this track of the playlist
                        int requestCode = RequestIds.next();
                        // copiedList refers to the same playlist object; only its id goes into the
                        // play intent.
                        Playlist copiedList = playlist;

                        String audioItemTitle = selectedItem.title;
                        Intent autoplayIntent = new Intent(
                                "com.mellazo.qsas.s3rawy.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        autoplayIntent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", selectedTrack);
                        autoplayIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                        if (copiedList != null) {
                            autoplayIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_ID", copiedList.id);
                        }
                        // Make it possible to identify the playlist
                        autoplayIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_MANAGER_PREFIX", Audio44784_PlaylistManager.getActionPrefix());
                        if (audioItemTitle != null) {
                            if (!audioItemTitle.isEmpty()) {
                                autoplayIntent.putExtra("com.mellazo.qsas.s3rawy.extra.TITLE", audioItemTitle);
                            }
                        }
                        // Instead of putting the entire playlist into the audio service intent,
                        // the service is told how to load it with the playlist manager
                        Intent loadIntent = Audio44784_PlaylistManager.createLoadIntent(this, "Audio44784_playlist.json");
                        // The load intent is wrapped in its own PendingIntent under a second
                        // request code from RequestIds.
                        autoplayIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache gets the request directly. Otherwise the same URI and
                            // pending intent go to AudioCacheService by intent, with AUTOPLAY
                            // true.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", true);
                                intent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Works like download-and-play, but with no pending intent and AUTOPLAY false.
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    selectedItem = playlist.getItem(selectedTrack);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(selectedItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache; without it the choice is ignored.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    selectedItem = playlist.getItem(selectedTrack);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY_TRACK:
            case CONTEXT_MENU_STREAM_TRACK:
                playTrackAt(selectedTrack);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the chosen track is the current one of the playlist the
            // service is playing.
            case CONTEXT_MENU_PAUSE_TRACK:
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedTrack)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_STOP_TRACK:
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedTrack)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            // On the playing track this seeks to 0 and calls setPriority with 0 for its URI. On
            // any other track only setPriority runs, and only with a bound cache. The list is
            // redrawn if either happened.
            case CONTEXT_MENU_REWIND_TRACK:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedTrack)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(selectedTrack), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPriority(playlist.getUri(selectedTrack), 0);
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
            case CONTEXT_MENU_DELETE_DOWNLOAD:
                if (playlist != null) {
                    selectedItem = playlist.getItem(selectedTrack);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCached(selectedItem.uri);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass; every handled group returns true.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the controls and list and restores track info and refresh state. It then either asks
     * the manager for the playlist or builds it from resources. Binding and receivers wait for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio44784_activity_title);
        // The stub is filled with the music controls layout; setInflatedId(View.NO_ID) lets the
        // inflated root keep its own id.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            View root = musicStub.inflate();
            if (root == null) {
                musicStub.setVisibility(View.GONE);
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningLabelRes == -1) {
            listeningLabelRes = AppInfo.getDefault(this);
        }

        // Read any saved instance state
        boolean restoringTrackInfo;
        // A restored pendingTrack means a fetch was running, so the state counts as restoring
        // track info even when the saved dialog flag was false.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_PREF);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_PREF);
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_PREF);
            infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_PREF);
            infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_PREF);
            infoYear = savedInstanceState.getString(TRACK_INFO_YEAR_PREF);
            infoDetails = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_PREF);
            infoUrl = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_PREF);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_PREF, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_PREF);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore refresh menu spec
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_PREF);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_PREF);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_PREF);
        } else {
            restoringTrackInfo = false;
        }


        Intent intent = getIntent();
        // The autoplay extra is read only on first creation, so recreation after a rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }

        autoPlayPending = false;


        // When the manager is already loading or expanding, no new request is sent and its
        // broadcast will deliver the playlist; a running expansion shows the spinner.
        if (!Audio44784_PlaylistManager.isLoadingOrExpanding(this)) {
            // Create the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio44784_track_types, R.array.Audio44784_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day, unless track info is being shown or restored
                loadPlaylistWithMaxAge(!showingInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that can't be expanded is built on the spot from the four resource
                // arrays with the saved modes, and shown without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio44784/playlist_6";
                Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio44784_track_files, R.array.Audio44784_track_titles, R.array.Audio44784_track_descriptions, R.array.Audio44784_track_types);
                filledExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                filledExpander.shuffleMode = currentPlaybackOrder();
                filledExpander.repeatMode = currentRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();

                refreshPlaylistView();
            }
        } else {
            // The playlist manager is already running
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio44784_track_types, R.array.Audio44784_track_files);
            }
            if (Audio44784_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // This allows us to use the media volume keys while the app is open
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initializes ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyColorTheme(-1);
    }

    /**
     * Called once per id until removeDialog discards the dialog. trackInfoView is kept so
     * onPrepareDialog and onSaveInstanceState can reach its children. OK and cancel both clear
     * showingInfo, so a closed dialog is not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        Dialog result = null;
        ProgressDialog progressDialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                result = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingInfo = false;
                                    }
                                })
                        .create();
                break;
            case GETTING_INFO_DIALOG_ID:
                progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the pending
                // item. With no task running, the dialog just closes and is not removed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;

                            removeDialog(GETTING_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // See if we show the menu item which shares what we are playing/watching
        if (shareActionEnabled) {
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

        // See if we show the menu item for refreshing the current playlist
        if (refreshNeeded) {
            // refreshMenuItem is set only here. A spinner asked for earlier through
            // showRefreshMenu is shown now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshMenu();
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

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running fetch and forgets the pending item; the service binding was already
        // released in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // Shares what is currently playing, or the current track of the playlist,
                // or else the name of the app
                String fullNowPlaying = "";
                // Example: now-playing text T with a remote current item at URI U gives the
                // listening_to string with T, then a space and U; a no_track text yields only U.
                // Without a service track the local playlist's current item is formatted instead,
                // and the app name is the last fallback.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        fullNowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (fullNowPlaying.length() > 0) {
                            fullNowPlaying += " ";
                        }
                        fullNowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    fullNowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (fullNowPlaying.length() == 0) {
                    fullNowPlaying = getString(R.string.listening_to, AppInfo.getName(this, listeningLabelRes));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, fullNowPlaying);
                startActivity(intent);

                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it after PLAYLIST_EXPANDED.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // The shuffle cases leave handled false, so the superclass also receives the item. The
            // repeat cases act only when a playlist exists.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackOrder(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackOrder(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return (handled == true ? handled : super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and player state on every pause.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog. Each section, with its heading and divider line, is hidden
        // when its string is null or empty, and is filled and shown otherwise.
        if (id == TRACK_INFO_DIALOG_ID) {
            if ((showingInfo) &&
                    (trackInfoView != null)) {
                // An empty or null title shows the track_has_no_title string.
                TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleView != null) {
                    trackInfoTitleView.setText((infoTitle != null &&
                            infoTitle.length() > 0) ? infoTitle :
                            getString(R.string.track_has_no_title));
                }
                View trackInfoArtistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((infoArtist == null || infoArtist.length() == 0)) {
                    if (trackInfoArtistHeadingView != null) {
                        trackInfoArtistHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistLineView != null) {
                        trackInfoArtistLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistView != null) {
                        trackInfoArtistView.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoArtistHeadingView != null) {
                        trackInfoArtistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistLineView != null) {
                        trackInfoArtistLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistView != null) {
                        trackInfoArtistView.setText(infoArtist);
                        trackInfoArtistView.setVisibility(View.VISIBLE);
                    }
                }
                View trackInfoAlbumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((infoAlbum == null || infoAlbum.length() == 0)) {
                    if (trackInfoAlbumHeadingView != null) {
                        trackInfoAlbumHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumLineView != null) {
                        trackInfoAlbumLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumView != null) {
                        trackInfoAlbumView.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoAlbumHeadingView != null) {
                        trackInfoAlbumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumLineView != null) {
                        trackInfoAlbumLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumView != null) {
                        trackInfoAlbumView.setText(infoAlbum);
                        trackInfoAlbumView.setVisibility(View.VISIBLE);
                    }
                }
                View trackInfoYearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((infoYear == null || infoYear.length() == 0)) {
                    if (trackInfoYearHeadingView != null) {
                        trackInfoYearHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoYearLineView != null) {
                        trackInfoYearLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoYearView != null) {
                        trackInfoYearView.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoYearHeadingView != null) {
                        trackInfoYearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearLineView != null) {
                        trackInfoYearLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearView != null) {
                        trackInfoYearView.setText(infoYear);
                        trackInfoYearView.setVisibility(View.VISIBLE);
                    }
                }
                View trackInfoShoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((infoDetails == null || infoDetails.length() == 0)) {
                    if (trackInfoShoutcastHeadingView != null) {
                        trackInfoShoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastLineView != null) {
                        trackInfoShoutcastLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastView != null) {
                        trackInfoShoutcastView.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoShoutcastHeadingView != null) {
                        trackInfoShoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastLineView != null) {
                        trackInfoShoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastView != null) {
                        trackInfoShoutcastView.setText(infoDetails);
                        trackInfoShoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                View trackInfoDescriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((infoUrl == null || infoUrl.length() == 0)) {
                    if (trackInfoDescriptionHeadingView != null) {
                        trackInfoDescriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionLineView != null) {
                        trackInfoDescriptionLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionView != null) {
                        trackInfoDescriptionView.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoDescriptionHeadingView != null) {
                        trackInfoDescriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionLineView != null) {
                        trackInfoDescriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionView != null) {
                        trackInfoDescriptionView.setText(infoUrl);
                        trackInfoDescriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's content is laid out
                        // and returns to the saved offset. It is applied only when the description
                        // section shows.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == GETTING_INFO_DIALOG_ID) {
            // For dialog 3, live streams fetch stream metadata unless their URI is the one
            // recorded as failing, in which case the title alone is shown at once. Other items
            // read tags from a bundled asset or from their remote URI.
            final AudioItem backItem = pendingTrack;
            if (backItem != null) {
                if (backItem.type.isLiveStream()) {
                    if (isNewBadHtml(backItem.uri)) {
                        final AudioItem item2 = backItem;
                        pendingTrack = item2;
                        // The listener shows the info through onShoutcastInfo, and on a failed or
                        // unreadable status page records the URL in lastBadHtml.
                        StreamMetadataTask newMetadataTask = new StreamMetadataTask(new Audio44784StreamInfoListener(this, item2));
                        metadataTask = newMetadataTask;
                        newMetadataTask.execute(new String[]{item2.uri});
                    } else {
                        // The empty info takes the title-only branch of onShoutcastInfo, which
                        // also removes this progress dialog.
                        onShoutcastInfo(backItem, ShoutcastInfo.empty());
                    }
                } else {
                    final AudioItem item2 = backItem;
                    pendingTrack = item2;
                    // The listener shows the artist, album and year tags with the item's title.
                    final AudioInfoListener listener = new Audio44784TrackInfoListener(this, item2);

                    if (backItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        metadataTask = assetInfoTask;

                        try {
                            String filename = backItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens the URI as given.
                            String relativePath = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;
                            // openFd throws an IOException for a missing asset and for one stored
                            // compressed. The catch then clears the fetch and shows the dialog
                            // with the item's title and description only.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(relativePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio44784InfoWithoutTagsRunnable(this, backItem));
                            }
                        }
                    } else {
                        // Remote items are read from their URI, and the same listener handles the
                        // result.
                        RemoteMetadataTask urlMetadataTask = new RemoteMetadataTask(listener);
                        metadataTask = urlMetadataTask;
                        urlMetadataTask.execute(new String[]{backItem.uri});
                    }
                }
            } else {
                // Without a pending track, the progress dialog is removed at once rather than left
                // spinning, and a toast says the track info could not be had.
                if (mainHandler != null) {
                    mainHandler.post(new Audio44784TrackInfoFailedRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        // The checked sub-menu entry follows the current modes. shuffle_mode_off is checked only
        // for SEQUENTIAL and shuffle_mode_on for any other order. repeat_mode_off is checked
        // unless the mode is ONE_TRACK or ALL_TRACKS.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode order = currentPlaybackOrder();
                int id = R.id.shuffle_mode_on;
                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 come from checkStorageAndSetSound and reuse the stored
        // pendingTrackIndex. The pending request is cleared afterwards for every code, granted or
        // not.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked again. EXPANDED expands again from resources,
        // SAVED reloads the file subject to the one-day age limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio44784_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than one day
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylistWithMaxAge(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Handled in onCreate()
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining an instance; onPause clears the flag.
        retainingConfig = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    // Handles preserving onSaveInstance states
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save any instance state necessary
        if (pendingTrack != null) {
            // pendingTrack is saved only while a fetch runs, and its presence alone makes onCreate
            // treat the state as restoring track info.
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_PREF, pendingTrack);
        }
        savedInstanceState.putString(LAST_BAD7_HTML_PREF, lastBadHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise no
        // offset is written, and onCreate reads 0.
        if (showingInfo) {
            if (trackInfoView != null) {
                View scrollViewObject = trackInfoView.findViewById(R.id.scrollview);
                if (scrollViewObject != null) {
                    trackInfoScrollY = scrollViewObject.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_PREF, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_PREF, infoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_PREF, infoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_PREF, infoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_PREF, infoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_PREF, infoDetails);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_PREF, infoUrl);

        // Save refresh menu spec
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_PREF, refreshInProgress);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_PREF, refreshNeeded);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_PREF, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT_PREF, statusText);
    }


    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The AudioService is bound with its START action and player type 0. serviceBinding blocks
        // a second bind while one is pending, and onServiceConnected sets serviceBound.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.mellazo.qsas.s3rawy.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in onStop.
        cacheBound = bindService(new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);


        // The receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
        // this process reach them.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mellazo.qsas.s3rawy.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mellazo.qsas.s3rawy.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mellazo.qsas.s3rawy.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mellazo.qsas.s3rawy.Audio44784.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mellazo.qsas.s3rawy.Audio44784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mellazo.qsas.s3rawy.Audio44784.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mellazo.qsas.s3rawy.Audio44784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mellazo.qsas.s3rawy.Audio44784.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The controls are refreshed now with whatever service reference is held, and again when
        // the connection arrives.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && (!Audio44784_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that has not connected yet is also unbound, since bindService registered the
        // connection when it was called.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blinker is stopped here and started again in onServiceConnected when the service
        // is still paused on this playlist. The time is shown, so a stop mid-blink can't hide it.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // The cached views are cleared so the next refresh looks them up again. The seekUpdater
        // loop ends once it finds seekBar null.
        titleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Example: title "T" with album "A", no artist and year "Y" gives "T (A, Y)"; a remote item
     * then gets a space and its URI. With no title, the URI alone is used. Every result, including
     * the empty one for a null item, is passed through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                boolean haveOneMoreThanTitle = false;
                if (haveAlbum || haveArtist || haveYear) {
                    text += " (";
                    if (haveAlbum) {
                        text += album;
                        haveOneMoreThanTitle = true;
                    }
                    if (haveArtist) {
                        if (haveOneMoreThanTitle) {
                            text += ", ";
                        }
                        text += artist;
                        haveOneMoreThanTitle = true;
                    }
                    if (haveYear) {
                        if (haveOneMoreThanTitle) {
                            text += ", ";
                        }
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String streamingLink = item.uri;
                if (streamingLink != null && streamingLink.length() > 0) {
                    text = item.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);

        return (text);
    }

    /**
     * Receives both SetRingtoneService actions but takes no action for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mellazo.qsas.s3rawy.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Handles the UI changes for the broadcasts sent from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handle the intent only if we are playing this specific playlist
            if (!(isPlayingCurrentPlaylist())) {
                return;
            }
            // The STATE extra must name a PlaybackState constant, since valueOf throws for any
            // other text.
            if (("com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED".equals(action))) {
                String stateString = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.STATE");
                intent.getIntExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing already shows the pause button and zeroes the time. Stopped resets
                    // the seek bar and blanks a title that isn't no_track. Paused starts the time
                    // blink. The list is redrawn after every state broadcast.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mellazo.qsas.s3rawy.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTimeFromMilliseconds(seekPosition));
                }
            } else if ("com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. While the service is stopped, a new text becomes
                // an empty title unless the title still reads no_track.
                String tickerText = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.NOW_PLAYING_TEXT");
                if ((tickerText == null) || (tickerText.length() == 0)) {
                    tickerText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if ((audioService.getState() == AudioService.PlaybackState.Stopped)) {
                            if ((statusText != null) &&
                                    (!statusText.equals(getString(R.string.no_track)))) {
                                tickerText = "";
                            }
                        }
                    }
                }
                setTrackTitle(tickerText);
            } else if ("com.mellazo.qsas.s3rawy.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mellazo.qsas.s3rawy.broadcast.ERROR".equals(action)) {
                // The error message replaces the title until a later broadcast or refresh sets it.
                String errorMessage = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Handles the broadcasts sent from the playlist manager: updates the UI and the
    // service with the loaded or expanded playlist
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // samePlaylist is computed before playlist is replaced, comparing the service's list
            // with the old local one. It is true when the service has no list. It stays false
            // without a service, which keeps the setPlaylist calls below off a null service.
            boolean samePlaylist = false;

            // If playlist was loaded, then update ourselves with it
            if ("com.mellazo.qsas.s3rawy.Audio44784.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    samePlaylist = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                }

                // These modes come from preferences and override any stored in the loaded
                // playlist.
                Playlist.RepeatMode mode = currentRepeatMode();
                Playlist.ShuffleMode order = currentPlaybackOrder();

                Playlist newPlaylist = Audio44784_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;

                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    savePlaylistToFile();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // After a reload, a service paused on this playlist gets the time blink again.
                    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                        if ((audioService.getState() == AudioService.PlaybackState.Paused)) {
                            startTitleBlink();
                        }
                    }
                }
            } else if ("com.mellazo.qsas.s3rawy.Audio44784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist was not loaded, so the manager is told to expand it
                expandPlaylist();
            } else if ("com.mellazo.qsas.s3rawy.Audio44784.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion installs the new playlist like a load, but without saving it from here
                // or refreshing the controls. The spinner is hidden even when no playlist came
                // back.
                if (audioService != null) {
                    samePlaylist = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode mode = currentRepeatMode();
                Playlist.ShuffleMode order = currentPlaybackOrder();

                Playlist newPlaylist = Audio44784_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;

                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateModeIcons();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshMenu();
            } else if ("com.mellazo.qsas.s3rawy.Audio44784.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mellazo.qsas.s3rawy.Audio44784.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local variable shadows the statusText field, which stays unchanged. Only
                // ERROR_EXPANDING acts, hiding the spinner, and valueOf throws for text that is
                // not a PlaylistStatus name.
                String statusText = intent.getStringExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    // Fired when the AudioService connects after bindService()
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's reference, and the steps below check
            // audioService for null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) (binder.serviceReference.get());
            serviceBound = true;

            refreshPlayerUi();

            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                if ((audioService.getState() == AudioService.PlaybackState.Paused)) {
                    startTitleBlink();
                }
            }

            // If we have a playlist, then hand it to the service or take over the service's one
            if (playlist != null &&
                    audioService != null) {
                Playlist serviceList2 = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by the local one. If the
                // service already holds the same playlist, the activity adopts the service's
                // object, so both share one current index and state. A different playlist in the
                // service is left alone.
                if (serviceList2 == null ||
                        serviceList2.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // The service already has a playlist; use it if it is the same playlist
                    if (playlist.isSamePlaylist(serviceList2)) {
                        playlist = serviceList2;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList2);
                        }
                    }
                }

                // Unlike refreshPlaylistView, autoplay here starts the track without checking
                // whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update the shuffle and repeat icons
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // Fired when the AudioCacheService connects
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) (binder.serviceReference.get());
            cacheBound = true;
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.mergeAndDelete("Audio44784_cache.dat");
            // The cache states of the playlist's tracks are checked once the cache is bound.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio44784.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // pendingCacheCheck is dropped with the connection, while cacheService keeps its last
            // reference.
            cacheBound = false;
            pendingCacheCheck = null;
        }
    };


    // Formats a position in milliseconds as a time string
    private static String formatTimeFromMilliseconds(int time) {
        return TimeFormatter.format(time);
    }

    // Blinks the current time text while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        // Each tick shows the time when titleBlinkOn is set and hides it
                        // otherwise, then flips the flag.
                        currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            });


    // Updates the seek bar from the player position every second while playing
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends when the service is gone, when onStop has cleared seekBar, or when
            // playback stops; refreshPlayerUi starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTimeFromMilliseconds(seekPosition));
                    } else {
                        // -1 is passed through, and ProgressBar clamps it to 0.
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Brings cache entries in line with the files on storage and with the player, off the main
     * thread, and redraws the list when anything changed. doInBackground reads the playlist and
     * both services through the activity field, which cacheConnection sets before execute.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        Audio44784 activity;

        /**
         * Scans the playlist and updates the cache states of its items.
         **/
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            Playlist playlist = activity.playlist;
            AudioService player = activity.audioService;

            if (playlist != null &&
                    activity.cacheService != null) {
                // Storage and Wi-Fi state are read once per scan; queued downloads restart only on
                // Wi-Fi.
                boolean storageMounted = isExternalStorageMounted();
                boolean canNetwork = NetworkState.isWifi();

                if (player != null) {
                    boolean playlistIsPlaying = playlist.isSamePlaylist(player.getPlaylist());
                    // When this playlist is not the one playing, currentItem is AudioItem.empty(),
                    // and playlistIsPlaying alone keeps the player updates below from running.
                    AudioItem currentItem = playlistIsPlaying ? player.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.pinned) {
                                    // An entry stays available only while storage is mounted with
                                    // its file present. Otherwise it is marked unavailable.
                                    if (!(storageMounted && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(key, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Confirm that we really have a file that is downloaded here
                                    if (storageMounted && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    // A DOWNLOADED entry always counts as a change: it is pinned
                                    // when its file exists and reset to NONE otherwise.
                                    result = true;
                                }

                                // Requeue queued downloads, and stop items that are no longer playing
                                CacheItem.CacheState state = cacheItem.state;
                                // state is the value read before the pin fixes above. Example: a
                                // QUEUED, downloadable, non-live item on Wi-Fi goes back to
                                // downloadFile. A PLAYING entry for a track other than the one in
                                // the player becomes STOPPED.
                                if (canNetwork &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (
                                        (state == CacheItem.CacheState.PLAYING ||
                                                state == CacheItem.CacheState.STREAMING)
                                                && ((!playlistIsPlaying ||
                                                !isCurrentItem))) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // Update the state of the item currently in the player
                            if (playlistIsPlaying &&
                                    isCurrentItem) {
                                // The played item ends as STREAMING, PLAYING or PAUSED; a player
                                // that is neither playing nor paused leaves its entry unchanged.
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (player.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only validate the downloaded files
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;

                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.pinned) {
                                    if (!(storageMounted && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(key, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Confirm that we really have a file that is downloaded here
                                    if (storageMounted && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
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

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task does not redraw. Otherwise the list redraws only when the scan
            // reported a change.
            if (!isCancelled() && ((Boolean) result).booleanValue()) {
                RecyclerView recyclerView = activity.recyclerView;

                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    // Context menu group ids
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_STREAM_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_REWIND_TRACK = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    /**
     * Dialog ids: 2 shows track info, and 3 is the progress dialog shown while that info is
     * fetched.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_INFO_DIALOG_ID = 3;
    /**
     * Intent extra keys read in onCreate; AutoPlayTrack carries the track index to play.
     */
    private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";
    /**
     * Instance state keys, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML_PREF = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_PREF = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_PREF = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_PREF = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_PREF = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_PREF = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_PREF = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_PREF = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_PREF = "TrackInfoScrollY";
    /**
     * Preference keys. listIndex lives in the activity's own file, while REPEAT_MODE and
     * PLAYLIST_MODE live in the named file from getPrefs. Changing a key loses the value stored
     * under it.
     */
    private static final String LIST_INDEX_PREF = "listIndex";
    private static final String REPEAT_PREF = "REPEAT_MODE";
    private static final String PLAYBACK_ORDER_PREF = "PLAYLIST_MODE";
    private static final String START_PROGRESS_WHEN_ACTION_READY_PREF = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_PREF = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_PREF = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_PREF = "StatusText";
}
