package com.galrotia.lagupramukalengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track. Started with
 * {@code execute(new AssetFileDescriptor[] { getAssets().openFd(path) })}; the task closes the
 * descriptor. The callback gets the tags on the main thread (null when they could not be read),
 * never after {@code cancel}.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoCallback callback;

    /** The tags, or null when they could not be read. */
    private TrackInfo trackInfo;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = ((params != null) && (params.length > 0)) ? params[0] : null;
        if (fd == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            trackInfo = FileMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            // An unreadable track has no tags.
            trackInfo = null;
        } finally {
            FileMetadataTask.release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // Nothing more to do with it.
            }
        }
        return null;
    }

    @Override
    protected void deliver() {
        if (callback != null) {
            callback.onTrackInfo(trackInfo);
        }
    }
}
