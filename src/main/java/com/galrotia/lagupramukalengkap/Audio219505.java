/*
 * Runs a screen that lists one audio playlist with transport controls, and keeps the list, seek
 * bar, times and title in step with bound playback and track-cache services. The playlist is
 * either built from resource arrays in onCreate or, when it is expandable, loaded or expanded by a
 * playlist-manager service whose broadcasts replace it and pass it to the playback service.
 * Control taps become intents to the playback service. Its local broadcasts, plus a one-second
 * progress runnable, update the display. Bindings and three receivers live from onStart to onStop,
 * so the service fields can be null outside that window.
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

public class Audio219505 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean verboseLogging = true;
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    /**
     * Background colour from onToolbarSwatchReady, which paints the music-controls bar with it; it
     * stays 0 until a swatch with a colour other than -1 arrives.
     */
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle, recorded even when the title view is missing. It survives
     * recreation under "StatusText", and refreshPlaybackUi and the receivers compare it with the
     * no_track string to tell whether a real title is showing.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy.
     * onServiceDisconnected just drops audioServiceBound, so a non-null value does not by itself
     * mean the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Bound cache service; several context-menu cache actions call it directly when it is set and
     * otherwise send equivalent intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the sync in flight; syncCache cancels the previous task before starting another, and
     * onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, saved while the dialog shows and reapplied by a
     * posted scrollTo once the dialog is filled.
     */
    int trackInfoScrollY;
    /**
     * This field and the five texts below are what dialog 2 shows; fillTrackInfo sets them, and
     * they round-trip through the saved-instance bundle so a recreated screen can reopen the
     * dialog with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value marks a lookup in progress, is saved as
     * "GettingTrackInfo", and on restore makes onCreate treat track info as being restored.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile; read by isNewHtml and carried through instance state. A live stream whose uri
     * equals this value gets an empty result instead of a metadata fetch.
     */
    volatile String lastBad7Html;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources; it
     * governs saving in onStop, reloading in onRestart and whether the refresh action exists.
     */
    private boolean playlistIsExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; cleared after the first
     * chance to auto-play so later reconnects do not restart playback.
     */
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only while needRefreshAction holds; null before the options menu
     * exists or after the item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the menu item exists, so
     * onCreateOptionsMenu can start it. Saved in instance state so a rotation during expansion
     * keeps the animation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should show track info. The dialog's OK and cancel listeners clear it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private ProgressTracker progressTracker;
    /**
     * The views from here to pauseButton are looked up on first use and cached; onStop clears the
     * title and seek bar references so the next start finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate replaces it with the app accent colour, which the share
     * fallback hands to AppColors.getName.
     */
    int accentColor = -1;
    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) and row index waiting on a permission
     * step, with -1 meaning nothing is pending. Together they carry the user's choice across the
     * rationale dialog, the system settings screen and the permission result callback.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Start at a fixed colour until applyControlColors derives them from the toolbar theme or
     * swatch. controlColor tints active controls and indicatorColor tints inactive mode icons.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * Bound turns true on connection. Binding is set as soon as a bind is requested, and it stops
     * onStart from issuing a second bind while one is still pending.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Feature switches for the context-menu and share actions; onCreateContextMenu adds an entry
     * only when its switch is on, and onContextItemSelected checks it again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility that the next blink tick applies; flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Built during construction on the main thread, so posted runnables run on the main looper;
     * the track-info paths post through it to show or remove dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
     * onServiceConnected or updatePlaylistView first has both a playlist and a service acts on it
     * once and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService; on connect it ties the service to this screen's playlist and
     * carries out any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio219505.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio219505.this.audioServiceBound = true;
            // Refresh first so the controls reflect the service state before the playlists are
            // reconciled.
            Audio219505.this.refreshPlaybackUi();
            Audio219505.isProgressLoggingEnabled();
            // A service already paused on this playlist makes the current time blink as soon as
            // the screen connects.
            if (Audio219505.this.audioService != null && Audio219505.this.isPlayingThisPlaylist()
                    && Audio219505.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio219505.this.startBlinking();
            }
            // When the service holds a non-empty playlist that isSameAs this one, the service's
            // instance is adopted so both sides share its index, order and state. An empty or
            // missing service playlist is replaced by this one. A different non-empty playlist is
            // left in place.
            if (Audio219505.this.playlist != null && Audio219505.this.audioService != null) {
                Playlist servicePlaylist = Audio219505.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio219505.this.playlist.isSameAs(servicePlaylist)) {
                        Audio219505.this.playlist = servicePlaylist;
                        Audio219505.this.audioService.startPosition = 0;
                        // isCacheLoggingEnabled returns false, so this turns the service's
                        // auto-play off.
                        Audio219505.this.audioService.setAutoPlay(Audio219505.isCacheLoggingEnabled());
                        Audio219505.isCacheLoggingEnabled();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio219505.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio219505.this.audioService.setPlaylist(Audio219505.this.playlist);
                    Audio219505.this.audioService.startPosition = 0;
                    Audio219505.this.audioService.setAutoPlay(Audio219505.isCacheLoggingEnabled());
                }
                Audio219505.isCacheLoggingEnabled();
                // Idle means stopped, or paused on another playlist. Paused on this playlist
                // counts as busy, so auto-play never replaces a track the user paused here.
                boolean serviceIdle = Audio219505.this.audioService.isStopped()
                        || (Audio219505.this.audioService.isPaused() && !Audio219505.this.isPlayingThisPlaylist());
                // An explicit auto-play track wins over the first-track default, and both flags
                // clear after this first chance whether or not playback started. Example:
                // AutoPlayTrack 3 with the service stopped plays row 3; with the service paused on
                // this playlist nothing plays and the request is dropped.
                if (Audio219505.this.autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        Audio219505.this.playTrack(Audio219505.this.autoPlayTrack);
                    }
                    Audio219505.this.autoPlayTrack = -1;
                    Audio219505.this.autoPlayFirstTrack = false;
                } else if (Audio219505.this.autoPlayFirstTrack) {
                    if (serviceIdle) {
                        Audio219505.this.playTrack(0);
                    }
                    Audio219505.this.autoPlayFirstTrack = false;
                }
            }
            // The mode icons come from saved preferences, not from the service.
            Audio219505.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag changes; audioService keeps its last value.
            Audio219505.this.audioServiceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; the sync it starts fills in the per-row cache states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio219505.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio219505.this.cacheServiceBound = true;
            // Points the service at one cache file name, then asks it to load this screen's own
            // cache file before starting the sync.
            Audio219505.this.audioCacheService.switchFile("audio_cache.dat");
            Audio219505.this.audioCacheService.requestLoad("Audio219505_cache.dat");
            Audio219505.isCacheLoggingEnabled();
            Audio219505.this.syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio219505.this.cacheServiceBound = false;
            Audio219505.this.progressTracker = null;
            Audio219505.isCacheLoggingEnabled();
        }
    };
    /**
     * Each tick flips the current-time view between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps
     * the view's space, so the control row does not reflow while blinking. The controller's start
     * and stop decide when ticks happen.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio219505.this.currentTimeView != null) {
                if (Audio219505.this.blinkVisible) {
                    Audio219505.this.currentTimeView.setVisibility(0);
                } else {
                    Audio219505.this.currentTimeView.setVisibility(4);
                }
                Audio219505.this.blinkVisible = !Audio219505.this.blinkVisible;
            }
        }
    });
    /**
     * Reads the service position, updates the bar and time text, and reposts itself after 1000 ms
     * only while the service reports playing, so the loop ends on its own at pause or stop. It
     * also ends without posting when the seek bar is not yet known.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio219505.this.audioService != null) {
                if (Audio219505.this.seekBar != null) {
                    int position = Audio219505.this.audioService.getPosition();
                    // -1 is the service's "no position" value; the text then falls back to 0:00.
                    if (position != -1) {
                        Audio219505.this.seekBar.setProgress(position);
                        Audio219505.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio219505.this.seekBar.setProgress(position);
                        Audio219505.this.setCurrentTimeText("0:00");
                    }
                    if (Audio219505.this.audioService.isPlaying()) {
                        Audio219505.this.seekBar.postDelayed(Audio219505.this.progressUpdater, 1000L);
                    }
                    return;
                }
                Audio219505.isProgressLoggingEnabled();
            }
        }
    };

    /**
     * Builds the share sentence for one item. Artist, album and year follow the title in
     * parentheses, comma-joined, with empty ones skipped. A radio station also gets its uri after
     * a space, and an untitled item falls back to its uri. Example: title "Song", artist "Band",
     * no album, year "1999" gives "Song (Band, 1999)". The result is always wrapped in the
     * listening_to string, around empty text for a null item.
     */
    private String getShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (audioItem.isRadioStation()) {
                    String prefix = title;
                    if (title.length() > 0) {
                        prefix = title + " ";
                    }
                    text = prefix + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Tone step that runs once write-settings access is settled. It records the request, then
     * shows a rationale dialog, or asks the system for storage permission with requestType as the
     * request code, or, if storage permission is already granted, sets the tone at once. A
     * permission answer arrives in onRequestPermissionsResult under that same code.
     */
    private void saveWithPermission(int requestType, int itemIndex) {
        this.pendingRequestType = requestType;
        this.pendingItemIndex = itemIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means storage access is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // True after an earlier denial; the rationale dialog then lets the user decide whether
            // to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // -2 is the negative button and -1 the positive one; only the positive
                        // button keeps the pending request alive while the system permission
                        // dialog is shown.
                        switch (which) {
                            case -2:
                                Audio219505.this.pendingRequestType = -1;
                                Audio219505.this.pendingItemIndex = -1;
                                return;
                            case -1:
                                // The pending type is reused as the request code so
                                // onRequestPermissionsResult's cases 1 to 3 line up with the menu
                                // groups.
                                ActivityCompat.requestPermissions(Audio219505.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio219505.this.pendingRequestType);
                                return;
                            default:
                                Audio219505.this.pendingRequestType = -1;
                                Audio219505.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio219505.this.pendingRequestType = -1;
                        Audio219505.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Request types map to RingtoneManager types: 1 ringtone, 2 notification, and 3 to alarm
        // (4), matching getRingtoneTypeName.
        switch (requestType) {
            case 1:
                setAsRingtoneOfType(itemIndex, 1);
                break;
            case 2:
                setAsRingtoneOfType(itemIndex, 2);
                break;
            case 3:
                setAsRingtoneOfType(itemIndex, 4);
                break;
            default:
                break;
        }
        // On this direct path the pending values are cleared here; the rationale and request paths
        // clear them in their own callbacks.
        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis through. The
     * outcome arrives as a LOADED or NOT_LOADED broadcast in PlaylistManagerReceiver, and
     * NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219505.PlaylistManager.action.LOAD", null, this, Audio219505_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219505_playlist.json");
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog texts from an item and a stream result. A non-empty result puts the song
     * title below the item title after a blank line and builds a status block of online state,
     * current and unique listeners, peak, maximum and bitrate, one per line. Example: item "Radio"
     * with song "Tune" gives "Radio", two line separators, then "Tune". Artist, album and year are
     * always blanked, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackResult trackResult) {
        String shoutcastText;
        // Compared by reference with TrackResult.empty(), so only that instance counts as empty
        // here.
        if (trackResult != null && trackResult != TrackResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = trackResult.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackResult.getSongTitle() : audioItem.title;
            StringBuilder sb = new StringBuilder();
            // Any non-zero status reads as online.
            sb.append(getString(trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners)));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackResult.peakListeners)));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackResult.maxListeners)));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackResult.bitrate)));
            shoutcastText = sb.toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Ends the track info lookup.
     */
    void endTrackInfoLookup() {
        // Clearing trackInfoItem also keeps onSaveInstanceState from storing GettingTrackInfo, so
        // a recreated screen will not restart a finished lookup.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * Turns the track info texts that are not set into empty ones.
     */
    void fillEmptyTrackInfoTexts() {
        // onPrepareDialog treats null and empty alike, so this changes what goes into the saved
        // bundle rather than what the dialog shows.
        this.trackInfoTitle = this.trackInfoTitle != null ? this.trackInfoTitle : "";
        this.trackInfoArtist = this.trackInfoArtist != null ? this.trackInfoArtist : "";
        this.trackInfoAlbum = this.trackInfoAlbum != null ? this.trackInfoAlbum : "";
        this.trackInfoYear = this.trackInfoYear != null ? this.trackInfoYear : "";
        this.trackInfoShoutcast = this.trackInfoShoutcast != null ? this.trackInfoShoutcast : "";
        this.trackInfoDescription = this.trackInfoDescription != null ? this.trackInfoDescription : "";
    }

    /**
     * Opens the track info dialog at its top.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup fields at once and defers the dialog work to handler, so swapping progress
     * dialog 3 for info dialog 2 happens on the main looper.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing rather than dismissing makes the next lookup rebuild the progress
                    // dialog. showDialog(2) then runs onPrepareDialog, which reads the texts
                    // filled here, so fillTrackInfo must come first.
                    Audio219505.this.removeDialog(3);
                    Audio219505.this.fillTrackInfo(audioItem, trackResult);
                    Audio219505.this.trackInfoScrollY = 0;
                    Audio219505.this.showingTrackInfo = true;
                    Audio219505.this.showDialog(2);
                    Audio219505.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle icon with controlColor when SHUFFLE is on and with indicatorColor
     * otherwise; SEQUENTIAL and unknown modes also reset the drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, updates the icon,
     * persists the mode, and shows message when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Shuffles the service copy only when its order differs from this playlist's. When the
            // service holds the same instance, adopted in onServiceConnected, the shuffle above
            // already reordered it, and a second shuffle would change the order again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                // Stored by enum name under PLAYLIST_MODE in the shared settings file, where
                // getSavedShuffleMode reads it back with valueOf; commit writes synchronously.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in indicatorColor; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in controlColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and this playlist, updates the icon, stores it under
     * REPEAT_MODE and shows message when non-empty; menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play or pause is visible: pause only when playing is true and the service
     * holds this playlist. 8 is GONE and 0 is VISIBLE.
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
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    // Debug switches; the calls to them have no effect.
    static boolean isPlaybackLoggingEnabled() {
        return true;
    }

    /**
     * False without a cache service or for a null or empty name; otherwise maps the name to a path
     * through the service and checks that the file exists.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null uri other than lastBad7Html; a null uri gives false.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBad7Html);
    }

    /**
     * Asks the user to grant the system write-settings access needed before a tone can be set.
     * Confirming opens the system screen for this package with request code 50, and
     * onActivityResult then rechecks access and continues with the stored request. Cancel, back
     * and the negative button drop the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        this.pendingRequestType = requestType;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Audio219505.this.pendingRequestType = -1;
                        Audio219505.this.pendingItemIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
                        Audio219505.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio219505.this.pendingRequestType = -1;
                        Audio219505.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio219505.this.pendingRequestType = -1;
                Audio219505.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the service, carrying over the service's position and playback state
     * when its playlist stands for the same list. If the service's playlist neither matches this
     * playlist nor isSameAs newPlaylist, the service is left untouched. With no service playlist,
     * newPlaylist is handed over as it is.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index counts only while it still points at the service's
                    // current item; otherwise that item is looked up in newPlaylist, first as an
                    // item and then by uri. Example: service index -1 while "b.mp3" plays, and
                    // newPlaylist has "b.mp3" at 2 by uri, so newPlaylist's index becomes 2. A
                    // result of -1 or out of range leaves newPlaylist's index as it was.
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
                // The playback state is copied whenever the service has a playlist, including when
                // the playlists matched.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the current toast instead of
     * queuing another. Null or empty text shows nothing.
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

    static boolean isProgressLoggingEnabled() {
        return false;
    }

    /**
     * Resolves the control colours and tints the music controls. A color of -1 means use the
     * toolbar theme's text colour; if that theme attribute resolves to 0, controlColor keeps its
     * earlier value. indicatorColor is the theme's secondary text colour with controlColor as
     * fallback, or controlColor itself without a theme. Called from onCreate with -1 and again
     * when the toolbar swatch arrives.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeId));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        this.indicatorColor = this.controlColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeId), this.controlColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.controlColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.controlColor);
        }
    }

    /**
     * Validates, then delegates tone setting to SetRingtoneService. External storage must be
     * mounted ("mounted" is Environment.MEDIA_MOUNTED), the playlist loaded, the index valid and
     * the item not a live stream. Telephony is required only for ringtone type 1. Example: an
     * alarm (4) on a device without a phone is sent on, while a ringtone (1) gets the Wi-Fi toast.
     * The item, playlist folder and type travel in the intent.
     */
    private void setAsRingtoneOfType(int itemIndex, int ringtoneType) {
        AudioItem audioItem;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.getItem(itemIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Same lazy lookup as the other text setters; nothing happens while the view cannot be found.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    static boolean isNowPlayingLoggingEnabled() {
        return true;
    }

    /**
     * Starts playback of row index. Sets this playlist's current index. If the adapter has an item
     * there and the service is known, it hands the playlist over with auto-play off and sends the
     * play action with the index. Without a binding the same intent binds the service and
     * onServiceConnected redraws; otherwise the redraw happens here.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi's title check pass, so the
            // new track's now-playing text replaces the old title.
            this.trackTitleView = null;
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                // 1 is Context.BIND_AUTO_CREATE; audioServiceBinding stops onStart from binding
                // again while this bind is pending.
                bindService(intent, this.audioServiceConnection, 1);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    static boolean isCacheLoggingEnabled() {
        return false;
    }

    /**
     * Lower-cases the type name, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names only RingtoneManager types 1, 2 and 4 and throws IllegalArgumentException for anything
     * else, so callers must map request type 3 to 4 first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the title survives recreation and
     * the no-track comparisons keep working.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. It first becomes
     * the manager's current playlist as built from an expander that sets only id, source, saved
     * modes and owner class. The intent then names the arrays and output file and asks for a save
     * afterwards. PLAYLIST_EXPANDED or ERROR broadcasts stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219505.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio219505_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio219505/playlist_698021_495624_219505";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getSavedShuffleMode();
        playlistExpander.repeatMode = getSavedRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio219505_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219505_track_files);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219505_track_titles);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219505_track_descriptions);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219505_track_types);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219505_playlist.json");
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows this playlist in the list and carries out pending auto-play. The adapter is created
     * once, with this activity as click and context-menu listener, and later only receives the new
     * playlist. The row saved by saveListState is scrolled back into view. Auto-play needs both
     * playlist and service; if either is missing the flags stay set for onServiceConnected.
     */
    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio219505));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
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
                boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another playlist, the same
                // rule as onServiceConnected.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // No auto-play pending, so there is nothing to clear.
                if (!this.autoPlayFirstTrack) {
                    return;
                }
                boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            }
            this.autoPlayFirstTrack = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the list position lives
     * separately in this activity's getPreferences file.
     */
    private SharedPreferences getSettings() {
        return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", 0);
    }

    /**
     * Reads the saved repeat mode with OFF as default; valueOf throws for a stored name that is
     * not a RepeatMode constant. The fallbacks to this playlist, the service and OFF apply only
     * when no settings object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getSettings();
        Playlist.RepeatMode repeatMode = settings != null ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode for shuffle, keyed by PLAYLIST_MODE with SEQUENTIAL as
     * default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = getSettings();
        Playlist.ShuffleMode shuffleMode = settings != null ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus this playlist's
     * playback state name and current index when a playlist exists. Called from onPause and before
     * a refresh so updatePlaylistView can scroll back.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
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
     * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Write-settings access is a runtime grant from API 23 on; below that this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Treats a missing TelephonyManager as having telephony; otherwise phone type 0
     * (PHONE_TYPE_NONE) means none. The result hides the ringtone menu entry and refuses ringtone
     * requests.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view as the progress indicator; without the menu item yet,
     * it records the request so onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenActionReady = pending;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the action view and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Redraws the controls from the service, re-finding the seek bar each time. Without a service,
     * or when the service holds another playlist, everything resets to a disabled bar, 0:00 times
     * and the no_track title. Otherwise the bar is enabled, sized to the track duration and
     * positioned, and the progress loop starts while playing. The seek listener is reinstalled and
     * the play/pause buttons updated.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // Replaces the title only when no real title shows: the view is not cached yet, no
                // text was set, or the text is no_track.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                // -1 means an unknown duration, shown as 0:00.
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Only user drags seek, and only while the service holds this playlist; the time text
            // follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio219505.this.audioService != null) {
                        if (Audio219505.this.isPlayingThisPlaylist()) {
                            Audio219505.this.audioService.seekTo(progress);
                        }
                        Audio219505.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static current slot, so the slot is set before the
     * SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219505.PlaylistManager.action.SAVE", null, this, Audio219505_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219505_playlist.json");
        Audio219505_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Starts a CacheSyncTask that brings the cache states of the list up to date.
     */
    private void syncCache() {
        if (this.cacheSyncTask != null) {
            // cancel(true) may interrupt the background thread; the loop in doInBackground checks
            // isCancelled between rows.
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // Set before execute, since doInBackground reaches every field through it.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Does nothing until the time view has been looked up; after that it stops the ticks and
     * leaves the time visible whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Both icons come from saved preferences, so they show the modes the next playlist load will
     * apply.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. The group id carries the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, and
     * onContextItemSelected decodes both. The info entry needs a real item and the ringtone entry
     * needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareTrackEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219505_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the screens that may act as parent, read from a string array resource.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access was granted, the stored request continues into the storage-permission step; otherwise
     * it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingItemIndex != -1) {
                    saveWithPermission(this.pendingRequestType, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist; pause and stop send the matching action. Prev and next go to the service when it
     * holds this playlist; otherwise they only move this playlist's cursor and redraw the rows.
     */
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
                    getAnalyticsEventName();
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
                // The toggle reads the saved mode: SEQUENTIAL becomes SHUFFLE and anything else
                // becomes SEQUENTIAL.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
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

    /**
     * Decodes long-press selections where the item id is the row and the group id the action; an
     * item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            // Group 6 (track info) is handled after the switch; all other groups go through it.
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                menuGroups:
                switch (groupId) {
                    // Tones need write-settings access first and storage permission second.
                    // Without write-settings access the settings screen comes first, and
                    // onActivityResult resumes the request.
                    case 1:
                        if (this.ringtoneEnabled) {
                            if (canWriteSettings()) {
                                saveWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                saveWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                saveWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareTrackEnabled) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = getShareText(audioItem);
                                    // Text that comes back empty is replaced by listening_to
                                    // around the name AppColors gives for the accent colour.
                                    String shareText = text.length() == 0 ? getString(R.string.listening_to, AppColors.getName(this, this.accentColor)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        // Groups 11 to 19 act on the row's cache entry or on the player. A break
                        // out of this inner switch reaches the analytics lines and returns true; a
                        // break to menuGroups skips them and also ends in true.
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // The play intent and the playlist-load intent each get
                                        // their own request code from IdGenerator.next(). The
                                        // download later fires autoplayIntent, which carries the
                                        // track index, playlist id and a way to reload the
                                        // playlist.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio219505_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio219505_PlaylistManager.createLoadIntent(this, "Audio219505_playlist.json");
                                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // With the cache service bound the download starts
                                            // directly; otherwise a DOWNLOAD intent carries the
                                            // uri, the autoplay flag and the autoplay
                                            // PendingIntent.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // A null PendingIntent ends with the audio-service error
                                        // toast.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Plain download with autoplay off; live streams and non-downloadable
                            // items are ignored.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.download(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            // Cancelling needs the bound cache service; there is no intent path
                            // for it.
                            case 13:
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        this.audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            // Pause and stop act only when the row is the service's current track
                            // in this playlist, so they cannot interrupt another playlist.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoPlay(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoPlay(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break menuGroups;
                            // Restart from the beginning: the current track of this playlist is
                            // sought to 0, and with the cache service bound the row's stored
                            // progress is reset to 0. Rows redraw when either happened.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startPosition = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            // Deletes the row's cached copy, directly or through a DELETE intent.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.delete(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the music controls, wires the buttons and list, restores saved state, reads the
     * auto-play extras and starts getting the playlist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio219505_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking a new one.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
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
        // Tells RecyclerView that item changes do not alter its own size, which spares it some
        // layout passes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppColors.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        // Track info counts as being restored when the dialog was showing or a lookup was still in
        // flight.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBad7Html = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // First-track auto-play applies only to a fresh launch not opened from a notification;
        // recreation and notification taps keep whatever is playing.
        this.autoPlayFirstTrack = bundle == null && !fromNotification;
        // With the manager idle, an expandable playlist is loaded from its saved file with a
        // one-day maximum age (86400000 ms), or 0 while track info is showing or being restored; a
        // fixed playlist is built at once from the resource arrays and shown. With the manager
        // busy, its broadcast will deliver the playlist.
        if (!Audio219505_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio219505_track_types, R.array.Audio219505_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio219505/playlist_698021_495624_219505";
                Playlist.PlaylistExpander expander = playlistExpander.fromResources(this, R.array.Audio219505_track_files, R.array.Audio219505_track_titles, R.array.Audio219505_track_descriptions, R.array.Audio219505_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                updatePlaylistView();
            }
        } else {
            if (bundle == null) {
                // On a fresh start while the manager is busy, the flags are not in a bundle, so
                // they are recomputed from the resources.
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio219505_track_types, R.array.Audio219505_track_files);
            }
            if (Audio219505_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        applyControlColors(-1);
    }

    /**
     * Dialog 2 shows track info; dialog 3 is the indeterminate progress shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag stops the dialog from reopening after recreation.
                        Audio219505.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio219505.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog aborts the running task and forgets the
                        // dialog so the next lookup builds a fresh one.
                        if (Audio219505.this.trackInfoTask != null) {
                            Audio219505.this.trackInfoTask.cancel(true);
                            Audio219505.this.trackInfoTask = null;
                            Audio219505.this.trackInfoItem = null;
                            Audio219505.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is shown as an action (2 is SHOW_AS_ACTION_ALWAYS) or removed when sharing is
     * disabled. The refresh item is kept and remembered only when needRefreshAction is set, and a
     * refresh requested earlier starts its animation now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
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
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Aborts any lookup and drops the service reference; unbinding is left to onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, since the expanded playlist arrives through
                // updatePlaylistView, which scrolls back to it.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices apply only once a playlist is loaded; otherwise the superclass
                // handles the item.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, unless it is no_track, with
                // the uri appended for radio stations. Without a service track it uses this
                // playlist's current item through getShareText, and the app-name sentence when
                // both give nothing.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRadioStation()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = getShareText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppColors.getName(this, this.accentColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position and playback details whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    /**
     * Runs on every showDialog: fills dialog 2 from the stored texts, or starts the lookup as
     * progress dialog 3 appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each of artist, album, year, stream status and description has a heading, a divider
            // line and a text. Empty values hide all three (8 is GONE); others fill and show them.
            // Nothing is filled unless showingTrackInfo is set and the view exists.
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(8);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(8);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(8);
                        }
                    } else {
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
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(8);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(8);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(8);
                        }
                    } else {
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
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(8);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(8);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(8);
                        }
                    } else {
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
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(8);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(8);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(8);
                        }
                    } else {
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
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(8);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(8);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(8);
                            return;
                        }
                        return;
                    }
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The stored offset is applied in a posted runnable so it takes effect
                        // after the filled view has been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio219505.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            // Chooses the lookup that suits the item. Live streams fetch stream metadata unless
            // the uri equals lastBad7Html, which shows an empty result at once. Assets read tags
            // from the packaged file, and every other item reads from its uri. The listener
            // objects receive the results.
            case 3:
                final AudioItem audioItem = this.trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            this.trackInfoItem = audioItem;
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Audio219505StreamInfoListener(this, audioItem));
                            this.trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, TrackResult.empty());
                        return;
                    }
                    this.trackInfoItem = audioItem;
                    TrackInfoCallback listener = new Audio219505TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                        this.trackInfoTask = assetMetadataTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            // Assets sit under the playlist folder when one is set. Example:
                            // folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or empty
                            // folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup is abandoned and a
                            // runnable is posted to show basic info for the item.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio219505BasicTrackInfoRunnable(this, audioItem));
                            }
                            return;
                        }
                    }
                    FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);
                    this.trackInfoTask = fileMetadataTask;
                    fileMetadataTask.execute(new String[]{audioItem.uri});
                    return;
                }
                // No item to fetch for. The progress dialog is removed, with a failure toast, from a
                // posted runnable rather than during its own preparation.
                if (this.handler != null) {
                    this.handler.post(new Audio219505TrackInfoErrorRunnable(this));
                }
                return;
            default:
                return;
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes; repeat falls back
     * to the off entry for any other mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem selectedShuffleItem = shuffleSubmenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedShuffleItem != null) {
                    selectedShuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getSavedRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedRepeatItem = repeatSubmenu.findItem(checkedId);
                if (selectedRepeatItem != null) {
                    selectedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from saveWithPermission. grantResults is empty when the request
     * was interrupted, and 0 is PERMISSION_GRANTED; type 3 again maps to alarm (4). The pending
     * request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtoneOfType(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtoneOfType(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtoneOfType(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * For an expandable playlist coming back to the foreground, an EXPANDED status reruns the
     * expansion and a SAVED status reloads the file with a one-day maximum age; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio219505_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup item, track-info texts and flags. The scroll offset is read from the live
     * dialog only while it shows; otherwise no offset is stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the three local receivers. The START action with player
     * type 0 is bound only when no bind is done or pending.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, 1);
        }
        // Bind to the track cache; cacheServiceConnection loads this screen's cache and syncs the
        // list
        if (!this.cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
        }
        // Receivers are created only when null, so repeated starts never register twice; onStop
        // unregisters and clears them.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219505.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219505.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219505.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // The service may not be connected yet, in which case this shows the no-track state until
        // onServiceConnected redraws.
        refreshPlaybackUi();
    }

    /**
     * Releases what onStart took. It saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache sync, unbinds, unregisters and forgets cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Audio219505_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceBound) {
            // The binding flag is reset here together with the bound flag.
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Forgotten so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 means no swatch colour, so only the text colour is applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarSwatchColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results to this screen and, when appropriate, to the playback
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether the service should receive the new playlist is decided before this.playlist
            // is replaced. It is false without a service, or when the service holds a different
            // playlist.
            boolean loaded = "com.galrotia.lagupramukalengkap.Audio219505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                if (Audio219505.this.audioService == null
                        || Audio219505.this.audioService.getPlaylist() != null && !Audio219505.this.audioService.getPlaylist().isSameAs(Audio219505.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio219505.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio219505.this.getSavedShuffleMode();
                // The loaded playlist is read from the manager's static slot and given the saved
                // modes before the service and the list see it; savePlaylist then writes it back
                // with those modes.
                Playlist loadedPlaylist = Audio219505_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio219505.this.playlist = loadedPlaylist;
                    Audio219505.this.playlist.repeatMode = repeatMode;
                    Audio219505.this.playlist.shuffleMode = shuffleMode;
                    Audio219505.this.syncServicePlaylist(Audio219505.this.playlist);
                    Audio219505.this.updatePlaylistView();
                    Audio219505.this.updateModeIndicators();
                    Audio219505.this.savePlaylist();
                    if (updateService) {
                        Audio219505.this.audioService.setPlaylist(Audio219505.this.playlist);
                        Audio219505.this.audioService.startPosition = 0;
                    }
                    Audio219505.isPlaybackLoggingEnabled();
                    Audio219505.this.refreshPlaybackUi();
                    Audio219505.isProgressLoggingEnabled();
                    if (Audio219505.this.audioService != null && Audio219505.this.isPlayingThisPlaylist()
                            && Audio219505.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio219505.this.startBlinking();
                    }
                    Audio219505.isCacheLoggingEnabled();
                }
                return;
            }
            // No saved playlist could be loaded, so it is rebuilt from the resources.
            if ("com.galrotia.lagupramukalengkap.Audio219505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio219505.this.expandPlaylist();
                return;
            }
            // EXPANDED mirrors LOADED without the save, since expandPlaylist already asked the
            // manager to save after expanding, and it ends the refresh animation.
            if ("com.galrotia.lagupramukalengkap.Audio219505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio219505.this.audioService == null
                        || Audio219505.this.audioService.getPlaylist() != null && !Audio219505.this.audioService.getPlaylist().isSameAs(Audio219505.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio219505.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio219505.this.getSavedShuffleMode();
                Playlist expandedPlaylist = Audio219505_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio219505.this.playlist = expandedPlaylist;
                    Audio219505.this.playlist.repeatMode = repeatMode;
                    Audio219505.this.playlist.shuffleMode = shuffleMode;
                    Audio219505.this.syncServicePlaylist(Audio219505.this.playlist);
                    Audio219505.this.updatePlaylistView();
                    Audio219505.this.updateModeIndicators();
                    if (updateService) {
                        Audio219505.this.audioService.setPlaylist(Audio219505.this.playlist);
                        Audio219505.this.audioService.startPosition = 0;
                    }
                    Audio219505.isCacheLoggingEnabled();
                }
                Audio219505.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR only ERROR_EXPANDING stops the refresh
            // animation; other statuses are ignored.
            if (!"com.galrotia.lagupramukalengkap.Audio219505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galrotia.lagupramukalengkap.Audio219505.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio219505.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio219505.isCacheLoggingEnabled();
        }
    }

    /**
     * Applies playback broadcasts; every one is ignored unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio219505.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
                intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title, the pause button and a zeroed bar. Stopped resets
                // the bar and blanks a real title. Playing redraws from the service. Paused shows
                // play and starts blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio219505.this.audioService != null) {
                            Audio219505.this.setTrackTitle(Audio219505.this.audioService.getNowPlayingText());
                        }
                        Audio219505.this.updatePlayPauseButtons(true);
                        Audio219505.this.stopBlinking();
                        if (Audio219505.this.seekBar != null) {
                            Audio219505.this.seekBar.setProgress(0);
                        }
                        Audio219505.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio219505.this.resetSeekBar();
                        Audio219505.this.updatePlayPauseButtons(false);
                        Audio219505.this.stopBlinking();
                        if (Audio219505.this.statusText != null && !Audio219505.this.statusText.equals(Audio219505.this.getString(R.string.no_track))) {
                            Audio219505.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio219505.isPlaybackLoggingEnabled();
                        Audio219505.this.refreshPlaybackUi();
                        Audio219505.this.updatePlayPauseButtons(true);
                        Audio219505.this.stopBlinking();
                        break;
                    case Paused:
                        Audio219505.this.updatePlayPauseButtons(false);
                        Audio219505.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Any state change redraws the rows and re-syncs cache states, since the current
                // row's cache state follows playback.
                RecyclerView.Adapter adapter = Audio219505.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                Audio219505.this.syncCache();
                return;
            }
            if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio219505.this.seekBar != null) {
                    int position = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
                    Audio219505.this.seekBar.setProgress(position);
                    Audio219505.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                Audio219505.isProgressLoggingEnabled();
                return;
            }
            // An empty text becomes no_track; a text that arrives while the service is stopped and
            // a real title shows blanks the title instead.
            if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio219505.isNowPlayingLoggingEnabled();
                String nowPlayingText = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio219505.this.getString(R.string.no_track);
                } else if (Audio219505.this.audioService != null && Audio219505.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Audio219505.this.statusText != null && !Audio219505.this.statusText.equals(Audio219505.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio219505.this.setTrackTitle(nowPlayingText);
                return;
            }
            // Of the remaining actions, ERROR sets its message, when one is present, as the title.
            if (!"com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio219505.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each row's cache entry with the files on disk, network policy and the player, on
     * a background thread. It stops between rows once cancelled, returns whether anything changed,
     * and onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio219505 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean streamingAllowed = NetworkPolicy.isStreamingAllowed();
                boolean downloadAllowed = NetworkPolicy.isDownloadingAllowed();
                if (activity.audioService != null) {
                    // With a service, each row is also compared with the service's current item.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist the comparison item is
                    // AudioItem.empty(); isCurrentItem only matters together with
                    // isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A complete entry whose file is gone, or for which streaming is not
                                // allowed, is marked incomplete. A DOWNLOADED entry is promoted to
                                // complete when its file exists, or reset to NONE when it does
                                // not.
                                if (cacheItem.cached) {
                                    if (!(streamingAllowed && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCachedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (streamingAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCachedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when policy allows it. A row
                                // marked PLAYING or STREAMING that is not the service's current
                                // track of this playlist becomes STOPPED. Example: after playback
                                // moves from row 2 to row 5, row 2's PLAYING entry is set to
                                // STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped current row is left as
                            // it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs; player states are left
                    // alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (streamingAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCachedFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (streamingAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCachedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // Boxed for AsyncTask's Object result; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task leaves the list alone even when it changed entries.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
