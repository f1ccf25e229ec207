/*
 * Runs the playlist screen. Rows are shown in a RecyclerView, user actions become intents to
 * AudioService, and AudioServiceReceiver turns the service's broadcasts back into seek bar, time,
 * title and button updates. An expandable playlist makes a round trip through
 * Audio44797_PlaylistManager, which loads, expands or saves Audio44797_playlist.json and replies
 * to PlaylistManagerReceiver; other playlists are built in onCreate. Track info takes two steps:
 * showing dialog 3 starts a metadata task in onPrepareDialog, and the result later swaps in dialog
 * 2, filled from the info fields. Whatever onStart binds or registers, onStop releases.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

import com.mellazo.qsas.s3rawy.AudioService.PlaybackState;
import com.mellazo.qsas.s3rawy.CacheItem.CacheState;
import com.mellazo.qsas.s3rawy.Playlist.AdvanceReason;
import com.mellazo.qsas.s3rawy.Playlist.ExpansionMode;
import com.mellazo.qsas.s3rawy.Playlist.PlaylistExpander;
import com.mellazo.qsas.s3rawy.Playlist.RepeatMode;
import com.mellazo.qsas.s3rawy.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Playlist screen. It binds to AudioService for playback and AudioCacheService for downloads, and
 * gets playback, playlist and ringtone broadcasts through LocalBroadcastManager. Its playlist
 * comes from Audio44797_PlaylistManager or is built straight from resource arrays.
 */
