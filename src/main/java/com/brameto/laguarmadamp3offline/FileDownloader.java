package com.brameto.laguarmadamp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to the file TO_PATH over HTTP, one request at a time, sending ACCEPT_HEADER
 * as the Accept header and refusing a response whose Content-Type is one of
 * UNACCEPTABLE_MIME_TYPES. It reports by local broadcast: DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE); every report carries the
 * request's extras, so FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT go
 * back to the cache service. A file that is not complete is deleted.
 * <p>
 * CANCEL (with FROM_URI) is acted on in onStartCommand, so it reaches the download that runs and
 * those still queued: each request of that address made before the cancel (by TIMESTAMP) ends
 * CANCELLED.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.brameto.laguarmadamp3offline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.brameto.laguarmadamp3offline.FileDownloader.broadcast.";
    private static final String EXTRA = "com.brameto.laguarmadamp3offline.extra.";
    /**
     * The least time between two PROGRESS reports of one download.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The time of the last cancel of each address. The main thread writes it, the worker reads it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is still queued, and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request, String uri) {
        Long cancelTime = cancelTimes.get(uri);
        return destroyed || (cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        if (isCancelled(request, uri)) {
            report(request, "CANCELLED");
            return;
        }
        report(request, "DOWNLOADING");
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType);
            }
            long total = Math.max(connection.getContentLength(), 0);
            long bytes = 0;
            long reportedAt = 0;
            boolean cancelled = false;
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (isCancelled(request, uri)) {
                        cancelled = true;
                        break;
                    }
                    long now = System.currentTimeMillis();
                    if (now - reportedAt >= PROGRESS_INTERVAL_MILLIS) {
                        reportedAt = now;
                        Intent progress = answer(request, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            if (cancelled) {
                file.delete();
                report(request, "CANCELLED");
            } else {
                report(request, "DOWNLOADED");
            }
        } catch (IOException e) {
            file.delete();
            Intent error = answer(request, "ERROR");
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent answer(Intent request, String result) {
        Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(request);
        return answer;
    }

    private void report(Intent request, String result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer(request, result));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
