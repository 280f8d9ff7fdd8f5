package com.brameto.laguarmadamp3offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the status page (7.html) of the Shoutcast server that serves a stream. The page is
 * "&lt;html&gt;&lt;body&gt;CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE&lt;/body&gt;&lt;/html&gt;".
 * Run with the stream's address; the listener hears on the main thread, unless the task is
 * cancelled.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {
    /**
     * Receives the stream info. Every error is followed by onResult with
     * {@link StreamMetadata#empty()}, so the screen always ends its wait.
     */
    public interface ResultListener {
        void onResult(StreamMetadata metadata);

        /**
         * @param response For {@link #ERROR_NO_VALUES} and {@link #ERROR_FIELDS} the stream address
         *                 whose server gave the unexpected page; otherwise the reason of the failure.
         * @param code     One of the ERROR_ codes.
         */
        void onError(String response, int code);
    }

    /** The page has no body holding values: it is not a status page. */
    static final int ERROR_NO_VALUES = -1;
    /** The page could not be read. */
    static final int ERROR_READ = -2;
    /** The body holds too few values, or values that are not numbers where numbers belong. */
    static final int ERROR_FIELDS = -3;

    private static final int FIELD_COUNT = 7;

    private final ResultListener listener;
    private String errorResponse;
    private int errorCode;

    public StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        String address = urls[0];
        String html;

        try {
            html = read(statusPageUrl(address));
        } catch (IOException e) {
            return fail(e.toString(), ERROR_READ);
        }

        String lower = html.toLowerCase(Locale.US);
        int body = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");

        String values = body >= 0 && end > body ? html.substring(body + 6, end).trim() : "";

        if (values.length() == 0) {
            return fail(address, ERROR_NO_VALUES);
        }
        // The song title is the last field and may itself hold commas.
        String[] fields = values.split(",", FIELD_COUNT);

        if (fields.length < FIELD_COUNT) {
            return fail(address, ERROR_FIELDS);
        }
        try {
            return new StreamMetadata(number(fields[0]), number(fields[1]), number(fields[2]), number(fields[3]),
                    number(fields[4]), number(fields[5]), fields[6].trim());
        } catch (NumberFormatException e) {
            return fail(address, ERROR_FIELDS);
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (errorCode != 0) {
            listener.onError(errorResponse, errorCode);
        }
        listener.onResult(metadata);
    }

    private StreamMetadata fail(String response, int code) {
        errorResponse = response;
        errorCode = code;
        return StreamMetadata.empty();
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }

    /**
     * The status page lies at the root of the stream's server: http://host:port/stream gives
     * http://host:port/7.html.
     */
    static URL statusPageUrl(String address) throws IOException {
        URL url = new URL(address);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
    }

    private String read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        try {
            // A Shoutcast server sends the status page only to a browser; other clients get the
            // stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
