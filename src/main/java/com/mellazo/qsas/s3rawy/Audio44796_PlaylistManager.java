/*
 * Loads, expands and saves a playlist on the IntentService worker thread, choosing the work from
 * the action string of each queued intent. A load reads a file through Playlist.PlaylistFile and
 * checks its age. An expand builds a new playlist from four string-array resources through
 * Playlist.PlaylistExpander, and a save writes a playlist back to a file. Each step records its
 * PlaylistStatus in a volatile field and in private shared preferences, where the static helpers
 * read it, and reports its outcome through LocalBroadcastManager. The result is kept in a static
 * field shared across instances, and a cancel intent is handled in onStartCommand on the main
 * thread.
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

/**
 * Intents are handled one at a time on the worker thread, so load, expand and save never overlap
 * within one instance; only onStartCommand and onDestroy run on the main thread alongside them.
 */
public class Audio44796_PlaylistManager extends IntentService {
   // service actions
   private static final String ACTION_BASE =
         "com.mellazo.qsas.s3rawy.Audio44796.PlaylistManager.action.";
   private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
   private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
   private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
   private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
   
   // service extras
   private static final String EXTRAS_BASE =
         "com.mellazo.qsas.s3rawy.PlaylistManager.extra.";
   private static final String EXTRA_FILENAME = EXTRAS_BASE + "FILENAME";
   private static final String EXTRA_MAX_AGE_MILLSECS = EXTRAS_BASE + "MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID = EXTRAS_BASE + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRAS_BASE + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_BASE + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_BASE + "TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_BASE + "SAVE_AFTER_EXPANDING";
   private static final String EXTRA_PLAYLIST_ID = EXTRAS_BASE + "PLAYLIST_ID";
   private static final String EXTRA_STATUS = EXTRAS_BASE + "STATUS";
   
   // service broadcast actions
   private static final String ACTION_BROADCAST_BASE =
         "com.mellazo.qsas.s3rawy.Audio44796.PlaylistManager.broadcast.";
   private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED =
         ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = ACTION_BROADCAST_BASE + "ERROR";
   
   // shared preferences
   private static final String PREFS = "com.mellazo.qsas.s3rawy.Audio44796.PlaylistManager";
   /**
    * Key under which setStatus stores the enum name, and which readStatus parses back with
    * valueOf.
    */
   private static final String PREFS_STATUS = "STATUS";
   
   /**
    * Static, so every instance and the static accessors share it; a load or expand replaces it on
    * success, and expand and save read it, seeing null if nothing was loaded yet.
    */
   private static Playlist currentPlaylist;
   
   /**
    * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
    * volatile.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   /**
    * Set by a cancel intent on the main thread and read by onHandleIntent on the worker thread;
    * once set it stays set for the rest of this instance's life.
    */
   private volatile boolean cancelled;
   /**
    * Kept in a field, like expander below, so a cancel or onDestroy on the main thread can reach
    * the operation that is running.
    */
   private volatile Playlist.PlaylistFile loader;
   private volatile Playlist.PlaylistExpander expander;
   private LocalBroadcastManager broadcastManager;
   
   public Audio44796_PlaylistManager() {
      super("Audio44796_PlaylistManager");
   }

   /**
    * Creates an intent that loads the playlist with the given filename.
    * The max age of 0 accepts the file whatever its age.
    */
   static Intent createLoadIntent(Context context, String filename) {
      // Explicit intent aimed at this service, carrying the load action.
      Intent intent = new Intent(ACTION_LOAD, null, context,
            com.mellazo.qsas.s3rawy.Audio44796_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLSECS, 0L);
      return intent;
   }

   /**
    * Returns the loaded playlist or null, and sets FRESH, STALE, NOT_FOUND or ERROR_LOADING; if
    * the loader reports cancelled or failed, it returns null and the status stays LOADING. With
    * the default max age of 86,400,000 ms, a file stamped 90,000,000 ms before now has an age over
    * the limit, so the status becomes STALE and null comes back.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist result = null;
      loader = new Playlist.PlaylistFile();
      if (loader != null) {
         PlaylistStatus newStatus;
         try {
            // Captured before load, so the age is measured from when loading began, not after the
            // read finished.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
               // A timestamp later than now gives a negative age, which is accepted only when no
               // max age applies.
               long fileAge = now - loader.timestamp;
               // a max age of 0 or less means the file never gets stale
               if (maxAgeMillisecs <= 0 ||
                     (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
                  result = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService hears of the playlist before onHandleIntent sends the loaded
                  // broadcast.
                  AudioService.onPlaylistLoaded(result);
               } else {
                  setStatus(PlaylistStatus.STALE);
               }
            }
            return result;
         } catch (FileNotFoundException e) {
            newStatus = PlaylistStatus.NOT_FOUND; 
         } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
         }
         // Reached only through an exception, since the try block always returns on its own.
         setStatus(newStatus);
      }
      return result;
   }
   
   /**
    * EXPANDING counts as loading here and as saving in isSavingOrExpanding, since an expand may end in a
    * save.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }
   
   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }
   
   /**
    * Returns UNKNOWN when the key was never written; valueOf needs a name stored by writeStatus,
    * and any other string makes it throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs =
            context.getSharedPreferences(
                  com.mellazo.qsas.s3rawy.Audio44796_PlaylistManager.PREFS,
                  Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(com.mellazo.qsas.s3rawy.Audio44796_PlaylistManager.PREFS_STATUS)) {
         String statusName = prefs.getString(
               com.mellazo.qsas.s3rawy.Audio44796_PlaylistManager.PREFS_STATUS,
               PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(statusName);
      }
      return status;
   }
   
   /**
    * Returns the preferences name followed by a dot.
    */
   public static String getActionPrefix() {
      return PREFS + '.';
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
      currentPlaylist = newCurrentPlaylist;
   }
   
