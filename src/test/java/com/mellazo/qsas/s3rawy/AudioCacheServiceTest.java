/*
 * setUp starts a local server whose handler picks its answer by path, and registers a receiver
 * that records the cache's and downloader's local broadcasts. Each test starts a cache service and
 * hands it intents by calling onStartCommand directly. await then loops: it starts any service
 * those intents asked for, idles the main looper so broadcasts are delivered, and checks a
 * condition over the recorded broadcasts, the notification progress or the files. The release
 * latch is shared between the test thread and the server thread that holds the slow file's last
 * part. tearDown frees that thread, unregisters the receivers, destroys every service the test
 * built and stops the server.
 */
package com.mellazo.qsas.s3rawy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The download cache through AudioCacheService's intents and API. A local HttpServer serves the
 * files; the services AudioCacheService starts (FileDownloader and the cache file services) are
 * started for real, so their work runs on their own threads as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix of the app's action and extra names.
     */
    private static final String P = "com.mellazo.qsas.s3rawy.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    /**
     * 3000 bytes, the body of every file except the slow one.
     */
    private static final int SMALL = 3000;
    /**
     * 3 << 20 = 3145728 bytes (3 MiB); the server holds back the last 524288 bytes of this body,
     * so a download stays in progress until the test counts release down.
     */
    private static final int SLOW = 3 << 20;

    /**
     * tearDown also counts it down, so no handler thread is still waiting after the test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Filled only when the main looper runs LocalBroadcastManager's deliveries, which await and
     * the idle calls do.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ServiceController<? extends Service>> controllers = new ArrayList<>();
    /**
     * One instance per class name, as the system keeps one instance of a service; later intents
     * for the same class reuse it.
     */
    private final Map<String, Service> workers = new HashMap<>();
    /**
     * Each entry is "progress/max" read from the download notification when a PROGRESS broadcast
     * arrives, e.g. "3000/3000".
     */
    private final List<String> progress = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver recorder;
    private BroadcastReceiver progressRecorder;
    /**
     * Counts up across every onStartCommand made by runStartedServices, so each call gets a new
     * start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The default executor runs handlers on the server's one dispatch thread, so a slow
        // response held on the latch would also stall the requests for other files.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();

        broadcastManager = LocalBroadcastManager.getInstance(app);
        recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        progressRecorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The notification is read when the broadcast arrives, so each entry shows the
                // progress as it was at that broadcast.
                Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        // Broadcasts that carry the default category match this filter only if it lists that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        broadcastManager.unregisterReceiver(recorder);
        broadcastManager.unregisterReceiver(progressRecorder);
        // Destroying the services removes their broadcast receivers, which would otherwise answer
        // the next test's broadcasts.
        for (ServiceController<? extends Service> controller : controllers) {
            controller.destroy();
        }
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        // A 404 with length -1 sends no body; the test expects its ERROR message to contain "404".
        if (path.equals("/missing.mp3")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // /page.mp3 comes back as HTML, so the download should end in ERROR naming "text/html";
        // every other path is served as audio.
        exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
        int length = path.equals("/slow.mp3") ? SLOW : SMALL;
        exchange.sendResponseHeaders(200, length);
        try (OutputStream out = exchange.getResponseBody()) {
            // For SLOW, 3145728 - 524288 = 2621440 bytes go out first and are flushed, so the
            // client sees progress while the rest waits.
            if (length == SLOW) {
                // all but the last half MiB, then wait for the test to let the rest go
                out.write(new byte[SLOW - (1 << 19)]);
                out.flush();
                try {
                    // After 20 s without a release the rest is sent anyway.
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // If interrupted, the handler returns with the body short; try-with-resources
                    // still closes the stream.
                    return;
                }
                out.write(new byte[1 << 19]);
            } else {
                out.write(new byte[length]);
            }
        }
    }

    private String url(String path) {
        // The server's real port, picked at random when it was bound to port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService startCache() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // Kept so tearDown destroys it.
        controllers.add(controller);
        // Only the first call registers it, so each PROGRESS broadcast adds one entry even when a
        // test starts a second cache service.
        if (controllers.size() == 1) {
            // after the service's own receiver, so the notification shows the progress already
            IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(progressRecorder, filter);
        }
        return controller.get();
    }

    private static Intent download(String url) {
        // The URL is both what is downloaded and the key that the status broadcasts and getItem
        // use.
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM_URI, url);
    }

    /** Starts the services asked for since the last call, one instance per class. */
    private void runStartedServices() throws Exception {
        // Drains the queue of intents that ShadowApplication recorded from startService calls; a
        // service started inside the loop can queue more, and those are run as well.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            Service service = workers.get(name);
            if (service == null) {
                ServiceController<? extends Service> controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                controllers.add(controller);
                service = controller.get();
                workers.put(name, service);
            }
            // Called directly because Robolectric records started services but does not run them.
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * The sleep between rounds gives the services' worker threads and the server time to move on.
     */
    private void await(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            runStartedServices();
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails with the message once 20 s have passed and the condition still does not hold.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private List<Intent> received(String action) {
        List<Intent> ret = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matches by suffix, so callers can pass a short name such as "ERROR" or
            // "broadcast.LOADED".
            if (intent.getAction().endsWith(action)) {
                ret.add(intent);
            }
        }
        return ret;
    }

    /** The states STATUS_CHANGE announced for key, repeats left out. */
    private List<String> states(String key) {
        List<String> ret = new ArrayList<>();
        for (Intent intent : received("AudioCache.broadcast.STATUS_CHANGE")) {
            String state = intent.getStringExtra(P + "extra.STATUS");
            // Only a repeat of the state just before is dropped: QUEUED, QUEUED, DOWNLOADING gives
            // QUEUED, DOWNLOADING.
            if (key.equals(intent.getStringExtra(P + "extra.FILE")) && (ret.isEmpty() || !ret.get(ret.size() - 1).equals(state))) {
                ret.add(state);
            }
        }
        return ret;
    }

    private boolean reached(String key, String state) {
        return states(key).contains(state);
    }

    @Test
    public void downloadThenAlreadyInCacheThenDelete() throws Exception {
        AudioCacheService service = startCache();
        String url = url("/a.mp3");

        // Start id 1; later intents in this test use 2 and 3.
        service.onStartCommand(download(url), 0, 1);
        await("download", () -> reached(url, "DOWNLOADED"));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url));
        // One progress entry, taken at the full 3000 bytes.
        assertEquals(Arrays.asList(SMALL + "/" + SMALL), progress);
        CacheItem item = service.getItem(url);
        // The finished download's entry is pinned.
        assertTrue(item.pinned);
        assertEquals(SMALL, new File(item.fileName).length());
        assertEquals(item.fileName, received("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH"));
        // The service has left the foreground once no download is left.
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onStartCommand(download(url), 0, 2);
        // Only the main looper is idled: a cached file is answered with ALREADY_IN_CACHE and
        // nothing new has to run.
        shadowOf(getMainLooper()).idle();
        assertEquals(item.fileName, received("ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(1, received("AudioCache.broadcast.DOWNLOADED").size());
        // nothing downloads, so the "Downloading" notification goes again
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(FROM_URI, url), 0, 3);
        await("delete", () -> !received("DELETED").isEmpty());
        assertFalse(new File(item.fileName).exists());
        // The entry stays in the map after the delete, only unpinned.
        assertFalse(service.getItem(url).pinned);
    }

    @Test
    public void downloadAndPlaySendsTheAutoplayIntentOnceTheFileIsCached() throws Exception {
        AudioCacheService service = startCache();
        String url = url("/a.mp3");
        // An immutable broadcast PendingIntent with a test-only action, counted by played().
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent(P + "test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent request = download(url).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play);

        service.onStartCommand(request, 0, 1);
        // Nothing is sent while the download is still queued or running.
        assertEquals(0, played());
        await("download", () -> reached(url, "DOWNLOADED"));
        assertEquals(1, played());
    }

    private int played() {
        int count = 0;
        // Counts the application broadcasts Robolectric recorded that carry the test action.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            count += (P + "test.PLAY").equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws Exception {
        AudioCacheService service = startCache();
        String slow = url("/slow.mp3");
        String next = url("/b.mp3");

        // The slow file is queued first and the small one behind it.
        service.onStartCommand(download(slow), 0, 1);
        service.onStartCommand(download(next), 0, 2);
        // The first progress entry shows the slow download has started, with the server holding
        // its last part.
        await("progress", () -> !progress.isEmpty());
        service.cancelDownload(slow);
        // Runs whatever service the cancel started, so the assertion below sees its effect on the
        // downloader.
        runStartedServices();
        // stopping the downloader would drop the download queued behind
        assertFalse(shadowOf(workers.get(FileDownloader.class.getName())).isStoppedBySelf());
        // The server sends the rest of the slow body, so the downloader's blocked read returns.
        release.countDown();

        await("cancel and next download", () -> reached(slow, "CANCELLED") && reached(next, "DOWNLOADED"));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), states(slow));
        assertEquals(1, received("FileDownloader.broadcast.CANCELLED").size());
        assertFalse(new File(service.getItem(slow).fileName).exists());
        // The partial file of the cancelled download is removed as well as the final path.
        assertFalse(new File(service.getPartialPath(slow)).exists());
        // The queued download still runs to the full 3000 bytes after the cancel.
        assertEquals(SMALL, new File(service.getItem(next).fileName).length());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInErrorWithTheirMessage() throws Exception {
        AudioCacheService service = startCache();
        String missing = url("/missing.mp3");
        String page = url("/page.mp3");

        // Both queued; /missing.mp3 gets a 404 and /page.mp3 gets HTML.
        service.onStartCommand(download(missing), 0, 1);
        service.onStartCommand(download(page), 0, 2);
        await("errors", () -> reached(missing, "ERROR") && reached(page, "ERROR"));
        List<Intent> errors = received("AudioCache.broadcast.ERROR");
        // The errors come in queue order: missing first, page second.
        assertEquals(missing, errors.get(0).getStringExtra(P + "extra.FILE"));
        assertTrue(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(page, errors.get(1).getStringExtra(P + "extra.FILE"));
        assertTrue(errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        // After an error the page leaves no final or partial file behind.
        assertFalse(new File(service.getItem(page).fileName).exists());
        assertFalse(new File(service.getPartialPath(page)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aNewServiceLoadsTheSavedCacheAndMergesAnOldOne() throws Exception {
        String name = "saved_cache.dat";
        String url = url("/a.mp3");
        String queued = url("/b.mp3");
        // A map with limit 10 holding one QUEUED entry, saved as a file the second service merges
        // later.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus(queued, CacheItem.CacheState.QUEUED);
        old.save(app, "old_cache.dat");

        AudioCacheService first = startCache();
        // Names the saved map this service loads and saves.
        first.setCurrentFilename(name);
        first.onStartCommand(download(url), 0, 1);
        // the map is saved once the last download has ended
        await("download and save", () -> received("SAVED").size() == 1);
        String path = first.getItem(url).fileName;
        SystemClock.sleep(1); // the app's clock is Robolectric's, and a change must come after the save
        // Priority 3 is a change made after the first save, so the ONLY_IF_CHANGED save below
        // writes it and sends a second SAVED.
        first.setPriority(url, 3);
        first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
        await("save", () -> received("SAVED").size() == 2);
        // Removed from the list so tearDown does not destroy it a second time.
        controllers.remove(0).destroy();
        // a new process starts with no map registered
        AudioCacheService.putCache(name, null);

        AudioCacheService second = startCache();
        second.setCurrentFilename(name);
        // Merges the old file's entries into the loaded map; the test waits for two LOADED
        // broadcasts before reading either entry.
        second.mergeAndDelete("old_cache.dat");
        await("load and merge", () -> received("broadcast.LOADED").size() == 2);
        CacheItem item = second.getItem(url);
        // The saved entry keeps its state, pin, priority 3 and path across the new service.
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(3, item.priority);
        assertEquals(path, item.fileName);
        // the screens look a file up by the entry's fileName
        assertEquals(path, second.getCachedPath(item.fileName));
        // The entry from the merged old map keeps its QUEUED state.
        assertEquals(CacheItem.CacheState.QUEUED, second.getItem(queued).state);
        // the old file is deleted in the background once merged
        await("the old file deleted", () -> !app.getFileStreamPath("old_cache.dat").exists());
        // the playlist rows read the current map from the registry
        assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheService.getCache(name).getStatus(url));
        assertEquals(CacheItem.CacheState.QUEUED, AudioCacheService.getCache(name).getStatus(queued));
    }

    @Test
    public void aDownloadEndingAfterACacheSwitchIsStoredInItsOwnCache() throws Exception {
        AudioCacheService service = startCache();
        String slow = url("/slow.mp3");
        // first_cache.dat is the current map when the slow download starts.
        service.setCurrentFilename("first_cache.dat");
        service.onStartCommand(download(slow), 0, 1);
        await("progress", () -> !progress.isEmpty());
        // The current map changes while the server holds the slow file's last part.
        service.setCurrentFilename("second_cache.dat");
        release.countDown();

        await("update", () -> !received("AudioCache.broadcast.DOWNLOADED").isEmpty());
        // The saved first map, read from its file with limit 10, holds the download that started
        // under it.
        AudioCacheMap first = AudioCacheMap.load(app, "first_cache.dat", 10);
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getStatus(slow));
        // The whole 3145728-byte body is in the file that map points to.
        assertEquals(SLOW, new File(first.getFilePath(slow)).length());
        // The map that was current when the download ended got no entry.
        assertFalse(service.hasItem(slow));
        // started with startForegroundService, the updater must enter the foreground
        assertEquals(R.id.audio_cache_notification, shadowOf(workers.get(AudioCacheUpdater.class.getName())).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void evictionPastTheSizeLimitDeletesTheOldestFile() throws Exception {
        List<String> reports = new ArrayList<>();
        // Limit 2: the eviction listener records "key result" and the status listener records "key
        // state".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> reports.add(key + " " + result));
        map.statusListener = (key, state) -> reports.add(key + " " + state);
        // FileOutputStream cannot create a file in a directory that does not exist.
        new File(map.getDirectory()).mkdirs();
        List<File> files = new ArrayList<>();
        for (String key : new String[] {"http://h/a.mp3", "http://h/b.mp3", "http://h/c.mp3"}) {
            File file = new File(map.allocatePath(key));
            // Empty files are enough; the test only checks which files still exist.
            new FileOutputStream(file).close();
            files.add(file);
            // The third call brings the map to 3 files, over its limit of 2, so a, the first
            // added, is evicted.
            map.setFilePath(key, file.getPath());
        }

        assertFalse(map.hasItem("http://h/a.mp3"));
        assertFalse(files.get(0).exists());
        assertTrue(files.get(1).exists() && files.get(2).exists());
        // The eviction listener reports a with result true, and the status listener sees a go to
        // NONE.
        assertTrue(reports.contains("http://h/a.mp3 true"));
        assertTrue(reports.contains("http://h/a.mp3 NONE"));
    }
}
