/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. It records progress as a PlaylistStatus in private
 * SharedPreferences, so other components can poll it through the static readStatus helpers. LOAD
 * and EXPAND replace the static currentPlaylist, and SAVE writes that playlist to a file. EXPAND
 * needs currentPlaylist to be set first, by an earlier LOAD or by setCurrentPlaylist. CANCEL is
 * handled on the main thread in onStartCommand, which flags the file store or expander in flight
 * so the worker reports a cancelled status.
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

public class Audio44788_PlaylistManager extends IntentService {

   private static final String PACKAGE = "com.mellazo.qsas.s3rawy";
   /**
    * Action and broadcast names all start with this prefix, which getActionPrefix exposes. Extras
    * use the shorter EXTRA_PREFIX, which lacks the Audio44788 segment, so receivers must match the
    * exact strings.
    */
   private static final String ACTION_PREFIX = PACKAGE + ".Audio44788.PlaylistManager.";

   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   /**
    * Status is kept in this preferences file under the STATUS key, so it outlives the service
    * instance and any ContextWrapper can read it.
    */
   private static final String PREF_NAME = PACKAGE + ".Audio44788.PlaylistManager";

   private static final String PREF_FIELD_STATUS = "STATUS";

   private static final String EXTRA_PREFIX = PACKAGE + ".PlaylistManager.extra.";

   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

   private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
   private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

   /**
    * Static, so it is shared across service instances and with callers through getCurrentPlaylist
    * and setCurrentPlaylist; LOAD and EXPAND write it on the worker thread.
    */
   private static Playlist currentPlaylist;

   private LocalBroadcastManager broadcastManager;

