/*
 * Runs a playlist screen for audio tracks, with play, pause, previous, next, seek, shuffle and
 * repeat controls above a RecyclerView list. In onStart it binds to AudioService for playback and
 * AudioCacheService for downloaded copies, and registers local receivers for playback, ringtone
 * and playlist manager broadcasts; onStop undoes all of it. The playlist field is the shared
 * state: it is either built straight from resource arrays or loaded and expanded by
 * Audio219531_PlaylistManager, whose answer comes back as a broadcast, and it is kept in step with
 * the list the service plays. Context menu actions set ringtones through a two-step permission
 * flow held in requestType and index, share text, fetch track info through progress dialog 3 and
 * then info dialog 2, and manage cache downloads. A background CacheSyncTask reconciles each
 * track's cache state and redraws the list when anything changed.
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
 * The adapter calls onItemClick and onCreateContextMenu with a row position. That position is used
 * directly as a playlist index, and the context menu stores it as each menu item's id so that
 * onContextItemSelected can read it back.
 */
public class Audio219531 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the "material"
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view could not be found.
     * updateControls and the service receiver compare it against the no_track string to decide
     * whether to overwrite it, and it is saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared to null only in onDestroy. After onStop it can still
     * hold a reference while serviceBound is false, so the code tests this field for null rather
     * than testing the bound flag.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when the cache service connects. Download, cancel and delete actions call it directly
     * when it is set, and otherwise send an intent to AudioCacheService. CacheSyncTask does
     * nothing while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting a new
     * one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * This is the vertical scroll of the track info dialog. onSaveInstanceState reads it from the
     * live ScrollView, and onPrepareDialog posts a scrollTo to restore it. Each new lookup resets
     * it to 0.
     */
    int trackInfoScrollY;
    /**
     * These six texts fill dialog 2. They are written by fillTrackInfo for live streams or by the
     * file metadata callback, read by onPrepareDialog, and carried across recreation through the
     * saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This is the item whose info is being fetched while progress dialog 3 is up; it is non-null
     * only during a lookup. It is parcelled on save, so onCreate treats a pending lookup as
     * restoring track info.
     */
    AudioItem gettingTrackInfo;
    /**
     * This is the running metadata task. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and it is cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri of the last stream whose fetch failed with code -1 or -3. isNewHtml compares
     * against it so that the same stream is not fetched again, and the value survives recreation
     * under the key "LastBad7Html". The field is volatile, so a write from a task callback is
     * visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * When true, the list comes from the playlist manager through LOAD or EXPAND rather than
     * straight from resources. In that case onRestart reloads or re-expands it, and onStop saves
     * it back through the manager.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh create that did not come from a notification. It is consumed once, by
     * whichever of onServiceConnected or refreshList first sees both a playlist and the service.
     */
    private boolean shouldAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * This is the refresh menu item, whose expanded action view serves as the busy indicator. It
     * is null until the menu is created, and it stays null when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the menu existed. onCreateOptionsMenu replays the
     * request once refreshItem is found, and the flag is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether the options menu keeps the refresh item. It is set when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen. OK and cancel clear it, and
     * onSaveInstanceState uses it to decide whether to capture the dialog's scroll position.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private ProgressTracker progressTracker;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A value of -1 means unset; onCreate fills it from AppColors. It is later passed to
     * AppColors.getName for the fallback share text.
     */
    int defaultColor = -1;
    /**
     * These two fields hold the pending ringtone request across permission dialogs and the system
     * settings screen. requestType is 1 for ringtone, 2 for notification and 3 for alarm, and
     * index is the playlist position. Both are -1 when nothing is pending and are reset once the
     * request is done or refused.
     */
    private int requestType = -1;
    private int index = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the text of the previous one instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * These are default tints until applyTheme replaces them. Control buttons and times use
     * accentColor; the shuffle and repeat indicators use indicatorColor when the mode is off.
     */
    private int accentColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * serviceBinding becomes true as soon as bindService is called, so that onStart does not bind
     * a second time before the connection arrives. onStop resets both flags only when a binding
     * had been made.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which context menu entries are added and which selections are acted on;
     * every one is true here.
     */
    private boolean contextRingtone = true;
    private boolean contextNotification = true;
    private boolean contextAlarm = true;
    private boolean contextShare = true;
    private boolean shareAction = true;
    private boolean blinkVisible = false;
    /**
     * The handler is created with the activity on the main thread. Metadata callbacks post through
     * it to update dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * This is the track index from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * Like shouldAutoPlay, it is consumed once and takes precedence over it.
     */
    private int autoPlayTrack = -1;
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the service reference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist sync below, so the seek bar, times and buttons reflect the
            // service as soon as the binding exists.
            updateControls();
            // If we're returning to the activity and the service is paused, restart the blink animation.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // Sync or apply playlist
            if (playlist != null && audioService != null) {
                // An empty or missing service list means nothing is playing, so the service
                // receives this screen's list. If the service holds a different playlist, neither
                // side changes.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service is playing a playlist. Sync it with the one we have.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The activity adopts the service's own list object, so the current index
                        // and playback state shown here are the ones the service is moving.
                        // Autoplay is turned off and the start offset is reset so that nothing
                        // starts by itself.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service is not playing a playlist so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Because && binds tighter than ||, this means stopped, or paused on another
                // playlist. For example, when the service is paused on this same playlist it is
                // not idle, so no autoplay restarts it over the user's pause.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean serviceIdle = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                // Both autoplay requests are cleared even when the service was busy, so each one
                // fires at most once.
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
            refreshIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get the service reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Selects the cache file first, then asks for this screen's cache to be loaded, and
            // only then starts the sync. The sync needs audioCacheService to be non-null, which is
            // the case only from this point.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio219531_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            progressTracker = null;
        }
    };
    /**
     * Each run flips the visibility of the current time view, which makes the time flash while
     * paused. stopBlink sets the view back to VISIBLE, because the toggle can leave it hidden.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reschedules itself every 1000 ms through the seek bar for as long as the service reports
     * playing; once playback stops, the chain ends. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" with only the parts that are present. For example,
     * title "Song", artist "A" and year "1999" with no album give "Song (A, 1999)". A radio
     * station also gets a space and its uri appended. With no title the uri is used alone, and a
     * null item gives an empty text. The result is always formatted through R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                nowPlayingText = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist =
                        (artist != null) && (artist.length() > 0);
                boolean hasAlbum =
                        (album != null) && (album.length() > 0);
                boolean hasYear =
                        (year != null) && (year.length() > 0);
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += (", " + album);
                        }
                        if (hasYear) {
                            nowPlayingText += (", " + year);
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += (", " + year);
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.isRadioStation()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                nowPlayingText = audioItem.uri;
            }
        }
        return (getString(R.string.listening_to, nowPlayingText));
    }

    /**
     * Records the pending request first, because the grant can arrive later through
     * onRequestPermissionsResult. If storage permission is missing, it either shows an explanation
     * dialog or asks the system right away, using requestType as the request code so that code 1,
     * 2 or 3 maps back to the ringtone type. If permission is already held, the ringtone is set at
     * once and the pending state is cleared.
     */
    private void saveWithPermission(int requestType, int index) {
        this.requestType = requestType;
        this.index = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog attaches this one listener to both buttons, so
                                // `which` is what separates OK from Cancel.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio219531.this.requestType = -1;
                                        Audio219531.this.index = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio219531.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio219531.this.requestType);
                                        return;
                                    default:
                                        Audio219531.this.requestType = -1;
                                        Audio219531.this.index = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio219531.this.requestType = -1;
                                Audio219531.this.index = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestType);
            return;
        }
        // The required permissions are already granted.
        switch (requestType) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.requestType = -1;
        this.index = -1;
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing the allowed file
     * age. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the second case triggers an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219531.PlaylistManager.action.LOAD", null,
                this, Audio219531_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219531_playlist.json");
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A null result, or the result that is the same object as TrackResult.empty(), leaves only the
     * item title and no stream section. Otherwise the current song is added below the title after
     * a blank line; for example "Radio" plus song "Tune" gives "Radio", an empty line, then
     * "Tune". Five lines of listener, status and bitrate figures are built as well. Artist, album
     * and year are blanked so values from an earlier file lookup do not appear.
     */
    private void fillTrackInfo(AudioItem item, TrackResult result) {
        String shoutcastInfo;
        if (result != null && result != TrackResult.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + result.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends the track info fetch, so cancelling the progress dialog after this point does nothing.
     */
    void endTrackInfoLookup() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * Turns the track info texts that are not set into empty ones.
     */
    void updateTrackInfoText() {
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
        trackInfoScrollY = 0;
    }

    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        // The lookup fields are cleared before posting, so a cancel of dialog 3 arriving in
        // between finds no task and does nothing.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            // Return to the UI thread to show the track info dialog.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown. removeDialog
                    // also drops the cached instance, so the next showDialog(3) builds a fresh
                    // one.
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both modes use the same shuffle drawable, so only the tint tells them apart: accent when
     * shuffling, indicatorColor when sequential. The SHUFFLE case keeps whatever drawable is set
     * and only recolors it.
     */
    private void setShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton iconView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list. The service list is
     * shuffled only when there is no local list or hasSameOrder reports that its order differs
     * from ours. The mode is stored as its enum name under PLAYLIST_MODE, which getShuffleMode
     * reads back with valueOf. Menu paths pass a null message and so show no toast.
     */
    private void changeShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        setShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Save to preferences
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable with the accent tint. ALL_TRACKS uses the
     * plain repeat drawable with the accent tint, and OFF uses the plain drawable with
     * indicatorColor, so a plain icon's color is what separates repeat-all from off.
     */
    private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            switch (repeatMode) {
                case OFF:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first so that the next track it picks follows the new mode. The mode
     * is then stored as its enum name under REPEAT_MODE, which getRepeatMode parses back.
     */
    private void changeRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        setRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Save to preferences
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Both buttons share one click listener. The cancel listener handles back or an outside touch,
     * which reaches neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service plays this
     * screen's playlist, so playback from another playlist leaves play visible here. Buttons found
     * once are kept in fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The cache service maps a file name to its full path. Without the service, or with a null or
     * empty name, the result is false without touching the file system.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Returns true for any non-null value that differs from lastBadHtml. While lastBadHtml is
     * null, every non-null value counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Records the pending request and asks the user to grant the system write settings permission.
     * OK opens the system screen for this package with request code 50, and onActivityResult then
     * continues with the storage permission step. Cancel or dismissal clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        this.requestType = requestType;
        this.index = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio219531.this.requestType = -1;
                                Audio219531.this.index = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                Audio219531.this.requestType = -1;
                                Audio219531.this.index = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio219531.this.requestType = -1;
                        Audio219531.this.index = -1;
                    }
                });
    }

    /**
     * Both callers in this class assign playlist = newPlaylist before calling, so the first test
     * compares the service's list with the new one. If the service plays some other playlist, the
     * method returns without touching the service. If the service holds an older copy of the same
     * playlist, the playing track is carried over. The service's index is trusted only when the
     * item there is the service's current item. Otherwise the current item is looked up in the new
     * list, first by equality and then by uri.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A different list that is still the same playlist needs the current track
                // carried over. When the service already holds a list matching our own, nothing
                // needs moving.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the current track over to the new playlist.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3, but item 3 is no longer its current
                    // track because the list was reordered. If the current track sits at index 5
                    // of the new list, index 5 becomes current. If it is not found at all, the
                    // index stays -1 and no index is set.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state, so list rows show playing
                // or paused correctly. When the service has no list at all, it simply receives the
                // new one.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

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
     * A color of -1 means the accent is taken from the toolbar theme's text color. indicatorColor
     * is the theme's secondary text color, derived with the accent as the base; without a toolbar
     * theme it equals the accent. Transport buttons and times take the accent, and the shuffle and
     * repeat icons take the indicator color.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeResId));
            }
        } else {
            accentColor = color;
        }
        indicatorColor = accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeResId), accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in this order: external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and a phone exists when a ringtone is wanted. The
     * first failure shows a long toast and stops. On success, SetRingtoneService receives the
     * item, the playlist folder and the type, and it reports back through broadcasts.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves this screen's current index, then plays only when the adapter has an item at that
     * index and the service reference exists. The play action is sent with startService, so
     * playback does not depend on this activity's binding. Clearing trackTitleView makes the next
     * updateControls look the view up again and replace the title with the service's now-playing
     * text.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // When not yet bound, the play intent itself is used for binding, and
            // onServiceConnected will call updateControls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases the type name, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only RingtoneManager's alarm, ringtone and notification types have names; any other value
     * throws IllegalArgumentException. The callers here pass only those three types.
     */
    private String getTypeName(int type) {
        int nameResId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * statusText is updated even if the view cannot be found, so saved state and later comparisons
     * still see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stores an empty playlist shell with the screen's id, the stored modes and the owner class as
     * the manager's current playlist. It then sends EXPAND with the resource arrays that list the
     * tracks, asking the manager to save the result, and shows the busy indicator.
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING error later stops the indicator.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219531.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio219531_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio219531/playlist_698021_495624_219531";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio219531_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio219531_track_files);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio219531_track_titles);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio219531_track_descriptions);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio219531_track_types);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219531_playlist.json");
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps the playlist into it. The list
     * then scrolls back to the position that saveListPosition wrote to this activity's own
     * preferences, with 0 as the default.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio219531));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Mirrors the autoplay step in onServiceConnected: whichever of the two first sees both a
        // playlist and the service plays the requested track, or track 0. The service is treated
        // as idle when it is stopped, or paused on another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!shouldAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * The shuffle and repeat modes live in this fixed, named preferences file, apart from the
     * per-activity preferences that hold the list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", 0);
    }

    /**
     * With preferences present, the stored name or OFF is returned. Enum.valueOf never returns
     * null, and it throws on a name that is not a RepeatMode. The fallbacks to the playlist, the
     * service and finally OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return (repeatMode);
    }

    /**
     * Works the same way as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the
     * key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return (shuffleMode);
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1). It also
     * stores the playback state name and current track index. It is called from onPause and before
     * a refresh, so refreshList can scroll back to the same place.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * True only when both references exist and the service's list is the same playlist as ours.
     * Most controls and the service receiver act only when this holds.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Write settings is a runtime grant only from Android M onward; earlier versions count it as
     * held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony service counts as having a phone. Only PHONE_TYPE_NONE makes this false,
     * which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu item exists, its action view is expanded now. Otherwise the request is kept in
     * startProgressWhenActionReady for onCreateOptionsMenu to replay.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // The refresh action is not ready yet; start the progress once the menu is created.
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    private void resetPlaybackDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Also drops any pending request, so a menu created later does not start a stale indicator.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * The seek bar is looked up every time because onStop clears the field. In onStart this runs
     * before the binding exists, so the disabled state shows until onServiceConnected calls it
     * again. Live values are shown only while the service plays this screen's playlist; otherwise
     * everything is reset to "0:00" and no_track.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was not cached, the status is
                    // unset, or it still reads no_track, so a message set by a broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String currentTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progress chain only while audio is actually
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this screen's playlist is the one
                        // playing; otherwise the time label just follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            // The list is redrawn so that rows drop any playing or paused marks.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The current playlist is handed over through a static setter before SAVE is sent, because the
     * intent carries only the file name. The PLAYLIST_SAVED answer causes no action here.
     */
    private void savePlaylistToManager() {
        Intent saveIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219531.PlaylistManager.action.SAVE", null,
                this, Audio219531_PlaylistManager.class);
        saveIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219531_playlist.json");
        Audio219531_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Starts a CacheSyncTask that brings the cache states of the list up to date.
     */
    private void syncCache() {
        // cancel(true) lets the old task's loop stop at its next isCancelled check. The owner is
        // set before execute because doInBackground reads all its state through it.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Nothing happens while the time view is unknown; otherwise the view is forced back to visible
     * after blinking stops.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshIndicators() {
        setShuffleIndicator(getShuffleMode());
        setRepeatIndicator(getRepeatMode());
    }

    /**
     * A negative position, such as -1, is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action and the item id carries the row position;
     * onContextItemSelected reads both. The track info entry is added only when an item exists at
     * that position, and the ringtone entry only on devices with a phone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (contextRingtone && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (contextNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio219531_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    /**
     * These overrides give the base activity fixed answers: the analytics title and type, the
     * toolbar, the parent check and the parent class list from resources.
     */
    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    /**
     * Request code 50 is the system write settings screen opened by
     * requestWriteSettingsPermission. The result code is not used; the grant itself is checked
     * again. If granted, the pending request moves on to the storage permission step; otherwise it
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((requestType != -1) && (index != -1)) {
                    saveWithPermission(requestType, index);
                }
            } else {
                requestType = -1;
                index = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the service this screen's list and starts the current track, or track 0 when no
     * list exists. Previous and next go through the service only while it plays this playlist;
     * otherwise only the local current index moves and the list is redrawn, and nothing plays.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        changeShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        changeShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Each tap cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // with a toast naming the new mode.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            changeRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            changeRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            changeRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row position stored by onCreateContextMenu, and -1 goes to the base
     * class. Groups 1 to 3 need write settings permission before the storage permission. Group 6
     * only marks the item and shows progress dialog 3, and onPrepareDialog then starts the fetch.
     * Groups 11 to 19 drive downloads and playback of a single row, and unknown groups go to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if (contextRingtone) {
                        if (canWriteSettings()) {
                            saveWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (contextNotification) {
                        if (canWriteSettings()) {
                            saveWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (contextAlarm) {
                        if (canWriteSettings()) {
                            saveWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (contextShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    // The fallback share text names the app color taken from
                                    // defaultColor.
                                    shareText = getString(R.string.listening_to, AppColors.getName(this, defaultColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Start a download, and play the file when done.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio219531_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", title);
                            }
                            // Pending intent to reload the playlist, in case the playlist manager is killed.
                            Intent loadIntent = Audio219531_PlaylistManager.createLoadIntent(this, "Audio219531_playlist.json");
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent resultIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (resultIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, resultIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", resultIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the track playing here, the service seeks to 0 and the stored cache progress
                // for its uri is reset. For any other row, only the stored progress is reset, and
                // that only with a bound cache service. The list is redrawn whenever something was
                // reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return (super.onContextItemSelected(item));
            }
            return (true);
        }
        return (super.onContextItemSelected(item));
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio219531_activity_title);
        // The control bar is inflated from its stub; if inflation returns nothing, the stub is
        // hidden.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppColors.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        // Everything below mirrors the keys written in onSaveInstanceState, and any key renamed
        // there must be renamed here too.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup counts as restoring track info even if the info dialog itself was
            // not showing, which keeps the playlist load below from using a max age.
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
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
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        boolean fromNotification;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Only a fresh launch that did not come from a notification starts playback by itself.
        shouldAutoPlay = (savedInstanceState == null) && (!fromNotification);
        // While the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist. Otherwise an expandable playlist is loaded from its
        // file with a max age of 86400000 ms (24 hours), or 0 when track info is being shown or
        // restored. A non-expandable one is built straight from the resource arrays.
        if (!Audio219531_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio219531_track_types,
                    R.array.Audio219531_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Only check the playlist age if we aren't already showing the track info dialog.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // This id must match the one in expandPlaylist, or the two paths would build
                // playlists that are not the same playlist.
                builder.id = "Audio219531/playlist_698021_495624_219531";
                Playlist.PlaylistExpander tracks = builder.fromResources(this,
                        R.array.Audio219531_track_files,
                        R.array.Audio219531_track_titles,
                        R.array.Audio219531_track_descriptions,
                        R.array.Audio219531_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // On recreation the restored expandable flag is kept; only a fresh start while the
            // manager is busy computes it again. If the manager is expanding, the busy indicator
            // is started, and it waits for the menu if needed.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio219531_track_types,
                        R.array.Audio219531_track_files);
            }
            if (Audio219531_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Control media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // A color of -1 takes the accent from the toolbar theme; onToolbarSwatchReady may apply a
        // detail color later.
        applyTheme(-1);
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog is called. Dialog 2
     * keeps its inflated view in trackInfoView for onPrepareDialog to fill on each show. Dialog 3
     * is the indeterminate wait shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only a lookup still in flight is cancelled. Once a result has cleared
                        // trackInfoTask, a late cancel does nothing, and the info dialog goes
                        // ahead.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return (progressDialog);
            }
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the action bar with its icon when enabled, and removed
        // from the menu otherwise.
        if (shareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A progress request made before
        // the menu existed is started now that refreshItem is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load the ads.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when Activity is destroyed
     */
    @Override
    protected void onDestroy() {
        // The running lookup is cancelled so its callback does not try to show dialogs on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    changeRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    changeRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    changeRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // When the service has a track, its now-playing text is shared, even if it belongs to
            // another playlist, with the uri added for a radio station. Otherwise the local
            // current item is described through buildNowPlayingText. With no text at all, a
            // generic "listening to" line is used.
            case R.id.share: {
                String trackTitle = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            (!nowPlaying.equals(getString(R.string.no_track)))) {
                        trackTitle = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRadioStation())) {
                        if (trackTitle.length() > 0) {
                            trackTitle = trackTitle + " ";
                        }
                        trackTitle = trackTitle + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppColors.getName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle menu choices change the mode but still pass the item to the base class,
            // and this method returns whatever the base class returns.
            case R.id.shuffle_mode_off:
                changeShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                changeShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return (true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here lets refreshList restore the scroll position and the last track state when
        // the screen comes back.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Each section (artist, album, year, stream figures, description) shows its heading,
        // divider and text when the text is non-empty, and hides all three otherwise. The title
        // always shows, falling back to a no-title string.
        if (dialogId == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                // Artist line
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Album line
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Year line
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Shoutcast line
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Description line
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the previous scroll position.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            // Three kinds of fetch exist. A live stream's uri goes to MetadataFetchTask, unless it
            // is the last bad uri, in which case an empty result is shown at once. An asset is
            // read through a file descriptor, and any other item goes to FileMetadataTask with its
            // uri. Each result ends in showDialog(2) posted through the handler.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfo = item;
                        MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only codes -1 and -3 keep the page as a bad one, so it is not
                                // fetched again. Every other code changes nothing.
                                switch (code) {
                                    case -1:
                                    case -3:
                                        lastBadHtml = html;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackResult.empty());
                    return;
                }
                gettingTrackInfo = item;
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo metadata) {
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            // Return to the UI thread to show the track info dialog.
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    // A null metadata object leaves artist, album and year empty;
                                    // the stream section is always empty for these items.
                                    trackInfoArtist = metadata != null ? metadata.artist : "";
                                    trackInfoAlbum = metadata != null ? metadata.album : "";
                                    trackInfoYear = metadata != null ? metadata.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String trackUrl = item.uri;
                        String audioFolder = (playlist != null) ? playlist.folder : null;
                        // An asset path is the playlist folder plus the uri. For example, folder
                        // "audio" and uri "a.mp3" give "audio/a.mp3", while a null or empty folder
                        // leaves "a.mp3".
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + trackUrl : trackUrl;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                FileMetadataTask remoteTask = new FileMetadataTask(metadataListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With nothing to fetch, the progress dialog is removed with a failure toast; no info
            // dialog follows.
            if (handler != null) {
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked menu entries are set from the stored modes each time the menu is about to
        // show, so changes made with the indicator buttons appear there too.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem checkedItem = shuffleModeMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatModeMenu = repeatMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeMenuItem = repeatModeMenu.findItem(menuItemId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Request codes 1 to 3 are the requestType values used by saveWithPermission, and index still
     * holds the row. A refusal sets nothing. The pending request is cleared in every case,
     * including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        requestType = -1;
        index = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on return. A playlist the manager left expanded
        // is expanded again, and a saved one is loaded with the 24-hour max age; any other status
        // leaves the list alone.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio219531_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * The scroll position is read from the live dialog only while it is showing; otherwise the
     * last stored value is saved. The keys must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binding starts the playback service if needed, and the serviceBinding flag keeps a second
     * bind from happening before the connection arrives. Each receiver is registered only if it is
     * not already set, and onStop unregisters it and clears the field. updateControls runs last to
     * show the current state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to AudioCacheService; the connection loads this screen's cache and syncs the list.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for AudioService broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register for SetRingtone service broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register for PlaylistManager broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.galrotia.lagupramukalengkap.Audio219531.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219531.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219531.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only when the manager is not already saving or expanding it, so this
        // SAVE does not run into one that is in progress.
        if ((playlistExpandable) && (!Audio219531_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistToManager();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            // Unbind from the track cache service.
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (serviceBound) {
            // Unbind from the audio playback service.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the AudioService broadcast receiver.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the SetRingtone service broadcast receiver.
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the PlaylistManager broadcast receiver.
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so that updateControls and setTrackTitle look them up again
        // after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background color of -1 keeps the control bar's current color, while the detail color is
     * always passed on to applyTheme, where -1 means the toolbar theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int detailColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(detailColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentName = intent.getAction();
            if (!"com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET".equals(intentName)) {
                "com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(intentName);
            }
        }
    }

    /**
     * LOADED and EXPANDED both replace the playlist, force the stored modes onto it, sync it with
     * the service and redraw the list. NOT_LOADED falls back to expanding. Among errors, only
     * ERROR_EXPANDING stops the busy indicator. A status extra that is not a PlaylistStatus name
     * makes valueOf throw.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentName = intent.getAction();
            boolean loaded = "com.galrotia.lagupramukalengkap.Audio219531.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentName);
            boolean syncService = true;
            if (loaded) {
                // Do not give the service the new playlist if it is playing a different one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio219531_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Modes read from preferences override those stored in the loaded file, so a
                    // mode changed while the file was being read is kept.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    refreshIndicators();
                    // Only a loaded list is written back through the manager, and the controls and
                    // blink state are refreshed for it.
                    savePlaylistToManager();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.galrotia.lagupramukalengkap.Audio219531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentName)) {
                // Try to expand the playlist instead.
                expandPlaylist();
                return;
            }
            if ("com.galrotia.lagupramukalengkap.Audio219531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentName)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio219531_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    refreshIndicators();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            if (!"com.galrotia.lagupramukalengkap.Audio219531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentName)
                    && "com.galrotia.lagupramukalengkap.Audio219531.PlaylistManager.broadcast.ERROR".equals(intentName)) {
                String statusStr = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
        }
    }

    /**
     * Broadcasts are handled only while the service plays this screen's playlist. For
     * STATE_CHANGED, the state extra must be a PlaybackState name, since valueOf throws on
     * anything else. After any state change the list is redrawn and a cache sync starts, so row
     * badges follow playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentName = intent.getAction();
            // Ignore broadcasts about other playlists.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(intentName)) {
                String stateStr = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
                intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Pause shows while a track prepares, and the time is reset to 0:00 until
                        // the first position update.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetPlaybackDisplay();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A stopped player blanks the title, unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Notify any list item currently visible.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCache();
                return;
            }
            if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(intentName)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentName)) {
                String title = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. While the service is stopped and the
                // title shows something else, the new text is blanked instead of shown.
                if (title != null && title.length() != 0) {
                    // Don't overwrite the status text while stopped.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
                return;
            }
            // An ERROR broadcast's message replaces the track title; TRACK_CHANGED causes no
            // action here.
            if (!"com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(intentName)
                    && "com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(intentName)) {
                String msg = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * This task reconciles the cache service's records with the playlist off the UI thread and
     * returns whether anything changed; onPostExecute redraws the list only then. The owner must
     * be set before execute. With the playback service present, it also corrects the playing
     * marks; without it, it checks only the cached flags.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio219531 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean stateChanged = false;
            if (currentPlaylist != null && owner.audioCacheService != null) {
                boolean allowStreaming = NetworkPolicy.isStreamingAllowed();
                boolean allowDownload = NetworkPolicy.isDownloadingAllowed();
                if (owner.audioService != null) {
                    boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands in as current, so
                    // isCurrent is true only for a row that matches an empty item.
                    AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = owner.playlist.size();
                    stateChanged = false;
                    // Iterate the playlist and validate the cache status for each item.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheKey = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (owner.audioCacheService.isAvailable(cacheKey)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(cacheKey);
                                if (cacheItem.cached) {
                                    // The file was cached but can no longer be found.
                                    if (!(allowStreaming && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.audioCacheService.setCachedFlag(cacheKey, false);
                                        stateChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowStreaming && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setCachedFlag(cacheKey, true);
                                    } else {
                                        owner.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    stateChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads resume only when downloading is allowed, and
                                // never for live streams. PLAYING or STREAMING on any row that is
                                // not the current track of this playlist is reset to STOPPED.
                                if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Resume queued downloads of anything but live streams.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // Only the current track may be marked as playing or streaming.
                                    owner.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    stateChanged = true;
                                }
                            }
                            // Update the state of the currently playing item.
                            if (playingThisPlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                    }
                                    stateChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the cached flag and the DOWNLOADED state
                    // are reconciled, using the same file rules as above.
                    int playlistSize = owner.playlist.size();
                    stateChanged = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheKey = audioItem.uri;
                            if (owner.audioCacheService.isAvailable(cacheKey)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(cacheKey);
                                if (cacheItem.cached) {
                                    if (allowStreaming && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setCachedFlag(cacheKey, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowStreaming && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setCachedFlag(cacheKey, true);
                                    } else {
                                        owner.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                stateChanged = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return new Boolean(stateChanged);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean stateChanged = (Boolean) result;
            // The list is redrawn only for a run that was not cancelled and reported a change, and
            // only while the list view still exists.
            if (!isCancelled() && stateChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
