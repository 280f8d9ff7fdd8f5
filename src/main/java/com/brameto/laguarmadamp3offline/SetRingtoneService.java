package com.brameto.laguarmadamp3offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Saves a track into the public folder for its kind of sound, registers the copy with the media
 * store as a ringtone (1), notification sound (2) or alarm sound (4) and makes it the device's
 * default of that kind. The outcome goes out as the local broadcast RINGTONE_SET or ERROR, and its
 * message is shown to the user as a toast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.brameto.laguarmadamp3offline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory;
        String kindColumn;
        int label;

        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                label = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                label = R.string.alarm_sound;
                break;

            default:
                directory = Environment.DIRECTORY_RINGTONES;
                kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                label = R.string.ringtone;
                break;
        }
        String kind = getString(label);

        if (item.type.isStream()) {
            report("ERROR", getString(R.string.unable_to_set_live_stream, kind));
            return;
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        String title = item.title != null && item.title.length() > 0 ? item.title : name;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        File file = new File(dir, name);

        try {
            dir.mkdirs();
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            values.put(kindColumn, true);

            // A copy saved before under the same path leaves its old entry; replace it.
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("The media store did not take " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            report("RINGTONE_SET", getString(R.string.ringtone_set, title, kind));
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            report("ERROR", getString(R.string.unable_to_set_track, title, kind));
        }
    }

    /**
     * Opens the track: a bundled asset relative to the playlist folder (folder "music" and uri
     * "a.mp3" give "music/a.mp3", as the screen opens assets), an address, or a stored file.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        return item.isDownloadable() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
    }

    /**
     * Sends the outcome to the screen and shows its message on the main thread.
     *
     * @param action RINGTONE_SET or ERROR.
     */
    private void report(String action, final String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + action));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
