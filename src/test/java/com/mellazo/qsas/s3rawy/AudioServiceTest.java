/*
 * Drives AudioService under Robolectric. setUp creates the service, calls onBind with a START
 * intent and takes the instance out of the returned ServiceBinder. It also records every local
 * broadcast the service sends as "last word of the action, then extra" strings. Tests give the
 * service playlists of three tracks (asset, file and stream), then send PLAY, PAUSE, NEXT,
 * PREVIOUS and STOP intents through the controller's startCommand. After each intent they idle the
 * main looper so posted playback work and broadcasts land before the asserts. The last test also
 * runs playlist manager services by hand, so that a PLAY for another playlist loads it from a
 * saved file.
 */
package com.mellazo.qsas.s3rawy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Playlist ids: threeTracks() uses SCREEN unless told otherwise, and the last test saves a
     * playlist under SCREEN_44787 so the service gets a PLAY for a playlist it does not hold yet.
     */
    private static final String SCREEN = "com.mellazo.qsas.s3rawy.Audio44406";
    private static final String SCREEN_44787 = "com.mellazo.qsas.s3rawy.Audio44787";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Each broadcast as its action's last word and its extra. */
    private final List<String> events = new ArrayList<>();
    /**
     * Every DataSource handed to the media info provider, in order, so the last entry is the
     * source most recently set on a player.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Shared counter for start ids and PendingIntent request codes; send() and playFrom() both
     * pre-increment it, so each intent gets a distinct value.
     */
    private int startId;

    @Before
    public void setUp() {
        // Every data source is a 10 s track that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Recording the source here lets the first test check, through the last entry, whether
            // the player got a local file path or the URL.
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // An intent's categories must all appear in the filter for it to match, so adding the
        // default category lets broadcasts that carry it through as well as those without any.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Position broadcasts carry EXTRA_SEEK_POSITION as an int and are shown as that
                // number, or -2 if it cannot be read; every other broadcast concatenates its
                // state, text and error strings, and a missing one comes out as "null".
                String extra = intent.hasExtra(AudioService.EXTRA_SEEK_POSITION)
                        ? String.valueOf(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -2))
                        : intent.getStringExtra(AudioService.EXTRA_STATE) + intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT)
                        + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                // Removing those "null" pieces turns a TRACK_CHANGED with no extras into
                // "TRACK_CHANGED " with a trailing space, and a state broadcast into, e.g.,
                // "STATE_CHANGED Playing".
                events.add(action.substring(action.lastIndexOf('.') + 1) + " " + extra.replace("null", ""));
            }
        }, filter);
        // The screens bind with START and take the service from the binder.
        controller = Robolectric.buildService(AudioService.class).create();
        Intent start = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
        // onBind is called straight on the created service rather than through the controller, and
        // the tests then call methods on the instance held by the binder's serviceReference.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
    }

    @Test
    public void playPauseStopNextAndPreviousReportStatePositionAndText() throws Exception {
        service.setPlaylist(threeTracks());
        // Index 1 is Track B, the entry of type file whose path is a URL, which the service
        // reports as streaming; a first PLAY gives the five events below in exactly this order.
        send(play(1));
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Track B", "TRACK_CHANGED ", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing", "POSITION_CHANGED 0"), events);
        assertTrue(service.isPlaying() && service.hasTrack() && service.isStreaming());
        assertEquals(10000, service.getDuration());
        assertEquals("Track B", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playerState);

        // Idling the main looper for 3000 ms advances the shadow player's clock, so the position
        // read back is exactly 3000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(3000, service.getPosition());
        // Cleared so that the long expected list below starts with the seek's broadcast.
        events.clear();
        service.seekTo(5000);
        shadowOf(Looper.getMainLooper()).idle();
        send(new Intent(service.getPauseAction()));
        assertTrue(service.isPaused());
        // PLAY of the paused track resumes it where it was.
        send(play(-1));
        // The position is unchanged from the seek before the pause, so the PLAY with index -1
        // resumed the paused track instead of restarting it.
        assertEquals(5000, service.getPosition());
        send(new Intent(service.getNextAction()));
        assertEquals("Track C", service.getNowPlayingText());
        // Two PREVIOUS steps move from Track C to Track B and then to Track A.
        send(new Intent(service.getPreviousAction()));
        send(new Intent(service.getPreviousAction()));
        // The asset track plays from its file in the playlist's asset folder.
        assertEquals("Track A", service.getCurrentItem().title);
        assertFalse(service.isStreaming());
        send(new Intent(service.getStopAction()));
        // Resuming emits only position and Playing, with no Preparing or TRACK_CHANGED, while each
        // of the three track changes repeats the same five events as the first PLAY.
        assertEquals(Arrays.asList("POSITION_CHANGED 5000", "STATE_CHANGED Paused", "POSITION_CHANGED 5000",
                "STATE_CHANGED Playing",
                "NOW_PLAYING_TEXT_CHANGED Track C", "TRACK_CHANGED ", "STATE_CHANGED Preparing", "STATE_CHANGED Playing", "POSITION_CHANGED 0",
                "NOW_PLAYING_TEXT_CHANGED Track B", "TRACK_CHANGED ", "STATE_CHANGED Preparing", "STATE_CHANGED Playing", "POSITION_CHANGED 0",
                "NOW_PLAYING_TEXT_CHANGED Track A", "TRACK_CHANGED ", "STATE_CHANGED Preparing", "STATE_CHANGED Playing", "POSITION_CHANGED 0",
                "STATE_CHANGED Stopped"), events);
        assertTrue(service.isStopped());
        // After STOP the service reports a position of -1 and no current item.
        assertEquals(-1, service.getPosition());
        assertNull(service.getCurrentItem());

        // A track in the screens' download cache plays from its file.
        File downloaded = new File(app.getFilesDir(), "b.mp3");
        Files.write(downloaded.toPath(), new byte[] {1});
        // Maps Track B's URL to the one-byte file written above, so the next PLAY of index 1
        // should open that file instead of streaming.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFilePath("http://localhost:8089/b.mp3", downloaded.getAbsolutePath());
        AudioCacheService.putCache(AudioService.CACHE_FILENAME, cache);
        send(play(1));
        // putCache is static, so the entry is removed right after the PLAY to keep it from
        // reaching later tests.
        AudioCacheService.putCache(AudioService.CACHE_FILENAME, null);
        assertFalse(service.isStreaming());
        // The last source set on a player is the downloaded file's path, not the URL.
        assertEquals(DataSource.toDataSource(downloaded.getAbsolutePath()), sources.get(sources.size() - 1));
    }

    @Test
    public void trackEndFollowsRepeatModeAndPlayWithoutIndexTakesCurrentOrFirst() {
        // Indexed by RepeatMode ordinal, so it must follow the enum's declaration order: -1 means
        // playback stops after the last track, 2 means the same track plays again, and 0 means it
        // wraps to the first.
        int[] expected = {-1, 2, 0};
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist playlist = threeTracks();
            service.setPlaylist(playlist);
            service.setRepeatMode(mode);
            send(play(2));
            // Track C lasts 10000 ms, so 10001 ms is just enough for it to complete and for the
            // repeat rule to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10001));
            int next = expected[mode.ordinal()];
            assertEquals(mode.name(), next != -1, service.isPlaying());
            assertEquals(mode.name(), next != -1 ? playlist.getItem(next) : null, service.getCurrentItem());
            // Stopping before the next mode keeps each round starting from the same stopped state.
            send(new Intent(service.getStopAction()));
        }

        Playlist playlist = threeTracks();
        service.setPlaylist(playlist);
        // With no current track, a PLAY without an index starts at item 0.
        send(play(-1));
        assertSame(playlist.getItem(0), service.getCurrentItem());
        send(new Intent(service.getStopAction()));
        playlist.setCurrentIndex(1);
        // After setting the playlist's current index to 1, a PLAY without an index plays item 1
        // rather than item 0.
        send(play(-1));
        assertSame(playlist.getItem(1), service.getCurrentItem());
    }

    @Test
    public void playForAnotherPlaylistLoadsItThroughItsManagerFirst() throws Exception {
        // Saves a second playlist under another id to the file name that the 44787 manager's load
        // intent reads.
        new Playlist.PlaylistFile(threeTracks(SCREEN_44787)).save(app, "Audio44787_playlist.json");
        // The PLAY names index 1 with the title of the track that is now at index 2.
        send(playFrom(SCREEN_44787, Audio44787_PlaylistManager.getActionPrefix(),
                Audio44787_PlaylistManager.createLoadIntent(app, "Audio44787_playlist.json")).putExtra(AudioService.EXTRA_TITLE, "Track C"));
        // The service does not start playback itself; it starts the load intent through the
        // PendingIntent and waits for the manager.
        assertTrue(service.isStopped());
        // The manager's load intent is taken from the shadow application's started-service queue
        // and handled on this thread.
        Robolectric.buildService(Audio44787_PlaylistManager.class).create().get()
                .onHandleIntent(shadowOf(app).getNextStartedService());
        // Delivers the manager's broadcast to the service, which then switches playlists and
        // starts the track.
        shadowOf(Looper.getMainLooper()).idle();
        Playlist loaded = service.getPlaylist();
        assertEquals(SCREEN_44787, loaded.id);
        assertTrue(service.isPlaying());
        // The service played item 2, the track titled "Track C", even though the PLAY asked for
        // index 1, so it matched the track by its title.
        assertSame(loaded.getItem(2), service.getCurrentItem());

        // A playlist its manager finds no file of is reported, and the track playing goes on.
        send(playFrom(SCREEN, Audio44406_PlaylistManager.getActionPrefix(),
                Audio44406_PlaylistManager.createLoadIntent(app, "Audio44406_playlist.json")));
        // Cleared after the PLAY so that only the events caused by the failed load are checked.
        events.clear();
        Robolectric.buildService(Audio44406_PlaylistManager.class).create().get()
                .onHandleIntent(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR Unable to load the playlist."), events);
        // The loaded playlist stays the service's playlist and keeps playing after the error.
        assertSame(loaded, service.getPlaylist());
        assertTrue(service.isPlaying());
    }

    private Playlist threeTracks() {
        return threeTracks(SCREEN);
    }

    private Playlist threeTracks(String id) {
        // The four parallel arrays are files, titles, descriptions and types; the expander takes
        // the playlist id and an asset folder, and the asset track is looked up in that folder.
        return new Playlist.PlaylistExpander(id, "Audio44406/playlist_3").expand(
                new String[] {"track1.mp3", "http://localhost:8089/b.mp3", "http://localhost:8089/c"},
                new String[] {"Track A", "Track B", "Track C"},
                new String[] {"", "", ""},
                new String[] {"asset", "file", "stream"}).build();
    }

    private Intent play(int index) {
        // An index of -1 stands for "no index", which makes the service resume or pick the current
        // or first track, as the tests above show.
        return new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, index);
    }

    /** A PLAY of the track at 1 as the screens' "download and play" sends it. */
    private Intent playFrom(String playlistId, String managerPrefix, Intent loadIntent) {
        // Each PendingIntent gets a new request code from startId, so the two load intents in the
        // last test stay separate.
        return play(1).putExtra(AudioService.EXTRA_PLAYLIST_ID, playlistId)
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, managerPrefix)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, ++startId, loadIntent, 0));
    }

    private void send(Intent intent) {
        // Start flags are 0 and the start id is new for each call.
        controller.withIntent(intent).startCommand(0, ++startId);
        // Idling runs the work the service posted to the main looper and delivers its broadcasts
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
