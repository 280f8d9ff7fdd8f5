/*
 * Tests the track-info flow: a context-menu pick starts a TrackInfoTask, which shows a progress
 * dialog and then an info dialog whose fields are hidden when no value exists. Tags come from
 * shadowed MediaMetadataRetriever entries. For SHOUTCAST tracks, a local HttpServer serves status
 * pages and records each requested path. The server can hold a response until released, which
 * keeps a task running across cancellation and activity recreation. The playlist is swapped in by
 * reflection, and helpers pump the main looper until the task finishes before checking the newest
 * dialog.
 */
package com.brameto.laguarmadamp3offline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Comma-separated values, then the song title; per the expectations, the title is everything
     * after the sixth value, comma included.
     */
    private static final String STATUS = "<html><body>5,1,10,100,7,128,Song, with comma</body></html>";
    private ActivityController<Audio613067> controller;
    private HttpServer server;
    /** The paths asked for, one per request. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Released once per request, so ask() can wait until the server has really received the fetch.
     */
    private final Semaphore asked = new Semaphore(0);
    /**
     * While holding is set, every handler waits on this until a test or stopServer counts it down.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    /**
     * volatile because the server's handler threads read it.
     */
    private volatile boolean holding;

    @After
    public void stopServer() {
        // Releases any handler still held, so its thread ends before the server stops.
        answer.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void bundledTrackShowsItsTagsAndDescription() throws Exception {
        // Names file-descriptor data sources by offset, so the source built here from track_2.wav
        // matches the one the activity opens and receives these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("track_2.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Ann Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");
        // The activity starts only after the metadata is registered.
        Audio613067 a = start();

        Dialog d = info(a, 1);
        assertEquals("Evening Tone", text(d, R.id.title_text));
        assertEquals("Ann Tone", text(d, R.id.artist_text));
        // No album tag was added, so the album view is hidden.
        assertNull(text(d, R.id.album_text));
        assertEquals("2024", text(d, R.id.year_text));
        assertNull(text(d, R.id.shoutcast_text));
        assertEquals("A short tone at 660 Hz.", text(d, R.id.description_text));
        // After the fetch, the task and the pending track are both cleared, and dialog 3, the
        // progress dialog that other tests restore, is gone.
        assertNull(a.trackInfoTask);
        assertNull(a.pendingTrack);
        assertNull(shadowOf(a).getDialogById(3));
    }

    @Test
    public void storedFileShowsItsTags() throws Exception {
        String path = RuntimeEnvironment.getApplication().getFilesDir() + "/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Bea");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Kept");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_YEAR, "1999");
        Audio613067 a = start();
        // Replaces the bundled playlist with one FILE track whose path carries the tags above.
        tracks(a, "FILE", path);

        Dialog d = info(a, 0);
        assertEquals("T0", text(d, R.id.title_text));
        assertEquals("Bea", text(d, R.id.artist_text));
        assertEquals("Kept", text(d, R.id.album_text));
        assertEquals("1999", text(d, R.id.year_text));
        assertEquals("D0", text(d, R.id.description_text));
    }

    @Test
    public void shoutcastStreamShowsItsStatus() throws Exception {
        Audio613067 a = start();
        tracks(a, "SHOUTCAST", serve(STATUS) + "/stream");

        Dialog d = info(a, 0);
        // The fetch asks for /7.html on the stream's host, not the /stream path itself, and asks
        // only once.
        assertEquals("[/7.html]", requests.toString());
        // The status page's song title is appended to the track title after a blank line.
        assertEquals("T0\n\nSong, with comma", text(d, R.id.title_text));
        assertEquals("The stream is online.\nListeners: 5 (7 unique)\nPeak listeners: 10\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", text(d, R.id.shoutcast_text));
        assertNull(text(d, R.id.artist_text));
        assertEquals("D0", text(d, R.id.description_text));
    }

    @Test
    public void unexpectedStatusPageIsNotFetchedAgain() throws Exception {
        Audio613067 a = start();
        // The first request gets a page without a body, and every later one gets only three
        // values.
        String root = serve("<html>no body</html>", "<html><body>5,1,10</body></html>");
        String[] uris = {root + "/a", root + "/b"};
        tracks(a, "SHOUTCAST", uris);

        // -1 (no body) and -3 (too few values) both keep the stream's address, across recreation.
        assertEquals("T0", text(info(a, 0), R.id.title_text));
        // The first bad page's address is recorded.
        assertEquals(root + "/a", a.lastBadHtml);
        // Recreation keeps lastBadHtml, so the bad address survives.
        a = recreate();
        tracks(a, "SHOUTCAST", uris);
        Dialog d = info(a, 1);
        assertEquals("T1", text(d, R.id.title_text));
        assertNull(text(d, R.id.shoutcast_text));
        assertEquals(root + "/b", a.lastBadHtml);

        a = recreate();
        tracks(a, "SHOUTCAST", uris);
        // Track 1's address is the recorded bad one, so no third request is made and the title
        // stays plain.
        assertEquals("T1", text(info(a, 1), R.id.title_text));
        assertEquals(2, requests.size());
    }

    @Test
    public void failedFetchOpensTheTracksOwnText() throws Exception {
        Audio613067 a = start();
        String root = serve(STATUS);
        // The server stops before the fetch, so the connection fails.
        server.stop(0);
        tracks(a, "SHOUTCAST", root + "/stream");

        Dialog d = info(a, 0);
        assertEquals("T0", text(d, R.id.title_text));
        assertEquals("D0", text(d, R.id.description_text));
        assertNull(text(d, R.id.shoutcast_text));
        // A failed fetch is not recorded as a bad page, unlike the cases above.
        assertNull(a.lastBadHtml);
    }

    @Test
    public void cancellingTheProgressStopsTheFetch() throws Exception {
        Audio613067 a = start();
        // Holding makes the server keep the response back, so the task is still running when the
        // progress is cancelled.
        holding = true;
        tracks(a, "SHOUTCAST", serve(STATUS) + "/stream");
        TrackInfoTask<?, ?> task = ask(a, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        progress.cancel();
        // Runs the main-thread work that the cancel posted.
        DeviceHost.idleMain();
        assertTrue(task.isCancelled());
        assertNull(a.trackInfoTask);
        assertNull(a.pendingTrack);
        // Lets the held response go; the task is cancelled, so it must not open an info dialog.
        answer.countDown();
        finish(task);
        assertFalse(a.showingTrackInfo);
        // No newer dialog appeared, and the progress dialog is dismissed.
        assertTrue(ShadowDialog.getLatestDialog() == progress && !progress.isShowing());
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
        Audio613067 a = start();
        // An ASSET track whose file cannot be opened still gets its own title and description.
        tracks(a, "ASSET", "missing.wav");

        Dialog d = info(a, 0);
        assertEquals("T0", text(d, R.id.title_text));
        assertNull(text(d, R.id.artist_text));
        assertEquals("D0", text(d, R.id.description_text));
    }

    @Test
    public void restoredProgressWithNoFetchToResumeTellsTheUser() {
        Audio613067 a = start();
        // Shows the progress dialog with no task behind it; the activity answers with a toast and
        // removes the dialog.
        restoreDialog(a, 3);
        DeviceHost.idleMain();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getDialogById(3));
    }

    @Test
    public void fetchAndDialogSurviveRecreation() throws Exception {
        Audio613067 a = start();
        holding = true;
        tracks(a, "SHOUTCAST", serve(STATUS) + "/stream");
        // Waits until the first fetch reaches the server and is held there.
        TrackInfoTask<?, ?> first = ask(a, 0);

        a = recreate();
        // Recreation cancels the first task.
        assertTrue(first.isCancelled());
        // Restoring the progress dialog starts a fresh fetch, which is the second request.
        restoreDialog(a, 3);
        answer.countDown();
        finish(first);
        // The new activity's task finishes and shows the info dialog.
        finish(a.trackInfoTask);
        assertEquals(2, requests.size());
        assertEquals("T0\n\nSong, with comma", text(ShadowDialog.getLatestDialog(), R.id.title_text));

        a = recreate();
        // Restoring dialog 2, the info dialog, after another recreation shows the kept result with
        // no new request.
        restoreDialog(a, 2);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("T0\n\nSong, with comma", text(d, R.id.title_text));
        assertTrue(text(d, R.id.shoutcast_text).startsWith("The stream is online.\nListeners: 5 (7 unique)"));
        assertEquals("D0", text(d, R.id.description_text));
        assertEquals(2, requests.size());
    }

    /**
     * Shows a managed dialog again after recreation, as the framework does with a dialog that was
     * showing when the state was saved (Robolectric's activity keeps its dialogs apart and does not).
     */
    private static void restoreDialog(Audio613067 a, int id) {
        // showDialog reuses or creates the managed dialog with this id.
        a.showDialog(id);
    }

    private Audio613067 start() {
        DeviceHost host = new DeviceHost(3000);
        // The controller is kept so that recreate() can rebuild the same activity.
        controller = Robolectric.buildActivity(Audio613067.class).setup();
        host.deliverStartedServices();
        return controller.get();
    }

    private Audio613067 recreate() {
        controller.recreate();
        // Runs the callbacks posted during recreation before the new activity is used.
        DeviceHost.idleMain();
        return controller.get();
    }

    /** Gives the screen a playlist of one type, tracks titled T0, T1.. and described D0, D1... */
    private static void tracks(Audio613067 a, String type, String... uris) throws Exception {
        String[] titles = new String[uris.length];
        String[] descriptions = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "T" + i;
            descriptions[i] = "D" + i;
            types[i] = type;
        }
        // playlist is private, so it is set by reflection.
        Field f = Audio613067.class.getDeclaredField("playlist");
        f.setAccessible(true);
        f.set(a, new Playlist.PlaylistExpander("id", "name").expandPlaylist(uris, titles, descriptions, types)
                .getPlaylist());
    }

    /** Picks "track info" for the track and waits until the server has the request. */
    private TrackInfoTask<?, ?> ask(Audio613067 a, int index) throws InterruptedException {
        RoboMenuItem item = new RoboMenuItem(index);
        // Group 6 is the group that onContextItemSelected treats as track info; the item id is the
        // track's index.
        item.setGroupId(6);
        a.onContextItemSelected(item);
        // Fails if the server has no request within 10 seconds.
        assertTrue(asked.tryAcquire(10, TimeUnit.SECONDS));
        // Returns the task while the server still holds its answer.
        return a.trackInfoTask;
    }

    /** Picks "track info" for the track, runs the fetch to its end and returns the latest dialog. */
    private static Dialog info(Audio613067 a, int index) throws InterruptedException {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        a.onContextItemSelected(item);
        finish(a.trackInfoTask);
        return ShadowDialog.getLatestDialog();
    }

    private static void finish(TrackInfoTask<?, ?> task) throws InterruptedException {
        // Polls for at most 10 seconds without failing on timeout; the assertions that follow
        // catch a task that never ends.
        long end = System.currentTimeMillis() + 10000;
        while (task != null && task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            // Each pass runs the main looper, so the progress update and onPostExecute posted
            // there are delivered.
            DeviceHost.idleMain();
        }
        // One more pass runs whatever was posted as the task ended, and also covers a null task.
        DeviceHost.idleMain();
    }

    /** @return The text of a view in the dialog, or null if the view is hidden. */
    private static String text(Dialog d, int id) {
        TextView v = d.findViewById(id);
        // getText() is read only for visible views; hidden ones return null.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    /** Serves the pages in turn (the last one from then on) on 127.0.0.1; returns the server's root. */
    private String serve(String... pages) throws Exception {
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so a held handler does not block later
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // The request count before adding this path is this request's index in pages.
            int n = requests.size();
            requests.add(exchange.getRequestURI().getPath());
            asked.release();
            try {
                if (holding) {
                    answer.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Example: with two pages, requests 0 and 1 get pages 0 and 1, and request 2 gets page
            // min(2, 1) = 1 again.
            byte[] body = pages[Math.min(n, pages.length - 1)].getBytes(StandardCharsets.UTF_8);
            // The fixed length matches the body exactly.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
