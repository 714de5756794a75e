/*
 * Shows a playlist of audio tracks with a player control bar and drives playback through a bound
 * AudioService, which holds the playlist actually being played. onCreate builds the playlist
 * straight from resource arrays, or, when those arrays are expandable, asks
 * Audio219512_PlaylistManager to load or expand a saved JSON copy and takes the result from a
 * local broadcast. onStart binds the audio and cache services and registers three broadcast
 * receivers, and onStop saves, cancels, unbinds and unregisters in return. Service broadcasts
 * update the seek bar, time labels, title and play/pause buttons only while the service holds this
 * playlist, and each state change restarts a CacheSyncTask that brings per-track cache states in
 * line with playback. Row clicks play tracks, and context menu items set ringtones after
 * permission steps, show track info dialogs, share text and control downloads.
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
 * Listens to its own control buttons through onClick and to list rows through the two
 * PlaylistAdapter callbacks, which report a row position that the menu handlers reuse as the track
 * index.
 */
public class Audio219512 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set only when onToolbarSwatchReady gets a background color other than -1; it then becomes
     * the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one task is tracked: syncCache cancels the previous one before starting a new one,
     * and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects; the download and delete menu actions fall back to
     * sending an intent to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private View trackInfoView;
    private boolean configChanging;
    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is true; updateRefreshItem expands
     * its action view and hideRefreshItem collapses it.
     */
    private MenuItem refreshItem;
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reports the track arrays as expandable; then the playlist
     * comes from the playlist manager, is saved in onStop and may be reloaded or re-expanded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback from track 0 once the service and playlist are both ready; consumed by
     * whichever of onServiceConnected or refreshList sees both first.
     */
    private boolean startPlaybackPending;
    /**
     * Records that an expansion began before the options menu existed, so onCreateOptionsMenu can
     * expand the refresh item later; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved in onSaveInstanceState and restored in onCreate.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * A ringtone request in flight: pendingType is 1 for ringtone, 2 for notification, 3 for
     * alarm, and pendingIndex is the track; both are -1 when nothing is pending. They outlive the
     * confirm dialogs, the permission request and the write-settings screen.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These starting values are replaced by applyColors in onCreate; colorOn tints active controls
     * and an active shuffle or repeat indicator, colorOff tints inactive indicators.
     */
    private int colorOn = -536870913;
    private int colorOff = -536870913;

    /**
     * True from the moment showTrackInfo shows dialog 2 until its OK button or a cancel; it is
     * saved so a recreated activity knows the dialog is up.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Texts shown in the track info dialog; onPrepareDialog hides the heading, divider and text
     * view of any field that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a live stream URL in isNewBadHtml, and saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The metadata task now running, cancelled when the progress dialog is cancelled or in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched; set from the context menu before showDialog(3) and saved
     * as a parcelable so a recreated activity starts the lookup again.
     */
    AudioItem pendingInfoItem;

    /**
     * Flipped on each blink tick so the current time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the thread that created it; used to
     * move track info results back onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, captured once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Null until the audio connection arrives and cleared in onDestroy; onServiceDisconnected
     * leaves it in place.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Refreshes the controls first so the seek bar, times and title match the service
            // before the playlist handoff below.
            Audio219512.this.refreshPlaybackUi();
            // A service paused on this playlist makes the current time label blink, as a paused
            // state broadcast does.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            /*
             * Use the service's playlist if it matches the one in this activity;
             * if the service has no playlist, hand it this one.
             */
            if (playlist != null && audioService != null) {
                // The service's list is adopted only when it has tracks and isSameAs this one, so
                // the activity, the adapter and the service all share one object and the service's
                // current index shows in the rows.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        // The start position is reset to 0 and auto-play switched off, as every
                        // playlist handoff in this activity does.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                /* A track requested through the launch intent takes precedence. */
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // A track index from the launch intent wins over startPlaybackPending; both are
                // cleared whether or not playback began, so a later reconnect cannot replay the
                // request.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Audio219512.this.playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    if (canAutoPlay) {
                        Audio219512.this.playTrack(0);
                    }
                    startPlaybackPending = false;
                }
            }

            // Indicators show the modes stored in preferences, not the service's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared, so onStart will bind again after bindingPending is
            // reset.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder audioCacheBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) audioCacheBinder.serviceReference.get();
            cacheBound = true;
            // The cache file is switched before this activity's own cache file is requested, and
            // syncCache runs last so its task sees the connected service.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio219512_cache.dat");
            syncCache();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so the next onStart binds again.
            cacheBound = false;
            progressTracker = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio219512_activity_title);

        // The stub inflates the music_controls layout; with NO_ID as the inflated id the inflated
        // root keeps the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields; updatePlayPauseButtons looks them up again when
        // they are null.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in later methods, so the layout must
        // provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the color as unset; it is later passed to AppColors.getName when sharing text
        // has nothing else to say.
        if (defaultColor == -1) {
            defaultColor = AppColors.getAccentColor(this);
        }

        // gettingTrackInfo is true when the info dialog was showing or a lookup was pending at
        // save time; either case changes how the playlist is loaded below.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored title back in the title view before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // -1 means no track was requested through the launch intent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Playback starts on its own only on first creation and not when launched from a
        // notification, so a rotation or a notification tap never starts a track.
        startPlaybackPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is made here.
        if (!Audio219512_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded from the saved JSON with a maximum age of 86400000
            // ms, which is 24 hours; while the info dialog is showing or pending the age passed is
            // 0 instead.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio219512_track_types, R.array.Audio219512_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A plain playlist is built at once from the four resource arrays, with the same
                // id string that expandPlaylist uses, and shown through refreshList.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio219512/playlist_698021_495624_219512";
                Playlist.PlaylistExpander tracks = builder.fromResources(this, R.array.Audio219512_track_files,
                        R.array.Audio219512_track_titles,
                        R.array.Audio219512_track_descriptions,
                        R.array.Audio219512_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // Only a first creation recomputes expandability here; a restored instance keeps the
            // saved flags.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio219512_track_types, R.array.Audio219512_track_files);
            }
            // An expansion already running shows its progress in the refresh item, or sets
            // startProgressWhenReady if the menu is not yet there.
            if (Audio219512_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColors derive colors from the toolbar theme until onToolbarSwatchReady
        // supplies a real text color.
        applyColors(-1);
    }

    /**
     * Builds the sharing text for one item inside the listening_to string. Example: title "Song",
     * album "A", no artist, description "D", radio station with URI U gives "Song (A, D) U". An
     * item with no title uses its URI alone, and a null item or one with neither gives
     * listening_to of an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String description = item.description;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDescription = description != null && description.length() > 0;

                /* Put the remote metadata in parentheses, comma separated. */
                if (hasAlbum || hasArtist || hasDescription) {
                    // Metadata goes in parentheses in the order album, artist, description, joined
                    // by ", " and skipping empty ones; "Song" with only an artist "B" becomes
                    // "Song (B)".
                    String urlMetadata = title + " (";
                    if (hasAlbum) {
                        urlMetadata += album;

                        if (hasArtist) {
                            urlMetadata += ", " + artist;
                        }

                        if (hasDescription) {
                            urlMetadata += ", " + description;
                        }
                    } else if (hasArtist){
                        urlMetadata += artist;

                        if (hasDescription) {
                            urlMetadata += ", " + description;
                        }
                    } else if (hasDescription) {
                        urlMetadata += description;
                    }
                    title = urlMetadata + ")";
                }

                if (item.isRadioStation()) {
                    /* Append the stream URL. */
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                nowPlaying = title;
            } else {
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Each tick flips the current time label between visible and invisible; stopBlink stops the
     * ticks and leaves the label visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Track index from the AutoPlayTrack extra, or -1 when there is none or it has been used.
     */
    private int autoPlayTrack = -1;
    private boolean serviceBound = false;
    /**
     * Keeps onStart from binding a second time while a bind is outstanding; onStop resets it
     * together with serviceBound.
     */
    private boolean bindingPending = false;
    private ProgressTracker progressTracker;
    /**
     * All four flags start true and gate both the context menu entries and the matching actions in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    int defaultColor = -1;

    /**
     * Second step of setting a ringtone. The type doubles as the permission request code, so
     * onRequestPermissionsResult can map the answer back to a ringtone kind. With the permission
     * already granted it acts at once and clears the pending fields.
     */
    private void startStorageRequest(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due the request is made only after the user confirms; OK asks
            // with pendingType as the request code, while Cancel, another button or a dismiss
            // clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingType = pendingIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio219512.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                    break;
                                default:
                                    pendingType = pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingType = pendingIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // Without the permission the method ends here; the result arrives in
            // onRequestPermissionsResult.
            return;
        }

        /* Permission is already granted. */
        switch (type) {
            // Types 1, 2 and 3 map to ringtone, notification and alarm; any other type sets
            // nothing but still clears the pending fields.
            case 1:
                setRingtoneForTrack(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForTrack(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingType = pendingIndex = -1;
    }

    /**
     * Starts a CacheSyncTask that brings the cache states of the list up to date.
     */
    private void syncCache() {
        // A cancelled task never refreshes the list in onPostExecute, so only the newest task's
        // result reaches the rows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Ends the track info lookup.
     */
    void endTrackInfoLookup() {
        trackInfoTask = null;
        pendingInfoItem = null;
    }

    /**
     * Turns the track info texts that are not set into empty ones.
     */
    void fillEmptyTrackInfoTexts() {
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
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Receives a lookup result and shows it: the work is posted to the handler, where the progress
     * dialog 3 is removed and the info dialog 2 is filled and shown. A null result or the shared
     * TrackResult.empty() instance, compared by reference, leaves out the stream status block.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    if (result != null && result != TrackResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty song title is appended under the item title after two line
                        // separators; otherwise the item title is used alone.
                        trackInfoTitle = result.getSongTitle().length() > 0 ? (item.title + lineSeparator + lineSeparator + result.getSongTitle()) : item.title;
                        // Builds a status block of one value per line: online or offline from a
                        // non-zero status, then current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        trackInfoShoutcast = (getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";    /* Metadata status not available. */
                    }
                    // Artist, album and year are always cleared, the description comes from the
                    // item and the dialog opens scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Audio219512.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URL is non-null and differs from the recorded one; with nothing recorded, any
     * non-null URL counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * SEQUENTIAL and any unlisted mode show the shuffle icon tinted with colorOff; SHUFFLE keeps
     * whatever icon is set and only tints it with colorOn.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the
     * indicator and stores the mode name under PLAYLIST_MODE, which getShuffleMode reads back. A
     * null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                /* Shuffle the service playlist unless it already has this playlist's order. */
                if (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon,
     * tinted with colorOn and colorOff respectively.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the activity's playlist, then updates the
     * indicator and stores the name under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button id; the cancel
     * listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when playing is true and the service is playing this playlist.
     * Any other case shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = false;
        if (playing && isPlayingThisPlaylist()) {
            isPlaying = true;
        }

        // Looked up again when null, since onCreate may have found nothing and playTrack drops
        // only the title view.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First step of setting a ringtone when the app may not change system settings. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * continues from there; any other choice or a dismiss clears the pending fields.
     */
    private void startWriteSettingsRequest(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = pendingIndex = -1;
                            break;
                        default:
                            pendingType = pendingIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingType = pendingIndex = -1;
                }
            }
        );
    }

    private boolean canWriteSettings() {
        // The runtime write-settings check exists from API 23; earlier versions return true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * One Toast is reused so fast repeated taps replace its text instead of queueing more toasts.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index gives an item,
     * the item is not a live stream and, for the ringtone type only, that the device has a
     * cellular radio. Only then does it start SetRingtoneService with the item, the playlist
     * folder and the type; each failed check shows its own toast.
     */
    private void setRingtoneForTrack(int index, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        /* Don't set a live stream as ringtone. */
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtone = new Intent(this, SetRingtoneService.class);
                            setRingtone.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtone.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtone.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtone);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeString) {
        // Looked up lazily, since the controls may be inflated after the first call.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Gives "audio_event": "Audio" lower-cased with the suffix appended.
     */
    private static String eventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException, and every call here passes one of the three listed types.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * -1 means no text color is known yet: colorOn then comes from the toolbar_theme style's text
     * color and keeps its old value when no theme resolves. colorOff is that style's secondary
     * text color with colorOn as fallback, and equals colorOn when no theme resolves. Play, pause,
     * previous, next and the time and title texts take colorOn; both indicators start with
     * colorOff.
     */
    private void applyColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            /* Derive the color from the toolbar theme. */
            int themeId;
            if ((themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0) {
                colorOn = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeId));
            }
        } else {
            colorOn = toolbarTextColor;
        }

        colorOff = colorOn;
        int themeId;
        if ((themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0) {
            colorOff = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeId), colorOn);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(colorOn);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(colorOn);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(colorOn);
        }
    }

    /**
     * Private file holding PLAYLIST_MODE and REPEAT_MODE; the list position lives in a different
     * file from getPreferences(0).
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", 0);
    }

    /**
     * valueOf never returns null, so the playlist, service and OFF fallbacks run only when
     * getPrefs returns null; with no stored value the default name OFF gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, using PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Asks the manager service to load the saved JSON no older than the given age; the answer
     * arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent loadIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219512.PlaylistManager.action.LOAD", null, this, Audio219512_PlaylistManager.class);
        loadIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219512_playlist.json");
        loadIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(loadIntent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service, saving it afterwards;
     * the result arrives as PLAYLIST_EXPANDED and the refresh item shows progress meanwhile.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219512.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio219512_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio219512/playlist_698021_495624_219512";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The empty template, with this playlist's id and stored modes, is handed over through a
        // static setter before startService, so the service finds it when it handles the intent.
        Audio219512_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219512_track_files);
        expandPlaylistIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219512_track_titles);
        expandPlaylistIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219512_track_descriptions);
        expandPlaylistIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219512_track_types);
        expandPlaylistIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219512_playlist.json");
        expandPlaylistIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        updateRefreshItem();
    }

    /**
     * Hands the current playlist to the manager through the same static setter, then asks it to
     * write the JSON file.
     */
    private void savePlaylist() {
        Intent updatePlaylistIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219512.PlaylistManager.action.SAVE", null, this, Audio219512_PlaylistManager.class);
        updatePlaylistIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219512_playlist.json");
        Audio219512_PlaylistManager.setCurrentPlaylist(playlist);
        startService(updatePlaylistIntent);
    }

    /* Hands a freshly loaded playlist to the service, keeping the service's current track where possible. */
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing without a service or a loaded playlist. A service with no playlist is given
        // the loaded one directly. When the service's list does not match the activity's old list
        // and is not the same as the loaded one, the method returns with the service left alone.
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // The service's own index is kept if it still points at the service's current
                    // item; otherwise the current item is looked up in the loaded list, first as
                    // an item and then by URI, giving -1 when absent.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        /* Set the loaded playlist index without restarting the loaded track. */
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes over the service's playback state before it replaces the
                // service's list.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on the first call and swaps its playlist on later calls, scrolls to the
     * row saved by savePosition, then consumes a pending auto-play as onServiceConnected does.
     */
    private void refreshList() {
        if (recyclerView == null) {
            /* No container. */
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219512);
            recyclerView.setAdapter(adapter);
        } else {
            /* Reload the list. */
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // Row saved in onPause; 0 when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingDifferentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                // Same rule as in onServiceConnected: start only when the service is stopped, or
                // paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && playingDifferentPlaylist)) {
                      Audio219512.this.playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean playingDifferentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                /* Start over if the service is stopped, or paused on a different playlist. */
                if (audioService.isStopped() || (audioService.isPaused() && playingDifferentPlaylist)) {
                    Audio219512.this.playTrack(0);
                }
            } else {
                // With nothing pending the method ends here, leaving the flags untouched.
                return;
            }

            // Reached after either request, whether or not playback began, so the request is used
            // once.
            startPlaybackPending = false;
        }
    }

    /**
     * Stores the text first so it survives in statusText even while the title view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen; with the permission now granted and
        // a request pending, the flow moves on to the storage permission, otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    startStorageRequest(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the audio service with the START action and player type 0, unless it is bound or a
     * bind is pending, then binds the cache service and registers the receivers.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && !bindingPending) {
            bindingPending = true;
            Intent bindIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the track cache; cacheConnection loads this screen's cache and syncs the list
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while its field is null; onStop unregisters and clears it,
        // so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            /* Listen for broadcasted messages from the music service. */
            IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            /* Listen for broadcasted messages from the ringtone service. */
            IntentFilter setRingtonePreviewFilter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
            setRingtonePreviewFilter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
            setRingtonePreviewFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtonePreviewFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            /* Listen for broadcasted messages from the playlist manager service. */
            IntentFilter playlistLoadedFilter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219512.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistLoadedFilter.addAction("com.galrotia.lagupramukalengkap.Audio219512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistLoadedFilter.addAction("com.galrotia.lagupramukalengkap.Audio219512.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistLoadedFilter.addAction("com.galrotia.lagupramukalengkap.Audio219512.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistLoadedFilter.addAction("com.galrotia.lagupramukalengkap.Audio219512.PlaylistManager.broadcast.ERROR");
            playlistLoadedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistLoadedFilter);
            }
        }

        // Runs before the service connects as well, so the controls show whatever audioService
        // still holds, or the idle state.
        Audio219512.this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then tears
     * down in reverse: the sync task is cancelled before the cache service it reads is unbound.
     */
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio219512_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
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
            bindingPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next refresh looks the views up again; clearing the seek bar also stops
        // progressUpdater from rescheduling itself.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Needs both the controller and the label; the label is made visible because a blink may have
     * left it hidden.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the controls from the service when it holds this playlist, otherwise shows the idle
     * state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) (findViewById(R.id.seekbar));

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                /* The service is using this activity's playlist. */
                seekBar.setEnabled(true);
                // The seek bar uses the same units as getPosition and getDuration, and both are
                // passed to TimeFormatter; -1 from either shows "0:00".
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now playing text replaces the title only when no title is
                    // shown or it reads no_track, so an error or a newer text stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    String time;
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    } else {
                        time = "0:00";
                    }
                    setTotalTime(time);

                    // While playing, progressUpdater takes over the seek bar each second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the time label follows
                        // the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                /* The service is not using this activity's playlist. */
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Moves the seek bar and current time to the service position every 1000 ms; it stops
     * rescheduling when the service is not playing or the seek bar was cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * "Playing" means only that the service holds a playlist isSameAs this one; a paused or
     * stopped service on it also counts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Marks the track current in the activity's playlist, hands the whole playlist to the service
     * and sends a PLAY intent with the index. Without an adapter, an item or a service it sends
     * nothing, though the index is already set.
     */
    private void playTrack(int index) {
        /* Set the active track. */
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            /* Re-create the audio service playlist regardless. */
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Cleared so setTrackTitle looks the view up again.
            titleView = null;
            // When the service is not bound the same intent is used to bind it; the connection
            // callback then refreshes the controls.
            if (serviceBound == false) {
                bindingPending = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress dialog of a lookup; showDialog
     * reuses a created dialog and onPrepareDialog fills it each time, while removeDialog(3) forces
     * a new progress dialog.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and drops the dialog, so
                // the next request builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Fills the info dialog from the track info fields only while showingTrackInfo is true
            // and its view exists.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    String value;
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        value = trackInfoTitle;
                    } else {
                        value = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(value);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Posted so the scroll runs after the dialog's layout, when the saved
                        // offset can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;
            // Each time the progress dialog is prepared, a lookup for pendingInfoItem starts, so a
            // restored pending item resumes its lookup after recreation; the lookup's listener
            // later closes this dialog through showTrackInfo.
            case 3: {
                /* Try fetching if we have a pending item. */
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    // A live stream's metadata is fetched only if its URL has not failed before; a
                    // known failed URL goes straight to showTrackInfo with the empty result.
                    if (item.type.isLiveStream()) {
                        // A live stream's metadata is fetched only if its URL has not failed
                        // before. A failure records the URL and shows the dialog without stream data,
                        // as an already-failed URL does.
                        if (isNewBadHtml(item.uri)) {
                            pendingInfoItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(new Audio219512StreamInfoListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            /* This URL already failed to load. */
                            Audio219512.this.showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        TrackInfoCallback trackInfoReceiver = new Audio219512TrackInfoListener(this, item);

                        // Assets are opened under the playlist folder when it is set: folder
                        // "audio" and URI "a.mp3" open "audio/a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(trackInfoReceiver);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String assetsPath = (playlist != null) ? playlist.folder : null;
                                if (assetsPath != null && !"".equals(assetsPath)) {
                                    fileName = assetsPath + "/" + fileName;
                                }
                                task.execute(getAssets().openFd(fileName));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio219512BasicTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileMetadataTask task = new FileMetadataTask(trackInfoReceiver);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item the lookup cannot run, so an error runnable is posted
                    // instead.
                    if (handler != null) {
                        handler.post(new Audio219512TrackInfoErrorRunnable(this));
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Share stays in the action bar with its icon, or is removed; the refresh item is kept only
     * when needRefreshAction is set, and an expansion started before the menu existed expands it
     * now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item when it exists; otherwise sets startProgressWhenReady so
     * onCreateOptionsMenu does it later.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            /* The menu item is not there yet; start once the menu is created. */
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item if present and drops any deferred request to expand it.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Keys match those read in onCreate; the scroll offset is taken from the live dialog only
     * while it is showing, so otherwise the last stored offset is kept.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The list position and playback state are stored on every pause, so refreshList can restore
     * the scroll later.
     */
    protected void onPause() {
        super.onPause();
        savePosition();
        configChanging = false;
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: EXPANDED status starts a new expansion, SAVED
        // reloads the JSON if older than a day, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio219512_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    /* Reload the playlist if it is older than a day. */
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type from startStorageRequest; only a grant of the
        // first permission acts, and the pending fields are cleared whatever the answer.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * A real background color paints the controls bar; the text color goes to applyColors, which
     * derives colors from the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Checks the shuffle and repeat radio items from the stored modes each time the menu is shown;
     * an unlisted repeat mode falls through to OFF.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                MenuItem subItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu submenu = repeatMode.getSubMenu();
            if (submenu != null) {
                int subId;
                switch (getRepeatMode()) {
                    default:
                    case OFF:
                        subId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = submenu.findItem(subId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the list position and starts an expansion. The shuffle items change the mode
     * and still return unhandled, so the base class also sees them; the repeat items are unhandled
     * only without a playlist.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch(item.getItemId()) {
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String nowPlaying = "";

                // The service's now playing text is preferred unless it reads no_track, with a
                // radio station's URI appended; without a loaded track the activity's current item
                // is described instead.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRadioStation()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = getNowPlayingText(currentItem);
                }

                // An empty text falls back to listening_to with the app name.
                if (nowPlaying.length() == 0) {
                    String appName = AppColors.getName(this, defaultColor);
                    nowPlaying = getString(R.string.listening_to, appName);
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(share);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Play hands the whole playlist to the service and starts at its current index, or 0 without a
     * playlist; pause and stop go straight to the service.
     */
    public void onClick(View v) {
        if (v != null) {
            Intent clickIntent;

            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        /* Re-create the audio service playlist regardless. */
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        clickIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        clickIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", index);
                        clickIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                        startService(clickIntent);
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        clickIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(clickIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        clickIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(clickIntent);
                    }
                    break;
                case R.id.prev:
                    // With the service on this playlist, previous and next are sent to the
                    // service; otherwise only the local index moves and the rows are redrawn.
                    if (isPlayingThisPlaylist()) {
                        clickIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(clickIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        clickIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(clickIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a
                    // toast naming the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                    switch (repeatMode) {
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
                    break;
            }
        }
    }

    /**
     * The item id carries the row position and the group id the action, as set in
     * onCreateContextMenu; an id of -1 goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 stores the track and opens the progress dialog, whose preparation starts the
        // lookup.
        if (groupId == 6) {
            /* Track info. */
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound: without write-settings
            // permission the settings step comes first, and both paths lead to
            // startStorageRequest.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startStorageRequest(1, itemId);
                    } else {
                        startWriteSettingsRequest(1, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startStorageRequest(2, itemId);
                    } else {
                        startWriteSettingsRequest(2, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startStorageRequest(3, itemId);
                    } else {
                        startWriteSettingsRequest(3, itemId);
                    }
                }
                return true;
            // Group 4 shares a text for the chosen track, with the app name fallback when the text
            // is empty.
            case 4:
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String nowPlaying = getNowPlayingText(selected);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppColors.getName(this, defaultColor));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                return true;
            // Group 11 downloads a remote, non-live track and plays it afterwards. The PLAY intent
            // is wrapped in a PendingIntent along with the playlist id, the manager prefix, the
            // title and a second pending load intent, so the playlist can be reloaded when
            // playback starts.
            case 11:
                /* Download and play when done. */
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        // Fresh request codes keep separate PendingIntents from matching each
                        // other, since PendingIntent matching ignores extras and would otherwise
                        // reuse an earlier intent with its old track index.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio219512_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio219512_PlaylistManager.createLoadIntent(this, "Audio219512_playlist.json");
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // same request goes out as a DOWNLOAD intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selected.uri, false, true, pendingIntent);
                            } else {
                                Intent download = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", selected.uri);
                                download.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
                                download.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(download);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Group 12 downloads a remote, non-live track without playing it.
            case 12:
                /* Download only. */
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri);
                        } else {
                            Intent download = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", selected.uri);
                            download.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                return true;
            // Group 13 cancels a download, and only through the bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
                return true;
            // Groups 16 and 17 pause or stop only when the service holds this playlist and the
            // chosen row is its current track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Group 18 resets the stored progress of the track, and also seeks the service to 0
            // when that track is current on this playlist; the rows are redrawn when anything was
            // reset.
            case 18:
                /* Reset the playback position. */
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Group 19 deletes the track's cached file through the bound service or a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(selected.uri);
                        } else {
                            Intent delete = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", selected.uri);
                            startService(delete);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Reconciles each track's cache entry with the files on disk, the network policy and the
     * service's playback, off the main thread, and reports whether anything changed. The activity
     * field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio219512 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean streamingPermitted = NetworkPolicy.isStreamingAllowed();
                boolean downloadingPermitted = NetworkPolicy.isDownloadingAllowed();
                if (activity.audioService != null) {
                    /* Get the item associated with the player that is being used now. */
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem activeItem;
                    if (isPlaying) {
                        activeItem = activity.audioService.getCurrentItem();
                    } else {
                        activeItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    // The loop checks for cancellation before each track, so a newer syncCache
                    // stops it early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String mediaFile = item.uri;
                            boolean activeTrack = item.matches(activeItem);

                            if (activity.audioCacheService.isAvailable(mediaFile)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(mediaFile);
                                // A cached flag is cleared when streaming is not permitted or the
                                // file is gone; for example a flagged track whose file was deleted
                                // becomes unflagged.
                                if (cacheItem.cached) {
                                    boolean cached = streamingPermitted && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cached) {
                                        activity.audioCacheService.setCachedFlag(mediaFile, false);
                                        updated = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry without the flag gets it back when the
                                    // file exists, and is reset to NONE when it does not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = streamingPermitted && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (cached) {
                                            activity.audioCacheService.setCachedFlag(mediaFile, true);
                                        } else {
                                            activity.audioCacheService.setStatus(mediaFile, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                                // The state read before the changes above decides the next step.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued remote, non-live tracks start downloading once
                                // downloading is permitted.
                                if (downloadingPermitted && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !activeTrack) {
                                        /* This track is no longer the one being played. */
                                        activity.audioCacheService.setStatus(mediaFile, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The active track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlaying && activeTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(mediaFile, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(mediaFile, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(mediaFile, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    /* Without the audio service only the cached state of each item is checked. */
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String mediaFile = item.uri;

                            if (activity.audioCacheService.isAvailable(mediaFile)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(mediaFile);
                                if (cacheItem.cached) {
                                    boolean cached = streamingPermitted && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cached) {
                                        activity.audioCacheService.setCachedFlag(mediaFile, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = streamingPermitted && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (cached) {
                                            activity.audioCacheService.setCachedFlag(mediaFile, true);
                                        } else {
                                            activity.audioCacheService.setStatus(mediaFile, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // True when any entry changed, which makes onPostExecute redraw the rows.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasCellularRadio()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Assumes a radio when no TelephonyManager is available; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasCellularRadio() {
        boolean hasRadio = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasRadio = false;
            }
        }
        return hasRadio;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio219512_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Stops a running lookup and drops the pending item and service reference before the base
     * teardown.
     */
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context c, final Intent intent) {

        }
    }

    /**
     * Takes playlists from the manager service. A loaded or expanded list replaces the activity's
     * playlist, keeps the stored modes, is synced with the service and shown; a failed load starts
     * an expansion; an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context c, final Intent intent) {
            String action = intent.getAction();
            if ("com.galrotia.lagupramukalengkap.Audio219512.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = true;
                // && binds tighter than ||, so samePlaylist is false when there is no service, or
                // when the service holds a playlist that differs from the activity's old one; a
                // service with no playlist counts as same.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio219512_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    /* Override loaded values with current values. */
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Audio219512.this.syncWithServicePlaylist(playlist);

                    Audio219512.this.refreshList();
                    Audio219512.this.updateShuffleIndicator(getShuffleMode());
                    Audio219512.this.updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back at once so it carries the stored modes.
                    Audio219512.this.savePlaylist();

                    // A service that was on the old version of this playlist gets the new object,
                    // so it and the activity share it.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    Audio219512.this.refreshPlaybackUi();
                    if (audioService != null && Audio219512.this.isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }

            } else if ("com.galrotia.lagupramukalengkap.Audio219512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the list is built from the resource arrays.
                Audio219512.this.expandPlaylist();
            } else if ("com.galrotia.lagupramukalengkap.Audio219512.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio219512_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    /* Override loaded values with current values. */
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Audio219512.this.syncWithServicePlaylist(playlist);

                    Audio219512.this.refreshList();
                    Audio219512.this.updateShuffleIndicator(getShuffleMode());
                    Audio219512.this.updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();

            } else if ("com.galrotia.lagupramukalengkap.Audio219512.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.galrotia.lagupramukalengkap.Audio219512.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusString != null) {
                    // The status string names a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything, by hiding the refresh progress.
                    status = PlaylistStatus.valueOf(statusString);
                }

                if (status != null) {
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Follows the service only while it holds this playlist; every other broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio219512.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateType = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
                int playerType = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateType);

                switch (state) {
                    // Preparing shows the service's title and the pause button, and resets the
                    // seek bar and time to the start.
                    case Preparing:
                        if (audioService != null) {
                            Audio219512.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio219512.this.updatePlayPauseButtons(true);
                        Audio219512.this.stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        Audio219512.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio219512.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio219512.this.setCurrentTime("0:00");
                        Audio219512.this.updatePlayPauseButtons(false);
                        Audio219512.this.stopBlink();
                        /* Clear the title unless it already shows the no-track text. */
                        if (Audio219512.this.statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            Audio219512.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes all controls, which also restarts progressUpdater.
                        Audio219512.this.refreshPlaybackUi();
                        Audio219512.this.updatePlayPauseButtons(true);
                        Audio219512.this.stopBlink();
                        break;
                    case Paused:
                        Audio219512.this.updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                // After any state change the rows are redrawn and the cache sync runs again, so
                // the cache entries follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                Audio219512.this.syncCache();
            } else if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The value is used both as seek bar progress and as a formatted time, in the
                    // same units as getPosition.
                    int percent = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(percent);
                    Audio219512.this.setCurrentTime(TimeFormatter.format(percent));
                }
            } else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text received while the service is
                // stopped blanks the title, unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio219512.this.getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }
                Audio219512.this.setTrackTitle(nowPlayingText);
            } else if ("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action)) {
                /* Nothing to update. */
            } else if ("com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
                // The service's error message replaces the title until the next title update.
                if (error != null) {
                    Audio219512.this.setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Accepts both ringtone service actions and changes nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();

            if ("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                /* Do nothing. */
            } else if ("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(action)) {
                /* Do nothing. */
            }
        }
    }
}
