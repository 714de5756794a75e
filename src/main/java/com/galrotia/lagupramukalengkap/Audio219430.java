/*
 * Runs an audio playlist screen: it builds or loads the track list, shows it in a RecyclerView,
 * and controls playback through a bound AudioService while a bound AudioCacheService keeps track
 * of downloaded copies. onCreate decides whether the playlist comes straight from resource arrays
 * or through Audio219430_PlaylistManager, whose LOADED, NOT_LOADED and EXPANDED broadcasts reach
 * PlaylistManagerReceiver, which installs the playlist, syncs it into the service and refreshes
 * the list. onStart binds both services and registers three local receivers, and onStop undoes all
 * of it, so the service references are live only between those two calls. Player broadcasts update
 * the seek bar, times and title, and each player state change starts a PlaybackSyncTask that
 * reconciles cache states on a background thread. Row context menus lead to setting a ringtone
 * through a permission chain, sharing, downloads and a track info dialog filled by asynchronous
 * metadata tasks.
 */
package com.galrotia.lagupramukalengkap;

import android.Manifest;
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
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * Activity for the playlist screen; it is its own click listener for the player buttons and
 * receives row clicks and context menu requests from PlaylistAdapter.
 */
public class Audio219430 extends AndromoActivity 
       implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Intent extra holding a row index to start playing on launch; onCreate reads it into
     * autoPlayTrack, where -1 means no row was asked for.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Keys in this activity's own getPreferences file: savePlaybackState writes all three, and
     * refreshList reads listIndex back to scroll the list.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate; a value saved under one
     * key is only found again under the same string.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTIONBAR_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Ids for the managed dialogs that onCreateDialog builds and onPrepareDialog fills each time
     * they are shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The three sound codes serve at once as permission request codes and as values of
     * pendingPermissionRequest, so onRequestPermissionsResult can tell which sound to set;
     * REQUEST_WRITE_SETTINGS is only used as an activity result code.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Sound type and row index waiting for a permission or settings answer; -1 in either means
     * nothing is pending, and onActivityResult only continues when both are set.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint colours for the player icons; applyToolbarTheme replaces both with theme colours during
     * onCreate and again when the toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still on
     * its way.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * These four flags and shareMenuVisible are only assigned at their declarations; they decide
     * which context menu entries are added and whether their handlers act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * -1 means not yet resolved; onCreate replaces it with AppColors.getAccentColor before
     * anything reads it.
     */
    int accentColor = -1;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; a
     * null field is what tells onStart to register again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Visibility the next blink tick gives currentTimeView; the tick flips it each time.
     */
    private boolean statusBlinkVisible = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    private static boolean enabledByDefault = true;
    /**
     * Handler bound to the thread that constructs the activity, used to post dialog work out of
     * onPrepareDialog and out of showTrackInfoFor.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    private Playlist playlist;
    /**
     * autoPlayTrack holds a row to play once both the list and the service are ready (-1 for
     * none), while autoPlayPending asks for row 0; whichever of onServiceConnected and refreshList
     * finds both ready first uses the request and clears it.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false at the next onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * startProgressPending remembers a refresh animation asked for before the menu item existed;
     * needRefreshAction decides whether the refresh item stays in the options menu at all.
     */
    private boolean startProgressPending;
    private boolean needRefreshAction;

    /**
     * Last text given to setTrackTitleText; it is kept even when the title view is missing,
     * compared against the no-track string, and saved across recreation.
     */
    private String statusText;
    /**
     * Content and scroll offset of the track info dialog, written to the bundle so the dialog can
     * be refilled after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched and the task fetching them; both are cleared together
     * when the lookup ends or is cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask fetchTask;
    /**
     * Uri compared in isDifferentFromLastHtml to skip a stream metadata fetch; volatile, so a read
     * on any thread sees the latest write.
     */
    volatile String lastBadHtml;
    private ProgressTracker pendingConnection;
    /**
     * At most one PlaybackSyncTask is kept here; syncCache cancels the previous one before
     * starting another, and onStop cancels it.
     */
    private PlaybackSyncTask syncTask;

    /**
     * Control views are looked up lazily; the setters and refreshPlayerControls call findViewById
     * again whenever a field is null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    @Override
    protected String getActivityTitleForAnalytics() 
    {
        return getString(R.string.Audio219430_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names this screen can treat as parents, read from a resource array.
        return getResources()
               .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles the AudioService binding: stores the service, redraws the controls, restarts
     * blinking for a paused track of this playlist, reconciles the two playlists, performs any
     * pending autoplay and redraws the shuffle and repeat icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder carries a reference to the service object; get() returns the service
            // itself, and the code below checks it for null before use.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            refreshPlayerControls();

            // A paused track of this playlist restarts the time blink, so a reconnect shows the
            // same paused look as before.
            if (audioService != null && isPlayingThisPlaylist() && 
                (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                // Three cases: the service has no playlist or an empty one, so it takes this one
                // without autoplay; it holds the same playlist, so the activity adopts the
                // service's instance and points the adapter at it, making both share one object;
                // or it holds another playlist, which is left in place.
                Playlist existingPlaylist = audioService.getPlaylist();
                if (existingPlaylist == null || existingPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else            
                if (playlist.isSameAs(existingPlaylist))
                {
                    playlist = existingPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(existingPlaylist);
                    }
                }

                // The service counts as idle when stopped, or when paused on a different playlist.
                // Example: paused on this playlist gives false, so a pending autoplay is dropped
                // and the paused track keeps its position.
                boolean serviceIdle = audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist());
                if (autoPlayTrack >= 0)
                {
                    if (serviceIdle)
                    {
                        playTrack(autoPlayTrack);
                    }
                    // The request is cleared whether or not playback started, so refreshList does
                    // not try it again.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                if (autoPlayPending)
                {
                    if (serviceIdle)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Icons follow the saved preferences, not the playlist's own mode fields.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Holds the AudioCacheService binding, which keeps per-uri download and cache state for the
     * rows.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // switchFile and requestLoad are called before syncCache; the sync task needs
            // audioCacheService, set just above, or it does nothing.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio219430_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingConnection = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible, so a paused track's time
     * blinks; stopBlinking halts the timer and leaves the view visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (statusBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusBlinkVisible = !statusBlinkVisible;
            }
       }
    });


    /**
     * Polls the service position once a second while it plays. Example: getPosition gives 65000,
     * the bar moves to 65000 and the label shows TimeFormatter's text for it; -1 sets the label to
     * 0:00. It reposts itself only while isPlaying is true, and does nothing once seekBar is null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getPosition();

                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        String displayText = 
                            TimeFormatter.format(progress);
                        setCurrentTimeText(displayText);
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    @Override
    protected void onStart()
    {
        super.onStart();

        // Read again on every start, so a changed preference applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent is bound rather than started, so BIND_AUTO_CREATE creates the service
        // when needed; the player type extra is fixed at 0.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent startIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, 
                                            this, AudioService.class);
            startIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);

            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the track cache; cacheConnection loads this screen's cache and syncs the list
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // onCreate has already set localBroadcastManager, and the null checks keep a receiver that
        // is still registered from being registered twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter playerFilter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
            }
        }

        if (ringtoneReceiver == null) 
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) 
        {
            IntentFilter playlistFilter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219430.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.galrotia.lagupramukalengkap.Audio219430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.galrotia.lagupramukalengkap.Audio219430.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.galrotia.lagupramukalengkap.Audio219430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.galrotia.lagupramukalengkap.Audio219430.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // On a first start audioService is still null here, so the controls show the idle state
        // until onServiceConnected refreshes them again.
        refreshPlayerControls();
    }
 
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is written to Audio219430_playlist.json through the manager,
        // unless a save is already running.
        if (playlistExpandable)
        {
            if (!Audio219430_PlaylistManager.isSaving(this))
            {
                savePlaylistToFile();
            }
        }
        // The sync task is cancelled before the cache service is unbound; its loop checks
        // isCancelled on each row, so it stops early.
        if (syncTask != null) 
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Clearing bindRequested lets the next onStart bind again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With seekBar null a queued progressUpdater run does nothing and does not repost, which
        // ends the polling loop; a null trackTitleView makes the next refreshPlayerControls
        // rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action view and clears startProgressPending, so a stale request is
        // not replayed when the menu is rebuilt.
        hideRefreshAnimation();
    }
 
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept for recreation; onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // A lookup still in flight is saved as a Parcelable; onCreate treats its presence as the
        // dialog showing, which makes the playlist load with maxAge 0.
        if (pendingTrackItem != null)
        {
        	state.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        state.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows; otherwise no
        // scroll value goes into the bundle and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Refresh and expansion flags are saved so a recreated activity that finds the manager
        // still loading keeps the refresh item and its animation.
        state.putBoolean(STATE_START_PROGRESS_WHEN_ACTIONBAR_READY, startProgressPending);
        state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and playlist state are written on every pause, so they persist even
        // when the activity is not stopped cleanly afterwards.
        savePlaybackState();
        configChanging = false;
    }
 
    @Override
    protected void onDestroy()
    {
        // A cancelled fetch delivers no result, and pendingTrackItem is cleared with it.
        if (fetchTask != null)
        {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        pendingTrackItem = null;

        // Later null checks on audioService then treat the screen as having no service.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Asks Audio219430_PlaylistManager to load the saved JSON playlist; PlaylistManagerReceiver
     * handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAge is passed in
     * milliseconds: 86400000 is 24 × 60 × 60 × 1000, one day.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219430.PlaylistManager.action.LOAD",
                    null, this, Audio219430_PlaylistManager.class);
        loadIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219430_playlist.json");
        loadIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Selects row index in the playlist and asks the service to play it. The current index moves
     * even when nothing is sent, which happens when the adapter has no item at index or the
     * service is not yet connected.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                // The service gets this playlist, with autoplay off and start position 0, before
                // the play intent, which carries only the row index.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, 
                                    this, audioService.getClass());
                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", index);

                startService(playIntent);
                // Clearing the title view makes refreshPlayerControls rewrite the title with the
                // service's now playing text.
                trackTitleView = null;

                // When not bound, the play intent itself is used for the bind, and
                // onServiceConnected then redraws the controls.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayerControls();
                }
            }
        }
    }

    /**
     * False for a null or empty path or before the cache service connects; otherwise the name is
     * resolved with getFilePath and checked on disk, a call PlaybackSyncTask makes off the main
     * thread.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            if ("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Takes the manager's results: a loaded or expanded playlist replaces the field, gets the
     * saved shuffle and repeat modes, is synced to the service and shown; a missing saved playlist
     * starts an expansion; an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            if ("com.galrotia.lagupramukalengkap.Audio219430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced: true when the service has no playlist or
                // holds one isSameAs the old field. Example: the service plays another screen's
                // playlist, so this is false and the setPlaylist call below is skipped.
                boolean isPlaying = audioService != null && 
                                    (audioService.getPlaylist() == null || 
                                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist currentPlaylist = Audio219430_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshList, so the autoplay check in
                    // refreshList compares against the service's updated playlist.
                    syncServicePlaylist(playlist);
                    refreshList();
    
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // A freshly loaded playlist is written back through the manager with its new
                    // modes.
                    savePlaylistToFile();
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerControls();
                    // A paused track of this playlist restarts the blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() && 
                        (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else
            if ("com.galrotia.lagupramukalengkap.Audio219430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist: build it from the resource arrays instead, which
                // answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else
            if ("com.galrotia.lagupramukalengkap.Audio219430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaying = audioService != null && 
                                    (audioService.getPlaylist() == null || 
                                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist currentPlaylist = Audio219430_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
    
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // No save is sent here; expandPlaylist already asked the manager to save after
                    // expanding.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner stops once expansion
                // ends.
                hideRefreshAnimation();
            }
            else if ("com.galrotia.lagupramukalengkap.Audio219430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.galrotia.lagupramukalengkap.Audio219430.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = 
                    intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a name not in PlaylistStatus;
                    // saving and loading errors need no action here, while an expansion error also
                    // ends the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
    
                        case ERROR_EXPANDING:
                            hideRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            // Broadcasts arriving while the service holds some other playlist are dropped, so
            // another screen's playback does not change these controls.
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
                intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = 
                    AudioService.PlaybackState.valueOf(stateName);

                // Preparing resets bar and time and shows the now playing text; Playing redraws
                // every control; Stopped resets bar and time and blanks any title other than the
                // no-track text; Paused shows the play button and starts the time blinking.
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                    {
                        refreshPlayerControls();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    }
                    case Stopped:
                        // onStop may have nulled seekBar, so it is looked up again before
                        // resetting.
                        seekBar = (seekBar != null ? seekBar : (SeekBar)findViewById(R.id.seekbar));
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null && 
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;

                    case Paused:
                    {
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    }
                }
                // Every state change redraws the rows and starts a cache sync, so row icons follow
                // the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                syncCache();
            }
            else 
            if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else 
            if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = 
                    intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; when the service is stopped and the title
                // shows something other than that string, the title is blanked instead. Example:
                // stopped with statusText "Intro" and new text "Intro" gives "".
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else
                if (audioService != null && 
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    title = "";
                }

                setTrackTitleText(title);
            }
            else 
            if ("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else 
            if ("com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the title as it was.
                if (message != null)
                {
                    setTrackTitleText(message);
                }
            }
        }
    }


    /**
     * Asks the manager to build the playlist from four resource arrays (files, titles,
     * descriptions, types) and save the result to Audio219430_playlist.json; the answer arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219430.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(), Audio219430_PlaylistManager.class);
        // The expander is built without fromResources and set as the manager's current playlist
        // before the EXPAND intent is sent, carrying the id, saved modes and owner class name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio219430/playlist_698021_495624_219430";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        
        Audio219430_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", 
                              R.array.Audio219430_track_files);
        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", 
                              R.array.Audio219430_track_titles);
        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                              R.array.Audio219430_track_descriptions);
        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                              R.array.Audio219430_track_types);
        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", 
                              "Audio219430_playlist.json");
        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                              true);

        startService(expandIntent);
        // The spinner shows now, or once the refresh menu item exists.
        showRefreshAnimation();
    }


    /**
     * Creates the adapter on the first call, or hands the current playlist to the existing one,
     * then scrolls to the saved first visible row and performs any pending autoplay. It returns
     * early while the RecyclerView is not set, leaving autoplay to onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, 
                            this, this, playlist, R.layout.audio_list_row_audio219430));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Example: savePlaybackState stored listIndex 7, so the list scrolls to row 7; with
        // nothing stored it scrolls to 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay from here plays only when the service is stopped, or when it is paused on
        // another playlist; a service paused on this playlist keeps its position. The flags are
        // cleared either way, so a skipped autoplay is not retried.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else
            if (autoPlayPending)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Redraws the seek bar, times, title and play and pause buttons from the service. Live values
     * show only when the service holds this playlist; otherwise everything resets to 0:00, the
     * no-track title and a disabled bar.
     */
    private void refreshPlayerControls()
    {
        // Looked up on every call, since onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // Max is the track duration, so positions from getPosition and from the user's
                    // drag use the same scale as getDuration.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no title view is cached yet or the title
                    // holds nothing or the no-track text, so a message set earlier by a broadcast
                    // is kept.
                    if (trackTitleView == null || statusText == null || 
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    String displayText = "0:00";
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        displayText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(displayText);

                    displayText = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        displayText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(displayText);

                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second progressUpdater loop while the track plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each refresh; only changes made by the
                // user seek, and only while the service holds this playlist, though the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar sb, int value, boolean byUser)
                    {
                        if (byUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(value);
                            }
                            String displayText = 
                                TimeFormatter.format(value);
                            setCurrentTimeText(displayText);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar sb)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar sb)
                    {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn to match the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * requestCode here is one of the REQUEST_SET_* codes. It doubles as the permission request
     * code, so onRequestPermissionsResult can tell which sound to set. The request and the row
     * stay in fields until the flow ends by success, refusal or cancel.
     */
    private void setRingtoneWithPermission(int requestCode, int index)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = index;
        final String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without storage permission the flow pauses here, either at a rationale dialog whose OK
        // asks for the permission or at a direct request; the answer reaches
        // onRequestPermissionsResult with the saved request code.
        if (ContextCompat.checkSelfPermission(this, storagePermission) 
                                    != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission))
            {
                DialogInterface.OnClickListener listener = 
                                                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Reads the field at click time; it still holds requestCode, since
                                // only this dialog's cancel paths clear it.
                                ActivityCompat.requestPermissions(Audio219430.this,
                                    new String[]{ storagePermission },
                                    pendingPermissionRequest);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                            }
                        }
                    }
                };
                // Back or an outside touch clears the pending request just as Cancel does.
                DialogInterface.OnCancelListener cancelListener = 
                                                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), 
                                  listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{ storagePermission },
                    pendingPermissionRequest);
            }
            return;
        }
        // Permission already held: the pending values are applied at once and then cleared.
        // Example: alarm for row 5 arrives as request 3, index 5 and calls setAudioAs(5,
        // TYPE_ALARM).
        switch (pendingPermissionRequest)
        {
            case REQUEST_SET_RINGTONE:
                setAudioAs(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                setAudioAs(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_SOUND:
                setAudioAs(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Finishes the storage permission step: for a sound request code with a granted first result
     * it sets the stored row as that sound; an empty results array counts as refused. Other codes
     * go to the superclass, and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                            int[] results)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    setAudioAs(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    setAudioAs(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    setAudioAs(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Used when the app may not write system settings: after the user agrees, the system's write
     * settings screen for this package opens, and onActivityResult resumes with the stored request
     * code and row.
     */
    private void requestWriteSettingsAndSet(int requestCode, int index)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int id)
            {
                switch (id)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), 
                          listener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the id argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE; back or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, 
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                     .setMessage(message)
                     .setPositiveButton(android.R.string.ok, listener)
                     .setNegativeButton(android.R.string.cancel, listener)
                     .setOnCancelListener(cancelListener)
                     .create()
                     .show();
    }

    /**
     * On return from the write settings screen the access is checked again instead of relying on
     * resultCode; if granted and a request is still stored, the flow continues into the storage
     * permission step.
     */
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSystemSettings())
                {
                    if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1)
                    {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionIndex);
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onItemClick(int rowIndex)
    {
        // Negative row indexes are ignored; any other row starts playing through playTrack.
        if (rowIndex < 0)
        {
            return;
        }

        playTrack(rowIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int rowIndex)
    {
        // No menu is built for a missing playlist or invalid row. The group id picks the action
        // and the item id carries the row, which onContextItemSelected reads back; example: long
        // press on row 4 with sharing on adds group 4, item 4.
        if (playlist == null || !playlist.isValidIndex(rowIndex))
        {
            return;
        }

        AudioItem audioItem = playlist.getItem(rowIndex);

        if (audioItem != null)
        {
            String title = audioItem.title;
            menu.setHeaderTitle(title);
            // Track info, group 6, is offered only when the row has an item.
            menu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone-capable device; notification and alarm entries do
        // not.
        if (ringtoneEnabled && isPhoneCapable())
        {
            menu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled)
        {
            menu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled)
        {
            menu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, using the item id as the playlist row; consumed groups return
     * true even when their action is skipped. An item id of -1 and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // Sound groups: system settings write access first, then storage permission, then
                // setAudioAs; without write access the flow starts at the settings dialog.
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        if (canWriteSystemSettings())
                        {
                            setRingtoneWithPermission(REQUEST_SET_RINGTONE, itemId);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(REQUEST_SET_RINGTONE, itemId);
                        }
                    }
                    return true;
                }
                case 2:
                {
                    if (notificationSoundEnabled)
                    {
                        if (canWriteSystemSettings())
                        {
                            setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    return true;
                }
                case 3:
                {
                    if (alarmSoundEnabled)
                    {
                        if (canWriteSystemSettings())
                        {
                            setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, itemId);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(REQUEST_SET_ALARM_SOUND, itemId);
                        }
                    }
                    return true;
                }
                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                String message = buildShareText(audioItem);
                                // An empty share text is replaced by a listening_to text built
                                // with AppColors.getName and the accent colour.
                                if (message.length() == 0)
                                {
                                    message = getString(R.string.listening_to, 
                                                AppColors.getName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                                                Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                }
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            boolean isLiveStream = audioItem.type.isLiveStream();
                    
                            // The item is stored before showDialog, because onPrepareDialog for
                            // the progress dialog reads pendingTrackItem to start the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                }
                case 11: // Download and play
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only downloadable, non-live items are handled. The play intent, with row
                        // index, playlist id, manager prefix, optional title and a PendingIntent
                        // that loads this playlist, is wrapped in a PendingIntent and passed with
                        // the download request as its autoplay intent.
                        if (audioItem != null && (audioItem.isDownloadable()) && !audioItem.type.isLiveStream())
                        { 
                            int playIntentID = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY", null, 
                                                           this, AudioService.class);
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio219430_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", title);
                            }

                            Intent loadIntent 
                                = Audio219430_PlaylistManager.createLoadIntent(this, "Audio219430_playlist.json");
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT", 
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, 
                                        playIntentID, playIntent, 0);
                            if (autoPlayIntent != null)
                            {
                                // With the cache service bound it is called directly; otherwise a
                                // DOWNLOAD intent starts it with the same uri and autoplay intent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, 
                                                                       getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
                                            Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    return true;
                }
                case 12: // Download
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && (audioItem.isDownloadable()) && !audioItem.type.isLiveStream())
                        { 
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, 
                                                                   getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                }
                case 13: // Cancel download
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        { 
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                }
                case 17: // Stop
                {
                    if (audioService != null && playlist != null)
                    {
                        // Stop and pause apply only when this row's playlist is the one the
                        // service holds and the row is its current track. Otherwise the click is
                        // consumed without effect.
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && 
                                                 playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, 
                                                       this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                }
                case 16: // Pause
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && 
                                                 playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, 
                                                       this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                }
                case 14:
                case 15: // Play
                {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case 18: // Restart from the beginning
                {
                    // Restart rewinds the service only for its current track; for any other row
                    // only the cache's stored progress is reset to 0, which needs the cache
                    // service. Rows are redrawn when either happened.
                    boolean needRedraw = false;
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && 
                                                 playlist.isCurrentIndex(itemId);
                        if (isCurrentTrack)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            }
                            needRedraw = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                                needRedraw = true;
                            }
                        }

                        if (needRedraw)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                case 19: // Delete
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        { 
                            if (audioCacheService != null)
                            {
                                audioCacheService.delete(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE", null, 
                                                                   getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null)
            {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null)
                {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner asked for before the
        // menu existed (startProgressPending) starts now that refreshMenuItem is set.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                showRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries matching the saved modes each time the menu opens; any
        // shuffle mode other than SEQUENTIAL checks the on entry, and repeat modes other than
        // ONE_TRACK and ALL_TRACKS check off.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                MenuItem selectedItem = 
                        subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? 
                                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int menuItemID = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        menuItemID = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemID = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(menuItemID);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);                        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int menuItemId = item.getItemId();
        // Items that set intercepted are consumed here; the rest, the shuffle entries among them,
        // also go to the superclass handler.
        boolean intercepted = false;

        switch (menuItemId)
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                intercepted = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat entries act and are consumed only once a playlist exists.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    intercepted = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    intercepted = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    intercepted = true;
                }
                break;

            case R.id.refresh:
            {
                // Refresh saves the list position, then rebuilds the playlist from resources
                // through the manager.
                savePlaybackState();
                expandPlaylist();

	            getEventName();
	            getActivityTitleForAnalytics();
                intercepted = true;
                break;
            }

            case R.id.share:
            {
                String shareText = "";
                // Prefers the service's now playing text plus the uri of a remote item; without a
                // loaded track it uses the playlist's current item. Example: title "Intro" on a
                // remote item gives the listening_to text for Intro, a space, then the uri.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && 
                        !title.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        int index = playlist.getCurrentIndex();
                        if (index != -1)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();
                            shareText = buildShareText(currentItem);
                        }
                    }
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, 
                                AppColors.getName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                intercepted = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, 
                                               this, audioService.getClass());
                    startService(intent);
                }
                intercepted = true;
                break;
            }
        }
        if (!intercepted)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Formats the item as title (artist, album, year), leaving out empty parts, appends the uri
     * for remote items and wraps the result in the listening_to string. Example: title "Intro",
     * artist "X", no album, year "Y" gives "Intro (X, Y)"; with only album "B" it gives "Intro
     * (B)". Without a title the uri alone is used; a null item yields the listening_to string
     * around empty text.
     */
    private String buildShareText(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                        {
                            details += ", " + album;
                        }
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else
                    if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details += year;
                        }
                    }
                    else
                    {
                        details += album;
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // title is non-empty on this path, so a remote item gets a space before its uri.
                text = audioItem.isRemote() 
                    ? (title.length() > 0 ? title + " " : title) + audioItem.uri 
                    : title;
            }
            else
            {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Stores the first fully visible row, with -1 (no row fully visible) saved as 0, plus
            // the playlist's playback state name and current index; nothing is written before
            // layoutManager exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            // The list position and track go to this activity's getPreferences file. The shuffle
            // and repeat modes live in the separately named file from getAudioPreferences.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null)
                    {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before this returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a playlist isSameAs this one; it guards most controls and
     * every player broadcast.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && 
                  playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Applies the mode to the activity's and the service's playlist, reshuffling the service copy
     * only when its order differs from the local one. When both fields point at one object, the
     * local shuffle already reordered it, hasSameOrder is true, and it is not shuffled twice. The
     * mode is saved under PLAYLIST_MODE and an optional toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = 
            (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shouldReshuffle = true;
                if (playlist != null)
                {
                    if (servicePlaylist.hasSameOrder(playlist))
                    {
                        shouldReshuffle = false;
                    }
                }
                
                if (shouldReshuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Preferences file opened by name, unlike getPreferences, which belongs to this activity
     * class; it holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reuses one Toast object, changing its text, instead of making a new toast for each message.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default. Enum.valueOf never returns null, so the
     * fallbacks to the playlist, then the service, then SEQUENTIAL apply only when preferences is
     * null; a stored name that is no ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode mode = null;
        if (preferences != null)
        {
            mode = Playlist.ShuffleMode.valueOf(
                        preferences.getString("PLAYLIST_MODE", 
                                              Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same pattern as getSavedShuffleMode, with REPEAT_MODE and OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode = null;
        if (preferences != null)
        {
            mode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", 
                                          Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * The service gets the mode through its own setRepeatMode, then the local playlist, icon,
     * saved preference and optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
     * differ in tint, inactive versus active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view, or, while the menu is not built yet, sets
     * startProgressPending so onCreateOptionsMenu starts it later.
     */
    private void showRefreshAnimation()
    {
        startProgressPending = false;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else
        {
            startProgressPending = true;
        }
    }

    /**
     * Also drops any pending start request, whether or not the menu item exists.
     */
    private void hideRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * False for a null uri or one equal to lastBadHtml; onPrepareDialog uses it to skip the stream
     * metadata fetch for that uri.
     */
    private boolean isDifferentFromLastHtml(final String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Returns false only when a TelephonyManager is present and reports PHONE_TYPE_NONE; a null
     * manager counts as capable.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephony = 
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            return true;
        }
        return false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on return: EXPANDED status rebuilds from
        // resources, SAVED reloads the file with a one-day max age, and any other status leaves
        // the playlist as it is.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio219430_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L); // 1 day
            }
        }
    }

    /**
     * Starts a PlaybackSyncTask that brings the cache states of the list up to date.
     */
    private void syncCache()
    {
        if (syncTask != null)
        {
            // A cancelled task skips its redraw and its loop stops at the next row.
            syncTask.cancel(true);
        }
        syncTask = new PlaybackSyncTask();
        // activity must be set before execute, since doInBackground reads every field through it.
        syncTask.activity = this;
        syncTask.execute();
    }

    private void stopBlinking()
    {
        // Does nothing when the time view was never looked up.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // The index adjustment runs only when servicePlaylist.matches(playlist) is false;
                // a service playlist that is not isSameAs the new one is kept, and nothing is
                // handed over.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is kept while it still points at the item the
                    // service plays; otherwise that item is searched in the new list, first as an
                    // item and then by uri. Example: row 3 holds a different item and the current
                    // item sits at row 5 of the new list, so row 5 becomes current; an index
                    // failing isValidIndex leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || 
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before the service is given
                // it.
                newPlaylist.playbackState = audioService.getState();
            }
            // With no service playlist the new list is handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        // Play and pause are shown one at a time; a true argument counts only when the service
        // holds this playlist, so another screen's playback shows the play button here.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and for ringtones a phone-capable device; each failure shows a toast. Passing all,
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAudioAs(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
                                           getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex))
            {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
                                            getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds may be set on devices without telephony; only
                // TYPE_RINGTONE needs isPhoneCapable.
                if (isPhoneCapable() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
                                    Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, 
                                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSystemSettings()
    {
        // Settings.System.canWrite exists from API 23 (M), which is also where writing system
        // settings became a separate grant; earlier versions return true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? 
                                Settings.System.canWrite(this) : true;
    }

    /**
     * Maps the three RingtoneManager types to labels for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int id;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitleText(String message)
    {
        // statusText is set even when the view is missing, so the text is still saved and compared
        // later.
        statusText = message;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(message);
        }
    }

    /**
     * The playlist to save is passed by setting it as the manager's current playlist; the intent
     * itself carries only the file name.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219430.PlaylistManager.action.SAVE", 
                            null, this, Audio219430_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219430_playlist.json");
        Audio219430_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current drawable
     * and uses the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;
            switch (shuffleMode)
            {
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

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers the three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio219430_activity_title);

        // The player controls are inflated from a ViewStub; with NO_ID the inflated view keeps the
        // id its own layout gives it instead of taking one from the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlView = stub.inflate();
            if (controlView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip some relayouts.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppColors.getAccentColor(this);
        }

        // This local shadows the field: it also turns true when a track info lookup was pending,
        // which the playlist load below uses to pick maxAge 0.
        boolean showingTrackInfo = false;
        boolean isFromNotification = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
            {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = 
                savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = 
                savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            startProgressPending = 
                savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTIONBAR_READY);
            needRefreshAction = 
                savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = 
                savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Row 0 autoplays only on a fresh start not launched from a notification; a recreated
        // activity or a notification launch leaves current playback alone, while autoPlayTrack
        // from the intent applies either way.
        autoPlayPending = (savedInstanceState == null && !isFromNotification);

        // When the manager is not loading, the source is decided now: expandable track types go
        // through the manager with a one-day max age, or 0 while track info is showing; other
        // types are built synchronously from the resource arrays and shown at once.
        if (!Audio219430_PlaylistManager.isLoading(this))
        {
            playlistExpandable = 
                Playlist.isExpandable(this,
                    R.array.Audio219430_track_types,
                    R.array.Audio219430_track_files);
            if (playlistExpandable)
            {
                long maxAge = 24 * 60 * 60 * 1000; // 1 day

                needRefreshAction = true;
                if (this.showingTrackInfo || showingTrackInfo)
                {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio219430/playlist_698021_495624_219430";
                expander = expander.fromResources(this, 
                       R.array.Audio219430_track_files, 
                       R.array.Audio219430_track_titles,
                       R.array.Audio219430_track_descriptions, 
                       R.array.Audio219430_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();  
                refreshList();
            }
        }
        else
        {
            // While the manager is already loading, the playlist is left to
            // PlaylistManagerReceiver; only a fresh start recomputes the expandable and refresh
            // flags, which a recreated activity already restored from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = 
                    Playlist.isExpandable(this,
                        R.array.Audio219430_track_types,
                        R.array.Audio219430_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio219430_PlaylistManager.isExpanding(this))
            {
                showRefreshAnimation();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the active colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int swatchColor)
    {
        // A defaultColor of -1 leaves the controls background as it was; the swatch colour, -1 or
        // not, goes on to applyToolbarTheme.
        if (defaultColor != -1)
        {
            toolbarColor = defaultColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchColor);
    }

    /**
     * activeColor comes from baseColor, or from the toolbar theme's text colour when baseColor is
     * -1, left unchanged if the theme attribute resolves to 0; inactiveColor is the theme's
     * secondary text colour, else activeColor. Playback buttons and texts take the active tint and
     * shuffle and repeat the inactive one, until updateShuffleIcon and updateRepeatIcon tint them
     * again.
     */
    private void applyToolbarTheme(int baseColor)
    {
        if (baseColor == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeResId));
            }
        }
        else
        {
            activeColor = baseColor;
        }

        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeResId), activeColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(activeColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null)
        {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null)
        {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play starts the playlist's current index in the service, or index 0 when there is no
            // playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, 
                                        this, audioService.getClass());
                    playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", 
                                        (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else
            if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, 
                                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else
            if (id == R.id.stop) 
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, 
                                            this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else 
            if (id == R.id.prev) 
            {
                // When the service holds this playlist, prev and next go to the service; otherwise
                // only the local selection moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, 
                                            this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else 
            if (id == R.id.next) 
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, 
                                            this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else 
            if (id == R.id.indicator_shuffle) 
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the
                // playlist field.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else 
            if (id == R.id.indicator_repeat) 
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Managed dialogs are created once per id and reused by showDialog, while onPrepareDialog
     * fills them on every showing; removeDialog discards the progress dialog so its next showing
     * is built afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Context context = this;
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(context);
                // The inflated view is kept in trackInfoView, which onPrepareDialog fills and
                // onSaveInstanceState reads the scroll offset from.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    
                return new AlertDialog.Builder(context)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                     {
                         @Override
                         public final void onClick(DialogInterface dialog, int id)
                         {
                             showingTrackInfo = false;
                         }
                     })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(context);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops a running fetch and removes the dialog; when no fetch is
                // running, cancel does nothing more here.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (fetchTask != null)
                        {
                            fetchTask.cancel(true);
                            fetchTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each optional section (artist, album, year, trackInfoShoutcast, description) is shown
        // with its heading and line when its text is non-empty and hidden entirely otherwise; an
        // empty title shows the track_has_no_title text.
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0)
                        {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }
    
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
    
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
    
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
    
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
    
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = 
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the new description text.
                                scrollView.post(new Runnable() 
                                { 
                                    @Override
                                    public void run() 
                                    { 
                                        scrollView.scrollTo(0, trackInfoScrollY); 
                                    } 
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else
        if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Preparing the progress dialog starts the lookup for pendingTrackItem along one of
            // three paths: stream metadata for a live stream, asset metadata for a packaged file,
            // file metadata otherwise. Without an item, the error runnable below is posted
            // instead.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    // A live stream whose uri equals lastBadHtml skips the network fetch and shows
                    // the item's own details at once with TrackResult.empty().
                    if (isDifferentFromLastHtml(audioItem.uri))
                    {
                        pendingTrackItem = audioItem;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio219430StreamInfoListener(this, audioItem));
                        fetchTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{ audioItem.uri });
                        return;
                    }
                    showTrackInfoFor(audioItem, TrackResult.empty());
                    return;
                }

                pendingTrackItem = audioItem;
                TrackInfoCallback callback = new Audio219430TrackInfoListener(this, audioItem);
                if (audioItem.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    fetchTask = assetTask;
                    try
                    {
                        // The asset path is folder/file when the playlist has a folder; example:
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        String file = audioItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String filePath = file;
                        if (folder != null && !"".equals(folder))
                        {
                            filePath = folder + "/" + file;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(filePath) });
                        return;
                    }
                    catch (IOException exception)
                    {
                        // When the asset cannot be opened, the lookup is ended and a basic info
                        // runnable for the item is posted instead.
                        exception.printStackTrace();
                        fetchTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio219430BasicTrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }

                FileMetadataTask fileTask = new FileMetadataTask(callback);
                fetchTask = fileTask;
                fileTask.execute(new String[]{ audioItem.uri });
                return;
            }

            // Without a pending item the dialog is removed, with a failure toast, on a later pass
            // of the message loop, after this prepare call has returned.
            if (handler != null)
            {
                handler.post(new Audio219430TrackInfoErrorRunnable(this));
            }
        }
    }


    /**
     * Ends the track info lookup.
     */
    void endTrackInfoLookup()
    {
        fetchTask = null;
        pendingTrackItem = null;
    }

    /**
     * Turns the track info texts that are not set into empty ones.
     */
    void updateTrackInfoTextdata()
    {
        trackInfoTitle = (trackInfoTitle != null) ? trackInfoTitle : "";
        trackInfoArtist = (trackInfoArtist != null) ? trackInfoArtist : "";
        trackInfoAlbum = (trackInfoAlbum != null) ? trackInfoAlbum : "";
        trackInfoYear = (trackInfoYear != null) ? trackInfoYear : "";
        trackInfoShoutcast = (trackInfoShoutcast != null) ? trackInfoShoutcast : "";
        trackInfoDescription = (trackInfoDescription != null) ? trackInfoDescription : "";
    }

    /**
     * Opens the track info dialog at its top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Ends the lookup at once, then on the handler removes the progress dialog, fills the track
     * info fields and shows DIALOG_TRACK_INFO. A null or empty result shows the item's title and
     * description only; otherwise the title gets two line breaks and the song title when one
     * exists, and trackInfoShoutcast lists status, current and maximum listeners, peak, maximum
     * and bitrate, one per line.
     */
    void showTrackInfoFor(AudioItem audioItem, TrackResult trackInfo)
    {
        fetchTask = null;
        pendingTrackItem = null;
        final AudioItem item = audioItem;

        if (handler != null)
        {
            final TrackResult trackResult = trackInfo;
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                   removeDialog(DIALOG_GETTING_TRACK_INFO);
                   String shoutcast = "";
                   if (trackResult == null || trackResult == TrackResult.empty())
                   {
                       trackInfoTitle = item.title;
                   }
                   else
                   {
                       String lineSep = System.getProperty("line.separator");
                       trackInfoTitle = 
                           (trackResult.getSongTitle().length() > 0 ? 
                           item.title 
                           + lineSep 
                           + lineSep 
                           + trackResult.getSongTitle() 
                           : 
                           item.title);

                       // status 0 selects the offline text; any other value selects online.
                       shoutcast = 
                           getString(
                                trackResult.status == 0 
                                ? 
                                R.string.metadata_status_offline 
                                : 
                                R.string.metadata_status_online) 
                                + lineSep 
                                + getString(
                                    R.string.metadata_current_listeners, 
                                    trackResult.currentListeners, 
                                    trackResult.maxListeners) 
                                + lineSep 
                                + getString(
                                    R.string.metadata_peak_listeners, 
                                    trackResult.peakListeners) 
                                + lineSep 
                                + getString(
                                    R.string.metadata_max_listeners, 
                                    trackResult.maxListeners) 
                                + lineSep 
                                + getString(
                                    R.string.metadata_bitrate, 
                                    trackResult.bitrate);
                   }
                   trackInfoShoutcast = shoutcast;
                   // Artist, album and year are cleared on every result, so their sections stay
                   // hidden in the dialog.
                   trackInfoArtist = "";
                   trackInfoAlbum = "";
                   trackInfoYear = "";
                   trackInfoDescription = item.description;
                   
                   // A new result opens at the top, and showingTrackInfo lets onPrepareDialog fill
                   // the view.
                   trackInfoScrollY = 0;
                   showingTrackInfo = true;
                   showDialog(DIALOG_TRACK_INFO);

                   isDifferentFromLastHtml(item.uri);
                }
            });
    	}
    }

    /**
     * Reconciles each row's cache entry with the disk and with the player on a background thread,
     * then redraws the list on the main thread if anything changed. The per-row isCancelled check
     * ends the loop early once syncCache or onStop cancels the task.
     */
    final class PlaybackSyncTask
        extends AsyncTask<Object, String, Object>
    {
        Audio219430 activity;

        @Override
        protected final Object doInBackground(Object... arguments)
        {
            Boolean needsRedraw = new Boolean(false);
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Network policy gates two checks: while streaming is not allowed a cached file
                // counts as missing, and queued downloads start only while downloading is allowed.
                boolean allowStreaming = NetworkPolicy.isStreamingAllowed();
                boolean allowDownloading = NetworkPolicy.isDownloadingAllowed();

                if (activity.audioService != null)
                {
                    // When the service holds another playlist, the current item is
                    // AudioItem.empty() and serviceUsesPlaylist is false, which keeps the
                    // current-track branch below from running.
                    boolean serviceUsesPlaylist = 
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (serviceUsesPlaylist ? 
                                    activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String fileUrl = item.uri;
                            boolean isCurrentTrack = item.matches(currentItem);
                            if (activity.audioCacheService.isAvailable(fileUrl))
                            {
                                // File.exists() can take a long time, so do it here
                                // instead of during that pass through the audio list
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileUrl);
                                // Example: an entry flagged cached whose file is gone loses the
                                // flag; an unflagged DOWNLOADED entry gains it if the file exists
                                // or drops to NONE if not. Either change marks the list for
                                // redraw.
                                if (cacheItem.cached)
                                {
                                    boolean fileExists = allowStreaming && 
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setCachedFlag(fileUrl, false);
                                        needsRedraw = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = allowStreaming && 
                                                activity.cachedFileExists(cacheItem.fileName);
                                        if (fileExists)
                                        {
                                            activity.audioCacheService.setCachedFlag(fileUrl, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(fileUrl, CacheItem.CacheState.NONE);
                                        }
                                        needsRedraw = true;
                                    }
                                }

                                // Start any queued downloads
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading here when allowed, for
                                // downloadable non-live items; a PLAYING or STREAMING entry that
                                // is not the service's current track is set to STOPPED.
                                if (allowDownloading && state == CacheItem.CacheState.QUEUED) 
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else
                                if (state == CacheItem.CacheState.PLAYING || 
                                    state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!serviceUsesPlaylist || !isCurrentTrack)
                                    {
                                        activity.audioCacheService.setStatus(fileUrl, CacheItem.CacheState.STOPPED);
                                        needsRedraw = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused, and is left as it is when stopped.
                            if (serviceUsesPlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(fileUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(fileUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    needsRedraw = true;
                                }
                                else
                                if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(fileUrl, CacheItem.CacheState.PAUSED);
                                    needsRedraw = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the disk reconciliation runs; play states are left
                    // untouched.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String fileUrl = item.uri;
                            if (activity.audioCacheService.isAvailable(fileUrl))
                            {
                                // File.exists() can take a long time, so do it here
                                // instead of during that pass through the audio list
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileUrl);
                                if (cacheItem.cached )
                                {
                                    boolean fileExists = allowStreaming && 
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setCachedFlag(fileUrl, false);
                                        needsRedraw = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = allowStreaming && 
                                                activity.cachedFileExists(cacheItem.fileName);
                                        if (fileExists)
                                        {
                                            activity.audioCacheService.setCachedFlag(fileUrl, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(fileUrl, CacheItem.CacheState.NONE);
                                        }
                                        needsRedraw = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            if (activity.playlist != null )
            {
                if (activity.audioCacheService != null)
                {
                }
            }
            return needsRedraw;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; redraws only when some row changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needsRedraw = (Boolean)result;

            if (!isCancelled())
            {
                if (needsRedraw.booleanValue() && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
