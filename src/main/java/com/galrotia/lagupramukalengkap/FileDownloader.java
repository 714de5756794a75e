/*
 * As an IntentService it handles download requests one at a time on a worker thread, while cancels
 * are noted at once in onStartCommand on the main thread. Each download compares the URI's latest
 * cancel time with its own TIMESTAMP, both before it starts and after every read. It streams the
 * body into a .part file and moves that onto TO_PATH only when the byte count matches the content
 * length. Every outcome goes out as a local broadcast built by result, which copies all the
 * request's extras so receivers can tell which request it belongs to.
 */
package com.galrotia.lagupramukalengkap;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts. Each broadcast carries the request's
 * extras (AUDIO_CACHE_FILENAME, TIMESTAMP, AUTOPLAY, AUTOPLAY_INTENT...), so AudioCacheService can
 * match it to its cache and start the autoplay intent.
 */
public class FileDownloader extends IntentService {

    /**
     * The time of the latest CANCEL for each URI. A request whose TIMESTAMP is not later is
     * cancelled, whether it is still queued or already downloading.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is recorded here, on the main thread, because onHandleIntent would see it only
     * after the downloads queued before it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.galrotia.lagupramukalengkap.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI");
            if (uri != null) {
                // Without a TIMESTAMP the cancel time is now, so every request for that URI made
                // up to this moment is cancelled, while one sent later with a newer timestamp
                // still runs. The concurrent map lets the worker read while the main thread
                // writes.
                cancelTimes.put(uri, intent.getLongExtra("com.galrotia.lagupramukalengkap.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The CANCEL is still passed on and queued like any request; onHandleIntent then ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null and CANCEL intents do nothing here; a cancel was already recorded when it arrived.
        if (intent == null || "com.galrotia.lagupramukalengkap.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI");
        String path = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.TO_PATH");
        // A request without a TIMESTAMP gets 0, so any recorded cancel for its URI, whose time is
        // 0 or more, stops it.
        long timestamp = intent.getLongExtra("com.galrotia.lagupramukalengkap.extra.TIMESTAMP", 0);
        if (uri == null || uri.isEmpty() || path == null || path.isEmpty()) {
            // Even this error carries the request's extras, so the sender can still match it.
            broadcastError(intent, "Nothing to download");
            return;
        }
        if (isCancelled(uri, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        // Sent before the connection opens, so listeners see DOWNLOADING even for a request that
        // then fails.
        broadcast(intent, "DOWNLOADING");

        // The file is written beside its target and moved there only when complete, so a broken
        // download never looks like a cached track.
        File target = new File(path);
        File partFile = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ACCEPT_HEADER");
            if (accept != null && !accept.isEmpty()) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx fails; for example, a 404 is reported as HTTP 404 followed by
            // the server's reason phrase.
            if (code < 200 || code >= 300) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Parameters are dropped and the type lower-cased, so "Text/HTML; charset=utf-8"
                // is checked as "text/html"; entries of the list match only if they are lower
                // case.
                mimeType = mimeType.split(";")[0].trim().toLowerCase();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.galrotia.lagupramukalengkap.extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    broadcastError(intent, "Unacceptable content type " + mimeType);
                    return;
                }
            }

            File folder = target.getParentFile();
            if (folder != null) {
                // The mkdirs result is not checked; a folder that cannot be made surfaces when the
                // part file is opened, as an IOException caught below.
                folder.mkdirs();
            }
            // This is -1 when the server sends no length, and the length check after the loop is
            // then skipped.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastReport = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked after each read and before writing, so a cancel takes effect within
                    // one 16 KB buffer and the bytes just read are dropped.
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // At most two progress reports a second
                    long now = SystemClock.elapsedRealtime();
                    // With lastReport starting at 0 the first chunk reports at once; after that,
                    // reports are at least 500 ms apart.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            }
            if (cancelled) {
                partFile.delete();
                broadcast(intent, "CANCELLED");
            } else if (total >= 0 && done != total) {
                partFile.delete();
                broadcastError(intent, "Download ended after " + done + " of " + total + " bytes");
            } else if (!partFile.renameTo(target) && !(target.delete() && partFile.renameTo(target))) {
                partFile.delete();
                broadcastError(intent, "Unable to write " + path);
            } else {
                // A final PROGRESS with done as both counts reports completion even when the
                // length was unknown or the last report was throttled.
                broadcastProgress(intent, done, done);
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well. For example, a uri whose connection is not an
            // HttpURLConnection fails the cast, and it still ends as an ERROR broadcast.
            partFile.delete();
            broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                // This runs on every path, including the early returns after the status and type
                // checks.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // Equal times count as cancelled, so a cancel sent with the request's own timestamp stops
        // it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = result(request, "PROGRESS");
        intent.putExtra("com.galrotia.lagupramukalengkap.extra.PROGRESS_BYTES", progressBytes);
        // An unknown length of -1 is sent as 0.
        intent.putExtra("com.galrotia.lagupramukalengkap.extra.TOTAL_BYTES", Math.max(totalBytes, 0));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = result(request, "ERROR");
        intent.putExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, result));
    }

    private static Intent result(Intent request, String result) {
        // Receivers tell results apart by this action, the fixed prefix plus the result name, e.g.
        // the prefix followed by DOWNLOADED.
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            // All request extras are copied, including FROM_URI and TO_PATH, so each result names
            // its own request without a separate id.
            intent.putExtras(request.getExtras());
        }
        return intent;
    }
}
