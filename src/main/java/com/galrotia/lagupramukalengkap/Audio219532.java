/*
 * Shows one playlist of audio tracks as a list with transport controls, and drives playback
 * through a bound AudioService and download state through a bound AudioCacheService. onCreate
 * either builds the playlist straight from resource arrays or asks Audio219532_PlaylistManager to
 * load or expand it. The manager's answer arrives as a local broadcast that replaces the playlist,
 * passes it on to the audio service and refreshes the adapter. onStart binds both services and
 * registers three receivers, and onStop undoes all of it and saves an expandable playlist. Shuffle
 * and repeat modes are stored in shared preferences and copied onto both the local playlist and
 * the service's playlist. Row context menus lead to ringtone, notification and alarm setting
 * through a two-step permission flow, to sharing, to track info dialogs and to cache download
 * actions.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Serves as the click listener for every control button and as the adapter's row-click and
 * context-menu listener; refreshAdapter passes this activity to the adapter in all three roles.
 */
public class Audio219532 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The single file name used by load, save and expand requests to the playlist manager, and by
     * createLoadIntent when building play-while-downloading intents, so all of them work on the
     * same stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio219532_playlist.json";

    /**
     * The list on screen. It is swapped out on PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts.
     * onServiceConnected replaces it with the service's instance when both are the same list, so
     * the activity and the service then share one object.
     */
    Playlist playlist;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing; several checks
     * compare it with the no_track string, and it survives recreation through the instance state.
     */
    private String statusText;
    /**
     * -1 means not resolved yet; onCreate fills it from AppColors, and the share actions use it
     * for their fallback text.
     */
    int accentColor = -1;

    private int toolbarColor;
    /**
     * autoPlayPending is set only on a fresh launch that did not come from a notification;
     * autoPlayTrack holds the AutoPlayTrack extra, or -1 for none. Whichever of onServiceConnected
     * or refreshAdapter first runs with both a playlist and a service consumes them and resets
     * them, so autoplay fires at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Carry a sound-setting request across the write-settings and storage permission dialogs; -1
     * means nothing pending, and every cancel, denial or completion resets both to -1.
     */
    private int pendingSoundType = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * cacheBound guards bindService and unbindService for the cache connection; cacheService is
     * set in onServiceConnected and checked for null everywhere before use.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private static boolean enabled = true;
    /**
     * Shared by all instances and queried only by isParentReachable.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    /**
     * Obtained in onCreate, which runs before onStart registers the three local receivers with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Created lazily on the first non-empty message and then reused, with only its text replaced,
     * for every later showToast call.
     */
    private Toast toast = null;
    /**
     * Both start at the same value and are replaced in applyTheme; the active color is used for
     * play, pause, prev, next, title and times, and the inactive color for the shuffle and repeat
     * indicators when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily by the setters below. playTrack and onStop clear titleView so the next
     * setTrackTitle finds the view again.
     */
    private TextView titleView, currentTimeView, totalTimeView;

    /**
     * Reassigned on every updateControls call and cleared in onStop, which also ends the
     * progressUpdater polling because that runnable checks it for null.
     */
    private SeekBar seekBar;

    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * startProgressWhenReady remembers a refresh spinner that was requested before the menu item
     * existed.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;

    /**
     * Whether the track list must be expanded by the playlist manager rather than built in place;
     * it drives loading in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * The content view inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Texts shown by the track info dialog (id 2); onPrepareDialog hides each section whose text
     * is null or empty, and all of them are saved and restored so the dialog survives recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView; reset to 0 for new info and restored after
     * recreation.
     */
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched; non-null means a lookup is running. It is saved as the
     * GettingTrackInfo parcelable so onCreate can force a fresh playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask infoTask;

    /**
     * Reconciles each playlist item's cache record with what is on disk, with network policy and
     * with live playback, away from the main thread. doInBackground returns a Boolean telling
     * whether any record was written, and onPostExecute then redraws the rows. The activity field
     * must be set before execute; syncCache does that.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by syncCache before execute; doInBackground reads the activity's playlist and
         * services from the background thread through it.
         */
        Audio219532 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object params[])
        {
            // Becomes true as soon as any flag or status is written, so unchanged runs skip the
            // adapter refresh.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both policies are read once per run, so every item is judged against the same
                // snapshot.
                boolean streamingAllowed = NetworkPolicy.isStreamingAllowed();
                boolean downloadAllowed = NetworkPolicy.isDownloadingAllowed();
                // With a bound audio service, playback states are synced as well; without one,
                // only the cached flags and the DOWNLOADED status are reconciled.
                if (activity.audioService != null)
                {
                    // The live play states below are applied only when the service is playing this
                    // very playlist.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    } else
                    {
                        // A placeholder so currentItem is never null when passed to matches()
                        // below.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // isCancelled is checked on each pass, so a cancel from syncCache or onStop
                    // ends the walk early.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String path = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            // Items the cache service does not know skip straight to the playback
                            // step below.
                            if (activity.cacheService.isAvailable(path))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.cached)
                                {
                                    // A cached flag survives only when streaming is allowed and
                                    // the file still exists. Example: the flag is true but the
                                    // file was deleted, so the flag is cleared and changed becomes
                                    // true.
                                    if (!(streamingAllowed && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setCachedFlag(path, false);
                                        changed = true;
                                    }
                                } else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A download that finished but is not yet flagged is promoted
                                    // to cached if its file is usable; otherwise its status goes
                                    // back to NONE. Either way the row needs redrawing.
                                    if (streamingAllowed && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setCachedFlag(path, true);
                                    } else
                                    {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are resumed only while downloading is allowed,
                                // and never for live streams or items that are not downloadable.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    // A PLAYING or STREAMING marker left on any item other than
                                    // the service's current item of this playlist is turned into
                                    // STOPPED.
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes its status from the service: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused. A stopped service leaves the status as it is. This step runs
                            // even for items the cache does not know.
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else
                                    {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else
                                if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Service-less pass: the same disk and policy checks without any playback
                    // states; the continue statements skip items that need no write, so changed
                    // stays as it was.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String path = audioItem.uri;
                            if (activity.cacheService.isAvailable(path))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.cached)
                                {
                                    if (streamingAllowed && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setCachedFlag(path, false);
                                } else
                                {
                                    // Items that are neither flagged cached nor DOWNLOADED are
                                    // left alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (streamingAllowed && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setCachedFlag(path, true);
                                    } else
                                    {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after setCachedFlag or setStatus ran for this item.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask signature returns Object; onPostExecute casts it
            // back.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Nothing is redrawn after a cancel, when nothing changed, or when the list view is
            // gone.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        CacheSyncTask()
        {
        }
    }


    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting a new
     * one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Compared by isDifferentFromLast and saved and restored under the LastBad7Html key; volatile
     * because it is read across threads.
     */
    volatile String lastBadHtml;

    /**
     * serviceBinding blocks a second bindService between the request and onServiceConnected;
     * onStop clears both flags, but only when the service was bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder on connection and cleared in onDestroy; every use checks it for null
     * first.
     */
    AudioService audioService;
    private AudioServiceReceiver receiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * All start true and decide which entries the row context menu offers and which groups
     * onContextItemSelected acts on.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Flipped on every blink tick, so the current time alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created with the activity, so runnables posted through it run on the thread that created the
     * activity; track info results are posted through it.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    private ProgressTracker progressTracker;

    /**
     * Reconciles this screen's playlist with the one the service already holds, then applies any
     * pending autoplay and refreshes the mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the null checks below let the rest of
            // the method cope if it yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before reconciliation so the controls show the service's state straight away.
            updateControls();

            // A paused track of this playlist makes the current time blink, as it does when a
            // PAUSED broadcast arrives.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();

                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = null;

                    servicePlaylist = audioService.getPlaylist();

                    // If the service already holds this same list, the activity adopts the
                    // service's instance so its current index and shuffle order match what is
                    // playing, and the adapter is switched to it. If the service holds no list or
                    // an empty one, it is given this screen's list. A different non-empty list in
                    // the service is left untouched.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }

                    // Starts the requested track only when the service is stopped, or paused on
                    // another playlist, so a paused track of this list is not restarted. Example:
                    // autoPlayTrack is 2 and the service is paused on another list, so
                    // playTrack(2) runs.
                    if (autoPlayTrack >= 0) {
                        boolean isAlreadyPlaying = playlist.isSameAs(audioService.getPlaylist());

                        if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyPlaying)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else
                    if (autoPlayPending) {
                        boolean isAlreadyPlaying = playlist.isSameAs(audioService.getPlaylist());

                        if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyPlaying)) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators come from the stored preferences, which also seed the playlist modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
    };

    /**
     * Binds the download cache that CacheSyncTask and the download context actions use.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The progress tracker belongs to the cache connection and is dropped with it.
            cacheBound = false;
            progressTracker = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // switchFile comes before requestLoad so the load targets the right store, and
            // syncCache must come after cacheService is assigned because the task checks it for
            // null and skips the whole walk otherwise.
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio219532_cache.dat");
            syncCache();
        }
    };

    /**
     * Each run toggles the current-time view; blinkController is started on pause, and resetBlink
     * stops it.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Stores the text even when the view is missing, so the comparisons with no_track and the
     * saved instance state stay correct.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts a CacheSyncTask that brings the cache states of the list up to date.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Stops the blinking and forces the time visible, so a stop in mid-toggle never leaves it
     * hidden; nothing happens while the time view has not been looked up yet.
     */
    private void resetBlink() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();

                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the answer is true; from API
     * 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult resumes from there. Cancel, back
     * or any other button clears the pending values.
     */
    private void requestWriteSettings(int soundType, int position) {
        pendingSoundType = soundType;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
                            startActivityForResult(permissionIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingSoundType = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingSoundType = -1;
                    pendingPosition = -1;
                }
            }
        );
    }

    /**
     * True when there is no TelephonyManager or its phone type is anything but NONE. This decides
     * whether the ringtone entry is offered and whether a ringtone may be set.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // soundType is the request code: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setSoundWithPermission(int soundType, int position) {
        pendingSoundType = soundType;
        pendingPosition = position;

        // Without storage permission, either a rationale dialog or a direct request is shown, and
        // the method returns with the pending values still set for onRequestPermissionsResult. The
        // soundType doubles as the request code.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio219532.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingPosition = -1;
                            }
                        }
                );
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }

        // Menu type 3 becomes setSound type 4 because setSound numbers the alarm sound
        // differently.
        switch (soundType) {
            case 1:
                setSound(position, 1);
                break;
            case 2:
                setSound(position, 2);
                break;
            case 3:
                setSound(position, 4);
                break;
            default:
                break;
        }

        // Cleared only on this direct path; the permission paths clear them in their own
        // callbacks.
        pendingSoundType = -1;
        pendingPosition = -1;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder;
        AlertDialog dialog;

        builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener);

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds title followed by any of artist, album and year in parentheses, joined with commas.
     * Remote items get their uri appended after a space. Items without a title fall back to the
     * uri alone. Example: title A, no artist, album B, year 1999 gives "A (B, 1999)", which is
     * then wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        String title = item == null ? null : item.title;
        String artist = item == null ? null : item.artist;
        String album = item == null ? null : item.album;
        String year = item == null ? null : item.year;

        if (item != null && title != null && title.length() > 0) {
            nowPlayingText = title;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // Each part appears only if non-empty, so no empty brackets and no stray commas are
            // produced.
            if (hasArtist || hasAlbum || hasYear) {
                nowPlayingText += " (";

                if (hasArtist) {
                    nowPlayingText += artist;

                    if (hasAlbum) {
                        nowPlayingText += ", " + album;

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                } else if (hasAlbum) {
                    nowPlayingText += album;

                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                } else if (hasYear) {
                    nowPlayingText += year;
                }

                nowPlayingText += ")";
            }

            if (item.isRemote()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }

                nowPlayingText += item.uri;
            }
        } else {
            // No title: the uri alone, or an empty text when there is no item or uri.
            String file = item == null ? null : item.uri;
            if (file != null && file.length() > 0) {
                nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
     * starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a remembered request, so a spinner that was requested before the menu existed
     * will not start later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * SEQUENTIAL resets the icon and tints it inactive, SHUFFLE keeps the icon and tints it
     * active, and any other value resets it to inactive and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, while OFF and ALL_TRACKS use the plain repeat
     * icon. The color filter applied after the switch gives the active color to either repeat mode
     * and the inactive color to OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list, to the service's list and to the indicator, stores it in
     * the preferences, and shows msg if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist servicePlaylist = null;

            servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;

                // After the local list is shuffled, the service's list is shuffled only if its
                // order now differs. When both are the same object, as after onServiceConnected
                // adopts the service's list, hasSameOrder is true and the list is not shuffled a
                // second time.
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean needsShuffle = true;

                    if (playlist != null) {
                        needsShuffle = !servicePlaylist.hasSameOrder(playlist);
                    }

                    if (needsShuffle) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name and read back through valueOf in getShuffleMode; commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service takes the mode through its own setter and no
     * reordering is involved.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Shows the pause button only while the service plays this screen's list; otherwise the play
     * button. The two are always toggled as opposites.
     */
    private void updatePlayPause(boolean playing) {
        if (playing && isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws seek bar, times, title and play/pause from the service. A disabled bar, 0:00 times
     * and no_track are shown when the service is absent or plays another list.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if(audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is only replaced when unknown or still showing no_track, so a
                    // message already shown, such as an error, is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    String current = null;
                    // -1 means the position is unknown, shown as 0:00 with the bar at the start.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        current = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }

                    setCurrentTime(current);

                    duration = audioService.getDuration();
                    String total = "0:00";
                    // Duration -1 likewise shows 0:00.
                    if (duration != -1) {
                        total = TimeFormatter.format(duration);
                    }

                    setTotalTime(total);
                    // Starts 1000 ms polling through progressUpdater only while audio is actually
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only moves made by the user seek the service, so programmatic setProgress calls
                // do not feed back into seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {

                                audioService.seekTo(progress);

                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPause(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                // Redraws the rows so none of them still shows a playing state; relies on
                // recyclerView set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service plays; it stops once playback pauses or
     * stops, the service is gone, or onStop cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * False when either side is missing; otherwise the playlist's own isSameAs decides.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * With primary -1 the active color is the text color of the toolbar theme; otherwise primary
     * is used as is. The inactive color is the theme's secondary text color, with the active color
     * passed as fallback. onCreate calls this with -1, and onToolbarSwatchReady calls it with the
     * swatch's contrast text color.
     */
    @SuppressWarnings("deprecation")
    private void applyTheme(int primary) {
        if (primary == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int useColor = 0;

                useColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeResId));
                activeColor = useColor;
            }
        } else {
            activeColor = primary;
        }

        // Starts equal to the active color, so without a toolbar theme both colors match.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarStyle = ThemeUtils.obtainStyle(this, toolbarThemeId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(toolbarStyle, activeColor);
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * The playlist is handed over through the manager's static slot before startService, so the
     * manager finds it when it handles SAVE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219532.PlaylistManager.action.SAVE", null, this, Audio219532_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio219532_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * A private preferences file shared under the activity-family name for shuffle and repeat; the
     * list position uses getPreferences, which is per activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL's name; valueOf throws if the stored name is not a constant. The
     * playlist, service and SEQUENTIAL fallback chain runs only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0), which refreshAdapter scrolls
     * back to, plus the playlist's playback state and current index. Called from onPause and
     * before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. Example: lastBadHtml is null
     * and the uri is non-null, so the result is true; a null argument always gives false.
     */
    private boolean isDifferentFromLast(String html) {
        boolean changed = false;

        if (html != null && !html.equals(lastBadHtml)) {
            changed = true;
        }

        return changed;
    }

    /**
     * Needs a bound cache service and a non-empty name, then checks that a file exists at the path
     * the cache service gives; it is called from CacheSyncTask's background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the reloaded playlist to the audio service, keeping the track that is currently selected there.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Runs only when the service's list is not the one the activity showed but is the
                // same list as the new one, so the playing position is carried over to the fresh
                // instance.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service is playing a different list: leave it untouched and skip
                        // setPlaylist.
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the service's current
                    // item; otherwise the item is searched in the new list, first by equality,
                    // then by uri. Example: the current uri was at old index 3 and is at 5 in the
                    // new list, so index becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An unresolved index (-1) leaves the new list's own current index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state onto the new list so rows show it correctly.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service had no list or when its list and the new one belong
            // together; the new list then becomes the service's list.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // soundType: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setSound(int position, int soundType)
    {
        String state = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage; otherwise a toast names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams can never be set as a sound, and a ringtone is refused on a
                    // device without phone hardware.
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(soundType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the type; it
                        // reports back with RINGTONE_SET or ERROR broadcasts, which
                        // SetRingtoneReceiver receives.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps 1, 2 and 4 to their display names and throws for anything else; every setSound call in
     * this class passes one of those three.
     */
    private String getSoundTypeName(int soundType) {
        int resId = 0;

        switch (soundType) {
            case 4:
                resId = R.string.alarm_sound;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 1:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Marks the index current and reads the item through the adapter. With an item and a service,
     * it gives the service this list and starts the play action for that index. It then either
     * binds, if not yet bound, or redraws the controls at once.
     */
    private void playTrack(int index) {
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)((PlaylistAdapter)adapter).getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", index);

            startService(intent);

            // Forces a fresh lookup of the title view on the next setTrackTitle.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Always yields "audio_event": "Audio" lower-cased plus the suffix.
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with an empty list carrying this screen's fixed id, stored modes and owner
     * class, passes the resource ids of the four track arrays, and asks the manager to save after
     * expanding. The answer is a PLAYLIST_EXPANDED or ERROR broadcast, and the spinner runs until
     * then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219532.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio219532_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio219532/playlist_698021_495624_219532";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio219532_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219532_track_files);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219532_track_titles);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219532_track_descriptions);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219532_track_types);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager for the stored list, passing along maxAgeMilliSecs; it answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219532.PlaylistManager.action.LOAD", null, this, Audio219532_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the saved row (0 by default). After that it runs the same one-time autoplay step as
     * onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219532));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pinnedItemPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pinnedItemPos);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isAlreadyPlaying = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyPlaying)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if (autoPlayPending) {
                    boolean isAlreadyPlaying = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyPlaying)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Ends the track info fetch.
     */
    void endTrackInfoLookup() {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * Turns the track info texts that are not set into empty ones.
     */
    void updateTrackInfoTextdata() {
        trackInfoTitle = trackInfoTitle != null ? trackInfoTitle : "";
        trackInfoArtist = trackInfoArtist != null ? trackInfoArtist : "";
        trackInfoAlbum = trackInfoAlbum != null ? trackInfoAlbum : "";
        trackInfoYear = trackInfoYear != null ? trackInfoYear : "";
        trackInfoShoutcast = trackInfoShoutcast != null ? trackInfoShoutcast : "";
        trackInfoDescription = trackInfoDescription != null ? trackInfoDescription : "";
    }

    /**
     * Opens the track info dialog at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once, then on the handler's thread removes the progress dialog
     * (3), builds the dialog texts from item and result, and shows the info dialog (2).
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        infoTask = null;
        if (trackInfoItem != null) {
            trackInfoItem = null;
        }

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastText = "";

                    // result is compared by identity with TrackResult.empty(), so that placeholder
                    // or null yields the plain title without stream statistics.
                    if (result != null && result != TrackResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty song title from the stream is added under the item title
                        // after a blank line.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator +
                                    lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online text; listener counts and bitrate
                        // follow on separate lines.
                        shoutcastText = getString(result.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);

                        shoutcastText += lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcastText += lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcastText += lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcastText += lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    // This path fills only title, stream statistics and description, so the other
                    // sections are cleared and then hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The first showDialog(2) calls onCreateDialog once; every call runs
                    // onPrepareDialog, which copies the fields set above into the views.
                    showDialog(2);

                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here keeps the list position and current track even if the process is killed
        // after pausing.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as this screen's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be ready before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio219532_activity_title);

        // Inflates the controls layout in place; -1 equals View.NO_ID, so the inflated root keeps
        // the id its layout gives it. If inflation yields nothing, the stub is hidden.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every transport and indicator button is routed to onClick, which tells them apart by
        // view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        final ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Not null-checked: refreshAdapter, playTrack, updateControls and the receivers all rely
        // on this view existing.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        if (accentColor == -1) {
            accentColor = AppColors.getAccentColor(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The key must match the one in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored item means a lookup was running; gettingTrackInfo then forces a fresh
            // playlist load below.
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the refresh-spinner request and the menu and expandability flags, so the
            // menu matches the state before recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();

        boolean fromNotification = false;

        if (intent != null) {
            // No extra gives -1, so no specific track is autoplayed.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Rotation and notification launches do not start playback again.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable list is loaded with a maximum age of 86,400,000
        // ms (24 hours), or 0 while a track info dialog is shown or fetched; a plain list is built
        // directly from the resource arrays. When the manager is busy, its next broadcast delivers
        // the list.
        if (!Audio219532_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio219532_track_types,
                    R.array.Audio219532_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMilliSecs = 86400000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMilliSecs = 0;
                }

                loadPlaylist(maxAgeMilliSecs);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio219532/playlist_698021_495624_219532";

                playlistExpander = playlistExpander.fromResources(this, R.array.Audio219532_track_files,
                        R.array.Audio219532_track_titles,
                        R.array.Audio219532_track_descriptions,
                        R.array.Audio219532_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();

                refreshAdapter();
            }
        } else {
            // Expandability is recomputed only on a fresh start; after recreation the restored
            // flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio219532_track_types,
                        R.array.Audio219532_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Resumes the spinner for an expansion started before recreation.
            if (Audio219532_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors from the toolbar theme are used until onToolbarSwatchReady supplies swatch
        // colors.
        applyTheme(-1);
    }

    /**
     * Dialog 2 is the track info view, whose OK and cancel both clear showingTrackInfo; dialog 3
     * is an indeterminate spinner whose cancel stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        AlertDialog.Builder builder = null;

        switch (id) {
            case 2:
                LayoutInflater li = LayoutInflater.from(this);

                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            // Removing the dialog forces onCreateDialog to build it anew next
                            // time.
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each of the artist, album, year, stream and description sections shows its
                // heading, divider and text only when its text is non-empty; otherwise all three
                // are hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title text instead.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    View subHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View subHeadingLineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (subHeadingView != null) {
                            subHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (subHeadingLineView != null) {
                            subHeadingLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (subHeadingView != null) {
                            subHeadingView.setVisibility(View.GONE);
                        }

                        if (subHeadingLineView != null) {
                            subHeadingLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    subHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    subHeadingLineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (subHeadingView != null) {
                            subHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (subHeadingLineView != null) {
                            subHeadingLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (subHeadingView != null) {
                            subHeadingView.setVisibility(View.GONE);
                        }

                        if (subHeadingLineView != null) {
                            subHeadingLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    subHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    subHeadingLineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (subHeadingView != null) {
                            subHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (subHeadingLineView != null) {
                            subHeadingLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (subHeadingView != null) {
                            subHeadingView.setVisibility(View.GONE);
                        }

                        if (subHeadingLineView != null) {
                            subHeadingLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    subHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    subHeadingLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (subHeadingView != null) {
                            subHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (subHeadingLineView != null) {
                            subHeadingLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (subHeadingView != null) {
                            subHeadingView.setVisibility(View.GONE);
                        }

                        if (subHeadingLineView != null) {
                            subHeadingLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    subHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    subHeadingLineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (subHeadingView != null) {
                            subHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (subHeadingLineView != null) {
                            subHeadingLineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog lays out the new
                                // text; otherwise the saved offset could be applied to the old
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (subHeadingView != null) {
                            subHeadingView.setVisibility(View.GONE);
                        }

                        if (subHeadingLineView != null) {
                            subHeadingLineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // onPrepareDialog runs on every showDialog(3), so each opening of the spinner
                // starts a new lookup for trackInfoItem.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams get a metadata fetch only if their uri differs from
                        // lastBadHtml; otherwise the info is shown at once with an empty result.
                        boolean canHandle = isDifferentFromLast(item.uri);

                        if (canHandle) {
                            trackInfoItem = item;

                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio219532StreamInfoListener(this, item));
                            infoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        trackInfoItem = item;

                        TrackInfoCallback callback = new Audio219532TrackInfoListener(this, item);
                        // Bundled assets are read through an AssetFileDescriptor, other files by
                        // uri.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            infoTask = assetTask;

                            try {
                                String filename = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                String path = filename;

                                // A non-empty playlist folder is prefixed. Example: folder audio
                                // and uri a.mp3 give audio/a.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + filename;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio219532BasicTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing to fetch, the spinner is removed with a failure toast.
                    if (handler != null) {
                        handler.post(new Audio219532TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * When the screen returns from being stopped with an expandable list, a list left EXPANDED is
     * expanded again, and a SAVED one is reloaded with a 24-hour age; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio219532_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 86400000;

                loadPlaylist(maxAgeMilliSecs);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being kept across a configuration change; onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys mirror those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured from the live view only while the dialog shows; otherwise
        // the key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {

        // Delegates to the shared checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a resource array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reads the player type, binds the audio service with the START action unless it is bound or a
     * bind is pending, and registers each receiver once. onStop reverses each of these steps.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent service = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The track cache is bound too; cacheConnection loads this screen's cache and syncs the
        // list.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if none is held, so calling onStart again
        // never registers duplicates.
        if (receiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            if (receiver != null) {
                broadcastManager.registerReceiver(receiver, receiverFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219532.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.galrotia.lagupramukalengkap.Audio219532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.galrotia.lagupramukalengkap.Audio219532.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.galrotia.lagupramukalengkap.Audio219532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.galrotia.lagupramukalengkap.Audio219532.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, receiverFilter);
            }
        }

        // Shows the idle state right away; onServiceConnected redraws once the service arrives.
        updateControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache sync, unbinds both services, unregisters the receivers, drops cached views so
     * polling stops, and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio219532_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (receiver != null) {
            broadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata lookup so its callback does not run against a destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Shows share as an always-visible action, keeps the refresh item only when needRefreshAction
     * is set, and starts a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the banner again when the base activity signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadBanner(this, adLayout);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio219532_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleSubMenuId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleSubMenuId = R.id.shuffle_mode_off;
                } else {
                    shuffleSubMenuId = R.id.shuffle_mode_on;
                }

                MenuItem subItem = submenu.findItem(shuffleSubMenuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatSubMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatSubMenuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatSubMenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatSubMenuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem subItem = submenu.findItem(repeatSubMenuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Actions that set handled return true. The shuffle entries leave handled false, so the base
     * class also sees them and its result decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.refresh: {
                // Saves the list position first, so the expanded list scrolls back to the same
                // row.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String nowPlayingText = "";

                // Prefers the service's now-playing text unless it is empty or no_track, and
                // appends the uri of a remote current item. Without a service track it uses the
                // local current item, and any empty result falls back to the AppColors.getName
                // text.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        nowPlayingText = getNowPlayingText(currentItem);
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppColors.getName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this list and plays the playlist's current index, or
                    // 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, prev and next go to the service; otherwise
                // only the local selection moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // Menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position, which onContextItemSelected reads back;
        // positions outside the list get no menu at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is also hidden on devices without phone hardware.
            if (canSetRingtone && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position comes back as the item id; -1 goes straight to the base class.
        final int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 3: // alarm sound
                    if (canSetAlarm) {
                        // The write-settings grant is checked first; setSoundWithPermission then
                        // handles the storage permission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                        return true;
                    }
                    break;

                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // showDialog(3) starts the lookup for this item from onPrepareDialog.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;

                case 2: // notification sound
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                        return true;
                    }
                    break;

                case 1: // ringtone
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                        return true;
                    }
                    break;

                case 4: // share
                    if (canShare) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppColors.getName(this, accentColor));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");

                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;

                case 11: // play while downloading
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // A fresh request code keeps this PendingIntent from matching and
                                // replacing another one. The play intent carries position,
                                // playlist id, manager prefix, title and a PendingIntent that
                                // reloads the playlist file, so the service can start the track
                                // once the download finishes.
                                int requestCode = IdGenerator.next();

                                Playlist p = playlist;
                                String itemTitle = audioItem.title;
                                Intent playIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                                if (p != null) {
                                    playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", p.id);
                                }
                                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio219532_PlaylistManager.getActionPrefix());
                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", itemTitle);
                                }

                                Intent loadIntent = Audio219532_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // Uses the bound cache service if there is one; otherwise a
                                    // DOWNLOAD intent with AUTOPLAY true and the play
                                    // PendingIntent starts the cache service directly.
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    return true;

                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Plain download without autoplay, through the bound service or a
                            // DOWNLOAD intent; live streams and items that are not downloadable
                            // are skipped.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    return true;

                case 13: // cancel download
                    // Cancelling needs the bound cache service; without it nothing happens, but
                    // the action is still reported as handled.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;

                case 19: // remove download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletion goes through the bound service, or else through a DELETE
                            // intent to the cache service.
                            if (cacheService != null) {
                                cacheService.delete(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;

                case 14: // play
                case 15:
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 16: // pause
                    if (audioService != null && playlist != null) {
                        // Acts only when the row is the current index of the list the service is
                        // playing.
                        boolean isPlayingCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlayingCurrentItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    return true;

                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean isPlayingCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlayingCurrentItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    return true;

                case 18: { // play from start
                    boolean changed = false;

                    // For the current track, playback seeks to 0 and its stored progress is reset;
                    // for any other row only the stored progress is reset, which needs the cache
                    // service. The rows are redrawn after either change.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlayingCurrentItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                            changed = true;
                        }
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                    return true;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            // Reached through break when the group's flag was off or sharing found no item.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 50 comes back from the write-settings screen. If the grant is now
            // present, the pending request resumes, which may still ask for storage permission;
            // otherwise it is dropped.
            case 50: {
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingPosition != -1) {
                        setSoundWithPermission(pendingSoundType, pendingPosition);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingPosition = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the sound types 1 to 3 passed to requestPermissions. A grant calls
        // setSound with type 4 for alarm, 2 for notification or 1 for ringtone; an empty
        // grantResults array does nothing.
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, 4);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, 2);
                }

                break;

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, 1);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared for every request code, including those passed on to the base class.
        pendingSoundType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int contrastText) {
        // A primary of -1 leaves the controls background as it is; applyTheme then takes the
        // contrast text color as the color for icons and texts.
        if (primary != -1) {
            toolbarColor = primary;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(contrastText);
    }

    /**
     * Receives the playlist manager's broadcasts and installs each list it loads or expands.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galrotia.lagupramukalengkap.Audio219532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the list is replaced: true when the service has no list or holds
                // the old one, so the new instance must then be pushed to it.
                boolean equal = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)) {
                        equal = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The result comes through the manager's static slot; null leaves the current list
                // in place.
                Playlist p = Audio219532_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the freshly loaded list back through the manager.
                    savePlaylist();

                    if (equal) {
                        // equal can only be true when audioService was non-null above.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();

                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.galrotia.lagupramukalengkap.Audio219532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be used, so the list is built by expanding instead.
                expandPlaylist();
            } else if ("com.galrotia.lagupramukalengkap.Audio219532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean equal = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)) {
                        equal = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio219532_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (equal) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no list arrived.
                stopRefreshAnimation();
            } else if ("com.galrotia.lagupramukalengkap.Audio219532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galrotia.lagupramukalengkap.Audio219532.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes anything, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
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
                // It worked
            } else if ("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(action)) {
                // It didn't work
            }
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service plays this screen's
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");

                intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                String title;

                switch (state) {
                    // Preparing shows the new title and the pause button and resets blink, bar and
                    // time.
                    case Preparing:
                        if (audioService != null) {
                            title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPause(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPause(false);
                        resetBlink();
                        // Stopped clears the title unless it already shows no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing triggers a full updateControls, which also restarts progress
                    // polling.
                    case Playing:
                        updateControls();
                        updatePlayPause(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPause(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows and runs a cache sync, so row statuses
                // follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCache();
            } else if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. While the service is stopped and a title is
                // showing, the title is blanked instead of replaced.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action)) {
                String title = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");

                // An error message replaces the title; a broadcast without one leaves the title
                // unchanged.
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
