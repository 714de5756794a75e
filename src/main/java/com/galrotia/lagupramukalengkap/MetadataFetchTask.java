/*
 * Works in three steps on the worker thread. statusPageUrl keeps the stream's scheme, host and
 * port and replaces the path with /7.html. fetchPage reads that page with a browser user agent,
 * timeouts and a size cap, and parse splits its body into the seven stats. Any IOException becomes
 * ERROR_CONNECTION, while parse sets the other two codes itself and returns null. deliver then
 * reports either the stats or the error followed by an empty result, using the url saved in
 * doInBackground.
 */
package com.galrotia.lagupramukalengkap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fetches the server stats of a live stream from its SHOUTcast v1 status page,
 * {@code scheme://host:port/7.html}, whose body reads
 * {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE}.
 * <p>
 * Started with {@code execute(new String[] { streamUrl })}. The listener is called on the main
 * thread, never after {@code cancel}. On success it gets {@link ResultListener#onResult}. On
 * failure it gets {@link ResultListener#onError} with the stream's url and one of these codes, and then
 * {@code onResult(TrackResult.empty())}, so the screen can close its progress dialog and show the
 * track without stats:
 * <ul>
 * <li>{@link #ERROR_BAD_PAGE} (-1): the body's numbers could not be parsed.</li>
 * <li>{@link #ERROR_CONNECTION} (-2): no connection, no HTTP 200, or a read error (also a stream url
 * that is not a url).</li>
 * <li>{@link #ERROR_NO_DATA} (-3): the page has no body or fewer than seven fields.</li>
 * </ul>
 * Callers keep the url of -1 and -3 as a page not to fetch again.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    /** Receives the stats or the error, on the main thread. */
    public interface ResultListener {
        void onResult(TrackResult result);
        void onError(String url, int error);
    }

    /** The page's body could not be parsed. */
    private static final int ERROR_BAD_PAGE = -1;

    /** The connection or the read failed. */
    private static final int ERROR_CONNECTION = -2;

    /** The page has no body or too few fields. */
    private static final int ERROR_NO_DATA = -3;

    /** Connect and read timeouts, in milliseconds. */
    private static final int TIMEOUT_MILLIS = 5000;

    /** A status page is small; more than this is not one (a server that sends its stream). */
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    /** SHOUTcast v1 sends its stream, not the page, to a client that is not a browser. */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

    private final ResultListener listener;

    /** The stats, when the page was read and parsed. */
    private TrackResult result;

    /** The stream whose status page is fetched. */
    private String streamUrl;

    /** 0, or one of the ERROR_ codes. */
    private int error;

    public MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        streamUrl = ((params != null) && (params.length > 0)) ? params[0] : null;
        try {
            // A malformed url throws MalformedURLException, an IOException, so it ends here as a
            // connection error too, like a null url.
            result = parse(fetchPage(statusPageUrl(streamUrl)));
        } catch (IOException e) {
            error = ERROR_CONNECTION;
        }
        return null;
    }

    @Override
    protected void deliver() {
        if (listener != null) {
            if (error != 0) {
                listener.onError(streamUrl, error);
                // result is null on every error path, so an empty result is sent in its place.
                listener.onResult(TrackResult.empty());
            } else {
                listener.onResult(result);
            }
        }
    }

    /** The status page of the server that serves the stream: same scheme, host and port. */
    private static URL statusPageUrl(String streamUrl) throws IOException {
        if (streamUrl == null) {
            throw new IOException("No stream url");
        }
        URL stream = new URL(streamUrl);
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    }

    /** Reads the page at the url as UTF-8 text. */
    private static String fetchPage(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Only 200 counts; other 2xx codes and redirects that are not followed are treated as
            // connection errors.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                    // Checked after each write, so reading stops at most one 4 KB buffer past the
                    // cap instead of taking in a stream without end.
                    if (page.size() > MAX_PAGE_BYTES) {
                        throw new IOException("Not a status page");
                    }
                }
                return new String(page.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                // The stream closes here and the outer finally disconnects, including when the
                // size cap throws.
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Parses the page's body into stats, or sets the error and returns null. */
    private TrackResult parse(String page) {
        // Tags are searched in a lower-cased copy with a fixed locale, while the fields are cut
        // from the original page, so the song title keeps its case.
        String lower = page.toLowerCase(Locale.US);
        int bodyTag = lower.indexOf("<body");
        // bodyStart is the '>' that ends the opening tag, so attributes such as <body bgcolor=...>
        // are skipped.
        int bodyStart = (bodyTag >= 0) ? lower.indexOf('>', bodyTag) : -1;
        int bodyEnd = (bodyStart >= 0) ? lower.indexOf("</body>", bodyStart) : -1;
        // A missing <body, closing '>' or </body> after it leaves bodyEnd at -1.
        if (bodyEnd < 0) {
            error = ERROR_NO_DATA;
            return null;
        }
        // The song title is the last field and may itself hold commas.
        String[] fields = page.substring(bodyStart + 1, bodyEnd).trim().split(",", 7);
        // With the limit of 7, a body like 5,1,12,100,4,128,Band - Song, Live gives seven fields,
        // the last being Band - Song, Live. Fewer than six commas gives fewer than seven fields.
        if (fields.length < 7) {
            error = ERROR_NO_DATA;
            return null;
        }
        try {
            // Each number is trimmed first, so spaces around commas are allowed. An empty or
            // non-integer field throws, giving ERROR_BAD_PAGE.
            return new TrackResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            error = ERROR_BAD_PAGE;
            return null;
        }
    }
}
