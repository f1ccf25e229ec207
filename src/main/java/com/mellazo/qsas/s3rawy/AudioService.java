package com.mellazo.qsas.s3rawy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist in the background.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /** The playlist a playlist manager loaded last, handed over from its worker thread. */
    private static volatile Playlist loadedPlaylist;

    /**
     * Called by a playlist manager on its worker thread with a fresh playlist it loaded, before it
     * broadcasts PLAYLIST_LOADED.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Called by a playlist manager on its worker thread with the playlist it has just expanded
     * into a new one, before it broadcasts PLAYLIST_EXPANDED.
     */
    static void onPlaylistExpanded(Playlist source) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
