/*
 * Robolectric tests that drive the Audio613067 screen, AudioCacheService and FileDownloader
 * against a loopback HTTP server that each test starts fresh. Each test calls open, which builds a
 * DeviceHost, registers a local receiver, sets the screen up and puts in a playlist of URL tracks
 * before the started services run. Context-menu items are fired by group and track index, started
 * service intents are drained through DeviceHost, and until polls the main looper while background
 * downloads finish. The server counts requests per path and can hold a /slow response half way on
 * the release latch, which tearDown opens so no handler thread stays blocked.
 */
package com.brameto.laguarmadamp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the extras' keys; the listener and the tests append names such as FILE, FROM_URI,
     * AUTOPLAY or TRACK_INDEX.
     */
    private static final String X = "com.brameto.laguarmadamp3offline.extra.";
    /**
     * Body length in bytes of every 200 response. The server writes it in two halves of 20000 so
     * /slow can stall between them, and tests compare file lengths and the notification's progress
     * maximum with it.
     */
    private static final int SIZE = 40000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled from server threads, hence concurrent; a path that was never fetched reads as null,
     * which the cancel test relies on.
     */
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    /**
     * Opened once, by a test or by tearDown; until then every /slow response stalls after its
     * first half, for at most 20 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /** The cache service's local broadcasts: action's last word, FILE or FROM_URI, then any ERROR_MESSAGE. */
    private final List<String> heard = new ArrayList<>();
    private HttpServer server;
    private DeviceHost host;
    private ActivityController<Audio613067> screen;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address; url reads the chosen
        // one back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool keeps a stalled /slow handler from blocking the other requests of the same
        // test.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Opening the latch first lets a stalled /slow handler finish; stop(0) waits no time for
        // open exchanges.
        release.countDown();
        server.stop(0);
    }

    /** Hears the cache service's local broadcasts. */
    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.brameto.laguarmadamp3offline.AudioCache.broadcast." + a);
        }
        // A broadcast matches only a filter holding all of its categories, so the default category
        // is added to keep broadcasts that carry it from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String file = intent.getStringExtra(X + "FILE");
                String action = intent.getAction();
                String message = intent.getStringExtra(X + "ERROR_MESSAGE");
                // For example an ERROR broadcast with FROM_URI u and message "HTTP 500 Internal
                // Server Error" is recorded as "ERROR u HTTP 500 Internal Server Error", the exact
                // string the failed-download test looks for.
                heard.add(action.substring(action.lastIndexOf('.') + 1) + " " + (file != null ? file : intent.getStringExtra(X + "FROM_URI"))
                        + (message != null ? " " + message : ""));
            }
        }, filter);
    }

    /** /slow waits for release half way; /fail answers 500; /page is HTML; the rest is audio. */
    private void serve(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        // Counts every request, failed ones included, before the path decides the answer.
        requests.merge(path, 1, Integer::sum);
        if (path.startsWith("/fail")) {
            // A length of -1 sends the 500 with no body at all.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        // Only /page paths get an HTML type; the failed-download test expects that to be rejected.
        exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
        // The full length is declared before any byte is sent, so a client can know the total
        // while a /slow body is still stalled.
        exchange.sendResponseHeaders(200, SIZE);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(new byte[SIZE / 2]);
            out.flush();
            if (path.startsWith("/slow")) {
                // If the latch is never opened the wait ends after 20 seconds and the second half
                // is still sent.
                release.await(20, TimeUnit.SECONDS);
            }
            out.write(new byte[SIZE / 2]);
        } catch (InterruptedException e) {
            // Turns the interrupt into an unchecked exception, since serve may only throw
            // IOException.
            throw new IllegalStateException(e);
        }
    }

    private String url(String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    /**
     * Opens the screen and gives it a playlist of URL tracks at these paths of the test server
     * before the cache service's file is loaded.
     */
    private Audio613067 open(String... paths) throws Exception {
        // Every data source reports 3000 ms to the media player; the constructor also clears
        // statics left by earlier tests.
        host = new DeviceHost(3000);
        // Registered before setup so broadcasts sent while the screen first loads are heard.
        listen();
        screen = Robolectric.buildActivity(Audio613067.class).setup();
        cache = host.get(AudioCacheService.class);
        Playlist playlist = new Playlist();
        playlist.id = "test";
        for (String path : paths) {
            // Each item carries the path and its full URL with type URL, so the cache keys tracks
            // by the url value.
            playlist.items.add(new AudioItem(path, null, null, null, url(path), null, AudioItem.Type.URL));
        }
        // The field is private, so reflection replaces it on the screen that setup has already
        // built.
        Field field = Audio613067.class.getDeclaredField("playlist");
        field.setAccessible(true);
        field.set(screen.get(), playlist);
        // Only now do the intents queued while the screen started reach their services, so they
        // see the injected playlist.
        host.deliverStartedServices();
        return screen.get();
    }

    private void menu(int group, int track) {
        // The item id is the track index and the group picks the action; in these tests 11 is
        // download and play, 12 download, 13 cancel, 18 reset position and 19 delete.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.get().onContextItemSelected(item);
    }

    /**
     * Checks first, so a condition already true returns at once without idling. Otherwise it
     * sleeps 5 ms and idles the main looper each round so broadcasts posted from worker threads
     * run; after 20 seconds it fails with "timed out".
     */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            DeviceHost.idleMain();
        }
    }

    private Intent nextStarted() {
        // Takes the intent off the queue; it returns null once no started service is left.
        return shadowOf(app).getNextStartedService();
    }

    private AudioCacheMap saved(String filename) throws Exception {
        try (java.io.InputStream in = app.openFileInput(filename)) {
            // Parses a cache file from the app's private files, the way the service wrote it.
            return AudioCacheMap.read(in);
        }
    }

    private File cacheFile(String name) {
        // Uses the directory of the service's live cache map and creates it so tests can make
        // files there before any download does.
        File dir = new File(cache.cacheMap.getDirectory());
        dir.mkdirs();
        return new File(dir, name);
    }

    private static void write(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String entry(String key, String filename, boolean cached, String status, int progress) {
        return "{\"key\":\"" + key + "\",\"filename\":\"" + filename + "\",\"cached\":" + cached
                + ",\"status\":\"" + status + "\",\"progress\":" + progress + "}";
    }

    @Test
    public void openingTheScreenLoadsTheSharedCacheAndMergesItsOwnOnce() throws Exception {
        // A map built with null only supplies the cache directory, before any service exists.
        File dir = new File(new AudioCacheMap(null).getDirectory());
        dir.mkdirs();
        write(new File(dir, "c1.mp3"), "kept");
        write(new File(dir, "c2.mp3"), "dropped");
        // The shared file holds a cached a.mp3 and c.mp3 stored as c1.mp3.
        write(app.getFileStreamPath("audio_cache.dat"), "[" + entry("http://h/a.mp3", "a.mp3", true, "DOWNLOADED", 0)
                + "," + entry("http://h/c.mp3", "c1.mp3", true, "READY", 0) + "]");
        // The screen's own file holds b.mp3 with progress 1234 and c.mp3 again, this time as
        // c2.mp3.
        write(app.getFileStreamPath("Audio613067_cache.dat"), "[" + entry("http://h/b.mp3", "", false, "STOPPED", 1234)
                + "," + entry("http://h/c.mp3", "c2.mp3", true, "READY", 0) + "]");
        open();
        // The merge ends with c2.mp3 deleted and the screen's own file removed, both done off the
        // main thread.
        until(() -> !new File(dir, "c2.mp3").exists() && !app.getFileStreamPath("Audio613067_cache.dat").exists());

        // The shared file stays current, while b's progress from the own file is merged in and c
        // keeps its shared copy c1.mp3.
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertTrue(cache.isCached("http://h/a.mp3"));
        assertEquals(1234, cache.getItem("http://h/b.mp3").progress);
        assertEquals(new File(dir, "c1.mp3").getPath(), cache.getCachePath("http://h/c.mp3"));
        assertTrue(new File(dir, "c1.mp3").exists());
        // Dropping the duplicate copy of c.mp3 is broadcast as a delete of its key.
        assertTrue(heard.contains("DELETED http://h/c.mp3"));
        assertTrue(AudioCacheService.isNotFound(app, "Audio613067_cache.dat"));

        // A second start of the screen must not start AudioCacheLoader again, since the merge is
        // done once.
        screen.stop().start();
        for (Intent i; (i = nextStarted()) != null; ) {
            assertNotEquals(AudioCacheLoader.class.getName(), i.getComponent().getClassName());
        }
    }

    @Test
    public void downloadShowsProgressThenCachesAndSaves() throws Exception {
        // Only the first track stalls; the other two download at once.
        open("/slow/song.mp3", "/b.mp3", "/c.mp3");
        menu(12, 0);
        Intent request = nextStarted();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        // Built here rather than through DeviceHost.deliver, which would block until the service
        // stops; the test must watch the download while it runs.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1).get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress above zero means the first half arrived and the server is now holding the rest.
        until(() -> {
            Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        assertEquals(CacheItem.Status.DOWNLOADING, cache.cacheMap.getStatus(url("/slow/song.mp3")));
        // The maximum is the Content-Length the server declared, 40000.
        assertEquals(SIZE, shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        release.countDown();
        // Waits for the downloader to stop itself, then delivers what it started in turn, so the
        // cache records the file.
        until(() -> shadowOf(downloader).isStoppedBySelf());
        host.deliverStartedServices();
        File file = new File(cache.getCachePath(url("/slow/song.mp3")));
        // The file takes the URL's last segment, song.mp3, inside the cache directory.
        assertEquals(cacheFile("song.mp3"), file);
        assertEquals(SIZE, file.length());
        CacheItem item = cache.getItem(url("/slow/song.mp3"));
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(heard.contains("DOWNLOADED " + url("/slow/song.mp3")));
        assertTrue(saved("audio_cache.dat").isCached(url("/slow/song.mp3")));
        // The progress notification is gone once the download has ended.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // "Download" on a cached track fetches nothing; a download after it is still saved.
        menu(12, 0);
        // The first track is already cached, so no service is started for it.
        assertNull(nextStarted());
        menu(12, 1);
        host.deliverStartedServices();
        assertTrue(saved("audio_cache.dat").isCached(url("/b.mp3")));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // The same after a "Download" without a network.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        menu(12, 2);
        assertNull(nextStarted());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        menu(12, 2);
        host.deliverStartedServices();
        assertTrue(saved("audio_cache.dat").isCached(url("/c.mp3")));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadAndPlaySendsThePlayIntentOnceDownloaded() throws Exception {
        open("/a/song.mp3");
        // A file named song.mp3 already exists, so the download has to pick song-1.mp3, as the
        // later assertions show.
        cacheFile("song.mp3").createNewFile();
        menu(11, 0);
        Intent request = nextStarted();
        assertTrue(request.getBooleanExtra(X + "AUTOPLAY", false));
        // The request is the only intent; PLAY must wait until the download has finished.
        assertNull(nextStarted());
        // DeviceHost.deliver blocks until the downloader stops; idling the looper then runs its
        // broadcast, which starts the PLAY.
        host.deliver(request);
        DeviceHost.idleMain();
        Intent play = nextStarted();
        assertEquals("com.brameto.laguarmadamp3offline.audio.action.PLAY", play.getAction());
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        assertEquals(0, play.getIntExtra(X + "TRACK_INDEX", -1));
        assertEquals(cacheFile("song-1.mp3").getPath(), cache.getCachePath(url("/a/song.mp3")));
        assertEquals(SIZE, cacheFile("song-1.mp3").length());
        assertTrue(cache.isCached(url("/a/song.mp3")));
    }

    private void assertPlays(String source) {
        // Compares the media player's data source with the given address or path.
        assertEquals(DataSource.toDataSource(source), shadowOf(host.get(AudioService.class).player).getDataSource());
    }

    @Test
    public void downloadedTracksPlayFromTheirFiles() throws Exception {
        Audio613067 audio = open("/a/one.mp3", "/b/two.mp3");
        AudioService player = host.get(AudioService.class);
        String one = url("/a/one.mp3"), two = url("/b/two.mp3");
        // The second track is not downloaded yet, so a tap streams its URL.
        audio.onTrackClicked(1);
        host.deliverStartedServices();
        assertPlays(two);
        assertTrue(player.isStreaming());
        // "Download and play" on each track plays its downloaded file.
        menu(11, 0);
        host.deliverStartedServices();
        assertPlays(cache.getCachePath(one));
        assertFalse(player.isStreaming());
        menu(11, 1);
        host.deliverStartedServices();
        assertPlays(cache.getCachePath(two));
        // A tap plays a downloaded track's file, or its address once the file is gone.
        audio.onTrackClicked(0);
        host.deliverStartedServices();
        assertPlays(cache.getCachePath(one));
        // With the file deleted, a tap falls back to the address and streams again.
        assertTrue(new File(cache.getCachePath(two)).delete());
        audio.onTrackClicked(1);
        host.deliverStartedServices();
        assertPlays(two);
        assertTrue(player.isStreaming());
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() throws Exception {
        open("/slow/one.mp3", "/slow/two.mp3");
        menu(12, 0);
        menu(12, 1);
        // Both requests go to one downloader instance with start ids 1 and 2; the second waits
        // queued behind the stalled first.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, nextStarted()).create().startCommand(0, 1).get();
        downloader.onStartCommand(nextStarted(), 0, 2);
        until(() -> cache.cacheMap.getStatus(url("/slow/one.mp3")) == CacheItem.Status.DOWNLOADING);
        assertEquals(CacheItem.Status.QUEUED, cache.cacheMap.getStatus(url("/slow/two.mp3")));
        // The cancels are sent second track first, and both go to the same downloader as the
        // downloads did.
        menu(13, 1);
        menu(13, 0);
        downloader.onStartCommand(nextStarted(), 0, 3);
        downloader.onStartCommand(nextStarted(), 0, 4);
        // Opening the latch lets the stalled transfer end so the downloader can stop.
        release.countDown();
        until(() -> shadowOf(downloader).isStoppedBySelf());
        DeviceHost.idleMain();

        assertEquals(CacheItem.Status.CANCELLED, cache.cacheMap.getStatus(url("/slow/one.mp3")));
        assertEquals(CacheItem.Status.CANCELLED, cache.cacheMap.getStatus(url("/slow/two.mp3")));
        // The queued download is dropped before it ever reaches the server.
        assertNull(requests.get("/slow/two.mp3"));
        // The partly written file of the cancelled download is removed.
        assertFalse(cacheFile("one.mp3").exists());
        assertFalse(cache.isCached(url("/slow/one.mp3")));
        // A download asked for after the cancel runs.
        menu(12, 1);
        host.deliverStartedServices();
        assertTrue(cache.isCached(url("/slow/two.mp3")));
    }

    @Test
    public void deleteRemovesTheFileAndResetPositionZeroesIt() throws Exception {
        open("/a/song.mp3");
        String key = url("/a/song.mp3");
        menu(12, 0);
        host.deliverStartedServices();
        File file = new File(cache.getCachePath(key));
        assertTrue(file.exists());
        // 5000 is an arbitrary nonzero progress that resetting must bring back to 0.
        cache.setItemProgress(key, 5000);

        menu(18, 0);
        // Reset acts at once, with no service intent delivered.
        assertEquals(0, cache.getItem(key).progress);
        menu(19, 0);
        // Deleting removes the file off the main thread and sets the entry back to READY,
        // uncached.
        until(() -> !file.exists() && cache.cacheMap.getStatus(key) == CacheItem.Status.READY);
        assertFalse(cache.isCached(key));
        assertTrue(heard.contains("DELETED " + key));
    }

    @Test
    public void failedDownloadsAreErrorsAndNoNetworkStartsNone() throws Exception {
        open("/fail.mp3", "/page.mp3", "/a/song.mp3");
        menu(12, 0);
        menu(12, 1);
        // Both downloads run to their end before the statuses are read.
        host.deliverStartedServices();
        assertEquals(CacheItem.Status.ERROR, cache.cacheMap.getStatus(url("/fail.mp3")));
        assertEquals(CacheItem.Status.ERROR, cache.cacheMap.getStatus(url("/page.mp3")));
        assertTrue(heard.contains("ERROR " + url("/fail.mp3") + " HTTP 500 Internal Server Error"));
        // The message names the media type without the charset parameter the server sent.
        assertTrue(heard.contains("ERROR " + url("/page.mp3") + " Unacceptable content type text/html"));
        assertFalse(cacheFile("page.mp3").exists());
        assertFalse(cache.isCached(url("/page.mp3")));

        // With no network, a Download neither starts a service nor adds an entry for the track.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        menu(12, 2);
        assertNull(nextStarted());
        assertFalse(cache.hasItem(url("/a/song.mp3")));
    }

    @Test
    public void syncUncachesMissingFilesAndCachesFinishedDownloads() throws Exception {
        // Marks external storage as mounted for the rest of this test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // First opening: the entries of audio_cache.dat arrive after the service has connected.
        File dir = new File(new AudioCacheMap(null).getDirectory());
        dir.mkdirs();
        write(new File(dir, "loaded.mp3"), "kept");
        String lost = url("/lost.mp3"), loaded = url("/loaded.mp3");
        // lost.mp3 claims to be cached but has no file; loaded.mp3 is only DOWNLOADED but its file
        // exists.
        write(app.getFileStreamPath("audio_cache.dat"), "[" + entry(lost, "lost.mp3", true, "READY", 0)
                + "," + entry(loaded, "loaded.mp3", false, "DOWNLOADED", 0) + "]");
        open("/gone.mp3", "/done.mp3", "/kept.mp3", "/lost.mp3", "/loaded.mp3");
        // The first sync uncaches lost and caches loaded, even though the entries reach the
        // service after it has connected.
        until(() -> !cache.isCached(lost) && cache.isCached(loaded));

        // Coming back to the screen syncs what changed since.
        String gone = url("/gone.mp3"), done = url("/done.mp3"), kept = url("/kept.mp3");
        // gone is marked cached with no file, done is DOWNLOADED with a file, and kept is cached
        // with a file.
        cache.cacheMap.setPath(gone, cacheFile("gone.mp3").getPath());
        cache.setItemDownloaded(gone, true);
        cache.cacheMap.setPath(done, cacheFile("done.mp3").getPath());
        cache.setItemStatus(done, CacheItem.Status.DOWNLOADED);
        cacheFile("done.mp3").createNewFile();
        cache.cacheMap.setPath(kept, cacheFile("kept.mp3").getPath());
        cache.setItemDownloaded(kept, true);
        cacheFile("kept.mp3").createNewFile();

        // Restarting the screen syncs again: gone is uncached, done becomes cached, kept stays
        // cached.
        screen.stop().start();
        until(() -> !cache.isCached(gone) && cache.isCached(done));
        assertTrue(cache.isCached(kept));
    }

    @Test
    public void serviceIntentsSaveLoadDownloadDeleteAndUpdateOtherCacheFiles() throws Exception {
        open();
        String a = url("/a/song.mp3"), b = url("/b/song.mp3");
        // START goes straight to the bound instance, as DeviceHost.deliver would do.
        cache.onStartCommand(new Intent("com.brameto.laguarmadamp3offline.AudioCache.action.START"), 0, 1);
        Intent save = new Intent("com.brameto.laguarmadamp3offline.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        save.putExtra(X + "ONLY_IF_CHANGED", true);
        host.deliver(save);
        // Nothing has changed yet, so the save starts no further intent.
        assertEquals(0, host.deliverStartedServices());

        Intent download = new Intent("com.brameto.laguarmadamp3offline.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        host.deliver(download.putExtra(X + "FROM_URI", a));
        host.deliverStartedServices();
        host.deliver(new Intent(download).putExtra(X + "FROM_URI", b));
        host.deliverStartedServices();
        // Both URLs end in song.mp3, so the second download gets song-1.mp3.
        assertEquals(cacheFile("song-1.mp3").getPath(), cache.getCachePath(b));
        assertTrue(saved("audio_cache.dat").isCached(b));

        host.deliver(new Intent("com.brameto.laguarmadamp3offline.AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", a));
        until(() -> !cacheFile("song.mp3").exists() && !cache.isCached(a));
        host.deliver(save);
        // After the delete the save starts exactly one intent, and the saved file shows a uncached
        // with status READY.
        assertEquals(1, host.deliverStartedServices());
        assertFalse(saved("audio_cache.dat").isCached(a));
        assertEquals(CacheItem.Status.READY, saved("audio_cache.dat").getStatus(a));
        // A load brings in the file's entries; the ones in memory stay.
        write(app.getFileStreamPath("audio_cache.dat"), "[" + entry("http://h/d.mp3", "", false, "STOPPED", 77) + "]");
        host.deliver(new Intent("com.brameto.laguarmadamp3offline.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        host.deliverStartedServices();
        assertEquals(77, cache.getItem("http://h/d.mp3").progress);
        // Loading adds d's entry without dropping b, which exists only in memory.
        assertTrue(cache.isCached(b));

        // A download made for another cache file is recorded in that file.
        Intent done = new Intent("com.brameto.laguarmadamp3offline.FileDownloader.broadcast.DOWNLOADED");
        done.putExtra(X + "FROM_URI", url("/c.mp3")).putExtra(X + "TO_PATH", cacheFile("c.mp3").getPath())
                .putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat");
        LocalBroadcastManager.getInstance(app).sendBroadcast(done);
        // One intent is started to write other.dat, and the DOWNLOADED broadcast is still sent for
        // the URL.
        assertEquals(1, host.deliverStartedServices());
        assertTrue(saved("other.dat").isCached(url("/c.mp3")));
        assertEquals(cacheFile("c.mp3").getPath(), saved("other.dat").getPath(url("/c.mp3")));
        assertFalse(cache.hasItem(url("/c.mp3")));
        assertTrue(heard.contains("DOWNLOADED " + url("/c.mp3")));
    }
}
