/*
 * Runs a playlist screen for audio tracks. It lists the tracks in a RecyclerView, plays them
 * through a bound AudioService, and follows their download and pin states through a bound
 * AudioCacheService. The playlist is built straight from resource arrays, or, when it is
 * expandable, comes from Audio44794_PlaylistManager, which is started with intents and answers
 * with local broadcasts that PlaylistManagerReceiver turns into a new playlist. onStart binds both
 * services and registers the receivers, and onStop undoes all of that, so the service references
 * may be null between those calls. The playlist and audioService fields are the shared state read
 * by the connection callbacks, the receivers, the controls and the background CacheSyncTask.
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
 * Acts as the click listener for the control buttons and, through PlaylistAdapter's two
 * interfaces, receives row taps and context-menu creation for each track. refreshList builds the
 * adapter with this activity passed for those roles.
 */
public class Audio44794 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnTrackMenuListener {
   private static boolean enabled = true;
   /**
    * Static, so one helper serves every instance; isParentReachable queries it.
    */
   private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
   private int accentColor;
   /**
    * Holds the last text given to setTitleText, even when no title view exists yet.
    * updatePlaybackUi and the receivers compare it with the no_track string to decide whether to
    * replace or clear the title. It is saved and restored with the instance state.
    */
   private String statusText;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Set from the bindService result in onStart and again when the connection arrives. onStop
    * clears it after unbinding, and the next onStart binds again only while it is false.
    */
   private boolean cacheBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
   private CacheSyncTask cacheSyncTask;
   private View trackInfoView;
   /**
    * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the live scroll
    * view, and onPrepareDialog scrolls back to it once the description has been filled in.
    */
   int trackInfoScrollY;
   /**
    * The trackInfo text fields hold what dialog 2 shows. setTrackInfo fills them, onPrepareDialog
    * reads them, and they pass through the saved instance state so the dialog can be rebuilt after
    * recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The track whose metadata is being fetched while progress dialog 3 is up. When it is non-null
    * in a restored bundle, onCreate treats the track info as still in progress.
    */
   AudioItem gettingTrackInfoItem;
   MetadataTask trackInfoTask;
   /**
    * The URI compared by isNewHtml. A live stream whose URI equals it skips the metadata fetch and
    * shows empty stream info straight away. It is saved under the key "LastBad7Html".
    */
   volatile String lastBadHtml;
   private boolean playlistExpandable;
   /**
    * Asks for track 0 to start once both the playlist and the service are available. It is checked
    * in refreshList and in the service connection, and cleared after use.
    */
   private boolean autoPlayPending;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * True when the refresh progress was requested before the options menu existed.
    * onCreateOptionsMenu expands the action when it sees this flag, and the flag survives
    * recreation through the bundle.
    */
   private boolean startProgressPending;
   /**
    * Decides whether the refresh item stays in the options menu. It is set when the playlist is
    * expandable.
    */
   private boolean needRefreshAction;
   boolean showingTrackInfo;
   private Playlist playlist;
   private AudioCacheApi audioCacheApi;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   int appTitleResId;
   /**
    * The sound request code (1 ringtone, 2 notification, 3 alarm) and the playlist index to use,
    * carried across the permission dialogs and the system settings screen. Both are -1 when
    * nothing is pending.
    */
   private int pendingRequestCode;
   private int pendingPermissionValue;
   /**
    * Defaults to STREAM and is replaced from PodcastPreferences on every onStart.
    */
   private PlayerType playerType;
   /**
    * A single Toast is reused so that a new message replaces the one on screen instead of queuing
    * behind it.
    */
   private Toast toast;
   private int activeColor;
   private int inactiveColor;
   /**
    * serviceBinding is set before bindService returns a connection, so onStart does not bind a
    * second time while a bind is pending. onStop unbinds when either flag is set and clears both.
    */
   private boolean serviceBound;
   private boolean serviceBinding;
   private boolean ringtoneEnabled;
   private boolean notificationEnabled;
   private boolean alarmEnabled;
   private boolean shareEnabled;
   private boolean shareInMenu;
   /**
    * Flipped on each BlinkTimer tick to alternate the current time between visible and invisible.
    */
   private boolean blinkVisible;
   /**
    * Created in the constructor, so its posts run on the thread that constructed the activity,
    * which for an Android activity is the main thread.
    */
   private final Handler handler;
   private int lastRotation;
   /**
    * Index taken from the launching intent's "AutoPlayTrack" extra on a fresh start. It is played
    * once by whichever comes later, the service connection or refreshList, and then reset to -1.
    */
   private int autoPlayTrack;
   private ServiceConnection serviceConnection;
   private ServiceConnection cacheConnection;
   private BlinkTimer blinkTimer;
   private Runnable progressRunnable;

