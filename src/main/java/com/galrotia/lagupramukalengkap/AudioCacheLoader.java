/*
 * Runs on the IntentService worker thread, one intent at a time. A null intent is dropped with no
 * answer, and a missing or empty name answers ERROR without reading storage.
 */
package com.galrotia.lagupramukalengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map saved in the app's file FILENAME, publishes it with
 * AudioCacheService.putCache under that name, and answers LOADED, FILE_NOT_FOUND or ERROR. Every
 * answer carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.FILENAME");
        String result;
        if (filename == null || filename.isEmpty()) {
            result = "ERROR";
        } else {
            try {
                // load throws before putCache runs, so a failed read publishes nothing under that
                // name.
                AudioCacheService.putCache(filename, AudioCacheMap.load(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The result word ends the action, for example ...broadcast.LOADED. Since the intent
        // carries CATEGORY_DEFAULT, receivers' filters must list that category to match.
        Intent broadcast = new Intent("com.galrotia.lagupramukalengkap.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galrotia.lagupramukalengkap.extra.FILENAME", filename);
        broadcast.putExtra("com.galrotia.lagupramukalengkap.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.galrotia.lagupramukalengkap.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
