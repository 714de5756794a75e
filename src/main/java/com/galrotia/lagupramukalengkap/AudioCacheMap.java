/*
 * Keeps one CacheItem per track URL in insertion order, guarded by the object's own lock.
 * Listeners are called only after the lock is released and only when something changed. Setters
 * and mergeFrom create entries on demand through obtain, while getters never do. save and load
 * round-trip the entries as one JSON object keyed by URL.
 */
package com.galrotia.lagupramukalengkap;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The track cache of one cache file: a CacheItem for each track URL, the folder the tracks are
 * downloaded to, and the file format that AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater
 * read and write. Safe to use from several threads.
 */
public class AudioCacheMap {

    /**
     * Told when a file the map no longer refers to has been deleted, or could not be.
     */
    public interface DeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    /** The map that stands for no cache. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Read into a local only when a delete reports back, so the listener told is the one set at
     * that moment, not when the delete started.
     */
    public DeleteListener deleteListener;
    /** Told after an entry's state or downloaded flag has changed. */
    public ProgressTracker.StatusListener statusListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The app's own folder on external storage, which needs no storage permission.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.galrotia.lagupramukalengkap/files/audio_cache").getPath();
    }

    /**
     * A path in getDirectory() for the URL: a hash of the whole URL, so two URLs never share a
     * file, followed by the URL's last segment, so the name still reads like the track.
     */
    public String generatePath(String url) {
        // Example: for .../song(1).mp3 the name becomes song_1_.mp3, and a hashCode of -1 gives
        // ffffffff_song_1_.mp3 in the cache folder. A URL with no path segment yields just the
        // hash and an underscore.
        String segment = Uri.parse(url).getLastPathSegment();
        String name = (segment != null) ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        // Keeps the tail so the extension survives: a 70-character name loses its first 6
        // characters.
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        return new File(getDirectory(), String.format("%08x_%s", url.hashCode(), name)).getPath();
    }

    /**
     * The entry itself, or an empty item that is not in the map.
     */
    public synchronized CacheItem getItem(String key) {
        // The stored object itself is returned, so later reads of its fields happen outside this
        // lock.
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isAvailable(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The full path of a URL's file, or of an entry's file name (CacheItem.fileName) in the cache
     * folder. An unknown URL, or a URL without a file, gives "".
     */
    public synchronized String getFilePath(String keyOrName) {
        // Examples: a URL whose entry holds a.mp3 gives the cache folder plus a.mp3, and an entry
        // holding /sdcard/b.mp3 gives that path unchanged. A bare a.mp3 that is not a key also
        // resolves in the cache folder, while an unknown http URL or an entry with no file name
        // gives "".
        CacheItem item = items.get(keyOrName);
        String name = (item != null) ? item.fileName : keyOrName;
        if ((name == null) || name.isEmpty() || ((item == null) && name.contains("://"))) {
            return "";
        }
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
    }

    /**
     * Stores where the URL's file goes; a path in the cache folder is kept as its file name.
     */
    public synchronized void setPath(String key, String path) {
        CacheItem item = obtain(key);
        // The entry is created even when path is null, but then its file name is left as it was.
        if (item != null && path != null) {
            File file = new File(path);
            // Only a file directly in getDirectory() is shortened to its bare name; getFilePath
            // adds the folder back.
            item.fileName = getDirectory().equals(file.getParent()) ? file.getName() : path;
        }
    }

    /**
     * Stores the playback position. Entries are created as needed by all setters.
     */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * The compare-and-set runs under the lock and the listener after it, so a listener may call
     * back into the map. Setting the current state again notifies nobody.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        boolean changed = false;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item != null && item.state != status) {
                item.state = status;
                changed = true;
            }
        }
        if (changed) {
            notifyStatus(key, status);
        }
    }

    public void setCached(String key, boolean cached) {
        CacheItem.CacheState status = null;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item != null && item.cached != cached) {
                item.cached = cached;
                // The listener is given the entry's unchanged state, because only the downloaded
                // flag moved; status stays null when nothing changed.
                status = item.state;
            }
        }
        if (status != null) {
            notifyStatus(key, status);
        }
    }

    /**
     * Takes in the entries of a newer map. For a URL both maps hold, what the newer entry has set
     * wins: its state unless NONE, its file unless none, its position unless 0. A downloaded file
     * of this map that is replaced by another file is deleted, and the result goes to
     * deleteListener.
     */
    public void mergeFrom(AudioCacheMap newer) {
        Map<String, CacheItem> entries;
        // Newer's entries are copied under its lock, which is released before this lock is taken
        // per entry, so the two locks are never held together.
        synchronized (newer) {
            entries = new LinkedHashMap<>(newer.items);
        }
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            final String key = entry.getKey();
            CacheItem from = entry.getValue();
            String replacedPath = null;
            CacheItem.CacheState status = null;
            synchronized (this) {
                CacheItem item = obtain(key);
                // Only a null or empty key gives null, so such entries are skipped.
                if (item == null) {
                    continue;
                }
                CacheItem.CacheState oldState = item.state;
                boolean oldCached = item.cached;
                if (from.state != CacheItem.CacheState.NONE) {
                    item.state = from.state;
                }
                if (from.progress != 0) {
                    item.progress = from.progress;
                }
                // A file name from newer brings its downloaded flag along; without one, this map
                // keeps its own file and flag.
                if (from.fileName.length() > 0) {
                    // Example: this entry is downloaded as a.mp3 and newer names b.mp3, so a.mp3's
                    // full path is kept for deletion; the same name in both deletes nothing.
                    if (item.cached && item.fileName.length() > 0 && !item.fileName.equals(from.fileName)) {
                        replacedPath = getFilePath(key);
                    }
                    item.fileName = from.fileName;
                    item.cached = from.cached;
                }
                if (item.state != oldState || item.cached != oldCached) {
                    status = item.state;
                }
            }
            if (status != null) {
                notifyStatus(key, status);
            }
            if (replacedPath != null && new File(replacedPath).exists()) {
                // replacedPath is assigned more than once, so the anonymous class needs this final
                // copy to capture it.
                final String path = replacedPath;
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean deleted) {
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDelete(key, path, deleted);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Writes the map as JSON to the app's private file of that name, through a temporary file so
     * a failed write leaves the old file whole.
     */
    public void save(Context context, String filename) throws IOException {
        // Result shape: {"<url>": {"state": "NONE", "cached": false, "fileName": "a.mp3",
        // "progress": 0}}. The JSON is built under the lock and written after it is released.
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("state", item.state.name())
                            .put("cached", item.cached)
                            .put("fileName", item.fileName)
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            // JSONObject.put reports bad values with JSONException, which is turned into
            // IOException so callers catch one type.
            throw new IOException(e);
        }
        String tempName = filename + ".tmp";
        try (OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        // On a failed rename the temporary file is removed, so no stale .tmp is left beside the
        // old file.
        if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename))) {
            context.deleteFile(tempName);
            throw new IOException("Unable to replace " + filename);
        }
    }

    /**
     * Reads a map written by save. Throws FileNotFoundException when there is no such file.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException for a missing file, which passes through
        // unchanged so AudioCacheLoader can answer FILE_NOT_FOUND.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                data.write(buffer, 0, count);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(data.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // Missing fields fall back to state NONE, cached false, fileName "" and progress
                // 0. An unknown state name makes valueOf throw IllegalArgumentException, which is
                // reported like malformed JSON as IOException.
                item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
                item.cached = entry.optBoolean("cached");
                item.fileName = entry.optString("fileName");
                item.progress = entry.optInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache file " + filename, e);
        }
        return map;
    }

    /**
     * The entry for the key, created if missing; null for a null or empty key.
     */
    private CacheItem obtain(String key) {
        // Callers must hold this lock. Rejecting empty keys keeps "" out of the map, so setters
        // and mergeFrom silently skip it.
        if (key == null || key.isEmpty()) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheState status) {
        // Copied to a local so a concurrent clear between the check and the call cannot cause a
        // NullPointerException; callers invoke this without holding the lock.
        ProgressTracker.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }
}