public class Audio44797 extends AndromoActivity implements
  View.OnClickListener,
  PlaylistAdapter.ItemClickListener,
  PlaylistAdapter.OnTrackMenuListener {
  
  private static boolean restoreEnabled = true;
  
  private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
  
  private int toolbarSwatchColor;
  
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing. updatePlaybackUi
   * and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string. It
   * is saved as StatusText and restored in onCreate.
   */
  private String statusText;
  
  private AudioService audioService;
  
  private Audio44797.AudioServiceReceiver audioServiceReceiver;
  
  /**
   * Set from the return value of bindService in onStart and again when the connection arrives.
   * onStop unbinds only while it is true, and onServiceDisconnected clears it.
   */
  private boolean cacheBound;
  
  private AudioCacheService audioCacheService;
  
  private Audio44797.SetRingtoneReceiver ringtoneReceiver;
  
  private Audio44797.PlaylistManagerReceiver playlistReceiver;
  
  private LocalBroadcastManager localBroadcastManager;
  
  /**
   * Created and executed each time the cache service connects, and cancelled in onStop, so this
   * field refers to at most one sync at a time.
   */
  private Audio44797.SyncCacheTask syncTask;
  
  /**
   * Inflated for dialog 2 in onCreateDialog. onPrepareDialog fills its sections and
   * onSaveInstanceState reads its scroll offset, each only while it is non-null.
   */
  private View trackInfoView;
  
  /* package */ int trackInfoScrollY;
  
  /* package */ String infoTitle;
  
  /* package */ String infoAlbum;
  
  /* package */ String infoArtist;
  
  /* package */ String infoYear;
  
  /* package */ String infoComment;
  
  /* package */ String infoDescription;
  
  /* package */ AudioItem trackInfoItem;
  
  /* package */ MetadataTask infoTask;
  
  /**
   * Holds the text that a stream listener's onError stored for code -3 or -1. isNewHtml compares a
   * live stream's uri with it, and a match makes onPrepareDialog skip the network lookup and show
   * empty stream info. It is saved and restored with the instance state. Because it is volatile, a
   * write from any thread is seen by the next read.
   */
  volatile String lastBadHtml;
  
  /**
   * True when the resource arrays describe a playlist that must be expanded. The list then comes
   * from Audio44797_PlaylistManager, the refresh menu item is kept, onStop saves the list and
   * onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  
  /**
   * When true, track 0 is played once a playlist and a service object are both present, in
   * onServiceConnected or refreshPlaylistView; both clear it after they check it.
   */
  private boolean playFirstPending;
  
  private boolean retainingInstance;
  
  protected RecyclerView recyclerView;
  
  protected LinearLayoutManager layoutManager;
  
  private MenuItem refreshMenuItem;
  
  /**
   * Records that a refresh animation was requested before the refresh menu item existed, so
   * onCreateOptionsMenu starts it then. It is saved in the instance state and cleared by
   * stopRefreshAnimation.
   */
  private boolean startProgressWhenReady;
  
  /**
   * Whether onCreateOptionsMenu keeps the refresh item. It is set only for an expandable playlist
   * and survives recreation.
   */
  private boolean needRefreshAction;
  
  /* package */ boolean infoLoaded;
  
  private Playlist playlist;
  
  private AudioCacheApi metadataTask;
  
  private SeekBar seekBar;
  
  private TextView currentTimeView;
  
  private TextView totalTimeView;
  
  private TextView trackTitleView;
  
  private ImageButton playButton;
  
  private ImageButton pauseButton;
  
  /* package */ int appTitleResId = -1;
  
  /**
   * pendingRequestType (1 ringtone, 2 notification, 3 alarm) and pendingItemIndex (row position)
   * are held while a permission dialog or the settings page is open. -1 in either means nothing is
   * pending, and every outcome of the prompt resets both.
   */
  private int pendingRequestType = -1;
  
  private int pendingItemIndex = -1;
  
  private PlayerType playerType = PlayerType.STREAM;
  
  /**
   * A single Toast is created on first use and reused by showToast, which changes its text and
   * shows it again for each message.
   */
  private Toast toast = null;
  
  /**
   * Both colors are overwritten by applyToolbarColors, which onCreate calls at its end and
   * onToolbarSwatchReady calls again.
   */
  private int activeColor = -536870913;
  
  private int inactiveColor = -536870913;
  
  /**
   * serviceBinding is set when bindService is called and serviceBound once the connection arrives.
   * onStart binds only when both are false, and onStop unbinds and clears both.
   */
  private boolean serviceBound = false;
  
  private boolean serviceBinding = false;
  
  private boolean contextRingtoneEnabled = true;
  
  private boolean contextNotificationEnabled = true;
  
  private boolean contextAlarmEnabled = true;
  
  private boolean contextShareEnabled = true;
  
  private boolean shareMenuEnabled = true;
  
  /**
   * Visibility that the next blinker tick gives the current-time view. Each tick flips it, so the
   * view alternates between shown and hidden.
   */
  private boolean titleBlinkVisible = false;
  
  private final Handler handler = new Handler();
  
  private int lastRotation = -1;
  
  /**
   * Row index from the AutoPlayTrack extra of a fresh launch, or -1. It is used once: by
   * onServiceConnected when a playlist is already present, or by refreshPlaylistView when a
   * service object is already held.
   */
  private int autoPlayTrack = -1;
  
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is cast to ServiceBinder and the AudioService object is taken from its
      // serviceReference; the controls are refreshed right away.
      Audio44797.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      Audio44797.this.serviceBound = true;
      Audio44797.this.updatePlaybackUi();
      // When the service is already paused on this playlist, the blinker starts at once instead
      // of waiting for the next STATE_CHANGED.
      if(Audio44797.this.audioService != null && Audio44797.this.isPlayingCurrentPlaylist() && Audio44797.this.audioService.getState() == PlaybackState.Paused) {
        if(Audio44797.this.blinker != null) {
          Audio44797.this.blinker.start();
        }
      }
      
      // A playlist is exchanged only when both sides exist. If the service holds a non-empty list
      // that is the same playlist, this screen adopts the service's instance and the adapter
      // switches to it. A different non-empty list is left untouched, and an empty or missing one
      // is replaced by this screen's list.
      if(Audio44797.this.playlist != null && Audio44797.this.audioService != null) {
        Playlist currPlaylist = Audio44797.this.audioService.getPlaylist();
        if(currPlaylist != null && currPlaylist.size() != 0) {
          if(Audio44797.this.playlist.isSamePlaylist(currPlaylist)) {
            Audio44797.this.playlist = currPlaylist;
            Audio44797.this.audioService.startPosition = 0;
            Audio44797.this.audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) Audio44797.this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.setPlaylist(currPlaylist);
            }
          }
        } else {
          Audio44797.this.audioService.setPlaylist(Audio44797.this.playlist);
          Audio44797.this.audioService.startPosition = 0;
          Audio44797.this.audioService.setAutoResume(false);
        }
        
        // An auto-play index from the launching intent wins over playing the first track, and
        // whichever runs is cleared so it happens once. This covers a playlist that was ready
        // before the service connected; refreshPlaylistView covers the reverse order.
        if(Audio44797.this.autoPlayTrack >= 0) {
          Audio44797.this.playTrack(Audio44797.this.autoPlayTrack);
          Audio44797.this.autoPlayTrack = -1;
          Audio44797.this.playFirstPending = false;
        } else if(Audio44797.this.playFirstPending) {
          Audio44797.this.playTrack(0);
          Audio44797.this.playFirstPending = false;
        }
      }
      
      // Runs whether or not a playlist exists, because getShuffleMode and getRepeatMode can also
      // read the service.
      Audio44797.this.refreshModeIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      Audio44797.this.serviceBound = false;
    }
  };
  
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      Audio44797.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      Audio44797.this.cacheBound = true;
      // Points the cache service at audio_cache.dat and passes this screen's Audio44797_cache.dat
      // to mergeAndDelete before the sync task starts.
      Audio44797.this.audioCacheService.setCurrentFilename("audio_cache.dat");
      Audio44797.this.audioCacheService.mergeAndDelete("Audio44797_cache.dat");
      // With the cache bound, the playlist's cache states are brought in line with the files.
      Audio44797.this.syncTask = new SyncCacheTask();
      Audio44797.this.syncTask.activity = Audio44797.this;
      Audio44797.this.syncTask.execute();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      Audio44797.this.cacheBound = false;
      Audio44797.this.metadataTask = null;
    }
  };
  
  /**
   * Each tick toggles the current-time view. The Paused state, and a paused service found on
   * connect or on playlist load, start the timer; stopTitleBlink stops it and leaves the view
   * visible.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Until the time view has been looked up, ticks do nothing and the phase does not advance.
      if(Audio44797.this.currentTimeView != null) {
        int visibility;
        if(Audio44797.this.titleBlinkVisible) {
          visibility = View.VISIBLE;
        } else {
          visibility = View.INVISIBLE;
        }
        
        Audio44797.this.currentTimeView.setVisibility(visibility);
        Audio44797.this.titleBlinkVisible = !Audio44797.this.titleBlinkVisible;
      }
      
    }
  });
  
  /**
   * Copies the service position into the seek bar and the elapsed time, then reposts itself one
   * second later while the service reports playing, so the loop ends after playback stops. A
   * position of -1 goes to the seek bar as it is but is shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if(Audio44797.this.audioService != null) {
        if(Audio44797.this.seekBar != null) {
          int position = Audio44797.this.audioService.getPosition();
          if(position != -1) {
            Audio44797.this.seekBar.setProgress(position);
            Audio44797.this.setCurrentTimeText(TimeFormatter.format(position));
          } else {
            Audio44797.this.seekBar.setProgress(position);
            Audio44797.this.setCurrentTimeText("0:00");
          }
          
          if(Audio44797.this.audioService.isPlaying()) {
            Audio44797.this.seekBar.postDelayed(Audio44797.this.progressUpdater, 1000L);
          }
        }
      }
      
    }
  };
  
  /**
   * Returns the listening_to text for one item. Non-empty tags follow the title in parentheses,
   * joined by commas, and remote items add their uri. Example: title Song, no artist, album LP,
   * year 1999 gives Song (LP, 1999); with a remote uri, a space and the uri follow. A null item,
   * or one with neither title nor uri, formats an empty string.
   */
  private String buildShareText(AudioItem item) {
    String finalText = "";
    if(item != null) {
      String title = item.title;
      if(title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if(hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if(hasArtist) {
            details = details + artist;
            if(hasAlbum) {
              details = details + ", " + album;
            }
            
            if(hasYear) {
              details = details + ", " + year;
            }
          } else if(!hasAlbum) {
            if(hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if(hasYear) {
              details = details + ", " + year;
            }
          }
          
          title = details + ")";
        }
        
        // Remote items add their uri after a space, while local items share only the title text.
        if(item.isRemote()) {
          finalText = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          finalText = title;
        }
      } else {
        // Without a title, a non-empty uri is shared on its own, with no tags.
        String url = item.uri;
        if(url != null && url.length() > 0) {
          finalText = item.uri;
        }
      }
    }
    
    return this.getString(R.string.listening_to, finalText);
  }
  
  /**
   * Keeps the request, then either asks for WRITE_EXTERNAL_STORAGE, after a confirm dialog when
   * Android says a rationale should be shown, or calls setTrackAs at once if the permission is
   * already held. The request type also serves as the permission request code that
   * onRequestPermissionsResult maps back.
   */
  private void requestSetAsSound(int requestType, int itemIndex) {
    this.pendingRequestType = requestType;
    this.pendingItemIndex = itemIndex;
    // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs only while the storage
    // permission is missing.
    if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        String message = this.getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. showConfirmDialog
            // gives this one listener to both buttons, so Cancel, or any other button, drops the
            // pending request here.
            switch(which) {
              case -2:
                Audio44797.this.pendingRequestType = -1;
                Audio44797.this.pendingItemIndex = -1;
                break;
              case -1:
                // The pending fields stay set so onRequestPermissionsResult can finish the request
                // with them.
                ActivityCompat.requestPermissions(Audio44797.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio44797.this.pendingRequestType);
                break;
              default:
                Audio44797.this.pendingRequestType = -1;
                Audio44797.this.pendingItemIndex = -1;
            }
            
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Audio44797.this.pendingRequestType = -1;
            Audio44797.this.pendingItemIndex = -1;
          }
        };
        this.showConfirmDialog(message, yesListener, cancelListener);
        return;
      }
      
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
      return;
    }
    
    // Request type 3 becomes sound type 4, which getRingtoneTypeName names as the alarm sound. Any
    // other type does nothing but still clears the request.
    switch(requestType) {
      case 1:
        this.setTrackAs(itemIndex, 1);
        break;
      case 2:
        this.setTrackAs(itemIndex, 2);
        break;
      case 3:
        this.setTrackAs(itemIndex, 4);
        break;
      default:
        break;
    }
    
    this.pendingRequestType = -1;
    this.pendingItemIndex = -1;
  }
  
  /**
   * Asks Audio44797_PlaylistManager to load Audio44797_playlist.json, passing millis as the
   * maximum age. PlaylistManagerReceiver listens for the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
   * broadcasts and handles the second by expanding again.
   */
  private void loadPlaylistIfStale(long millis) {
    Intent openIntent = new Intent("com.mellazo.qsas.s3rawy.Audio44797.PlaylistManager.action.LOAD", null, this, Audio44797_PlaylistManager.class);
    String filename = "Audio44797_playlist.json";
    openIntent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", filename);
    long maxAgeMills = millis;
    openIntent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMills);
    this.startService(openIntent);
  }
  
  /* package */ void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    // Only the task and item references are cleared on the calling thread. The dialog and field
    // changes are posted to the handler, which was created with the activity and runs on the
    // thread that constructed it.
    this.infoTask = null;
    this.trackInfoItem = null;
    if(this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          Audio44797.this.removeDialog(3);
          Audio44797.this.infoTitle = item.title;
          String separator = System.getProperty("line.separator");
          String text = "";
          // A null info, or one identical to what ShoutcastInfo.empty() returns, leaves the stream
          // text empty, so onPrepareDialog hides that section. Otherwise a non-empty song title is
          // added two line separators below the item title, and the text lists status, listeners,
          // peak, maximum and bitrate, one per line.
          if(info != null && info != ShoutcastInfo.empty()) {
            if(info.getSongTitle().length() > 0) {
              Audio44797.this.infoTitle = Audio44797.this.infoTitle + separator + separator + info.getSongTitle();
            }
            
            // Any status other than 0 reads as online.
            text = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            text = text + separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            text = text + separator + getString(R.string.metadata_peak_listeners, info.peakListeners);
            text = text + separator + getString(R.string.metadata_max_listeners, info.maxListeners);
            text = text + separator + getString(R.string.metadata_bitrate, info.bitrate);
          }
          
          Audio44797.this.infoComment = text;
          Audio44797.this.infoArtist = "";
          Audio44797.this.infoAlbum = "";
          Audio44797.this.infoYear = "";
          Audio44797.this.infoDescription = item.description;
          Audio44797.this.trackInfoScrollY = 0;
          // infoLoaded tells onPrepareDialog to fill dialog 2 from the fields set here, and
          // closing dialog 2 clears it.
          Audio44797.this.infoLoaded = true;
          Audio44797.this.showDialog(2);
          Audio44797.this.isNewHtml(item.uri);
        }
      });
    }
    
  }
  
  /**
   * SHUFFLE keeps whatever drawable is set and tints it with the active color. SEQUENTIAL, and any
   * other mode, restore the shuffle icon in the inactive color.
   */
  private void updateShuffleIndicator(ShuffleMode mode) {
    ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    if(button != null) {
      int color;
      switch(mode) {
        case SEQUENTIAL:
          button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = this.inactiveColor;
          break;
        case SHUFFLE:
          color = this.activeColor;
          break;
        default:
          button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies the mode to this screen's playlist and to the service's playlist, which may be the
   * same object after onServiceConnected adopts it. It then updates the button, stores the mode
   * and shows the message when one is given.
   */
  private void setShuffleMode(ShuffleMode mode, String message) {
    if(this.playlist != null) {
      this.playlist.shuffleMode = mode;
      if(mode == ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    
    Playlist servicePlaylist;
    if(this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    
    if(servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // The service's list is reshuffled only when there is no local list or its order differs
      // from the freshly shuffled local one.
      if(mode == ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    
    this.updateShuffleIndicator(mode);
    // Stored by name under PLAYLIST_MODE in the shared file from getPrefs; commit writes before
    // returning, and loadShuffleMode reads the value back.
    SharedPreferences prefs = this.getPrefs();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    
    if(message != null && message.length() > 0) {
      this.showToast(message);
    }
  }
  
  /**
   * OFF shows the plain repeat icon in the inactive color. ONE_TRACK shows the repeat-one icon and
   * ALL_TRACKS the plain icon, and both end up tinted with the active color.
   */
  private void updateRepeatIndicator(RepeatMode mode) {
    ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
    if(view != null) {
      int color;
      switch(mode) {
        case OFF:
          view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = this.inactiveColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = this.activeColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = this.activeColor;
          break;
        default:
          view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Unlike setShuffleMode, the service gets the mode through its own setRepeatMode and the list
   * order is not touched. The mode is stored by name under REPEAT_MODE.
   */
  private void setRepeatMode(RepeatMode mode, String message) {
    if(this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    
    if(this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    
    this.updateRepeatIndicator(mode);
    SharedPreferences prefs = this.getPrefs();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    
    if(message != null && message.length() > 0) {
      this.showToast(message);
    }
  }
  
  /**
   * The same listener handles OK and Cancel and must tell them apart by its which argument. The
   * cancel listener covers a dialog that is cancelled without a button, such as with Back.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  /* package */ void updatePlayPauseButtons(boolean showPause) {
    // Pause is shown only when the caller asks for it and the service plays this screen's
    // playlist; otherwise Play is shown. When both buttons exist, exactly one is visible
    // afterwards.
    if(showPause && this.isPlayingCurrentPlaylist()) {
      showPause = true;
    } else {
      showPause = false;
    }
    
    // Both buttons are looked up lazily and cached for later calls.
    if(this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }
    
    int visibility;
    if(this.playButton != null) {
      if(showPause) {
        visibility = View.GONE;
        this.playButton.setVisibility(visibility);
      } else {
        visibility = View.VISIBLE;
        this.playButton.setVisibility(visibility);
      }
    }
    
    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    
    if(this.pauseButton != null) {
      if(showPause) {
        visibility = View.VISIBLE;
        this.pauseButton.setVisibility(visibility);
      } else {
        visibility = View.GONE;
        this.pauseButton.setVisibility(visibility);
      }
    }
    
  }
  
  /**
   * Resolves the file name through the cache service's path. It returns false without a cache
   * service or for an empty name. SyncCacheTask calls it from its worker thread.
   */
  private boolean cacheFileExists(String path) {
    return this.audioCacheService != null && path != null && path.length() > 0
      && new File(this.audioCacheService.getCachedPath(path)).exists();
  }
  
  /**
   * True for a non-null string that differs from lastBadHtml. Example: if lastBadHtml equals a
   * stream's uri, isNewHtml on that uri is false, and onPrepareDialog then skips the download.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(this.lastBadHtml);
  }
  
  /**
   * Used when canWriteSettings is false. It stores the request and asks for confirmation; OK opens
   * the system write-settings page for this package with request code 50, and onActivityResult
   * resumes from there.
   */
  private void requestWriteSettingsPermission(int requestType, int itemIndex) {
    this.pendingRequestType = requestType;
    this.pendingItemIndex = itemIndex;
    String message = this.getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch(which) {
          case -2:
            Audio44797.this.pendingRequestType = -1;
            Audio44797.this.pendingItemIndex = -1;
            break;
          case -1:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            Uri uri = Uri.parse("package:com.mellazo.qsas.s3rawy");
            intent.setData(uri);
            Audio44797.this.startActivityForResult(intent, 50);
            break;
          default:
            Audio44797.this.pendingRequestType = -1;
            Audio44797.this.pendingItemIndex = -1;
        }
        
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Audio44797.this.pendingRequestType = -1;
        Audio44797.this.pendingItemIndex = -1;
      }
    };
    this.showConfirmDialog(message, yesListener, cancelListener);
  }
  
  // Hands the given playlist to the service, keeping the service's current track selected in it.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if(this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if(servicePlaylist != null) {
        Playlist.verify();
        // When the service's list is not this screen's current one, the new list is taken only if
        // it is the same playlist. Its current index then follows the service: the service's own
        // index if it points at the playing item, otherwise the playing item's position in the new
        // list, matched first by item and then by uri.
        if(!servicePlaylist.matches((Object) this.playlist)) {
          if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          
          int index = servicePlaylist.getCurrentIndex();
          if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              // Example: if no entry equals the playing item but entry 4 has the same uri, index
              // becomes 4.
              if(index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          
          // An index that isValidIndex rejects leaves the new list's current index as it was.
          if(newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        
        // The service's player state is copied into the new list, and saveListPosition later
        // stores it as playerState.
        newPlaylist.playerState = this.audioService.getState();
      }
      
      // Also reached when the service has no playlist, so the new list is handed over as it is.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }
  
  private void showToast(String info) {
    if(info != null && info.length() > 0) {
      if(this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      
      if(this.toast != null) {
        this.toast.setText(info);
        this.toast.show();
      }
      
    }
  }
  
  /**
   * -1 means no color was given: the toolbar theme's text color becomes the active color when that
   * theme resolves, otherwise the previous active color stays. The inactive color is the theme's
   * secondary color derived from the active one, or equal to it when there is no theme. Transport
   * buttons, title and times take the active color, while shuffle and repeat start out inactive.
   */
  private void applyToolbarColors(int defaultColor) {
    int themeResId;
    ImageView v;
    if(defaultColor == -1) {
      themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(themeResId != 0) {
        defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        this.activeColor = defaultColor;
      }
    } else {
      this.activeColor = defaultColor;
    }
    
    this.inactiveColor = this.activeColor;
    themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if(themeResId != 0) {
      this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);
    }
    
    int c = this.activeColor;
    v = (ImageView) this.findViewById(R.id.play);
    if(v != null) {
      v.setColorFilter(c, PorterDuff.Mode.SRC_IN);
    }
    
    v = (ImageView) this.findViewById(R.id.pause);
    if(v != null) {
      v.setColorFilter(c, PorterDuff.Mode.SRC_IN);
    }
    
    TextView textView = (TextView) this.findViewById(R.id.track_title);
    if(textView != null) {
      textView.setTextColor(c);
    }
    
    textView = (TextView) this.findViewById(R.id.time_current);
    if(textView != null) {
      textView.setTextColor(c);
    }
    
    v = (ImageView) this.findViewById(R.id.prev);
    if(v != null) {
      v.setColorFilter(c, PorterDuff.Mode.SRC_IN);
    }
    
    v = (ImageView) this.findViewById(R.id.next);
    if(v != null) {
      v.setColorFilter(c, PorterDuff.Mode.SRC_IN);
    }
    
    v = (ImageView) this.findViewById(R.id.indicator_shuffle);
    if(v != null) {
      v.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    
    v = (ImageView) this.findViewById(R.id.indicator_repeat);
    if(v != null) {
      v.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    
    textView = (TextView) this.findViewById(R.id.time_total);
    if(textView != null) {
      textView.setTextColor(c);
    }
    
  }
  
  /* package */ void setTrackAs(int position, int type) {
    // Checks, in order, that external storage is mounted, a playlist exists, the row holds an
    // item, the item is not a live stream and, for a ringtone (type 1), that the device has a
    // phone; the first failed check shows a long toast. Otherwise SetRingtoneService is started
    // with the item, the playlist folder and the type.
    if(isExternalStorageMounted()) {
      if(this.playlist != null) {
        AudioItem item = null;
        if(this.playlist.isValidIndex(position)) {
          item = this.playlist.getItem(position);
        }
        
        if(item != null) {
          if(item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          } else if(!this.hasPhoneService() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }
  
  private void setTotalTimeText(String timeText) {
    if(this.totalTimeView == null) {
      this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
    }
    
    if(this.totalTimeView != null) {
      this.totalTimeView.setText(timeText);
    }
    
  }
  
  /**
   * Selects the row in the local list, reads the item through the adapter and, when a service
   * object is present, hands over the list and starts the service's play action with the index.
   * The local index changes even when no play is started.
   */
  private void playTrack(int index) {
    if(this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    AudioItem item = null;
    if(adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    }
    
    if(item != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setAutoResume(false);
      String actionString = this.audioService.getPlayAction();
      Intent intent = new Intent(actionString, null, this, this.audioService.getClass());
      intent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", index);
      this.startService(intent);
      // Clearing the cached title view makes updatePlaybackUi take the title from the service.
      this.trackTitleView = null;
      // When not yet bound, the same play intent is used to bind and onServiceConnected updates
      // the controls; otherwise they are updated at once.
      if(!this.serviceBound) {
        this.serviceBinding = true;
        this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
      } else {
        this.updatePlaybackUi();
      }
    }
    
  }
  
  private void setCurrentTimeText(String timeText) {
    if(this.currentTimeView == null) {
      this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
    }
    
    if(this.currentTimeView != null) {
      this.currentTimeView.setText(timeText);
    }
    
  }
  
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Maps sound types 1, 2 and 4 to their display names. Any other type throws
   * IllegalArgumentException, so callers pass only these three.
   */
  private String getRingtoneTypeName(int type) {
    int resId;
    switch(type) {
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
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    
    String ringtoneTypeName = this.getString(resId);
    return ringtoneTypeName;
  }
  
  /* package */ void setTrackTitle(String status) {
    // statusText is kept even when the view is missing, so the text can still be saved and
    // restored.
    this.statusText = status;
    if(this.trackTitleView == null) {
      this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
    }
    
    if(this.trackTitleView != null) {
      this.trackTitleView.setText(status);
    }
    
  }
  
  /**
   * Publishes a playlist built from an expander that carries the list name and the current modes,
   * then asks the manager to expand it from the four resource arrays and save it to
   * Audio44797_playlist.json. The refresh animation runs until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status stops it.
   */
  private void expandPlaylist() {
    Context context = this.getApplicationContext();
    String actionString = "com.mellazo.qsas.s3rawy.Audio44797.PlaylistManager.action.EXPAND";
    Intent expandIntent = new Intent(actionString, null, context, Audio44797_PlaylistManager.class);
    PlaylistExpander expander = new PlaylistExpander(this);
    expander.name = "Audio44797/playlist_18";
    expander.expansionMode = ExpansionMode.AUTOMATIC;
    expander.shuffleMode = this.getShuffleMode();
    expander.repeatMode = this.getRepeatMode();
    expander.ownerClassName = this.getClass().getName();
    Audio44797_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44797_track_files);
    expandIntent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44797_track_titles);
    expandIntent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44797_track_descriptions);
    expandIntent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44797_track_types);
    String saveFilename = "Audio44797_playlist.json";
    expandIntent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", saveFilename);
    boolean expandAndSave = true;
    expandIntent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", expandAndSave);
    this.startService(expandIntent);
    this.startRefreshAnimation();
  }
  
  /**
   * Creates the adapter on the first call and afterwards only gives it the current playlist, then
   * scrolls to the saved row. With a playlist and a service object, it uses up a pending auto-play
   * index or first-track request.
   */
  private void refreshPlaylistView() {
    if(this.recyclerView == null) {
      return;
    }
    
    if(this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio44797));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if(adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    
    this.restoreListPosition();
    boolean alreadyPlaying;
    if(this.playlist != null && this.audioService != null) {
      // Example: with autoPlayTrack 2 and the service paused on another playlist, track 2 plays.
      // If the service is playing, nothing plays, yet autoPlayTrack is still reset to -1.
      if(this.autoPlayTrack >= 0) {
        alreadyPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // && binds tighter than ||, so a stopped service always gets the pending track. A paused
        // service gets it only when it is not already on this playlist.
        if(this.audioService.isStopped() || this.audioService.isPaused() && !alreadyPlaying) {
          this.playTrack(this.autoPlayTrack);
        }
        
        this.autoPlayTrack = -1;
      } else {
        if(!this.playFirstPending) {
          return;
        }
        
        alreadyPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if(this.audioService.isStopped() || this.audioService.isPaused() && !alreadyPlaying) {
          this.playTrack(0);
        }
      }
      
      this.playFirstPending = false;
    }
    
  }
  
  /**
   * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. The list position and player
   * state use getPreferences instead, which belongs to this activity alone.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.mellazo.qsas.s3rawy.AudioActivity", 0);
  }
  
  /**
   * The stored preference wins. loadRepeatMode falls back to OFF for a missing key, so the
   * playlist and service fallbacks are reached only if getPrefs returns null.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode mode = this.loadRepeatMode();
    if(mode == null) {
      if(this.playlist != null) {
        mode = this.playlist.repeatMode;
      } else if(this.audioService != null) {
        mode = this.audioService.getRepeatMode();
      } else {
        mode = RepeatMode.OFF;
      }
    }
    
    return mode;
  }
  
  /**
   * Same order as getRepeatMode, with SEQUENTIAL as both the stored default and the last fallback.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode mode = this.loadShuffleMode();
    if(mode == null) {
      if(this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if(this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }
    
    return mode;
  }
  
  private RepeatMode loadRepeatMode() {
    RepeatMode repeatMode = null;
    SharedPreferences prefs = this.getPrefs();
    if(prefs != null) {
      String defValue = RepeatMode.OFF.name();
      String repeatModeString = prefs.getString("REPEAT_MODE", defValue);
      // valueOf throws IllegalArgumentException when the stored text is not a RepeatMode name.
      repeatMode = RepeatMode.valueOf(repeatModeString);
    }
    
    return repeatMode;
  }
  
  private ShuffleMode loadShuffleMode() {
    ShuffleMode shuffleMode = null;
    SharedPreferences prefs = this.getPrefs();
    if(prefs != null) {
      String defValue = ShuffleMode.SEQUENTIAL.name();
      String shuffleModeString = prefs.getString("PLAYLIST_MODE", defValue);
      // valueOf throws IllegalArgumentException when the stored text is not a ShuffleMode name.
      shuffleMode = ShuffleMode.valueOf(shuffleModeString);
    }
    
    return shuffleMode;
  }
  
  /**
   * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = this.getPreferences(0);
    if(prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if(this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    
  }
  
  /**
   * Stores the first fully visible row, together with the playlist's player state and current
   * index, in this activity's own preferences.
   */
  private void saveListPosition() {
    if(this.layoutManager != null) {
      int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, and it is stored as 0.
      if(first == -1) {
        first = 0;
      }
      
      SharedPreferences prefs = this.getPreferences(0);
      if(prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if(editor != null) {
          editor.putInt("listIndex", first);
          if(this.playlist != null) {
            String state = this.playlist.playerState.name();
            editor.putString("playerState", state);
            int index = this.playlist.getCurrentIndex();
            editor.putInt("currentTrack", index);
          }
          
          editor.commit();
        }
      }
    }
    
  }
  
  /**
   * True when the service's playlist is the same playlist as this screen's, whatever the playback
   * state. When it is true, audioService is non-null, which onClick relies on for prev and next.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean sameList = false;
    if(this.audioService != null && this.playlist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      sameList = this.playlist.isSamePlaylist(servicePlaylist);
    }
    
    return sameList;
  }
  
  /**
   * Settings.System.canWrite exists from API 23; below that no runtime grant applies and true is
   * returned.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    if(Build.VERSION.SDK_INT >= 23) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    
    return canWriteSettings;
  }
  
  /**
   * 0 is TelephonyManager.PHONE_TYPE_NONE. Without a TelephonyManager the device is treated as
   * having a phone.
   */
  private boolean hasPhoneService() {
    boolean hasService = true;
    TelephonyManager tel = (TelephonyManager) this.getSystemService("phone");
    if(tel != null) {
      hasService = tel.getPhoneType() != 0;
    }
    
    return hasService;
  }
  
  /**
   * mounted is the value of Environment.MEDIA_MOUNTED.
   */
  private static boolean isExternalStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  /**
   * Expands the refresh item's action view when the menu exists; otherwise startProgressWhenReady
   * defers it to onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    boolean delay = true;
    if(this.refreshMenuItem != null) {
      delay = false;
      MenuItemCompat.expandActionView(this.refreshMenuItem);
    }
    
    this.startProgressWhenReady = delay;
  }
  
  /**
   * Also cancels a deferred start, so a later menu creation does not begin the animation.
   */
  private void stopRefreshAnimation() {
    if(this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    
    this.startProgressWhenReady = false;
  }
  
  /**
   * When the service plays this screen's playlist, the seek bar, times and title come from it, and
   * a one-second progress loop starts while it plays. Otherwise seeking is disabled, the times
   * read 0:00, the title reads no_track and the blinker stops.
   */
  private void updatePlaybackUi() {
    // Looked up on every call, because onStop clears the cached seek bar.
    this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    if(this.seekBar != null) {
      if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
        this.seekBar.setEnabled(true);
        if(this.audioService.hasTrack()) {
          int duration = this.audioService.getDuration();
          this.seekBar.setMax(duration);
          // The service's title replaces the shown one only when no title view is cached or the
          // text is missing or reads no_track, so another message already on screen is kept.
          if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
            String title = this.audioService.getNowPlayingText();
            this.setTrackTitle(title);
          }
          
          int position = this.audioService.getPosition();
          String currentTime;
          if(position != -1) {
            this.seekBar.setProgress(position);
            currentTime = TimeFormatter.format(position);
          } else {
            this.seekBar.setProgress(0);
            currentTime = "0:00";
          }
          
          this.setCurrentTimeText(currentTime);
          // position now holds the duration, and -1 is shown as 0:00.
          position = this.audioService.getDuration();
          String totalTime;
          if(position != -1) {
            totalTime = TimeFormatter.format(position);
          } else {
            totalTime = "0:00";
          }
          
          this.setTotalTimeText(totalTime);
          if(this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }
        
        // A new listener is installed on each call. A drag seeks the service only while it plays
        // this playlist, but the time label follows the drag either way.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser && Audio44797.this.audioService != null) {
              if(Audio44797.this.isPlayingCurrentPlaylist()) {
                Audio44797.this.audioService.seekTo(progress);
              }
              
              String timeText = TimeFormatter.format(progress);
              Audio44797.this.setCurrentTimeText(timeText);
            }
            
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }
          
          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        };
        this.seekBar.setOnSeekBarChangeListener(listener);
        this.updatePlayPauseButtons(this.audioService.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        String text = "0:00";
        this.setCurrentTimeText(text);
        text = "0:00";
        this.setTotalTimeText(text);
        text = this.getString(R.string.no_track);
        this.setTrackTitle(text);
        this.stopTitleBlink();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      
    }
  }
  
  /**
   * Publishes this screen's playlist through the manager's static slot and asks the manager to
   * save it to Audio44797_playlist.json.
   */
  private void savePlaylist() {
    Intent openIntent = new Intent("com.mellazo.qsas.s3rawy.Audio44797.PlaylistManager.action.SAVE", null, this, Audio44797_PlaylistManager.class);
    final String filename = "Audio44797_playlist.json";
    openIntent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", filename);
    Audio44797_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(openIntent);
  }
  
  private void refreshModeIndicators() {
    this.updateShuffleIndicator(this.getShuffleMode());
    this.updateRepeatIndicator(this.getRepeatMode());
  }
  
  /**
   * Acts only once the time view has been looked up, and always ends with the view visible even if
   * the last tick hid it.
   */
  private void stopTitleBlink() {
    if(this.blinker != null && this.currentTimeView != null) {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
    
  }
  
  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored; any other row is played through playTrack.
    if(position < 0) {
      return;
    }
    
    this.playTrack(position);
    getEventName();
    this.getActivityTitleForAnalytics();
  }
  
  /**
   * The group id names the action for onContextItemSelected and the item id carries the row
   * position: 6 track info (only for an existing item), 1 ringtone (only with a phone), 2
   * notification, 3 alarm and 4 share, each behind its enabled flag.
   */
  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int position) {
    if(this.playlist != null && this.playlist.isValidIndex(position)) {
      AudioItem item = this.playlist.getItem(position);
      if(item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      
      if(this.contextRingtoneEnabled && this.hasPhoneService()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      
      if(this.contextNotificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      
      if(this.contextAlarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      
      if(this.contextShareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio44797_activity_title);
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
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  
  @Override
  protected boolean isParentReachable() {
    return themeHelper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  /**
   * Request code 50 returns from the write-settings page. If the permission is now held, the
   * stored request runs again through requestSetAsSound, which may still ask for storage
   * permission; otherwise the request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(requestCode == 50) {
      boolean writableSettings = this.canWriteSettings();
      if(writableSettings) {
        if(this.pendingRequestType != -1 && this.pendingItemIndex != -1) {
          this.requestSetAsSound(this.pendingRequestType, this.pendingItemIndex);
        }
      } else {
        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
      }
    }
    
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  /**
   * Each transport button maps to a service action intent. Without a service object, play, pause
   * and stop do nothing.
   */
  @Override
  public void onClick(View view) {
    if(view != null) {
      int id = view.getId();
      Intent intent;
      String actionString;
      if(id == R.id.play) {
        if(this.audioService != null) {
          // Play hands the whole local list to the service and starts at its current index, or at
          // 0 without a playlist, with player type 0.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startPosition = 0;
          actionString = this.audioService.getPlayAction();
          intent = new Intent(actionString, null, this, this.audioService.getClass());
          int index = 0;
          if(this.playlist != null) {
            index = this.playlist.getCurrentIndex();
          }
          
          intent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", index);
          intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
          this.startService(intent);
          getEventName();
          this.getActivityTitleForAnalytics();
        }
      } else if(id == R.id.pause) {
        if(this.audioService != null) {
          actionString = this.audioService.getPauseAction();
          intent = new Intent(actionString, null, this, this.audioService.getClass());
          this.startService(intent);
        }
      } else if(id == R.id.stop) {
        if(this.audioService != null) {
          actionString = this.audioService.getStopAction();
          intent = new Intent(actionString, null, this, this.audioService.getClass());
          this.startService(intent);
        }
      } else if(id == R.id.prev) {
        // Prev and next go to the service only while it plays this playlist. Otherwise they move
        // the local selection and rebind the rows, or show a toast when there is no playlist.
        if(this.isPlayingCurrentPlaylist()) {
          actionString = this.audioService.getPreviousAction();
          intent = new Intent(actionString, null, this, this.audioService.getClass());
          this.startService(intent);
        } else if(this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if(id == R.id.next) {
        if(this.isPlayingCurrentPlaylist()) {
          actionString = this.audioService.getNextAction();
          intent = new Intent(actionString, null, this, this.audioService.getClass());
          this.startService(intent);
        } else if(this.playlist != null) {
          AdvanceReason advanceReason = AdvanceReason.MANUAL;
          this.playlist.next(advanceReason);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if(id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
        ShuffleMode mode = this.getShuffleMode();
        if(mode == ShuffleMode.SEQUENTIAL) {
          actionString = this.getString(R.string.audio_shuffle_is_on);
          this.setShuffleMode(ShuffleMode.SHUFFLE, actionString);
        } else {
          actionString = this.getString(R.string.audio_shuffle_is_off);
          this.setShuffleMode(ShuffleMode.SEQUENTIAL, actionString);
        }
      } else if(id == R.id.indicator_repeat) {
        // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
        // the new mode.
        switch(this.getRepeatMode()) {
          case OFF:
            actionString = this.getString(R.string.repeating_current_song);
            this.setRepeatMode(RepeatMode.ONE_TRACK, actionString);
            break;
          case ALL_TRACKS:
            actionString = this.getString(R.string.repeat_is_off);
            this.setRepeatMode(RepeatMode.OFF, actionString);
            break;
          case ONE_TRACK:
            actionString = this.getString(R.string.repeating_all_songs);
            this.setRepeatMode(RepeatMode.ALL_TRACKS, actionString);
            break;
          default:
            break;
        }
      }
      
    }
  }
  
  /**
   * The item id is the row position and the group id is the action. Groups 1 to 3 need
   * write-settings access first and then storage permission; 4 shares, 6 opens track info, 11 to
   * 19 drive playback and the cache, and any other group goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // An item id of -1 carries no row, so the superclass handles it.
    if(itemId == -1) {
      return super.onContextItemSelected(item);
    }
    
    int groupId = item.getGroupId();
    switch(groupId) {
      case 1:
        if(this.contextRingtoneEnabled) {
          if(this.canWriteSettings()) {
            this.requestSetAsSound(1, itemId);
          } else {
            this.requestWriteSettingsPermission(1, itemId);
          }
        }
        break;
      case 2:
        if(this.contextNotificationEnabled) {
          if(this.canWriteSettings()) {
            this.requestSetAsSound(2, itemId);
          } else {
            this.requestWriteSettingsPermission(2, itemId);
          }
        }
        break;
      case 3:
        if(this.contextAlarmEnabled) {
          if(this.canWriteSettings()) {
            this.requestSetAsSound(3, itemId);
          } else {
            this.requestWriteSettingsPermission(3, itemId);
          }
        }
        break;
      case 4:
        if(this.contextShareEnabled) {
          Intent sendIntent = null;
          if(this.playlist != null) {
            AudioItem trackItem = this.playlist.getItem(itemId);
            if(trackItem != null) {
              String shareText = this.buildShareText(trackItem);
              // An empty share text falls back to listening_to with the app's name.
              if(shareText.length() == 0) {
                shareText = this.getString(R.string.listening_to, AppInfo.getName(this, this.appTitleResId));
              }
              
              sendIntent = new Intent("android.intent.action.SEND");
              sendIntent.setType("text/plain");
              sendIntent.putExtra("android.intent.extra.TEXT", shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          
          if(sendIntent != null) {
            this.startActivity(sendIntent);
          }
        }
        break;
      case 6:
        if(this.playlist != null) {
          AudioItem trackItem = this.playlist.getItem(itemId);
          if(trackItem != null) {
            // showDialog(3) makes onPrepareDialog start the lookup for trackInfoItem; the result
            // later replaces dialog 3 with dialog 2, as showTrackInfo does for streams.
            this.trackInfoItem = trackItem;
            this.showDialog(3);
          }
        }
        break;
      default:
        boolean logEvent = false;
        switch(groupId) {
          // Group 11 downloads a downloadable, non-live item and plays it afterwards. The PLAY
          // intent names the row, the playlist id and the manager prefix, and carries a
          // PendingIntent that loads the saved playlist. Each PendingIntent gets a new request
          // code from RequestIds.next, so one does not replace another that has an equal intent.
          case 11:
            if(this.playlist != null) {
              AudioItem trackItem = this.playlist.getItem(itemId);
              if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                int requestId = RequestIds.next();
                Playlist currentPlaylist = this.playlist;
                String title = trackItem.title;
                Intent itemIntent = new Intent("com.mellazo.qsas.s3rawy.audio.action.PLAY", null, this, AudioService.class);
                itemIntent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", itemId);
                itemIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                if(currentPlaylist != null) {
                  itemIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                
                itemIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_MANAGER_PREFIX", Audio44797_PlaylistManager.getActionPrefix());
                if(title != null && !title.isEmpty()) {
                  itemIntent.putExtra("com.mellazo.qsas.s3rawy.extra.TITLE", title);
                }
                
                Intent loadIntent = Audio44797_PlaylistManager.createLoadIntent(this, "Audio44797_playlist.json");
                itemIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
                PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, itemIntent, 0);
                if(playPendingIntent != null) {
                  if(this.audioCacheService != null) {
                    // A bound cache service downloads directly; otherwise a DOWNLOAD intent
                    // carries the same autoplay PendingIntent to the cache service.
                    this.audioCacheService.download(trackItem.uri, false, true, playPendingIntent);
                  } else {
                    Intent downloadIntent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", trackItem.uri);
                    downloadIntent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY_INTENT", playPendingIntent);
                    this.startService(downloadIntent);
                  }
                  
                  logEvent = true;
                } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
            break;
          // Group 12 downloads without autoplay, by method call when the cache service is bound or
          // by intent otherwise. Live streams and items that cannot be downloaded are skipped.
          case 12:
            if(this.playlist != null) {
              AudioItem trackItem = this.playlist.getItem(itemId);
              if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                if(this.audioCacheService == null) {
                  Intent downloadIntent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", trackItem.uri);
                  downloadIntent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", false);
                  this.startService(downloadIntent);
                } else {
                  this.audioCacheService.downloadFile(trackItem.uri);
                }
              }
            }
            break;
          // Cancelling needs the bound cache service; without it nothing happens.
          case 13:
            if(this.playlist != null && this.audioCacheService != null) {
              AudioItem trackItem = this.playlist.getItem(itemId);
              if(trackItem != null) {
                this.audioCacheService.cancelDownload(trackItem.uri);
              }
            }
            break;
          // Both groups play the row.
          case 14:
          case 15:
            this.playTrack(itemId);
            logEvent = true;
            break;
          // Groups 16 and 17 pause or stop only when the row is the current one in the service's
          // same playlist, and they reset startPosition and auto-resume first.
          case 16:
            if(this.audioService != null && this.playlist != null
              && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
              this.audioService.startPosition = 0;
              this.audioService.setAutoResume(false);
              this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            break;
          case 17:
            if(this.audioService != null && this.playlist != null
              && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
              this.audioService.startPosition = 0;
              this.audioService.setAutoResume(false);
              this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
          // For the current row of the playing list, the track rewinds to 0. In both branches the
          // row's cache priority becomes 0 when the cache service is bound, and rows are rebound
          // only if something changed.
          case 18:
            if(this.audioService != null && this.playlist != null) {
              boolean changed = false;
              if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                this.audioService.startPosition = 0;
                this.audioService.setAutoResume(false);
                this.audioService.seekTo(0);
                if(this.audioCacheService != null) {
                  this.audioCacheService.setPriority(this.playlist.getUri(itemId), 0);
                }
                
                changed = true;
              } else if(this.audioCacheService != null) {
                this.audioCacheService.setPriority(this.playlist.getUri(itemId), 0);
                changed = true;
              }
              
              if(changed) {
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;
          case 19:
            if(this.playlist != null) {
              AudioItem trackItem = this.playlist.getItem(itemId);
              if(trackItem != null) {
                if(this.audioCacheService == null) {
                  Intent deleteIntent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", trackItem.uri);
                  this.startService(deleteIntent);
                } else {
                  this.audioCacheService.deleteCached(trackItem.uri);
                }
              }
            }
            break;
          default:
            return super.onContextItemSelected(item);
        }
        
        if(logEvent) {
          getEventName();
          this.getActivityTitleForAnalytics();
        }
        break;
    }
    
    return true;
  }
  
  /**
   * Wires the controls and the list and restores the track-info and refresh state from a saved
   * bundle. It then gets the playlist: an expandable one through the manager, unless a load or
   * expansion is already running, and any other one straight from the resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Audio44797_activity_title);
    ViewStub layoutStub = (ViewStub) this.findViewById(R.id.music_controls);
    if(layoutStub != null) {
      layoutStub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
      layoutStub.setInflatedId(-1);
      if(layoutStub.inflate() == null) {
        layoutStub.setVisibility(View.GONE);
      }
    }
    
    if(this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }
    
    if(this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    
    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    
    if(this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    
    ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
    if(prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    
    ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
    if(nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    
    ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    if(shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    
    ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
    if(repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    
    this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // -1 means unset, and the id is filled once from AppInfo.getDefault.
    if(this.appTitleResId == -1) {
      this.appTitleResId = AppInfo.getDefault(this);
    }
    
    boolean gettingTrackInfo;
    if(savedInstanceState != null) {
      // A saved item that was still being fetched also counts as track info in progress, which
      // decides the max age chosen below.
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.infoLoaded = gettingTrackInfo;
      // The key must match the one that onSaveInstanceState writes.
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if(this.trackInfoItem != null) {
        gettingTrackInfo = true;
      }
      
      this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.infoYear = savedInstanceState.getString("TrackInfoYear");
      this.infoComment = savedInstanceState.getString("TrackInfoShoutcast");
      this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if(this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }
      
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      gettingTrackInfo = false;
    }
    
    Intent intent = this.getIntent();
    // The auto-play extra is read only on a fresh start, so recreation does not play the track
    // again.
    if(intent != null && savedInstanceState == null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    
    this.playFirstPending = false;
    // While a load or expansion is already running, no new request is sent, and the playlist stays
    // null until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast sets it.
    if(!Audio44797_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio44797_track_types, R.array.Audio44797_track_files);
      if(this.playlistExpandable) {
        this.needRefreshAction = true;
        // Example: a fresh start passes 86400000 ms, that is 24 hours, as the max age, while a
        // recreation with track info showing or being fetched passes 0.
        this.loadPlaylistIfStale(!this.infoLoaded && !gettingTrackInfo ? 86400000L : 0L);
      } else {
        // A non-expandable list is built at once from the four resource arrays, with the stored
        // modes, and shown.
        PlaylistExpander exp = new PlaylistExpander(this);
        exp.name = "Audio44797/playlist_18";
        PlaylistExpander expander = exp.fromResources(this, R.array.Audio44797_track_files,
          R.array.Audio44797_track_titles, R.array.Audio44797_track_descriptions,
          R.array.Audio44797_track_types);
        expander.expansionMode = ExpansionMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        this.playlist = expander.build();
        this.refreshPlaylistView();
      }
    } else {
      if(savedInstanceState == null) {
        // On a fresh start these flags are computed here; a restored bundle already holds them.
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio44797_track_types, R.array.Audio44797_track_files);
      }
      
      if(Audio44797_PlaylistManager.isExpanding(this)) {
        this.startRefreshAnimation();
      }
    }
    
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
    this.setVolumeControlStream(3);
    AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
    if(display != null) {
      this.lastRotation = display.getRotation();
    }
    
    // -1 makes applyToolbarColors take the toolbar theme's text color.
    this.applyToolbarColors(-1);
  }
  
  /**
   * Dialog 2 is an AlertDialog around a freshly inflated trackInfoView, and dialog 3 is an
   * indeterminate ProgressDialog. Each time they are shown, onPrepareDialog fills the first and
   * starts the lookup for the second.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch(id) {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // OK or cancel both clear infoLoaded, so the info no longer counts as showing when
            // state is saved.
            Audio44797.this.infoLoaded = false;
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Audio44797.this.infoLoaded = false;
          }
        };
        dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
          .setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener).create();
        break;
      case 3:
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(this.getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog stops the running lookup with interruption, forgets
            // its item and removes the dialog; without a task, nothing happens.
            if(Audio44797.this.infoTask != null) {
              Audio44797.this.infoTask.cancel(true);
              Audio44797.this.infoTask = null;
              Audio44797.this.trackInfoItem = null;
              Audio44797.this.removeDialog(3);
            }
            
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    
    return dialog;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if(this.shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if(shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    
    // Keeping the refresh item lets startRefreshAnimation and stopRefreshAnimation expand and
    // collapse its action view, and a deferred animation starts now.
    if(this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if(this.startProgressWhenReady) {
        this.startRefreshAnimation();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, contentAdLayout);
  }
  
  /**
   * Cancels a running lookup with interruption, forgets its item, stops the blinker and drops the
   * service reference.
   */
  @Override
  public void onDestroy() {
    if(this.infoTask != null) {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    
    this.trackInfoItem = null;
    if(this.blinker != null) {
      this.blinker.stop();
    }
    this.audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch(item.getItemId()) {
      // Always answers with the no_current_track toast.
      case com.mellazo.qsas.s3rawy.R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The list position is saved first, and refreshPlaylistView restores it once the expanded
      // list arrives.
      case com.mellazo.qsas.s3rawy.R.id.refresh:
        this.saveListPosition();
        this.expandPlaylist();
        getEventName();
        this.getActivityTitleForAnalytics();
        handled = true;
        break;
      case com.mellazo.qsas.s3rawy.R.id.repeat_mode_all:
        // Repeat choices from the menu need a playlist and show no toast; without a playlist they
        // fall through to the superclass.
        if(this.playlist != null) {
          this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case com.mellazo.qsas.s3rawy.R.id.repeat_mode_off:
        if(this.playlist != null) {
          this.setRepeatMode(RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case com.mellazo.qsas.s3rawy.R.id.repeat_mode_single:
        if(this.playlist != null) {
          this.setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      // Prefers the service's now-playing text plus the uri of a remote current item. Without a
      // loaded track it describes the local current item, and the app name is the last fallback.
      case com.mellazo.qsas.s3rawy.R.id.share:
        String shareText = "";
        if(this.audioService != null && this.audioService.hasTrack()) {
          String trackTitle = this.audioService.getNowPlayingText();
          if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
            shareText = this.getString(R.string.listening_to, trackTitle);
          }
          
          AudioItem currentItem = this.audioService.getCurrentItem();
          if(currentItem != null && currentItem.isRemote()) {
            if(shareText.length() > 0) {
              shareText = shareText + " ";
            }
            
            shareText = shareText + currentItem.uri;
          }
        } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          shareText = this.buildShareText(this.playlist.getCurrentItem());
        }
        
        if(shareText.length() == 0) {
          shareText = this.getString(R.string.listening_to, AppInfo.getName(this, this.appTitleResId));
        }
        
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
        this.startActivity(shareIntent);
        handled = true;
        break;
      // Shuffle choices return false, so the superclass also receives the item.
      case com.mellazo.qsas.s3rawy.R.id.shuffle_mode_off:
        this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case com.mellazo.qsas.s3rawy.R.id.shuffle_mode_on:
        this.setShuffleMode(ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case com.mellazo.qsas.s3rawy.R.id.stop:
        if(this.audioService != null) {
          String stopAction = this.audioService.getStopAction();
          Intent stopIntent = new Intent(stopAction, null, this, this.audioService.getClass());
          this.startService(stopIntent);
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    
    return handled || super.onOptionsItemSelected(item);
  }
  
  /**
   * The list position is saved each time the activity pauses.
   */
  @Override
  public void onPause() {
    super.onPause();
    this.saveListPosition();
    this.retainingInstance = false;
  }
  
  /**
   * For dialog 2, each section is shown only when its text is non-empty; for dialog 3, the lookup
   * for trackInfoItem begins here.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if(id == 2) {
      // Without loaded info, dialog 2 keeps whatever it showed before.
      if(this.infoLoaded && this.trackInfoView != null) {
        TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if(titleView != null) {
          // An empty title shows track_has_no_title instead.
          titleView.setText(this.infoTitle != null && this.infoTitle.length() > 0 ? this.infoTitle
            : this.getString(R.string.track_has_no_title));
        }
        
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        // Each optional section shows its heading, rule and text only for a non-empty value;
        // otherwise all three are hidden.
        if(this.infoArtist != null && this.infoArtist.length() > 0) {
          if(artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          
          if(artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          
          if(artistView != null) {
            artistView.setText(this.infoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if(artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          
          if(artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          
          if(artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }
        
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if(this.infoAlbum != null && this.infoAlbum.length() > 0) {
          if(albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          
          if(albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          
          if(albumView != null) {
            albumView.setText(this.infoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        } else {
          if(albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          
          if(albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          
          if(albumView != null) {
            albumView.setVisibility(View.GONE);
          }
        }
        
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if(this.infoYear != null && this.infoYear.length() > 0) {
          if(yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          
          if(yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          
          if(yearView != null) {
            yearView.setText(this.infoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        } else {
          if(yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          
          if(yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          
          if(yearView != null) {
            yearView.setVisibility(View.GONE);
          }
        }
        
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if(this.infoComment != null && this.infoComment.length() > 0) {
          if(shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          
          if(shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          
          if(shoutcastView != null) {
            shoutcastView.setText(this.infoComment);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        } else {
          if(shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          
          if(shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          
          if(shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
        }
        
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if(this.infoDescription != null && this.infoDescription.length() > 0) {
          if(descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          
          if(descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          
          if(descriptionView != null) {
            descriptionView.setText(this.infoDescription);
            descriptionView.setVisibility(View.VISIBLE);
            // The saved offset is applied in a posted runnable, so the scroll runs after the new
            // text has been set on the view.
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Audio44797.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        } else {
          if(descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          
          if(descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          
          if(descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
        }
      }
    } else if(id == 3) {
      final AudioItem trackItem = this.trackInfoItem;
      if(trackItem != null) {
        // Live streams use StreamMetadataTask unless isNewHtml is false, in which case dialog 2
        // appears at once with empty stream info. Other items read their tags, either from an
        // asset file descriptor or remotely by uri.
        if(trackItem.type.isLiveStream()) {
          if(this.isNewHtml(trackItem.uri)) {
            this.trackInfoItem = trackItem;
            StreamMetadataTask.DownloadListener infoListener = new Audio44797StreamInfoListener(this, trackItem);
            StreamMetadataTask streamTask = new StreamMetadataTask(infoListener);
            this.infoTask = streamTask;
            streamTask.execute(new String[]{trackItem.uri});
            return;
          }
          
          this.showTrackInfo(trackItem, ShoutcastInfo.empty());
          return;
        }
        
        // Kept while the lookup runs so that onSaveInstanceState can store it.
        this.trackInfoItem = trackItem;
        AudioInfoListener metadataListener = new Audio44797TrackInfoListener(this, trackItem);
        if(trackItem.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
          this.infoTask = assetTask;
          try {
            String url = trackItem.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Example: folder music and uri a.mp3 open music/a.mp3, while a null or empty folder
            // opens the uri as given.
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            // On an open failure both references are cleared, so no item is saved as being
            // fetched.
            this.infoTask = null;
            this.trackInfoItem = null;
            // The removal is posted so it runs after showDialog has shown the dialog. Removing it
            // here, in the middle of showDialog, would be undone by the show that follows. The
            // posted runnable then shows the item's own title and description.
            if(this.handler != null) {
              this.handler.post(new Audio44797InfoWithoutTagsRunnable(this, trackItem));
            }
            return;
          }
        }
        
        // Anything that is neither a live stream nor an asset is read remotely from its uri.
        RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
        this.infoTask = remoteTask;
        remoteTask.execute(new String[]{trackItem.uri});
        return;
      }
      
      // With no item to fetch, the progress dialog is dropped again and the user is told.
      if(this.handler != null) {
        this.handler.post(new Audio44797TrackInfoFailedRunnable(this));
      }
    }
  }
  
  /**
   * Checks the submenu entries for the current modes. A repeat mode other than ONE_TRACK or
   * ALL_TRACKS checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if(shuffleModeItem != null) {
      SubMenu shuffleMode = shuffleModeItem.getSubMenu();
      if(shuffleMode != null) {
        int selectedResId;
        if(this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          selectedResId = R.id.shuffle_mode_off;
        } else {
          selectedResId = R.id.shuffle_mode_on;
        }
        
        MenuItem selectedShuffleMode = shuffleMode.findItem(selectedResId);
        if(selectedShuffleMode != null) {
          selectedShuffleMode.setChecked(true);
        }
      }
    }
    
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if(repeatModeItem != null) {
      SubMenu repeatModeSub = repeatModeItem.getSubMenu();
      if(repeatModeSub != null) {
        RepeatMode selectedRepeatMode = this.getRepeatMode();
        int id2 = R.id.repeat_mode_off;
        switch(selectedRepeatMode) {
          case ONE_TRACK:
            id2 = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id2 = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        
        MenuItem checkItem = repeatModeSub.findItem(id2);
        if(checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }
    
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * The request code is the type from requestSetAsSound. A grant (result 0) runs setTrackAs with
   * the stored row, mapping 3 to sound type 4, and a denial or another code still clears the
   * pending request.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch(requestCode) {
      case 1:
        if(grantResults.length > 0 && grantResults[0] == 0) {
          this.setTrackAs(this.pendingItemIndex, 1);
        }
        break;
      case 2:
        if(grantResults.length > 0 && grantResults[0] == 0) {
          this.setTrackAs(this.pendingItemIndex, 2);
        }
        break;
      case 3:
        if(grantResults.length > 0 && grantResults[0] == 0) {
          this.setTrackAs(this.pendingItemIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    
    this.pendingRequestType = -1;
    this.pendingItemIndex = -1;
  }
  
  /**
   * For an expandable list, the manager's stored status decides: EXPANDED runs the expansion again
   * and SAVED requests a load with the 86400000 ms max age, while any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if(this.playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio44797_PlaylistManager.readStatus(this);
      if(status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
        return;
      }
      
      if(status == PlaylistStatus.SAVED) {
        this.loadPlaylistIfStale(86400000L);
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
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Keys here must match those read in onCreate. The dialog's scroll offset is taken from the live
   * view only while info is showing; otherwise no offset is saved and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if(this.trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.infoLoaded);
    if(this.infoLoaded && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    
    outState.putString("TrackInfoTitle", this.infoTitle);
    outState.putString("TrackInfoAlbum", this.infoAlbum);
    outState.putString("TrackInfoArtist", this.infoArtist);
    outState.putString("TrackInfoYear", this.infoYear);
    outState.putString("TrackInfoShoutcast", this.infoComment);
    outState.putString("TrackInfoDescription", this.infoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  /**
   * Binds both services and registers the three receivers, each only when not already done, then
   * refreshes the controls; onStop undoes all of these.
   */
  @Override
  public void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if(!this.serviceBound && !this.serviceBinding) {
      this.serviceBinding = true;
      Intent startIntent = new Intent("com.mellazo.qsas.s3rawy.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
      this.bindService(startIntent, this.serviceConnection, BIND_AUTO_CREATE);
    }
    
    if(!this.cacheBound) {
      // cacheBound takes bindService's result, so onStop unbinds only a connection that was
      // requested.
      this.cacheBound = this.bindService(new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
    }
    
    if(this.audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mellazo.qsas.s3rawy.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mellazo.qsas.s3rawy.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if(this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
      }
    }
    
    if(this.ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mellazo.qsas.s3rawy.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if(this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
      }
    }

    if(this.playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.mellazo.qsas.s3rawy.Audio44797.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mellazo.qsas.s3rawy.Audio44797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mellazo.qsas.s3rawy.Audio44797.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mellazo.qsas.s3rawy.Audio44797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mellazo.qsas.s3rawy.Audio44797.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if(this.playlistReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
      }
    }
    
    // Runs now with whatever service object is held, and again from onServiceConnected.
    this.updatePlaybackUi();
  }
  
  /**
   * Saves an expandable list unless the manager is already saving or expanding, cancels the cache
   * sync, unbinds both services, unregisters the receivers and drops cached views that are looked
   * up again later.
   */
  @Override
  public void onStop() {
    super.onStop();
    if(this.playlistExpandable && !Audio44797_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }
    
    if(this.syncTask != null) {
      this.syncTask.cancel(true);
      this.syncTask = null;
    }
    
    // A bind still in progress is unbound too. Both flags are reset so onStart binds again.
    if(this.serviceBound || this.serviceBinding) {
      this.unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    
    if(this.cacheBound) {
      this.unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    
    if(this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    
    if(this.ringtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    
    if(this.playlistReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    
    this.trackTitleView = null;
    this.seekBar = null;
    this.stopRefreshAnimation();
  }
  
  /**
   * -1 means no swatch color, so the controls keep their background. The title color is still
   * applied, and -1 there makes applyToolbarColors use the theme's color.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    if(swatchColor != -1) {
      this.toolbarSwatchColor = swatchColor;
      LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
      if(musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarSwatchColor);
      }
    }
    
    this.applyToolbarColors(titleColor);
  }
  
  @Override
  protected void onUserLeaveHint() {
  }
  
  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String theAction = intent.getAction();
      if(!"com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_SET".equals(theAction)) {
        "com.mellazo.qsas.s3rawy.SetRingtoneService.ERROR".equals(theAction);
      }
    }
  }
  
  /**
   * A loaded or expanded list replaces this screen's list, with the stored modes applied, and is
   * shared with the service when allowed. NOT_LOADED starts an expansion, and an ERROR_EXPANDING
   * status stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String theAction = intent.getAction();
      boolean shareWithService = true;
      if("com.mellazo.qsas.s3rawy.Audio44797.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(theAction)) {
        // The service is skipped when it is not bound or holds a playlist that differs from the
        // one shown before this update. A service with no list, or with the same list, gets the
        // new one.
        if(Audio44797.this.audioService == null
          || Audio44797.this.audioService.getPlaylist() != null && !Audio44797.this.audioService.getPlaylist().isSamePlaylist(Audio44797.this.playlist)) {
          shareWithService = false;
        }
        
        RepeatMode repeatMode = Audio44797.this.getRepeatMode();
        ShuffleMode shuffleMode = Audio44797.this.getShuffleMode();
        Playlist loadedPlaylist = Audio44797_PlaylistManager.getCurrentPlaylist();
        if(loadedPlaylist != null) {
          Audio44797.this.playlist = loadedPlaylist;
          Audio44797.this.playlist.repeatMode = repeatMode;
          Audio44797.this.playlist.shuffleMode = shuffleMode;
          Audio44797.this.syncServicePlaylist(Audio44797.this.playlist);
          Audio44797.this.refreshPlaylistView();
          Audio44797.this.refreshModeIndicators();
          // Only the loaded list is saved back right away, with the current modes applied; the
          // expanded one was requested with SAVE_AFTER_EXPANDING.
          Audio44797.this.savePlaylist();
          if(shareWithService) {
            // shareWithService being true means audioService is non-null here.
            Audio44797.this.audioService.setPlaylist(Audio44797.this.playlist);
            Audio44797.this.audioService.startPosition = 0;
          }
          
          Audio44797.this.updatePlaybackUi();
          // A service already paused on this list starts the blinker without waiting for a state
          // broadcast.
          if(Audio44797.this.audioService != null && Audio44797.this.isPlayingCurrentPlaylist()
            && Audio44797.this.audioService.getState() == PlaybackState.Paused) {
            if(Audio44797.this.blinker != null) {
              Audio44797.this.blinker.start();
            }
          }
        }
        return;
      }
      
      if("com.mellazo.qsas.s3rawy.Audio44797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(theAction)) {
        Audio44797.this.expandPlaylist();
        return;
      }
      
      if("com.mellazo.qsas.s3rawy.Audio44797.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(theAction)) {
        if(Audio44797.this.audioService == null
          || Audio44797.this.audioService.getPlaylist() != null && !Audio44797.this.audioService.getPlaylist().isSamePlaylist(Audio44797.this.playlist)) {
          shareWithService = false;
        }
        
        RepeatMode repeatMode = Audio44797.this.getRepeatMode();
        ShuffleMode shuffleMode = Audio44797.this.getShuffleMode();
        Playlist expandedPlaylist = Audio44797_PlaylistManager.getCurrentPlaylist();
        if(expandedPlaylist != null) {
          Audio44797.this.playlist = expandedPlaylist;
          Audio44797.this.playlist.repeatMode = repeatMode;
          Audio44797.this.playlist.shuffleMode = shuffleMode;
          Audio44797.this.syncServicePlaylist(Audio44797.this.playlist);
          Audio44797.this.refreshPlaylistView();
          Audio44797.this.refreshModeIndicators();
          if(shareWithService) {
            Audio44797.this.audioService.setPlaylist(Audio44797.this.playlist);
            Audio44797.this.audioService.startPosition = 0;
          }
        }
        
        // Stopped whether or not a list was published.
        Audio44797.this.stopRefreshAnimation();
        return;
      }
      
      // PLAYLIST_SAVED does nothing here. Only ERROR is examined, and only its ERROR_EXPANDING
      // status acts.
      if(!"com.mellazo.qsas.s3rawy.Audio44797.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(theAction)
        && "com.mellazo.qsas.s3rawy.Audio44797.PlaylistManager.broadcast.ERROR".equals(theAction)) {
        String statusExtra = intent.getStringExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS");
        if(statusExtra != null) {
          // valueOf throws IllegalArgumentException if the extra is not a PlaylistStatus name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch(status) {
            case ERROR_EXPANDING:
              Audio44797.this.stopRefreshAnimation();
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
   * Turns AudioService broadcasts into control updates and ignores every one while the service
   * plays a different playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String theAction = intent.getAction();
      if(!Audio44797.this.isPlayingCurrentPlaylist()) {
        return;
      }
      
      if("com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED".equals(theAction)) {
        String stateExtra = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.STATE");
        intent.getIntExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
        // Preparing and Playing show Pause and stop the blinker. Stopped zeroes the seek bar and
        // time and blanks the title. Paused shows Play and blinks the time.
        switch(PlaybackState.valueOf(stateExtra)) {
          case Preparing:
            if(Audio44797.this.audioService != null) {
              Audio44797.this.setTrackTitle(Audio44797.this.audioService.getNowPlayingText());
            }
            
            Audio44797.this.updatePlayPauseButtons(true);
            Audio44797.this.stopTitleBlink();
            if(Audio44797.this.seekBar != null) {
              Audio44797.this.seekBar.setProgress(0);
            }
            
            Audio44797.this.setCurrentTimeText("0:00");
            break;
          case Stopped:
            // onStop may have cleared the seek bar, so it is looked up again.
            if(Audio44797.this.seekBar == null) {
              Audio44797.this.seekBar = (SeekBar) Audio44797.this.findViewById(R.id.seekbar);
            }
            
            if(Audio44797.this.seekBar != null) {
              Audio44797.this.seekBar.setProgress(0);
            }
            
            Audio44797.this.setCurrentTimeText("0:00");
            Audio44797.this.updatePlayPauseButtons(false);
            Audio44797.this.stopTitleBlink();
            // The title is blanked unless it already reads no_track.
            if(Audio44797.this.statusText != null
              && !Audio44797.this.statusText.equals(Audio44797.this.getString(R.string.no_track))) {
              Audio44797.this.setTrackTitle("");
            }
            break;
          case Playing:
            Audio44797.this.updatePlaybackUi();
            Audio44797.this.updatePlayPauseButtons(true);
            Audio44797.this.stopTitleBlink();
            break;
          case Paused:
            Audio44797.this.updatePlayPauseButtons(false);
            if(Audio44797.this.blinker != null) {
              Audio44797.this.blinker.start();
            }
            break;
          default:
            break;
        }
        
        // Rows are rebound after every state change.
        RecyclerView.Adapter adapter = Audio44797.this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      
      if("com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED".equals(theAction)) {
        if(Audio44797.this.seekBar != null) {
          // A missing position extra counts as 0.
          int position = intent.getIntExtra("com.mellazo.qsas.s3rawy.extra.SEEK_POSITION", 0);
          Audio44797.this.seekBar.setProgress(position);
          Audio44797.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      
      if("com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(theAction)) {
        String nowPlaying = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.NOW_PLAYING_TEXT");
        if(nowPlaying != null && nowPlaying.length() != 0) {
          // Text that arrives while the service is stopped is replaced by an empty title unless
          // the title currently reads no_track. Empty or missing text becomes no_track.
          if(Audio44797.this.audioService != null && Audio44797.this.audioService.getState() == PlaybackState.Stopped
            && Audio44797.this.statusText != null
            && !Audio44797.this.statusText.equals(Audio44797.this.getString(R.string.no_track))) {
            nowPlaying = "";
          }
        } else {
          nowPlaying = Audio44797.this.getString(R.string.no_track);
        }
        
        Audio44797.this.setTrackTitle(nowPlaying);
        return;
      }
      
      // TRACK_CHANGED does nothing here, and an ERROR broadcast puts its message, when present, in
      // the title.
      if(!"com.mellazo.qsas.s3rawy.broadcast.TRACK_CHANGED".equals(theAction)
        && "com.mellazo.qsas.s3rawy.broadcast.ERROR".equals(theAction)) {
        String message = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.ERROR_MESSAGE");
        if(message != null) {
          Audio44797.this.setTrackTitle(message);
        }
      }
    }
  }
  
  // Brings the cache states of the playlist's items in line with the stored files and the player.
  final class SyncCacheTask extends AsyncTask {
    /**
     * Set by the cache connection before execute; the worker thread reads the activity's playlist
     * and services through it.
     */
    Audio44797 activity;
    
    /**
     * Runs on a worker thread and walks the playlist until it is done or cancelled. A pinned entry
     * whose file is gone is unpinned, and a DOWNLOADED entry is pinned if its file exists, else
     * reset to NONE. With the audio service present, QUEUED entries also start downloading on
     * Wi-Fi, PLAYING or STREAMING marks on other items become STOPPED, and the current item gets
     * PLAYING, STREAMING or PAUSED.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = this.activity.playlist;
      AudioService audioService = this.activity.audioService;
      boolean changed = false;
      if(currentPlaylist != null && this.activity.audioCacheService != null) {
        boolean storageReady = isExternalStorageMounted();
        boolean canDownload = NetworkState.isWifi();
        if(audioService != null) {
          boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
          // When the service plays another list, currentItem is AudioItem.empty(); sameList guards
          // every use of isCurrent below.
          AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
          int size = currentPlaylist.size();
          changed = false;
          for(int i = 0; i < size && !this.isCancelled(); i++) {
            AudioItem item = currentPlaylist.getItem(i);
            if(item != null) {
              String url = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if(this.activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                if(cacheItem.pinned) {
                  // A pinned entry stays pinned only while storage is mounted and its file exists.
                  if(!(storageReady && this.activity.cacheFileExists(cacheItem.fileName))) {
                    this.activity.audioCacheService.setPinned(url, false);
                    changed = true;
                  }
                } else if(cacheItem.state == CacheState.DOWNLOADED) {
                  if(storageReady && this.activity.cacheFileExists(cacheItem.fileName)) {
                    this.activity.audioCacheService.setPinned(url, true);
                  } else {
                    this.activity.audioCacheService.setStatus(url, CacheState.NONE);
                  }
                  
                  changed = true;
                }
                
                // status comes from the CacheItem read before the updates above.
                CacheState status = cacheItem.state;
                // Queued downloads resume only on Wi-Fi and only for downloadable, non-live items.
                if(canDownload && status == CacheState.QUEUED) {
                  if(item.isDownloadable() && !item.type.isLiveStream()) {
                    this.activity.audioCacheService.downloadFile(item.uri);
                  }
                } else if((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!sameList || !isCurrent)) {
                  this.activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                  changed = true;
                }
              }
              
              // The service's current item gets STREAMING or PLAYING while playing, or PAUSED
              // while paused.
              if(sameList && isCurrent) {
                AudioCacheService service;
                CacheState newStatus;
                if(audioService.isPlaying()) {
                  if(audioService.isStreaming()) {
                    service = this.activity.audioCacheService;
                    newStatus = CacheState.STREAMING;
                  } else {
                    service = this.activity.audioCacheService;
                    newStatus = CacheState.PLAYING;
                  }
                } else {
                  // A current item that is neither playing nor paused keeps its state.
                  if(!audioService.isPaused()) {
                    continue;
                  }
                  
                  service = this.activity.audioCacheService;
                  newStatus = CacheState.PAUSED;
                }
                
                service.setStatus(url, newStatus);
                changed = true;
              }
            }
          }
        } else {
          // Without the audio service, only pinning and DOWNLOADED entries are reconciled; nothing
          // is downloaded or marked as playing.
          int size = currentPlaylist.size();
          changed = false;
          for(int i = 0; i < size && !this.isCancelled(); i++) {
            AudioItem item = currentPlaylist.getItem(i);
            if(item != null) {
              String url = item.uri;
              if(this.activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                if(cacheItem.pinned) {
                  if(storageReady && this.activity.cacheFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  
                  this.activity.audioCacheService.setPinned(url, false);
                } else {
                  if(cacheItem.state != CacheState.DOWNLOADED) {
                    continue;
                  }
                  
                  if(storageReady && this.activity.cacheFileExists(cacheItem.fileName)) {
                    this.activity.audioCacheService.setPinned(url, true);
                  } else {
                    this.activity.audioCacheService.setStatus(url, CacheState.NONE);
                  }
                }
                
                changed = true;
              }
            }
          }
        }
      } else if(this.activity.playlist != null) {
        AudioCacheService service = this.activity.audioCacheService;
      }
      
      // false when there was no playlist or no bound cache service.
      return changed;
    }
    
    @Override
    protected final void onCancelled() {
    }
    
    /**
     * Runs on the UI thread and rebinds the rows only when something changed and the task was not
     * cancelled.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      
    }
  }
}