   /**
    * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
    * error broadcast, as an IOException from the save does. Success sets SAVED and broadcasts the
    * filename.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistFile(playlist);
         if (loader == null) {
            return;
         }
         try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
   
   /**
    * Keeps the field and the preferences in step; commit in writeStatus blocks, so other
    * components reading preferences see the new status once this returns.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      writeStatus(PREFS_STATUS, status);
   }
   
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Sends the status set just before the call, so callers must call setStatus first.
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }
   
   private void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }
   
   private void writeStatus(String name, PlaylistStatus status) {
      SharedPreferences prefs =
            getSharedPreferences(
                  com.mellazo.qsas.s3rawy.Audio44796_PlaylistManager.PREFS,
                  Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(name, status.name());
            // commit writes synchronously on the worker thread; its boolean result is not checked.
            editor.commit();
         }
      }
   }
   
   @Override
   public void onCreate() {
      super.onCreate();
      // Every broadcast goes through this manager, so it must be set before any intent is handled.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Cancel is handled here because a queued intent would only reach onHandleIntent after the
      // running load or expand ended.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         cancelled = true;
         if (loader != null) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
         }
         if (expander != null) {
            expander.cancel();
         }
         // The cancel intent is still passed to super below and queued; its branch in
         // onHandleIntent does nothing.
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }
   
   /**
    * Cancels a running load or expand when the service is destroyed;
    * a running save is not cancelled.
    */
   @Override
   public void onDestroy() {
      // Only the loader is spared during SAVING; the expander below is cancelled whatever the
      // status.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
         }
      }
      if (expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
      super.onDestroy();
   }
   
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = 
                  intent.getLongExtra(EXTRA_MAX_AGE_MILLSECS, 86400000L);
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            } else {
               Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
               // Checked before the null test because a cancelled load also returns null and would
               // otherwise be reported as not loaded.
               if (cancelled || (loader != null && loader.isCancelled()) ||
                     (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else if (playlist == null) {
                  Intent intent2 = new Intent();
                  intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  intent2.addCategory(Intent.CATEGORY_DEFAULT);
                  intent2.putExtra(EXTRA_STATUS, status.name());
                  intent2.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(intent2);
               } else if (playlist != null) {
                  Intent intent2 = new Intent();
                  intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                  intent2.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = playlist;
                  intent2.putExtra(EXTRA_FILENAME, filename);
                  intent2.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                  broadcastManager.sendBroadcast(intent2);
               }
            }
         } else if (ACTION_EXPAND.equals(action)) {
            // Expands whatever currentPlaylist holds at this moment; with none loaded, it ends
            // below in ERROR_EXPANDING with no playlist id.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            boolean saveAfterExpanding;
            String filename;
            String playlistId = null;
            if (playlist != null) {
               playlistId = playlist.id;
               // Missing resource extras default to 0, which is not a valid resource id, so
               // getStringArray throws Resources.NotFoundException for them.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               filename = intent.getStringExtra(EXTRA_FILENAME);
               // An empty filename disables the save, but a null one passes this test and then
               // fails in savePlaylist with ERROR_SAVING.
               saveAfterExpanding = !"".equals(filename) &&
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               Playlist newPlaylist = null;
               // Catches a cancel that arrived before this intent started, so no expander is
               // built.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
               } else if (playlist != null) {
                  Resources r = getResources();
                  if (r != null) {
                     expander = 
                           new Playlist.PlaylistExpander(playlist.id, playlist.name);
                     if (expander != null) {
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResID);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);
                        // The playlist modes are copied so the expanded playlist keeps
                        // them.
                        expander.expansionMode = playlist.expansionMode;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;
                        newPlaylist = expander.expand(files, titles, descriptions,
                              trackTypes).build();
                     }
                  }
               }
               // Only the early-cancel branch above sets this status in this run, so that case has
               // already sent its error broadcast.
               if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                  // already reported above
               } else if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else {
                  if (newPlaylist != null) {
                     setStatus(PlaylistStatus.EXPANDED);
                     // AudioService receives the playlist as it was before expanding;
                     // currentPlaylist is replaced with the new one just after.
                     AudioService.onPlaylistExpanded(playlist);
                     if (newPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        intent2.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        broadcastManager.sendBroadcast(intent2);
                     }
                     // The expanded broadcast goes out first, then the status moves on to SAVING
                     // and then SAVED or ERROR_SAVING.
                     if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                     }
                  } else {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again on a valid request, or moves to ERROR_SAVING when
            // currentPlaylist or the filename is missing.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
         }
      }
   }
}
