/*
 * Music player screen that lists one playlist in a RecyclerView, drives a control bar and shows
 * track info and permission dialogs. onStart binds AudioService and AudioCacheService and
 * registers local broadcast receivers, and onStop releases them all. The playlist is either built
 * at once from resource arrays or loaded and expanded by the Audio219506_PlaylistManager service,
 * whose answers arrive in PlaylistManagerReceiver and are then handed to AudioService. Most UI
 * updates first ask isPlayingThisPlaylist, so playback from another screen leaves this bar idle.
 * Shuffle and repeat modes are read from shared preferences.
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
 * Audio player activity for Audio219506.
 *
 * Displays the playlist with controls that let the user navigate
 * between tracks, and provides the playlist for AudioService.
 */
public class Audio219506 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuListener {

    private static boolean debugEnabled = true;

    /**
     * Checks whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentActivityChecker sParentChecker = new AndromoActivity.ParentActivityChecker();

    /**
     * Intent action to use when expanding a playlist.
     */
    private static final String PLAYLIST_MANAGER_EXPAND_ACTION =
            "com.galrotia.lagupramukalengkap.Audio219506.PlaylistManager.action.EXPAND";

    /**
     * Intent action to use when loading a playlist.
     */
    private static final String PLAYLIST_MANAGER_LOAD_ACTION =
            "com.galrotia.lagupramukalengkap.Audio219506.PlaylistManager.action.LOAD";

    /**
     * Intent action save a playlist.
     */
    private static final String PLAYLIST_MANAGER_SAVE_ACTION =
            "com.galrotia.lagupramukalengkap.Audio219506.PlaylistManager.action.SAVE";

    /**
     * Stores the dialog ID for the track info (or MP3 metadata) dialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;

    /**
     * Stores the dialog ID for the "Getting track info" dialog ID.
     */
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * Stores the track list view.
     */
    protected RecyclerView trackList;

    /**
     * Stores an instance of the LayoutManager.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Stores whether a non-configuration instance is being retained.
     */
    private boolean retainingInstance;

    /**
     * Stores the rotation of the display.
     */
    private int displayRotation = -1;

    /**
     * Stores whether playback should start automatically.
     */
    private boolean shouldAutoPlay;

    /**
     * Stores the index of a track in the playlist that should be played.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * References the playlist.
     */
    private Playlist playlist;

    /**
     * Stores the value passed to AppColors for the default share text.
     */
    int defaultAccentColor = -1;

    /**
     * Stores a reference to the audio service.
     */
    private AudioService audioService;

    /**
     * Stores a reference to the broadcast receiver that receives
     * audio service events.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Stores a reference to the broadcast receiver that receives
     * ringtone service events.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Stores the local broadcast manager used to register the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Stores whether the player is bound to the service.
     */
    private boolean serviceBound = false;

    /**
     * Stores whether a request to bind to the player
     * was made.
     */
    private boolean serviceBindRequested = false;

    /**
     * Stores which type of player this is.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Stores an instance of the audio cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * Stores an instance of the background AsyncTask that
     * syncs the cache service with the view.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Stores whether the cache service connection is bound.
     */
    private boolean cacheBound;

    /**
     * Stores the cache session.
     */
    private ProgressTracker cacheSession;

    /**
     * Stores a reference to the PlaylistManager receiver.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Stores whether the user can expand / reexpand
     * the playlist. If true, automation and playlist manager
     * is enabled.
     */
    private boolean playlistExpandable;

    /**
     * Stores whether to show the track info dialog after
     * it finishes loading.
     */
    boolean showingTrackInfo;

    /**
     * Stores the track info view which is shown if
     * the user clicks the "View Info" context menu item.
     */
    private View trackInfoView;

    /**
     * Stores the player user interface elements
     */
    private TextView trackTitleView;
    /**
     * These are looked up lazily by the setters below, so they may be null until first use.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * seekBar is reassigned on every updatePlayerUi call and set to null in onStop, so every
     * reader checks it for null. The Stopped broadcast and the progress updater rely on that
     * check.
     */
    private SeekBar seekBar;
    /**
     * The two buttons share one spot in the bar. updatePlayPauseButtons shows exactly one of them:
     * pause while this playlist plays, and play otherwise.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Stores the scroll position for the track info dialog.
     */
    int trackInfoScrollY;

    /**
     * Stores the track info dialog title.
     */
    String trackInfoTitle;

    /**
     * Stores the track info dialog album.
     */
    String trackInfoAlbum;

    /**
     * Stores the track info dialog artist.
     */
    String trackInfoArtist;

    /**
     * Stores the track info dialog year.
     */
    String trackInfoYear;

    /**
     * Stores the track info dialog shoutcast metadata.
     */
    String trackInfoShoutcast;

    /**
     * Stores the track info dialog description.
     */
    String trackInfoDescription;

    /**
     * Stores the AudioItem that is waiting for track info to be loaded.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Stores the async task which loads the track info.
     */
    TrackInfoTask trackInfoLoader;

    /**
     * Stores the HTML of the last page that failed to be parsed as
     * track info data.
     */
    volatile String lastBadHtml;

    /**
     * Stores the last status text.
     */
    private String statusText;

    /**
     * Stores a toast message that's displayed when the user taps the
     * shuffle or repeat icons in the player UI.
     */
    private Toast toast = null;

    /**
     * Stores the toolbar color.
     */
    private int toolbarColor;

    /**
     * Stores the color for active player controls.
     */
    private int activeColor = -536870913;

    /**
     * Stores an inactive color for player controls.
     */
    private int inactiveColor = -536870913;

    /**
     * Stores the refresh item in the options menu.
     */
    private MenuItem refreshMenuItem;

    /**
     * Stores whether the refresh progress spinner should
     * be started after onCreateOptionsMenu has run.
     */
    private boolean startProgressWhenReady;

    /**
     * Stores whether the options menu will need the refresh entry.
     */
    private boolean needRefreshAction;

    /**
     * Stores whether or not the ringtone option is enabled.
     */
    private boolean ringtoneEnabled = true;

    /**
     * Stores whether or not the notification sound option is enabled.
     */
    private boolean notificationSoundEnabled = true;

    /**
     * Stores whether or not the alarm sound option is enabled.
     */
    private boolean alarmSoundEnabled = true;

    /**
     * Stores whether the share context menu item is enabled.
     */
    private boolean shareEnabled = true;

    /**
     * Stores whether the share option should always be shown as an
     * action button.
     */
    private boolean shareShowAsAction = true;

    /**
     * Stores the request code for the pending permission request.
     */
    private int pendingRequestCode = -1;

    /**
     * Stores the request argument for the pending permission request.
     */
    private int pendingRequestArg = -1;

    /**
     * Handler used to run UI code on UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Controls blinking the current time text view.
     */
    private boolean blinkVisible = false;

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         * Executed when audio service connects.
         *
         * @param className The component name.
         * @param service The binder.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Later steps test audioService for null, so a binder whose reference yields null
            // leaves the UI in its disabled no_track state instead of failing here.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)(binder.serviceReference.get());
            // onStart's serviceBindRequested flag keeps a second bind from starting before this
            // callback arrives. serviceBound is the flag that onStop checks before unbinding.
            serviceBound = true;

            // Update the UI
            updatePlayerUi();

