/*
 * Robolectric tests of playback through the Audio613067 screen, with AudioService behind it and
 * every track reporting 60 seconds to the media player. start sets the screen up with its default
 * playlist, whose tracks at indexes 0 to 2 are titled Morning Tone, Evening Tone and Night Tone,
 * and delivers the intents it started. Every helper that taps, clicks, picks a menu item or ends a
 * track then drains started service intents, so AudioService has acted before any assertion.
 * idleFor moves the main looper's clock forward to drive timed screen updates such as the elapsed
 * time and the blink while paused.
 */
package com.brameto.laguarmadamp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Playback, driven through the screen with AudioService behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the extras' keys, joined with names such as ERROR_MESSAGE, TRACK_INDEX and
     * PLAYLIST_ID.
     */
    private static final String EXTRA = "com.brameto.laguarmadamp3offline.extra.";
    private DeviceHost host;
    private ActivityController<Audio613067> controller;
    private Audio613067 activity;
    private AudioService service;

    @Before
    public void start() {
        // 60000 ms per track, which the screen shows as 1:00.
        host = new DeviceHost(60000);
        controller = Robolectric.buildActivity(Audio613067.class).setup();
        activity = controller.get();
        // The intents started during setup are delivered before the bound AudioService is read.
        host.deliverStartedServices();
        service = host.get(AudioService.class);
    }

    private TextView row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) {
        row(position).performClick();
        host.deliverStartedServices();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.deliverStartedServices();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.deliverStartedServices();
    }

    private static boolean bold(TextView view) {
        // A null typeface counts as not bold; otherwise the BOLD bit of its style decides.
        return view.getTypeface() != null && (view.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int index() {
        return service.getPlaylist().getCurrentIndex();
    }

    private void endTrack() {
        // Fires the completion listener as if the track had ended, then delivers what AudioService
        // started in response.
        DeviceHost.completePlayback(service.player);
        host.deliverStartedServices();
    }

    private static void idleFor(long millis) {
        // Runs the tasks due within the given time, moving the looper's clock forward.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void tapPlaysTrackAndControlsFollow() {
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals(1, index());
        assertEquals("Evening Tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("1:00", text(R.id.time_total));
        // After 3500 ms the elapsed time shows 0:03, counted in whole seconds, and the seek bar is
        // at 3000 or more.
        idleFor(3500);
        assertEquals("0:03", text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 3000);
        // Only the row of the playing track is bold.
        assertTrue(bold(row(1)));
        assertFalse(bold(row(0)));
    }

    @Test
    public void controlsPauseResumeSkipAndStop() {
        tap(0);
        idleFor(2000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // While paused the elapsed time blinks: hidden after 500 ms, shown again 500 ms later.
        idleFor(500);
        assertFalse(shown(R.id.time_current));
        idleFor(500);
        assertTrue(shown(R.id.time_current));
        // Leaving the screen stops the blink; coming back while paused starts it again.
        controller.pause().stop();
        idleFor(500);
        assertTrue(shown(R.id.time_current));
        controller.restart().resume();
        idleFor(500);
        assertFalse(shown(R.id.time_current));
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming keeps the 2000 ms already played.
        assertTrue(service.getCurrentPosition() >= 2000);
        click(R.id.next);
        assertEquals(1, index());
        assertEquals("Evening Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, index());
        assertTrue(service.isPlaying());
        menu(R.id.stop);
        assertTrue(service.isStopped());
        // Stopping clears the title and brings back the play button.
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The press starts near the left edge and the drag ends at the bar's middle.
        float x = bar.getWidth() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, 1, 0));
        host.deliverStartedServices();
        int position = service.getCurrentPosition();
        // The middle of a 60000 ms track is near 30000, so the range allows for the bar's padding.
        assertTrue(position > 20000 && position < 40000);
        // The shown time matches the position exactly, formatted by TimeFormat.
        assertEquals(TimeFormat.format(position), text(R.id.time_current));
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffle() {
        tap(1);
        endTrack();
        assertEquals(2, index());
        assertTrue(service.isPlaying());
        // With repeat off, the end of the last track stops playback and the index stays at 2.
        endTrack();
        assertTrue(service.isStopped());
        assertEquals(2, index());

        menu(R.id.repeat_mode_single);
        tap(0);
        // Single repeat plays the same track again.
        endTrack();
        assertEquals(0, index());
        assertTrue(service.isPlaying());

        menu(R.id.repeat_mode_all);
        tap(2);
        // Repeat all wraps from the last track back to index 0.
        endTrack();
        assertEquals(0, index());
        assertTrue(service.isPlaying());

        menu(R.id.repeat_mode_off);
        menu(R.id.shuffle_mode_on);
        // The order is read after shuffle is turned on; playback then follows it and stops after
        // its third and last entry.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        tap(order.get(0));
        endTrack();
        assertEquals(order.get(1).intValue(), index());
        endTrack();
        assertEquals(order.get(2).intValue(), index());
        endTrack();
        assertTrue(service.isStopped());
    }

    private String shared() {
        menu(R.id.share);
        // Share starts an activity; its EXTRA_TEXT carries the text being shared.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareAndGoToCurrentTrack() {
        // Before anything plays, the share names the track at the current index, Morning Tone.
        assertEquals("Listening to Morning Tone", shared());
        tap(1);
        assertEquals("Listening to Evening Tone", shared());
        menu(R.id.stop);
        service.getPlaylist().setCurrentIndex(-1);
        // With no current index the share names the app instead, and going to the current track
        // only shows a toast.
        assertEquals("Listening to Offline MP3 Player", shared());
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorShowsAndAnotherListIsIgnored() {
        AudioItem.Builder lost = new AudioItem.Builder();
        lost.title = "Lost";
        lost.uri = "lost.wav";
        // The added track points at lost.wav, which cannot be played.
        service.getPlaylist().items.add(lost.build());
        ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();
        // Idling for zero time runs the pending layout so the new row exists before it is tapped.
        idleFor(0);
        tap(3);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Lost.", text(R.id.track_title));

        // The service now plays a list that is not the screen's own.
        service.setPlaylist(list("other", "Other", "Other"));
        controller.stop().start();
        host.deliver(new Intent(service.getPlayAction(), null, activity, AudioService.class));
        host.deliverStartedServices();
        assertTrue(service.isPlaying());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.brameto.laguarmadamp3offline.broadcast.ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", "Boom"));
        idleFor(0);
        // After the error the screen shows No track and hides the pause button.
        assertEquals("No track", text(R.id.track_title));
        assertFalse(shown(R.id.pause));
    }

    private void contextItem(int position, String title) {
        // A long click opens the context menu as a dialog; the item with the given title is
        // clicked, and none is clicked when no title matches.
        row(position).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        host.deliverStartedServices();
    }

    @Test
    public void contextMenuPlaysPausesAndStops() {
        contextItem(1, "Play");
        assertTrue(service.isPlaying());
        assertEquals(1, index());
        contextItem(1, "Pause");
        assertTrue(service.isPaused());
        contextItem(1, "Stop");
        assertTrue(service.isStopped());
    }

    /**
     * Sends the PLAY that context-menu group 11 builds, while the service is on another list.
     */
    private void pendingPlay(int track) {
        Context app = RuntimeEnvironment.getApplication();
        // The service is on another list, so the PLAY has to load the screen's list first.
        service.setPlaylist(list("other", "Other", "Other"));
        host.deliver(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", track)
                .putExtra(EXTRA + "PLAYLIST_ID", Audio613067.class.getName())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, track,
                        Audio613067_PlaylistManager.createLoadIntent(app, "Audio613067_playlist.json"), 0)));
        host.deliverStartedServices();
        // The service ends up playing the requested index of the screen's list.
        assertTrue(service.isPlaying());
        assertEquals(Audio613067.class.getName(), service.getPlaylist().id);
        assertEquals(track, index());
    }

    @Test
    public void pendingPlayLoadsItsPlaylistThenPlays() {
        // The name of the screen's list, reused so the saved list matches it.
        String name = service.getPlaylist().name;
        // No saved file: the screen has the list expanded, and the track plays from that.
        pendingPlay(2);
        assertEquals("Night Tone", service.getCurrentItem().title);
        // A saved file: the track plays from the loaded list.
        Audio613067_PlaylistManager.setCurrentPlaylist(list(Audio613067.class.getName(), name, "A", "B"));
        activity.startService(new Intent("com.brameto.laguarmadamp3offline.Audio613067.PlaylistManager.action.SAVE", null,
                activity, Audio613067_PlaylistManager.class)
                .putExtra("com.brameto.laguarmadamp3offline.PlaylistManager.extra.FILENAME", "Audio613067_playlist.json"));
        host.deliverStartedServices();
        pendingPlay(1);
        // Index 1 of the loaded list is B, not a track of the screen's default list.
        assertEquals("B", service.getCurrentItem().title);
    }

    private static Playlist list(String id, String name, String... titles) {
        // Each title becomes an asset track that plays track_1.wav, and the titles fill both the
        // second and third arrays.
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        Arrays.fill(files, "track_1.wav");
        Arrays.fill(types, "ASSET");
        return new Playlist.PlaylistExpander(id, name).expandPlaylist(files, titles, titles, types).getPlaylist();
    }
}