   /**
    * -1 marks unset values for appTitleResId, the pending permission request, lastRotation and
    * autoPlayTrack.
    */
   public Audio44794() {
      this.appTitleResId = -1;
      this.pendingRequestCode = -1;
      this.pendingPermissionValue = -1;
      // The player type stays STREAM until onStart reads the stored preference.
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      // Both colors start equal. applyColorTheme replaces them in onCreate and again when the
      // toolbar swatch arrives.
      this.activeColor = -536870913;
      this.inactiveColor = -536870913;
      this.serviceBound = false;
      this.serviceBinding = false;
      this.ringtoneEnabled = true;
      this.notificationEnabled = true;
      this.alarmEnabled = true;
      this.shareEnabled = true;
      this.shareInMenu = true;
      this.blinkVisible = false;
      this.handler = new Handler();
      this.lastRotation = -1;
      this.autoPlayTrack = -1;
      this.serviceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes the bound service is an AudioService reached through
            // ServiceBinder.serviceReference.get().
            Audio44794.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio44794.this.serviceBound = true;
            Audio44794.this.updatePlaybackUi();
            // Reconnecting to a track that is paused on this playlist restarts the blinking of the
            // current time, so the paused state shows without waiting for a STATE_CHANGED
            // broadcast.
            if (Audio44794.this.audioService != null && Audio44794.this.isCurrentPlaylistPlaying()
                    && Audio44794.this.audioService.getState() == AudioService.PlaybackState.Paused) {
               Audio44794.this.startBlinking();
            }

            if (Audio44794.this.playlist != null && Audio44794.this.audioService != null) {
               Playlist servicePlaylist = Audio44794.this.audioService.getPlaylist();
               // A null or empty service playlist is replaced with the activity's own. A non-empty
               // service playlist that is a different playlist is left untouched, so playback of
               // another playlist keeps going.
               if (servicePlaylist != null && servicePlaylist.size() != 0) {
                  if (Audio44794.this.playlist.isSamePlaylist(servicePlaylist)) {
                     // The activity takes the service's playlist object, so the current index and
                     // state the service changes are the ones the adapter shows.
                     Audio44794.this.playlist = servicePlaylist;
                     Audio44794.this.audioService.startPosition = 0;
                     Audio44794.this.audioService.setAutoResume(false);
                     PlaylistAdapter adapter = (PlaylistAdapter) Audio44794.this.recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  Audio44794.this.audioService.setPlaylist(Audio44794.this.playlist);
                  Audio44794.this.audioService.startPosition = 0;
                  Audio44794.this.audioService.setAutoResume(false);
               }

               // An explicit track index wins over the pending start of track 0, and both are
               // cleared so they fire once. This path needs a playlist, and refreshList's matching
               // path needs the service, so whichever of the two arrives last starts the track.
               if (Audio44794.this.autoPlayTrack >= 0) {
                  Audio44794.this.playTrack(Audio44794.this.autoPlayTrack);
                  Audio44794.this.autoPlayTrack = -1;
                  Audio44794.this.autoPlayPending = false;
               } else if (Audio44794.this.autoPlayPending) {
                  Audio44794.this.playTrack(0);
                  Audio44794.this.autoPlayPending = false;
               }
            }

            Audio44794.this.updateModeIndicators();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. The audioService reference stays until onDestroy.
            Audio44794.this.serviceBound = false;
         }
      };
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio44794.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio44794.this.cacheBound = true;
            // The current cache file name is set before mergeAndDelete is handed the
            // activity-specific file, so that file's entries are merged into the cache.
            Audio44794.this.audioCacheService.setCurrentFilename("audio_cache.dat");
            Audio44794.this.audioCacheService.mergeAndDelete("Audio44794_cache.dat");
            // Sync the cache states of the playlist's tracks now that the cache is known.
            Audio44794.this.cacheSyncTask = new CacheSyncTask();
            // The activity is attached before execute because doInBackground reads every field it
            // needs through this reference.
            Audio44794.this.cacheSyncTask.activity = Audio44794.this;
            Audio44794.this.cacheSyncTask.execute();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Audio44794.this.cacheBound = false;
            Audio44794.this.audioCacheApi = null;
         }
      };
      // Toggles the current time display on and off while playback is paused.
      this.blinkTimer = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            // When blinkVisible is true the view is set to View.VISIBLE (0), otherwise to
            // View.INVISIBLE (4), which keeps its layout space so the controls do not shift.
            // Starting from false, the first tick hides the time and the next one shows it.
            if (Audio44794.this.currentTimeView != null) {
               int visibility;
               if (Audio44794.this.blinkVisible) {
                  visibility = 0;
               } else {
                  visibility = 4;
               }

               Audio44794.this.currentTimeView.setVisibility(visibility);
               Audio44794.this.blinkVisible = !Audio44794.this.blinkVisible;
            }
         }
      });
      // Refreshes the seek bar and current time from the service once a second. It posts itself
      // again only while the service reports playing, so the loop ends on pause or stop. A
      // position of -1 still reaches the seek bar, while the text shows 0:00.
      this.progressRunnable = new Runnable() {
         @Override
         public final void run() {
            if (Audio44794.this.audioService != null) {
               if (Audio44794.this.seekBar != null) {
                  int position = Audio44794.this.audioService.getPosition();
                  if (position != -1) {
                     Audio44794.this.seekBar.setProgress(position);
                     Audio44794.this.setCurrentTimeText(TimeFormatter.format(position));
                  } else {
                     Audio44794.this.seekBar.setProgress(position);
                     Audio44794.this.setCurrentTimeText("0:00");
                  }

                  if (Audio44794.this.audioService.isPlaying()) {
                     Audio44794.this.seekBar.postDelayed(Audio44794.this.progressRunnable, 1000L);
                  }
               }
            }
         }
      };
   }

   /**
    * Lowercases "Audio" and appends "_event", giving "audio_event".
    */
   private static String sendPlaybackEvent() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Builds the share text for an item, as listening_to filled with a description. With title
    * "Song", artist "A", no album and year "1999", the details become "Song (A, 1999)". With only
    * an album "B" and a year "2001" they become "Song (B, 2001)". With only a year they become
    * "Song (1999)". A remote item gets a space and its URI appended. An item without a title falls
    * back to its URI, and a null item leaves the text empty.
    */
   private String buildNowPlayingText(AudioItem item) {
      String text = "";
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
               String details = title + " (";
               if (hasArtist) {
                  String withArtist = details + artist;
                  details = hasAlbum ? withArtist + ", " + album : withArtist;
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               } else if (!hasAlbum) {
                  if (hasYear) {
                     details = details + year;
                  }
               } else {
                  details = details + album;
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               }

               title = details + ")";
            }

            // The title is never empty here, so a remote item always reads as the title, a space,
            // then the URI.
            text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         } else {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, text);
   }

   /**
    * The second step of setting a sound, after write-settings access is confirmed. It stores the
    * request so the asynchronous answers can find it. When storage access is already granted it
    * calls setAsSound at once and clears the stored values. Otherwise it shows a rationale dialog
    * or asks the system directly.
    */
   private void requestStoragePermissionForSound(int requestCode, int itemIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingPermissionValue = itemIndex;
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // DialogInterface.BUTTON_NEGATIVE (-2) drops the pending request.
                  // BUTTON_POSITIVE (-1) asks the system using the stored code, and the answer
                  // arrives in onRequestPermissionsResult.
                  switch (which) {
                     case -2:
                        Audio44794.this.pendingRequestCode = -1;
                        Audio44794.this.pendingPermissionValue = -1;
                        break;
                     case -1:
                        ActivityCompat.requestPermissions(Audio44794.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio44794.this.pendingRequestCode);
                        break;
                     default:
                        Audio44794.this.pendingRequestCode = -1;
                        Audio44794.this.pendingPermissionValue = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio44794.this.pendingRequestCode = -1;
                  Audio44794.this.pendingPermissionValue = -1;
               }
            });
            return;
         }

         // The pending values stay set, because onRequestPermissionsResult reads the track index
         // from pendingPermissionValue.
         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      } else {
         // Request codes map to sound types as 1 to 1 (ringtone), 2 to 2 (notification) and 3 to 4
         // (alarm), which are the values getSoundTypeName accepts.
         switch (requestCode) {
            case 1:
               this.setAsSound(itemIndex, 1);
               break;
            case 2:
               this.setAsSound(itemIndex, 2);
               break;
            case 3:
               this.setAsSound(itemIndex, 4);
               break;
            default:
               break;
         }

         this.pendingRequestCode = -1;
         this.pendingPermissionValue = -1;
      }
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist, passing the maximum
    * acceptable age in milliseconds. The answer comes back as PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver falls back to expandPlaylist on the latter.
    */
   private void loadPlaylistWithMaxAge(long maxAge) {
      Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44794.PlaylistManager.action.LOAD", null, this, Audio44794_PlaylistManager.class);
      intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44794_playlist.json");
      intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(intent);
   }

   /**
    * Fills the dialog 2 fields from an item and optional stream info. The check against
    * ShoutcastInfo.empty() compares references, so only that exact object counts as no info. For
    * an item titled "Station" with song "Tune", the title becomes "Station", two line separators,
    * then "Tune". Artist, album and year are always emptied, so onPrepareDialog hides those
    * sections.
    */
   private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
      String shoutcast;
      if (info != null && info != ShoutcastInfo.empty()) {
         String separator = System.getProperty("line.separator");
         this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
         // A non-zero status reads as online. Each later line fills a format string with the
         // listener counts or the bitrate, separated by the platform line separator.
         shoutcast = new StringBuilder()
                 .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                 .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                 .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                 .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                 .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                 .toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcast = "";
      }

      this.trackInfoShoutcast = shoutcast;
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * Ends a metadata fetch. The task and item are cleared at once, and the dialog work is posted
    * to the handler so it runs on that thread whichever thread calls this. The post removes
    * progress dialog 3, fills the fields, resets the scroll and shows dialog 2.
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
      this.trackInfoTask = null;
      this.gettingTrackInfoItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio44794.this.removeDialog(3);
               Audio44794.this.setTrackInfo(item, info);
               Audio44794.this.trackInfoScrollY = 0;
               Audio44794.this.showingTrackInfo = true;
               Audio44794.this.showDialog(2);
               Audio44794.this.isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Sequential mode restores the plain shuffle icon in the inactive color. Shuffle keeps the
    * current icon and switches it to the active color.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
      if (button != null) {
         int color;
         switch (mode) {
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
    * Applies a shuffle mode to the activity's playlist and the service's playlist, updates the
    * indicator, saves the mode and shows an optional toast. The menu passes a null message, so no
    * toast appears there.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if (this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         // A service playlist already in the same order as the activity's is not shuffled a second
         // time. With no activity playlist to compare, it is always shuffled.
         if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(mode);
      SharedPreferences preferences = this.getAudioPreferences();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            // The mode's enum name is stored under "PLAYLIST_MODE" and read back by
            // getSavedShuffleMode. Because that saved value takes precedence everywhere, the
            // choice survives restarts and later playlist loads. commit writes synchronously.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * OFF shows the plain repeat icon in the inactive color, ONE_TRACK shows the repeat-one icon in
    * the active color, and ALL_TRACKS shows the plain icon in the active color.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
      if (view != null) {
         int color;
         switch (mode) {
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
    * The service is told first, then the activity's playlist, so both follow the new mode. The
    * enum name is saved under "REPEAT_MODE", which getSavedRepeatMode reads back.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences preferences = this.getAudioPreferences();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * Both buttons share one listener, which tells them apart by the which argument. The cancel
    * listener covers back presses and touches outside the dialog, which trigger neither button.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * The pause button shows only when playback is running and the service is on this activity's
    * playlist. Otherwise the play button shows, so a track playing from another playlist does not
    * switch this screen to pause. The hidden button uses View.GONE (8).
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause = playing && this.isCurrentPlaylistPlaying();
      if (this.playButton == null) {
         this.playButton = (ImageButton) this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (showPause) {
            this.playButton.setVisibility(8);
         } else {
            this.playButton.setVisibility(0);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (showPause) {
            this.pauseButton.setVisibility(0);
            return;
         }

         this.pauseButton.setVisibility(8);
      }
   }

   /**
    * Returns false without a bound cache service or a file name. Otherwise it asks the cache
    * service for the file's path and checks the file on disk. CacheSyncTask calls this from its
    * background thread.
    */
   private boolean isCachedFilePresent(String fileName) {
      return this.audioCacheService != null && fileName != null && fileName.length() > 0
              && new File(this.audioCacheService.getCachedPath(fileName)).exists();
   }

   /**
    * A null URL counts as not new, and so does one equal to lastBadHtml.
    */
   private boolean isNewHtml(String url) {
      return url != null && !url.equals(this.lastBadHtml);
   }

   /**
    * The first step of setting a sound on devices that guard system settings. OK opens the system
    * write-settings screen for this app's package with request code 50, and onActivityResult
    * continues from there. Cancel or back clears the pending values.
    */
   private void requestSettingsPermissionForSound(int requestCode, int itemIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingPermissionValue = itemIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case -2:
                  Audio44794.this.pendingRequestCode = -1;
                  Audio44794.this.pendingPermissionValue = -1;
                  break;
               case -1:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.mellazo.qsas.s3rawy"));
                  Audio44794.this.startActivityForResult(intent, 50);
                  break;
               default:
                  Audio44794.this.pendingRequestCode = -1;
                  Audio44794.this.pendingPermissionValue = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio44794.this.pendingRequestCode = -1;
            Audio44794.this.pendingPermissionValue = -1;
         }
      });
   }

   // Hands a newly loaded playlist to the service, keeping the track the service is currently on.
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (this.audioService != null && newPlaylist != null) {
         Playlist current = this.audioService.getPlaylist();
         // A service with no playlist skips the index matching and simply receives the new one
         // below.
         if (current != null) {
            Playlist.verify();
            // When the service holds another playlist, the service is left alone. When it holds a
            // version of the same playlist, the current track carries over. The service's index is
            // kept if it still points at the service's current item; otherwise the new playlist is
            // searched for that item, first as an object and then by URI.
            if (!current.matches((Object) this.playlist)) {
               if (!current.isSamePlaylist(newPlaylist)) {
                  return;
               }

               int index = current.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem item = this.audioService.getCurrentItem();
                  if (item != null) {
                     index = newPlaylist.indexOf(item);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(item.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index that was not found (-1) or is out of range leaves the new playlist's own
               // current index untouched. For example, if the playing item now sits at index 5,
               // the new playlist's current index becomes 5.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The player state is copied whenever the service had a playlist, so the adapter can
            // show the playing or paused track correctly.
            newPlaylist.playerState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startPosition = 0;
      }
   }

   /**
    * Null or empty messages are ignored. The Toast is created once with empty text and then
    * re-texted, so quick messages replace each other.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   /**
    * A color of -1 means that the active color comes from the text color of the toolbar theme, if
    * that attribute resolves. If it does not, activeColor keeps its previous value. The inactive
    * color is a secondary shade derived from the active one. Play, pause, previous, next, the
    * title and both times use the active color, while the shuffle and repeat buttons start
    * inactive.
    */
   private void applyColorTheme(int color) {
      if (color == -1) {
         int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (theme != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            this.activeColor = color;
         }
      } else {
         this.activeColor = color;
      }

      this.inactiveColor = this.activeColor;
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
         this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.activeColor);
      }

      ImageView playView = (ImageView) this.findViewById(R.id.play);
      if (playView != null) {
         playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(this.activeColor);
      }

      TextView currentTime = (TextView) this.findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(this.activeColor);
      }

      ImageView prevView = (ImageView) this.findViewById(R.id.prev);
      if (prevView != null) {
         prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = (ImageView) this.findViewById(R.id.next);
      if (nextView != null) {
         nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
      if (shuffleView != null) {
         shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
         repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTime = (TextView) this.findViewById(R.id.time_total);
      if (totalTime != null) {
         totalTime.setTextColor(this.activeColor);
      }
   }

   /**
    * Checks, in order, that external storage is mounted, that a playlist exists, that the index
    * holds an item, that the item is not a live stream, and that the device has telephony when a
    * ringtone (type 1) is asked for. Each failure shows a long toast. On success,
    * SetRingtoneService receives the item, the playlist folder and the type, and its results come
    * back as broadcasts.
    */
   private void setAsSound(int index, int type) {
      if (isExternalStorageMounted()) {
         if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(index)) {
               item = this.playlist.getItem(index);
            } else {
               item = null;
            }

            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                  return;
               }

               if (!this.hasTelephony() && type == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_TYPE", type);
               this.startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
   }

   private void setTotalTimeText(String text) {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
      }

      if (this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }
   }

   /**
    * Marks the track as current, then starts it only when the adapter has an item at that index
    * and a service is known. Clearing titleView makes updatePlaybackUi rewrite the title with the
    * new now-playing text. When the service is not bound, the play intent is also used to bind,
    * and the connection callback refreshes the UI.
    */
   private void playTrack(int index) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startPosition = 0;
         this.audioService.setAutoResume(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", index);
         this.startService(intent);
         this.titleView = null;
         if (!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.serviceConnection, 1);
            return;
         }

         this.updatePlaybackUi();
      }
   }

   private void setCurrentTimeText(String text) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }
   }

   /**
    * Only types 1, 2 and 4 are valid, and any other value throws IllegalArgumentException.
    */
   private String getSoundTypeName(int type) {
      int resId;
      switch (type) {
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
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }

      return this.getString(resId);
   }

   /**
    * statusText is updated before the view lookup, so it stays right for comparisons and saved
    * state even while no title view exists.
    */
   private void setTitleText(String text) {
      this.statusText = text;
      if (this.titleView == null) {
         this.titleView = (TextView) this.findViewById(R.id.track_title);
      }

      if (this.titleView != null) {
         this.titleView.setText(text);
      }
   }

   /**
    * Rebuilds the playlist from the resource arrays. An empty playlist carrying the name, the
    * current modes and the owner class is published as the manager's current playlist, and an
    * EXPAND intent then gives the manager the array ids and asks it to save afterwards. The
    * refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44794.PlaylistManager.action.EXPAND", null,
              this.getApplicationContext(), Audio44794_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.name = "Audio44794/playlist_16";
      builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.ownerClassName = this.getClass().getName();
      Audio44794_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44794_track_files);
      intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44794_track_titles);
      intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44794_track_descriptions);
      intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44794_track_types);
      intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44794_playlist.json");
      intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshAction();
   }

   /**
    * Creates the adapter on first use and otherwise gives it the new playlist, then scrolls back
    * to the saved position. A pending auto-play runs only when the service is stopped, or paused
    * on another playlist. If it is paused on this playlist, nothing starts but the request is
    * still cleared, so a later refresh does not restart it.
    */
   private void refreshList() {
      if (this.recyclerView == null) {
         return;
      }

      if (this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio44794));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      this.restoreListPosition();
      if (this.playlist != null && this.audioService != null) {
         if (this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
         } else {
            // With no index and no pending start there is nothing to clear, so the method ends
            // here.
            if (!this.autoPlayPending) {
               return;
            }

            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(0);
            }
         }

         this.autoPlayPending = false;
      }
   }

   /**
    * A private preferences file named after the audio activity, which holds the shuffle and repeat
    * modes. The list position is kept separately, in the activity's own preferences.
    */
   private SharedPreferences getAudioPreferences() {
      return this.getSharedPreferences("com.mellazo.qsas.s3rawy.AudioActivity", 0);
   }

   /**
    * getSavedRepeatMode returns null only when no preferences object exists. Otherwise it returns
    * the stored mode, or OFF when none is stored, so the saved value wins over the playlist's own
    * mode. For example, with nothing saved and a playlist set to ALL_TRACKS, the result is still
    * OFF.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = this.getSavedRepeatMode();
      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if (this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = this.getSavedShuffleMode();
      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if (this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
    */
   private Playlist.RepeatMode getSavedRepeatMode() {
      SharedPreferences preferences = this.getAudioPreferences();
      return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
   }

   private Playlist.ShuffleMode getSavedShuffleMode() {
      SharedPreferences preferences = this.getAudioPreferences();
      return preferences != null
              ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
   }

   /**
    * Reads the "listIndex" saved by saveListPosition from the activity's private preferences,
    * defaulting to 0, and scrolls the list there.
    */
   private void restoreListPosition() {
      SharedPreferences preferences = this.getPreferences(0);
      if (preferences != null) {
         int position = preferences.getInt("listIndex", 0);
         if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(position);
         }
      }
   }

   /**
    * Saves the first completely visible row. When no row is fully visible,
    * findFirstCompletelyVisibleItemPosition gives -1, which is stored as 0. The playlist's player
    * state and current track are saved next to it.
    */
   private void saveListPosition() {
      if (this.layoutManager != null) {
         int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == -1) {
            position = 0;
         }

         SharedPreferences preferences = this.getPreferences(0);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", position);
               if (this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   private void resetProgress() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
      }

      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTimeText("0:00");
   }

   // True when the service is working on this activity's playlist.
   private boolean isCurrentPlaylistPlaying() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * Below API 23 there is no runtime write-settings check, so access counts as granted.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   /**
    * A device without a telephony manager counts as having telephony. Only a phone type of
    * TelephonyManager.PHONE_TYPE_NONE (0) makes this false, which hides and refuses the ringtone
    * option.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
      return telephonyManager == null || telephonyManager.getPhoneType() != 0;
   }

   private void startBlinking() {
      if (this.blinkTimer != null) {
         this.blinkTimer.start();
      }
   }

   private static boolean isExternalStorageMounted() {
      return "mounted".equals(Environment.getExternalStorageState());
   }

   /**
    * Expanding the refresh item's action view serves as the progress display while the playlist is
    * expanded.
    */
   private void showRefreshAction() {
      boolean pending;
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
         pending = false;
      } else {
         // The menu is not created yet; show the progress once it is.
         pending = true;
      }

      this.startProgressPending = pending;
   }

   /**
    * Also clears the pending flag, so a menu created later does not show the progress again.
    */
   private void hideRefreshAction() {
      if (this.refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.startProgressPending = false;
   }

   /**
    * Looks up the seek bar again on every call, because onStop drops the cached reference. When
    * the service is on this playlist, the seek bar, times, title and buttons are set from it.
    * Otherwise everything resets to a stopped "no track" state and the list redraws. Nothing
    * happens when the layout has no seek bar.
    */
   private void updatePlaybackUi() {
      this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is only replaced when no view is cached, nothing has been shown yet, or
               // it still shows no_track. This keeps an error message or a newer broadcast text
               // from being overwritten.
               if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTitleText(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getPosition();
               String positionText;
               if (position != -1) {
                  this.seekBar.setProgress(position);
                  positionText = TimeFormatter.format(position);
               } else {
                  this.seekBar.setProgress(0);
                  positionText = "0:00";
               }

               this.setCurrentTimeText(positionText);
               int duration = this.audioService.getDuration();
               // A duration of -1, which the code treats as unknown, shows as 0:00.
               this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
               if (this.audioService.isPlaying()) {
                  // The progress loop only restarts while playing. progressRunnable stops posting
                  // itself once playback ends.
                  this.seekBar.postDelayed(this.progressRunnable, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  // fromUser filters out the progress changes made by the code, so updates from
                  // the timer and broadcasts do not trigger a seek. Seeking happens only while the
                  // service is on this playlist, but the time text follows the user's drag either
                  // way.
                  if (fromUser && Audio44794.this.audioService != null) {
                     if (Audio44794.this.isCurrentPlaylistPlaying()) {
                        Audio44794.this.audioService.seekTo(progress);
                     }

                     Audio44794.this.setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {}

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {}
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
         }

         this.seekBar.setEnabled(false);
         this.seekBar.setProgress(0);
         this.updatePlayPauseButtons(false);
         this.setCurrentTimeText("0:00");
         this.setTotalTimeText("0:00");
         this.setTitleText(this.getString(R.string.no_track));
         this.hideTimeDisplay();
         RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * The playlist reaches the manager through its static setter before the SAVE intent starts the
    * service, so the playlist must be published first.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mellazo.qsas.s3rawy.Audio44794.PlaylistManager.action.SAVE", null, this,
              Audio44794_PlaylistManager.class);
      intent.putExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME", "Audio44794_playlist.json");
      Audio44794_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   private void updateModeIndicators() {
      this.updateShuffleIndicator(this.getShuffleMode());
      this.updateRepeatIndicator(this.getRepeatMode());
   }

   // Stops the paused-state blinking and leaves the current time visible.
   private void hideTimeDisplay() {
      if (this.blinkTimer != null && this.currentTimeView != null) {
         this.blinkTimer.stop();
         this.currentTimeView.setVisibility(0);
      }
   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions are ignored.
      if (position < 0) {
         return;
      }

      this.playTrack(position);
      sendPlaybackEvent();
      this.getActivityTitleForAnalytics();
   }

   /**
    * Each added entry has its playlist position as the item id, and its group id names the action:
    * 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both
    * back. An invalid position leaves the menu empty, and the ringtone entry also needs telephony.
    */
   @Override
   public final void onCreateTrackMenu(ContextMenu menu, int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio44794_activity_title);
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
      return activityHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 is the return from the write-settings screen. If access is now granted and a
    * request is pending, the flow continues to the storage step; otherwise the pending request is
    * dropped. Every result is still passed on to the superclass.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            if (this.pendingRequestCode != -1 && this.pendingPermissionValue != -1) {
               this.requestStoragePermissionForSound(this.pendingRequestCode, this.pendingPermissionValue);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingPermissionValue = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Play hands this playlist to the service and starts the current index, or 0 without a
    * playlist. Previous and next go through the service only while it is on this playlist.
    * Otherwise they just move this playlist's current index and redraw the list, without playing
    * anything.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startPosition = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               intent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               sendPlaybackEvent();
               this.getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if (id == R.id.stop) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if (id == R.id.prev) {
            // isCurrentPlaylistPlaying is only true with a non-null audioService, so the service
            // calls in this branch have a service to use.
            if (this.isCurrentPlaylistPlaying()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
               return;
            }

            if (this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
               return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         } else if (id == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
               return;
            }

            if (this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
               return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         } else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
               return;
            }

            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
         } else if (id == R.id.indicator_repeat) {
            // Each tap moves the repeat mode one step along OFF, ONE_TRACK, ALL_TRACKS and back to
            // OFF, with a toast naming the new mode.
            Playlist.RepeatMode mode = this.getRepeatMode();
            switch (mode) {
               case OFF:
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * The item id is the playlist position set in onCreateTrackMenu, and -1 goes to the superclass.
    * The track info group stores the track and shows progress dialog 3, whose onPrepareDialog
    * starts the fetch. Groups 1 to 3 begin the two-step permission flow that ends in setAsSound.
    * Every handled group returns true, even when its checks lead to no action.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if (itemId != -1) {
         int groupId = item.getGroupId();
         if (groupId != 6) {
            switch (groupId) {
               case 1:
                  if (this.ringtoneEnabled) {
                     if (this.canWriteSettings()) {
                        this.requestStoragePermissionForSound(1, itemId);
                     } else {
                        this.requestSettingsPermissionForSound(1, itemId);
                     }
                  }
                  break;
               case 2:
                  if (this.notificationEnabled) {
                     if (this.canWriteSettings()) {
                        this.requestStoragePermissionForSound(2, itemId);
                     } else {
                        this.requestSettingsPermissionForSound(2, itemId);
                     }
                  }
                  break;
               case 3:
                  if (this.alarmEnabled) {
                     if (this.canWriteSettings()) {
                        this.requestStoragePermissionForSound(3, itemId);
                     } else {
                        this.requestSettingsPermissionForSound(3, itemId);
                     }
                  }
                  break;
               case 4:
                  if (this.shareEnabled) {
                     Intent shareIntent = null;
                     if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if (track != null) {
                           String text = this.buildNowPlayingText(track);
                           // When the built text is empty, the share falls back to listening_to
                           // with the app name from appTitleResId.
                           String shareText = text.length() == 0
                                   ? this.getString(R.string.listening_to, AppInfo.getName(this, this.appTitleResId)) : text;
                           shareIntent = new Intent("android.intent.action.SEND");
                           shareIntent.setType("text/plain");
                           shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                           Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                     } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     }

                     if (shareIntent != null) {
                        this.startActivity(shareIntent);
                     }
                  }
                  break;
               case 11:
                  if (this.playlist != null) {
                     AudioItem track = this.playlist.getItem(itemId);
                     if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        // The play intent carries the track index, playlist id, manager prefix,
                        // optional title and a PendingIntent that reloads the saved playlist. Each
                        // of these PendingIntents gets its own code from RequestIds.next().
                        int requestCode = RequestIds.next();
                        Playlist current = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mellazo.qsas.s3rawy.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                           playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_ID", current.id);
                        }

                        playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_MANAGER_PREFIX", Audio44794_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                           playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio44794_PlaylistManager.createLoadIntent(this, "Audio44794_playlist.json");
                        playIntent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                           // With the cache service bound, the download is requested directly.
                           // Otherwise AudioCacheService is started with a DOWNLOAD intent
                           // carrying the same URI and autoplay PendingIntent, so this works while
                           // unbound too.
                           if (this.audioCacheService != null) {
                              this.audioCacheService.download(track.uri, false, true, service);
                           } else {
                              Intent downloadIntent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD", null,
                                      this.getApplicationContext(), AudioCacheService.class);
                              downloadIntent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", track.uri);
                              downloadIntent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", true);
                              downloadIntent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY_INTENT", service);
                              this.startService(downloadIntent);
                           }

                           sendPlaybackEvent();
                           this.getActivityTitleForAnalytics();
                        } else {
                           Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                     }
                  }
                  break;
               case 12:
                  if (this.playlist != null) {
                     AudioItem track = this.playlist.getItem(itemId);
                     if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        // Same direct or intent route as above, but with autoplay off and no
                        // PendingIntent.
                        if (this.audioCacheService == null) {
                           Intent downloadIntent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DOWNLOAD", null,
                                   this.getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", track.uri);
                           downloadIntent.putExtra("com.mellazo.qsas.s3rawy.extra.AUTOPLAY", false);
                           this.startService(downloadIntent);
                        } else {
                           this.audioCacheService.downloadFile(track.uri);
                        }
                     }
                  }
                  break;
               case 13:
                  if (this.playlist != null && this.audioCacheService != null) {
                     AudioItem track = this.playlist.getItem(itemId);
                     if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                     }
                  }
                  break;
               case 14:
               case 15:
                  this.playTrack(itemId);
                  sendPlaybackEvent();
                  this.getActivityTitleForAnalytics();
                  break;
               case 16:
                  // Pause applies only when the selected row is the current track of the playlist
                  // the service is playing. The same guard applies to stop below.
                  if (this.audioService != null && this.playlist != null
                          && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                     this.audioService.startPosition = 0;
                     this.audioService.setAutoResume(false);
                     this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                  }
                  break;
               case 17:
                  if (this.audioService != null && this.playlist != null
                          && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                     this.audioService.startPosition = 0;
                     this.audioService.setAutoResume(false);
                     this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                  }
                  break;
               case 18:
                  if (this.audioService != null && this.playlist != null) {
                     boolean changed = false;
                     // For the current track, playback returns to the start and its cache priority
                     // is set to 0. Any other track only gets the priority change, and only when
                     // the cache is bound. The list redraws only when something changed.
                     if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                           this.audioCacheService.setPriority(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                     } else if (this.audioCacheService != null) {
                        this.audioCacheService.setPriority(this.playlist.getUri(itemId), 0);
                        changed = true;
                     }

                     if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                           adapter.notifyDataSetChanged();
                        }
                     }
                  }
                  break;
               case 19:
                  if (this.playlist != null) {
                     AudioItem track = this.playlist.getItem(itemId);
                     if (track != null) {
                        if (this.audioCacheService == null) {
                           Intent deleteIntent = new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.DELETE", null,
                                   this.getApplicationContext(), AudioCacheService.class);
                           deleteIntent.putExtra("com.mellazo.qsas.s3rawy.extra.FROM_URI", track.uri);
                           this.startService(deleteIntent);
                        } else {
                           this.audioCacheService.deleteCached(track.uri);
                        }
                     }
                  }
                  break;
               default:
                  return super.onContextItemSelected(item);
            }
         } else if (this.playlist != null) {
            AudioItem track = this.playlist.getItem(itemId);
            if (track != null) {
               this.gettingTrackInfoItem = track;
               this.showDialog(3);
            }
         }

         return true;
      }

      return super.onContextItemSelected(item);
   }

   /**
    * Runs in this order: inflate the controls, wire the buttons, set up the list, restore saved
    * state, read the auto-play index, then obtain a playlist. If the manager is idle, an
    * expandable playlist is loaded asynchronously and a plain one is built from the resource
    * arrays and shown at once. If the manager is busy, its broadcast delivers the playlist later.
    */
   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio44794_activity_title);
      ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
         stub.setInflatedId(-1);
         if (stub.inflate() == null) {
            stub.setVisibility(8);
         }
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton) this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // appTitleResId is -1 until resolved here, and is later used for the app name in share texts.
      if (this.appTitleResId == -1) {
         this.appTitleResId = AppInfo.getDefault(this);
      }

      boolean restoringTrackInfo;
      if (bundle != null) {
         restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         this.lastBadHtml = bundle.getString("LastBad7Html");
         this.gettingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
         // A fetch that was still running when the state was saved counts as restoring track info,
         // just as an open dialog does.
         if (this.gettingTrackInfoItem != null) {
            restoringTrackInfo = true;
         }

         this.trackInfoTitle = bundle.getString("TrackInfoTitle");
         this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         this.trackInfoArtist = bundle.getString("TrackInfoArtist");
         this.trackInfoYear = bundle.getString("TrackInfoYear");
         this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         this.trackInfoDescription = bundle.getString("TrackInfoDescription");
         this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         this.statusText = bundle.getString("StatusText");
         if (this.statusText != null) {
            this.setTitleText(this.statusText);
         }

         this.startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
         this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      Intent intent = this.getIntent();
      // Only a fresh start reads the auto-play extra, so recreation after rotation does not start
      // the track again.
      if (intent != null && bundle == null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.autoPlayPending = false;
      if (!Audio44794_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio44794_track_types, R.array.Audio44794_track_files);
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            // Normally a saved playlist up to 86400000 ms (24 hours) old is accepted. While track
            // info is being restored, the limit is 0, which is passed to the manager as the
            // maximum age.
            this.loadPlaylistWithMaxAge(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
         } else {
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.name = "Audio44794/playlist_16";
            Playlist.PlaylistExpander tracks = builder.fromResources(this, R.array.Audio44794_track_files,
                    R.array.Audio44794_track_titles, R.array.Audio44794_track_descriptions, R.array.Audio44794_track_types);
            tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
            tracks.shuffleMode = this.getShuffleMode();
            tracks.repeatMode = this.getRepeatMode();
            tracks.ownerClassName = this.getClass().getName();
            this.playlist = tracks.build();
            this.refreshList();
         }
      } else {
         if (bundle == null) {
            // On a fresh start while the manager is busy, expandability is still worked out, so
            // the refresh item appears and onStop can save.
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio44794_track_types, R.array.Audio44794_track_files);
         }

         if (Audio44794_PlaylistManager.isExpanding(this)) {
            this.showRefreshAction();
         }
      }

      // 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this screen.
      this.setVolumeControlStream(3);
      AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
      if (display != null) {
         this.lastRotation = display.getRotation();
      }

      this.applyColorTheme(-1);
   }

   /**
    * Dialog 2 is the track info dialog and dialog 3 is the progress shown while metadata loads.
    * Closing dialog 2 either way clears showingTrackInfo, so it is not reopened after recreation.
    * Cancelling dialog 3 stops the running task and removes the dialog, so the next showDialog(3)
    * builds it anew.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                       @Override
                       public final void onClick(DialogInterface dialogInterface, int which) {
                          Audio44794.this.showingTrackInfo = false;
                       }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                       @Override
                       public final void onCancel(DialogInterface dialogInterface) {
                          Audio44794.this.showingTrackInfo = false;
                       }
                    }).create();
            break;
         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  if (Audio44794.this.trackInfoTask != null) {
                     Audio44794.this.trackInfoTask.cancel(true);
                     Audio44794.this.trackInfoTask = null;
                     Audio44794.this.gettingTrackInfoItem = null;
                     Audio44794.this.removeDialog(3);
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

   /**
    * When shareInMenu is set, the share item is shown always, as MenuItem.SHOW_AS_ACTION_ALWAYS
    * (2), with its icon. The refresh item exists only when needRefreshAction is set, and its
    * reference is kept for the progress display. A progress request made before the menu existed
    * is carried out here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.shareInMenu) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(2);
            if (shareItem != null) {
               shareItem.setShowAsAction(2);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.startProgressPending) {
            this.showRefreshAction();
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
      AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Unbinding happens in onStop. Here only the metadata task and the blink timer are stopped and
    * the service reference dropped.
    */
   @Override
   public void onDestroy() {
      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.gettingTrackInfoItem = null;
      if (this.blinkTimer != null) {
         this.blinkTimer.stop();
      }
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.refresh:
            // The list position is saved before the expansion replaces the playlist, so
            // refreshList can scroll back to it.
            this.saveListPosition();
            this.expandPlaylist();
            sendPlaybackEvent();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
         case R.id.repeat_mode_all:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case R.id.repeat_mode_off:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case R.id.repeat_mode_single:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case R.id.share: {
            String text = "";
            // With a service track, the share text is listening_to filled with the now-playing
            // text, unless that text is no_track, followed by the URI for remote items. Without
            // one, the text comes from this playlist's current item.
            if (this.audioService != null && this.audioService.hasTrack()) {
               String nowPlaying = this.audioService.getNowPlayingText();
               if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                  text = this.getString(R.string.listening_to, nowPlaying);
               }

               AudioItem current = this.audioService.getCurrentItem();
               if (current != null && current.isRemote()) {
                  if (text.length() > 0) {
                     text = text + " ";
                  }

                  text = text + current.uri;
               }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               text = this.buildNowPlayingText(this.playlist.getCurrentItem());
            }

            String shareText = text.length() == 0
                    ? this.getString(R.string.listening_to, AppInfo.getName(this, this.appTitleResId)) : text;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(intent);
            handled = true;
            break;
         }
         case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.stop:
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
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
    * Saves the list position each time the screen leaves the foreground, which is what
    * restoreListPosition later reads.
    */
   @Override
   public void onPause() {
      super.onPause();
      this.saveListPosition();
      this.retainingInstance = false;
   }

   /**
    * Dialog 2 fills each section and hides, with View.GONE (8), any heading, divider and text
    * whose value is empty. For dialog 3 it starts the metadata fetch that suits the track. Every
    * route ends in showTrackInfo, whether through a listener or a posted runnable.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                       : this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(0);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(0);
               }
               if (artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(0);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(8);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(8);
               }
               if (artistText != null) {
                  artistText.setVisibility(8);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(0);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(0);
               }
               if (albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(0);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(8);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(8);
               }
               if (albumText != null) {
                  albumText.setVisibility(8);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(0);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(0);
               }
               if (yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(0);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(8);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(8);
               }
               if (yearText != null) {
                  yearText.setVisibility(8);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(0);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(0);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(0);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(8);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(8);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(8);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(0);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(0);
               }
               if (descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(0);
                  final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // The scroll is posted rather than run directly, so it happens on a later UI
                     // turn after the new text is set. The saved offset is restored only when a
                     // description is shown.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio44794.this.trackInfoScrollY);
                        }
                     });
                  }
                  return;
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(8);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(8);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(8);
               }
            }
            return;
         }
      } else if (id == 3) {
         final AudioItem track = this.gettingTrackInfoItem;
         if (track != null) {
            // A live stream whose URI is not the one held in lastBadHtml gets a
            // StreamMetadataTask. A stream matching it shows empty stream info without any network
            // fetch.
            if (track.type.isLiveStream()) {
               if (this.isNewHtml(track.uri)) {
                  this.gettingTrackInfoItem = track;
                  StreamMetadataTask streamTask = new StreamMetadataTask(new Audio44794StreamInfoListener(this, track));
                  this.trackInfoTask = streamTask;
                  streamTask.execute(new String[]{track.uri});
                  return;
               }

               this.showTrackInfo(track, ShoutcastInfo.empty());
               return;
            }

            this.gettingTrackInfoItem = track;
            Audio44794TrackInfoListener tagListener = new Audio44794TrackInfoListener(this, track);
            if (track.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(tagListener);
               this.trackInfoTask = assetTask;
               try {
                  String uri = track.uri;
                  String folder = this.playlist != null ? this.playlist.folder : null;
                  // The asset path joins the playlist folder and the track URI. For example,
                  // folder "music" and URI "a.mp3" give "music/a.mp3", while a null or empty
                  // folder uses "a.mp3" alone.
                  String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.trackInfoTask = null;
                  this.gettingTrackInfoItem = null;
                  if (this.handler != null) {
                     this.handler.post(new Audio44794InfoWithoutTagsRunnable(this, track));
                  }
                  return;
               }
            }

            // Tracks that are neither live streams nor assets have their tags read from their URI
            // by RemoteMetadataTask.
            RemoteMetadataTask remoteTask = new RemoteMetadataTask(tagListener);
            this.trackInfoTask = remoteTask;
            remoteTask.execute(new String[]{track.uri});
            return;
         }

         // With no item to fetch, dialog 3 is removed and the failure reported on a later handler
         // turn, since it is still being prepared for showing here.
         if (this.handler != null) {
            this.handler.post(new Audio44794TrackInfoFailedRunnable(this));
         }
      }
   }

   /**
    * Sets the check marks from the current effective modes each time the menu opens, so changes
    * made with the indicator buttons show in the menu too.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch (mode) {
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
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Uses the same code-to-type mapping as requestStoragePermissionForSound, and takes the track
    * index from pendingPermissionValue. The pending values are cleared for every code, including
    * codes passed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == 0) {
               this.setAsSound(this.pendingPermissionValue, 1);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == 0) {
               this.setAsSound(this.pendingPermissionValue, 2);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == 0) {
               this.setAsSound(this.pendingPermissionValue, 4);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      this.pendingRequestCode = -1;
      this.pendingPermissionValue = -1;
   }

   /**
    * Only expandable playlists refresh here. A status of EXPANDED triggers a fresh expansion, and
    * SAVED reloads the saved file if it is at most 24 hours old.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio44794_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
         }

         if (status == PlaylistStatus.SAVED) {
            this.loadPlaylistWithMaxAge(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle bundle) {
      super.onRestoreInstanceState(bundle);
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
    * The dialog's scroll offset is read from the live view and saved only while the dialog is
    * open. Otherwise restoring gives the default 0.
    */
   @Override
   public void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);
      if (this.gettingTrackInfoItem != null) {
         bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
      }

      bundle.putString("LastBad7Html", this.lastBadHtml);
      bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      bundle.putString("TrackInfoTitle", this.trackInfoTitle);
      bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
      bundle.putString("TrackInfoArtist", this.trackInfoArtist);
      bundle.putString("TrackInfoYear", this.trackInfoYear);
      bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      bundle.putString("TrackInfoDescription", this.trackInfoDescription);
      bundle.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
      bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
      bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      bundle.putString("StatusText", this.statusText);
   }

   /**
    * Binds AudioService with its START action and BIND_AUTO_CREATE (1), then the cache service.
    * The three local receivers are registered only if they are not already set, so repeated
    * onStart calls do not register twice. The UI is refreshed at once from whatever service is
    * still known.
    */
   @Override
   public void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if (!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         Intent intent = new Intent("com.mellazo.qsas.s3rawy.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.serviceConnection, 1);
      }

      if (!this.cacheBound) {
         this.cacheBound = this.bindService(new Intent("com.mellazo.qsas.s3rawy.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
      }

      if (this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED");
         filter.addAction("com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED");
         filter.addAction("com.mellazo.qsas.s3rawy.broadcast.TRACK_CHANGED");
         filter.addAction("com.mellazo.qsas.s3rawy.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if (this.setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mellazo.qsas.s3rawy.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if (this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mellazo.qsas.s3rawy.Audio44794.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mellazo.qsas.s3rawy.Audio44794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mellazo.qsas.s3rawy.Audio44794.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mellazo.qsas.s3rawy.Audio44794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mellazo.qsas.s3rawy.Audio44794.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      this.updatePlaybackUi();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding. It then stops
    * the cache sync, unbinds both services, and unregisters the receivers. The cached title and
    * seek bar views are dropped so they are looked up again later, and the refresh progress is
    * hidden.
    */
   @Override
   public void onStop() {
      super.onStop();
      if (this.playlistExpandable && !Audio44794_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      if (this.serviceBound || this.serviceBinding) {
         this.unbindService(this.serviceConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      if (this.cacheBound) {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
      }

      if (this.audioServiceReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.setRingtoneReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if (this.playlistManagerReceiver != null) {
         this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      this.titleView = null;
      this.seekBar = null;
      this.hideRefreshAction();
   }

   /**
    * A background of -1 leaves the controls bar color unchanged. The foreground color goes to
    * applyColorTheme, where -1 means take it from the toolbar theme.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      if (backgroundColor != -1) {
         this.accentColor = backgroundColor;
         LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(this.accentColor);
         }
      }

      this.applyColorTheme(foregroundColor);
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
         String action = intent.getAction();
         if (!"com.mellazo.qsas.s3rawy.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mellazo.qsas.s3rawy.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Turns the manager's broadcasts into playlist changes. LOADED and EXPANDED replace the
    * activity's playlist and apply the saved modes. NOT_LOADED falls back to expanding from the
    * resource arrays. An ERROR with status ERROR_EXPANDING hides the refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mellazo.qsas.s3rawy.Audio44794.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Whether the service adopts the new playlist is decided against the old playlist,
            // before it is replaced. A missing service, or one playing some other playlist, means
            // no adoption. A service with no playlist, or with this one, adopts. Adoption
            // therefore implies a non-null audioService below.
            boolean adoptPlaylist = true;
            if (Audio44794.this.audioService == null
                    || Audio44794.this.audioService.getPlaylist() != null
                    && !Audio44794.this.audioService.getPlaylist().isSamePlaylist(Audio44794.this.playlist)) {
               adoptPlaylist = false;
            }

            Playlist.RepeatMode repeatMode = Audio44794.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio44794.this.getShuffleMode();
            Playlist loaded = Audio44794_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               Audio44794.this.playlist = loaded;
               // The saved modes override any modes stored in the loaded file, so the indicators
               // and the playlist agree.
               Audio44794.this.playlist.repeatMode = repeatMode;
               Audio44794.this.playlist.shuffleMode = shuffleMode;
               Audio44794.this.syncServicePlaylist(Audio44794.this.playlist);
               Audio44794.this.refreshList();
               Audio44794.this.updateModeIndicators();
               // Loading saves the playlist again, whereas the EXPANDED branch relies on the
               // manager's own save after expanding.
               Audio44794.this.savePlaylist();
               if (adoptPlaylist) {
                  Audio44794.this.audioService.setPlaylist(Audio44794.this.playlist);
                  Audio44794.this.audioService.startPosition = 0;
               }

               Audio44794.this.updatePlaybackUi();
               if (Audio44794.this.audioService != null && Audio44794.this.isCurrentPlaylistPlaying()
                       && Audio44794.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Audio44794.this.startBlinking();
               }
            }
            return;
         }

         if ("com.mellazo.qsas.s3rawy.Audio44794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio44794.this.expandPlaylist();
            return;
         }

         if ("com.mellazo.qsas.s3rawy.Audio44794.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean adoptPlaylist = true;
            if (Audio44794.this.audioService == null
                    || Audio44794.this.audioService.getPlaylist() != null
                    && !Audio44794.this.audioService.getPlaylist().isSamePlaylist(Audio44794.this.playlist)) {
               adoptPlaylist = false;
            }

            Playlist.RepeatMode repeatMode = Audio44794.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio44794.this.getShuffleMode();
            Playlist expanded = Audio44794_PlaylistManager.getCurrentPlaylist();
            if (expanded != null) {
               Audio44794.this.playlist = expanded;
               Audio44794.this.playlist.repeatMode = repeatMode;
               Audio44794.this.playlist.shuffleMode = shuffleMode;
               Audio44794.this.syncServicePlaylist(Audio44794.this.playlist);
               Audio44794.this.refreshList();
               Audio44794.this.updateModeIndicators();
               if (adoptPlaylist) {
                  Audio44794.this.audioService.setPlaylist(Audio44794.this.playlist);
                  Audio44794.this.audioService.startPosition = 0;
               }
            }

            Audio44794.this.hideRefreshAction();
            return;
         }

         if (!"com.mellazo.qsas.s3rawy.Audio44794.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                 && "com.mellazo.qsas.s3rawy.Audio44794.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS");
            if (status != null) {
               switch (PlaylistStatus.valueOf(status)) {
                  case ERROR_EXPANDING:
                     Audio44794.this.hideRefreshAction();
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
    * Service broadcasts are ignored unless the service is on this activity's playlist. For state
    * changes, Preparing and Playing show the pause button, Stopped resets and may clear the title,
    * and Paused starts the blinking. The list redraws after every state change, so the highlighted
    * row follows the service.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!Audio44794.this.isCurrentPlaylistPlaying()) {
            return;
         }

         if ("com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.STATE");
            intent.getIntExtra("com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlaybackState.valueOf(state)) {
               case Preparing:
                  if (Audio44794.this.audioService != null) {
                     Audio44794.this.setTitleText(Audio44794.this.audioService.getNowPlayingText());
                  }
                  Audio44794.this.updatePlayPauseButtons(true);
                  Audio44794.this.hideTimeDisplay();
                  if (Audio44794.this.seekBar != null) {
                     Audio44794.this.seekBar.setProgress(0);
                  }
                  Audio44794.this.setCurrentTimeText("0:00");
                  break;
               case Stopped:
                  Audio44794.this.resetProgress();
                  Audio44794.this.updatePlayPauseButtons(false);
                  Audio44794.this.hideTimeDisplay();
                  // A stopped player clears the title only when it does not already show no_track.
                  if (Audio44794.this.statusText != null
                          && !Audio44794.this.statusText.equals(Audio44794.this.getString(R.string.no_track))) {
                     Audio44794.this.setTitleText("");
                  }
                  break;
               case Playing:
                  Audio44794.this.updatePlaybackUi();
                  Audio44794.this.updatePlayPauseButtons(true);
                  Audio44794.this.hideTimeDisplay();
                  break;
               case Paused:
                  Audio44794.this.updatePlayPauseButtons(false);
                  Audio44794.this.startBlinking();
                  break;
               default:
                  break;
            }

            RecyclerView.Adapter adapter = Audio44794.this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         if ("com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED".equals(action)) {
            if (Audio44794.this.seekBar != null) {
               // The seek position extra defaults to 0 when absent, and the time text follows it.
               int position = intent.getIntExtra("com.mellazo.qsas.s3rawy.extra.SEEK_POSITION", 0);
               Audio44794.this.seekBar.setProgress(position);
               Audio44794.this.setCurrentTimeText(TimeFormatter.format(position));
            }
            return;
         }

         if ("com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.NOW_PLAYING_TEXT");
            // An empty or missing text shows as no_track. A non-empty text is blanked when the
            // service is stopped and the title is not already no_track, which keeps a stopped
            // player from showing an old track name.
            if (text != null && text.length() != 0) {
               if (Audio44794.this.audioService != null && Audio44794.this.audioService.getState() == AudioService.PlaybackState.Stopped
                       && Audio44794.this.statusText != null
                       && !Audio44794.this.statusText.equals(Audio44794.this.getString(R.string.no_track))) {
                  text = "";
               }
            } else {
               text = Audio44794.this.getString(R.string.no_track);
            }

            Audio44794.this.setTitleText(text);
            return;
         }

         if (!"com.mellazo.qsas.s3rawy.broadcast.TRACK_CHANGED".equals(action)
                 && "com.mellazo.qsas.s3rawy.broadcast.ERROR".equals(action)) {
            // An error message is shown in the title line. A null message leaves the title as it
            // is.
            String message = intent.getStringExtra("com.mellazo.qsas.s3rawy.extra.ERROR_MESSAGE");
            if (message != null) {
               Audio44794.this.setTitleText(message);
            }
         }
      }
   }

   // Brings the cache states of the playlist's tracks in line with the files and the player.
   final class CacheSyncTask extends AsyncTask {
      /**
       * Set before execute. The task reads the playlist, the services and isCachedFilePresent
       * through this reference on its background thread.
       */
      Audio44794 activity;

      @Override
      protected final Object doInBackground(Object... params) {
         Playlist list = this.activity.playlist;
         AudioService audioService = this.activity.audioService;
         boolean changed = false;
         if (list != null && this.activity.audioCacheService != null) {
            boolean cacheUsable = isExternalStorageMounted();
            boolean canDownload = NetworkState.isWifi();
            if (audioService != null) {
               boolean samePlaylist = list.isSamePlaylist(audioService.getPlaylist());
               // When the service is playing another playlist, a placeholder from
               // AudioItem.empty() stands in for the current item, so no row here is treated as
               // the playing one.
               AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
               int count = list.size();
               changed = false;
               for (int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem track = list.getItem(index);
                  if (track != null) {
                     String uri = track.uri;
                     boolean isCurrent = track.isSameAs(currentItem);
                     if (this.activity.audioCacheService.hasItem(uri)) {
                        CacheItem cached = this.activity.audioCacheService.getItem(uri);
                        // A pinned entry stays pinned only while storage is mounted and its file
                        // still exists.
                        if (cached.pinned) {
                           if (!(cacheUsable && this.activity.isCachedFilePresent(cached.fileName))) {
                              this.activity.audioCacheService.setPinned(uri, false);
                              changed = true;
                           }
                        } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                           if (cacheUsable && this.activity.isCachedFilePresent(cached.fileName)) {
                              this.activity.audioCacheService.setPinned(uri, true);
                           } else {
                              this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.CacheState state = cached.state;
                        // Queued downloads are restarted only on Wi-Fi, and only for remote tracks
                        // that are not live streams. A PLAYING or STREAMING mark on a track that
                        // is not the current one becomes STOPPED.
                        if (canDownload && state == CacheItem.CacheState.QUEUED) {
                           if (track.isRemote() && !track.type.isLiveStream()) {
                              this.activity.audioCacheService.downloadFile(track.uri);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                           this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track's entry mirrors the player: STREAMING or PLAYING while
                     // playing, and PAUSED while paused. In any other state the entry is left as
                     // it is.
                     if (samePlaylist && isCurrent) {
                        AudioCacheService service;
                        CacheItem.CacheState newState;
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              service = this.activity.audioCacheService;
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              service = this.activity.audioCacheService;
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if (!audioService.isPaused()) {
                              continue;
                           }
                           service = this.activity.audioCacheService;
                           newState = CacheItem.CacheState.PAUSED;
                        }

                        service.setStatus(uri, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               int count = list.size();
               changed = false;
               for (int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem track = list.getItem(index);
                  if (track != null) {
                     String uri = track.uri;
                     if (this.activity.audioCacheService.hasItem(uri)) {
                        CacheItem cached = this.activity.audioCacheService.getItem(uri);
                        if (cached.pinned) {
                           if (cacheUsable && this.activity.isCachedFilePresent(cached.fileName)) {
                              continue;
                           }
                           this.activity.audioCacheService.setPinned(uri, false);
                        } else {
                           if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (cacheUsable && this.activity.isCachedFilePresent(cached.fileName)) {
                              this.activity.audioCacheService.setPinned(uri, true);
                           } else {
                              this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         } else if (this.activity.playlist != null) {
            AudioCacheService cacheService = this.activity.audioCacheService;
         }

         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Runs on the UI thread. The list redraws only when the task was not cancelled, at least one
       * entry changed, and the list view exists.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
