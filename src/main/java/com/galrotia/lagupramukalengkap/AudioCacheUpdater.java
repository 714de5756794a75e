/*
 * Marks one track as downloaded in the cache map of a named file and writes that map back to the
 * file, on the IntentService worker thread. It prefers the map that AudioCacheService holds in
 * memory, so a later save of that map keeps the change. It falls back to the file on disk, and
 * then to a new map. The outcome goes out as a local broadcast, and the service enters the
 * foreground first through AudioCacheSaver.startForeground.
 */
package com.galrotia.lagupramukalengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY as downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the published map, else the one
 * in its file, else a new one) and saves it to that file. Answers SAVED, CANCELLED (extras
 * missing) or ERROR, each carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it must enter the foreground on Android 8 and later.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions and null intents return without any broadcast.
        if (intent == null || !"com.galrotia.lagupramukalengkap.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.KEY");
        String path = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.PATH");
        String result;
        // If any of the three extras is missing or empty, the outcome is CANCELLED, and no map is
        // read or written.
        if (filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    try {
                        // Without a published map, the file's own contents are updated, so entries
                        // for other keys survive the save.
                        cache = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file starts an empty map; any other IOException from load
                        // falls through to ERROR.
                        cache = new AudioCacheMap(null);
                    }
                }
                // All three setters run before save, so the file records the path, the cached flag
                // and the DOWNLOADED state together.
                cache.setPath(key, path);
                cache.setCached(key, true);
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.galrotia.lagupramukalengkap.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied into the answer, so the receiver can match it to
        // its request by KEY or PATH.
        if (intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
