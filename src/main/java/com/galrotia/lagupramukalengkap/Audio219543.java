/*
 * Runs one audio playlist screen: it shows the track list with transport buttons, a seek bar and
 * shuffle/repeat indicators, and hands playback to a bound AudioService. The playlist is built
 * straight from resource arrays, or, when Playlist.isExpandable says so, is loaded, expanded and
 * saved by the Audio219543_PlaylistManager service, which answers with local broadcasts to
 * PlaylistManagerReceiver. The `playlist`, `playerService` and `cacheService` fields are shared
 * state, filled in by the two ServiceConnections and by the receivers in whatever order they
 * arrive; onStart binds and registers, and onStop unbinds and unregisters in turn. A row's context
 * menu can set a track as a system sound after the permission flows, share it, download or delete
 * it through AudioCacheService, or show track info through dialogs 3 (progress) and 2 (result).
 * CacheSyncTask runs in the background and brings each row's cache state into line with the files
 * on disk and with what the player is doing.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so every user action on the list or the controls ends
 * up in a method of this class.
 */
public class Audio219543 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so all instances share one checker; isParentReachable asks it about this activity
     * using the "material" key.
     */
    private static AndromoActivity.ParentActivityChecker parentReachability = new AndromoActivity.ParentActivityChecker();
    /**
     * Vertical scroll offset of the track-info dialog's ScrollView. onSaveInstanceState captures
     * it while dialog 2 is showing, and onPrepareDialog posts a scroll back to it. Each new lookup
     * resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo texts are what dialog 2 shows. They are filled by showTrackInfoDialog or by
     * the tag callback in onPrepareDialog, written to the saved-state bundle and read back in
     * onCreate, so a recreated dialog shows the same data. A null or empty text hides its whole
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the context menu choice until the
     * result arrives or the lookup is cancelled. Because it is saved as a Parcelable, onCreate can
     * tell that a lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. Cancelling dialog 3 and onDestroy both cancel it; the result paths
     * null it through endTrackInfoLookup or directly.
     */
    TrackInfoTask pendingTask;
    /**
     * Last status-page value recorded as bad. isNewBadHtml compares against it, and it survives
     * recreation under the "LastBad7Html" key. It is volatile so reads on other threads see the
     * latest write.
     */
    volatile String lastBadHtml;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingConfig;
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    private int toolbarColor;
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;
    private Playlist playlist;
    /**
     * The context-menu type (1 ringtone, 2 notification, 3 alarm) and the row index waiting on a
     * permission answer. A value of -1 in either field means nothing is pending; every permission
     * outcome resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * seekBar and trackTitleView are looked up lazily and nulled in onStop, so after a restart
     * they are found again in the current layout.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Non-null only after onCreateOptionsMenu has run and only when needRefreshAction is set; the
     * refresh animation methods expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while dialog 2 should be shown. The dialog's OK button and its cancel listener clear
     * it, and onPrepareDialog skips filling the dialog when it is false.
     */
    boolean showingTrackInfo;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation that was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is found, and the flag is saved
     * across recreation.
     */
    private boolean progressPending;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays. It gates manager loading
     * in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Created on first use by showToast and then reused for every later message.
     */
    private Toast toast = null;
    /**
     * Accent colour resolved in onCreate while it is -1. The share paths pass it to
     * AppColors.getName when they build fallback text.
     */
    int themeColor = -1;
    /**
     * Tint for active controls (primaryColor) and inactive indicators (inactiveColor).
     * applyThemeColors overwrites both once the toolbar theme or the swatch colour is known.
     */
    private int primaryColor = -536870913;
    private int inactiveColor = -536870913;
    private ProgressTracker progressTracker;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set by serviceConnection and cleared in onDestroy. Almost every control path checks it for
     * null first, because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService playerService;
    /**
     * serviceBound becomes true on connection. serviceBindRequested is set as soon as bindService
     * is called, so onStart and playTrackAt do not bind twice while a connection is pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Tracks whether cacheConnection is connected, so onStart binds only once and onStop unbinds
     * only when bound.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * One-time autoplay requests. autoPlayTrack comes from the launching intent's "AutoPlayTrack"
     * extra, and autoPlayOnStart is set for a fresh launch that did not come from a notification.
     * Whichever of onServiceConnected or refreshPlaylistView finds both the playlist and the
     * service ready acts on them and clears them.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;
    /**
     * Switches for which context-menu entries are added and honoured. showShareAction decides
     * whether the share item stays in the toolbar.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * The visibility the blinker runnable applies next; each run flips it, so the time label
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Local broadcast manager used to register the audio, ringtone and playlist receivers in
     * onStart and unregister them in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private Audio219543.AudioServiceReceiver audioReceiver;
    private Audio219543.PlaylistManagerReceiver playlistReceiver;
    private Audio219543.SetRingtoneReceiver ringtoneReceiver;
    /**
     * Bound to the thread that constructs the activity. showTrackInfoDialog and the lookup
     * fallbacks post through it so that dialog work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * At most one cache sync runs at a time; syncCache and onStop cancel the previous task.
     */
    private Audio219543.CacheSyncTask cacheSyncTask;
    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with this
     * screen's, refreshes the controls and carries out any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object. The later steps check
            // playerService for null before using it.
            Audio219543.this.playerService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Audio219543.this.serviceBound = true;
            // The controls are refreshed first, so the seek bar, times and buttons reflect the
            // service before any playlist swap or autoplay.
            Audio219543.this.refreshPlayerUi();
            // If the service is paused on this screen's list, the time label starts blinking
            // straight away, just as a Paused broadcast would make it blink.
            if(Audio219543.this.playerService != null && Audio219543.this.isPlayingCurrentPlaylist() && Audio219543.this.playerService.getState() == AudioService.PlaybackState.Paused && Audio219543.this.blinker != null) {
                Audio219543.this.blinker.start();
            }

            if(Audio219543.this.playlist != null && Audio219543.this.playerService != null) {
                Playlist playerPlaylist = Audio219543.this.playerService.getPlaylist();
                // When the service already holds a non-empty copy of the same playlist, the screen
                // adopts the service's object, so the current index and playback state shown here
                // are the service's own. The adapter is repointed to that object too.
                if(playerPlaylist != null && playerPlaylist.size() != 0) {
                    if(Audio219543.this.playlist.isSameAs(playerPlaylist)) {
                        Audio219543.this.playlist = playerPlaylist;
                        Audio219543.this.playerService.startPosition = 0;
                        Audio219543.this.playerService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio219543.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    // When the service has no playlist, or an empty one, it is given this screen's
                    // list without starting playback (startPosition 0, autoplay off).
                    Audio219543.this.playerService.setPlaylist(Audio219543.this.playlist);
                    Audio219543.this.playerService.startPosition = 0;
                    Audio219543.this.playerService.setAutoPlay(false);
                }

                boolean samePlaylist = Audio219543.this.playlist.isSameAs(Audio219543.this.playerService.getPlaylist());
                // Because && binds tighter than ||, idle means stopped, or paused on a different
                // playlist. For example, a service paused on this same list is not idle, so
                // autoplay does not restart it.
                boolean serviceIdle = Audio219543.this.playerService.isStopped() || Audio219543.this.playerService.isPaused() && !samePlaylist;
                // An explicit autoPlayTrack wins over autoPlayOnStart. Both flags are cleared
                // whether or not playback starts, so autoplay is tried at most once per launch.
                // refreshPlaylistView has the same logic for the case where the playlist arrives
                // after the service.
                if(Audio219543.this.autoPlayTrack >= 0) {
                    if(serviceIdle) {
                        Audio219543.this.playTrackAt(Audio219543.this.autoPlayTrack);
                    }
                    Audio219543.this.autoPlayTrack = -1;
                    Audio219543.this.autoPlayOnStart = false;
                } else if(Audio219543.this.autoPlayOnStart) {
                    if(serviceIdle) {
                        Audio219543.this.playTrackAt(0);
                    }
                    Audio219543.this.autoPlayOnStart = false;
                }
            }

            // The indicators are redrawn from the saved preferences rather than from the service's
            // modes.
            Audio219543.this.updateShuffleIcon(Audio219543.this.getSavedShuffleMode());
            Audio219543.this.updateRepeatIcon(Audio219543.this.getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; playerService keeps its reference until onDestroy.
            Audio219543.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it points the service at its data files and
     * starts a cache sync for the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio219543.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Audio219543.this.cacheBound = true;
            // switchFile is called before requestLoad, and syncCache runs only after both, once
            // cacheService is available to the task.
            Audio219543.this.cacheService.switchFile("audio_cache.dat");
            Audio219543.this.cacheService.requestLoad("Audio219543_cache.dat");
            Audio219543.this.syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio219543.this.cacheBound = false;
            // progressTracker is dropped together with the cache binding.
            Audio219543.this.progressTracker = null;
        }
    };
    // Toggles the current time label on and off while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The label may not have been looked up yet; in that case nothing toggles and
            // blinkVisible keeps its value.
            if(Audio219543.this.timeCurrentView != null) {
                if(Audio219543.this.blinkVisible) {
                    // 0 is View.VISIBLE and 4 is View.INVISIBLE. INVISIBLE keeps the label's
                    // space, so the neighbouring controls do not shift while it blinks.
                    Audio219543.this.timeCurrentView.setVisibility(0);
                } else {
                    Audio219543.this.timeCurrentView.setVisibility(4);
                }

                Audio219543.this.blinkVisible = !Audio219543.this.blinkVisible;
            }

        }
    });
    /**
     * Progress loop: each run copies the service position into the seek bar and the current-time
     * label, then posts itself again one second later on the seek bar, but only while the service
     * reports playing. Once playback stops the loop ends, and refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio219543.this.playerService != null) {
                if(Audio219543.this.seekBar != null) {
                    int position = Audio219543.this.playerService.getPosition();
                    // A position of -1 means the service has none. The label then shows "0:00",
                    // and SeekBar clamps the -1 progress to its minimum.
                    if(position != -1) {
                        Audio219543.this.seekBar.setProgress(position);
                        Audio219543.this.setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        Audio219543.this.seekBar.setProgress(position);
                        Audio219543.this.setTimeCurrent("0:00");
                    }

                    if(Audio219543.this.playerService.isPlaying()) {
                        Audio219543.this.seekBar.postDelayed(Audio219543.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track: the title, any artist, album and year in parentheses, the
     * stream URI for radio stations, all wrapped in the listening_to string. For example, title
     * "Song", artist "A", no album and year "1999" gives "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem track) {
        String trackTitle = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the parts that are present are joined with ", ". With only an album "B" the
                // result is "Song (B)"; with nothing but the title there are no parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = title + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + artist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }

                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle = trackTitle + album;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + year;
                    }

                    trackTitle = trackTitle + ")";
                } else {
                    trackTitle = title;
                }

                // Radio stations also get their URI after one space, so the shared text carries
                // the stream address.
                if (track.isRadioStation()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }

                    trackTitle = trackTitle + track.uri;
                }
            } else if (track.uri != null && track.uri.length() > 0) {
                trackTitle = track.uri;
            }
        }

        return this.getString(R.string.listening_to, new Object[]{trackTitle});
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds "audio_event" by lower-casing the activity type and adding a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio219543_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * Sets a track as a system sound once external storage write permission is held. Without
     * permission it either explains first (when the platform says a rationale should be shown) or
     * asks directly, keeping the type and index in the pending fields for the result callback.
     */
    private void applySetAsWithPermission(int rigntoneType, int trackIndex) {
        this.pendingRingtoneType = rigntoneType;
        this.pendingTrackIndex = trackIndex;
        // ContextCompat.checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is
        // held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final Audio219543 self = this;
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE. Only
                        // the positive answer asks for the permission, using the pending menu type
                        // as the request code; any other answer clears the pending request.
                        switch (which) {
                            case -2:
                                Audio219543.this.pendingRingtoneType = -1;
                                Audio219543.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(self, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio219543.this.pendingRingtoneType);
                                break;
                            default:
                                Audio219543.this.pendingRingtoneType = -1;
                                Audio219543.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio219543.this.pendingRingtoneType = -1;
                        Audio219543.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The menu type (1, 2 or 3) doubles as the permission request code, so
                // onRequestPermissionsResult can tell which sound was wanted.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, rigntoneType);
            }
        } else {
            // Menu type 3 (alarm) becomes sound type 4, the value getSoundTypeLabel labels as an
            // alarm sound; types 1 and 2 pass through unchanged. Any other type does nothing, but
            // the pending fields are still cleared.
            switch (rigntoneType) {
                case 1:
                    this.setAsSound(trackIndex, 1);
                    break;
                case 2:
                    this.setAsSound(trackIndex, 2);
                    break;
                case 3:
                    this.setAsSound(trackIndex, 4);
            }

            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is not older than
     * maxAgeMillisecs. The answer comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219543.PlaylistManager.action.LOAD", null, this, Audio219543_PlaylistManager.class);
        loadIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219543_playlist.json");
        loadIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(loadIntent);
    }

    /**
     * Shows dialog 2 for a stream using the metadata result. The pending lookup is cleared at
     * once, and the dialog work is posted to the handler, so it runs on the handler's thread
     * whichever thread calls this method.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackResult result) {
        this.pendingTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Progress dialog 3 is removed before dialog 2 is shown, so the two never
                    // stack.
                    Audio219543.this.removeDialog(3);
                    String trackInfoTitle;
                    String trackInfoShoutcast;
                    // The result is compared with TrackResult.empty() by reference, so only that
                    // exact object, or null, takes the no-data branch.
                    if(result != null && result != TrackResult.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // A song title is appended after two line breaks. For example, item title
                        // "Station" with song title "Tune" gives "Station", an empty line, then
                        // "Tune".
                        if(result.getSongTitle().length() > 0) {
                            trackInfoTitle = trackInfoTitle + lineBreak + lineBreak + result.getSongTitle();
                        }

                        Audio219543.this.trackInfoTitle = trackInfoTitle;
                        trackInfoShoutcast = "";
                        // A non-zero status selects the online text. The listener, peak, maximum
                        // and bitrate lines follow, one per line.
                        trackInfoShoutcast = trackInfoShoutcast + Audio219543.this.getString(result.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
                        trackInfoShoutcast = trackInfoShoutcast + lineBreak + Audio219543.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)});
                        trackInfoShoutcast = trackInfoShoutcast + lineBreak + Audio219543.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)});
                        trackInfoShoutcast = trackInfoShoutcast + lineBreak + Audio219543.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)});
                        trackInfoShoutcast = trackInfoShoutcast + lineBreak + Audio219543.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    } else {
                        // Without data the dialog shows only the item title, and the empty status
                        // text hides that section.
                        Audio219543.this.trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    Audio219543.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are blanked so that values from an earlier file
                    // lookup do not appear for a stream.
                    Audio219543.this.trackInfoArtist = "";
                    Audio219543.this.trackInfoAlbum = "";
                    Audio219543.this.trackInfoYear = "";
                    Audio219543.this.trackInfoDescription = item.description;
                    Audio219543.this.trackInfoScrollY = 0;
                    Audio219543.this.showingTrackInfo = true;
                    Audio219543.this.showDialog(2);
                    Audio219543.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Ends the track info lookup, so a later cancel finds no task.
     */
    void endTrackInfoLookup() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * Turns the track info texts that are not set into empty ones.
     */
    void updateTrackInfoTextdata() {
        this.trackInfoTitle = this.trackInfoTitle != null?this.trackInfoTitle:"";
        this.trackInfoArtist = this.trackInfoArtist != null?this.trackInfoArtist:"";
        this.trackInfoAlbum = this.trackInfoAlbum != null?this.trackInfoAlbum:"";
        this.trackInfoYear = this.trackInfoYear != null?this.trackInfoYear:"";
        this.trackInfoShoutcast = this.trackInfoShoutcast != null?this.trackInfoShoutcast:"";
        this.trackInfoDescription = this.trackInfoDescription != null?this.trackInfoDescription:"";
    }

    /**
     * The info dialog opens at its top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor to mark it active. Every
     * other mode resets the drawable and uses inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
     * indicator, persists the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reshuffles this screen's list; switching to SEQUENTIAL only
                // changes the mode field.
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(this.playerService != null) {
            servicePlaylist = this.playerService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean same = false;
                if(this.playlist != null) {
                    same = servicePlaylist.matches(this.playlist);
                }

                // The service copy is not reshuffled when matches reports it matches ours.
                if(!same) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The mode is stored by name under "PLAYLIST_MODE", which getSavedShuffleMode reads back.
        // commit writes synchronously, so a read right after sees the new value.
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = this.getAudioPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The toolbar-menu paths pass null and so stay silent; the indicator button passes a
        // message.
        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Active modes are tinted with primaryColor and OFF with inactiveColor. ONE_TRACK switches to
     * the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies a repeat mode to the service first and then to this screen's list, redraws the
     * indicator, stores the name under "REPEAT_MODE" for getSavedRepeatMode and shows a toast when
     * a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.playerService != null) {
            this.playerService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences preferences = this.getAudioPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Both buttons share onClickListener, which tells them apart by the button constant; back or a
     * touch outside goes to onCancelListener instead.
     */
    private void showPermissionDialog(String userReason, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        (new AlertDialog.Builder(this)).setMessage(userReason).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible at a time. Playing counts only when the service is
     * playing this screen's list, so while another list plays, this screen still offers play. 8 is
     * View.GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playing) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * True for a non-null string that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null string counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    // Makes the player's playlist follow a freshly loaded copy of the same playlist.
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        // Does nothing unless there is a service and a new list. When the service has no playlist,
        // the new one is simply handed over.
        if(this.playerService != null && newPlaylist != null) {
            Playlist playerPlaylist = this.playerService.getPlaylist();
            if(playerPlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match this screen's current list, it still has
                // to be the same playlist as the new one, otherwise the method returns without
                // touching the service.
                if(!playerPlaylist.matches((Object)this.playlist)) {
                    if(!playerPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The player's index is kept when it still points at the service's current
                    // item. Otherwise the item is looked up in the new list, first by equality and
                    // then by URI. For example, a track moved from row 3 to row 5 is found at 5;
                    // one that is missing gives -1, and the new list's index is left alone.
                    int currentTrack = playerPlaylist.getCurrentIndex();
                    if(currentTrack == -1 || !AudioItem.areSame(playerPlaylist.getItem(currentTrack), this.playerService.getCurrentItem())) {
                        AudioItem playerItem = this.playerService.getCurrentItem();
                        if(playerItem != null) {
                            currentTrack = newPlaylist.indexOf(playerItem);
                            if(currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(playerItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The new list takes the service's playback state, so rows render as playing or
                // paused correctly once it is swapped in.
                newPlaylist.playbackState = this.playerService.getState();
            }

            // The service always ends up holding the new list, restarting from position 0 when
            // asked to play.
            this.playerService.setPlaylist(newPlaylist);
            this.playerService.startPosition = 0;
        }
    }

    /**
     * Used when the platform does not yet allow this app to write system settings. It records the
     * request and, on OK, opens the system screen for this package, which reports back to
     * onActivityResult with request code 50.
     */
    private void showSettingsPermissionDialog(int ringtoneType, final int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Audio219543.this.pendingRingtoneType = -1;
                        Audio219543.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
                        Audio219543.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio219543.this.pendingRingtoneType = -1;
                        Audio219543.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Audio219543.this.pendingRingtoneType = -1;
                Audio219543.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused, so a new message replaces the one showing instead of queueing behind
     * It.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * -1 means take the text color from the toolbar theme. If no toolbar theme is set,
     * primaryColor keeps its previous value. inactiveColor comes from the theme's secondary color
     * and defaults to primaryColor.
     */
    private void applyThemeColors(int textColor) {
        if(textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
                this.primaryColor = textColor;
            }
        } else {
            this.primaryColor = textColor;
        }

        this.inactiveColor = this.primaryColor;
        int alternateTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(alternateTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, alternateTheme), this.primaryColor);
        }

        // Play, pause, prev, next and the time and title labels take primaryColor. Shuffle and
        // repeat start with inactiveColor until updateShuffleIcon or updateRepeatIcon tints an
        // active mode.
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

    }

    /**
     * Hands a track to SetRingtoneService as a sound of the given type, after checking storage,
     * the playlist, the item, live-stream status and, for type 1, telephony. Each failed check
     * shows a toast naming the sound type where it can.
     */
    private void setAsSound(int trackIndex, int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state refuses the
        // request.
        if("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            // With no playlist the method toasts and returns. An invalid index leaves item null,
            // which reaches the could-not-get-item toast below.
            if(this.playlist != null) {
                if(this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if(item != null) {
                if(item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeLabel(soundType)}), Toast.LENGTH_LONG).show();
                } else if(this.hasTelephony() || soundType != 1) {
                    // The service receives the item, the playlist's asset folder and the sound
                    // type as extras and does the copying itself.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    ringtoneIntent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeLabel(soundType)}), Toast.LENGTH_LONG).show();
        }

    }

    private void setTimeTotal(String timeString) {
        if(this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.timeTotalView != null) {
            this.timeTotalView.setText(timeString);
        }

    }

    /**
     * Starts playback of one row: it sets this list's index, gives the list to the service and
     * sends a play intent with the track index. Nothing happens without an adapter item or a bound
     * service.
     */
    private void playTrackAt(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        // The row comes from the adapter rather than the playlist, so a position the adapter
        // cannot supply stops the method here.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if(item != null && this.playerService != null) {
            this.playerService.setPlaylist(this.playlist);
            this.playerService.startPosition = 0;
            this.playerService.setAutoPlay(false);
            // The play action and the service class both come from the bound service, so the
            // intent targets whichever service implementation is bound.
            Intent intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached view makes refreshPlayerUi treat the title as missing and load
            // the new now-playing text.
            this.trackTitleView = null;
            if(this.serviceBound) {
                this.refreshPlayerUi();
            } else {
                this.serviceBindRequested = true;
                // If not yet bound, the same play intent is used to bind. Flag 1 is
                // BIND_AUTO_CREATE, and onServiceConnected refreshes the UI when the bind
                // completes.
                this.bindService(intent, this.serviceConnection, 1);
            }
        }

    }

    private void setTimeCurrent(String timeString) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeString);
        }

    }

    /**
     * Maps sound types to labels: 1 ringtone, 2 notification, 4 alarm. Type 3 and any other value
     * throw, and the callers here pass only 1, 2 or 4.
     */
    private String getSoundTypeLabel(int type) {
        int stringRes;
        switch (type) {
            case 1:
                stringRes = R.string.ringtone;
                break;
            case 2:
                stringRes = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                stringRes = R.string.alarm_sound;
        }

        return this.getString(stringRes);
    }

    /**
     * statusText is recorded even when the view cannot be found, so later no_track comparisons and
     * the saved state stay accurate.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Starts a fresh expansion: it registers an empty playlist shell (fixed id, saved modes, this
     * class as owner) with the manager, then sends the resource array ids so the manager builds,
     * expands and saves the list. The result arrives as PLAYLIST_EXPANDED or ERROR, and the
     * refresh spinner runs in the meantime.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219543.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio219543_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio219543/playlist_698021_495624_219543";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getSavedShuffleMode();
        expander.repeatMode = this.getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio219543_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219543_track_files);
        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219543_track_titles);
        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219543_track_descriptions);
        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219543_track_types);
        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219543_playlist.json");
        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list: it creates the adapter on first use or swaps its
     * data, restores the saved scroll row, then tries any pending autoplay.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio219543));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(0);
            if(preferences != null) {
                // "listIndex" is written by savePlaybackState in the activity-private preferences,
                // so the list reopens at the first row that was fully visible.
                int displayPosition = preferences.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(displayPosition);
                }
            }

            // Autoplay path for when the playlist arrives after the service. It mirrors
            // onServiceConnected: idle means stopped, or paused on another list.
            if(this.playlist != null && this.playerService != null) {
                if(this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSameAs(this.playerService.getPlaylist());
                    if(this.playerService.isStopped() || this.playerService.isPaused() && !samePlaylist) {
                        this.playTrackAt(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if(!this.autoPlayOnStart) {
                        return;
                    }

                    boolean samePlaylist = this.playlist.isSameAs(this.playerService.getPlaylist());
                    if(this.playerService.isStopped() || this.playerService.isPaused() && !samePlaylist) {
                        this.playTrackAt(0);
                    }
                }

                // Reached only after one of the branches has run, so an autoPlayTrack launch also
                // cancels autoPlayOnStart.
                this.autoPlayOnStart = false;
            }

        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes. It is separate from the
     * activity-private file that getPreferences(0) returns for scroll and track state.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", 0);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when the key is missing. Enum.valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences preferences = this.getAudioPreferences();
        if(preferences != null) {
            savedMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // The fallback chain (this list, then the service, then OFF) runs only when no preferences
        // object was returned.
        if(savedMode == null) {
            if(this.playlist != null) {
                savedMode = this.playlist.repeatMode;
            } else if(this.playerService != null) {
                savedMode = this.playerService.getRepeatMode();
            } else {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }

        return savedMode;
    }

    /**
     * Same as getSavedRepeatMode but for shuffle, with key "PLAYLIST_MODE" and default SEQUENTIAL;
     * an unknown stored name throws from valueOf.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences preferences = this.getAudioPreferences();
        if(preferences != null) {
            savedMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(savedMode == null) {
            if(this.playlist != null) {
                savedMode = this.playlist.shuffleMode;
            } else if(this.playerService != null) {
                savedMode = this.playerService.getShuffleMode();
            } else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return savedMode;
    }

    /**
     * Stores the list scroll row and, when there is a playlist, its playback state name and
     * current index. Runs in onPause and before a refresh.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int displayPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, so 0 is stored instead.
            if(displayPosition == -1) {
                displayPosition = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", displayPosition);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when the service and playlist both exist and the service holds the same playlist
     * according to isSameAs. Most controls use this to decide whether to drive the service or only
     * this screen's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.playerService != null && this.playlist != null && this.playlist.isSameAs(this.playerService.getPlaylist());
    }

    private boolean canWriteSystemSettings() {
        // Before API 23 there is no runtime grant for writing system settings, so the check
        // passes.
        return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A missing TelephonyManager counts as having telephony; phone type 0 (PHONE_TYPE_NONE),
        // as on a Wi-Fi-only tablet, counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startRefreshAnimation() {
        // When the menu item does not exist yet, progressPending stays true so that
        // onCreateOptionsMenu starts the animation later.
        this.progressPending = true;
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        }

    }

    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressPending = false;
    }

    /**
     * Redraws the player controls from the service. The seek bar is looked up again each time; it
     * is enabled and filled only while the service is playing this list, and otherwise everything
     * resets to the no-track state.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.playerService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.playerService.hasTrack()) {
                    this.seekBar.setMax(this.playerService.getDuration());
                    // The title is replaced only when it was never shown or still reads no_track,
                    // so titles set by broadcasts are left in place.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.playerService.getNowPlayingText());
                    }

                    int currentPosition = this.playerService.getPosition();
                    String timeString = "0:00";
                    if(currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        timeString = TimeFormatter.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                    }

                    this.setTimeCurrent(timeString);
                    int duration = this.playerService.getDuration();
                    timeString = "0:00";
                    // A duration of -1 leaves the total at "0:00".
                    if(duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    }

                    this.setTimeTotal(timeString);
                    if(this.playerService.isPlaying()) {
                        // Starts the one-second progress loop while playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags act. The seek goes to the service only while it is playing this
                // list, but the label follows the drag in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && Audio219543.this.playerService != null) {
                            if(Audio219543.this.isPlayingCurrentPlaylist()) {
                                Audio219543.this.playerService.seekTo(progress);
                            }

                            Audio219543.this.setTimeCurrent(TimeFormatter.format(progress));
                        }

                    }
                });
                this.updatePlayPauseButtons(this.playerService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setTimeCurrent("0:00");
                this.setTimeTotal("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Starts a CacheSyncTask that brings the cache states of the list up to date.
     */
    private void syncCache() {
        // Cancelling first keeps at most one task writing cache states.
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }

        this.cacheSyncTask = new CacheSyncTask();
        // The activity must be set before execute, since doInBackground reads its fields.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Registers this screen's current list with the manager, then asks it to write the list to the
     * JSON file that requestPlaylistLoad later reads.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219543.PlaylistManager.action.SAVE", null, this, Audio219543_PlaylistManager.class);
        serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219543_playlist.json");
        Audio219543_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    private void stopBlinking() {
        // The label is always left visible after stopping, whichever phase the blink was in.
        if(this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(0);
        }

    }

    @Override
    public void onItemClick(int position) {
        // A negative position, for example from a row no longer bound, is ignored.
        if(position >= 0) {
            this.playTrackAt(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // The menu item id is the row position and the group id is the action, which
        // onContextItemSelected decodes. Nothing is added for an invalid position.
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 (track info) is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching setAsSound's check.
            if(this.showRingtoneMenu && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen opened by
        // showSettingsPermissionDialog. When the grant is now present, the pending request goes
        // back through the storage permission check; otherwise it is dropped.
        if(requestCode == 50) {
            if(this.canWriteSystemSettings()) {
                if(this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.applySetAsWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as
     * intents; prev and next drive the service only while it plays this list; the indicators cycle
     * the saved modes.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            if(viewId == R.id.play) {
                if(this.playerService != null) {
                    // Play hands this list to the service and starts its current index, or index 0
                    // when there is no playlist, with player type 0.
                    this.playerService.setPlaylist(this.playlist);
                    this.playerService.startPosition = 0;
                    Intent intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
                    intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(this.playerService != null) {
                    this.startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
                }
            } else if(viewId == R.id.stop) {
                if(this.playerService != null) {
                    this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                }
            } else if(viewId == R.id.prev) {
                // When the service is busy elsewhere, prev and next only move this list's current
                // index and redraw, without starting playback.
                if(this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.playerService.getPrevAction(), null, this, this.playerService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.playerService.getNextAction(), null, this, this.playerService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                if(viewId == R.id.indicator_shuffle) {
                    // The toggle is based on the saved preference, not the list's field. Any mode
                    // other than SEQUENTIAL switches back to SEQUENTIAL.
                    if(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if(viewId == R.id.indicator_repeat) {
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its
                    // own toast.
                    switch (this.getSavedRepeatMode()) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * The item id is the track position written by onCreateContextMenu. An id of -1 and
     * unknown groups go to the superclass. Every recognised group returns true even when it does
     * nothing, because the breaks fall through to the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1:
                    // The sound entries ask for the write-settings grant first when it is missing;
                    // the row index rides along as the pending track for the retry.
                    if(this.showRingtoneMenu) {
                        if(this.canWriteSystemSettings()) {
                            this.applySetAsWithPermission(1, id);
                        } else {
                            this.showSettingsPermissionDialog(1, id);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if(this.showNotificationMenu) {
                        if(this.canWriteSystemSettings()) {
                            this.applySetAsWithPermission(2, id);
                        } else {
                            this.showSettingsPermissionDialog(2, id);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if(this.showAlarmMenu) {
                        if(this.canWriteSystemSettings()) {
                            this.applySetAsWithPermission(3, id);
                        } else {
                            this.showSettingsPermissionDialog(3, id);
                        }

                        return true;
                    }
                    break;
                case 4:
                    if(this.showShareMenu) {
                        Intent intent = null;
                        if(this.playlist != null) {
                            // Share builds the same text as buildNowPlayingText for the chosen row
                            // and sends it as a plain-text SEND intent.
                            AudioItem audioItem = this.playlist.getItem(id);
                            if(audioItem != null) {
                                String text = this.buildNowPlayingText(audioItem);
                                if(text.length() == 0) {
                                    text = this.getString(R.string.listening_to, new Object[]{AppColors.getName(this, this.themeColor)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    // Track info stores the item and opens progress dialog 3; the lookup itself
                    // starts in onPrepareDialog for that dialog.
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if(audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        // Download then play, for downloadable non-stream items only. Each
                        // PendingIntent gets a new IdGenerator request code, so it is not merged
                        // with an earlier one that has an equal intent. The play intent carries
                        // the playlist id, the manager's action prefix, the title and a
                        // PendingIntent that reloads the saved playlist.
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                            if(playlist != null) {
                                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio219543_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio219543_PlaylistManager.createLoadIntent(this, "Audio219543_playlist.json");
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(autoPlayIntent != null) {
                                // A bound cache service downloads directly; otherwise a DOWNLOAD
                                // intent starts the service with the same URI and autoplay intent.
                                if(this.cacheService != null) {
                                    this.cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    this.startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                            return true;
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        // Plain download without autoplay, through the bound service or a DOWNLOAD
                        // intent.
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }

                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; otherwise the group
                    // falls through to break.
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if(audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Groups 14 and 15 both play the row.
                    this.playTrackAt(id);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop (groups 16 and 17) act only when this row is the current
                    // track of the playlist the service holds.
                    if(this.playerService != null && this.playlist != null && this.playlist.isSameAs(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.playerService.startPosition = 0;
                        this.playerService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass());
                        this.startService(pauseIntent);
                        return true;
                    }
                    break;
                case 17:
                    if(this.playerService != null && this.playlist != null && this.playlist.isSameAs(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.playerService.startPosition = 0;
                        this.playerService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass());
                        this.startService(stopIntent);
                        return true;
                    }
                    break;
                case 18:
                    if(this.playerService != null && this.playlist != null) {
                        // Restart from the beginning: the current track also seeks the player to
                        // 0. For any row, the stored progress for its URI is reset through the
                        // cache service, and the list is redrawn when something changed.
                        boolean changed = this.playlist.isSameAs(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(id);
                        if(changed) {
                            this.playerService.startPosition = 0;
                            this.playerService.setAutoPlay(false);
                            this.playerService.seekTo(0);
                            if(this.cacheService != null) {
                                this.cacheService.setProgress2(this.playlist.getUri(id), 0);
                            }
                        } else if(this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(id), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if(audioItem != null) {
                            if(this.cacheService != null) {
                                // Deleting the cached file uses the bound service, or a DELETE
                                // intent when not bound.
                                this.cacheService.delete(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteIntent);
                            }

                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set-up order: the controls stub is inflated and wired, the recycler is created, saved
        // state is restored, autoplay is decided, the playlist source is chosen, and then the
        // theme colours are applied.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio219543_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With -1 as the inflated id, the inflated view keeps the id from its own layout. If
            // inflation yields nothing, the stub is hidden.
            controlsStub.setInflatedId(-1);
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(8);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler must exist before any playlist path, because refreshPlaylistView and
        // playTrackAt read its adapter.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.themeColor == -1) {
            this.themeColor = AppColors.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;
        if(savedInstanceState != null) {
            // A saved pending item means a lookup was running, so gettingTrackInfo is set even if
            // dialog 2 was not showing.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A saved title is put back at once, before the service reconnects.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if(intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay only on a fresh launch that did not come from a notification; a rotation or a
        // tap on a notification never restarts playback.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, the playlist source is decided now; otherwise
        // the screen waits for the manager's broadcast.
        if(!Audio219543_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio219543_track_types, R.array.Audio219543_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // An expandable list loads its saved copy if it is under a day old (86400000 ms is
                // 24 × 60 × 60 × 1000). When track-info state is being restored, a max age of 0 is
                // passed instead.
                this.requestPlaylistLoad(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio219543/playlist_698021_495624_219543";
                // A list that cannot be expanded is built directly from the four resource arrays
                // with the saved modes, and no manager is involved.
                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Audio219543_track_files, R.array.Audio219543_track_titles, R.array.Audio219543_track_descriptions, R.array.Audio219543_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = this.getSavedShuffleMode();
                loadedExpander.repeatMode = this.getSavedRepeatMode();
                loadedExpander.ownerClassName = this.getClass().getName();
                this.playlist = loadedExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes the expandable flags; a
            // recreated activity keeps its saved ones.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio219543_track_types, R.array.Audio219543_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio219543_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text colour from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Audio219543.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio219543.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling does nothing more unless a task exists. When one does, it is
                        // cancelled, the pending state is cleared and the dialog is removed so it
                        // is created fresh next time.
                        if(Audio219543.this.pendingTask != null) {
                            Audio219543.this.pendingTask.cancel(true);
                            Audio219543.this.pendingTask = null;
                            Audio219543.this.pendingItem = null;
                            Audio219543.this.removeDialog(3);
                        }

                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if(this.showShareAction) {
            item = menu.findItem(R.id.share);
            if(item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar.
                item.setShowAsAction(2);
            }

            if(item != null) {
                item.setShowAsAction(2);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            // When the refresh item is kept, it is remembered, and a spinner requested earlier is
            // started now that the item exists.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so its callback does not touch this destroyed activity.
        if(this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.playerService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                consumed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                consumed = true;
                // The scroll row is saved before expanding, so refreshPlaylistView can restore it
                // when the expanded list arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    consumed = true;
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    consumed = true;
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    consumed = true;
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.share:
                // Share text comes from the service when it has a track, with a radio stream's URI
                // appended. Otherwise it comes from this list's current item, and otherwise from a
                // fallback built from AppColors.getName.
                String formatToShare = "";
                if(this.playerService != null && this.playerService.hasTrack()) {
                    String itemUrl;
                    String trackTitle = this.playerService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        formatToShare = this.getString(R.string.listening_to, new Object[]{trackTitle});
                    }

                    AudioItem currentItem = this.playerService.getCurrentItem();
                    if(currentItem != null && currentItem.isRadioStation()) {
                        itemUrl = currentItem.uri;
                        if(formatToShare.length() > 0) {
                            formatToShare = formatToShare + " ";
                        }

                        formatToShare = formatToShare + itemUrl;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    formatToShare = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if(formatToShare.length() == 0) {
                    formatToShare = this.getString(R.string.listening_to, new Object[]{AppColors.getName(this, this.themeColor)});
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", formatToShare);
                this.startActivity(intent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                consumed = false;
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                consumed = false;
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                consumed = true;
                if(this.playerService != null) {
                    this.startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                }
                break;
            default:
                consumed = false;
        }

        if(!consumed) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here covers every way of leaving the screen, including rotation.
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
                if(!this.showingTrackInfo || this.trackInfoView == null) {
                    return;
                }

                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                // Each section is a heading, a divider line and a text. All three are shown (0,
                // VISIBLE) when the text is non-empty and removed (8, GONE) otherwise.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(8);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(8);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(8);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView view = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(view != null) {
                        view.setText(this.trackInfoShoutcast);
                        view.setVisibility(0);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(view != null) {
                        view.setVisibility(8);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                view = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(view != null) {
                        view.setText(this.trackInfoDescription);
                        view.setVisibility(0);
                        // The scroll is posted so it runs after layout, when the content height is
                        // known. Only this branch restores the saved offset.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio219543.this.trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(view != null) {
                        view.setVisibility(8);
                    }
                }

                return;
            case 3:
                // Dialog 3 starts the lookup for the pending item: stream metadata for live
                // streams, or tag reading from an asset or a file otherwise.
                final AudioItem trackItem = this.pendingItem;
                if(trackItem != null) {
                    if(trackItem.type.isLiveStream()) {
                        if(this.isNewBadHtml(trackItem.uri)) {
                            this.pendingItem = trackItem;
                            // A bad status page is remembered before the dialog shows, so a second
                            // request for the same stream does not fetch again.
                            MetadataFetchTask task = new MetadataFetchTask(new TrackMetadataResultListener(this, trackItem));
                            this.pendingTask = task;
                            task.execute(new String[]{trackItem.uri});
                            return;
                        }

                        // A stream whose URI equals lastBadHtml is not fetched again; dialog 2
                        // opens with the empty result.
                        this.showTrackInfoDialog(trackItem, TrackResult.empty());
                        return;
                    }

                    this.pendingItem = trackItem;
                    // Fills the track info fields from the tags, or blanks artist, album and year
                    // when they could not be read, then closes dialog 3 and opens dialog 2.
                    TrackInfoCallback trackInfoResultListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            Audio219543.this.removeDialog(3);
                            Audio219543.this.endTrackInfoLookup();
                            Audio219543.this.trackInfoTitle = trackItem.title;
                            if(info != null) {
                                Audio219543.this.trackInfoArtist = info.artist;
                                Audio219543.this.trackInfoAlbum = info.album;
                                Audio219543.this.trackInfoYear = info.year;
                            } else {
                                Audio219543.this.trackInfoArtist = "";
                                Audio219543.this.trackInfoAlbum = "";
                                Audio219543.this.trackInfoYear = "";
                            }

                            Audio219543.this.trackInfoShoutcast = "";
                            Audio219543.this.trackInfoDescription = trackItem.description;
                            Audio219543.this.updateTrackInfoTextdata();
                            Audio219543.this.showingTrackInfo = true;
                            Audio219543.this.prepareTrackInfoDialog();
                            Audio219543.this.showDialog(2);
                        }
                    };
                    if(trackItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoResultListener);
                        this.pendingTask = assetTask;

                        try {
                            String trackFile = trackItem.uri;
                            // Asset paths get the playlist folder as a prefix. For example, folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3".
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            if(folder != null && !"".equals(folder)) {
                                trackFile = folder + "/" + trackFile;
                            }

                            AssetFileDescriptor descriptor = this.getAssets().openFd(trackFile);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            // The item's own title and description are shown instead.
                            if(this.handler != null) {
                                this.handler.post(new TrackInfoFallback(this, trackItem));
                            }
                        }

                        return;
                    }

                    // Items that are not assets are read by URI in FileMetadataTask, with the same
                    // callback as assets.
                    FileMetadataTask fileTask = new FileMetadataTask(trackInfoResultListener);
                    this.pendingTask = fileTask;
                    fileTask.execute(new String[]{trackItem.uri});
                    return;
                }

                // With no pending item, nothing is fetched and the progress dialog is closed with a
                // failure toast. This happens when it is re-shown after the item was cleared.
                if(this.handler != null) {
                    this.handler.post(new TrackInfoErrorToast(this));
                }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenus tick the entries for the saved modes. Repeat starts at OFF, and any mode
        // other than ONE_TRACK or ALL_TRACKS keeps that tick.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if(menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.ShuffleMode savedShuffleMode = this.getSavedShuffleMode();
                int shuffleMenuId = savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = subMenu.findItem(shuffleMenuId);
                if(shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode savedRepeatMode = this.getSavedRepeatMode();
                int repeatMenuId = R.id.repeat_mode_off;
                switch (savedRepeatMode) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatMenuItem = subMenu.findItem(repeatMenuId);
                if(repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu type from applySetAsWithPermission, and type 3 again
        // becomes sound type 4. A result of 0 is PERMISSION_GRANTED; an empty result array, as
        // after a cancelled request, is treated as denied.
        switch (requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared whatever the outcome, so an old index cannot be reused.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, an expandable list is refreshed: re-expanded if the stored
        // status is EXPANDED, or reloaded with a one-day max age if it is SAVED.
        if(this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio219543_PlaylistManager.getStoredStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a lookup is running, so onCreate can tell from it
        // whether to resume.
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        // These keys must match the ones onCreate reads, including "LastBad7Html" exactly as
        // written.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise the key is
        // left out and onCreate defaults it to 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bind and register on each start, undone in onStop: the service bind is guarded by both
        // bind flags and the cache bind by cacheBound.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
            // The START action with player type 0 binds with flag 1 (BIND_AUTO_CREATE);
            // onServiceConnected does the rest.
            this.bindService(intent, this.serviceConnection, 1);
        }

        // The track cache is bound; cacheConnection loads this screen's cache and syncs the list.
        if(!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }

        IntentFilter intentFilter;
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so there is never a second registration.
        if(this.audioReceiver == null) {
            intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if(this.playlistReceiver == null) {
            intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219543.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219543.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219543.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // The controls are redrawn now, before the service connects, so stale views from before
        // the stop are reset.
        this.refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not busy, so a save cannot overlap a
        // running load or expansion.
        if(this.playlistExpandable && !Audio219543_PlaylistManager.isBusy(this)) {
            this.savePlaylist();
        }

        // The sync task is cancelled before unbinding the cache service it reads.
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The views are dropped so they are looked up again after a restart, and the spinner is
        // collapsed.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour, and the controls keep their background. The text colour is
        // always applied.
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded list replaces this screen's
     * list, takes the saved modes and is pushed to the service when the service holds this list or
     * none. A list that was not loaded triggers an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playerHasPlaylist;
            Playlist.RepeatMode savedRepeatMode;
            Playlist.ShuffleMode savedShuffleMode;
            if("com.galrotia.lagupramukalengkap.Audio219543.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                playerHasPlaylist = true;
                // Computed before the list is replaced. The service counts as holding this list
                // when it exists and either has no playlist or has one that isSameAs the old list.
                // For example, a service playing another screen's list is left alone.
                if(Audio219543.this.playerService == null || Audio219543.this.playerService.getPlaylist() != null && !Audio219543.this.playerService.getPlaylist().isSameAs(Audio219543.this.playlist)) {
                    playerHasPlaylist = false;
                }

                savedRepeatMode = Audio219543.this.getSavedRepeatMode();
                savedShuffleMode = Audio219543.this.getSavedShuffleMode();
                Playlist newPlaylist = Audio219543_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    // The manager's list becomes this screen's, but with the modes from
                    // preferences, so a user's change made while loading is kept.
                    Audio219543.this.playlist = newPlaylist;
                    Audio219543.this.playlist.repeatMode = savedRepeatMode;
                    Audio219543.this.playlist.shuffleMode = savedShuffleMode;
                    Audio219543.this.syncPlayerPlaylist(Audio219543.this.playlist);
                    Audio219543.this.refreshPlaylistView();
                    Audio219543.this.updateShuffleIcon(Audio219543.this.getSavedShuffleMode());
                    Audio219543.this.updateRepeatIcon(Audio219543.this.getSavedRepeatMode());
                    // The loaded list is written back through the manager right away; the expanded
                    // branch below skips this step.
                    Audio219543.this.savePlaylist();
                    if(playerHasPlaylist) {
                        Audio219543.this.playerService.setPlaylist(Audio219543.this.playlist);
                        Audio219543.this.playerService.startPosition = 0;
                    }

                    Audio219543.this.refreshPlayerUi();
                    if(Audio219543.this.playerService != null && Audio219543.this.isPlayingCurrentPlaylist() && Audio219543.this.playerService.getState() == AudioService.PlaybackState.Paused && Audio219543.this.blinker != null) {
                        Audio219543.this.blinker.start();
                    }
                }
            } else if("com.galrotia.lagupramukalengkap.Audio219543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved, or too old: the list is built again from resources.
                Audio219543.this.expandPlaylist();
            } else if("com.galrotia.lagupramukalengkap.Audio219543.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playerHasPlaylist = true;
                if(Audio219543.this.playerService == null || Audio219543.this.playerService.getPlaylist() != null && !Audio219543.this.playerService.getPlaylist().isSameAs(Audio219543.this.playlist)) {
                    playerHasPlaylist = false;
                }

                savedRepeatMode = Audio219543.this.getSavedRepeatMode();
                savedShuffleMode = Audio219543.this.getSavedShuffleMode();
                Playlist newPlaylist = Audio219543_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Audio219543.this.playlist = newPlaylist;
                    Audio219543.this.playlist.repeatMode = savedRepeatMode;
                    Audio219543.this.playlist.shuffleMode = savedShuffleMode;
                    Audio219543.this.syncPlayerPlaylist(Audio219543.this.playlist);
                    Audio219543.this.refreshPlaylistView();
                    Audio219543.this.updateShuffleIcon(Audio219543.this.getSavedShuffleMode());
                    Audio219543.this.updateRepeatIcon(Audio219543.this.getSavedRepeatMode());
                    if(playerHasPlaylist) {
                        Audio219543.this.playerService.setPlaylist(Audio219543.this.playlist);
                        Audio219543.this.playerService.startPosition = 0;
                    }
                }

                Audio219543.this.stopRefreshAnimation();
            } else if(!"com.galrotia.lagupramukalengkap.Audio219543.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if("com.galrotia.lagupramukalengkap.Audio219543.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
                    if(statusName != null) {
                        // Enum.valueOf throws if the status name is not a PlaylistStatus constant.
                        // Only ERROR_EXPANDING stops the spinner.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_EXPANDING:
                                Audio219543.this.stopRefreshAnimation();
                                break;
                            default:
                                break;
                        }
                    }
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to AudioService broadcasts, but only while the service is playing this screen's list,
     * so another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Audio219543.this.isPlayingCurrentPlaylist()) {
                String stateName;
                if("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {
                    stateName = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
                    intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title, the pause button and zero progress, and
                        // stops any blinking.
                        case Preparing:
                            if(Audio219543.this.playerService != null) {
                                Audio219543.this.setTrackTitle(Audio219543.this.playerService.getNowPlayingText());
                            }

                            Audio219543.this.updatePlayPauseButtons(true);
                            Audio219543.this.stopBlinking();
                            if(Audio219543.this.seekBar != null) {
                                Audio219543.this.seekBar.setProgress(0);
                            }

                            Audio219543.this.setTimeCurrent("0:00");
                            break;
                        // Stopped resets progress and buttons and blanks the title unless it
                        // already reads no_track.
                        case Stopped:
                            if(Audio219543.this.seekBar == null) {
                                Audio219543.this.seekBar = (SeekBar)Audio219543.this.findViewById(R.id.seekbar);
                            }

                            if(Audio219543.this.seekBar != null) {
                                Audio219543.this.seekBar.setProgress(0);
                            }

                            Audio219543.this.setTimeCurrent("0:00");
                            Audio219543.this.updatePlayPauseButtons(false);
                            Audio219543.this.stopBlinking();
                            if(Audio219543.this.statusText != null && !Audio219543.this.statusText.equals(Audio219543.this.getString(R.string.no_track))) {
                                Audio219543.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing does a full refresh, which also restarts the progress loop.
                            Audio219543.this.refreshPlayerUi();
                            Audio219543.this.updatePlayPauseButtons(true);
                            Audio219543.this.stopBlinking();
                            break;
                        case Paused:
                            // Paused shows play and starts the blinking time label.
                            Audio219543.this.updatePlayPauseButtons(false);
                            if(Audio219543.this.blinker != null) {
                                Audio219543.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // After any state change the rows are redrawn and a cache sync runs, so row
                    // states such as PLAYING or PAUSED follow the player.
                    RecyclerView.Adapter adapter = Audio219543.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    Audio219543.this.syncCache();
                } else if("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio219543.this.seekBar != null) {
                        // The seek position from the extra updates both the bar and the label; a
                        // missing extra reads as 0.
                        int seekPosition = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
                        Audio219543.this.seekBar.setProgress(seekPosition);
                        Audio219543.this.setTimeCurrent(TimeFormatter.format(seekPosition));
                    }
                } else if("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    stateName = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. A non-empty text that arrives while stopped is
                    // blanked, unless the title already reads no_track.
                    if(stateName != null && stateName.length() != 0) {
                        if(Audio219543.this.playerService != null && Audio219543.this.playerService.getState() == AudioService.PlaybackState.Stopped && Audio219543.this.statusText != null && !Audio219543.this.statusText.equals(Audio219543.this.getString(R.string.no_track))) {
                            stateName = "";
                        }
                    } else {
                        stateName = Audio219543.this.getString(R.string.no_track);
                    }

                    Audio219543.this.setTrackTitle(stateName);
                } else if(!"com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action)) {
                    if("com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action)) {
                        // An error message replaces the title; a null message leaves the title as
                        // it is.
                        stateName = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
                        if(stateName != null) {
                            Audio219543.this.setTrackTitle(stateName);
                        }
                    }

                }
            }
        }
    }

    /**
     * Background reconciliation of each row's cache record. The cached flag is checked against the
     * file on disk, queued downloads resume, stale playing states are stopped, and the row being
     * played is marked. It returns whether anything changed, which onPostExecute uses to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio219543 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyChange = false;
            Playlist playlist = activity.playlist;
            // Without a playlist or a bound cache service there is nothing to check, and the task
            // reports no change.
            if(playlist == null || activity.cacheService == null) {
                if(activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }

                return new Boolean(anyChange);
            }

            // The network policies are read once per run and used for every row.
            boolean allowStreaming = NetworkPolicy.isStreamingAllowed();
            boolean allowDownloading = NetworkPolicy.isDownloadingAllowed();
            if(activity.playerService != null) {
                boolean playingPlaylist = activity.playlist.isSameAs(activity.playerService.getPlaylist());
                // When the service plays this list, its current item is compared with each row;
                // otherwise AudioItem.empty() is compared instead.
                AudioItem currentItem = playingPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                // The loop ends early when the task is cancelled, as syncCache and onStop do.
                for(int index = 0; index < count && !isCancelled(); ++index) {
                    AudioItem playlistItem = activity.playlist.getItem(index);
                    if(playlistItem != null) {
                        String uri = playlistItem.uri;
                        boolean isPlayingThis = playlistItem.matches(currentItem);
                        if(activity.cacheService.isAvailable(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            String cachePath;
                            File file;
                            if(cacheItem.cached) {
                                boolean validCache = false;
                                // A cached row is checked only when streaming is allowed and it
                                // has a file name. If the file check does not succeed, the cached
                                // flag is cleared.
                                if(allowStreaming && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    cachePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                    file = new File(cachePath);
                                    validCache = file.exists();
                                }

                                if(!validCache) {
                                    activity.cacheService.setCachedFlag(uri, false);
                                    anyChange = true;
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validCache = false;
                                if(allowStreaming && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    cachePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                    file = new File(cachePath);
                                    validCache = file.exists();
                                }

                                if(validCache) {
                                    activity.cacheService.setCachedFlag(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                anyChange = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads resume only while downloading is allowed, and only
                            // for downloadable non-stream items.
                            if(allowDownloading && cacheState == CacheItem.CacheState.QUEUED) {
                                if(playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    activity.cacheService.download(playlistItem.uri);
                                }
                            } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isPlayingThis)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                anyChange = true;
                            }
                        }

                        // The row the service is playing is marked STREAMING or PLAYING by the
                        // service's mode, or PAUSED when paused.
                        if(playingPlaylist && isPlayingThis) {
                            if(activity.playerService.isPlaying()) {
                                if(activity.playerService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }

                                anyChange = true;
                            } else if(activity.playerService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                anyChange = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only the file checks run; no playing states are set or
                // cleared.
                int count = activity.playlist.size();
                for(int index = 0; index < count && !isCancelled(); ++index) {
                    AudioItem item = activity.playlist.getItem(index);
                    if(item != null) {
                        String uri = item.uri;
                        if(activity.cacheService.isAvailable(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            String cachePath;
                            if(cacheItem.cached) {
                                boolean validCache = false;
                                if(allowStreaming && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    cachePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(cachePath);
                                    validCache = file.exists();
                                }

                                if(!validCache) {
                                    activity.cacheService.setCachedFlag(uri, false);
                                    anyChange = true;
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validCache = false;
                                if(allowStreaming && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    cachePath = activity.cacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(cachePath);
                                    validCache = file.exists();
                                }

                                if(validCache) {
                                    activity.cacheService.setCachedFlag(uri, true);
                                    anyChange = true;
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    anyChange = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(anyChange);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyChange = (Boolean)result;
            if(!isCancelled() && anyChange) {
                RecyclerView.Adapter adapter;
                if(activity.recyclerView != null) {
                    adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }

}
