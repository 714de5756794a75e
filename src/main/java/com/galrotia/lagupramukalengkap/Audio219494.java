/*
 * Shows a list of audio tracks with player controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps each track's download and cache state. The
 * playlist is either built from resource arrays or loaded and expanded by the
 * Audio219494_PlaylistManager service, whose results return as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver turns player broadcasts into UI updates, and
 * CacheSyncTask reconciles cache states in the background. onStart binds the services and
 * registers the receivers; onStop saves and undoes both. The context menu opens a track info
 * dialog fed by metadata tasks, or sets a track as a system sound after permission steps.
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
 * Acts as click listener for its own control buttons and as item-click and context-menu listener
 * for the PlaylistAdapter that showPlaylist installs. It keeps its own playlist, while the bound
 * AudioService may hold a different one. isPlaylistActive, true only when the two are the same,
 * decides whether controls and broadcasts act on the player or only on the local list.
 */
public class Audio219494
    extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached,
     * passing the string "material".
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    /**
     * Vertical scroll of the track info dialog's ScrollView. It is captured in onSaveInstanceState
     * while the dialog shows and reapplied after layout in onPrepareDialog, so a recreated dialog
     * reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog (dialog 2). showTrackInfo sets them and onCreate restores
     * them from the bundle. onPrepareDialog shows each section only when its text is non-empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info lookup is running. A non-null value is saved under "GettingTrackInfo", so
     * after recreation onCreate treats the lookup as still pending and loads the playlist with a
     * max age of 0.
     */
    AudioItem pendingInfoItem;
    /**
     * Running metadata task for that item. It is cancelled when the progress dialog is cancelled
     * and in onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Uri that isNewHtml compares against. A live stream whose uri equals it is not fetched again
     * and gets an empty result instead. Declared volatile so a write made on another thread is
     * visible to the UI thread; it is kept across recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is open; its OK and cancel handlers clear it. On recreation it also
     * makes onCreate load the playlist with a max age of 0 rather than one day.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate replaces it with AppColors.getAccentColor. The share actions pass it to
     * AppColors.getName to build their fallback text.
     */
    int defaultColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the list. On connect it is replaced by the service's own instance when
     * both are the same, and on PLAYLIST_LOADED or PLAYLIST_EXPANDED by the manager's result.
     */
    private Playlist playlist;
    /**
     * Last text put in the title view. It is kept separately so it survives recreation and so the
     * code can test whether the title currently reads the no_track string.
     */
    private String statusText;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private SeekBar seekBar;
    private BlinkController titleBlinker;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast;
    /**
     * Colors for the control icons. The active tint is for buttons and indicators that are on, the
     * inactive tint for indicators that are off. Both start at the same value and are set by
     * applyToolbarTheme.
     */
    private int activeTint;
    private int inactiveTint;
    /**
     * Switches for the context menu entries and the share option; the constructor sets all of them
     * to true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareOptionEnabled;
    /**
     * Set when the refresh animation is asked for before the options menu has created
     * refreshMenuItem; onCreateOptionsMenu then starts it. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Whether the track list must be loaded or expanded by the playlist manager rather than built
     * directly in onCreate. It gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh start that was not opened from a notification. The first track then plays
     * once the playlist and the service are both available, and the flag is cleared after that
     * first attempt.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    private AudioService audioService;
    /**
     * serviceBound is set on connect. serviceBinding marks a bind call that is still in progress,
     * so onStart does not bind a second time while the connection is pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private ProgressTracker progressTracker;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean titleBlinkState;
    private int lastRotationIndex;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Handler on the looper of the thread that constructs the activity, which for an activity is
     * the main thread. It moves track info results and error handling onto that thread.
     */
    private final Handler mainHandler;
    /**
     * Set-as-sound request waiting on a permission step: request code 1, 2 or 3 and the track
     * index, or -1 when nothing is pending. Carried across the confirm dialog, the system settings
     * screen and the permission result.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Latest cache reconciliation task. syncCache cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private Audio219494.CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It takes
     * precedence over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    private int toolbarColor;
    private ServiceConnection playlistConnection;
    private ServiceConnection cacheConnection;

    private Runnable progressUpdater;

    /**
     * Sets the -1 sentinels and default flags, and builds the two service connections and the two
     * runnables. The Handler is created here, so construction needs a thread with a looper.
     */
    public Audio219494() {
        this.defaultColor = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both tints start equal; applyToolbarTheme later sets real values from the theme or from
        // onToolbarSwatchReady.
        this.activeTint = -536870913;
        this.inactiveTint = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareOptionEnabled = true;
        this.titleBlinkState = false;
        this.mainHandler = new Handler();
        this.lastRotationIndex = -1;
        this.autoPlayTrack = -1;
        // Runs when AudioService binds. It stores the service, refreshes the controls, reconciles
        // this screen's playlist with the service's, and carries out any pending autoplay.
        this.playlistConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is cast to ServiceBinder and the service read through its
                // serviceReference. The null checks below cover a reference that yields null.
                Audio219494.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio219494.this.serviceBound = true;
                Audio219494.this.updateControls();
                // Restarts the elapsed-time blink when the service is already paused on this
                // playlist, matching what the Paused broadcast does.
                if (Audio219494.this.audioService != null && Audio219494.this.isPlaylistActive() && Audio219494.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio219494.this.titleBlinker != null) {
                    Audio219494.this.titleBlinker.start();
                }
                if (Audio219494.this.playlist != null && Audio219494.this.audioService != null) {
                    Playlist servicePlaylist = Audio219494.this.audioService.getPlaylist();
                    // An empty or missing service playlist is replaced by this one, with start
                    // position 0 and autoplay off, so the service has something to play without
                    // starting on its own.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio219494.this.audioService.setPlaylist(Audio219494.this.playlist);
                        Audio219494.this.audioService.startPosition = 0;
                        Audio219494.this.audioService.setAutoPlay(false);
                    }
                    else if (Audio219494.this.playlist.isSameAs(servicePlaylist)) {
                        Audio219494.this.playlist = servicePlaylist;
                        Audio219494.this.audioService.startPosition = 0;
                        Audio219494.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio219494.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An explicit AutoPlayTrack from the launching intent wins over the default
                    // first-track autoplay. Both flags are cleared so autoplay happens only once.
                    // As in showPlaylist, it plays only when the service is stopped, or paused on
                    // a different playlist.
                    final boolean mayAutoPlay = Audio219494.this.audioService.isStopped() || (Audio219494.this.audioService.isPaused() && !Audio219494.this.playlist.isSameAs(Audio219494.this.audioService.getPlaylist()));
                    if (Audio219494.this.autoPlayTrack >= 0) {
                        if (mayAutoPlay) {
                            Audio219494.this.playTrack(Audio219494.this.autoPlayTrack);
                        }
                        Audio219494.this.autoPlayTrack = -1;
                        Audio219494.this.autoPlayPending = false;
                    }
                    else if (Audio219494.this.autoPlayPending) {
                        if (mayAutoPlay) {
                            Audio219494.this.playTrack(0);
                        }
                        Audio219494.this.autoPlayPending = false;
                    }
                }
                // Indicators are redrawn after the service is known, since getShuffleMode and
                // getRepeatMode can fall back to the service's modes.
                Audio219494.this.updateShuffleIndicator(Audio219494.this.getShuffleMode());
                Audio219494.this.updateRepeatIndicator(Audio219494.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference.
                Audio219494.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio219494.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio219494.this.cacheBound = true;
                // Points the cache service at its file, asks it to load this screen's cache file,
                // then starts a reconciliation pass. The pass needs cacheService set, because
                // CacheSyncTask does nothing without it.
                Audio219494.this.cacheService.switchFile("audio_cache.dat");
                Audio219494.this.cacheService.requestLoad("Audio219494_cache.dat");
                Audio219494.this.syncCache();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio219494.this.cacheBound = false;
                Audio219494.this.progressTracker = null;
            }
        };
        // Blinks the elapsed time while playback is paused.
        this.titleBlinker = new BlinkController(new Runnable() {

            @Override
            public final void run() {
                if (Audio219494.this.currentTimeView != null) {
                    // Alternates VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the view's space,
                    // so the controls row does not shift while blinking.
                    Audio219494.this.currentTimeView.setVisibility(Audio219494.this.titleBlinkState ? 0 : 4);
                    Audio219494.this.titleBlinkState = !Audio219494.this.titleBlinkState;
                }
            }
        });
        // Updates the seek bar and elapsed time from the service once, then posts itself again
        // after 1000 ms while the service is playing. When playback stops the chain ends, and
        // updateControls starts a new one.
        this.progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if (Audio219494.this.audioService != null && Audio219494.this.seekBar != null) {
                    int position = Audio219494.this.audioService.getPosition();
                    // A position of -1 means the service has none; the time then reads 0:00.
                    if (position != -1) {
                        Audio219494.this.seekBar.setProgress(position);
                        Audio219494.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio219494.this.seekBar.setProgress(position);
                        Audio219494.this.setCurrentTimeText("0:00");
                    }
                    if (Audio219494.this.audioService.isPlaying()) {
                        // Posted on the seek bar so it runs on the UI thread.
                        Audio219494.this.seekBar.postDelayed(Audio219494.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for an item: the title followed by the non-empty artist, album and
     * year in parentheses, or the uri when there is no title. A radio station gets its uri after a
     * space. The text is always wrapped in the listening_to string, so a null item, or one with
     * neither title nor uri, still yields that string around an empty argument. Example: title
     * "Song", no artist, album "Hits", year "1990" gives "Song (Hits, 1990)".
     */
    private String describeTrack(final AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            final String audioTitle = audioItem.title;
            if (audioTitle == null || audioTitle.length() <= 0) {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
            else {
                final String audioArtist = audioItem.artist;
                final String audioAlbum = audioItem.album;
                final String audioYear = audioItem.year;
                final boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
                final boolean hasAlbum = audioAlbum != null && audioAlbum.length() > 0;
                final boolean hasYear = audioYear != null && audioYear.length() > 0;
                String titleText = audioTitle;
                // Parts are joined with ", " in the order artist, album, year, and a missing part
                // is skipped without leaving an empty slot. Example: artist and year only give
                // "Title (Artist, Year)".
                if (hasArtist || hasAlbum || hasYear) {
                    titleText = audioTitle + " (";
                    if (hasArtist) {
                        titleText += audioArtist;
                        if (hasAlbum) {
                            titleText = titleText + ", " + audioAlbum;
                        }
                        if (hasYear) {
                            titleText = titleText + ", " + audioYear;
                        }
                    }
                    else if (hasAlbum) {
                        titleText += audioAlbum;
                        if (hasYear) {
                            titleText = titleText + ", " + audioYear;
                        }
                    }
                    else if (hasYear) {
                        titleText += audioYear;
                    }
                    titleText += ")";
                }
                trackText = audioItem.isRadioStation() ? (titleText.length() > 0 ? titleText + " " : titleText) + audioItem.uri : titleText;
            }
        }
        return this.getString(R.string.listening_to, new Object[] { trackText });
    }

    /**
     * Returns the string audio_event.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Colors the control icons and texts. An argument of -1 asks for the text color of the theme's
     * toolbar_theme style; any other value is used as the active tint. The inactive tint starts as
     * the active one and becomes the style's secondary text color when the style resolves. Play,
     * pause, previous, next, title and both times get the active tint. Shuffle and repeat get the
     * inactive one until their update methods recolor them by mode.
     */
    private void applyToolbarTheme(final int activeTint) {
        if (activeTint == -1) {
            // If the attribute does not resolve (id 0), activeTint keeps its earlier value.
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeTint = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeId));
            }
        }
        else {
            this.activeTint = activeTint;
        }
        this.inactiveTint = this.activeTint;
        // Looked up again for the secondary color, whichever branch set the active tint.
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeId), this.activeTint);
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeTint);
        }
        final TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeTint);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeTint);
        }
    }

    /**
     * Makes the given index current, hands this playlist to the service and sends it the play
     * action with TRACK_INDEX through startService, so the service runs beyond the binding.
     * Nothing is sent when the adapter has no item at that index or the service is not bound yet,
     * though the local index still moves.
     */
    private void playTrack(final int currentTrack) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentTrack);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem item = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(currentTrack) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", currentTrack);
            this.startService(intent);
            // Dropping the cached title view makes updateControls, whose title test includes a
            // null view, rewrite the title with the service's now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                // Marks the bind as in progress so onStart does not start a second one.
                this.serviceBinding = true;
                this.bindService(intent, this.playlistConnection, 1);
            }
            else {
                this.updateControls();
            }
        }
    }

    /**
     * Finds the elapsed-time view once and caches it; does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Stores the text even when the view is missing, so it can be saved and compared with no_track
     * later.
     */
    private void setStatusText(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Asks the playlist manager to build the list from the resource arrays of files, titles,
     * descriptions and track types, then save it to Audio219494_playlist.json. An empty playlist
     * with this screen's id, source, modes and owner class is placed in the manager first; the
     * PLAYLIST_EXPANDED handler reads the result back through getCurrentPlaylist. The refresh
     * animation runs until that broadcast or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio219494_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio219494/playlist_698021_495624_219494";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio219494_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219494_track_files);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219494_track_titles);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219494_track_descriptions);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219494_track_types);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219494_playlist.json");
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Maps a RingtoneManager type to its label: TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
     * TYPE_ALARM (4). Any other value throws IllegalArgumentException, so callers must pass one of
     * these three.
     */
    private String getSoundTypeName(final int soundType) {
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
        }
    }

    /**
     * App-level preferences file shared by name, holding REPEAT_MODE and PLAYLIST_MODE. It is
     * separate from getPreferences(0), the activity's own file, which holds listIndex, playerState
     * and currentTrack.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", 0);
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved listIndex, and runs any pending
     * autoplay. It returns at once if onCreate has not set recyclerView. When the service is not
     * bound yet, the autoplay flags are left as they are and playlistConnection carries them out
     * on connect.
     */
    private void showPlaylist() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio219494));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Autoplay happens only when the player is idle: stopped, or paused on another
                // playlist. A player paused on this very list is left for the user to resume.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    // No explicit track and no pending autoplay, so nothing is left to do.
                    return;
                }
                final boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Reads the stored repeat mode, OFF by default. Playlist.RepeatMode.valueOf throws if the
     * stored name is not a constant, so only names written by setRepeatMode belong under this key.
     * The playlist, service and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, for the shuffle mode under the key PLAYLIST_MODE, SEQUENTIAL
     * by default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen. Every player
     * broadcast, and the previous, next and seek controls, act on the player only when this holds.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to load Audio219494_playlist.json, passing maxAge as
     * MAX_AGE_MILLISECS. onCreate and onRestart pass 86400000, which is 24 hours; onCreate passes
     * 0 when a track info dialog is shown or pending. The answer arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist instead.
     */
    private void loadPlaylistWithMaxAge(final long maxAge) {
        final Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager.action.LOAD", (Uri)null, this, Audio219494_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219494_playlist.json");
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise remembers the request
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Before API 23 (M) there is no write-settings permission, so this is true; from M on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE (0) counts as none.
     * Used to hide the ringtone menu entry and to refuse the ringtone type in setAsSound.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * True for a non-null uri other than lastBadHtml; false for null.
     */
    private boolean isNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Resolves the name through cacheService.getFilePath and checks that the file exists. Returns
     * false without a bound cache service or with a null or empty name. CacheSyncTask calls it on
     * its background thread.
     */
    private boolean isCachedFilePresent(final String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * SHUFFLE keeps the current icon and applies the active tint. SEQUENTIAL and any other mode
     * reset the shuffle icon and apply the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.inactiveTint;
                    break;
                case SHUFFLE:
                    tint = this.activeTint;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both finally tinted with the active tint. Any other value
     * falls back to OFF's look.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int tint;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.inactiveTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = this.activeTint;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = this.activeTint;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows pause only when playing and the service holds this playlist, and play otherwise. When
     * both buttons exist, exactly one of them is visible (VISIBLE 0, GONE 8).
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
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
     * Puts the seek bar and the elapsed time back to zero, finding the seek bar again if onStop
     * dropped it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    // Hands the freshly loaded playlist to the audio service, keeping the playing track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. With no service playlist, the
        // new one is handed over as is.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still plays the old local playlist, the index step is skipped.
                // Otherwise it continues only if the service's playlist is the same as the new
                // one; a service playing another screen's list is left alone and the method
                // returns.
                if (!servicePlaylist.matches((Object)this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused if its item is still the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // by item, then by uri. Example: the service's index is -1 but its current
                    // item sits at 4 in the new list, so 4 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player's state so the new list reports the same playback state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Brings every control in line with the service. With this playlist active, the seek bar is
     * enabled with the duration as its maximum, position and times are filled in, the title is set
     * if missing or reading no_track, the progress chain starts when playing, and a seek listener
     * is attached. Otherwise everything resets, the title reads no_track, the blink stops and the
     * list redraws. The seek bar is looked up on each call because onStop drops it; recyclerView
     * must already be set by onCreate.
     */
    private void updateControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // Overwrites the title only when nothing useful is there, so a status or error
                    // text already shown is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setStatusText(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    String totalText;
                    if (duration != -1) {
                        totalText = TimeFormatter.format(duration);
                    }
                    else {
                        totalText = "0:00";
                    }
                    this.setTotalTimeText(totalText);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    // Without a track the bar stays enabled at 0 and still gets the listener.
                    this.seekBar.setProgress(0);
                }
                // Replaced on each call. Progress uses the same units as getPosition and
                // getDuration, because the maximum comes from getDuration. A user drag seeks only
                // while this playlist is active, but the time text follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio219494.this.audioService != null) {
                            if (Audio219494.this.isPlaylistActive()) {
                                Audio219494.this.audioService.seekTo(progress);
                            }
                            Audio219494.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setStatusText(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ends the track info lookup.
     */
    void endTrackInfoLookup() {
        this.infoTask = null;
        this.pendingInfoItem = null;
    }

    /**
     * Turns the track info texts that are not set into empty ones.
     */
    void fillEmptyTrackInfoTexts() {
        this.trackInfoTitle = (this.trackInfoTitle != null) ? this.trackInfoTitle : "";
        this.trackInfoArtist = (this.trackInfoArtist != null) ? this.trackInfoArtist : "";
        this.trackInfoAlbum = (this.trackInfoAlbum != null) ? this.trackInfoAlbum : "";
        this.trackInfoYear = (this.trackInfoYear != null) ? this.trackInfoYear : "";
        this.trackInfoShoutcast = (this.trackInfoShoutcast != null) ? this.trackInfoShoutcast : "";
        this.trackInfoDescription = (this.trackInfoDescription != null) ? this.trackInfoDescription : "";
    }

    /**
     * Opens the track info dialog at its top.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Takes a metadata result for an item and shows it in dialog 2. The lookup state is cleared at
     * once on the calling thread. The dialog work is posted to mainHandler, so it runs on the main
     * thread and, when called from onPrepareDialog, after that call returns. The progress dialog
     * (3) is removed first, artist, album and year are blanked, the description comes from the
     * item and the scroll restarts at the top.
     */
    void showTrackInfo(final AudioItem pendingInfoItem, final TrackResult trackResult) {
        this.infoTask = null;
        this.pendingInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio219494.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // A null result, or the very instance returned by TrackResult.empty(), counts
                    // as no data: only the item title is shown and the stats text is empty.
                    if (trackResult != null && trackResult != TrackResult.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A song title from the stream goes under the item title after a blank
                        // line. Example: "Station", then an empty line, then "Song".
                        if (trackResult.getSongTitle().length() > 0) {
                            Audio219494.this.trackInfoTitle = pendingInfoItem.title + lineSeparator + lineSeparator + trackResult.getSongTitle();
                        }
                        else {
                            Audio219494.this.trackInfoTitle = pendingInfoItem.title;
                        }
                        int statusId;
                        // Any non-zero status counts as online.
                        if (trackResult.status != 0) {
                            statusId = R.string.metadata_status_online;
                        }
                        else {
                            statusId = R.string.metadata_status_offline;
                        }
                        // Builds five lines: online state, current and unique listeners, peak,
                        // maximum and bitrate, each formatted through a string resource.
                        trackInfoShoutcast = Audio219494.this.getString(statusId) + lineSeparator + Audio219494.this.getString(R.string.metadata_current_listeners, new Object[] { trackResult.currentListeners, trackResult.uniqueListeners }) + lineSeparator + Audio219494.this.getString(R.string.metadata_peak_listeners, new Object[] { trackResult.peakListeners }) + lineSeparator + Audio219494.this.getString(R.string.metadata_max_listeners, new Object[] { trackResult.maxListeners }) + lineSeparator + Audio219494.this.getString(R.string.metadata_bitrate, new Object[] { trackResult.bitrate });
                    }
                    else {
                        Audio219494.this.trackInfoTitle = pendingInfoItem.title;
                        trackInfoShoutcast = "";
                    }
                    Audio219494.this.trackInfoShoutcast = trackInfoShoutcast;
                    Audio219494.this.trackInfoArtist = "";
                    Audio219494.this.trackInfoAlbum = "";
                    Audio219494.this.trackInfoYear = "";
                    Audio219494.this.trackInfoDescription = pendingInfoItem.description;
                    Audio219494.this.trackInfoScrollY = 0;
                    Audio219494.this.showingTrackInfo = true;
                    Audio219494.this.showDialog(2);
                    Audio219494.this.isNewHtml(pendingInfoItem.uri);
                }
            });
        }
    }

    /**
     * Places the current playlist in the manager and asks it to save to Audio219494_playlist.json.
     * Called in onStop and after each load.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager.action.SAVE", (Uri)null, this, Audio219494_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219494_playlist.json");
        Audio219494_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts a CacheSyncTask that brings the cache states of the list up to date.
     */
    private void syncCache() {
        if (this.cacheTask != null) {
            // Cancelling the previous task makes its onPostExecute skip the redraw, so only the
            // latest pass refreshes the list.
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        // The task reads the activity's playlist and services through this field from its
        // background thread.
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    /**
     * Stops the blink and forces the time visible again, so it is never left hidden mid-blink.
     * Does nothing if either the blinker or the view is missing.
     */
    private void stopBlinking() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, with -1 (no row fully
     * visible) becoming 0. With a playlist it also stores the playback state and current index.
     * commit writes synchronously, so the values are stored before onPause returns or the playlist
     * is refreshed.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Starts SetRingtoneService to install a track as the given RingtoneManager sound type. It
     * refuses, each time with a long toast, when external storage is not mounted, there is no
     * playlist, the index gives no item, the item is a live stream, or a ringtone is asked for on
     * a device without telephony. The service reports back through the RINGTONE_SET and ERROR
     * broadcasts registered in onStart.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (this.hasTelephony() || soundType != 1) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, and stores it in
     * getPrefs. A toast shows only for a non-empty message: the repeat button passes one, the
     * options menu passes null.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling each when
     * switching to SHUFFLE. The service's list is shuffled only when its order differs from the
     * local one or there is no local list. When both are the same instance it was just shuffled
     * and keeps that order. The mode is stored and toasted like the repeat mode.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument: -1 for
     * positive, -2 for negative. The cancel listener covers back presses and taps outside.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * A single Toast is created lazily and reused, so repeated taps change one toast's text
     * instead of making new ones. Null or empty text shows nothing.
     */
    private void showToast(final String text) {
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
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. If it is not granted, a
     * rationale dialog is shown when the system asks for one, otherwise the permission is
     * requested at once; either way the answer arrives in onRequestPermissionsResult with the
     * pending values. If granted, request codes 1, 2 and 3 go to setAsSound as types 1 (ringtone),
     * 2 (notification) and 4 (alarm). Example: the alarm menu entry uses code 3 and ends in
     * setAsSound(index, 4).
     */
    private void requestSetSoundPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Only the positive button (-1) continues, requesting with the stored
                        // code. Negative (-2) or any other value drops the pending request.
                        switch (which) {
                            default: {
                                Audio219494.this.pendingRequestCode = -1;
                                Audio219494.this.pendingTrackIndex = -1;
                                break;
                            }
                            case -2: {
                                Audio219494.this.pendingRequestCode = -1;
                                Audio219494.this.pendingTrackIndex = -1;
                                break;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Audio219494.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio219494.this.pendingRequestCode);
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio219494.this.pendingRequestCode = -1;
                        Audio219494.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Requested directly when no rationale is due; the answer comes back in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        switch (requestCode) {
            case 1: {
                this.setAsSound(trackIndex, 1);
                break;
            }
            case 2: {
                this.setAsSound(trackIndex, 2);
                break;
            }
            case 3: {
                this.setAsSound(trackIndex, 4);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * First step when the app may not write system settings. It asks the user to confirm and, on
     * OK, opens the system screen for this package with request code 50. onActivityResult checks
     * again and, if writing is now allowed, continues with requestSetSoundPermission; the pending
     * values stay set until then.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Audio219494.this.pendingRequestCode = -1;
                        Audio219494.this.pendingTrackIndex = -1;
                        break;
                    }
                    case -2: {
                        Audio219494.this.pendingRequestCode = -1;
                        Audio219494.this.pendingTrackIndex = -1;
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
                        Audio219494.this.startActivityForResult(intent, 50);
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio219494.this.pendingRequestCode = -1;
                Audio219494.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Collapses the refresh action view and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and plays from the
     * local current index, or 0 without a playlist. Pause and stop only send actions and need a
     * bound service. Previous and next go to the service when this playlist is active; otherwise
     * they only move the local index and redraw the list. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    // No bind is needed here, because this branch runs only when audioService is
                    // set.
                    final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
            }
            else {
                RecyclerView.Adapter adapter;
                if (id == R.id.prev) {
                    if (this.isPlaylistActive()) {
                        this.startService(new Intent(this.audioService.getPrevAction(), (Uri)null, this, this.audioService.getClass()));
                    }
                    else if (this.playlist != null) {
                        // Without an active playlist, previous and next only move the local
                        // selection; nothing is played.
                        this.playlist.previous();
                        adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else if (id == R.id.next) {
                    if (this.isPlaylistActive()) {
                        this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
                    }
                    else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else if (id == R.id.indicator_shuffle) {
                    // getShuffleMode reads the stored value, so the toggle follows the preferences
                    // rather than the playlist's own field.
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                }
                else if (id == R.id.indicator_repeat) {
                    // Cycle example: from OFF one tap gives ONE_TRACK, another gives ALL_TRACKS, a
                    // third gives OFF, each with its own toast.
                    final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The group id names the action and the item id carries the list position, which
     * onContextItemSelected reads back. Group 6 (track info) is added only for a real item, 1
     * (ringtone) only with telephony, then 2 (notification), 3 (alarm) and 4 (share), each gated
     * by its switch. An invalid position yields an empty menu.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio219494_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio219494.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and a request is pending, the storage step follows; if not, the
     * request is dropped. The superclass always sees the result.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both pending values must be set; a cancelled confirm dialog has already reset
                // them to -1.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestSetSoundPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Carries out a context-menu choice. The item id is the list position, and -1 goes to the
     * superclass. Group 6 opens the track info progress dialog, whose onPrepareDialog starts the
     * lookup. Groups 1 to 3 start the set-as-sound chain, beginning with the write-settings step
     * when that is not yet allowed. Group 4 shares a description of the track. Groups 11 to 19
     * download, play, pause, stop, reset or delete a track; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    // The item is kept in pendingInfoItem because onPrepareDialog reads it from
                    // there rather than from the menu.
                    this.pendingInfoItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Each sound group checks its switch again, so a disabled entry does nothing even if
        // chosen.
        switch (groupId) {
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSetSoundPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSetSoundPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSetSoundPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text = this.describeTrack(item);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, new Object[] { AppColors.getName(this, this.defaultColor) });
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            default: {
                boolean logEvent = false;
                switch (groupId) {
                    case 11: {
                        if (this.playlist == null) {
                            break;
                        }
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                            break;
                        }
                        // Download then play. The PLAY intent carries the track index, playlist
                        // id, manager action prefix, title and a PendingIntent that reloads the
                        // playlist file. Fresh request codes from IdGenerator keep each
                        // PendingIntent distinct; with flags 0 a matching existing one would be
                        // reused with its old extras.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY", (Uri)null, this, AudioService.class);
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio219494_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio219494_PlaylistManager.createLoadIntent(this, "Audio219494_playlist.json");
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent there is nothing to fire after the download, so
                        // the user gets an error toast instead.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent to
                        // AudioCacheService carries the same uri and autoplay request.
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(item.uri, false, true, autoplayIntent);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                            this.startService(downloadIntent);
                        }
                        logEvent = true;
                        break;
                    }
                    // Download only, under the same downloadable, non-live-stream rule, with
                    // AUTOPLAY false.
                    case 12: {
                        if (this.playlist == null) {
                            break;
                        }
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                            break;
                        }
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri);
                            break;
                        }
                        final Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        break;
                    }
                    // Cancelling needs the bound cache service; without it nothing happens.
                    case 13: {
                        if (this.playlist == null || this.cacheService == null) {
                            break;
                        }
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item == null) {
                            break;
                        }
                        this.cacheService.cancelDownload(item.uri);
                        break;
                    }
                    case 14:
                    case 15: {
                        // Both groups play the chosen row through playTrack, which hands this
                        // playlist to the service.
                        this.playTrack(itemId);
                        logEvent = true;
                        break;
                    }
                    // Pause and stop act only on the row that is current in the service's active
                    // playlist; other rows are ignored.
                    case 16: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                        }
                        break;
                    }
                    // Resets playback progress to 0. For the row playing in the service it seeks
                    // to 0 and clears the stored progress. For any other row only the stored
                    // progress is cleared, which needs the cache service. The list redraws when
                    // anything changed.
                    case 18: {
                        if (this.audioService == null || this.playlist == null) {
                            break;
                        }
                        boolean changed = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                    // Delete works through the bound cache service or, without one, through a
                    // DELETE intent carrying the uri.
                    case 19: {
                        if (this.playlist == null) {
                            break;
                        }
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item == null) {
                            break;
                        }
                        if (this.cacheService != null) {
                            this.cacheService.delete(item.uri);
                            break;
                        }
                        final Intent deleteIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
                if (logEvent) {
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
                break;
            }
        }
        return true;
    }

    /**
     * Builds the screen. It inflates the controls stub and wires its buttons, sets up the list,
     * restores saved state, reads the launching intent, then starts or builds the playlist.
     * Restoring comes before the load decision because showingTrackInfo and a pending info item
     * change its max age. Volume keys, the banner, the display rotation and the toolbar tint
     * follow.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio219494_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own XML.
            viewStub.setInflatedId(-1);
            // If inflation yields nothing the stub is hidden, and the lookups that follow find no
            // buttons and skip them.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler)).setHasFixedSize(true);
        // The list uses a vertical LinearLayoutManager, kept in layoutManager for saving and
        // restoring the scroll position.
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultColor == -1) {
            this.defaultColor = AppColors.getAccentColor(this);
        }
        boolean gettingTrackInfo;
        if (bundle != null) {
            // A restored pending info item also counts as a lookup in progress. Android reshows
            // managed dialog 3 after recreation, and its onPrepareDialog restarts the lookup from
            // this item.
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            // This key must match the one written in onSaveInstanceState, spelling included.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            // 0 when the dialog was not showing at save time.
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Put back into the title view at once, so the previous text shows before the service
            // reconnects.
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }
        boolean fromNotification = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // The first track autoplays only on a fresh launch; recreation and launches from the
        // notification leave playback as it is.
        this.autoPlayPending = bundle == null && !fromNotification;
        // If the manager is idle, an expandable playlist is requested from it, while a fixed one
        // is built here from the same resource arrays and shown at once. If the manager is busy,
        // only the flags are set on a fresh start, and the refresh animation resumes while an
        // expansion runs.
        if (!Audio219494_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio219494_track_types, R.array.Audio219494_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day (86400000 ms) normally; 0 when a track info dialog is shown or pending.
                this.loadPlaylistWithMaxAge(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio219494/playlist_698021_495624_219494";
                final Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this, R.array.Audio219494_track_files, R.array.Audio219494_track_titles, R.array.Audio219494_track_descriptions, R.array.Audio219494_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = this.getShuffleMode();
                trackExpander.repeatMode = this.getRepeatMode();
                trackExpander.ownerClassName = this.getClass().getName();
                this.playlist = trackExpander.build();
                this.showPlaylist();
            }
        }
        else {
            if (bundle == null) {
                // With the manager busy on a fresh start, expandability is worked out from the
                // resources, and the refresh item is kept only for an expandable list.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio219494_track_types, R.array.Audio219494_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio219494_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control music volume on this screen.
        this.setVolumeControlStream(3);
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotationIndex = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTheme take the tint from the theme; onToolbarSwatchReady may call
        // it again later with a concrete tint.
        this.applyToolbarTheme(-1);
    }

    /**
     * Creates the managed dialogs. Dialog 2 is the track info alert; its inflated view is kept in
     * trackInfoView for onPrepareDialog and for saving the scroll, and OK or cancel clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio219494.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio219494.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the running task and removes dialog 3, so the next
                // showDialog(3) builds and prepares a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio219494.this.infoTask != null) {
                            Audio219494.this.infoTask.cancel(true);
                            Audio219494.this.infoTask = null;
                            Audio219494.this.pendingInfoItem = null;
                            Audio219494.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Inflates the options menu. Share is shown as an action (2 is SHOW_AS_ACTION_ALWAYS) or
     * removed when disabled. The refresh item is kept only when needRefreshAction is set; it is
     * stored so startRefreshAnimation can expand it, and a start deferred before the menu existed
     * is replayed here. Otherwise refreshMenuItem is cleared, and the animation calls only change
     * the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Negative positions are ignored; any other position plays that track.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        analyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Handles the options menu. Repeat items need a playlist, else the superclass gets them.
     * Refresh saves the scroll position and expands the playlist again. Share prefers the
     * service's now-playing text, adding the stream uri for a radio station, then falls back to
     * the local current track, then to a text built from the default color's name. Stop needs the
     * service but always counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    // The service's text is used only when it is real, not empty and not the
                    // no_track placeholder.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRadioStation()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }
                String shareText = text;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { AppColors.getName(this, this.defaultColor) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items apply the mode and still report unhandled, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown. ONE_TRACK maps to repeat_mode_single, ALL_TRACKS to repeat_mode_all, and anything
     * else to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                final MenuItem selectedShuffleItem = shuffleSubmenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedShuffleItem != null) {
                    selectedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem selectedRepeatItem = repeatSubmenu.findItem(checkedId);
                if (selectedRepeatItem != null) {
                    selectedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the list position and playback index on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingConfig = false;
    }

    /**
     * Fills a managed dialog each time it is shown. Dialog 2 gets the stored texts: each section
     * is shown only when its text is non-empty and hidden (GONE) otherwise, and the title falls
     * back to track_has_no_title. Dialog 3 starts the lookup for pendingInfoItem: live streams
     * fetch stream metadata, assets read their file descriptor, and other items read their uri.
     * Each result reaches showTrackInfo through a listener.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll is applied after the dialog's content is
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio219494.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = this.pendingInfoItem;
            if (item == null) {
                // With no item, dialog 3 is removed and the failure toast shown. This is posted so it
                // happens after this prepare call returns.
                if (this.mainHandler != null) {
                    this.mainHandler.post(new Audio219494TrackInfoErrorRunnable(this));
                }
                return;
            }
            // A live stream whose uri equals lastBadHtml is not fetched again; the item's title is
            // shown with an empty result at once.
            if (item.type.isLiveStream()) {
                if (this.isNewHtml(item.uri)) {
                    // The task is recorded in infoTask so that cancelling dialog 3 can stop it.
                    this.pendingInfoItem = item;
                    final Audio219494StreamInfoListener onlineListener = new Audio219494StreamInfoListener(this, item);
                    final MetadataFetchTask metadataTask = new MetadataFetchTask(onlineListener);
                    this.infoTask = metadataTask;
                    metadataTask.execute(new String[] { item.uri });
                    return;
                }
                this.showTrackInfo(item, TrackResult.empty());
                return;
            }
            this.pendingInfoItem = item;
            final TrackInfoCallback fileTrackInfoListener = new Audio219494TrackInfoListener(this, item);
            if (item.isAsset()) {
                final AssetMetadataTask assetTask = new AssetMetadataTask(fileTrackInfoListener);
                this.infoTask = assetTask;
                try {
                    final String uri = item.uri;
                    final String folder = (this.playlist != null) ? this.playlist.folder : null;
                    // Assets live under the playlist folder when one is set. Example: folder
                    // "songs" and uri "a.mp3" open "songs/a.mp3"; a null or empty folder opens the
                    // uri as is.
                    final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    return;
                }
                catch (IOException ex) {
                    // If the asset cannot be opened the task never runs; the state is cleared and
                    // the info dialog shows the item's own title and description.
                    ex.printStackTrace();
                    this.infoTask = null;
                    this.pendingInfoItem = null;
                    if (this.mainHandler != null) {
                        this.mainHandler.post(new Audio219494BasicTrackInfoRunnable(this, item));
                    }
                    return;
                }
            }
            // Items that are neither live streams nor assets have their uri read by
            // FileMetadataTask.
            final FileMetadataTask fileTask = new FileMetadataTask(fileTrackInfoListener);
            this.infoTask = fileTask;
            fileTask.execute(new String[] { item.uri });
        }
    }

    /**
     * Finishes the storage permission step. Codes 1, 2 and 3 become setAsSound types 1, 2 and 4
     * for the pending track, but only when the first result is granted (0). An empty result array,
     * as after an interrupted request, does nothing. The pending values are cleared for every
     * code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. EXPANDED status expands again, SAVED
     * reloads the file with the one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio219494_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state under the keys onCreate reads back. The scroll offset is
     * read from the live ScrollView only while dialog 2 shows; otherwise the key is absent and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds AudioService with a START intent unless a bind is done or
     * pending, binds the cache service, and registers the three receivers on the local broadcast
     * manager. Each receiver is created only when null, so a second onStart does not register it
     * twice. onStop undoes each step. The controls are refreshed at the end with whatever service
     * reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playlistConnection, 1);
        }
        // Bind to the track cache; cacheConnection loads this screen's cache and syncs the list.
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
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
            final IntentFilter intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds both services, and unregisters the receivers. It also drops the cached title view
     * and seek bar so they are looked up again, and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio219494_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.serviceBound) {
            this.unbindService(this.playlistConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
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
        // A null title view makes the next updateControls rewrite the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A toolbarColor of -1 means no color, so the controls background keeps its own; the tint is
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int tint) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(tint);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings each track's cache entry in line with the files on disk, the
     * network policy and the player's state, then redraws the list on the main thread if anything
     * changed. Although it is a non-static inner class, it reaches the activity through the
     * activity field that syncCache sets.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio219494 activity;

        // Brings the cache state of every track in line with the files on disk and the player.
        @Override
        protected final Boolean doInBackground(final Void... voids) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Read once per pass, so every item in the loop sees the same policy.
                final boolean allowStreaming = NetworkPolicy.isStreamingAllowed();
                final boolean allowDownloading = NetworkPolicy.isDownloadingAllowed();
                if (this.activity.audioService != null) {
                    // Outside the active playlist, currentItem is AudioItem.empty(), and the
                    // playing-state writes below also require active.
                    final boolean active = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = active ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    // The loop checks cancellation before each item, so a cancelled pass stops
                    // early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.matches(currentItem);
                            if (this.activity.cacheService.isAvailable(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A downloaded flag is cleared when streaming is not allowed or the
                                // cached file is gone.
                                if (cacheItem.cached) {
                                    if (!(allowStreaming && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.cacheService.setCachedFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowStreaming && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setCachedFlag(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads are resubmitted only while downloading is allowed
                                // and the item is cacheable and not a live stream.
                                if (allowDownloading && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of the active playlist takes its status from the
                            // player: STREAMING or PLAYING while playing, PAUSED while paused. Any
                            // other player state leaves the entry as it is.
                            if (active && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound player, only the cached flag and DOWNLOADED entries are
                    // reconciled. changed becomes true for each entry that is rewritten, for
                    // example a cached entry whose file is missing.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.isAvailable(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (allowStreaming && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setCachedFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowStreaming && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setCachedFlag(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // True when at least one entry was written.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled pass or one without changes leaves the list alone.
         */
        @Override
        protected final void onPostExecute(final Boolean changed) {
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns player broadcasts into UI updates, and ignores every one while this screen's playlist
     * is not the player's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio219494.this.isPlaylistActive()) {
                return;
            }
            if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
                intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name, so the service must send a
                // PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: shows the now-playing title and the pause button, and zeroes
                    // progress before the first position arrives.
                    case Preparing: {
                        if (Audio219494.this.audioService != null) {
                            Audio219494.this.setStatusText(Audio219494.this.audioService.getNowPlayingText());
                        }
                        Audio219494.this.updatePlayPauseButtons(true);
                        Audio219494.this.stopBlinking();
                        if (Audio219494.this.seekBar != null) {
                            Audio219494.this.seekBar.setProgress(0);
                        }
                        Audio219494.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped: resets progress and shows play; a title other than no_track is
                    // blanked.
                    case Stopped: {
                        Audio219494.this.resetProgress();
                        Audio219494.this.updatePlayPauseButtons(false);
                        Audio219494.this.stopBlinking();
                        if (Audio219494.this.statusText != null && !Audio219494.this.statusText.equals(Audio219494.this.getString(R.string.no_track))) {
                            Audio219494.this.setStatusText("");
                        }
                        break;
                    }
                    // Playing: updateControls sets the duration and starts the one-second progress
                    // chain.
                    case Playing: {
                        Audio219494.this.updateControls();
                        Audio219494.this.updatePlayPauseButtons(true);
                        Audio219494.this.stopBlinking();
                        break;
                    }
                    // Paused: shows play and starts the elapsed-time blink.
                    case Paused: {
                        Audio219494.this.updatePlayPauseButtons(false);
                        if (Audio219494.this.titleBlinker != null) {
                            Audio219494.this.titleBlinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list and reruns the cache pass, so the row states
                // follow the player.
                final RecyclerView.Adapter adapter = Audio219494.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                Audio219494.this.syncCache();
            }
            else if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio219494.this.seekBar != null) {
                    // 0 when the broadcast carries no SEEK_POSITION extra.
                    final int position = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
                    Audio219494.this.seekBar.setProgress(position);
                    Audio219494.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. When the player is stopped and the title is not
                // no_track, incoming text is blanked instead, so a stopped player keeps an empty
                // title.
                String text = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio219494.this.audioService != null && Audio219494.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio219494.this.statusText != null && !Audio219494.this.statusText.equals(Audio219494.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = Audio219494.this.getString(R.string.no_track);
                }
                Audio219494.this.setStatusText(text);
            }
            else if (!"com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action) && "com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio219494.this.setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded playlist replaces the local
     * one, a missing saved list triggers an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean handToService = true;
                // Decided before the local playlist is replaced: the service gets the new list
                // only if it is bound and holds no playlist or the old local one. Example: if it
                // plays another screen's list, the reload here leaves the player alone.
                if (Audio219494.this.audioService == null || (Audio219494.this.audioService.getPlaylist() != null && !Audio219494.this.audioService.getPlaylist().isSameAs(Audio219494.this.playlist))) {
                    handToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio219494.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio219494.this.getShuffleMode();
                final Playlist loaded = Audio219494_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio219494.this.playlist = loaded;
                    // The stored repeat and shuffle modes override whatever the loaded playlist
                    // carries.
                    Audio219494.this.playlist.repeatMode = repeatMode;
                    Audio219494.this.playlist.shuffleMode = shuffleMode;
                    Audio219494.this.syncServicePlaylist(Audio219494.this.playlist);
                    Audio219494.this.showPlaylist();
                    Audio219494.this.updateShuffleIndicator(Audio219494.this.getShuffleMode());
                    Audio219494.this.updateRepeatIndicator(Audio219494.this.getRepeatMode());
                    // The loaded list is saved back at once; expandPlaylist instead asks the
                    // manager for SAVE_AFTER_EXPANDING.
                    Audio219494.this.savePlaylist();
                    if (handToService) {
                        Audio219494.this.audioService.setPlaylist(Audio219494.this.playlist);
                        Audio219494.this.audioService.startPosition = 0;
                    }
                    Audio219494.this.updateControls();
                    if (Audio219494.this.audioService != null && Audio219494.this.isPlaylistActive() && Audio219494.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio219494.this.titleBlinker != null) {
                        Audio219494.this.titleBlinker.start();
                    }
                }
            }
            else if ("com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved list, the playlist is expanded from the resources.
                Audio219494.this.expandPlaylist();
            }
            else if ("com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handToService = true;
                if (Audio219494.this.audioService == null || (Audio219494.this.audioService.getPlaylist() != null && !Audio219494.this.audioService.getPlaylist().isSameAs(Audio219494.this.playlist))) {
                    handToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio219494.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio219494.this.getShuffleMode();
                final Playlist expanded = Audio219494_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio219494.this.playlist = expanded;
                    Audio219494.this.playlist.repeatMode = repeatMode;
                    Audio219494.this.playlist.shuffleMode = shuffleMode;
                    Audio219494.this.syncServicePlaylist(Audio219494.this.playlist);
                    Audio219494.this.showPlaylist();
                    Audio219494.this.updateShuffleIndicator(Audio219494.this.getShuffleMode());
                    Audio219494.this.updateRepeatIndicator(Audio219494.this.getRepeatMode());
                    if (handToService) {
                        Audio219494.this.audioService.setPlaylist(Audio219494.this.playlist);
                        Audio219494.this.audioService.startPosition = 0;
                    }
                }
                // Stops the animation even when no playlist was delivered.
                Audio219494.this.stopRefreshAnimation();
            }
            else if (!"com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status that is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING has an effect, stopping the refresh animation; save and load
                    // errors are ignored.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio219494.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
