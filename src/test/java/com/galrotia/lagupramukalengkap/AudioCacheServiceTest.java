/*
 * Walks AudioCacheService through a download with progress, a cancelled download, a save and load
 * of the cache map, and a deletion. The service starts helper services: FileDownloader for
 * downloads, AudioCacheSaver and AudioCacheLoader for the map file. The test takes each started
 * intent off the application's queue in order and runs its work by hand. Each step therefore has
 * to drain the intents that earlier steps queued, or next() would find the wrong class. Progress
 * arrives as local broadcasts that a receiver copies into fields.
 */
package com.galrotia.lagupramukalengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * A separate cache file name, kept apart from the audio_cache.dat that the screen tests use.
     */
    private static final String CACHE = "test_cache.dat";
    /**
     * Port 0 lets the stub server take any free port, so URLs are built from baseUrl().
     */
    private final StubServer server = StubServer.start(0);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in by the progress receiver; both stay -1 until a PROGRESS broadcast arrives.
     */
    private long progressBytes = -1, totalBytes = -1;

    @After
    public void stopServer() {
        server.stop();
    }

    /** The next service the app started, checked to be of the expected class. */
    private Intent next(Class<?> type) {
        // Takes the intent off the queue, so each call sees the next service started.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the next started IntentService's work (Robolectric does not) and delivers its broadcasts. */
    private void run(Class<? extends IntentService> type) throws Exception {
        Intent intent = next(type);
        // onHandleIntent is protected in IntentService, so it is reached through reflection.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildIntentService(type, intent).create().get(), intent);
        // Idling the main looper delivers the local broadcasts that the work sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsCancelsDeletesSavesAndLoads() throws Exception {
        AppHost.newProcess();
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        IntentFilter progress = new IntentFilter("com.galrotia.lagupramukalengkap.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progressBytes = intent.getLongExtra("com.galrotia.lagupramukalengkap.extra.PROGRESS_BYTES", -1);
                totalBytes = intent.getLongExtra("com.galrotia.lagupramukalengkap.extra.TOTAL_BYTES", -1);
            }
        }, progress);
        service.switchFile(CACHE);
        // The first load must be drained from the queue before the download's intent can be
        // reached.
        run(AudioCacheLoader.class); // nothing saved yet

        // Download with progress; the finished download saves the cache
        String url = server.baseUrl() + "/files/remote.mp3";
        // download() accepts the url and leaves it QUEUED until the downloader runs.
        assertTrue(service.download(url));
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(url).state);
        run(FileDownloader.class);
        File file = new File(service.getFilePath(url));
        assertTrue(service.getItem(url).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        assertTrue(file.exists());
        // When the download ends, the last progress broadcast carries the full size: its byte
        // count equals the total, and the total equals the file's length.
        assertEquals(file.length(), totalBytes);
        assertEquals(totalBytes, progressBytes);
        // The finished download queued a save; running it clears the queue before the next step.
        run(AudioCacheSaver.class);

        // A track already in the cache is not fetched again, and the service leaves the foreground
        assertTrue(service.download(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Cancel a queued download: the downloader skips it
        String url2 = server.baseUrl() + "/files/remote2.mp3";
        service.download(url2);
        // The queued download intent is taken first, so it can be replayed after the cancel.
        Intent download2 = next(FileDownloader.class);
        service.cancelDownload(url2);
        Intent cancel = next(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, cancel).create().get();
        // The cancel reaches onStartCommand before the download is handled, the order in which the
        // downloader skips the item.
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(download2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url2).state);
        assertFalse(service.isCached(url2));
        assertFalse(new File(service.getFilePath(url2)).exists());
        // The cancel also queued a save, drained here.
        run(AudioCacheSaver.class);

        // The map survives a save and a load
        AudioCacheMap saved = AudioCacheService.getCache(CACHE);
        service.onStartCommand(new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.SAVE_CACHE"), 0, 2);
        run(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath(CACHE).exists());
        // Clearing the in-memory map makes the load build a new one from the file; assertNotSame
        // confirms this.
        AudioCacheService.putCache(CACHE, null);
        service.onStartCommand(new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.LOAD_CACHE"), 0, 3);
        run(AudioCacheLoader.class);
        AudioCacheMap loaded = AudioCacheService.getCache(CACHE);
        assertNotSame(saved, loaded);
        assertTrue(loaded.isCached(url));
        assertEquals(file.getPath(), loaded.getFilePath(url));
        // The cancelled state of the second url survives the save and load as well.
        assertEquals(CacheItem.CacheState.CANCELLED, loaded.getStatus(url2));

        // Delete the downloaded track
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertTrue(service.delete(url));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // The deleted track stays known to the service, back in the READY state.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
    }
}
