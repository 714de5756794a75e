/*
 * Runs a screen that lists the tracks of one playlist and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps track of downloaded copies of those tracks.
 * onCreate builds the playlist directly from resource arrays, or, when the list can be expanded,
 * asks Audio219527_PlaylistManager to load or expand it and waits for its PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcast. onStart binds both services and registers the local broadcast
 * receivers, and onStop saves the playlist and undoes both. Service broadcasts update the seek
 * bar, title and play/pause buttons and start syncCache, which brings cache entries up to date on
 * a background task. Row context menus set ringtones after permission checks, share text, show
 * track info dialogs, or start, queue, cancel and delete downloads.
 */
package com.galrotia.lagupramukalengkap;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter, so every user action on the screen comes through one of onClick,
 * onItemClick or onContextItemSelected.
 */
public class Audio219527 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentActivityChecker PARENT_CHECKER = new AndromoActivity.ParentActivityChecker();
    /**
     * Background colour applied to the music controls bar in onToolbarSwatchReady; it is set only
     * when a swatch other than -1 arrives.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored with the instance state, and several branches compare it with the no_track string
     * to decide whether a title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * Filled in by audioConnection when the bind completes and cleared in onDestroy; nearly every
     * method checks it for null before use, because the bind finishes some time after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task is kept here: syncCache cancels the previous one before starting a new
     * one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View inflated for the track info dialog (id 2); onPrepareDialog fills its text views and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved across recreation and reapplied when the
     * dialog is prepared; it is reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    String titleText;
    String albumText;
    String artistText;
    String yearText;
    String shoutcastText;
    String descriptionText;
    /**
     * Item whose track info is being fetched. Its presence in the saved state marks a fetch in
     * progress, so onCreate treats the restore as a track info case.
     */
    AudioItem trackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Written from more than one thread, hence volatile. differsFromLast compares a stream uri
     * against it, and it is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; it asks the first track
     * to start once both the playlist and the service are ready, and is then cleared.
     */
    private boolean autoPlayFirst;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when the refresh animation is requested before the options menu exists, so
     * onCreateOptionsMenu can start it once the refresh item has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is true only for expandable playlists
     * and is saved with the instance state.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private ProgressTracker cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it with the accent colour, and the share actions
     * pass it to AppColors.getName for their fallback text.
     */
    int defaultColor = -1;
    /**
     * pendingType and pendingTrack hold a ringtone request while a permission prompt is open, with
     * -1 meaning none. The type uses the menu codes 1, 2 and 3, which also serve as the permission
     * request codes.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tints for the controls; applyTheme replaces both with colours taken from the
     * toolbar theme or from the swatch.
     */
    private int textColor = -536870913;
    private int iconColor = -536870913;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared in onStop, so onStart does not issue a
     * second bind while the first is still pending.
     */
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
     * onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra, or -1 for none; it is
     * consumed once by onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService once the bind completes. Here the activity's playlist and the
     * service's playlist are reconciled and any pending auto-play is started.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service itself, so the activity calls its
            // methods directly instead of sending intents.
            Audio219527.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio219527.this.serviceBound = true;
            Audio219527.this.updatePlaybackUi();
            // A track paused on this playlist makes the current time label blink again after the
            // activity comes back.
            if (Audio219527.this.audioService != null && Audio219527.this.isPlayingThisPlaylist()
                    && Audio219527.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio219527.this.startBlinking();
            }
            // If the service already holds a matching, non-empty playlist, the activity adopts the
            // service's copy so both share one current index and playback state. If the service
            // holds none, it is given ours. A different non-empty playlist is left alone, so the
            // service keeps its own list.
            if (Audio219527.this.playlist != null && Audio219527.this.audioService != null) {
                Playlist servicePlaylist = Audio219527.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio219527.this.playlist.isSameAs(servicePlaylist)) {
                        Audio219527.this.playlist = servicePlaylist;
                        // Resets the service's start position to 0 and turns its auto-play off, as
                        // playTrack does before handing it a playlist.
                        Audio219527.this.audioService.startPosition = 0;
                        Audio219527.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio219527.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio219527.this.audioService.setPlaylist(Audio219527.this.playlist);
                    Audio219527.this.audioService.startPosition = 0;
                    Audio219527.this.audioService.setAutoPlay(false);
                }
                // An explicit track from the intent takes precedence over the
                // start-with-first-track rule. Clearing both flags ensures the launch plays at
                // most once. As in refreshList, auto-play happens only if the service is stopped,
                // or paused on another playlist.
                boolean isCurrent = Audio219527.this.playlist.isSameAs(Audio219527.this.audioService.getPlaylist());
                boolean canAutoPlay = Audio219527.this.audioService.isStopped() || (Audio219527.this.audioService.isPaused() && !isCurrent);
                if (Audio219527.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Audio219527.this.playTrack(Audio219527.this.autoPlayTrack);
                    }
                    Audio219527.this.autoPlayTrack = -1;
                    Audio219527.this.autoPlayFirst = false;
                } else if (Audio219527.this.autoPlayFirst) {
                    if (canAutoPlay) {
                        Audio219527.this.playTrack(0);
                    }
                    Audio219527.this.autoPlayFirst = false;
                }
            }
            Audio219527.this.refreshModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last value until
            // onDestroy sets it to null.
            Audio219527.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio219527.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio219527.this.cacheServiceBound = true;
            // The cache service is told which files to use before syncCache runs, so the sync task
            // starts only after this setup.
            Audio219527.this.cacheService.switchFile("audio_cache.dat");
            Audio219527.this.cacheService.requestLoad("Audio219527_cache.dat");
            Audio219527.this.syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio219527.this.cacheServiceBound = false;
            Audio219527.this.cacheListener = null;
        }
    };
    // Toggles the current time label on each tick so it blinks while paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio219527.this.currentTimeView != null) {
                TextView view;
                int visibility;
                if (Audio219527.this.blinkVisible) {
                    view = Audio219527.this.currentTimeView;
                    // 0 is View.VISIBLE and 4 is View.INVISIBLE; INVISIBLE keeps the label's
                    // space, so the controls do not shift while it blinks.
                    visibility = 0;
                } else {
                    view = Audio219527.this.currentTimeView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Audio219527.this.blinkVisible = !Audio219527.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and current time label, then reposts itself every 1000 ms for as long
     * as the service reports playing. Once playback stops, the chain ends on its own.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio219527.this.audioService != null) {
                if (Audio219527.this.seekBar != null) {
                    int position = Audio219527.this.audioService.getPosition();
                    // A position of -1 means the service has none; the label then falls back to
                    // 0:00.
                    if (position != -1) {
                        Audio219527.this.seekBar.setProgress(position);
                        Audio219527.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio219527.this.seekBar.setProgress(position);
                        Audio219527.this.setCurrentTime("0:00");
                    }
                    if (Audio219527.this.audioService.isPlaying()) {
                        Audio219527.this.seekBar.postDelayed(Audio219527.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    applySound(this.pendingTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    applySound(this.pendingTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    applySound(this.pendingTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingTrack = -1;
    }

    /**
     * The same listener is attached to OK and Cancel, and it tells them apart by the which
     * argument: -1 for the positive button, -2 for the negative one.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Uses the sound types 1, 2 and 4, not the menu codes; any other value, including the menu
     * code 3, throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * whether the file exists at the path the cache service gives for that name.
     */
    private boolean isFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, and that the
     * index gives an item. A live stream is refused. Otherwise SetRingtoneService is started with
     * the item, the playlist folder and the type. Each failure shows its own toast instead.
     */
    private void applySound(int track, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(track)) {
                    audioItem = this.playlist.getItem(track);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getTypeName(type)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Entry point after write-settings access is known. The request is stored first, so the
     * storage permission prompt can resume it later through onRequestPermissionsResult. With the
     * permission already held, it applies at once, turning menu code 3 into alarm type 4, and
     * clears the pending request.
     */
    private void setSound(int type, int track) {
        this.pendingType = type;
        this.pendingTrack = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform says a rationale should be shown, the user first sees an
            // explanation dialog; only its OK button goes on to the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -2:
                                Audio219527.this.pendingType = -1;
                                Audio219527.this.pendingTrack = -1;
                                return;
                            case -1:
                                // pendingType, which is 1, 2 or 3, doubles as the request code so
                                // onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Audio219527.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio219527.this.pendingType);
                                return;
                            default:
                                Audio219527.this.pendingType = -1;
                                Audio219527.this.pendingTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio219527.this.pendingType = -1;
                        Audio219527.this.pendingTrack = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
                return;
            }
        }
        switch (type) {
            case 1:
                applySound(track, 1);
                break;
            case 2:
                applySound(track, 2);
                break;
            case 3:
                applySound(track, 4);
                break;
        }
        this.pendingType = -1;
        this.pendingTrack = -1;
    }

    /**
     * "phone" is the telephony service. A phone type of 0 means the device has no radio. A device
     * whose telephony manager is missing is still treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Before API 23 this always returns true; from API 23 on, writing system settings needs the
     * user's explicit grant.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the request and asks the user; on OK the system screen for managing write-settings
     * access opens for this package with request code 50, and onActivityResult picks the request
     * up again.
     */
    private void requestWriteSettings(int type, int track) {
        this.pendingType = type;
        this.pendingTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Audio219527.this.pendingType = -1;
                        Audio219527.this.pendingTrack = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
                        Audio219527.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio219527.this.pendingType = -1;
                        Audio219527.this.pendingTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio219527.this.pendingType = -1;
                Audio219527.this.pendingTrack = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // After the settings screen returns, a stored request is replayed through setSound only if
        // access was granted; that call may still stop to ask for the storage permission. A
        // refusal drops the request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingType == -1 || this.pendingTrack == -1)) {
                    setSound(this.pendingType, this.pendingTrack);
                }
            } else {
                this.pendingType = -1;
                this.pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Runs on a background thread and brings each cache entry for the playlist in line with what
     * is on disk and what the service is playing. syncCache must set activity before execute. The
     * task returns whether anything changed, so the list is redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio219527 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean canStream = NetworkPolicy.isStreamingAllowed();
                boolean canDownload = NetworkPolicy.isDownloadingAllowed();
                // With a bound audio service the loop also marks the now-playing item. Without
                // one, only the cached flags are checked against the files on disk.
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, a placeholder item is used, and the
                    // current-item checks below stay false.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (this.activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // An entry marked as cached loses the mark when streaming is
                                    // not allowed or its file is gone.
                                    if (!(canStream && this.activity.isFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setCachedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canStream && this.activity.isFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setCachedFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED to
                            // match the service. When the service is stopped, the continue skips
                            // the update, and changed is not set for that item.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        audioCacheService = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (canStream && this.activity.isFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setCachedFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canStream && this.activity.isFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setCachedFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts from AudioService are acted on only while the service holds this screen's
     * playlist; otherwise the controls stay in their idle state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio219527.this.isPlayingThisPlaylist()) {
                if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
                    intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A track being prepared shows the pause button and the service's title,
                        // and the progress display restarts at 0:00.
                        case Preparing:
                            if (Audio219527.this.audioService != null) {
                                Audio219527.this.setTrackTitle(Audio219527.this.audioService.getNowPlayingText());
                            }
                            Audio219527.this.updatePlayPauseButtons(true);
                            Audio219527.this.stopBlinking();
                            if (Audio219527.this.seekBar != null) {
                                Audio219527.this.seekBar.setProgress(0);
                            }
                            Audio219527.this.setCurrentTime("0:00");
                            break;
                        // On stop, the title is cleared unless it already shows the no_track text.
                        case Stopped:
                            Audio219527.this.resetProgressDisplay();
                            Audio219527.this.updatePlayPauseButtons(false);
                            Audio219527.this.stopBlinking();
                            if (Audio219527.this.statusText != null && !Audio219527.this.statusText.equals(Audio219527.this.getString(R.string.no_track))) {
                                Audio219527.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio219527.this.updatePlaybackUi();
                            Audio219527.this.updatePlayPauseButtons(true);
                            Audio219527.this.stopBlinking();
                            break;
                        case Paused:
                            Audio219527.this.updatePlayPauseButtons(false);
                            Audio219527.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows and runs a cache sync, so each row's
                    // playing, paused or stopped marker follows the service.
                    RecyclerView.Adapter adapter = Audio219527.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    Audio219527.this.syncCache();
                } else if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio219527.this.seekBar != null) {
                        int position = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
                        Audio219527.this.seekBar.setProgress(position);
                        Audio219527.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
                    // Empty now-playing text becomes the no_track string. Non-empty text that
                    // arrives while the service is stopped blanks the title instead, unless the
                    // title already reads no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio219527.this.getString(R.string.no_track);
                    } else if (Audio219527.this.audioService != null && Audio219527.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio219527.this.statusText != null && !Audio219527.this.statusText.equals(Audio219527.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio219527.this.setTrackTitle(nowPlayingText);
                } else if (!"com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action) && "com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio219527.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles replies from Audio219527_PlaylistManager. A loaded or expanded playlist replaces the
     * activity's one, keeps the stored repeat and shuffle modes, and is passed to the service only
     * if the service had no playlist or the same one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceOnThisPlaylist = true;
            if ("com.galrotia.lagupramukalengkap.Audio219527.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, since the comparison needs the old one.
                // A missing service also counts as not on this playlist, which keeps the
                // setPlaylist call below from running without a service.
                if (Audio219527.this.audioService == null || (Audio219527.this.audioService.getPlaylist() != null && !Audio219527.this.audioService.getPlaylist().isSameAs(Audio219527.this.playlist))) {
                    serviceOnThisPlaylist = false;
                }
                // The modes come from preferences before the swap, so the user's saved choices
                // override whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = Audio219527.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio219527.this.getShuffleMode();
                Playlist currentPlaylist = Audio219527_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio219527.this.playlist = currentPlaylist;
                    Audio219527.this.playlist.repeatMode = repeatMode;
                    Audio219527.this.playlist.shuffleMode = shuffleMode;
                    Audio219527.this.syncPlaylist(Audio219527.this.playlist);
                    Audio219527.this.refreshList();
                    Audio219527.this.refreshModes();
                    // Only the LOADED path writes the list back; the expand request already asks
                    // the manager to save after expanding.
                    Audio219527.this.savePlaylistState();
                    if (serviceOnThisPlaylist) {
                        Audio219527.this.audioService.setPlaylist(Audio219527.this.playlist);
                        Audio219527.this.audioService.startPosition = 0;
                    }
                    Audio219527.this.updatePlaybackUi();
                    if (Audio219527.this.audioService != null && Audio219527.this.isPlayingThisPlaylist() && Audio219527.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio219527.this.startBlinking();
                    }
                }
            } else if ("com.galrotia.lagupramukalengkap.Audio219527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored list could be loaded, the list is rebuilt from the resource
                // arrays instead.
                Audio219527.this.expandPlaylist();
            } else if ("com.galrotia.lagupramukalengkap.Audio219527.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio219527.this.audioService == null || (Audio219527.this.audioService.getPlaylist() != null && !Audio219527.this.audioService.getPlaylist().isSameAs(Audio219527.this.playlist))) {
                    serviceOnThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio219527.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio219527.this.getShuffleMode();
                Playlist currentPlaylist = Audio219527_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio219527.this.playlist = currentPlaylist;
                    Audio219527.this.playlist.repeatMode = repeatMode;
                    Audio219527.this.playlist.shuffleMode = shuffleMode;
                    Audio219527.this.syncPlaylist(Audio219527.this.playlist);
                    Audio219527.this.refreshList();
                    Audio219527.this.refreshModes();
                    if (serviceOnThisPlaylist) {
                        Audio219527.this.audioService.setPlaylist(Audio219527.this.playlist);
                        Audio219527.this.audioService.startPosition = 0;
                    }
                }
                // Ends the refresh spinner even if the manager returned no playlist.
                Audio219527.this.stopRefreshAnimation();
            } else if ("com.galrotia.lagupramukalengkap.Audio219527.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                // Of the error statuses, only ERROR_EXPANDING changes the screen, by stopping the
                // refresh spinner.
                if ("com.galrotia.lagupramukalengkap.Audio219527.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        switch (PlaylistStatus.valueOf(statusName)) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                return;
                            case ERROR_EXPANDING:
                                Audio219527.this.stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static final String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private void refreshModes() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * True only when the service is bound, this screen has a playlist, and the service's playlist
     * is the same list.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. If the service's
     * playlist is not the one this screen holds, the index comes from the service's current index,
     * when its item still matches the playing item, or else from a search of newPlaylist by item
     * and then by uri. Example: the playing track moves from position 3 to position 5 after a
     * reload, the stored index no longer matches, and indexOf finds 5.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    // A service on an unrelated playlist is left alone, and it is not given the
                    // new list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so savePosition and the rows
                // show the real state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Sets the playlist index, then starts the service's play action with that index. Nothing
     * starts when the adapter has no item at the index or the service is not bound yet. Before
     * that, the service gets the playlist with start position 0 and auto-play off.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi's titleView == null check
            // pass, so the title is refreshed from the service.
            this.titleView = null;
            if (this.serviceBound) {
                updatePlaybackUi();
                return;
            }
            // If the service is not bound, the same play intent is used to bind;
            // onServiceConnected then refreshes the UI.
            this.bindRequested = true;
            bindService(intent, this.audioConnection, 1);
        }
    }

    /**
     * With no result, or the empty one, only the item title is used. Otherwise a non-empty song
     * title is appended after two line separators, and a block of status, listener and bitrate
     * lines fills shoutcastText. Example: title "Radio" and song "Tune" give "Radio", a blank
     * line, then "Tune". Artist, album and year are always cleared.
     */
    private void applyTrackInfo(AudioItem audioItem, TrackResult trackResult) {
        String metadata;
        if (trackResult == null || trackResult == TrackResult.empty()) {
            this.titleText = audioItem.title;
            metadata = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            this.titleText = trackResult.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackResult.getSongTitle() : audioItem.title;
            // A status other than 0 is shown as online; 0 is shown as offline.
            metadata = getString(trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.maxListeners)}) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackResult.peakListeners)}) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackResult.maxListeners)}) + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackResult.bitrate)});
        }
        this.shoutcastText = metadata;
        this.artistText = "";
        this.albumText = "";
        this.yearText = "";
        this.descriptionText = audioItem.description;
    }

    /**
     * Ends the track info fetch.
     */
    void endTrackInfoLookup() {
        this.trackInfoTask = null;
        this.trackItem = null;
    }

    /**
     * Turns the track info texts that are not set into empty ones.
     */
    void updateTrackInfoTextdata() {
        this.titleText = this.titleText != null ? this.titleText : "";
        this.artistText = this.artistText != null ? this.artistText : "";
        this.albumText = this.albumText != null ? this.albumText : "";
        this.yearText = this.yearText != null ? this.yearText : "";
        this.shoutcastText = this.shoutcastText != null ? this.shoutcastText : "";
        this.descriptionText = this.descriptionText != null ? this.descriptionText : "";
    }

    /**
     * Opens the track info dialog at its top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * May be called away from the main thread, so the dialog work is posted to the handler. There
     * the progress dialog (3) is removed, the texts are filled, the scroll is reset to the top and
     * the info dialog (2) is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {
        this.trackInfoTask = null;
        this.trackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio219527.this.removeDialog(3);
                    Audio219527.this.applyTrackInfo(audioItem, trackResult);
                    Audio219527.this.trackInfoScrollY = 0;
                    Audio219527.this.showingTrackInfo = true;
                    Audio219527.this.showDialog(2);
                    Audio219527.this.differsFromLast(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shuffle on is tinted with the text colour to show it is active; every other mode resets the
     * icon and uses the dimmer icon colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist. The service's copy
     * is shuffled only when its order differs from ours, so a shared list is not shuffled twice.
     * The mode is stored under PLAYLIST_MODE, and a toast appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the icon colour; ONE_TRACK and ALL_TRACKS use the text colour. In the ALL_TRACKS
     * branch the later SRC_IN call is the filter that stays.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The mode goes to the service, to this screen's playlist and to preferences under
     * REPEAT_MODE, so getRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes; the scroll position and player
     * state go to the activity's own getPreferences(0) file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", 0);
    }

    /**
     * Preferences win: their default is SEQUENTIAL, so a non-null value comes back whenever the
     * preferences exist. The playlist and the service are consulted only if the preferences are
     * null. A stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        return this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Same order as getShuffleMode: stored REPEAT_MODE with default OFF, then the playlist, then
     * the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        return this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) saved as 0, together with
     * the playlist's playback state and current index. refreshList scrolls back to that row.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int listVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listVisiblePosition == -1) {
                listVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listVisiblePosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The view lookup is cached; onStop and playTrack clear the cache so the next call looks the
     * view up again.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return PARENT_CHECKER.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219527_activity_title);
    }

    private void resetProgressDisplay() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The pause button shows only while playing and on this playlist, and the play button takes
     * its place otherwise. 8 is View.GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * If the menu has not been built yet, the request is remembered and onCreateOptionsMenu starts
     * the animation later.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing after
     * it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Publishes an empty playlist with this screen's id and modes as the manager's current
     * playlist, then asks the manager service to fill it from the four resource arrays and save
     * the result. The reply comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner
     * runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219527.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio219527_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio219527/playlist_698021_495624_219527";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio219527_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219527_track_files);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219527_track_titles);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219527_track_descriptions);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219527_track_types);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219527_playlist.json");
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the stored JSON playlist, passing the maximum age in milliseconds;
     * PlaylistManagerReceiver handles the LOADED or NOT_LOADED reply.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219527.PlaylistManager.action.LOAD", null, this, Audio219527_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219527_playlist.json");
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The adapter is created once and then only given the current playlist, and the list scrolls
     * back to the row savePosition stored. Auto-play runs here only when the service is bound;
     * otherwise onServiceConnected does it. An explicit track wins over the first track, and both
     * flags are cleared once either has run.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio219527));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayFirst) {
                    boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                this.autoPlayFirst = false;
            }
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.contextShareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio219527_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep their own id; onToolbarSwatchReady
            // finds them by R.id.music_controls.
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = AppColors.getAccentColor(this);
        }
        boolean gettingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackItem != null) {
                gettingTrackInfo = true;
            }
            this.titleText = bundle.getString("TrackInfoTitle");
            this.albumText = bundle.getString("TrackInfoAlbum");
            this.artistText = bundle.getString("TrackInfoArtist");
            this.yearText = bundle.getString("TrackInfoYear");
            this.shoutcastText = bundle.getString("TrackInfoShoutcast");
            this.descriptionText = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        int autoPlayTrackIndex = -1;
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Rotation and other restores, as well as launches from a notification, must not start
        // playback again.
        this.autoPlayFirst = bundle == null && !fromNotification;
        this.autoPlayTrack = autoPlayTrackIndex;
        // While the manager is already loading or expanding, no second request is sent; its reply
        // updates the screen when it arrives.
        if (Audio219527_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio219527_track_types, R.array.Audio219527_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio219527_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio219527_track_types, R.array.Audio219527_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A normal start accepts a stored playlist up to 86400000 ms (24 hours) old; a
                // restore with the track info dialog open or pending passes 0 instead.
                loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio219527/playlist_698021_495624_219527";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio219527_track_files, R.array.Audio219527_track_titles, R.array.Audio219527_track_descriptions, R.array.Audio219527_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshList();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyTheme to take its colours from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; onPrepareDialog fetches stream
     * metadata only in that case.
     */
    private boolean differsFromLast(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * On return to the screen, an expandable list is refreshed according to what the manager last
     * stored: EXPANDED triggers a new expansion, SAVED triggers a load with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus storedStatus = Audio219527_PlaylistManager.getStoredStatus(this);
            if (storedStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (storedStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * A colour of -1 means none was given; the text colour then comes from the toolbar theme, if
     * it has one. The icon colour starts equal to the text colour and becomes the theme's
     * secondary text colour when a theme exists. Both are then applied to every control.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeResId));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }
        this.iconColor = this.textColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeResId), this.textColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            indicatorView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            indicatorView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int itemId = R.id.repeat_mode_off;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatSubMenu = menuItem.getSubMenu();
            if (repeatSubMenu != null) {
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = repeatSubMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Prefers the service's now-playing text plus the uri of a remote item. Otherwise it
            // uses the playlist's current item through getNowPlayingText. When both give nothing,
            // the text names the app through AppColors.getName.
            case R.id.share:
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, new Object[]{AppColors.getName(this, this.defaultColor)}) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds "title (artist, album, year)", leaving out missing parts, appends the uri for remote
     * items, and falls back to the uri when there is no title. The result is wrapped in the
     * listening_to string. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)".
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else {
                        text = text + year;
                    }
                    text = text + ")";
                }
                nowPlayingText = text;
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlayingText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, new Object[]{nowPlayingText});
    }

    /**
     * The label is made visible again because the blink may have stopped on its hidden phase.
     */
    private void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Starts a CacheSyncTask that brings the cache states of the list up to date.
     */
    private void syncCache() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Looks the seek bar up again on each call, since onStop drops it. On this playlist, the bar
     * is enabled, sized to the duration, filled from the service's position, given a seek
     * listener, and the progress loop is started while playing. Otherwise every control returns to
     * its idle state and the title shows no_track.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title replaces the current one only when the view has not been
                    // looked up yet, no status is set, or the status reads no_track, so error text
                    // set elsewhere stays.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = this.audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when this playlist is the one
                        // playing; the label still follows the thumb either way.
                        if (fromUser && Audio219527.this.audioService != null) {
                            if (Audio219527.this.isPlayingThisPlaylist()) {
                                Audio219527.this.audioService.seekTo(progress);
                            }
                            Audio219527.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager saves whatever list it holds as current, so this playlist is published first and
     * the save service started after.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219527.PlaylistManager.action.SAVE", null, this, Audio219527_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219527_playlist.json");
        Audio219527_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem audioItem;
        switch (menuItem.getGroupId()) {
            case 1:
                if (!this.ringtoneEnabled) {
                    return true;
                }
                if (canWriteSettings()) {
                    setSound(1, itemId);
                    return true;
                }
                requestWriteSettings(1, itemId);
                return true;
            case 2:
                if (!this.notificationSoundEnabled) {
                    return true;
                }
                if (canWriteSettings()) {
                    setSound(2, itemId);
                    return true;
                }
                requestWriteSettings(2, itemId);
                return true;
            case 3:
                if (!this.alarmSoundEnabled) {
                    return true;
                }
                if (canWriteSettings()) {
                    setSound(3, itemId);
                    return true;
                }
                requestWriteSettings(3, itemId);
                return true;
            case 4:
                if (!this.contextShareEnabled) {
                    return true;
                }
                Intent shareIntent = null;
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        String text = getNowPlayingText(audioItem);
                        String shareText = text.length() == 0 ? getString(R.string.listening_to, new Object[]{AppColors.getName(this, this.defaultColor)}) : text;
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
                return true;
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        this.trackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // play and load intents are separate PendingIntents, not one reused.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio219527_PlaylistManager.getActionPrefix());
                        if (!(title == null || title.isEmpty())) {
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio219527_PlaylistManager.createLoadIntent(this, "Audio219527_playlist.json");
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With the cache service bound, the download starts directly;
                            // otherwise a DOWNLOAD intent with auto-play carries the same play
                            // PendingIntent to the service.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri, false, true, service);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent queueIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        queueIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                        queueIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                        startService(queueIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                if (!(this.playlist == null || this.cacheService == null)) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(itemId);
                break;
            case 16:
                // Pause (16) and stop (17) act only when the row is the current track of the list
                // the service is playing.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            case 18:
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                boolean changed = false;
                // Restarting the current track seeks the service to 0. For another track only its
                // cached progress is reset, and that needs a bound cache service. The rows are
                // redrawn only if something was reset.
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                return true;
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.delete(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        this.retaining = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio219527_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.titleText);
        bundle.putString("TrackInfoAlbum", this.albumText);
        bundle.putString("TrackInfoArtist", this.artistText);
        bundle.putString("TrackInfoYear", this.yearText);
        bundle.putString("TrackInfoShoutcast", this.shoutcastText);
        bundle.putString("TrackInfoDescription", this.descriptionText);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, 1);
        }
        // The track cache is bound as well; cacheConnection sets its files and syncs the list.
        if (!this.cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }
        IntentFilter intentFilter;
        if (this.audioReceiver == null) {
            intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219527.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219527.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219527.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio219527.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio219527.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio219527.this.trackInfoTask != null) {
                            Audio219527.this.trackInfoTask.cancel(true);
                            Audio219527.this.trackInfoTask = null;
                            Audio219527.this.trackItem = null;
                            Audio219527.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    CharSequence title;
                    if (this.titleText == null || this.titleText.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = this.titleText;
                    }
                    textView.setText(title);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.artistText == null || this.artistText.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(8);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistView != null) {
                        artistView.setText(this.artistText);
                        artistView.setVisibility(0);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.albumText == null || this.albumText.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(8);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumView != null) {
                        albumView.setText(this.albumText);
                        albumView.setVisibility(0);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.yearText == null || this.yearText.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(8);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearView != null) {
                        yearView.setText(this.yearText);
                        yearView.setVisibility(0);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.shoutcastText == null || this.shoutcastText.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(8);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.shoutcastText);
                        shoutcastView.setVisibility(0);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.descriptionText == null || this.descriptionText.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(8);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.descriptionText);
                        descriptionView.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio219527.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                return;
            }
        } else if (id == 3) {
            AudioItem audioItem = this.trackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml is not fetched again; its dialog opens
                    // straight away with an empty result.
                    if (differsFromLast(audioItem.uri)) {
                        this.trackItem = audioItem;
                        Audio219527StreamInfoListener resultListener = new Audio219527StreamInfoListener(this, audioItem);
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(resultListener);
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackResult.empty());
                    return;
                }
                this.trackItem = audioItem;
                Audio219527TrackInfoListener metadataListener = new Audio219527TrackInfoListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataListener);
                    this.trackInfoTask = assetMetadataTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // Assets inside a playlist folder are opened as folder/uri; for example,
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio219527BasicTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                FileMetadataTask fileMetadataTask = new FileMetadataTask(metadataListener);
                this.trackInfoTask = fileMetadataTask;
                fileMetadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Reached when the dialog is prepared without an item, for example after a failed
            // restore; the error runnable is posted to the main thread.
            if (this.handler != null) {
                this.handler.post(new Audio219527TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyTheme(color);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
