/*
 * Opens a MediaMetadataRetriever on the worker thread for one track given as a path, file uri or
 * http(s) url. It reads artist, album and year into a TrackInfo and releases the retriever on
 * every path. The result stays in a field until deliver hands it to the callback.
 */
package com.galrotia.lagupramukalengkap;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a stored or remote track. Started with {@code execute(new String[] { uri })},
 * where uri is a file path, a file:// uri or an http(s) url. The callback gets the tags on the main
 * thread (null when they could not be read), never after {@code cancel}.
 */
public class FileMetadataTask extends TrackInfoTask<String> {

    private final TrackInfoCallback callback;

    /** The tags, or null when they could not be read. */
    private TrackInfo trackInfo;

    public FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... params) {
        String uri = ((params != null) && (params.length > 0)) ? params[0] : null;
        if ((uri == null) || (uri.length() == 0)) {
            // With an empty or missing argument the task ends with trackInfo still null.
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Remote urls use the overload that takes request headers, here with none.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                String path = uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri;
                // A missing or unreadable file returns null tags before the retriever is given a
                // source.
                if ((path == null) || !new File(path).canRead()) {
                    return null;
                }
                retriever.setDataSource(path);
            }
            trackInfo = readTags(retriever);
        } catch (RuntimeException e) {
            // An unreadable track has no tags.
            trackInfo = null;
        } finally {
            // This is in finally, so it also runs after the early return for an unreadable file.
            release(retriever);
        }
        return null;
    }

    @Override
    protected void deliver() {
        if (callback != null) {
            callback.onTrackInfo(trackInfo);
        }
    }

    /**
     * Artist, album and year of the retriever's track. Without a YEAR tag the year is taken from
     * the DATE tag (e.g. "20080101T000000.000Z" gives "2008").
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A blank YEAR falls back to DATE. A DATE that does not start with four digits gives an
        // empty year.
        if ((year == null) || (year.trim().length() == 0)) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            year = ((date != null) && date.trim().matches("\\d{4}.*")) ? date.trim().substring(0, 4) : "";
        }
        return new TrackInfo(trim(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)),
                trim(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)),
                year.trim());
    }

    /** Frees the retriever's native resources. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Already released or never set up.
        }
    }

    private static String trim(String tag) {
        // Missing tags become empty strings, so none of the three TrackInfo values is ever null.
        return (tag != null) ? tag.trim() : "";
    }
}
