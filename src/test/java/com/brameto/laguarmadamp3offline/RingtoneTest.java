package com.brameto.laguarmadamp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the service's extra keys and of its two broadcast actions.
     */
    private static final String EXTRA = "com.brameto.laguarmadamp3offline.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceHost host;
    private Audio613067 activity;
    /** The outcomes that the service broadcast, RINGTONE_SET or ERROR. */
    private final List<String> outcomes = new ArrayList<>();

    @Before
    public void setUp() {
        MediaStoreStandIn.rows.clear();
        MediaStoreStandIn.refuse = false;
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setCanWrite(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new DeviceHost(3000);
        // The services started while the screen opens are delivered here, so later counts from
        // deliverStartedServices cover only ringtone saves.
        activity = Robolectric.buildActivity(Audio613067.class).setup().get();
        host.deliverStartedServices();
        IntentFilter filter = new IntentFilter(EXTRA + "RINGTONE_SET");
        filter.addAction(EXTRA + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the prefix, RINGTONE_SET or ERROR.
                outcomes.add(intent.getAction().substring(EXTRA.length()));
            }
        }, filter);
    }

    @Test
    public void eachKindMakesTheChosenTrackTheDefault() throws Exception {
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Group n uses track n-1 and the nth directory, column and type. Each choice starts
        // exactly one service.
        for (int group = 1; group <= 3; group++) {
            select(group, group - 1);
            assertEquals(1, host.deliverStartedServices());
            // The asset is copied under its own name into the public directory for that kind of
            // sound.
            File file = new File(Environment.getExternalStoragePublicDirectory(dirs[group - 1]), "track_" + group + ".wav");
            ContentValues row = defaultRow(types[group - 1]);
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(row.getAsBoolean(columns[group - 1]));
            assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            try (InputStream in = app.getAssets().open("track_" + group + ".wav")) {
                assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
            }
        }
        // The last toast comes from group 3: track index 2, "Night Tone", as the alarm sound.
        assertEquals("Night Tone is now your alarm sound.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), outcomes);
        assertTrue(defaultPath(RingtoneManager.TYPE_RINGTONE).endsWith("/track_1.wav"));

        // Saved again, the copy replaces its old media store entry.
        select(1, 0);
        host.deliverStartedServices();
        assertNull(MediaStoreStandIn.rows.get(0));
        assertEquals(4, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
    }

    @Test
    public void storedFileAndAddressAreCopied() throws Exception {
        File stored = File.createTempFile("stored", ".mp3");
        Files.write(stored.toPath(), new byte[]{1, 2, 3});
        // Port 0 lets the system pick a free port. Every path answers 200 with the two bytes 4 and
        // 5.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write(new byte[]{4, 5});
            exchange.close();
        });
        server.start();
        try {
            // Track 0 is the temporary file and track 1 a URL on the local server; they become the
            // ringtone and the notification sound.
            setTrack(0, stored.getAbsolutePath(), AudioItem.Type.FILE);
            setTrack(1, "http://127.0.0.1:" + server.getAddress().getPort() + "/music/song.mp3", AudioItem.Type.URL);
            select(1, 0);
            select(2, 1);
            assertEquals(2, host.deliverStartedServices());
        } finally {
            // Stopped in finally so that the server closes even when an assertion fails.
            server.stop(0);
        }
        File ringtone = new File(defaultPath(RingtoneManager.TYPE_RINGTONE));
        // A stored file keeps its own name; a URL copy is named after the last segment of its
        // path.
        assertEquals(stored.getName(), ringtone.getName());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(ringtone.toPath()));
        File notification = new File(defaultPath(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("song.mp3", notification.getName());
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(notification.toPath()));
    }

    @Test
    public void writeSettingsScreenComesFirstAndTheSaveGoesOn() {
        setCanWrite(false);
        // Without write-settings access, the screen shows a dialog first; its positive button
        // opens the system screen with request code 50.
        select(2, 1);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, sent.intent.getAction());
        assertEquals(50, sent.requestCode);
        // Nothing starts while the system screen is open.
        assertEquals(0, host.deliverStartedServices());
        setCanWrite(true);
        // The result code is CANCELED, yet the save goes on because access is granted by the time
        // the result arrives.
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, host.deliverStartedServices());
        assertTrue(defaultPath(RingtoneManager.TYPE_NOTIFICATION).endsWith("/track_2.wav"));

        // Refused on the system screen: the pending save is dropped.
        setCanWrite(false);
        select(3, 0);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Here access is still missing when the result arrives, so the pending save is dropped; a
        // later OK with access does not bring it back.
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        setCanWrite(true);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertEquals(0, host.deliverStartedServices());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void storagePermissionComesFirstAndRefusalDropsTheSave() {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).denyPermissions(storage);
        select(1, 0);
        // Request code 1 marks the storage permission request; no service starts while it is open.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, host.deliverStartedServices());
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        // After the refusal, even a write-settings result starts nothing: the save was dropped.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        assertEquals(0, host.deliverStartedServices());

        // With the rationale: its dialog, then the request; granted, the save goes on.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        select(3, 2);
        // With a rationale, the dialog comes first, so the last request is still the earlier one.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Only after the dialog's positive button is a new request made.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(storage);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals(1, host.deliverStartedServices());
        assertTrue(defaultPath(RingtoneManager.TYPE_ALARM).endsWith("/track_3.wav"));
        // The ringtone save refused earlier never took effect.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void streamPhonelessDeviceAndMissingStorageAreRefused() {
        setTrack(0, "live", AudioItem.Type.STREAM);
        select(3, 0);
        // A stream is refused on the screen with a toast naming the kind, and no service starts.
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, host.deliverStartedServices());

        // With no phone, the menu built for track 1 has no ringtone entries (group 1), and
        // choosing one anyway only shows a toast.
        shadowOf((TelephonyManager) activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenu menu = new ContextMenuBuilder(activity);
        activity.onCreateTrackContextMenu(menu, 1);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        assertFalse(groups.contains(1));
        assertTrue(groups.contains(2) && groups.contains(3));
        select(1, 1);
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());

        // With storage unmounted, the save is refused with a toast and no service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(2, 1);
        assertEquals("Storage is not available, so the notification sound cannot be set.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, host.deliverStartedServices());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void serviceReportsWhatItCannotSave() {
        // Sent straight to the service, bypassing the screen's check, so the service itself must
        // refuse the stream.
        host.deliver(new Intent(app, SetRingtoneService.class).putExtra(EXTRA + "AUDIO_ITEM", setTrack(0, "live", AudioItem.Type.STREAM))
                .putExtra(EXTRA + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        DeviceHost.idleMain();
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());

        // A file that does not exist makes the copy fail.
        setTrack(1, "/no/such/file.mp3", AudioItem.Type.FILE);
        select(2, 1);
        host.deliverStartedServices();
        assertEquals("Unable to save Evening Tone as your notification sound.", ShadowToast.getTextOfLatestToast());

        MediaStoreStandIn.refuse = true;
        select(1, 2);
        host.deliverStartedServices();
        assertEquals("Unable to save Night Tone as your ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // One ERROR broadcast for each of the three failures above, the direct intent included.
        assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), outcomes);
    }

    /** Picks a context-menu entry: group 1 ringtone, 2 notification sound, 3 alarm sound. */
    private void select(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(app);
        // The group picks the kind of sound and the item id the track index. Idling afterwards
        // lets dialogs, toasts and broadcasts appear.
        item.setGroupId(group);
        item.setItemId(track);
        activity.onContextItemSelected(item);
        DeviceHost.idleMain();
    }

    private void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        DeviceHost.idleMain();
    }

    /** Answers the last permission request as the system does, through the activity's result. */
    private void answerStorageRequest(int result) {
        // The permission request went out as an activity started for result. Replying with the
        // names and results extras lets the activity turn that reply into its permission callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        DeviceHost.idleMain();
    }

    private void setCanWrite(boolean allowed) {
        // Sets the app-op mode for writing system settings for this app, which decides whether the
        // screen sees write access.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private AudioItem setTrack(int index, String uri, AudioItem.Type type) {
        // Reads the screen's private playlist field and replaces one track, keeping its title so
        // toasts still name it.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.title = playlist.getItem(index).title;
        builder.uri = uri;
        builder.type = type;
        playlist.items.set(index, builder.build());
        // Returns the track now in the list, so a test can also send it to the service directly.
        return playlist.items.get(index);
    }

    /** The media store row that the device's default of that kind points at. */
    private static ContentValues defaultRow(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type);
        // Ids start at 1, so the row for id n sits at index n-1.
        return MediaStoreStandIn.rows.get((int) ContentUris.parseId(uri) - 1);
    }

    private static String defaultPath(int type) {
        return defaultRow(type).getAsString(MediaStore.MediaColumns.DATA);
    }

    /** Stands in for the device's media store: keeps the rows inserted, numbered from 1. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Index i holds the row with id i+1. Deleted rows are set to null rather than removed, so
         * later ids stay aligned.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        /**
         * When set, insert stores nothing and returns null.
         */
        static boolean refuse;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (refuse) {
                return null;
            }
            rows.add(values);
            // The new id is the list size after adding: the first insert gets 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int deleted = 0;
            for (int i = 0; i < rows.size(); i++) {
                // Only args[0], a file path, is compared with each live row's DATA column; the
                // selection text is not read.
                if (rows.get(i) != null && args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
                    rows.set(i, null);
                    deleted++;
                }
            }
            return deleted;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Queries find nothing; this and the other stubs do no work.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