            // The paused-time blink resumes only when the service is paused on this activity's
            // playlist. Connecting while another playlist is paused does not blink this screen.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists. A non-empty service playlist that is the same playlist
            // replaces the local one, so the service's index and state win. A missing or empty one
            // is replaced by the local playlist. A different non-empty one is left untouched.
            if (playlist != null && audioService != null) {
                // Read once, so the adopt, hand-over or leave-alone decision below works on a
                // single snapshot of the service's playlist.
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        // Use the player service's playlist instead
                        playlist = currentPlaylist;

                        // Reset flags
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Refresh the track list
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        // The null check covers a connection that arrives before refreshTrackList
                        // has set an adapter on the list.
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // Set the player service's playlist
                    audioService.setPlaylist(playlist);
                    // Flags and auto-start are cleared after this hand-over as well, matching the
                    // adopt branch above.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Autoplay is used only once. An explicit index from the launching intent wins
                // over shouldAutoPlay, and both are cleared so a later reconnect does not restart
                // playback. As in refreshTrackList, it plays only when the service is stopped, or
                // paused on another playlist.
                boolean serviceIdle = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (serviceIdle) {
                        // playTrack moves the playlist to this index, hands the playlist to the
                        // service and sends the play intent with the index.
                        playTrack(autoPlayTrackIndex);
                    }

                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (serviceIdle) {
                        // With no explicit index, playback starts at the first track.
                        playTrack(0);
                    }

                    shouldAutoPlay = false;
                }
            }

            // The icons follow the saved preferences rather than the service playlist, so they
            // match the options-menu checkmarks.
            updateShuffleIcon(getSavedShuffleMode());
            // These two calls run even without a playlist or service, so the icons are set again
            // on every connect.
            updateRepeatIcon(getSavedRepeatMode());
        }

        /**
         * Executed when audio service disconnects.
         *
         * @param className The component name.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The system calls this when the service's process goes away, not on unbindService.
            // onStop clears the flags itself after a normal unbind.
            serviceBound = false;
        }
    };

    /**
     * Class for interacting with the cache service interface.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Executed when cache service connects.
         *
         * @param className The component name.
         * @param service The binder.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // Unlike the player connection, the cache service is used right after the cast: the
            // two file names are passed, then a sync starts.
            audioCacheService = (AudioCacheService)(binder.serviceReference.get());
            cacheBound = true;

            // The shared audio_cache.dat name is passed first and this screen's
            // Audio219506_cache.dat second. Both are fixed names in this class.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio219506_cache.dat");
            // A first sync runs as soon as the cache service is reachable, so downloaded and
            // playing marks are reconciled without waiting for a player broadcast.
            syncCache();
        }

        /**
         * Executed when cache service disconnects.
         *
         * @param className The component name.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // A session is not kept across a disconnect, so a later connect starts without one.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Blinks the current time text view while playback is paused.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the time from the current flag and then flips it, so the
            // text alternates. With blinkVisible false, the first tick hides it. Nothing toggles
            // until the time view has been looked up.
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
     * Updates the seek bar and the current time once per second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself one second later only while the service reports playing, so the chain
            // ends by itself after a pause or stop; updatePlayerUi starts a new one. A position of
            // -1 shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    // Position and progress use the same units, because updatePlayerUi sets the
                    // bar's maximum from the service's getDuration.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        // ProgressBar clamps progress into its range, so the -1 passed here draws
                        // the bar at its start, matching the 0:00 text.
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // The chain also ends after onStop has cleared seekBar, because the null check
                    // above then skips this repost.
                    if (audioService.isPlaying()) {
                        // Check progress once per second
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Handles updates to the cache information displayed on the playlist.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute. doInBackground reads the activity's playlist and
         * services through it on a worker thread, without any locking.
         */
        Audio219506 activity;

        /**
         * Reconciles each cached track's state with the disk, the network policy and the player,
         * and returns Boolean.TRUE when anything changed so onPostExecute repaints the list.
         * Cancellation is checked before every item, so a cancelled run stops partway through.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            // Set by any rule below that changes a cache entry. It becomes the Boolean result that
            // onPostExecute reads.
            boolean notify = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Get network access settings
                boolean allowStreaming = NetworkPolicy.isStreamingAllowed();
                boolean allowDownloading = NetworkPolicy.isDownloadingAllowed();

                if (activity.audioService != null) {
                    // Does the service use this playlist?
                    boolean serviceUsesPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // Get the current track
                    AudioItem currentTrack = serviceUsesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Update cache states
                    int count = activity.playlist.size();
                    // For example, with the service playing track 2 of this playlist, a row 5
                    // still marked PLAYING is reset to STOPPED, and row 2 is set to PLAYING, or to
                    // STREAMING when isStreaming is true. Both changes set notify.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            // The item's URI is the key for every cache service call on this row.
                            String file = item.uri;

                            // See if this is the current track
                            boolean isCurrentTrack = item.matches(currentTrack);

                            // Rows with no cache entry skip the downloaded, queued and stale-mark
                            // rules and reach only the current-track block below.
                            if (activity.audioCacheService.isAvailable(file)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(file);
                                if (cacheItem.cached) {
                                    // A downloaded flag survives only while streaming is allowed
                                    // and the cached file still exists on disk. Otherwise the flag
                                    // is cleared and a repaint is requested.
                                    if (!(allowStreaming && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCachedFlag(file, false);

                                        notify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag is always settled. The
                                    // flag is set when the file is usable, otherwise the state
                                    // drops to NONE, and both outcomes request a repaint.
                                    if (allowStreaming && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCachedFlag(file, true);
                                    } else {
                                        activity.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                    }

                                    notify = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when downloading is allowed and the
                                // track is downloadable and not a live stream. A queued live
                                // stream stays queued.
                                if (allowDownloading && (state == CacheItem.CacheState.QUEUED)) {
                                    // Download the track
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Starting a download does not set notify, so this step
                                        // alone requests no repaint.
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING)) &&
                                           (!serviceUsesPlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING mark on a track that the service is
                                    // not playing from this playlist is reset to STOPPED.
                                    activity.audioCacheService.setStatus(file, CacheItem.CacheState.STOPPED);

                                    notify = true;
                                }
                            }
                            // This block runs whether or not the track has a cache entry, so the
                            // current track always gets its PLAYING, STREAMING or PAUSED state. A
                            // service that is neither playing nor paused changes nothing here.
                            if (serviceUsesPlaylist && isCurrentTrack) {
                                // isPlaying is tested before isPaused, and isStreaming then
                                // chooses STREAMING over PLAYING.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(file, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(file, CacheItem.CacheState.PLAYING);
                                    }

                                    notify = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(file, CacheItem.CacheState.PAUSED);

                                    notify = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected player only the downloaded-flag rules apply. Play states
                    // are not touched.
                    int count = activity.playlist.size();
                    // The same cancellation check as in the loop above ends this pass between
                    // items.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String file = item.uri;
                            if (activity.audioCacheService.isAvailable(file)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(file);
                                if (cacheItem.cached) {
                                    if (allowStreaming && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // Still downloaded and usable, so nothing changes and this
                                        // item requests no repaint.
                                        continue;
                                    }
                                    activity.audioCacheService.setCachedFlag(file, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Entries that are neither flagged nor in the DOWNLOADED
                                        // state are skipped without a repaint.
                                        continue;
                                    }
                                    if (allowStreaming && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCachedFlag(file, true);
                                    } else {
                                        activity.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Only the two branches that changed an entry get here. The
                                // unchanged cases leave through continue.
                                notify = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The task is raw, so the flag is boxed and returned as Object for onPostExecute to
            // cast back.
            return new Boolean(notify);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object o) {
            // Allow the view to update
            Boolean notify = (Boolean)o;
            // A cancelled run, or one with no changes, leaves the list alone.
            if (!isCancelled() && notify && activity.trackList != null) {
                // onPostExecute runs on the UI thread, so the repaint is done here rather than in
                // doInBackground.
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    // Force a repaint
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Broadcast receiver that receives audio service intents.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is ignored unless the service is playing this activity's playlist, so
            // another screen's playback never changes this player bar.
            if (!isPlayingThisPlaylist()) {
                // Active player isn't ours, don't listen to service updates
                return;
            }

            if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {
                // Update UI with play / pause / stop state
                String playbackStateText = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
                intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);

                // valueOf needs an exact PlaybackState name. A missing or unknown STATE extra
                // throws here.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateText);
                // Each state updates the control bar. The list repaint and the cache sync after
                // the switch run for every state.
                switch (playbackState) {
                    case Preparing:
                        // While the service prepares, the title comes from the service.
                        // updatePlayPauseButtons(true) then hides play and shows pause before any
                        // audio plays, and the time resets to 0:00.
                        if (audioService != null) {
                            // Update the status
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        // Set the play icon
                        updatePlayPauseButtons(true);

                        // Stop blinking
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Reset the seek bar but keep the track title
                        if (seekBar == null) {
                            // onStop drops seekBar, so it is looked up again before it is reset.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        // Set the pause icon
                        updatePlayPauseButtons(false);

                        // Stop blinking
                        stopBlinking();

                        // Stopped clears a track title but keeps the no_track text.
                        if (statusText != null) {
                            // For example, with the title "Song" showing, a stop blanks it. With
                            // the no_track text showing, that text stays.
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        }
                        break;

                    // updatePlayerUi rereads duration and position and posts the once-per-second
                    // updater for the track that just started.
                    case Playing:
                        // Update the seek bar
                        updatePlayerUi();

                        // Set the playing icon
                        updatePlayPauseButtons(true);

                        // Stop blinking
                        stopBlinking();
                        break;

                    // Paused keeps the bar and the time where they are, and the blink marks the
                    // time as paused.
                    case Paused:
                        // Set the pause icon
                        updatePlayPauseButtons(false);

                        // Start blinking
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update the track list view
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // syncCache cancels a running sync before starting another, so quick state changes
                // leave a single task doing the work.
                syncCache();
            } else if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED is dropped while seekBar is null, that is before updatePlayerUi
                // has run or after onStop.
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra gives 0, which shows as the start of the
                    // track.
                    int position = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update UI with now playing text
                String nowPlayingText = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is blanked while the
                // service is stopped and a title other than no_track is showing, matching the
                // Stopped case above.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitleText(nowPlayingText);
            } else if ("com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action)) {
                // Update the status text with the error
                String errorText = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (errorText != null) {
                    setTrackTitleText(errorText);
                }
            }
        }
    }

    /**
     * Broadcast receiver that receives audio cache service intents.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Set ringtone receiver.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean processed = false;

            if (!processed) {
                // Ringtone set notification
                processed = "com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET".equals(action);
            }

            if (!processed) {
                // Ringtone error notification
                processed = "com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Broadcast receiver that receives playlist manager service intents.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The processed flag chains the checks: once one action matches, the later checks are
            // skipped.
            String action = intent.getAction();
            boolean processed = false;

            if (!processed) {
                // Playlist loaded notification
                if ("com.galrotia.lagupramukalengkap.Audio219506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    // Playing this playlist?
                    boolean isPlayingThisPlaylist = true;
                    // This check must run before playlist is replaced below; afterwards the
                    // comparison would be against the new playlist. A service without a playlist
                    // counts as playing this one.
                    if (audioService == null) {
                        // Without a service there is nothing to hand the playlist to, so the
                        // setPlaylist step below is skipped.
                        isPlayingThisPlaylist = false;
                    } else {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            if (!servicePlaylist.isSameAs(playlist)) {
                                // Service is using another playlist, don't roll it back
                                isPlayingThisPlaylist = false;
                            }
                        }
                    }

                    // Save the repeat and shuffle mode from the current playlist
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    // Both modes are read from preferences before playlist is replaced. These are
                    // the same values the icons and menu checkmarks use.
                    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                    // Set the current playlist
                    Playlist currentPlaylist = Audio219506_PlaylistManager.getCurrentPlaylist();
                    // The loaded playlist takes the user's saved modes, not the ones stored with
                    // it. A null result from the manager leaves the current playlist and views
                    // unchanged.
                    if (currentPlaylist != null) {
                        // Assigned before syncServicePlaylist runs, so inside it both playlist and
                        // the argument refer to this new object.
                        playlist = currentPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        // Sync the service's playlist with the loaded one
                        syncServicePlaylist(playlist);

                        // Update the track view and mode icons
                        refreshTrackList();
                        // The icons come from the same saved modes just copied into the playlist,
                        // so the bar agrees with the list.
                        updateShuffleIcon(getSavedShuffleMode());
                        updateRepeatIcon(getSavedRepeatMode());

                        // Save it, in case
                        savePlaylist();

                        // The service receives the playlist only when it was idle or already on
                        // this one. A service playing another playlist keeps it.
                        if (isPlayingThisPlaylist) {
                            // Bind the player to the service
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }

                        // updatePlayerUi now tests the service against the new playlist and
                        // enables or disables the seek bar to match.
                        updatePlayerUi();

                        if (audioService != null) {
                            // This calls the method, not the local flag of the same name, so the
                            // service is tested against the newly loaded playlist.
                            if (isPlayingThisPlaylist()) {
                                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                    startBlinking();
                                }
                            }
                        }
                    }

                    processed = true;
                }
            }

            if (!processed) {
                // Playlist not loaded notification
                if ("com.galrotia.lagupramukalengkap.Audio219506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // Nothing usable was saved, so the playlist is rebuilt from the resources. The
                    // refresh indicator stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING
                    // status stops it.
                    expandPlaylist();

                    processed = true;
                }
            }

            if (!processed) {
                // Playlist expanded notification
                if ("com.galrotia.lagupramukalengkap.Audio219506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Playing this playlist?
                    boolean isPlayingThisPlaylist = true;
                    // As in the loaded case, this must run before playlist is replaced.
                    if (audioService == null) {
                        isPlayingThisPlaylist = false;
                    } else {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            if (!servicePlaylist.isSameAs(playlist)) {
                                // Service is using another playlist, don't roll it back
                                isPlayingThisPlaylist = false;
                            }
                        }
                    }

                    // Save the repeat and shuffle mode from the current playlist
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                    // Set the current playlist
                    Playlist currentPlaylist = Audio219506_PlaylistManager.getCurrentPlaylist();
                    // The same replacement and hand-over as the loaded case, but without
                    // savePlaylist, updatePlayerUi or the blink check.
                    if (currentPlaylist != null) {
                        playlist = currentPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        // Sync the service's playlist with the expanded one
                        syncServicePlaylist(playlist);

                        // Update the track view and mode icons
                        refreshTrackList();
                        updateShuffleIcon(getSavedShuffleMode());
                        updateRepeatIcon(getSavedRepeatMode());

                        // No save is started here, because the expand request already asks the
                        // manager to save after expanding.
                        if (isPlayingThisPlaylist) {
                            // Bind the player to the service
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }

                    // This runs even when the manager returned no playlist, so the indicator does
                    // not stay on after an expand finishes.
                    stopRefreshProgress();

                    processed = true;
                }
            }

            if (!processed) {
                // Playlist saved notification
                processed = "com.galrotia.lagupramukalengkap.Audio219506.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
            }

            if (!processed) {
                // Playlist error notification
                processed = "com.galrotia.lagupramukalengkap.Audio219506.PlaylistManager.broadcast.ERROR".equals(action);

                if (processed) {
                    // An error status does not change the track title.
                    String statusName = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        // valueOf throws on a status name it does not know. ERROR_SAVING and
                        // ERROR_LOADING are recognized but change nothing on screen.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_EXPANDING:
                                // Stop the refresh progress indicator
                                stopRefreshProgress();
                                break;

                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the life of the activity. onStart registers the receivers with it and onStop
        // unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio219506_activity_title);

        // Get the media player control stub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // A layout without the stub has no control bar. Every control lookup below is null-checked
        // for that case.
        if (stub != null) {
            // The controls used below exist only after this inflate replaces the stub with
            // music_controls.
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the ID from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);

            // A null result hides the stub. The control lookups below then find nothing and are
            // skipped by their null checks.
            View inflated = stub.inflate();
            if (inflated == null) {
                // Inflating failed
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached here and reused by updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // Play and pause both route to onClick, which tells them apart by view ID.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev and next
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        // Previous and next are not cached in fields. onClick tells them apart by view ID.
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Shuffle and repeat buttons
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Shuffle and repeat taps also go to onClick, which toggles shuffle or cycles repeat
            // through the saved mode.
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view. It is used without a null check here and in
        // several handlers.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter contents do not change its own size,
        // so swapping playlists does not relayout its parent.
        trackList.setHasFixedSize(true);

        // Kept in a field so refreshTrackList can scroll to the saved index and savePlaybackState
        // can read the first fully visible row.
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // -1 marks the color as not yet resolved.
        if (defaultAccentColor == -1) {
            // The accent color is later passed to AppColors.getName for the share text fallback.
            defaultAccentColor = AppColors.getAccentColor(this);
        }

        // Get the track info state
        boolean gettingTrackInfo = false;
        // A restored bundle carries the keys that onSaveInstanceState wrote, so track info, status
        // text and the refresh flags come back here.
        if (savedInstanceState != null) {
            // Check to see if the track info dialog is being shown
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open info dialog counts as a lookup too, so the reload below passes a maximum age
            // of 0.
            gettingTrackInfo = showingTrackInfo;

            // Don't use the bad HTML page
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Are we getting track info now?
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            // Get the track info state
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            // All six texts come back even when no dialog is open. onPrepareDialog shows them only
            // while showingTrackInfo is set.
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Track info scroll position
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Status
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title this early also sets statusText, which updatePlayerUi checks
            // before it replaces the title with the service's text.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // Progress refresh indicator in options menu
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // needRefreshAction decides whether onCreateOptionsMenu keeps the refresh entry.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // This saved value is kept only while the manager is busy. Otherwise it is recomputed
            // below.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        // AutoPlayTrack names an index to play once both the playlist and the service are ready.
        // -1 means none.
        if (intent != null) {
            // Custom player and track arguments
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            // Check to see if this activity was started from a notification
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // If this is the first time the activity is being launched, start the player
        shouldAutoPlay = ((savedInstanceState == null) && !fromNotification);

        // While the manager is still loading or expanding, no new request is sent; the running
        // request's broadcast fills in the playlist. After a restore, the saved expandable flag is
        // kept.
        if (!Audio219506_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable looks at the track types and files arrays. An expandable list is filled
            // through the manager, so playlist stays null until its broadcast arrives.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio219506_track_types, R.array.Audio219506_track_files);
            if (playlistExpandable) {
                // Allow PlaylistManager to show the refresh progress indicator
                needRefreshAction = true;

                // Load the playlist
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 24 * 60 * 60 * 1000L : 0L;
                // The one-day age is 24 * 60 * 60 * 1000 = 86,400,000 ms. With the track info
                // dialog open or loading, 0 is passed instead.
                loadPlaylist(maxAge);
            } else {
                // Create a playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A fixed-track playlist is built synchronously from the four resource arrays. It
                // uses the same id that expandPlaylist uses.
                expander.id = "Audio219506/playlist_698021_495624_219506";
                // fromResources takes the files, titles, descriptions and types arrays in that
                // order. expandPlaylist sends the same four IDs to the manager.
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio219506_track_files,
                        R.array.Audio219506_track_titles,
                        R.array.Audio219506_track_descriptions,
                        R.array.Audio219506_track_types);
                // The modes come from preferences, the same source as the icons and menu
                // checkmarks.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                loaded.ownerClassName = getClass().getName();
                // refreshTrackList below gives the built playlist to the adapter.
                playlist = loaded.build();

                // The service is not connected yet, so the autoplay step in refreshTrackList
                // returns early and onServiceConnected plays instead.
                refreshTrackList();
            }
        } else {
            // Without a saved bundle the flags are computed here. After a restore the saved values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio219506_track_types, R.array.Audio219506_track_files);
                // The refresh entry is kept exactly when the list is expandable.
                needRefreshAction = playlistExpandable;
            }

            // Playlist is being processed - wait for it to finish
            if (Audio219506_PlaylistManager.isExpanding(this)) {
                // Show the refresh progress indicator
                startRefreshProgress();
            }
        }

        // The volume will be controlled while in the app based on the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same banner load.
        AdHelper.loadBanner(this, layout);

        // Get display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's foreground color until onToolbarSwatchReady delivers a
        // swatch.
        applyToolbarColors(-1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions match no track, so they are dropped.
        if (position < 0) {
            return;
        }

        // Play it
        playTrack(position);

        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Group IDs select the action and the item ID carries the track position.
        // onContextItemSelected relies on both, so these numbers must match its cases. Groups 1 to
        // 3 also serve as permission request codes.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            // Set the header
            AudioItem item = playlist.getItem(position);
            // A missing item still gets a menu, under the generic audio_context_menu_title header,
            // with only the sound and share entries.
            if (item != null) {
                // Display the item text in the header
                contextMenu.setHeaderTitle(item.title);

                // The track info entry needs the item, so it is added only in this branch. Group 6
                // leads onContextItemSelected to the info dialog.
                contextMenu.add(6,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add menu items
            if (ringtoneEnabled && hasTelephony()) {
                // The ringtone entry needs a phone radio. hasTelephony treats a missing telephony
                // service as present.
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            // The notification, alarm and share entries depend only on their flags, which are all
            // initialized to true.
            if (notificationSoundEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns the activity title (used in analytics).
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string resource that onCreate sets as the toolbar title.
        return getString(R.string.Audio219506_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int detailColor) {
        // -1 means no background color was found. The controls keep their color, but the detail
        // color is still applied.
        if (backgroundColor != -1) {
            // Kept in toolbarColor. The control bar below takes the same background.
            toolbarColor = backgroundColor;

            // This finds the control layout only if its inflated root carries this ID. Otherwise
            // the background is left unchanged.
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Called even when the background is -1, so the detail color always reaches the icons and
        // texts.
        applyToolbarColors(detailColor);
    }

    /**
     * Creates the main view for this class.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the correct toolbar colors.
     *
     * @param detailColor The color to theme details based on, or -1 to use the toolbar theme.
     */
    private void applyToolbarColors(int detailColor) {
        // With -1 the foreground of the toolbar theme is used. If that theme attribute is not set,
        // activeColor keeps its previous value.
        if (detailColor == -1) {
            // Apply the toolbar theme
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // The chained assignment stores the theme's text color both in activeColor and in
                // the parameter.
                activeColor = detailColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
            }
        } else {
            // A given detail color is used as is for all active controls.
            activeColor = detailColor;
        }

        // Shuffle and repeat start dimmed, and the icon updates switch them to activeColor when a
        // mode is on. Without the theme attribute they stay at activeColor.
        inactiveColor = activeColor;
        // The theme is resolved again for the secondary text color, with activeColor passed as the
        // second argument.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarTheme), activeColor);
        }

        // Each view is looked up on every call, so the colors apply to whatever control layout is
        // inflated now.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps each icon's shape and replaces its color with the tint.
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, so both cases redo their work each time, not
        // only when the dialog is first created.
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                {
                    // This runs each time the dialog is shown. Nothing is filled in once the user
                    // has closed it, or before onCreateDialog has built the view.
                    if (!showingTrackInfo || (trackInfoView == null)) {
                        return;
                    }

                    // The title always shows, with track_has_no_title for null or empty text,
                    // unlike the sections below.
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text;
                        // Each section below is hidden, together with its heading and line, when
                        // its text is null or empty, so missing fields leave no empty rows.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(text);
                    }

                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // For example, artist "" hides the heading, line and text, while artist "A"
                    // shows all three with A.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);

                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);

                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);

                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // ShoutCast info
                    View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    // The shoutcast section shows the status and listener lines that showTrackInfo
                    // builds from a stream result.
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastText != null) {
                            shoutCastText.setText(trackInfoShoutcast);

                            shoutCastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.GONE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.GONE);
                        }
                        if (shoutCastText != null) {
                            shoutCastText.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);

                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its new
                                // text. Scrolling earlier would be limited by the old content
                                // height. The scroll is only restored when a description is shown.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        // trackInfoScrollY is read when the post runs, so the
                                        // value current at layout time is used.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO_ID:
                {
                    // pendingTrackInfoItem must be set before showDialog. Live streams fetch
                    // metadata by URI, assets read an asset descriptor, and everything else reads
                    // the file at the item's URI.
                    final AudioItem item = pendingTrackInfoItem;
                    if (item != null) {
                        if (item.type.isLiveStream()) {
                            // A live stream whose URI equals lastBadHtml skips the fetch and shows
                            // the basic info at once.
                            if (isNewHtml(item.uri)) {
                                pendingTrackInfoItem = item;

                                // The listener gets this activity and the item. trackInfoLoader
                                // keeps the task so that the cancel listener and onDestroy can
                                // stop it.
                                MetadataFetchTask task = new MetadataFetchTask(new PlaylistLoadListener(this, item));
                                trackInfoLoader = task;
                                // The stream's URI is the task's only argument.
                                task.execute(new String[] { item.uri });
                            } else {
                                // Remove the loading dialog and show basic info
                                showTrackInfo(item, TrackResult.empty());
                            }
                            // Live streams never reach the asset or file readers below.
                            return;
                        }

                        pendingTrackInfoItem = item;

                        // One callback serves both the asset task and the file task.
                        TrackInfoCallback listener = new PlaylistLoadedCallback(this, item);

                        if (item.isAsset()) {
                            // Read the metadata from the bundled asset
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            trackInfoLoader = task;
                            try {
                                String file = item.uri;
                                // A missing playlist gives a null folder, so the bare file name is
                                // opened.
                                String folder = (playlist != null) ? playlist.folder : null;
                                // A non-empty folder is prefixed. For example, folder "songs" and
                                // file "a.mp3" open "songs/a.mp3". With a null or empty folder,
                                // the file name is used as is.
                                String path = (folder != null) && !"".equals(folder) ? folder + "/" + file : file;
                                // AssetManager.openFd throws for an asset stored compressed in the
                                // package, which ends in the catch below.
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            } catch (IOException e) {
                                // openFd failed, so no loader exists. The basic info is posted so
                                // it shows after this prepare call returns.
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new PlaylistLoadRunnable(this, item));
                                }
                            }
                            return;
                        }

                        // Items that are neither live streams nor assets are read from item.uri as
                        // given.
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoLoader = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }

                    // With no pending item there is nothing to load. The dialog is removed, with a
                    // failure toast, in a posted runnable because it is still being prepared in this call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                                Toast.makeText(Audio219506.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // The view is kept so onPrepareDialog and onSaveInstanceState can reach its
                    // fields and scroll view.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info,
                            null);
                    // The activity keeps managed dialogs after creating them, so this is built
                    // once and onPrepareDialog refills it until removeDialog is called.
                    return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onPrepareDialog from refilling the
                                // dialog, and the saved state no longer reports it as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                }

            case DIALOG_GETTING_TRACK_INFO_ID:
                {
                    // The progress dialog shows a spinner and no progress value.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the dialog, for example with the back key, stops the loader and
                    // drops the dialog, so the next showDialog creates a fresh one.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancel loading
                            if (trackInfoLoader != null) {
                                // cancel(true) allows the worker thread to be interrupted. The
                                // field is then cleared so onDestroy does not cancel the task
                                // again.
                                trackInfoLoader.cancel(true);
                                trackInfoLoader = null;
                                pendingTrackInfoItem = null;

                                removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
                            }
                        }
                    });

                    return progressDialog;
                }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Checks to see if the specified HTML differs from the last bad HTML.
     *
     * @param html The HTML to check.
     */
    private boolean isNewHtml(final String html) {
        // Callers pass a track URI here. A null value always counts as not new.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Removes the "Getting track info" dialog and shows track info.
     *
     * @param item The item which the track info dialog is for.
     * @param trackResult The track result.
     */
    /**
     * Ends the track info lookup.
     */
    void resetTrackInfo() {
        // Clears the same two fields that showTrackInfo clears before posting its dialog work.
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Turns the track info texts that are not set into empty ones.
     */
    void updateTrackInfoTextdata() {
        // Each field keeps its text and only null becomes an empty string, so the null-or-empty
        // tests in onPrepareDialog give the same result either way.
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
    void prepareTrackInfoDialog() {
        // Zero makes the posted scroll in onPrepareDialog go to the top of the dialog.
        trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
        // These are cleared at once on the calling thread. The dialog work is posted to the
        // handler so it runs on the UI thread, whatever thread delivered the result.
        trackInfoLoader = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the loading dialog and show track info
                    removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

                    // TrackResult.empty() is compared by reference. Only a non-empty result adds
                    // the current song and the listener lines.
                    if ((trackResult != null) && (trackResult != TrackResult.empty())) {
                        // The platform line separator, a single newline on Android.
                        String eol = System.getProperty("line.separator");

                        // The item's title is the base, and a non-empty song title from the result
                        // is appended to it.
                        trackInfoTitle = item.title;
                        // For example, title "Radio" and current song "Tune" give "Radio", two
                        // line separators, then "Tune".
                        if (trackResult.getSongTitle().length() > 0) {
                            trackInfoTitle += eol;
                            trackInfoTitle += eol;
                            trackInfoTitle += trackResult.getSongTitle();
                        }

                        StringBuilder shoutcastBuilder = new StringBuilder();
                        // A status of 0 reads as offline and any other value as online.
                        shoutcastBuilder.append(getString((trackResult.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcastBuilder.append(eol);
                        // For example, status 1, listeners 5 current and 3 unique, peak 9, max 100
                        // and bitrate 128 give five lines: online, a line with 5 and 3, then lines
                        // with 9, 100 and 128.
                        shoutcastBuilder.append(getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners));
                        shoutcastBuilder.append(eol);
                        shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, trackResult.peakListeners));
                        shoutcastBuilder.append(eol);
                        shoutcastBuilder.append(getString(R.string.metadata_max_listeners, trackResult.maxListeners));
                        shoutcastBuilder.append(eol);
                        shoutcastBuilder.append(getString(R.string.metadata_bitrate, trackResult.bitrate));

                        trackInfoShoutcast = shoutcastBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        // An empty or missing result clears the shoutcast text, so that section
                        // hides.
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so those sections stay hidden
                    // in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the item on both branches.
                    trackInfoDescription = item.description;
                    // Reset so each new result opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog runs onPrepareDialog, which copies these fields into the view.
                    showDialog(DIALOG_TRACK_INFO_ID);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Expands the current playlist.
     */
    private void expandPlaylist() {
        // The application context supplies the component. The manager reads the four resource IDs
        // and the file name from the extras.
        Intent expandIntent = new Intent(PLAYLIST_MANAGER_EXPAND_ACTION,
                null, getApplicationContext(), Audio219506_PlaylistManager.class);

        // Create a playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio219506/playlist_698021_495624_219506";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager receives a playlist built without the resource tracks. It carries this
        // screen's id, modes and owner before the expand starts.
        Audio219506_PlaylistManager.setCurrentPlaylist(expander.build());

        // Pass component keys
        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio219506_track_files);
        // The manager receives resource IDs, not strings, and reads the arrays itself.
        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio219506_track_titles);
        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio219506_track_descriptions);
        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio219506_track_types);

        // Pass a playlist file
        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219506_playlist.json");

        // Pass save access flag
        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service
        startService(expandIntent);

        // Show the refresh progress indicator
        startRefreshProgress();
    }

    /**
     * Loads the current playlist.
     *
     * @param maxAge The maximum age in milliseconds of the saved playlist.
     */
    private void loadPlaylist(final long maxAge) {
        // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
        // PlaylistManagerReceiver; the latter falls back to expandPlaylist.
        Intent loadIntent = new Intent(PLAYLIST_MANAGER_LOAD_ACTION,
                null, this, Audio219506_PlaylistManager.class);

        // Pass a playlist file
        loadIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219506_playlist.json");

        // Pass maximum age
        loadIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        // Start the service
        startService(loadIntent);
    }

    /**
     * Refreshes the track list.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            // View not initialized
            return;
        }

        // The adapter is created on the first call. Later calls only swap its playlist.
        if (trackList.getAdapter() == null) {
            // Set the adapter
            PlaylistAdapter playlistAdapter =
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219506);
            // The adapter receives this activity three times: as context, as item click listener
            // and as context menu listener.
            trackList.setAdapter(playlistAdapter);
        } else {
            // Update the adapter
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll the list to the saved position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // This per-activity preference file holds the index saved by savePlaybackState in
            // onPause. It is 0 when nothing was saved.
            int listVisiblePosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listVisiblePosition);
            }
        }

        // With no playlist the autoplay request stays in place for a later call.
        if (playlist == null) {
            return;
        }

        // Without a service, the autoplay request stays pending for onServiceConnected.
        if (audioService == null) {
            return;
        }

        // See if we were waiting on the playlist
        if (autoPlayTrackIndex >= 0) {
            // Play the specified track, if the service isn't already running.
            Playlist currentPlaylist = audioService.getPlaylist();
            // For example, with autoPlayTrackIndex 3 and the service paused on another playlist,
            // track 3 plays and the index becomes -1. With the service already playing, nothing
            // plays, but -1 is still stored.
            boolean servicePlaylistMatches = playlist.isSameAs(currentPlaylist);
            // Autoplay never interrupts playback. It runs only when the service is stopped, or
            // paused on another playlist, and the requested index is dropped either way.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !servicePlaylistMatches)) {
                // Play it
                playTrack(autoPlayTrackIndex);
            }

            // The branch falls through to clear shouldAutoPlay too, so an explicit index also
            // cancels the play-first-track request.
            autoPlayTrackIndex = -1;
        } else if (shouldAutoPlay) {
            // Auto-play, if the service isn't already running.
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean servicePlaylistMatches = playlist.isSameAs(currentPlaylist);
            // Same rule as above, starting at the first track.
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !servicePlaylistMatches)) {
                // Play it
                playTrack(0);
            }
        } else {
            // Nothing was pending, so shouldAutoPlay is left as it is.
            return;
        }

        // Block autoPlay on next call
        shouldAutoPlay = false;
    }

    /**
     * Starts blinking the current time text.
     */
    /**
     * Starts a CacheSyncTask that brings the cache states of the list up to date.
     */
    private void syncCache() {
        // Only one sync is wanted at a time, so the previous task is cancelled, with interruption
        // allowed, before a new one starts.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        // AsyncTask.execute uses a serial executor by default, so a new sync starts after the
        // cancelled one returns.
        cacheSyncTask.execute();
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            // Each tick runs the Runnable given to BlinkController above, which toggles the time
            // view.
            blinkTimer.start();
        }
    }

    /**
     * Stops blinking the current time text.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            // The timer is stopped only when the time view exists, and the view is then left
            // visible.
            if (currentTimeView != null) {
                blinkTimer.stop();

                // Show the text
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Starts the refresh indicator, or defers it until the menu exists.
     */
    private void startRefreshProgress() {
        // Before onCreateOptionsMenu runs there is no menu item, so the request is remembered and
        // replayed there. The flag is also kept in the saved state.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            // Cleared because the indicator now shows. onSaveInstanceState stores the flag so a
            // recreated activity can replay it.
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the refresh indicator.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // The flag is cleared even without a menu item, so a pending start is not replayed later.
        startProgressWhenReady = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The entries handled below are found by ID in this menu resource.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareShowAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // With shareShowAsAction false, the share entry is removed from the menu entirely.
            menu.removeItem(R.id.share);
        }

        // Only an expandable playlist keeps the refresh entry. Otherwise refreshMenuItem is null
        // and the progress calls only track the flag.
        if (needRefreshAction) {
            // findItem returns null if the menu has no refresh entry. The progress calls then
            // track only the flag.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a start requested before the menu existed, for example one from onCreate
            // while the manager was expanding.
            if (startProgressWhenReady) {
                // Refresh is in progress
                startRefreshProgress();
            }
        } else {
            // Remove the refresh entry
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the checkmarks
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleSubmenu = shuffle.getSubMenu();
            if (shuffleSubmenu != null) {
                // Preferences drive the checkmarks, the same source the shuffle and repeat icons
                // use.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Any mode other than SEQUENTIAL checks the "on" entry.
                MenuItem selectedItem = shuffleSubmenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                                                                                    : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatSubmenu = repeat.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                int selectedId;
                switch (repeatMode) {
                    // default falls through to OFF, so an unexpected mode checks "off".
                    default:
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem selectedItem = repeatSubmenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.stop:
                // Stop the player
                if (audioService != null) {
                    // The stop action string comes from the service, and the intent targets the
                    // service's runtime class.
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

                // Stop is consumed even without a service, in which case nothing is sent.
                processed = true;
                break;

            case R.id.share:
                {
                    // The share text falls back in order: the service's now-playing text, plus the
                    // stream URI for a radio station; then the playlist's current item; then the
                    // app's display name.
                    String listeningToText = "";
                    // hasTrack gates the service branch. A service without a track falls through
                    // to the playlist's current item.
                    if ((audioService != null) && audioService.hasTrack()) {
                        String itemText = audioService.getNowPlayingText();
                        if ((itemText != null) && (itemText.length() > 0)
                                && !itemText.equals(getString(R.string.no_track))) {
                            // The no_track text counts as no text, so the idle title is never
                            // shared.
                            listeningToText = getString(R.string.listening_to, itemText);
                        }

                        // Add the stream address for radio stations
                        AudioItem audioItem = audioService.getCurrentItem();
                        if ((audioItem != null) && audioItem.isRadioStation()) {
                            // For example, now-playing text "Station One" on a radio item with URI
                            // s gives the listening_to text, a space, then s.
                            if (listeningToText.length() > 0) {
                                listeningToText += " ";
                            }
                            listeningToText += audioItem.uri;
                        }
                    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        // This is used only when the service has no track. -1 means the playlist
                        // has no current item.
                        listeningToText = getListeningToText(playlist.getCurrentItem());
                    }

                    if (listeningToText.length() == 0) {
                        // Reached when neither source gave text, for example a non-radio item
                        // whose now-playing text is the no_track string.
                        listeningToText = getString(R.string.listening_to, AppColors.getName(this, defaultAccentColor));
                    }

                    // Let the user share the current track
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // Started without a chooser, so the system resolves the ACTION_SEND target.
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);

                    startActivity(shareIntent);

                    processed = true;
                }
                break;

            // Shuffle entries leave processed false, so the superclass also receives them and its
            // result is returned.
            case R.id.shuffle_mode_on:
                // A null message means menu changes show no toast.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat entries are handled only when a playlist exists. Otherwise they go to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    processed = true;
                }
                break;

            case R.id.refresh:
                // Save playback state on the UI thread.
                savePlaybackState();

                // Refresh the playlist
                expandPlaylist();

                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.goto_current_track:
                // This always answers with the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                processed = true;
                break;

            default:
                break;
        }

        if (!processed) {
            // Items this switch did not consume go to the superclass, and its answer is returned.
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // The loader is cancelled because its listener calls back into this activity through
        // showTrackInfo.
        if (trackInfoLoader != null) {
            // cancel(true) lets the worker thread be interrupted.
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        // Only the reference is dropped. The binding was released in onStop if it was held.
        audioService = null;

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !serviceBindRequested) {
            // Both flags are checked so repeated starts do not bind twice. onStop clears them
            // after unbinding.
            serviceBindRequested = true;

            // The START action with PLAYER_TYPE 0 is the bind intent. A bound service receives it
            // in onBind, not in onStartCommand.
            Intent intent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service when it is not running. The result arrives in
            // playerConnection.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the track cache; cacheConnection loads this screen's cache and syncs the list
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the audio service receiver
        if (audioServiceReceiver == null) {
            // The receivers are registered here and unregistered in onStop, so broadcasts sent
            // while stopped are missed. onRestart reloads an expandable playlist to make up for
            // this.
            IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
            // IntentFilter matching requires only that the intent's categories all be in the
            // filter, so broadcasts sent without a category still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Created only when none is registered, so back-to-back onStart calls do not register
            // it twice.
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Set up the ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Set up the playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219506.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219506.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219506.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the player
        updatePlayerUi();
    }

    /**
     * Updates the player UI from the service state.
     */
    private void updatePlayerUi() {
        // Looked up on every call because onStop drops the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Without the control layout there is no seek bar, and the whole update is skipped.
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Without a track, the bar is enabled but reset to 0, and the times and title are
                // left as they were.
                if (audioService.hasTrack()) {
                    // Change the max (in case recently changed)
                    int seekMax = audioService.getDuration();
                    // The max follows the current track's duration, so position and max use the
                    // service's units.
                    seekBar.setMax(seekMax);

                    // The title is replaced only when none is shown yet or it is the no_track
                    // text, so an error message from the service stays visible. playTrack clears
                    // trackTitleView to force a replacement.
                    if ((trackTitleView == null) ||
                        (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track)))) {
                        // Update the status
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // Update the seek bar
                    int position = audioService.getPosition();
                    String currentTimeString;
                    // -1 from the service means no position, so the bar and text show the start.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        currentTimeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);

                        currentTimeString = "0:00";
                    }
                    setCurrentTimeText(currentTimeString);

                    // Update the total time text
                    int totalTime = audioService.getDuration();

                    String totalTimeString;
                    // A duration of -1 shows 0:00, the same rule as the position above.
                    if (totalTime != -1) {
                        totalTimeString = TimeFormatter.format(totalTime);
                    } else {
                        totalTimeString = "0:00";
                    }
                    setTotalTimeText(totalTimeString);

                    // Are we still playing?
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // Starts the once-per-second updater, which stops by itself when playback
                        // ends.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Handle seek bar changes
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress that the code sets is not sent back as a seek.
                        if (!fromUser) {
                            return;
                        }

                        if (audioService != null) {
                            // Update the player
                            if (isPlayingThisPlaylist()) {
                                // The time text follows the thumb even when another playlist is
                                // playing, but only this playlist's position is sent to the
                                // service.
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow isPlaying, so a paused or preparing service shows the play
                // button.
                boolean playlistPlaying = audioService.isPlaying();
                updatePlayPauseButtons(playlistPlaying);
            } else {
                // With no service, or another playlist playing, the bar is disabled and the bar
                // shows the idle no_track state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                stopBlinking();

                // The rows repaint so they redraw against the idle bar state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the current playlist.
     */
    private void savePlaylist() {
        // The save runs in the manager service. If it answers, PLAYLIST_SAVED only ends the
        // receiver's chain and ERROR_SAVING changes nothing on screen.
        Intent intent = new Intent(PLAYLIST_MANAGER_SAVE_ACTION, null, this, Audio219506_PlaylistManager.class);
        // The same file name as in loadPlaylist and expandPlaylist, so all three work on one saved
        // file.
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219506_playlist.json");

        // Pass the playlist and start the service
        Audio219506_PlaylistManager.setCurrentPlaylist(playlist);
        // The playlist is handed over through the manager's static setter before the save request
        // is sent. The intent carries only the file name.
        startService(intent);
    }

    private void setCurrentTimeText(String currentTimeString) {
        // Looked up on first use and then kept. onStop does not clear it, unlike the title view
        // and the seek bar.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    private void setTotalTimeText(String totalTimeString) {
        // The same lazy lookup as for the current time view.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    private void updatePlayPauseButtons(boolean on) {
        // The pause button shows only while this playlist is playing. Exactly one of the two
        // buttons is visible.
        final boolean visible = on && isPlayingThisPlaylist();

        // Looked up again only if onCreate found no button.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitleText(String title) {
        // statusText is kept even when the view is not found, so it reaches the saved state and
        // later comparisons.
        statusText = title;
        // Cached. playTrack and onStop set it to null, so the next call looks the view up again.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            // Play, pause and stop send the service's own action strings to its class through
            // startService.
            if (id == R.id.play) {
                // Play, pause and stop do nothing until the service is connected.
                if (audioService == null) {
                    return;
                }
                // Bind the player to the service
                audioService.setPlaylist(playlist);
                // Play always hands this playlist to the service first, so tapping play here takes
                // the service over from another screen's playlist.
                audioService.startPosition = 0;

                // Play it
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // The play intent carries the playlist's current index, or 0 without a playlist.
                // The playlist itself was handed over just above.
                intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                // PLAYER_TYPE 0 matches the value sent when binding in onStart.
                intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);

                startService(intent);

                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
            } else if (id == R.id.pause) {
                if (audioService == null) {
                    return;
                }

                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                // Pause is sent whatever playlist the service is on.
                startService(intent);
            } else if (id == R.id.stop) {
                if (audioService == null) {
                    return;
                }

                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (id == R.id.prev) {
                // If the service is on another playlist, prev and next only move this playlist's
                // cursor and repaint the rows. Nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    // isPlayingThisPlaylist already rules out a null service here.
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    // Update the view
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Without a playlist there is nothing to move, so the user gets a toast
                    // instead.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Update the view
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle the shuffle mode
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with its own toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // The toast text states the mode after the toggle.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle the repeat mode
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF:
                        // For example, from OFF a tap sets ONE_TRACK and shows
                        // repeating_current_song. Two more taps return to OFF.
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        // An unexpected mode leaves everything unchanged and shows no toast.
                        break;
                }
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE only changes the tint and keeps the drawable that is already set.
                case SHUFFLE:
                    shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode.
     *
     * @param shuffleMode The new shuffle mode.
     * @param message The message to show.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The steps run in this order: local playlist, service playlist, icon, preference, toast.
        // hasSameOrder below compares against the freshly shuffled local list.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The local playlist is reshuffled on every switch to SHUFFLE, even when it is already
            // shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist =
                (audioService != null) ? audioService.getPlaylist() : null;
        // No service, or a service without a playlist, leaves only the local playlist changed.
        if (servicePlaylist != null) {
            // The service copy always takes the new mode, even when the local playlist is missing.
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only when its order differs from the local one,
            // so a playlist object shared by both is not shuffled twice.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // Update the icon
        updateShuffleIcon(shuffleMode);

        // Save the state
        SharedPreferences preferences = getAudioActivityPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name. getSavedShuffleMode reads it back with valueOf, so renaming
                // a constant makes the stored value unreadable. commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and the toolbar button passes text, so only the button shows a
        // toast.
        if (message != null) {
            if (message.length() > 0) {
                // Show the new shuffle mode
                showToast(message);
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    // OFF and ALL_TRACKS share the plain repeat icon and differ only in tint.
                    // ONE_TRACK has its own icon.
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode.
     *
     * @param repeatMode The new Repeat mode.
     * @param message The message to show.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service's copy gets the mode through setRepeatMode, and the local playlist
            // through its field.
            audioService.setRepeatMode(repeatMode);
        }

        // Save the repeat mode in the current playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the icon
        updateRepeatIcon(repeatMode);

        // Save the state
        SharedPreferences preferences = getAudioActivityPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE by enum name. getSavedRepeatMode reads it back with
                // valueOf, and commit writes synchronously.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Null from the menu, so only the repeat button shows a toast.
        if (message != null) {
            if (message.length() > 0) {
                // Show the new repeat mode
                showToast(message);
            }
        }
    }

    /**
     * Shows a toast with the specified text.
     *
     * @param text The text to show.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                // A single Toast is reused, so quick taps on shuffle or repeat replace its text
                // instead of queuing messages.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding, because an expand saves
        // its own result.
        if (playlistExpandable) {
            // Save the existing playlist
            if (!Audio219506_PlaylistManager.isSavingOrExpanding(Audio219506.this)) {
                // savePlaylist hands this playlist to the manager and starts a save in the
                // manager's service.
                savePlaylist();
            }
        }

        // Stop the cache sync task
        if (cacheSyncTask != null) {
            // Stopped along with the activity because it reads the activity's fields in the
            // background.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            // unbindService does not call onServiceDisconnected, so the flag is cleared here.
            // cacheSession is cleared only on a disconnect.
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Disconnect player from service
        if (serviceBound) {
            // Both flags are cleared so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next lookup finds the current views.
        trackTitleView = null;
        seekBar = null;

        // Stop the refresh progress spinner
        stopRefreshProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. The stored action
        // continues only if access was granted and both pending values are still set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continue the pending request
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    setRingtoneWithStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                // User did not approve app to write settings
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        // Every result, including code 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the track position set in populateContextMenu. -1 marks an entry that
        // belongs to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 4 and 6 come from onCreateContextMenu. Groups 11 to 19 are handled here as
        // well.
        switch (item.getGroupId()) {
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is stored before showDialog so that onPrepareDialog can start
                        // the matching loader.
                        pendingTrackInfoItem = audioItem;
                        // onPrepareDialog for this ID picks the loader from the item's type.
                        showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                    }
                }
                return true;

            case 1: // Set ringtone
                // A disabled option still consumes the event, as every handled group returns true.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // Without write-settings access the system screen is shown first, and
                        // onActivityResult resumes the stored request.
                        setRingtoneWithStoragePermission(1, position);
                    } else {
                        // requestWriteSettingsPermission stores the group and position and asks
                        // the user before it opens the system screen.
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;

            case 2: // Set notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;

            case 3: // Set alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;

            case 4: // Share link
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningToText = getListeningToText(audioItem);
                            // getListeningToText always returns the formatted listening_to string,
                            // so this fallback applies only if that string formats to empty.
                            if (listeningToText.length() == 0) {
                                listeningToText = getString(R.string.listening_to, AppColors.getName(this, defaultAccentColor));
                            }

                            // Prepare share intent
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);

                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return true;

            case 11: // Download track and play it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Live streams and items that are not downloadable are ignored without a
                    // message.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator. With
                        // flags 0, a request for the same component and request code returns the
                        // existing PendingIntent with its old extras. Distinct codes keep each
                        // track's index and title.
                        int notificationId = IdGenerator.next();

                        // Intent that plays the track once it is downloaded
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent audioIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        audioIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            audioIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        audioIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio219506_PlaylistManager.getActionPrefix());
                        // An empty title is left out of the play intent.
                        if ((title != null) && !title.isEmpty()) {
                            audioIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", title);
                        }

                        // Add an intent loading the playlist
                        Intent managerIntent = Audio219506_PlaylistManager
                                .createLoadIntent(this, "Audio219506_playlist.json");
                        // The load intent gets its own PendingIntent with a second generated
                        // request code, so it does not collide with the play one.
                        audioIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                notificationId,
                                audioIntent,
                                0);
                        if (pendingIntent == null) {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG)
                                 .show();
                            // Returning true consumes the selection even though no download
                            // started.
                            return true;
                        }

                        // With a connected cache service the call is made directly. Otherwise the
                        // same request is sent as an intent carrying the URI and autoplay extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri,
                                                              false,
                                                              true,
                                                              pendingIntent);
                        } else {
                            Intent intent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
                            intent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        String eventName = getEventName();
                        String screenName = getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12: // Download with no autoplay
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            case 13: // Cancel download
                // Cancelling needs a connected cache service. Unlike download and delete, there is
                // no intent fallback.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            case 14: // Play track
            case 15: // Stream track
                {
                    // Groups 14 and 15 both go through playTrack, so the service receives the same
                    // play intent either way.
                    playTrack(position);

                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                }
                return true;

            case 16: // Pause
                // Pause and stop act on the service only for this playlist's current track; other
                // rows are left alone.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17: // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
                return true;

            case 18: // Rewind to the start
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // For the current track the service seeks to 0 and the cached position is
                    // reset. For any other track only the cached position is reset, which needs
                    // the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // seekTo(0) moves the playing track back to its start.
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);

                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19: // Delete downloaded track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                            // Without a connected cache service, the delete goes out as a DELETE
                            // intent carrying the URI, like the download fallback.
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Gets the automated name of the scheduled event.
     */
    private static String getEventName() {
        // This always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gets the text to use in the "Share" intent.
     *
     * @return The text to use in the "Share" intent.
     */
    private String getListeningToText(AudioItem item) {
        // For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)".
        // Radio stations add a space and the URI. Without a title the URI is used, and without
        // either the inner text is empty. The result always goes through the listening_to string.
        String nowPlayingText = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                // Start with the title
                String text = item.title;

                // An empty string counts as missing, the same as null.
                boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
                boolean hasYear = (item.year != null) && (item.year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    // Add artist, album and year, if applicable
                    text += " (";
                    if (hasArtist) {
                        text += item.artist;
                        if (hasAlbum) {
                            text += ", " + item.album;
                        }
                        if (hasYear) {
                            text += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        text += item.album;
                        if (hasYear) {
                            text += ", " + item.year;
                        }
                    } else if (hasYear) {
                        text += item.year;
                    }
                    text += ")";
                }

                // Add radio station
                if (item.isRadioStation()) {
                    // text starts with a non-empty title, so this check always passes and the
                    // space is always added.
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }

                nowPlayingText = text;
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Initiates playback of the specified track in the current play list.
     *
     * @param index The index of the track to play.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index moves before the lookup, even if no track is started below.
            playlist.setCurrentIndex(index);
        }

        AudioItem selectedItem = null;
        // The track list must have an adapter. With none, the index is moved but nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        if (adapter != null) {
            // The item is read from the adapter, which holds this playlist after refreshTrackList.
            // With no item or no service, nothing is sent.
            selectedItem = (AudioItem)adapter.getItem(index);
        }
        if (selectedItem != null) {
            if (audioService != null) {
                // The playlist handed over has just been moved to index, so its current item
                // agrees with the TRACK_INDEX extra.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                // Play it
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", index);
                startService(intent);

                // Cleared so that updatePlayerUi replaces the title with the new track's text.
                trackTitleView = null;
                // If the connection has dropped, the play intent is reused to bind again, and the
                // connection callback then refreshes the UI.
                if (!serviceBound) {
                    // Marked as requested so onStart does not issue a second bind while this one
                    // is pending.
                    serviceBindRequested = true;

                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update the player
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // The ad banner is refreshed only for expandable playlists.
            AdHelper.refresh();
            // Broadcasts are not received while stopped, so on return an expanded playlist is
            // expanded again. A saved one is reloaded with a one-day maximum age: 24 * 60 * 60 *
            // 1000 = 86,400,000 ms.
            PlaylistStatus status = Audio219506_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Refresh the playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist in case it changed
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Get the SharedPreferences object used to store the state.
     */
    private SharedPreferences getAudioActivityPrefs() {
        // The file name has no Audio219506 part, unlike the getPreferences file used for the list
        // position.
        return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Gets the saved repeat mode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioActivityPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // With prefs available the result is never null. The default is OFF, and valueOf
            // throws on an unknown stored name. The fallbacks below apply only without prefs.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                // Use the current playlist's settings
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    // Use the service's settings
                    repeatMode = audioService.getRepeatMode();
                } else {
                    // Use the default
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Gets the saved shuffle mode for the current screen.
     *
     * @return The saved shuffle mode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAudioActivityPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // Same rule as getSavedRepeatMode, with SEQUENTIAL as the default.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                // Use the current playlist's settings
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    // Use the service's settings
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    // Use the default
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the getting track info state
        if (pendingTrackInfoItem != null) {
            // Written only when set. onCreate treats its presence as a lookup in progress.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // Save the last bad HTML value
        outState.putString("LastBad7Html", lastBadHtml);

        // See if we're showing the track info dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The offset is captured only while the dialog is open. Otherwise no value is
                // written and onCreate reads 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save flags
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        // Both flags let onCreate restore the refresh indicator and the menu's refresh entry after
        // recreation.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save the "expandable" flag
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status
        outState.putString("StatusText", statusText);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the playback state
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Hands the given playlist to the service, keeping the service's
     * current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Used when a reloaded or expanded playlist arrives, to keep the service on its current
        // track. If the service playlist neither matches the current one nor is the same playlist
        // as the new one, the method returns and the service keeps what it has.
        if ((audioService != null) && (newPlaylist != null)) {
            // A service without a playlist skips the index matching and the playback-state copy.
            // Only the hand-over below runs.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // matches is given the current playlist, which both callers have already set to
                // newPlaylist.
                if (!servicePlaylist.matches((Object)playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is used only when the item at that index is the
                    // service's current item. Otherwise the current item is searched for in the
                    // new playlist, first by equality and then by URI. An index that is not valid
                    // in the new playlist leaves the new playlist's current index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, service index 4 whose item is the service's current item keeps
                    // 4. If item 4 differs, the current item is looked up in the new list, say at
                    // 7, and 7 is used.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            // This hand-over also runs when the service has no playlist at all.
            audioService.setPlaylist(newPlaylist);
            // startPosition is reset with every hand-over, as in the other places this class calls
            // setPlaylist.
            audioService.startPosition = 0;
        }
    }

    /**
     * Returns whether the downloaded copy of a cached file exists.
     *
     * @param cacheFile The cache file name.
     */
    private boolean isCachedFileAvailable(String cacheFile) {
        // Returns false without a cache service or with a null or empty name. Otherwise the file's
        // existence on disk decides.
        return (audioCacheService != null) && (cacheFile != null) && (cacheFile.length() > 0)
                && new File(audioCacheService.getFilePath(cacheFile)).exists();
    }

    /**
     * Sets the ringtone, notification or alarm sound once storage
     * permission has been granted, or requests it.
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param position the position of the item in the current playlist
     */
    private void setRingtoneWithStoragePermission(int requestCode, int position) {
        // Save the command
        pendingRequestCode = requestCode;
        // The request is stored first so the permission callbacks can finish it later.
        pendingRequestArg = position;

        // See if we have permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener r = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button requests the permission with pendingRequestCode,
                        // which is 1 to 3 here, so onRequestPermissionsResult maps it back to the
                        // sound type. Any other button, or cancelling, drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Start the permission request
                                ActivityCompat.requestPermissions(Audio219506.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener c = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };

                showPermissionDialog(message, r, c);
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
            // When a prompt is shown, the request stays pending, and onRequestPermissionsResult
            // finishes it with the stored position.
            return;
        }

        // Permission is already granted, so the action runs now and the pending request is
        // cleared.
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Erase the pending request
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Sets the ringtone for the specified track in the current playlist.
     *
     * @param position the position of the item in the current playlist
     * @param ringtoneType one of the {@code TYPE_} constants in RingtoneManager
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {

        // The checks run in this order, each with its own message: storage mounted, playlist
        // present, valid index, not a live stream, and a phone radio for the ringtone type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // isValidIndex guards getItem against positions outside the list.
        AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", item);
        // The playlist folder goes along with the item. It is the same folder that the asset
        // loader puts in front of file names.
        intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        // The receiver registered in onStart listens for this service's RINGTONE_SET and ERROR
        // actions.
        startService(intent);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as having telephony. Only PHONE_TYPE_NONE turns it
        // off.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only the three TYPE_ values are passed in this class.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Returns true if the app has permission to write settings.
     *
     * @return true if the app has permission to write settings, false otherwise.
     */
    private boolean canWriteSettings() {
        // Before Android 6.0, writing system settings needs no separate grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Settings.System.canWrite reflects the user's choice on the write-settings screen.
            return Settings.System.canWrite(this);
        } else {
            // Always true on pre-6.0 devices
            return true;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int requestArg) {
        // Save the command
        pendingRequestCode = requestCode;
        pendingRequestArg = requestArg;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener r = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system screen for this package. The result returns to
                        // onActivityResult with code 50.
                        intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener c = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };

        showPermissionDialog(message, r, c);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener r,
                                      DialogInterface.OnCancelListener c) {
        // The same listener handles both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, r)
            .setNegativeButton(android.R.string.cancel, r)
            .setOnCancelListener(c)
            .create()
            .show();
    }

    /**
     * Callback for the result from requesting permissions.
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 are the ones setRingtoneWithStoragePermission passes with the permission
        // request.
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which arrives when the request is interrupted,
                // counts as denied.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The stored position is used here. The pending request is cleared afterwards
                    // whatever the result, including for codes passed to the superclass.
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Erase pending request
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Saves the list scroll position and the playback state.
     */
    void savePlaybackState() {
        if (layoutManager != null) {
            int listVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so the top is stored instead.
            if (listVisiblePosition == -1) {
                listVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Save the scroll position and playlist play state
                    editor.putInt("listIndex", listVisiblePosition);
                    if (playlist != null) {
                        // The play state and current index are written only with a playlist.
                        // listIndex is written every time.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, before the caller continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns whether the service is playing this instance's playlist.
     *
     * @return true if the service is playing this instance's playlist, false otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        // Returns false without a service or a playlist.
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }
}
