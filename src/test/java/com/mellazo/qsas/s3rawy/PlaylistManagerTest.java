/*
 * Runs once for each of 18 screen numbers, loading the class "Audio<number>_PlaylistManager" by
 * name and driving it only through reflection. It calls the class's static getActionPrefix,
 * setCurrentPlaylist, getCurrentPlaylist, readStatus and createLoadIntent, and invokes
 * onHandleIntent on a manager instance. setUp clears the manager's current playlist, starts an
 * AppHost that serves a two-episode RSS feed, and records every local broadcast sent under the
 * manager's prefix. Tests send EXPAND, LOAD, SAVE and CANCEL intents built from that prefix. They
 * then check the status the manager stores, the broadcasts in order, and the current playlist.
 * tearDown destroys every service created and closes the host.
 */
package com.mellazo.qsas.s3rawy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Drives each of the 18 playlist managers through its jobs with intents as the screens send them.
 * The podcast entries of the playlists point at the stub web server on localhost:8089; the test
 * host serves that address in-process.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys are this fixed prefix plus a name and are the same for every manager, while
     * actions and broadcasts use each manager's own prefix.
     */
    private static final String EXTRA = "com.mellazo.qsas.s3rawy.PlaylistManager.extra.";
    /**
     * Two items, each with an audio enclosure; expectedTracks() expects a podcast entry to be
     * replaced by these two episodes, in this order, as FILE tracks.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
            + "<item><title>Episode 1</title><description>One</description>"
            + "<enclosure url=\"http://localhost:8089/audio/episode1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description>Two</description>"
            + "<enclosure url=\"http://localhost:8089/audio/episode2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    /**
     * The display name puts the screen number into each run's name, e.g. "Audio44406".
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        // Each number becomes one run, and the constructor receives it as its only argument.
        for (String screen : ("44404 44405 44406 44407 44408 44784 44785 44786 44787 44788 44789 44790 "
                + "44791 44792 44793 44794 44796 44797").split(" ")) {
            screens.add(new Object[] {screen});
        }
        return screens;
    }

    private final String screen;
    private final String owner;
    private final String file;
    private Class<? extends IntentService> manager;
    private String prefix;
    private Application app;
    private AppHost host;
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Every controller made by service(), kept so tearDown can destroy each one.
     */
    private final List<ServiceController<? extends IntentService>> services = new ArrayList<ServiceController<? extends IntentService>>();

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
        // The manager's class name and playlist ids are derived from this owner name.
        this.owner = "com.mellazo.qsas.s3rawy.Audio" + screen;
        this.file = "Audio" + screen + "_playlist.json";
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The manager class is found by name, so a missing manager for a listed screen fails in
        // setUp with ClassNotFoundException.
        manager = (Class<? extends IntentService>) Class.forName(owner + "_PlaylistManager");
        prefix = (String) call("getActionPrefix", new Class<?>[0]);
        // call() invokes with a null target, so setCurrentPlaylist is static; clearing it here
        // keeps a playlist from one run from showing up in the next.
        call("setCurrentPlaylist", new Class<?>[] {Playlist.class}, (Object) null);

        host = new AppHost();
        // A successful feed at this path is the default; failedFeedAndCancelEndTheExpansion
        // switches it to 404 and back.
        host.serve("/podcast.xml", 200, "application/rss+xml", FEED.getBytes("UTF-8"));

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Broadcast actions are the manager's prefix, then "broadcast.", then the name;
            // assertBroadcasts strips the same prefix back off.
            filter.addAction(prefix + "broadcast." + name);
        }
        // The default category is added so broadcasts carrying it still match, since each category
        // on an intent must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Services are destroyed in the order they were made, and the host is closed only after
        // that.
        for (ServiceController<? extends IntentService> service : services) {
            service.destroy();
        }
        host.close();
    }

    @Test
    public void expandSavesAndLoadShares() throws Exception {
        // Uses the context-based expander and sets name, owner and modes by field, so the test can
        // check that expanding keeps all of them.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.name = "Audio" + screen + "/playlist";
        template.ownerClassName = owner;
        template.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        template.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        call("setCurrentPlaylist", new Class<?>[] {Playlist.class}, template.build());
        IntentService service = service();

        // SAVE_AFTER_EXPANDING in expandIntent is why this one intent gives both an EXPANDED and a
        // SAVED broadcast and leaves the status at SAVED.
        handle(service, expandIntent(screen));
        assertEquals(PlaylistStatus.SAVED, status());
        assertBroadcasts("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(owner, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(file, broadcasts.get(1).getStringExtra(EXTRA + "FILENAME"));
        Playlist expanded = current();
        assertEquals(expectedTracks(), tracks(expanded));
        assertEquals(owner, expanded.id);
        // The template's name becomes the expanded playlist's folder.
        assertEquals("Audio" + screen + "/playlist", expanded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

        // Clearing the current playlist first makes the later assertNotSame and track check depend
        // on what LOAD read from the file.
        call("setCurrentPlaylist", new Class<?>[] {Playlist.class}, (Object) null);
        // 86400000 ms is one day, and the file written just before is well within that, so the
        // load is FRESH.
        handle(service, intent("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(PlaylistStatus.FRESH, status());
        assertBroadcasts("PLAYLIST_LOADED");
        assertEquals(file, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(owner, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // LOAD installs a new Playlist object read from the file, not the expanded one kept from
        // before.
        assertNotSame(expanded, current());
        assertEquals(expectedTracks(), tracks(current()));

        handle(service, intent("SAVE").putExtra(EXTRA + "FILENAME", "copy.json"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertBroadcasts("PLAYLIST_SAVED");
        // SAVE writes the current playlist under the file name it is given, here a second file.
        assertTrue(app.getFileStreamPath("copy.json").length() > 0);
    }

    @Test
    public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
        // Builds the playlist from the screen's own resource arrays without expanding podcasts, so
        // no feed request is made.
        Playlist playlist = new Playlist.PlaylistExpander(owner, "Audio" + screen + "/playlist")
                .fromResources(app, array("files"), array("titles"), array("descriptions"), array("types")).build();
        new Playlist.PlaylistFile(playlist).save(app, file);
        JSONObject json = new JSONObject(read(file));
        // Moves the saved timestamp back by two days, past the one-day default.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        write(file, json.toString());
        IntentService service = service();

        // Without a max age the manager allows one day.
        handle(service, intent("LOAD").putExtra(EXTRA + "FILENAME", file));
        assertEquals(PlaylistStatus.STALE, status());
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // A stale file is not installed as the current playlist.
        assertNull(current());

        // The screens' load intent turns the age check off.
        handle(service, (Intent) call("createLoadIntent", new Class<?>[] {Context.class, String.class}, app, file));
        assertEquals(PlaylistStatus.FRESH, status());
        assertBroadcasts("PLAYLIST_LOADED");
        // Loading with the age check off installs the same playlist that was saved, even with its
        // two-day-old timestamp.
        assertTrue(playlist.isSamePlaylist(current()));

        handle(service, intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // The file now exists but cannot be parsed, which gives ERROR_LOADING instead of
        // NOT_FOUND.
        write(file, "{ not json");
        handle(service, intent("LOAD").putExtra(EXTRA + "FILENAME", file));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertBroadcasts("PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    /** Every manager expands the arrays it is given; these use 44406's, which hold a podcast. */
    @Test
    public void failedFeedAndCancelEndTheExpansion() throws Exception {
        // An empty template, so the assertSame checks below show that neither a failed nor a
        // cancelled expansion replaces the current playlist.
        Playlist template = new Playlist.PlaylistExpander(owner, "Audio" + screen + "/playlist").build();
        call("setCurrentPlaylist", new Class<?>[] {Playlist.class}, template);
        host.serve("/podcast.xml", 404, "text/plain", new byte[0]);
        // Only one ERROR broadcast follows a 404 from the feed, with no EXPANDED or SAVED.
        handle(service(), expandIntent("44406"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertBroadcasts("ERROR");
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // A CANCEL reaches onStartCommand on the main thread while the worker reads the feed.
        host.serve("/podcast.xml", 200, "application/rss+xml", FEED.getBytes("UTF-8"));
        // Held requests get no response until releaseRequests, which keeps the worker inside the
        // feed read while the CANCEL arrives.
        host.holdRequests("/podcast.xml");
        // Counts feed requests before the expansion so that waitUntil can tell when the worker's
        // own request has arrived.
        int asked = host.requests("/podcast.xml");
        IntentService service = service();
        // The worker thread calls run() rather than handle(), so earlier broadcasts are cleared by
        // hand here.
        broadcasts.clear();
        FutureTask<Object> worker = new FutureTask<Object>(() -> run(service, expandIntent("44406")));
        new Thread(worker).start();
        // Waits until the worker has reached the feed request, so the CANCEL below lands during
        // the expansion and not before it.
        host.waitUntil("the feed request", () -> host.requests("/podcast.xml") > asked);
        service.onStartCommand(intent("CANCEL"), 0, 1);
        host.releaseRequests();
        // The worker is given up to 20 seconds after the release; a timeout fails the test.
        worker.get(20, TimeUnit.SECONDS);
        // The worker's broadcasts are posted to the main looper and delivered only when this
        // thread idles it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertBroadcasts("ERROR");
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertSame(template, current());

        // A CANCEL that comes before the expand is handled ends it there, reported once.
        IntentService cancelledFirst = service();
        // This CANCEL reaches a fresh service before any EXPAND; the handle() call that follows
        // clears the broadcasts list first, so the single ERROR below comes from the expansion
        // itself.
        cancelledFirst.onStartCommand(intent("CANCEL"), 0, 1);
        handle(cancelledFirst, expandIntent("44406"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertBroadcasts("ERROR");
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertSame(template, current());
    }

    private IntentService service() {
        // create() runs the service's onCreate; onStartCommand is called only where a test needs
        // it.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager).create();
        services.add(controller);
        return controller.get();
    }

    private Intent intent(String action) {
        // An explicit intent naming the manager class, with an action made of the manager's
        // prefix, "action.", and the job name.
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    private Intent expandIntent(String arrays) {
        // The arrays parameter picks whose resource arrays supply the tracks, while the file name
        // stays this screen's.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array(arrays, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(arrays, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(arrays, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(arrays, "types"))
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs the intent on this thread, as the worker would, and delivers the broadcasts it sent. */
    private void handle(IntentService service, Intent intent) throws Exception {
        broadcasts.clear();
        run(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object run(IntentService service, Intent intent) throws Exception {
        // onHandleIntent is protected, so it is reached by reflection; getDeclaredMethod on the
        // manager class finds it only if that class declares it itself.
        Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        return onHandleIntent.invoke(service, intent);
    }

    private Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = manager.getDeclaredMethod(name, types);
        method.setAccessible(true);
        // A null target means every method called through here must be static.
        return method.invoke(null, args);
    }

    private PlaylistStatus status() throws Exception {
        // readStatus takes a ContextWrapper, which Application is.
        return (PlaylistStatus) call("readStatus", new Class<?>[] {ContextWrapper.class}, app);
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist", new Class<?>[0]);
    }

    private void assertBroadcasts(String... names) {
        List<String> actions = new ArrayList<String>();
        for (Intent broadcast : broadcasts) {
            // Keeps only the broadcast name after the prefix, e.g. "PLAYLIST_SAVED".
            actions.add(broadcast.getAction().substring((prefix + "broadcast.").length()));
        }
        assertEquals(Arrays.asList(names), actions);
    }

    private int array(String kind) {
        return array(screen, kind);
    }

    private int array(String arrays, String kind) {
        // Looks up "Audio<arrays>_track_<kind>" among the app's array resources; getIdentifier
        // returns 0 when no such resource exists.
        return app.getResources().getIdentifier("Audio" + arrays + "_track_" + kind, "array", app.getPackageName());
    }

    /** The screen's tracks with the podcast entry replaced by the episodes of the feed. */
    private List<String> expectedTracks() {
        // The files, titles and types arrays are read in parallel by index, so they must be the
        // same length.
        String[] files = app.getResources().getStringArray(array("files"));
        String[] titles = app.getResources().getStringArray(array("titles"));
        String[] types = app.getResources().getStringArray(array("types"));
        List<String> tracks = new ArrayList<String>();
        for (int i = 0; i < files.length; i++) {
            // A podcast entry stands for the feed, so its place in the list is taken by the two
            // episodes FEED serves.
            if ("podcast".equals(types[i])) {
                tracks.add("FILE http://localhost:8089/audio/episode1.mp3 Episode 1");
                tracks.add("FILE http://localhost:8089/audio/episode2.mp3 Episode 2");
            } else {
                // Other entries keep their resource values, with the type upper-cased to match how
                // item.type is printed in tracks(), e.g. "ASSET track1.mp3 Track A".
                tracks.add(types[i].toUpperCase() + " " + files[i] + " " + titles[i]);
            }
        }
        return tracks;
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // Same "type uri title" form as expectedTracks(), so the two lists can be compared
            // directly.
            tracks.add(item.type + " " + item.uri + " " + item.title);
        }
        return tracks;
    }

    private String read(String name) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(name).toPath()), "UTF-8");
    }

    private void write(String name, String text) throws IOException {
        // FileOutputStream replaces any existing content, which the tests use to write an old
        // timestamp or broken JSON over a saved playlist.
        OutputStream out = new FileOutputStream(app.getFileStreamPath(name));
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
