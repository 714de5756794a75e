/*
 * Runs one save of a published audio cache map on the IntentService worker thread and reports the
 * outcome as a local broadcast. The action ends in SAVED, CANCELLED or ERROR, and the broadcast
 * carries the file name back. onCreate puts the service in the foreground before any intent is
 * handled. The static startForeground is shared with AudioCacheUpdater, so both services show the
 * same notification under id 2.
 */
package com.galrotia.lagupramukalengkap;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService published under FILENAME to the app's file of that
 * name, and answers SAVED, CANCELLED (no map is published under the name) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it must enter the foreground on Android 8 and later.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without any broadcast.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.FILENAME");
        // Nothing is loaded from disk here: when no map is published under the name, the outcome
        // is CANCELLED and the file is left unchanged.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result;
        if (cache == null) {
            result = "CANCELLED";
        } else {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // Only an IOException becomes ERROR; any other exception thrown by save ends the
                // call before a broadcast is sent.
                result = "ERROR";
            }
        }
        // The result word is appended to the action, so a receiver registers for each outcome
        // separately, for example the action ending in broadcast.SAVED.
        Intent broadcast = new Intent("com.galrotia.lagupramukalengkap.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galrotia.lagupramukalengkap.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Shows the short "saving" notification of a cache file service on the "audio_cache" channel
     * that AudioCacheService creates. Its id differs from the download notification's, which
     * stays up while downloads run.
     */
    static void startForeground(Service service) {
        // Below Android 8 no notification is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Id 2 also keeps this notification apart from AudioService's player notification,
            // which uses id 1.
            service.startForeground(2, new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.app_name))
                    .setSmallIcon(android.R.drawable.ic_menu_save)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .build());
        }
    }
}
