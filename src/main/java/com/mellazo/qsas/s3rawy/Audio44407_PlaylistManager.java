/*
 * Runs playlist work on a background queue as an IntentService: LOAD reads a saved playlist file,
 * EXPAND builds a new playlist from four string-array resources, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so static helpers such as readStatus and isExpanding can query progress from
 * other components. Results go out as local broadcasts. The static loadedPlaylist carries a
 * playlist from one intent to the next, and IntentService handles those intents one at a time in
 * arrival order. A CANCEL intent is caught in onStartCommand, ahead of that queue, and marks
 * running work as cancelled.
 */
package com.mellazo.qsas.s3rawy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio44407_PlaylistManager
  extends IntentService
{
  /**
   * Intent actions this service handles and broadcast actions it sends all begin with the string
   * returned by getActionPrefix, so a receiver can match any of them on that prefix.
   */
  private static final String ACTION_LOAD = "com.mellazo.qsas.s3rawy.Audio44407.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.mellazo.qsas.s3rawy.Audio44407.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND = "com.mellazo.qsas.s3rawy.Audio44407.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "com.mellazo.qsas.s3rawy.Audio44407.PlaylistManager.action.CANCEL";
  private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mellazo.qsas.s3rawy.Audio44407.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mellazo.qsas.s3rawy.Audio44407.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mellazo.qsas.s3rawy.Audio44407.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mellazo.qsas.s3rawy.Audio44407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_BROADCAST_ERROR = "com.mellazo.qsas.s3rawy.Audio44407.PlaylistManager.broadcast.ERROR";
  /**
   * Extra keys use a shorter prefix without the Audio44407 segment, so getActionPrefix does not
   * match them. EXTRA_TRACKS_ID carries a playlist's id.
   */
  private static final String EXTRA_TRACKS_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_FILENAME = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.STATUS";
  /**
   * Name of the private SharedPreferences file that holds the last status under STATUS_KEY; it
   * outlives the service instance, so readStatus still sees the last status after the service
   * stops.
   */
  private static final String PLAYLIST_STATUS_FILE = "com.mellazo.qsas.s3rawy.Audio44407.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields,
   * while onHandleIntent replaces them on the IntentService worker thread.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by a CANCEL intent, and nothing in this class resets it, so any later LOAD or EXPAND
   * handled by this instance reports cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last value written by setStatus; broadcastError and the NOT_LOADED broadcast copy
   * it into EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Static, so it is shared by every instance. LOAD, EXPAND and setCurrentPlaylist replace it;
   * EXPAND and SAVE read it.
   */
  private static Playlist loadedPlaylist;
  
  public Audio44407_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super(com.mellazo.qsas.s3rawy.Audio44407_PlaylistManager.class.getSimpleName());
  }
  
  /**
   * A maximum age of 0 switches off the staleness check in loadPlaylist, so a file with any
   * timestamp is accepted. Pass the result to startService.
   */
  static Intent createLoadIntent(Context context, String playlistFilename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, com.mellazo.qsas.s3rawy.Audio44407_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFilename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    
    return intent;
  }
  
  /**
   * Returns a playlist only on the FRESH path. Returns null when the file reports cancelled or
   * failed (status stays LOADING), when it is too old (STALE), missing (NOT_FOUND) or unreadable
   * (ERROR_LOADING).
   */
  private Playlist loadPlaylist(String playlistFilename, long maxAgeInMilliseconds)
  {
    playlistFile = new Playlist.PlaylistFile();
    
    Playlist result = null;
    PlaylistStatus errorStatus = null;
    
    if (playlistFile != null)
      try
      {
        // Captured before load, so the age is measured from when loading began and excludes the
        // time spent reading.
        long absTime = System.currentTimeMillis();
        
        playlistFile.load(this, playlistFilename);
        
        if ((playlistFile.isCancelled()) || (playlistFile.hasFailed()))
          return result;
        // Example: absTime 100,000,000 and timestamp 10,000,000 give an age of 90,000,000 ms,
        // which is over a 86,400,000 ms limit, so the playlist is STALE. A timestamp later than
        // absTime gives a negative age, which is also rejected.
        long ageInMilliseconds = absTime - playlistFile.timestamp;
        
        // a positive maximum age rejects saved playlists that are too old
        if ((maxAgeInMilliseconds > 0L) && ((ageInMilliseconds < 0L) || (ageInMilliseconds > maxAgeInMilliseconds)))
        {
          setStatus(PlaylistStatus.STALE);
          
          return null;
        }
        result = playlistFile.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        
        // AudioService hears of the playlist here, before onHandleIntent stores it in
        // loadedPlaylist and sends the LOADED broadcast.
        AudioService.onPlaylistLoaded(result);
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so it has to be caught first. This
        // lets a missing file report NOT_FOUND instead of ERROR_LOADING.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
    if (errorStatus != null)
      setStatus(errorStatus);
    
    return result;
  }
  
  /**
   * Reads the preferences file, not the field, so it works without a running service instance and
   * returns UNKNOWN only when no status has ever been stored. The getString default is never used
   * because contains is checked first.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_STATUS_FILE, Context.MODE_PRIVATE);
    if (prefs != null)
      if (prefs.contains(STATUS_KEY))
      {
        String status = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        // setStatus stores name(), so the stored string round-trips through valueOf to the same
        // constant.
        result = PlaylistStatus.valueOf(status);
      }
    return result;
  }
  
  public static String getActionPrefix()
  {
    return "com.mellazo.qsas.s3rawy.Audio44407.PlaylistManager.";
  }
  
  /**
   * Lets other code supply the playlist that a later EXPAND or SAVE works on without a LOAD first.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
   * broadcast. On success the status becomes SAVED and SAVED is broadcast. An IOException falls
   * through to the same error path.
   */
  private void savePlaylist(Playlist playlist, String playlistFilename)
  {
    if ((playlist != null) && (playlistFilename != null) && (!"".equals(playlistFilename)))
    {
      // While the status is SAVING, onDestroy leaves playlistFile alone, so shutting the service
      // down does not cancel a save that is in progress.
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistFile(playlist);
      if (playlistFile == null)
        return;
      try
      {
        playlistFile.save(this, playlistFilename);
        setStatus(PlaylistStatus.SAVED);
        
        broadcastPlaylistSaved(playlistFilename);
        
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(playlistFilename, null);
  }
  
  /**
   * The field is written before the preferences, so broadcasts sent afterwards and readStatus
   * calls made afterwards agree.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatusPref(STATUS_KEY, status);
  }
  
  private void broadcastPlaylistSaved(String playlistFilename)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_FILENAME, playlistFilename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatusPref(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS_FILE, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      android.content.SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
      {
        prefsEditor.putString(key, status.name());
        // commit writes synchronously, unlike apply, so the status is stored before the next step
        // of the handler runs.
        prefsEditor.commit();
      }
    }
  }
  
  /**
   * EXTRA_STATUS tells receivers which failure occurred. The filename and id extras are added only
   * when they are non-null, so a receiver gets a missing extra rather than a null value.
   */
  private void broadcastError(String playlistFilename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, status.name());
    if (playlistFilename != null)
      intent.putExtra(EXTRA_FILENAME, playlistFilename);
    if (playlistId != null)
      intent.putExtra(EXTRA_TRACKS_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return loadedPlaylist;
  }
  
  /**
   * These checks read the stored status through readStatus, so any component with a context can
   * call them.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  public void onCreate()
  {
    super.onCreate();
    
    // Every broadcast helper uses broadcastManager. onCreate runs before any intent reaches
    // onHandleIntent, so it is set by then.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * File work is cancelled only when no save is under way. Expansion is cancelled whenever it is
   * pending or running.
   */
  public void onDestroy()
  {
    if (status != PlaylistStatus.SAVING)
    {
      if (playlistFile != null)
      {
        if ((playlistFile.isPending()) || (playlistFile.isRunning()))
          playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
    }
    if (playlistExpander != null)
    {
      if ((playlistExpander.isPending()) || (playlistExpander.isRunning()))
        playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String playlistFilename = null;
      
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // LOADING is stored first, so isLoadingOrExpanding returns true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        
        playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
        // 24 hours is 86,400,000 ms. createLoadIntent always supplies 0, so this default applies only to
        // intents built elsewhere.
        long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
        
        if ((playlistFilename != null) && (!"".equals(playlistFilename)))
        {
          Playlist playlist = loadPlaylist(playlistFilename, maxAgeInMilliseconds);
          // report a cancelled load instead of its result
          if ((!cancelled)
                  && ((playlistFile == null) || (!playlistFile.isCancelled()))
                  && ((playlistExpander == null) || (!playlistExpander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                // Assigned before sending, so receivers calling getCurrentPlaylist get this
                // playlist.
                loadedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastIntent.putExtra(EXTRA_TRACKS_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            }
            else
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFilename, null);
          }
        }
        else
        {
          // A missing or empty filename never reaches loadPlaylist and is reported as
          // ERROR_LOADING.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFilename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        // EXPANDING is stored before anything else, so isExpanding and isSavingOrExpanding report
        // true while the resources are read and the playlist is built.
        setStatus(PlaylistStatus.EXPANDING);
        
        // Expansion needs a playlist that an earlier LOAD or setCurrentPlaylist left behind.
        Playlist playlist = loadedPlaylist;
        String tracksId = null;
        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          tracksId = playlist.id;
          int filesResId = 0;
          int titlesResId = 0;
          int descriptionsResId = 0;
          int trackTypesResId = 0;
          boolean saveAfterExpanding = false;
          String savePlaylistFilename = null;
          
          // The four ids name string arrays that are read in parallel and passed together to
          // expand.
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename also passes the empty-string test, since "".equals(null) is false. If
          // the save flag is set, savePlaylist then reports ERROR_SAVING.
          saveAfterExpanding = (!("".equals(savePlaylistFilename))) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          
          Playlist expandedPlaylist = null;
          // Checked before any resource is read. The return skips the rest of the EXPAND branch.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Copies the source playlist's modes onto the expander, so the built playlist
                // keeps them.
                playlistExpander.expansionMode = playlist.expansionMode;
                playlistExpander.shuffleMode = playlist.shuffleMode;
                playlistExpander.repeatMode = playlist.repeatMode;
                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation of the expander is checked before the result, so a cancel reports
          // CANCELLED_EXPANDING even if a playlist was built.
          if ((playlistExpander != null) && (playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, tracksId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);

            if (expandedPlaylist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              // Replaced before the broadcast, so receivers and any later SAVE use the expanded
              // playlist.
              loadedPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_TRACKS_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to
            // SAVING to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, savePlaylistFilename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, tracksId);
          }
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);

        playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever loadedPlaylist holds at this point. A null playlist ends in ERROR_SAVING.
        savePlaylist(loadedPlaylist, playlistFilename);
      }
      else if (ACTION_CANCEL.equals(action)) {
      }
    }
  }
  
  /**
   * Runs on the main thread, so a CANCEL reaches the volatile fields while the worker thread is
   * still inside onHandleIntent. super.onStartCommand still queues the intent, and onHandleIntent
   * does nothing for CANCEL.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // cancelling is handled here, before the intent queue reaches onHandleIntent
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        
        if (playlistFile != null)
        {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (playlistExpander != null)
        {

            playlistExpander.cancel();
        }
        // stopSelf without an id asks the service to stop. onDestroy then cancels any expansion
        // still pending or running.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