   /**
    * Volatile because onStartCommand and onDestroy read these on the main thread while
    * onHandleIntent replaces them on the worker thread; each load and each save creates a new
    * store.
    */
   private volatile Playlist.PlaylistFile store;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by CANCEL and never cleared, so any LOAD or EXPAND this instance handles afterwards
    * reports a cancelled status.
    */
   private volatile boolean cancelled;
   /**
    * In-memory copy of the persisted status; onDestroy and the broadcast extras use it.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
    * the stored string is not a constant name.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

      SharedPreferences prefs;

      PlaylistStatus pref = PlaylistStatus.UNKNOWN;

      prefs = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);

      if (prefs != null) {
         if (prefs.contains(PREF_FIELD_STATUS)) {
            pref = PlaylistStatus.valueOf(prefs.getString(PREF_FIELD_STATUS, PlaylistStatus.UNKNOWN.name()));
         }
      }

      return pref;
   }

   static boolean isExpanding(ContextWrapper contextWrapper) {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts here and in isSavingOrExpanding, so both answer true during an expand.
    */
   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);

      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);

      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A max age of 0 turns off the freshness check in loadPlaylist, so this intent accepts a file
    * of any age; an intent without this extra falls back to one day (86400 * 1000 = 86,400,000
    * ms).
    */
   static Intent createLoadIntent(Context context, String filename) {

      Intent intent = new Intent(ACTION_LOAD, null, context, Audio44788_PlaylistManager.class);

      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      return intent;
   }

   public Audio44788_PlaylistManager() {
      super("Audio44788_PlaylistManager");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A store is left untouched while status is SAVING, so a save in progress is not marked
      // cancelled; otherwise a running or pending load and expander are cancelled.
      if (status != PlaylistStatus.SAVING && store != null) {
         if (store.isRunning() || store.isPending()) {
            store.state = Playlist.PlaylistFile.FileState.CANCELLED;
         }
      }

      if (expander != null && (expander.isRunning() || expander.isPending())) {
         expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {

      if (intent != null) {
         String action = intent.getAction();

         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;

            if (store != null) {
               store.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }

            stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // Written before any work starts, so pollers see LOADING as soon as the worker picks
            // up the intent.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400 * 1000);

            if (filename != null && !"".equals(filename)) {
               Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

               // Cancellation is checked before the result, so a playlist that finished loading
               // just as CANCEL arrived is discarded and not made current.
               if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null) {
                  if (playlist != null)
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                     currentPlaylist = playlist;
                     broadcast.putExtra(EXTRA_FILENAME, filename);
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(broadcast);
                  }
               }
               else {
                  // The status sent here is whatever loadPlaylist left. For example, a file two
                  // days old under the default one-day limit gives STALE; a store that failed
                  // without an exception leaves LOADING.
                  Intent broadcast = new Intent();

                  broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcast.putExtra(EXTRA_STATUS, status.name());
                  broadcast.putExtra(EXTRA_FILENAME, filename);

                  broadcastManager.sendBroadcast(broadcast);
               }
            }
            else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion always starts from the current playlist; with none it fails with
            // ERROR_EXPANDING and no filename or id.
            final Playlist oldPlaylist = currentPlaylist;

            if (oldPlaylist != null) {
               final String playlistId = oldPlaylist.id;

               // Each resource id defaults to 0 when the extra is missing, and getStringArray then
               // throws Resources.NotFoundException.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes the empty check. savePlaylist then rejects it, so the
               // expand succeeds but is followed by an ERROR_SAVING broadcast.
               final boolean saveAfterExpanding = !"".equals(filename)&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               Playlist expandedPlaylist = null;

               if (cancelled) {
                  // Just in case cancel intent arrives before the expander has actually started
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, oldPlaylist.id);
                  return;
               }
               else if (oldPlaylist != null) {

                  Resources resources = getResources();

                  if (resources != null) {
                     // The expander is built from the old playlist's id and name and stored in the
                     // field, so CANCEL or onDestroy can reach it while expand runs.
                     expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

                     if (expander != null) {
                        String[] filesArray = resources.getStringArray(filesResId);
                        String[] titlesArray = resources.getStringArray(titlesResId);
                        String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                        String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                        // Copies the playlist modes from the old playlist onto the expander
                        // before tracks are added and build() is called.
                        expander.expansionMode = oldPlaylist.expansionMode;
                        expander.shuffleMode = oldPlaylist.shuffleMode;
                        expander.repeatMode = oldPlaylist.repeatMode;

                        expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                     }
                  }
               }

               // Checked before the result, so an expansion cancelled part-way reports
               // CANCELLED_EXPANDING even if build() returned a playlist.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (expandedPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is told about the old playlist before currentPlaylist is
                  // replaced.
                  AudioService.onPlaylistExpanded(oldPlaylist);

                  if (expandedPlaylist != null)
                  {
                     Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                     currentPlaylist = expandedPlaylist;
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     broadcastManager.sendBroadcast(broadcast);
                  }

                  // The save happens after the EXPANDED broadcast, so status moves on from
                  // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) {
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
               else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This local shadows the static field of the same name and reads the playlist that the
            // last LOAD or EXPAND set.
            Playlist currentPlaylist = Audio44788_PlaylistManager.getCurrentPlaylist();

            savePlaylist(currentPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
         }
      }
   }

   /**
    * Sets FRESH and returns the playlist only if the file's timestamp is within maxAgeMillisecs.
    * Example: limit 86,400,000 and a file saved an hour ago gives age 3,600,000, so FRESH. A
    * future timestamp gives a negative age and counts as STALE unless the limit is 0 or less.
    * NOT_FOUND and ERROR_LOADING come from the exceptions. A cancelled or failed store returns
    * null and leaves the status unchanged.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist playlist = null;

      store = new Playlist.PlaylistFile();

      if (store != null) {
         try {
            // Taken before load, so the time spent reading the file does not add to the age.
            long now = System.currentTimeMillis();

            store.load(this, filename);

            if (!store.isCancelled() && !store.hasFailed()) {
               long lastModified = store.timestamp;
               long age = now - lastModified;

               if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                  playlist = store.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
               else {
                  setStatus(PlaylistStatus.STALE);
               }
            }
         }
         catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e1) {
            e1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      // A null playlist, a null or empty filename, or an IOException all fall through to
      // ERROR_SAVING and an error broadcast; only success returns early, after SAVED.
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);

         store = new Playlist.PlaylistFile(playlist);

         if (store != null) {
            try {
               store.save(this, filename);

               setStatus(PlaylistStatus.SAVED);

               broadcastSaved(filename);

               return;
            }
            catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * The field and the preference are updated together. commit() writes synchronously, so once
    * this returns, readStatus callers on other threads see the new value.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      writePref(PREF_FIELD_STATUS, status);
   }

   /**
    * Carries the current status name, so receivers can tell which kind of failure or cancellation
    * occurred; the filename and playlist id are added only when they are non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcast = new Intent();

      broadcast.setAction(BROADCAST_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_STATUS, status.name());

      if (filename != null) {
         broadcast.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcast);
   }

   private void writePref(String name, PlaylistStatus value) {

      SharedPreferences prefs;
      SharedPreferences.Editor editor;

      prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

      if (prefs != null) {

         editor = prefs.edit();

         if (editor != null) {
            editor.putString(name, value.name());
            editor.commit();
         }
      }
   }

   /**
    * Sent only after SAVED has been persisted, so a receiver that calls readStatus sees SAVED.
    */
   private void broadcastSaved(String filename) {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcast);
   }

   /**
    * Lets callers build the action and broadcast strings, which all start with this prefix.
    */
   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

}
