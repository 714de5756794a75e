/*
 * Keeps per-URL download state for one named audio cache file at a time and coordinates the
 * loader, saver, downloader and updater services through intents and in-process broadcasts.
 * Callers bind or send action intents; startDownload hands work to FileDownloader, counts it in
 * activeDownloads and holds a foreground notification, while FileDownloaderReceiver and
 * AudioCacheUpdaterReceiver update item states and count back down, saving the cache and leaving
 * the foreground when the count reaches zero. Switching files parks the old map in a static
 * registry keyed by filename and starts a background save and load, whose replies arrive through
 * the saver and loader receivers. Every status change is rebroadcast as STATUS_CHANGE and marks
 * the cache dirty for the next save.
 */
package com.galrotia.lagupramukalengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The setStatus, setProgress2 and setCachedFlag methods forward to the live cacheMap and drop the
 * update once onDestroy has nulled it.
 */
public class AudioCacheService extends Service implements ProgressTracker {

    /**
     * Static registry of maps by cache filename, shared by every instance. switchFile parks
     * outgoing maps here, switchCache and the loader receiver look maps up here, and startSaving
     * registers a map here because only the filename travels in the saver intent.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Null or empty filenames are ignored, and a null cache removes the entry. For example,
     * putCache("a", m) stores m, and a later putCache("a", null) removes "a".
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            // Created lazily on the first put with a non-empty name.
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when nothing has been put yet, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        } else {
            return null;
        }
    }

    /**
     * One receiver per collaborator. onCreate creates and registers each of them with
     * broadcastManager, and onDestroy unregisters each and sets it back to null.
     */
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file that cacheMap belongs to. An empty string means no file has been
     * chosen yet, which makes switchFile take its merge-on-first-switch path. The receivers
     * compare incoming filenames against it.
     */
    private String currentFile = "";
    /**
     * Names of the files with a save or a load in flight, or "" when none is. They stop a second
     * start for the same name, and the receivers ignore replies whose filename does not match
     * them.
     */
    private String savingFile, loadingFile;
    /**
     * A file to load once the in-flight save finishes. The saver receiver loads it on SAVED,
     * CANCELLED or ERROR, and loadFile clears it when it loads that same name.
     */
    private String pendingFile = "";
    /**
     * Dirty tracking in milliseconds. hasChanges is true while the last change is newer than the
     * last confirmed save. For example, changed=1000 and saved=900 gives true.
     */
    private long lastChangedTime, lastSavedTime;
    /**
     * Built once and reused, so startForeground and every PROGRESS update change the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URLs this service started or saw start downloading. The set is nulled when it empties, so
     * each reader checks for null first.
     */
    private Set<String> queuedFiles;
    /**
     * Number of downloads holding the foreground notification. Every decrement clamps it at zero
     * and calls stopForeground when it gets there.
     */
    private int activeDownloads;
    /**
     * Optional second listener. statusListener calls it after sending the STATUS_CHANGE broadcast.
     */
    private ProgressTracker.StatusListener listener;

    /**
     * Assigned in onCreate. Every broadcast and receiver registration here goes through it, so the
     * traffic stays inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Writes only when there are changes since the last confirmed save. It is called from
     * onDestroy and whenever activeDownloads drops to zero.
     */
    private void saveCurrentCache() {
        if (hasChanges()) {
            System.currentTimeMillis();
            startSaving(currentFile, this.cacheMap);
        }
    }

    /**
     * lastSavedTime moves only when the saver confirms SAVED for savingFile, not when a save
     * starts, so a save that is cancelled or fails leaves the cache dirty.
     */
    private boolean hasChanges() {
        return lastChangedTime > lastSavedTime;
    }

    /**
     * The channel id "audio_cache" must match the channel that onCreate creates on API 26+.
     * Ongoing plus alert-once keeps repeated progress updates from alerting the user again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                ;
        }
        return notificationBuilder;
    }

    /**
     * Unlike saveCurrentCache, there is no dirty check. The live cacheMap is saved under the given
     * name even when that name is not currentFile, subject only to the guards in startSaving.
     */
    private void saveCache(String filename) {
        startSaving(filename, this.cacheMap);
    }

