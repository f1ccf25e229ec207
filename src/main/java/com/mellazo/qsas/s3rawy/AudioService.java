package com.mellazo.qsas.s3rawy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist in the background: assets from the playlist's asset folder, downloaded tracks
 * from the download cache, and the rest from the network. The screens start it with the actions
 * below and bind it to read its state; it reports every change with a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    static final String ACTION_START = "com.mellazo.qsas.s3rawy.audio.action.START";
    static final String ACTION_PLAY = "com.mellazo.qsas.s3rawy.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mellazo.qsas.s3rawy.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mellazo.qsas.s3rawy.audio.action.STOP";
    static final String ACTION_NEXT = "com.mellazo.qsas.s3rawy.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.mellazo.qsas.s3rawy.audio.action.PREVIOUS";

    static final String BROADCAST_STATE_CHANGED = "com.mellazo.qsas.s3rawy.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mellazo.qsas.s3rawy.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mellazo.qsas.s3rawy.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mellazo.qsas.s3rawy.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mellazo.qsas.s3rawy.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "com.mellazo.qsas.s3rawy.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mellazo.qsas.s3rawy.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.mellazo.qsas.s3rawy.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mellazo.qsas.s3rawy.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.mellazo.qsas.s3rawy.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mellazo.qsas.s3rawy.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.mellazo.qsas.s3rawy.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.mellazo.qsas.s3rawy.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mellazo.qsas.s3rawy.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.mellazo.qsas.s3rawy.extra.ERROR_MESSAGE";

    /** The name the screens' download cache is registered under in AudioCacheService. */
    static final String CACHE_FILENAME = "audio_cache.dat";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The playlist a playlist manager loaded last, handed over from its worker thread. */
    private static volatile Playlist loadedPlaylist;

    /**
     * Where the next track starts, in ms. It is used once, by the next track that is prepared.
     */
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private MediaPlayer mediaPlayer;
    private volatile Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;
    /** The track in the player, null while stopped. */
    private volatile AudioItem currentItem;
    /** True once the player has prepared currentItem, so position and duration are known. */
    private volatile boolean prepared;
    private volatile boolean streaming;
    private String nowPlayingText;
    private int playerType;
    /** Used only while the service has no playlist. */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoResume;
    /** The track a stop interrupted and where; played again with autoResume, it goes on there. */
    private AudioItem resumeItem;
    private int resumePosition;
    private int lastStartId;
    private PlaylistLoadReceiver loadReceiver;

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

    /**
     * The downloaded file of a track in the screens' download cache, null when it has none.
     */
    static String getCachedFile(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache == null || !item.isDownloadable()) {
            return null;
        }
        String path = cache.getFilePath(item.uri);
        return path.length() > 0 && new File(path).isFile() ? path : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        nowPlayingText = getString(R.string.no_track);
    }

    /**
     * The screens bind with START or with the PLAY intent they have just started, so the intent
     * is not acted on here.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        }
        // START needs nothing: the service just runs.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        cancelPlaylistLoad();
        releasePlayer();
        state = PlaybackState.Stopped;
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * The live object: the screens adopt it and change its modes.
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist with its current index. A track already playing goes on playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a prepared track is playing or paused, so that position and duration mean
     * something.
     */
    public boolean hasTrack() {
        return prepared;
    }

    /**
     * True when the current track plays from the network rather than from a local file.
     */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    /**
     * The track being played or paused, null while stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * In ms, -1 when no track is prepared.
     */
    public int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * In ms, -1 when no track is prepared or the player does not know it.
     */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
            broadcastPosition(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null ? list.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * With true, a track that was stopped part way goes on from there when it is played again;
     * with false it starts at startPosition.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * A PLAY naming a playlist the service does not hold has that playlist loaded first by its
     * manager, through the load intent; any other PLAY plays from the playlist held.
     */
    private void onPlay(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        cancelPlaylistLoad();
        Playlist list = playlist;
        if (playlistId != null && prefix != null && loadIntent != null
                && (list == null || !playlistId.equals(list.id))) {
            loadReceiver = new PlaylistLoadReceiver(playlistId, index, intent.getStringExtra(EXTRA_TITLE));
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadReceiver, filter);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                cancelPlaylistLoad();
                onPlaylistNotLoaded();
            }
        } else {
            play(index);
        }
    }

    /**
     * Plays the track at index, or with -1 the current track, or the first one in play order when
     * none is current. The paused current track resumes; the playing one goes on.
     */
    private void play(int index) {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            stopIfIdle();
            return;
        }
        if (index == -1) {
            index = list.getCurrentIndex();
        }
        if (index == -1 && list.next(Playlist.AdvanceReason.MANUAL)) {
            index = list.getCurrentIndex();
        }
        if (!list.isValidIndex(index)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            stopIfIdle();
            return;
        }
        list.setCurrentIndex(index);
        if (state != PlaybackState.Stopped && AudioItem.areSame(list.getItem(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack();
    }

    /**
     * Prepares the playlist's current track in a new player; onPrepared starts it.
     */
    private void startTrack() {
        Playlist list = playlist;
        AudioItem item = list.getCurrentItem();
        releasePlayer();
        currentItem = item;
        setNowPlayingText(item.title != null && item.title.length() > 0
                ? item.title : getString(R.string.no_title, item.uri));
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        mediaPlayer = player;
        setState(PlaybackState.Preparing);
        try {
            String cachedFile = getCachedFile(item);
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(list.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
                streaming = false;
            } else if (cachedFile != null) {
                player.setDataSource(cachedFile);
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            failPlayback();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if (player != mediaPlayer) {
            return;
        }
        prepared = true;
        int start = startPosition;
        if (autoResume && AudioItem.areSame(currentItem, resumeItem)) {
            start = resumePosition;
        }
        startPosition = 0;
        resumeItem = null;
        if (start > 0) {
            player.seekTo(start);
        }
        player.start();
        setState(PlaybackState.Playing);
        broadcastPosition(start);
    }

    /**
     * The playlist's repeat mode picks the next track; at the end of the list with repeat off the
     * service stops.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        Playlist list = playlist;
        if (list != null && list.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            startTrack();
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
            stopIfIdle();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (player == mediaPlayer) {
            failPlayback();
        }
        return true;
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
            broadcastPosition(mediaPlayer.getCurrentPosition());
        }
    }

    private void stop() {
        cancelPlaylistLoad();
        if (prepared) {
            resumeItem = currentItem;
            resumePosition = mediaPlayer.getCurrentPosition();
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopIfIdle();
    }

    /**
     * The track can't be played: the service reports it and stops.
     */
    private void failPlayback() {
        String title = nowPlayingText;
        releasePlayer();
        broadcastError(getString(R.string.unable_to_play, title));
        setState(PlaybackState.Stopped);
        stopIfIdle();
    }

    private void releasePlayer() {
        prepared = false;
        currentItem = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * A stopped service stops itself, unless a newer start has come in; it lives on while bound.
     */
    private void stopIfIdle() {
        if (state == PlaybackState.Stopped && loadReceiver == null) {
            stopSelf(lastStartId);
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            list.playerState = newState;
        }
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
            if (newState == PlaybackState.Stopped) {
                notificationManager.cancel(NOTIFICATION_ID);
            }
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    /**
     * A tap opens the playlist's screen, whose class name is the playlist's id.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        Playlist list = playlist;
        if (list != null && list.id != null) {
            Intent intent = new Intent().setClassName(this, list.id)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void cancelPlaylistLoad() {
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    private void onPlaylistNotLoaded() {
        broadcastError(getString(R.string.error_playlist_not_loaded));
        stopIfIdle();
    }

    /**
     * Waits for the answer of the manager that loads the playlist of a PLAY.
     */
    private class PlaylistLoadReceiver extends BroadcastReceiver {

        private final String playlistId;
        private final int index;
        private final String title;

        PlaylistLoadReceiver(String playlistId, int index, String title) {
            this.playlistId = playlistId;
            this.index = index;
            this.title = title;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            cancelPlaylistLoad();
            Playlist loaded = loadedPlaylist;
            if (intent.getAction().endsWith("broadcast.PLAYLIST_LOADED")
                    && loaded != null && playlistId.equals(loaded.id)) {
                setPlaylist(loaded);
                play(trackIndex(loaded));
            } else {
                onPlaylistNotLoaded();
            }
        }

        /**
         * The index the PLAY named, or when the loaded list has another track there, the track
         * with the PLAY's title.
         */
        private int trackIndex(Playlist loaded) {
            AudioItem item = loaded.getItem(index);
            if (title == null || (item != null && title.equals(item.title))) {
                return index;
            }
            for (int i = 0; i < loaded.size(); i++) {
                if (title.equals(loaded.getItem(i).title)) {
                    return i;
                }
            }
            return index;
        }
    }
}
