/*
 * Tests three AsyncTask loaders under Robolectric. StreamMetadataTask runs against a local
 * HttpServer that serves a status page. RemoteMetadataTask and AssetInfoTask run against tags
 * registered with ShadowMediaMetadataRetriever. Every listener callback appends to the shared
 * delivered list, so the tests check both what arrived and in what order. Each test calls finish
 * after execute, so the background result and the work posted back to the main looper are both
 * done before the assertions.
 */
package com.mellazo.qsas.s3rawy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;
    private String streamUrl;
    /**
     * These fields are volatile because the server's handler thread reads statusCode and page and
     * writes userAgent, while the test thread reads and writes them too.
     */
    private volatile int statusCode;
    private volatile String page;
    private volatile String userAgent;
    private final List<Object> delivered = new ArrayList<Object>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and streamUrl reads that port back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The stream tests pass only if the task asks for /7.html on the stream's host and port,
        // since this is the one context served.
        server.createContext("/7.html", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            // The page is read at request time, so each test sets page and statusCode before it
            // calls execute.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(statusCode, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/live;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private final StreamMetadataTask.DownloadListener streamListener = new StreamMetadataTask.DownloadListener() {
        @Override
        public void onDownloaded(ShoutcastInfo info) {
            delivered.add(info);
        }

        @Override
        public void onError(String url, int code) {
            // Errors are stored as "url code" strings, which lets a test tell them apart from a
            // delivered info and see their order.
            delivered.add(url + " " + code);
        }
    };

    private final AudioInfoListener tagListener = new AudioInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            delivered.add(info);
        }
    };

    /** Waits for the background work, then runs onPostExecute on the main looper. */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void streamTaskReadsTheStatusPageOfTheStreamsServer() throws Exception {
        statusCode = 200;
        // The comma fields map, in order, to 3 current, 1 status, 12 peak, 100 max, 5 unique and
        // 128 bitrate. The title is everything after the sixth comma, so the commas inside "Artist
        // - Song, Live, 1999" survive.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,12,100,5,128,Artist - Song, Live, 1999</body></html>";
        StreamMetadataTask task = new StreamMetadataTask(streamListener);
        task.execute(streamUrl);
        finish(task);

        assertEquals(1, delivered.size());
        ShoutcastInfo info = (ShoutcastInfo) delivered.get(0);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(12, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live, 1999", info.getSongTitle());
        assertTrue(userAgent.startsWith("Mozilla/"));
    }

    @Test
    public void streamTaskReportsErrorsThenDeliversTheEmptyInfo() throws Exception {
        // A 404 must produce onError with -1, followed by the shared empty info; assertSame shows
        // it is that one instance.
        statusCode = 404;
        page = "not found";
        StreamMetadataTask failed = new StreamMetadataTask(streamListener);
        failed.execute(new String[]{streamUrl});
        finish(failed);
        assertEquals(streamUrl + " -1", delivered.get(0));
        assertSame(ShoutcastInfo.empty(), delivered.get(1));
        assertEquals("", ShoutcastInfo.empty().getSongTitle());

        delivered.clear();
        statusCode = 200;
        // A 200 page without the comma fields gives -3 instead. The size check shows that only
        // those two callbacks arrive.
        page = "<html><body>Welcome to this web server</body></html>";
        StreamMetadataTask unparsed = new StreamMetadataTask(streamListener);
        unparsed.execute(streamUrl);
        finish(unparsed);
        assertEquals(streamUrl + " -3", delivered.get(0));
        assertSame(ShoutcastInfo.empty(), delivered.get(1));
        assertEquals(2, delivered.size());
    }

    @Test
    public void remoteTaskDeliversTheTagsOfItsUrlOrNull() throws Exception {
        String tagged = "http://127.0.0.1/tagged.mp3";
        // The shadow looks up metadata by the data-source string, so this URL is never fetched.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        RemoteMetadataTask task = new RemoteMetadataTask(tagListener);
        task.execute(tagged);
        finish(task);
        TrackInfo info = (TrackInfo) delivered.get(0);
        assertEquals("Song", info.title);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);

        RemoteMetadataTask untagged = new RemoteMetadataTask(tagListener);
        // Nothing is registered for this URL, and the task delivers null rather than a TrackInfo.
        untagged.execute(new String[]{"http://127.0.0.1/untagged.mp3"});
        finish(untagged);
        assertEquals(2, delivered.size());
        assertNull(delivered.get(1));
    }

    @Test
    public void assetTaskReadsTheTagsOfItsPartOfTheFileAndClosesIt() throws Exception {
        File file = temp.newFile("assets.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes are all zero because only the offset and length matter to the shadow.
            out.write(new byte[64]);
        }
        // The descriptor covers file bytes 16 to 47: offset 16, length 32.
        AssetFileDescriptor afd = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        // The tags are keyed on the descriptor together with 16 and 32, so they are found only if
        // the task passes the descriptor's own offset and length.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), 16, 32), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        AssetInfoTask task = new AssetInfoTask(tagListener);
        task.execute(afd);
        finish(task);

        TrackInfo info = (TrackInfo) delivered.get(0);
        assertEquals("Album", info.album);
        // Keys that were never registered come back as null fields.
        assertNull(info.title);
        // An invalid descriptor shows that the task closed it after reading.
        assertFalse(afd.getFileDescriptor().valid());
    }
}