    /**
     * The set ignores duplicates, so a URL that is both queued here and later reported as
     * DOWNLOADING is stored once.
     */
    private void trackQueued(String downloadFile) {
        if (queuedFiles == null) {
            queuedFiles = new ArraySet<>();
        }
        queuedFiles.add(downloadFile);
    }

    /**
     * Also the name of the SharedPreferences file that holds the "notfound_<filename>" flags.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Flags a cache file as missing or already merged, so requestLoad skips it from then on. A
     * null or empty name is ignored, and apply() writes the flag asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts. It is attached to each map
     * that becomes current.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener(){

        @Override
        public void onDelete(String key, final String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The live map for currentFile. switchCache and the loader receiver replace it, and onDestroy
     * sets it to null, which is why the public accessors null-check it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

    /**
     * Each status change stamps lastChangedTime, so hasChanges turns true and the next
     * saveCurrentCache writes the file.
     */
    private ProgressTracker.StatusListener statusListener = new ProgressTracker.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState status) {
            AudioCacheService.this.lastChangedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.galrotia.lagupramukalengkap.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.STATUS", status.name());
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Safe to call with a null file or while the set is null; both give false.
     */
    boolean isQueued(String file) {
        return queuedFiles != null && file != null && queuedFiles.contains(file);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message. The saver error path and download
     * errors without a message use it as well as load failures.
     */
    void sendLoadError() {
        Intent intent = new Intent();
        intent.setAction("com.galrotia.lagupramukalengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrotia.lagupramukalengkap.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A request for the name already being loaded is skipped, so calling loadFile("a") twice
     * before the reply starts AudioCacheLoader once. The reply carries no MERGE_AND_DELETE flag,
     * so the loader receiver takes its switch branch.
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FILENAME", filename);

            // Set before the service starts, so the loader receiver can match the reply to this
            // request.
            loadingFile = filename;
            startService(loadIntent);
            // A direct load of the pending file means the saver receiver must not load it again
            // later.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Registers the map under filename before starting AudioCacheSaver as a foreground service,
     * passing only the name. With "a" already saving, startSaving("a") is ignored, but
     * startSaving("b") proceeds and replaces savingFile, after which replies for "a" no longer
     * match.
     */
    private void startSaving(String filename, AudioCacheMap saveCache) {
        if (filename != null && filename.length() > 0) {
            if (saveCache != null && !filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCache(filename, saveCache);

                intent.putExtra("com.galrotia.lagupramukalengkap.extra.FILENAME", filename);
                savingFile = filename;
                // ContextCompat uses startForegroundService on API 26 and later and plain
                // startService below that.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Each broadcast helper adds CATEGORY_DEFAULT, so receivers must include that category in
     * their filters.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galrotia.lagupramukalengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrotia.lagupramukalengkap.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String savingFile) {
        Intent intent = new Intent();
        intent.setAction("com.galrotia.lagupramukalengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrotia.lagupramukalengkap.extra.FILENAME", savingFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FROM_URI carries the cache key, which is the download URL, and TO_PATH carries the local
     * file.
     */
    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.galrotia.lagupramukalengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", key);
        intent.putExtra("com.galrotia.lagupramukalengkap.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.galrotia.lagupramukalengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", key);
        intent.putExtra("com.galrotia.lagupramukalengkap.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with sendLoadError, but this one carries the message and the key in
     * the FILE extra.
     */
    void broadcastErrorMessage(String key, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.galrotia.lagupramukalengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.galrotia.lagupramukalengkap.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file and merge it into the live map, deleting the file
     * afterwards. Nothing is started when the name is flagged not-found or is currentFile. The
     * filename must not be null, because its length is read first.
     */
    public void requestLoad(String filename) {
        if (filename.length() > 0) {
            boolean isFileNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                if (prefs != null) {
                    isFileNotFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (!isFileNotFound && !filename.equals(currentFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FILENAME", filename);
                // This flag makes the loader receiver take the merge-and-delete branch instead of
                // switching caches.
                loadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Same name: no-op. First switch, with no currentFile yet: switchCache merges whatever the
     * live map already holds into the target. Otherwise the outgoing map is registered and saved
     * in the background, then the switch runs without merging. The filename must not be null.
     */
    public void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Save the previous cache in background
                putCache(currentFile, cacheMap);
                // saveCache has no dirty check, so switching away writes the outgoing file unless
                // a save of that name is already in flight.
                saveCache(currentFile);
            }
            // Also reached when cacheMap is null, in which case switchCache starts from a fresh
            // map.
            switchCache(filename, false);
        }
    }

    /**
     * On a registry hit, the registered map becomes current and is wired to this service's
     * listeners. On a miss, an empty map is registered and a background load starts. When that
     * load replies, switchCache runs again with removeOldCache true; if a different object is then
     * registered under the name, the placeholder's entries are passed to its mergeFrom before it
     * becomes current.
     */
    private void switchCache(String filename, boolean removeOldCache) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            // Create an empty cache and load it in background
            cacheMap = new AudioCacheMap(cacheListener);
            // The fresh map needs statusListener so its changes are broadcast and mark the cache
            // dirty.
            cacheMap.statusListener = statusListener;
            putCache(filename, cacheMap);
            loadFile(filename);
        } else {
            newCache.deleteListener = cacheListener;
            newCache.statusListener = statusListener;
            // The direction is outgoing into incoming: newCache.mergeFrom receives the current
            // map. The identity check skips merging a map into itself.
            if (removeOldCache && cacheMap != null && newCache != cacheMap) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        // Set in both branches. The loader and downloader receivers compare incoming names against
        // it.
        currentFile = filename;
    }

    /**
     * Returns CacheItem.empty() once the service has been destroyed and cacheMap is null.
     */
    public CacheItem getItem(String downloadUrl) {
        if (cacheMap != null) {
            return cacheMap.getItem(downloadUrl);
        } else {
            return CacheItem.empty();
        }
    }

    public boolean isAvailable(String downloadUrl) {
        if (cacheMap != null) {
            return cacheMap.isAvailable(downloadUrl);
        } else {
            return false;
        }
    }

    public boolean isCached(String downloadUrl) {
        if (cacheMap != null) {
            return cacheMap.isCached(downloadUrl);
        } else {
            return false;
        }
    }

    /**
     * An empty string stands for "no path", both here and for the callers of cacheMap.getFilePath.
     */
    public String getFilePath(String downloadUrl) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(downloadUrl);
        } else {
            return "";
        }
    }

    /**
     * Acts only on URLs in the QUEUED or DOWNLOADING state. activeDownloads is not changed here;
     * it drops when FileDownloader answers with a CANCELLED broadcast.
     */
    public void cancelDownload(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(url);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", url);
                downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TIMESTAMP", System.currentTimeMillis());
                // Tags the cancel with the current file, matching the tag startDownload puts on
                // downloads.
                downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(downloadIntent);
            }
        }
    }

    public void setStatus(String url, CacheItem.CacheState status){
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    public void setProgress2(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    public void setCachedFlag(String url, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(url, cached);
        }
    }

    /**
     * Returns true when an asynchronous delete was started, when the file was already missing and
     * the entry was reset, or when the path is empty. Returns false when the URL is empty, not
     * cached, the map is gone, or NetworkPolicy.isAllowed() is false.
     */
    public boolean delete(String downloadUrl) {
        if (cacheMap != null && downloadUrl != null && downloadUrl.length() > 0 && NetworkPolicy.isAllowed() && cacheMap.isCached(downloadUrl)) {
            final String path = cacheMap.getFilePath(downloadUrl);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Runs when FileDeleteTask finishes. Success marks the entry uncached and
                    // READY and broadcasts DELETED; failure broadcasts an ERROR with the path.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                cacheMap.setCached(downloadUrl, false);
                                cacheMap.setStatus(downloadUrl, CacheItem.CacheState.READY);
                                broadcastDeleted(downloadUrl, path);
                            } else {
                                broadcastErrorMessage(downloadUrl, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    deleteTask.execute(path);
                    return true;
                }
                // The file is already gone, so the entry is reset synchronously and no DELETED
                // broadcast is sent.
                cacheMap.setCached(downloadUrl, false);
                cacheMap.setStatus(downloadUrl, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    public boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * A URL that is already queued returns true with no other effect. Otherwise the count goes up
     * and the service enters the foreground first, and each exit that does not hand off a download
     * undoes that through endUnstartedDownload. Example: with a count of 0 and a cached file that
     * exists, the count becomes 1, ALREADY_IN_CACHE is sent, and the count falls back to 0.
     */
    public boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (!isQueued(url)) {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            // Counting before startForeground pairs every foreground entry with exactly one later
            // decrement.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            if (cacheMap != null && url != null && url.length() > 0) {
                // overwrite skips this shortcut, so a cached URL is fetched again to a path newly
                // produced by generatePath.
                if (!overwrite && cacheMap.isCached(url)) {
                    String filepath = cacheMap.getFilePath(url);
                    File cachedFile = new File(filepath);
                    // A cached flag whose file is missing falls through to a fresh download.
                    if (cachedFile.exists()) {
                        cacheMap.setStatus(url, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.galrotia.lagupramukalengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", url);
                        intent.putExtra("com.galrotia.lagupramukalengkap.extra.TO_PATH", filepath);
                        broadcastManager.sendBroadcast(intent);
                        endUnstartedDownload();
                        return true;
                    }
                }

                // When the policy refuses, nothing is queued; the method falls through to
                // endUnstartedDownload and returns false.
                if (NetworkPolicy.isAllowed()) {
                    cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);

                    // mkdirs returns false when the folder already exists, so its result is not
                    // checked.
                    File folder = new File(cacheMap.getDirectory());
                    folder.mkdirs();

                    // The path is stored in the map first, so TO_PATH reads it back and later
                    // lookups see the same path.
                    String filepath = cacheMap.generatePath(url);
                    cacheMap.setPath(url, filepath);

                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", url);
                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TO_PATH", cacheMap.getFilePath(url));
                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", autoplay);

                    // Tags the download with the cache file that is current now. When replies
                    // arrive, FileDownloaderReceiver compares this tag with currentFile to decide
                    // whether the download belongs to the live map or must go to the updater.
                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.OVERWRITE", false);
                    ArrayList<String> previewHeaders = new ArrayList<>();
                    previewHeaders.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.galrotia.lagupramukalengkap.extra.UNACCEPTABLE_MIME_TYPES", previewHeaders);
                    startService(downloadIntent);
                    // Recorded only after the service start, so a repeat request for this URL
                    // returns true at the top without being counted twice.
                    trackQueued(url);
                    return true;
                }
            }
        } else {
            // Already queued counts as success and leaves the counter and the notification
            // untouched.
            return true;
        }
        endUnstartedDownload();
        return false;
    }

    /**
     * Undoes the increment from startDownload. At zero, stopForeground(true) also removes the
     * notification.
     */
    private void endUnstartedDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    /**
     * Sets up the channel, makes sure a usable map exists, and registers the four receivers. Each
     * receiver block is guarded by a null check, so receivers already registered are not
     * registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. The id must match the one the
        // notification builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the shared EMPTY map, so statusListener is never attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("com.galrotia.lagupramukalengkap.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.galrotia.lagupramukalengkap.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.galrotia.lagupramukalengkap.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.galrotia.lagupramukalengkap.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.galrotia.lagupramukalengkap.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter savedFilter = new IntentFilter("com.galrotia.lagupramukalengkap.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.galrotia.lagupramukalengkap.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.galrotia.lagupramukalengkap.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, savedFilter);
                // No save can be in flight for a fresh registration, so any stale name is cleared.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loadedFilter = new IntentFilter("com.galrotia.lagupramukalengkap.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.galrotia.lagupramukalengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("com.galrotia.lagupramukalengkap.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.galrotia.lagupramukalengkap.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadedFilter);
                // Cleared for the same reason as savingFile, so the first loadFile is not skipped
                // by a stale name.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.galrotia.lagupramukalengkap.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.galrotia.lagupramukalengkap.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.galrotia.lagupramukalengkap.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The receivers are unregistered first, so no late broadcast can reach the null cacheMap. The
     * dirty cache is then saved while cacheMap is still set, because startSaving reads it. Finally
     * the listeners are detached, since the map can outlive this instance in the static registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Assumes a non-null intent with an action. START_NOT_STICKY means the system does not
        // recreate the service with a null intent after killing it.
        final String action = intent.getAction();
        if (action.equals("com.galrotia.lagupramukalengkap.AudioCache.action.SAVE_CACHE")) {
            // Explicitly save the cache
            String filename = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED true, the save happens only when hasChanges is true; when it is
            // false or absent, the save always proceeds to startSaving.
            if (!intent.getBooleanExtra("com.galrotia.lagupramukalengkap.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.galrotia.lagupramukalengkap.AudioCache.action.LOAD_CACHE")) {
            // Load cache contents from filesystem
            String filename = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.FILENAME");
            // Same fallback as SAVE_CACHE. If the name is still empty, loadFile ignores it.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.galrotia.lagupramukalengkap.AudioCache.action.SET_ITEM")) {
            // This action is accepted but does nothing
        } else if (action.equals("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD")) {
            // Enqueue download
            String uri = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI");
            // Missing extras default to no overwrite, no autoplay and no PendingIntent.
            boolean overwrite = intent.getBooleanExtra("com.galrotia.lagupramukalengkap.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE")) {
            // Delete file
            final String uri = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI");
            // The boolean result of delete is not needed here; its outcome arrives as DELETED or
            // ERROR broadcasts.
            delete(uri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Handles AudioCacheSaver replies. Only a reply whose filename equals savingFile is handled,
     * so replies for a superseded save are ignored. Each of the three outcomes clears savingFile
     * and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrotia.lagupramukalengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Stamping the time on arrival makes hasChanges false until the next status
                    // change.
                    lastSavedTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.galrotia.lagupramukalengkap.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.galrotia.lagupramukalengkap.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Clearing it lets a later startSaving for the same name go ahead.
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.galrotia.lagupramukalengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String canceledFile = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.FILENAME");
                if (canceledFile != null && canceledFile.equals(savingFile)) {
                    broadcastCancelled(savingFile);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.galrotia.lagupramukalengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A save failure is reported through the generic ERROR broadcast with an empty
                    // FILE extra.
                    sendLoadError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which this service starts for downloads tagged with
     * a cache file other than the current one. KEY is the download URL. SAVED fires the autoplay
     * intent, broadcasts DOWNLOADED and settles the queue; CANCELLED and ERROR only settle the
     * queue.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrotia.lagupramukalengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    String savedPath = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, so a stale autoplay target
                                // does not stop the broadcast.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // Only keys this instance queued are counted down. A reply for a URL it never
                    // counted leaves activeDownloads alone but still broadcasts DOWNLOADED.
                    if (isQueued(key)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null; // reset to null
                            }
                        }

                        // Notify external receiver
                        broadcastDownloaded(key, savedPath);

                        // Update download count
                        activeDownloads--;
                        // Saving before stopForeground writes the cache while the service is still
                        // in the foreground.
                        if (activeDownloads <= 0) {
                            // Stop foreground service because all downloads are complete/cancelled/error-ed
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        // Notify external receiver
                        broadcastDownloaded(key, savedPath);
                    }
                }
            } else if ("com.galrotia.lagupramukalengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancel for an unqueued key has no effect here; nothing is broadcast on
                    // this path.
                    if (isQueued(key)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null; // reset to null
                            }
                        }
                        // Update download count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // Stop foreground service because all downloads are complete/cancelled/error-ed
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.galrotia.lagupramukalengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Errors are settled like cancels; this path sends no error broadcast.
                    if (isQueued(key)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null; // reset to null
                            }
                        }
                        // Update download count
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // Stop foreground service because all downloads are complete/cancelled/error-ed
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every FileDownloader broadcast carries the cache filename its download was started under. A
     * download is related when that name equals currentFile. An unrelated URL is still applied to
     * the live map when cacheMap.isAvailable accepts it, and unrelated DOWNLOADED replies are also
     * forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String intentFile = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started under "a", then the user switched to "b". The tag "a" no
            // longer matches, so isRelatedDownload is false.
            final boolean isRelatedDownload = intentFile != null && intentFile.equals(currentFile);
            if ("com.galrotia.lagupramukalengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI");
                // cacheMap is non-null here because onDestroy unregisters this receiver before
                // nulling it.
                if (url != null && url.length() > 0 && (isRelatedDownload || cacheMap.isAvailable(url))) {
                    String path = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADING);

                    // The URL is added without incrementing activeDownloads; the later decrement
                    // is clamped at zero.
                    trackQueued(url);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.galrotia.lagupramukalengkap.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // A separate if rather than else-if, but an intent has one action, so at most one
            // branch runs.
            if ("com.galrotia.lagupramukalengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isRelatedDownload || cacheMap.isAvailable(uri)) {
                        String path = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.TO_PATH");
                        cacheMap.setCached(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // Computed before the URL leaves the queue, because removing it makes
                        // isQueued false.
                        boolean handledDownload = isRelatedDownload || isQueued(uri);
                        if (queuedFiles != null) {
                            queuedFiles.remove(uri);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null; // reset to null
                            }
                        }

                        // Notify external receiver
                        broadcastDownloaded(uri, path);

                        // Only related or queued downloads count down. DOWNLOADED is broadcast
                        // either way.
                        if (handledDownload) {
                            // Update download count
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // Stop foreground service because all downloads are complete/cancelled/error-ed
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the live map also accepted the URL, because the download
                    // belongs to another cache file that the updater must record it in.
                    if (!isRelatedDownload) {
                        // Let the updater record the download in the cache file it belongs to
                        String downloadPath = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.TO_PATH");
                        // All three values are needed for the updater to find the file, key and
                        // path; when any is empty the forward is skipped.
                        if (intentFile != null && !intentFile.isEmpty() && uri != null && !uri.isEmpty() && downloadPath != null && !downloadPath.isEmpty()) {
                            Intent involkeUpdaterService = new Intent("com.galrotia.lagupramukalengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras, such as AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied so the updater reply can still trigger autoplay.
                                involkeUpdaterService.putExtras(intent.getExtras());
                            }
                            involkeUpdaterService.putExtra("com.galrotia.lagupramukalengkap.extra.AUDIO_CACHE_FILENAME", intentFile);
                            involkeUpdaterService.putExtra("com.galrotia.lagupramukalengkap.extra.KEY", uri);
                            involkeUpdaterService.putExtra("com.galrotia.lagupramukalengkap.extra.PATH", downloadPath);
                            // ContextCompat picks startForegroundService on API 26 and later and
                            // plain startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, involkeUpdaterService);
                        }
                    }
                }
            } else if ("com.galrotia.lagupramukalengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isRelatedDownload || cacheMap.isAvailable(uri)) {
                        // Missing byte counts default to 0, and the values are cast to int for
                        // setProgress.
                        long progressBytes = intent.getLongExtra("com.galrotia.lagupramukalengkap.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.galrotia.lagupramukalengkap.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.TO_PATH");
                        String filename = "";
                        // Shows only the last path segment. "/x/song.mp3" becomes "song.mp3"; a
                        // path with no '/' falls back to '\\', so "C:\\a\\b.mp3" becomes "b.mp3";
                        // a name with neither separator is used whole.
                        if (path != null) {
                            filename = path;
                            int index = filename.lastIndexOf('/');
                            if (index < 0) {
                                index = filename.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                filename = filename.substring(index + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Notifying with the startForeground id updates the foreground
                        // notification in place instead of posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.galrotia.lagupramukalengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isRelatedDownload || cacheMap.isAvailable(uri)) {
                        // The state changes for any accepted URL, but the count drops only for
                        // related or queued ones.
                        cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);

                        if (isRelatedDownload || isQueued(uri)) {
                            if (queuedFiles != null) {
                                queuedFiles.remove(uri);
                                if (queuedFiles.isEmpty()) {
                                    queuedFiles = null; // reset to null
                                }
                            }

                            // Update download count
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // Stop foreground service because all downloads are complete/cancelled/error-ed
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.galrotia.lagupramukalengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isRelatedDownload || cacheMap.isAvailable(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
                        // A non-empty message gets its own ERROR broadcast; otherwise
                        // sendLoadError sends one with an empty FILE extra.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.galrotia.lagupramukalengkap.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            sendLoadError();
                        }

                        // Settles the queue and count the same way the CANCELLED branch does.
                        if (isRelatedDownload || isQueued(uri)) {
                            if (queuedFiles != null) {
                                queuedFiles.remove(uri);
                                if (queuedFiles.isEmpty()) {
                                    queuedFiles = null; // reset to null
                                }
                            }

                            // Update download count
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // Stop foreground service because all downloads are complete/cancelled/error-ed
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies in two modes chosen by MERGE_AND_DELETE. Merge replies,
     * started by requestLoad, fold the loaded map into the live one, delete the file and flag it
     * not-found. Plain replies, started by loadFile, switch to the loaded map, but only while the
     * name is still currentFile; otherwise they are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean broadcastLoaded = false;
            String action = intent.getAction();
            String filename;
            if ("com.galrotia.lagupramukalengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean mergeAndDelete = intent.getBooleanExtra("com.galrotia.lagupramukalengkap.extra.MERGE_AND_DELETE", false);
                filename = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one and delete its file
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            // The merge happens only when a map is registered under the loaded
                            // name. Without one, nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap newCache = getCache(filename);
                            if (newCache != null) {
                                if (newCache != null) {
                                    newCache.deleteListener = cacheListener;
                                    newCache.statusListener = statusListener;
                                    if (newCache != cacheMap && cacheMap != null) {
                                        // The loaded file's map receives the live entries, then
                                        // becomes the live map and is registered under
                                        // currentFile. The loaded contents now belong to the
                                        // current file's name.
                                        newCache.mergeFrom(cacheMap);
                                    }
                                    cacheMap = newCache;
                                    putCache(currentFile, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously and its result
                                // is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean deleted) {
                                        }
                                    });

                                    deleteTask.execute(path);
                                }
                                // Flagging the name and dropping its registry entry stop
                                // requestLoad and switchCache from picking up the merged file
                                // again.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                broadcastLoaded = true;
                            }
                        }

                        if (broadcastLoaded) {
                            // Marks the cache dirty so the merged entries are written by the next
                            // save.
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Switch to the loaded file
                        switchCache(filename, true);

                        // This load has completed, so the saver receiver must not start it again.
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }

                        // The switched-in map counts as a change, and clearing loadingFile lets
                        // the same name be loaded again later.
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.galrotia.lagupramukalengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.FILENAME");
                // Only the in-flight load is reported as cancelled.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.galrotia.lagupramukalengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.galrotia.lagupramukalengkap.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode only sets the flag, so requestLoad will not ask for
                // it again; no error broadcast is sent.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        sendLoadError();
                        loadingFile = "";
                    }
                }
            } else if ("com.galrotia.lagupramukalengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.galrotia.lagupramukalengkap.extra.MERGE_AND_DELETE", false);
                // Failures of merge requests are silent; only the in-flight plain load reports an
                // error and clears loadingFile.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    sendLoadError();
                    loadingFile = "";
                }
            }
        }
    }
}
