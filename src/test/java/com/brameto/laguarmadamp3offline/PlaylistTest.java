/*
 * Drives the playlist manager service, the main screen and the playlist classes under Robolectric,
 * and checks what each stores and broadcasts. setUp records the manager's local broadcasts in a
 * list. run() hands one intent to the manager through a DeviceHost, runs the main looper so those
 * broadcasts arrive, and compares the status the manager stored in shared preferences. Screen
 * tests open the activity, deliver the service starts it made, and read the playlist the screen
 * shows from the recycler's adapter. The broadcast list and the host are shared by all helpers in
 * a test. One test re-creates the host midway to start the screen afresh.
 */
package com.brameto.laguarmadamp3offline;

import static com.brameto.laguarmadamp3offline.PlaylistManagerStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The fixed and the expandable playlist as the screen and the playlist manager build them, the
 * manager's intents on their own, shuffle and repeat, and moving through the list.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Action names are built as PREFIX plus "action." and broadcast names as PREFIX plus
     * "broadcast.". Without its trailing dot, the same text is the preferences file name that
     * storeStatus writes.
     */
    private static final String PREFIX = "com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.";
    /**
     * Prefix of every extra key the manager reads from an intent or puts on a broadcast.
     */
    private static final String EXTRA = "com.brameto.laguarmadamp3offline.PlaylistManager.extra.";
    /**
     * Used with the activity's class name as the id, so the expanders in this test build playlists
     * that compare equal to the one the screen shows.
     */
    private static final String NAME = "Audio613067/playlist_1056544_804629_613067";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp. run() clears it before each intent, so its
     * entries belong to that intent alone.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private DeviceHost host;

    /** The shipped setting is false; this makes R.bool.playlist_expandable read true. */
    @Implements(Resources.class)
    public static class ExpandableResources extends ShadowResources {
        /**
         * The Resources object being shadowed, kept so that every id except the expandable flag
         * can still reach the real lookup.
         */
        @RealObject
        Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // The flag's id short-circuits to true. Any other id goes through the reflector's
            // direct call to the unshadowed method, so other boolean resources keep their values
            // and the shadow does not call itself.
            return id == R.bool.playlist_expandable || reflector(ResourcesDirect.class, real).getBoolean(id);
        }
    }

    @ForType(Resources.class)
    interface ResourcesDirect {
        @Direct
        boolean getBoolean(int id);
    }

    @Before
    public void setUp() {
        host = new DeviceHost(3000);
        IntentFilter filter = new IntentFilter();
        // A filter with no categories rejects any intent that carries one, so the default category
        // is added to let such broadcasts match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The five broadcast actions the manager sends. Any other action is not recorded.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        // LocalBroadcastManager queues each broadcast and delivers it on the main looper, which is
        // why every test idles the main thread before reading the list.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action, String filename) {
        // An explicit intent for the manager class. The FILENAME extra is added only when a name
        // is given, so CANCEL goes without one.
        Intent i = new Intent(PREFIX + "action." + action, null, app, Audio613067_PlaylistManager.class);
        return filename != null ? i.putExtra(EXTRA + "FILENAME", filename) : i;
    }

    private Intent expandIntent(boolean save) {
        // Points the manager at the activity's four track arrays. SAVE_AFTER_EXPANDING decides
        // whether a save, and its broadcast, follow the expansion.
        return intent("EXPAND", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio613067_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio613067_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio613067_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio613067_track_types);
    }

    /** Runs one intent in the manager, checks the stored status and returns its last broadcast. */
    private Intent run(Intent intent, PlaylistManagerStatus expected) {
        // Cleared first so that the returned broadcast and any index into the list refer only to
        // this intent.
        broadcasts.clear();
        host.deliver(intent);
        // Runs posted main-thread work, including local broadcast delivery, before the stored
        // status is checked.
        DeviceHost.idleMain();
        assertEquals(expected, status());
        // Null when the intent produced no recorded broadcast.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    private PlaylistManagerStatus status() {
        return Audio613067_PlaylistManager.getStatus(app);
    }

    private void storeStatus(PlaylistManagerStatus s) {
        // Writes the preferences that getStatus reads back: the file is PREFIX without its final
        // dot, the key is STATUS, and the value is the enum name. commit() writes synchronously,
        // so the next read sees the value.
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", s.name()).commit();
    }

    private static void assertBroadcast(Intent b, String action, PlaylistManagerStatus status) {
        assertEquals(PREFIX + "broadcast." + action, b.getAction());
        // Passing null asserts that the broadcast has no STATUS extra at all.
        assertEquals(status != null ? status.name() : null, b.getStringExtra(EXTRA + "STATUS"));
    }

    private static Playlist expanded(String id) {
        // Three tracks, one each of the ASSET, URL and STREAM types, with empty descriptions.
        return new Playlist.PlaylistExpander(id, "name " + id).expandPlaylist(new String[]{"a.mp3", "b.mp3", "c.mp3"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"ASSET", "URL", "STREAM"}).getPlaylist();
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTracksModesAndTimestamp() {
        Playlist saved = expanded("p1");
        // Shuffle, repeat-all, a shuffled order and index 2 make every saved field differ from a
        // new playlist's, so the load must restore each one.
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffle();
        saved.setCurrentIndex(2);
        Audio613067_PlaylistManager.setCurrentPlaylist(saved);
        // A successful save ends in SAVED, and its broadcast echoes the file name.
        assertEquals("p1.json", run(intent("SAVE", "p1.json"), SAVED).getStringExtra(EXTRA + "FILENAME"));

        // Cleared so that the playlist checked afterwards can only have come from the file.
        Audio613067_PlaylistManager.setCurrentPlaylist(null);
        // A load that succeeds leaves FRESH and broadcasts PLAYLIST_LOADED with the playlist id
        // and no STATUS extra.
        Intent b = run(intent("LOAD", "p1.json"), FRESH);
        assertBroadcast(b, "PLAYLIST_LOADED", null);
        assertEquals("p1", b.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio613067_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(saved));
        assertEquals(saved.items, loaded.items);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(saved.timestamp, loaded.timestamp);
        assertEquals(2, loaded.getCurrentIndex());
    }

    @Test
    public void loadReportsStaleMissingAndBadFiles() throws Exception {
        Playlist old = expanded("old");
        // 90,000,000 ms is 25 hours, older than the 86,400,000 ms (24 hours) maximum age put on
        // the load below, so that load reports STALE.
        old.timestamp = System.currentTimeMillis() - 90000000L;
        Audio613067_PlaylistManager.setCurrentPlaylist(old);
        run(intent("SAVE", "old.json"), SAVED);
        Intent load = intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        assertBroadcast(run(load, STALE), "PLAYLIST_NOT_LOADED", STALE);
        // The manager's own load intent takes any age.
        run(Audio613067_PlaylistManager.createLoadIntent(app, "old.json"), FRESH);

        // A file that does not exist gives NOT_FOUND.
        assertBroadcast(run(intent("LOAD", "none.json"), NOT_FOUND), "PLAYLIST_NOT_LOADED", NOT_FOUND);
        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        // A file that exists but cannot be parsed gives ERROR_LOADING with PLAYLIST_NOT_LOADED.
        assertBroadcast(run(intent("LOAD", "bad.json"), ERROR_LOADING), "PLAYLIST_NOT_LOADED", ERROR_LOADING);
        // An empty file name gives the same status, but on the ERROR broadcast instead.
        assertBroadcast(run(intent("LOAD", ""), ERROR_LOADING), "ERROR", ERROR_LOADING);
    }

    @Test
    public void cancelStopsALoadThatIsRunning() throws Exception {
        File fifo = new File(app.getFilesDir(), "slow.json");
        // mkfifo makes a named pipe. Opening it for reading blocks until a writer opens it, so the
        // load stays in progress while CANCEL arrives. The test needs the mkfifo command on the
        // host.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        // The service is built directly so that both intents reach onStartCommand with their own
        // start ids, without going through the host.
        Audio613067_PlaylistManager manager = Robolectric.buildService(Audio613067_PlaylistManager.class).create().get();
        manager.onStartCommand(intent("LOAD", "slow.json"), 0, 1);
        // The load waits in the pipe until the test writes to it.
        manager.onStartCommand(intent("CANCEL", null), 0, 2);
        // Opening the pipe for writing releases the blocked reader. Valid playlist JSON is sent so
        // that the outcome depends only on the cancel.
        try (FileOutputStream out = new FileOutputStream(fifo)) {
            out.write(new Playlist.PlaylistFile(expanded("x")).json.toString().getBytes());
        }
        // Polls for up to 10 seconds, idling the main looper every 5 ms so that a broadcast posted
        // from the loading thread gets delivered.
        long end = System.currentTimeMillis() + 10000;
        while (broadcasts.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            DeviceHost.idleMain();
        }
        assertEquals(CANCELLED_LOADING, status());
        assertBroadcast(broadcasts.get(0), "ERROR", CANCELLED_LOADING);
    }

    @Test
    public void expandBuildsTheCurrentPlaylistAndSavesOnRequest() {
        // With no current playlist, expansion fails with ERROR_EXPANDING.
        assertBroadcast(run(expandIntent(true), ERROR_EXPANDING), "ERROR", ERROR_EXPANDING);

        // An empty playlist with id "id" becomes the target of the expansion.
        Audio613067_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "name").build());
        assertBroadcast(run(expandIntent(false), EXPANDED), "PLAYLIST_EXPANDED", null);
        Playlist p = Audio613067_PlaylistManager.getCurrentPlaylist();
        // The expansion keeps the current playlist's id and name, so it still matches a new empty
        // playlist built with them.
        assertTrue(p.isSameAs(new Playlist.PlaylistExpander("id", "name").build()));
        // Index 2's title comes from the activity's title array.
        assertEquals("Night Tone", p.getItem(2).title);
        // With SAVE_AFTER_EXPANDING false, no file is written.
        assertFalse(new File(app.getFilesDir(), "expanded.json").exists());

        run(expandIntent(true), SAVED);
        // With saving requested there are two broadcasts, PLAYLIST_EXPANDED before PLAYLIST_SAVED,
        // and the status ends as SAVED.
        assertBroadcast(broadcasts.get(0), "PLAYLIST_EXPANDED", null);
        assertBroadcast(broadcasts.get(1), "PLAYLIST_SAVED", null);
        assertTrue(new File(app.getFilesDir(), "expanded.json").exists());

        // An empty file name on SAVE gives ERROR with ERROR_SAVING.
        assertBroadcast(run(intent("SAVE", ""), ERROR_SAVING), "ERROR", ERROR_SAVING);
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // With nothing stored yet, the status reads UNKNOWN.
        assertEquals(UNKNOWN, status());
        // Checks every status: isBusy holds only for LOADING and EXPANDING, isExpanding only for
        // EXPANDING, and isSavingOrExpanding only for SAVING and EXPANDING.
        for (PlaylistManagerStatus s : PlaylistManagerStatus.values()) {
            storeStatus(s);
            assertEquals(s, status());
            boolean expanding = s == EXPANDING;
            assertEquals(expanding || s == LOADING, Audio613067_PlaylistManager.isBusy(app));
            assertEquals(expanding, Audio613067_PlaylistManager.isExpanding(app));
            assertEquals(expanding || s == SAVING, Audio613067_PlaylistManager.isSavingOrExpanding(app));
        }
    }

    /** Takes the manager's next started intent, dropping any other service's. */
    private Intent nextManagerIntent(String action) {
        Intent i;
        do {
            // Each call takes one intent off the started-service queue, so intents for other
            // services are consumed and thrown away. When the queue runs out, i is null and the
            // assertion fails, naming the action.
            i = shadowOf(app).getNextStartedService();
        } while (i != null && !(PREFIX + "action." + action).equals(i.getAction()));
        assertNotNull(action, i);
        return i;
    }

    @Test
    @Config(shadows = ExpandableResources.class)
    public void expandablePlaylistIsLoadedOrExpandedThroughTheManager() {
        // setup() creates, starts and resumes the screen, which queues a LOAD for the manager.
        ActivityController<Audio613067> c = Robolectric.buildActivity(Audio613067.class).setup();
        Audio613067 a = c.get();
        // The options menu is built by hand so the refresh item's action view can be read: a
        // ProgressBar while work runs, null once it ends.
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        RecyclerView list = a.findViewById(R.id.recycler);

        // Nothing saved: the load finds none and the screen asks for an expansion, with progress.
        Intent load = nextManagerIntent("LOAD");
        // The screen's load asks for a maximum age of 86,400,000 ms, that is, 24 hours.
        assertEquals(86400000L, load.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
        host.deliver(load);
        DeviceHost.idleMain();
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        host.deliver(nextManagerIntent("EXPAND"));
        DeviceHost.idleMain();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        // The screen's expansion also saves, so the status is SAVED and the list shows the three
        // tracks.
        assertEquals(SAVED, status());
        assertEquals(3, list.getAdapter().getItemCount());

        // Refresh re-expands on demand.
        a.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        host.deliver(nextManagerIntent("EXPAND"));
        DeviceHost.idleMain();
        assertNull(menu.findItem(R.id.refresh).getActionView());

        // On restart a saved list is loaded (fresh, so no expansion); an expanded one is re-expanded.
        c.stop().restart();
        // Stopping queued a SAVE and restarting queued a LOAD. Delivering the SAVE first writes
        // the file, so the LOAD finds it fresh and no expansion follows.
        host.deliver(nextManagerIntent("SAVE"));
        host.deliver(nextManagerIntent("LOAD"));
        DeviceHost.idleMain();
        assertEquals(FRESH, status());
        assertNull(menu.findItem(R.id.refresh).getActionView());
        // The shown playlist is the loaded one; its first title comes from the saved file.
        assertEquals("Morning Tone", ((PlaylistAdapter) list.getAdapter()).playlist.getItem(0).title);
        c.stop();
        // The services queued by the stop are delivered before EXPANDED is stored, so they cannot
        // overwrite it. With EXPANDED stored, the restart asks for EXPAND instead of LOAD.
        host.deliverStartedServices();
        storeStatus(EXPANDED);
        c.restart();
        nextManagerIntent("EXPAND");
    }

    private Audio613067 open() {
        Audio613067 a = Robolectric.buildActivity(Audio613067.class).setup().get();
        // Delivers the services the screen started while opening, so the manager and the audio
        // service have handled them before the test acts.
        host.deliverStartedServices();
        return a;
    }

    private static Playlist shown(Audio613067 a) {
        // Returns the adapter's own playlist object, the one the screen changes when buttons are
        // pressed.
        return ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private static Playlist.PlaylistExpander expand(String[] types, String... titles) {
        String[] links = new String[types.length];
        Arrays.fill(links, "a.mp3");
        // Every link is "a.mp3" and the titles double as descriptions. Only the lengths of the
        // arrays and the types vary between calls.
        return new Playlist.PlaylistExpander(Audio613067.class.getName(), NAME).expandPlaylist(links, titles, titles, types);
    }

    @Test
    public void fixedPlaylistIsBuiltFromTheFourArrays() {
        Audio613067 a = open();
        Playlist p = shown(a);
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        Resources r = a.getResources();
        // The manager's expander builds the same playlist from the same arrays.
        Playlist expanded = new Playlist.PlaylistExpander(Audio613067.class.getName(), NAME).expandPlaylist(
                r.getStringArray(R.array.Audio613067_track_files), r.getStringArray(R.array.Audio613067_track_titles),
                r.getStringArray(R.array.Audio613067_track_descriptions), r.getStringArray(R.array.Audio613067_track_types)).getPlaylist();
        // Built from the same four arrays, the screen's fixed playlist equals the expander's,
        // track for track.
        assertTrue(p.isSameAs(expanded));
        assertEquals(expanded.items, p.items);
        // For an ASSET track the uri is the file name as written in the files array.
        assertEquals("track_2.wav", p.getItemUri(1));
        assertEquals(AudioItem.Type.ASSET, p.getItem(1).type);
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void unequalArraysGiveNoTracksAndAnUnknownTypeFails() {
        // Two types but one title: arrays of unequal length give an empty playlist rather than an
        // exception.
        assertEquals(0, expand(new String[]{"ASSET", "ASSET"}, "only one").getPlaylist().size());
        try {
            // "mp3" is not a type name, so building fails.
            expand(new String[]{"ASSET", "mp3"}, "a", "b");
            fail("no such type");
        } catch (IllegalArgumentException expected) {
            // As onCreate's comment says, valueOf throws.
        }
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "name");
        // Cancelling before expanding makes getPlaylist return null.
        cancelled.cancel();
        assertNull(cancelled.expandPlaylist(new String[]{"a"}, new String[]{"a"}, new String[]{"a"}, new String[]{"ASSET"}).getPlaylist());
    }

    @Test
    public void shuffleAndRepeatSwitchColourAreStoredAndRestored() {
        Audio613067 a = open();
        Playlist p = shown(a);
        AudioService service = host.get(AudioService.class);
        // Built with the shown playlist's id and name and handed to the running audio service, so
        // the screen passes its shuffle changes on to this copy.
        Playlist servicesCopy = expand(new String[]{"ASSET", "ASSET", "ASSET"}, "x", "y", "z").getPlaylist();
        service.setPlaylist(servicesCopy);
        ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
        ImageView repeat = a.findViewById(R.id.indicator_repeat);
        ImageView prev = a.findViewById(R.id.prev);
        // The prev button's colour filter is the reference for a switched-on indicator; shuffle is
        // off at first, so its filter differs.
        assertNotEquals(prev.getColorFilter(), shuffle.getColorFilter());

        shuffle.performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        order.sort(null);
        // Sorted, the shuffle order is 0, 1, 2: each index appears once.
        assertEquals(Arrays.asList(0, 1, 2), order);
        assertEquals(p.shuffleOrder, servicesCopy.shuffleOrder);
        // The service holds an equal list, not the same one.
        assertNotSame(p.shuffleOrder, servicesCopy.shuffleOrder);
        assertEquals(prev.getColorFilter(), shuffle.getColorFilter());

        // From off, the first click on repeat selects ONE_TRACK.
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, p.repeatMode);
        assertEquals(prev.getColorFilter(), repeat.getColorFilter());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertNotEquals(prev.getColorFilter(), repeat.getColorFilter());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, p.shuffleMode);
        assertNotEquals(prev.getColorFilter(), shuffle.getColorFilter());
        // Leaves shuffle on and repeat set to all tracks, which the re-opened screen must restore
        // from storage.
        shuffle.performClick();

        // A new host and a new screen, so the modes can only come from what was stored.
        host = new DeviceHost(3000);
        Audio613067 again = open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown(again).shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown(again).repeatMode);
        ImageView againPrev = again.findViewById(R.id.prev);
        assertEquals(againPrev.getColorFilter(), ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(againPrev.getColorFilter(), ((ImageView) again.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void previousAndNextMoveTheListWhenTheServiceIsOnAnother() {
        Audio613067 a = open();
        Playlist p = shown(a);
        // The service plays a playlist with another id, so the buttons move the shown list's
        // index.
        host.get(AudioService.class).setPlaylist(new Playlist.PlaylistExpander("other", "other").build());
        // Without repeat, next stops at the last index: 0 to 1, to 2, then stays at 2.
        int[] expected = {1, 2, 2};
        for (int index : expected) {
            a.findViewById(R.id.next).performClick();
            assertEquals(index, p.getCurrentIndex());
        }
        a.findViewById(R.id.prev).performClick();
        assertEquals(1, p.getCurrentIndex());
        // With repeat-all, next wraps from 2 to 0, and prev wraps from 0 to 2.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        a.findViewById(R.id.next).performClick();
        a.findViewById(R.id.next).performClick();
        assertEquals(0, p.getCurrentIndex());
        a.findViewById(R.id.prev).performClick();
        assertEquals(2, p.getCurrentIndex());
    }
}
