/*
 * Tests the audio cache service under Robolectric against a loopback HTTP server, driving it both
 * through its binder (used as AudioCacheControl) and through started-service intents. Each setUp
 * serves three bodies from the served map, registers a Broadcasts recorder for the cache's
 * actions, then creates and binds a fresh service. Work the service hands to other services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) does not run by itself: a
 * test must call Broadcasts.startNextService for each, in the order they were started, then await
 * the broadcast that step ends with before checking items, files and foreground state.
 */
package com.torneno.blackpinkofflinemp3;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and extra names are rebuilt from this fixed prefix instead of being read from the
     * service, so they must match the strings the service sends and reads.
     */
    private static final String PREFIX = "com.example.blackpinkofflinemp3.";
    private static final String FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String FILENAME = PREFIX + "extra.FILENAME";
    private static final String DOWNLOADED = PREFIX + "AudioCache.broadcast.DOWNLOADED";
    private static final String ERROR = PREFIX + "AudioCache.broadcast.ERROR";
    private static final String LOADED = PREFIX + "AudioCache.broadcast.LOADED";
    private static final String DELETED = PREFIX + "AudioCache.broadcast.DELETED";
    /**
     * The downloader's own completion broadcast, separate from the cache's DOWNLOADED; only the
     * test where the cache is switched mid-download waits on it.
     */
    private static final String DOWNLOADER_DONE = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
    private static final String LOADER_NOT_FOUND = PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    /**
     * Read by the server's handler on its own thread while a test may replace an entry, as the
     * overwrite test does with one.mp3.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private Application app;
    private HttpServer server;
    private Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the server that serves the audio files, on loopback
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash, so a request for "/one.mp3" looks up the key "one.mp3".
            String name = exchange.getRequestURI().getPath().substring(1);
            byte[] body = served.get(name);
            // Names ending in .html get an HTML type and all others an MPEG audio type, so
            // page.html answers 200 but with content that is not audio.
            exchange.getResponseHeaders().set("Content-Type",
                                              name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Unknown names answer 404 with length -1, meaning no body; known names send exactly
            // body.length bytes.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closes the exchange in both branches, including the 404 one, where no body stream
            // was opened.
            exchange.close();
        });
        server.start();
        served.put("one.mp3", "ID3 first song".getBytes());
        served.put("two.mp3", "ID3 second, longer song".getBytes());
        served.put("page.html", "<html>not audio</html>".getBytes());
        // The recorder resets the LocalBroadcastManager singleton, so it is built before the
        // service is created and any manager the service later gets is the one it listens on.
        broadcasts = new Broadcasts(DOWNLOADED, ERROR, LOADED, DELETED, LOADER_NOT_FOUND, DOWNLOADER_DONE,
                                    PREFIX + "AudioCache.broadcast.STATUS_CHANGE",
                                    PREFIX + "AudioCache.broadcast.DOWNLOADING",
                                    PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE",
                                    PREFIX + "AudioCache.broadcast.SAVED");
        // Only onCreate runs here; commands arrive later through start().
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = bind(controller);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        return ((ServiceBinder<AudioCacheService>) controller.get()
            .onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    /**
     * Cache items are keyed by this exact string, so every lookup must build it the same way to
     * match what was downloaded.
     */
    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    /**
     * Every command goes through the one controller with flags 0 and start id 1, so all reach the
     * same service instance that the binder returned.
     */
    private void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * DOWNLOAD action, then the downloader that it starts; returns the DOWNLOADED broadcast.
     */
    private Intent download(String uri, int downloadCount) throws InterruptedException {
        start(action("DOWNLOAD").putExtra(FROM_URI, uri));
        Broadcasts.startNextService(FileDownloader.class);
        return broadcasts.await(DOWNLOADED, downloadCount);
    }

    private Intent runSaver(String filename) throws InterruptedException {
        start(action("SAVE_CACHE").putExtra(FILENAME, filename));
        Broadcasts.startNextService(AudioCacheSaver.class);
        return broadcasts.await(PREFIX + "AudioCache.broadcast.SAVED");
    }

    @Test
    public void bindingSetsAndReadsItems() throws Exception {
        // Uses the service only through its control interface, as a bound client would.
        AudioCacheControl cache = service;
        cache.setItemSizeAndState("a", 100, CacheItem.State.QUEUED);
        cache.setItemState("b", CacheItem.State.DOWNLOADED);
        cache.setItemSize("b", 200);
        cache.setItemSaved("b", true);
        String statusChange = PREFIX + "AudioCache.broadcast.STATUS_CHANGE";
        // Waits for two status changes: the first from the size-and-state call on "a", the second
        // from the state call on "b"; whether the size and saved calls also broadcast is not
        // checked.
        broadcasts.await(statusChange, 2);
        assertEquals("a", broadcasts.all(statusChange).get(0).getStringExtra(PREFIX + "extra.FILE"));
        assertEquals("DOWNLOADED", broadcasts.all(statusChange).get(1).getStringExtra(PREFIX + "extra.STATUS"));
        assertEquals(100, cache.getItem("a").size);
        assertEquals(CacheItem.State.QUEUED, cache.getItem("a").state);
        assertEquals(200, cache.getItem("b").size);
        assertTrue(cache.hasItem("a"));
        // "a" is only QUEUED, so it is known but not cached, while "b" is DOWNLOADED and counts as
        // cached.
        assertFalse(cache.isCached("a"));
        assertTrue(cache.isCached("b"));
        assertFalse(cache.hasItem("c"));
        assertFalse(cache.isCached("c"));
        // An unknown key gives empty strings rather than null, and getItem still returns an item
        // whose uri can be read.
        assertEquals("", cache.getFilePath("c"));
        assertEquals("", cache.getItemName("c"));
        assertEquals("", cache.getItem("c").uri);
        assertTrue(new File(cache.getCacheDirectory()).isAbsolute());
    }

    @Test
    public void downloadsIntoCache() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                                                            PendingIntent.FLAG_IMMUTABLE);
        start(action("DOWNLOAD").putExtra(FROM_URI, uri("one.mp3"))
                  .putExtra(PREFIX + "extra.AUTOPLAY", true)
                  .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
        // The second download is queued before either downloader runs, and the service must
        // already be in the foreground.
        start(action("DOWNLOAD").putExtra(FROM_URI, uri("two.mp3")));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // One downloader per queued download, taken in the order they were started.
        Broadcasts.startNextService(FileDownloader.class);
        Broadcasts.startNextService(FileDownloader.class);
        broadcasts.await(DOWNLOADED, 2);
        for (String name : new String[] {"one.mp3", "two.mp3"}) {
            String path = service.getFilePath(uri(name));
            // A file lands in the cache directory under its URI's last path segment.
            assertEquals(new File(service.getCacheDirectory(), name).getPath(), path);
            assertEquals(name, service.getItemName(uri(name)));
            assertArrayEquals(served.get(name), Files.readAllBytes(new File(path).toPath()));
            assertEquals(CacheItem.State.DOWNLOADED, service.getItem(uri(name)).state);
            assertTrue(service.isCached(uri(name)));
        }
        Intent downloading = broadcasts.await(PREFIX + "AudioCache.broadcast.DOWNLOADING");
        assertNotNull(downloading.getStringExtra(TO_PATH));
        // Only the first download asked for autoplay, so the broadcast is sent exactly once.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
            .filter(intent -> "test.AUTOPLAY".equals(intent.getAction())).count());
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After both downloads the foreground state ends and no notification is left posted.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void cachedUriIsDownloadedAgainOnlyWithOverwrite() throws Exception {
        String path = download(uri("one.mp3"), 1).getStringExtra(TO_PATH);
        // Queueing a cached URI still returns true, but it answers with ALREADY_IN_CACHE and
        // starts no downloader.
        assertTrue(service.queueDownload(uri("one.mp3")));
        Intent already = broadcasts.await(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(path, already.getStringExtra(TO_PATH));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // New bytes are served so the overwritten file can be told apart from the first download.
        served.put("one.mp3", "ID3 new version".getBytes());
        start(action("DOWNLOAD").putExtra(FROM_URI, uri("one.mp3"))
                  .putExtra(PREFIX + "extra.OVERWRITE", true));
        Broadcasts.startNextService(FileDownloader.class);
        // Two DOWNLOADED broadcasts in all: the first download and this overwrite, which reuses
        // the same path.
        broadcasts.await(DOWNLOADED, 2);
        assertArrayEquals(served.get("one.mp3"), Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void refusedDownloadsReportErrors() throws Exception {
        int count = 0;
        // missing.mp3 gets a 404 and page.html a 200 with a non-audio type; both must end in an
        // ERROR broadcast.
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            start(action("DOWNLOAD").putExtra(FROM_URI, uri(name)));
            Broadcasts.startNextService(FileDownloader.class);
            // The pre-increment makes the second pass wait for the second ERROR, not return the
            // first again.
            Intent error = broadcasts.await(ERROR, ++count);
            assertEquals(uri(name), error.getStringExtra(PREFIX + "extra.FILE"));
            assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").length() > 0);
            assertEquals(CacheItem.State.ERROR, service.getItem(uri(name)).state);
            assertFalse(new File(service.getCacheDirectory(), name).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void emptyUriStartsNothing() {
        // An empty URI is refused at once: it returns false, starts no downloader and never enters
        // the foreground.
        assertFalse(service.startDownload("", false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String path = download(uri("one.mp3"), 1).getStringExtra(TO_PATH);
        start(action("DELETE").putExtra(FROM_URI, uri("one.mp3")));
        Intent deleted = broadcasts.await(DELETED);
        assertEquals(uri("one.mp3"), deleted.getStringExtra(FROM_URI));
        assertEquals(path, deleted.getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        // Deleting keeps the item but sets it back to READY, so hasItem stays true while isCached
        // turns false.
        assertEquals(CacheItem.State.READY, service.getItem(uri("one.mp3")).state);
        assertFalse(service.isCached(uri("one.mp3")));
        // A second delete of the same URI and a delete of an empty key both return false.
        assertFalse(service.deleteFile(uri("one.mp3")));
        assertFalse(service.deleteFile(""));
    }

    @Test
    public void overCapacityDeletesLeastRecentlyUsedFile() throws Exception {
        String path = download(uri("one.mp3"), 1).getStringExtra(TO_PATH);
        // With a capacity of N, the cache then holds one.mp3 plus uri0 through uri(N-1), N+1
        // items, and the test expects the least recently used one, one.mp3, to be dropped with its
        // file.
        for (int i = 0; i < AudioCacheService.defaultCapacity(); i++) {
            service.setItemState("uri" + i, CacheItem.State.READY);
        }
        assertEquals(path, broadcasts.await(DELETED).getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.hasItem(uri("one.mp3")));
        assertTrue(service.hasItem("uri0"));
    }

    @Test
    public void savesAndLoadsCacheFile() throws Exception {
        download(uri("one.mp3"), 1);
        download(uri("two.mp3"), 2);
        runSaver("saved.cache");
        assertTrue(app.getFileStreamPath("saved.cache").exists());
        // Nothing changed since the save, so ONLY_IF_CHANGED must start no saver.
        start(action("SAVE_CACHE").putExtra(FILENAME, "saved.cache")
                  .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).getNextStartedService());

        // a new process: nothing is registered, so the file is read
        controller.destroy();
        AudioCacheService.putCacheMap("saved.cache", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = bind(controller);
        // Passing false here starts AudioCacheLoader for the file; the cache is empty until that
        // loader runs.
        service.switchCache("saved.cache", false);
        Broadcasts.startNextService(AudioCacheLoader.class);
        assertEquals("saved.cache", broadcasts.await(LOADED).getStringExtra(FILENAME));
        for (String name : new String[] {"one.mp3", "two.mp3"}) {
            assertTrue(service.isCached(uri(name)));
            assertEquals(new File(service.getCacheDirectory(), name).getPath(), service.getFilePath(uri(name)));
        }

        // LOAD_CACHE with no filename reloads the current cache file, giving the second LOADED.
        start(action("LOAD_CACHE"));
        Broadcasts.startNextService(AudioCacheLoader.class);
        broadcasts.await(LOADED, 2);
        assertTrue(service.isCached(uri("two.mp3")));
    }

    @Test
    public void switchToMissingFileKeepsEmptyCache() throws Exception {
        // The file does not exist, so the loader reports ERROR, yet the service keeps accepting
        // items.
        service.switchCache("missing.cache", false);
        Broadcasts.startNextService(AudioCacheLoader.class);
        broadcasts.await(ERROR);
        service.setItemState("a", CacheItem.State.QUEUED);
        assertTrue(service.hasItem("a"));
    }

    @Test
    public void downloadIntoOldCacheUpdatesItsFile() throws Exception {
        service.switchCache("first.cache", false);
        Broadcasts.startNextService(AudioCacheLoader.class);
        // first.cache does not exist yet, so its load ends in ERROR and leaves an empty cache.
        broadcasts.await(ERROR);
        start(action("DOWNLOAD").putExtra(FROM_URI, uri("one.mp3")));
        // The switch comes after the DOWNLOAD command, so the downloader was started before the
        // loader and must be run first.
        service.switchCache("second.cache", false);
        Broadcasts.startNextService(FileDownloader.class);
        Broadcasts.startNextService(AudioCacheLoader.class);
        broadcasts.await(DOWNLOADER_DONE);
        // The updater writes the finished download into first.cache rather than into the cache now
        // in use.
        Broadcasts.startNextService(AudioCacheUpdater.class);
        broadcasts.await(DOWNLOADED);
        // The current cache, second.cache, never learns of the download.
        assertFalse(service.hasItem(uri("one.mp3")));
        AudioCacheMap first = AudioCacheMap.readFile(app, "first.cache");
        assertTrue(first.isCached(uri("one.mp3")));
        assertTrue(new File(first.getFilePath(uri("one.mp3"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mergesOlderCacheFileAndDeletesIt() throws Exception {
        download(uri("one.mp3"), 1);
        runSaver("old.cache");
        // Removing the registered map makes the later merge read old.cache from disk.
        AudioCacheService.putCacheMap("old.cache", null);
        service.switchCache("current.cache", false);
        Broadcasts.startNextService(AudioCacheLoader.class);
        broadcasts.await(ERROR);
        // An item made in the current cache, which must survive the merge.
        service.setItemState("new", CacheItem.State.QUEUED);

        // Sent straight to the loader, not through the service.
        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(FILENAME, "old.cache")
            .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true);
        app.startService(merge);
        Broadcasts.startNextService(AudioCacheLoader.class);
        assertEquals("old.cache", broadcasts.await(LOADED).getStringExtra(FILENAME));
        assertTrue(service.isCached(uri("one.mp3")));
        assertTrue(service.hasItem("new"));
        // Polls for up to 500 x 10 ms, five seconds in all.
        for (int i = 0; i < 500 && app.getFileStreamPath("old.cache").exists(); i++) {
            Thread.sleep(10); // the file is deleted off the main thread
        }
        assertFalse(app.getFileStreamPath("old.cache").exists());

        // The same merge again finds no file, so the loader reports FILE_NOT_FOUND.
        app.startService(merge);
        Broadcasts.startNextService(AudioCacheLoader.class);
        broadcasts.await(LOADER_NOT_FOUND);
    }
}
